/*
 * A bomb actor of kind 2, built active and visible with count zero; copyFrom moves another bomb's
 * motion onto this one, so a copy starts where the other is.
 */
package org.calretra.bomberfull;

final class Bomb extends Sprite {
	Bomb(theview top) {
		super(top);
		view = top;
		// Kind 2 sets this apart; each other actor class uses another value.
		kind = 2;
		active = true;
		visible = true;
		count = 0;
	}
	int count;
	double bombType;
	double spinRate;
	boolean landed;
	double countdown;

	/** Takes the other's position, velocity and heading; kind stays. */
	void copyFrom(Bomb other) {
		x = other.x;
		y = other.y;
		vx = other.vx;
		vy = other.vy;
		angle = other.angle;
	}
	final theview view;
}
