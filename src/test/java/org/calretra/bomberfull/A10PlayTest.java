/*
 * Plays the A-10 mode through Game: the cannon burst and its traces, a rocket, touch steering and
 * the joystick heading. Each test starts a fresh activity and clears the field with quiet where it
 * builds its own scene. It then drives keys, taps and 20 ms frames.
 */
package org.calretra.bomberfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceShadow.class)
public class A10PlayTest {
	@Test
	public void aBurstDrawsItsTraceDamagesWhatItCrossesAndSlowsThePlane() {
		Game game = new Game().newGame(theview.GAME_MODE_A10).quiet();
		theview v = game.view;
		assertEquals(32, v.player.kind);
		// on a slope, the rim of the first round's crater can hide the tank from the second
		v.carveTerrain(270, 330);
		GroundUnit tank = BomberPlayTest.unitAt(game, 0, 300);
		// At 200 hits, two rounds of 50 leave the tank alive at 100, so the rounds can be counted.
		tank.hits = tank.level = 200;
		v.player.x = 300;
		v.player.y = tank.y + 100;
		// 100 units straight above with the nose pointing down, so the burst falls on the tank.
		v.player.angle = -Math.PI / 2;
		game.key(KeyEvent.KEYCODE_SPACE);
		game.frames(6, 20);
		assertTrue(v.gunTraces[0].active && v.gunTraces[1].active);
		assertEquals("two rounds of 50", 100, tank.hits);
		// The burst drops cruiseSpeed from 80 to 56, and a second later it is back at 80.
		assertEquals(56, v.player.cruiseSpeed, 0.0);
		game.seconds(1);
		assertFalse("the trace fades", v.gunTraces[0].active);
		assertEquals(80, v.player.cruiseSpeed, 0.0);
	}

	@Test
	public void aRocketFliesAndExplodes() {
		Game game = new Game().newGame(theview.GAME_MODE_A10).quiet();
		theview v = game.view;
		// One rocket in stock; the key spends it, leaving 0.
		v.jetFuel = 1;
		v.player.x = 200;
		v.player.y = 200;
		// Heading 45° down from 200 units up, so the rocket reaches the ground and cuts a crater.
		v.player.angle = -Math.PI / 4;
		double ground = BomberPlayTest.terrainSum(v);
		game.key(KeyEvent.KEYCODE_Z);
		Rocket rocket = BomberPlayTest.firstAlive(v.missiles);
		assertEquals(0, v.jetFuel);
		double x = rocket.x;
		game.seconds(0.2);
		assertTrue(rocket.x > x);
		// At most 150 frames of 20 ms, 3 s, for the rocket to hit the ground.
		for (int i = 0; i < 150 && rocket.alive; i++) {
			game.frames(1, 20);
		}
		assertFalse(rocket.alive);
		assertTrue(BomberPlayTest.terrainSum(v) < ground);
	}

	@Test
	public void aTouchSteersAndTheA10DivesWhileTurningDown() {
		Game game = new Game().newGame(theview.GAME_MODE_A10).quiet();
		theview v = game.view;
		v.player.x = 200;
		v.player.y = 200;
		v.player.angle = 0;
		// The tap is 100 right of and 100 below the plane at (200, 200), so the heading becomes
		// atan2(-100, 100) = -π/4. The plane shows kind 34 while turning down and 32 once it has
		// settled.
		game.tap(300, 100);
		game.frames(1, 20);
		assertEquals(34, v.player.kind);
		assertTrue(v.player.angle < 0);
		game.seconds(0.5);
		assertEquals(Math.atan2(-100, 100), v.player.angle, 1e-9);
		assertEquals(32, v.player.kind);
	}

	@Test
	public void withTheJoystickTheHeadingRunsFromItsCentreToTheFinger() {
		Game game = new Game();
		// On the menu this tap turns the joystick on before any game starts.
		game.tap(270, 100);
		assertTrue(game.view.joystickOn);
		game.newGame(theview.GAME_MODE_BOMBER).quiet();
		theview v = game.view;
		// A finger 50 units straight above the joystick point gives a heading of π/2, and the
		// plane turns fully to it within 0.5 s.
		game.tap(v.JOYSTICK_LEFT, v.JOYSTICK_TOP + 50);
		assertEquals(Math.PI / 2, v.targetHeading, 1e-9);
		game.seconds(0.5);
		assertEquals(Math.PI / 2, v.player.angle, 1e-9);
	}
}
