/*
 * A decor actor that keeps a reference to theview and nothing else of its own.
 */
package org.calretra.bomberfull;

/**
 * Only the kind, 24, is set beyond Sprite's own setup.
 */
final class Grass extends Sprite {
	Grass(theview top) {
		super(top);
		view = top;
		kind = 24;
	}
	final theview view;
}
