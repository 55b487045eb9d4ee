/*
 * An explosion actor of kind 14, built active, flipped and grounded, with its own friction,
 * duration and timeLeft beside Sprite's fields.
 */
package org.calretra.bomberfull;

final class Explosion extends Sprite {
	Explosion(theview top) {
		super(top);
		view = top;
		kind=14;
		flipped = true;
		grounded = true;
		active = true;
	}
	/**
	 * 0.1f is a float literal, so this holds about 0.10000000149.
	 */
	double friction = 0.1f;
	double duration;
	double timeLeft;
	final theview view;
}
