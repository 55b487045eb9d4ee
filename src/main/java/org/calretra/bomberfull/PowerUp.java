/*
 * A bonus actor that the tests see rise, and whose pickup adds one to a weapon stock.
 */
package org.calretra.bomberfull;

final class PowerUp extends Sprite {
	/**
	 * Only sets kind 8; active, solid and visible stay as Sprite sets them.
	 */
	PowerUp(theview top) {
		super(top);
		view = top;
		kind=8;
	}
	final theview view;
}
