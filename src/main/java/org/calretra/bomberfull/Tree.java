/*
 * Kind 29, standing 15 units up, with nothing else of its own.
 */
package org.calretra.bomberfull;

/**
 * A tree, standing on the ground.
 */
final class Tree extends Sprite {
	Tree(theview top) {
		super(top);
		view = top;
		kind = 29;
		heightOffset = 15;
	}
	final theview view;
}
