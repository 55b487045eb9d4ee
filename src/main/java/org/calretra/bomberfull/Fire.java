/*
 * A fire actor of kind 18 that is not set active here; each Mig builds one for itself in its
 * constructor.
 */
package org.calretra.bomberfull;

/**
 * Grounded and flipped with heightOffset 5; offsets start at zero.
 */
final class Fire extends Sprite {
	Fire(theview top) {
		super(top);
		view = top;
		kind = 18;
		flipped = true;
		grounded = true;
		heightOffset = 5;
	}
	double offsetX, offsetY;
	final theview view;
}
