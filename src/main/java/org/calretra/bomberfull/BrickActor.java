package org.calretra.bomberfull;

/**
 * Unlike WallActor, starts flipped with speed 18.
 */
final class BrickActor extends Sprite {
	BrickActor(theview top) {
		super(top);
		view = top;
		kind = 7;
		flipped = true;
		speed = 18;
	}
	final theview view;
}
