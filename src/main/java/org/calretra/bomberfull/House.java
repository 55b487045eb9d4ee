/*
 * A building actor of kind 7; the bomber test destroys one with a bomb and counts it as a kill.
 */
package org.calretra.bomberfull;

/**
 * Unlike PowerUp, starts flipped with heightOffset 18.
 */
final class House extends Sprite {
	House(theview top) {
		super(top);
		view = top;
		kind = 7;
		flipped = true;
		heightOffset = 18;
	}
	final theview view;
}
