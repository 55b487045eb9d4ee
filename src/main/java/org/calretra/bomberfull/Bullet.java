/*
 * A projectile of kind 5 whose only field of its own, beside Sprite's, is offset.
 */
package org.calretra.bomberfull;

/**
 * Solid and active from construction; offset starts at zero.
 */
final class Bullet extends Sprite {
	Bullet(theview top) {
		super(top);
		view = top;
		solid = true;
		active = true;
		kind = 5;
	}
	double offset;
	final theview view;
}
