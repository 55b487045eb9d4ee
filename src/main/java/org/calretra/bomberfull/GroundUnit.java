/*
 * A ground unit built active and visible at kind 0 that drives toward targetVertex at speed. reset
 * turns it into a wreck, which the bomber test sees removed within 4.5 seconds.
 */
package org.calretra.bomberfull;

/**
 * A ground unit: tank, armour, jeep or truck. It turns with the slope and stands on the ground.
 */
final class GroundUnit extends Sprite {
	GroundUnit(theview top) {
		super(top);
		view = top;
		kind = 0;
		active = true;
		visible = true;
		heightOffset = 6;
	}
	/** above 0, the seconds left before a wreck is removed */
	double wreckTime;
	/** the terrain vertex driven toward */
	int targetVertex;
	double speed;
	double range;

	/** A destroyed unit stops and becomes a burning wreck for four seconds. */
	void reset() {
		// Only the kind marks it as a wreck; the other flags stay as they were, apart from
		// flipped.
		kind = theview.ENEMY_TANK_DESTROYED;
		wreckTime = 4.0;
		vx = 0.0;
		vy = 0.0;
		flipped = true;
	}
	final theview view;
}
