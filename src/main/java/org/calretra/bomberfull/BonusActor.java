package org.calretra.bomberfull;

final class BonusActor extends Sprite {
	BonusActor(theview top) {
		super(top);
		view = top;
		// Kind 2 sets this apart; each other actor class uses another value.
		kind = 2;
		active = true;
		visible = true;
		count = 0;
	}
	int count;
	double timer;
	double rate;
	boolean active2;
	final theview view;
}
