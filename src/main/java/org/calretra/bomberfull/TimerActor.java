package org.calretra.bomberfull;

final class TimerActor extends Sprite {
	TimerActor(theview top) {
		super(top);
		view = top;
		solid=true;
		active = true;
		kind = 11;
		// Threshold starts at 88, against 80 in ShieldActor; flag starts false.
		threshold = 88;
	}
	boolean flag;
	double threshold;
	final theview view;
}
