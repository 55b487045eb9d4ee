/*
 * A missile of kind 11, solid and active. The SAM test places it on its rail as kind 12 and sees
 * 11 after launch.
 */
package org.calretra.bomberfull;

final class SamMissile extends Sprite {
	SamMissile(theview top) {
		super(top);
		view = top;
		solid=true;
		active = true;
		kind = 11;
		// Thrust is 88, against the MiG's cruise speed of 80; flag starts false.
		thrust = 88;
	}
	boolean flag;
	double thrust;
	final theview view;
}
