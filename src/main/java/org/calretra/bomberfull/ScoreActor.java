package org.calretra.bomberfull;

final class ScoreActor extends Sprite {
	ScoreActor(theview top) {
		super(top);
		view = top;
		kind = 26;
		// Grounded but not set active here; age starts at zero.
		grounded = true;
	}
	double age;
	final theview view;
}
