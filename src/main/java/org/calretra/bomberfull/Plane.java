/*
 * The player's aircraft, kind 1 when built; the A-10 tests find kinds 32 and 34 set later.
 */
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
	double invulnerableTime;
	boolean invulnerable;
	final theview view;
}
