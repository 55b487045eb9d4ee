/*
 * Checks pausing by Back, Menu, activity pause and focus loss, the buttons on the pause screen,
 * and saving a game on the way to the menu and restoring it. savedGame builds one saved game that
 * both restore tests start from. Each of those tests then changes the view to see which values the
 * restore brings back.
 */
package org.calretra.bomberfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceShadow.class)
// in this mode the window starts in touch mode, as a device does
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PauseSaveTest {
	@Test
	public void backAndMenuPauseAndResume() {
		Game game = new Game().newGame(theview.GAME_MODE_BOMBER);
		game.key(KeyEvent.KEYCODE_BACK).seconds(0.5);
		assertEquals(theview.GAME_STATE_PAUSED, game.view.state);
		// Back is taken as a pause, so the activity must not start finishing, as Back does by
		// default.
		assertFalse(game.activity.isFinishing());
		double x = game.view.player.x;
		game.seconds(0.5);
		assertEquals("nothing moves while paused", x, game.view.player.x, 0.0);
		// No time passes here: the second Back resumes at once.
		game.key(KeyEvent.KEYCODE_BACK);
		assertEquals(theview.GAME_STATE_PLAYING, game.view.state);
		game.key(KeyEvent.KEYCODE_MENU).seconds(0.5);
		assertEquals(theview.GAME_STATE_PAUSED, game.view.state);
	}

	@Test
	public void theActivityPausingPausesTheGameAndThePauseButtonsWork() {
		Game game = new Game().newGame(theview.GAME_MODE_BOMBER);
		theview v = game.view;
		game.controller.pause();
		assertEquals(theview.GAME_STATE_PAUSED, v.state);
		// Taps on the pause screen: the joystick toggle (off at start), sound, a button opening a
		// dialog, resume, and later the menu.
		game.tap(270, 100);
		assertTrue(v.joystickOn);
		game.tap(510, 30);
		assertFalse(v.soundOn);
		game.tap(500, 100);
		assertNotNull(ShadowDialog.getLatestDialog());
		game.tap(170, 100);
		assertEquals(theview.GAME_STATE_PLAYING, v.state);
		v.dispatchWindowFocusChanged(false);
		assertEquals("focus loss pauses", theview.GAME_STATE_PAUSED, v.state);
		game.tap(400, 100);
		assertEquals(theview.GAME_STATE_MENU, v.state);
	}

	/** Clears a wave with 10 kills, crashes on the next, and goes back to the menu. */
	static Game savedGame() {
		Game game = new Game().newGame(theview.GAME_MODE_BOMBER).quiet();
		theview v = game.view;
		v.kills = 10;
		v.jetFuel = 2;
		v.burstLength = 3;
		v.blastPower = 1;
		// With no ground units left to spawn, three seconds are enough to clear wave 1.
		v.groundUnitsToSpawn = 0;
		game.seconds(3);
		assertEquals(2, v.wave);
		game.quiet();
		// Moving the player below y 0 makes it crash within 20 frames, leaving one life.
		v.player.y = -5;
		game.frames(1, 20);
		assertEquals(1, v.livesLeft);
		v.pauseIfPlaying();
		game.tap(400, 100).frames(1, 20);
		assertEquals(theview.GAME_STATE_MENU, v.state);
		return game;
	}

	@Test
	public void continueRestoresTheSavedGame() {
		Game game = savedGame();
		theview v = game.view;
		// The live values are zeroed so the asserts below can only pass if the values come from
		// the save.
		v.kills = 0;
		v.jetFuel = 0;
		game.tap(190, 180);
		assertEquals(theview.GAME_STATE_PLAYING, v.state);
		assertEquals(2, v.wave);
		assertEquals(2, v.jetFuel);
		assertEquals(3, v.burstLength);
		assertEquals(1, v.blastPower);
		assertEquals(1, v.livesLeft);
		assertEquals(10, v.kills);
		assertTrue("resumed with nukes armed", v.weaponReady);
	}

	@Test
	public void anEditedSaveLosesItsKillsAndLives() {
		Game game = savedGame();
		// Overwriting the "sb" entry with 9 makes the restore keep the wave but bring back kills
		// and lives as 0 and jetFuel as 5, instead of the saved 10, 1 and 2.
		game.activity.getPreferences(0).edit().putInt("sb", 9).commit();
		game.tap(190, 180);
		theview v = game.view;
		assertEquals(2, v.wave);
		assertEquals(0, v.kills);
		assertEquals(0, v.livesLeft);
		assertEquals(5, v.jetFuel);
	}
}
