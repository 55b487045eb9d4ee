/*
 * The cloud's stem, kind 26, with only an age of its own beside Sprite's fields.
 */
package org.calretra.bomberfull;

final class MushroomStem extends Sprite {
	MushroomStem(theview top) {
		super(top);
		view = top;
		kind = 26;
		// Grounded but not set active here; age starts at zero.
		grounded = true;
	}
	double age;
	final theview view;
}
