/*
 * A plain object, not a Sprite. The A-10 test sees one turn active with each round of a burst and
 * inactive within a second.
 */
package org.calretra.bomberfull;

/**
 * The smoke of a gun trace: a quad of four points that drifts with the wind as it fades.
 */
final class GunTrace {
	GunTrace(theview top) {
		view = top;
	}
	boolean active;
	final double[] xs = new double[4];
	final double[] ys = new double[4];
	double heading;
	double timeLeft;

	/** Drifts at the 6 units/s of the light smoke puffs. */
	void update(double dt) {
		// Only the x coordinates move; at dt 0.02 each point shifts 0.12 units, and ys stay put.
		for (int i = 0; i < xs.length; i++) {
			xs[i] += 6.0 * dt;
		}
	}
	final theview view;
}
