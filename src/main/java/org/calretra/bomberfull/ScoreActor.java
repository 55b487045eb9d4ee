package org.calretra.bomberfull;

final class ScoreActor extends Sprite {
	ScoreActor(theview top) {
		super(top);
		view = top;
		kind = 26;
		// Grounded but not set active here; value starts at zero.
		grounded = true;
	}
	double value;
	final theview view;
}
