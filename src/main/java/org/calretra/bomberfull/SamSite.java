/*
 * Kind 13, standing 7 units up; the test finds target already holding a built SamMissile.
 */
package org.calretra.bomberfull;

/**
 * A SAM site, standing on the ground, with the missile it launches.
 */
final class SamSite extends Sprite {
	SamSite(theview top) {
		super(top);
		view = top;
		kind = 13;
		heightOffset = 7;
	}
	SamMissile target;
	final theview view;
}
