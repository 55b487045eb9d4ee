/*
 * Every actor's shared state, which theview reads and writes directly with no accessors; the
 * constructor keeps nothing of top.
 */
package org.calretra.bomberfull;

/**
 * The base of every actor. Positions and speeds are logical units with y up, angle is in radians
 * counter-clockwise. kind indexes theview's sprite tables and phase the frame within it. All
 * flags start false: each actor class sets those its drawing needs.
 */
abstract class Sprite {
	Sprite(theview top) {
	}
	double x, y, vx, vy, angle;
	/** extra upward draw offset, so a ground object stands on the ground */
	double heightOffset;
	int kind, phase;
	/** width and height in logical units for grounded sprites */
	int width, height;
	/** when the next animation frame is due, in ms */
	long nextFrameTime;
	/**
	 * The tests set hits and level together, to 100 or 200, and see a cannon round take 50 off
	 * hits.
	 */
	int hits, level;
	/**
	 * alive marks a live slot in theview's actor arrays; the tests clear it to empty the field and
	 * scan it to find the first live member.
	 */
	boolean alive, active, visible, solid, flipped, grounded;
}
