/*
 * An enemy fighter of kind 10, solid, active and visible, cruising at 80; the test sees it enter
 * with vx -80.
 */
package org.calretra.bomberfull;

final class Mig extends Sprite {
	Mig(theview top) {
		super(top);
		view = top;
		solid=true;
		visible = true;
		active = true;
		kind = 10;
		cruiseSpeed = 80; 
		// Each MiG creates a separate Fire when it is built.
		helper = new Fire(top);
	}
	
	double cruiseSpeed;
	double reloadTimer;
	Fire helper;
	boolean downed;
	
	final theview view;
}
