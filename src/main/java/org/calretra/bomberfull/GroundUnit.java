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
		speed = 6;
	}
	/** above 0, the seconds left before a wreck is removed */
	double speedScale;
	/** the terrain vertex driven toward */
	int mode;
	/** the unit's speed */
	double timer;
	/** the firing range */
	double progress;

	/** A destroyed unit stops and becomes a burning wreck for four seconds. */
	void reset() {
		kind = theview.ENEMY_TANK_DESTROYED;
		speedScale = 4.0;
		vx = 0.0;
		vy = 0.0;
		flipped = true;
	}
	final theview view;
}
