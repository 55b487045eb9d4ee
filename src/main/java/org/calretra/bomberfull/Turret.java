package org.calretra.bomberfull;

/**
 * A SAM site, standing on the ground, with the missile it launches.
 */
final class Turret extends Sprite {
	Turret(theview top) {
		super(top);
		view = top;
		kind = 13;
		speed = 7;
	}
	TimerActor target;
	final theview view;
}
