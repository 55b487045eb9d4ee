/*
 * A mutable 2D point; theview's terrain is an array of these, and the tests sum their y values.
 */
package org.calretra.bomberfull;

final class Vector2 {
	Vector2(theview top) {
		view = top;
	}
	double x, y;
	final theview view;
}
