package org.calretra.bomberfull;

final class Plane extends Sprite {
	Plane(theview top) {
		super(top);
		view = top;
		kind = 1;
		active = true;
		visible = true;
	}
	double cruiseSpeed;
	/** seconds of invulnerability left */
	double phase2;
	/** true while invulnerable */
	boolean flying;
	final theview view;
}
