/*
 * The top of the mushroom cloud, kind 25. The nuke test expects soundPlayed to be set and width to
 * pass 100 within a second.
 */
package org.calretra.bomberfull;

/**
 * The cap of a mushroom cloud; it grows, so its size is given by width and height.
 */
final class MushroomCap extends Sprite {
	MushroomCap(theview top) {
		super(top);
		view = top;
		kind = 25;
		grounded = true;
		flipped = true;
	}
	double age;
	boolean soundPlayed;
	final theview view;
}
