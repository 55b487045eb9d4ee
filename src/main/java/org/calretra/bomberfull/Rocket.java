/*
 * Kind 33, active and visible, with launchSpeed 100; fuse and smokeTimer are left at zero for
 * theview.
 */
package org.calretra.bomberfull;

/**
 * An A-10 rocket.
 */
final class Rocket extends Sprite {
	Rocket(theview top) {
		super(top);
		view = top;
		kind = 33;
		active = true;
		visible = true;
		launchSpeed = 100;
	}
	double launchSpeed;
	double fuse;
	double smokeTimer;
	final theview view;
}
