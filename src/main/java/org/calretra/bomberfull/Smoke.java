/*
 * Kind 4; lifetime is its only field of its own beside Sprite's.
 */
package org.calretra.bomberfull;

/**
 * A smoke puff drifting with the wind.
 */
final class Smoke extends Sprite {
	Smoke(theview top) {
		super(top);
		view = top;
		kind = 4;
	}
	double lifetime;
	final theview view;
}
