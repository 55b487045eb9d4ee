/*
 * Tests the control layout editor. It is opened from the settings dialog; the nuke button is
 * selected, dragged and resized, and the layout is reloaded after a surface change. Reset all and
 * Done return to the screen the editor was opened from.
 */
package org.calretra.bomberfull;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceShadow.class)
public class CustomizeTest {
	// the grid's buttons: column 1, one row of 45 each from the top
	static final double COLUMN = 280, SIZE_UP = 252, SIZE_DOWN = 207, RESET = 162, DONE = 117;

	static void customize(Game game) {
		// The menu's settings button, then item 3, Customize controls.
		game.tap(500, 100);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(theview.GAME_STATE_CUSTOMIZE, game.view.state);
	}

	@Test
	public void aControlIsSelectedMovedResizedAndSaved() {
		Game game = new Game();
		theview v = game.view;
		customize(game);
		game.frames(1, 20);
		// This tap selects the nuke button for the edits that follow.
		game.tap(30, 180);
		assertEquals(theview.DRAGGING_NUKE, v.dragTarget);
		// A 50-unit drag to the right moves the selected button.
		game.touch(MotionEvent.ACTION_DOWN, 100, 250).touch(MotionEvent.ACTION_MOVE, 150, 250).touch(MotionEvent.ACTION_UP, 150, 250);
		assertEquals(7 + 15, v.BUTTON_NUKE_LEFT);
		// One size-up takes the width from 50 to 53 and the height to 63.
		game.tap(COLUMN, SIZE_UP);
		assertEquals(53, v.BUTTON_NUKE_WIDTH);
		assertEquals(63, v.BUTTON_NUKE_HEIGHT);
		// 40 size-downs bottom out at a width of 12.
		for (int i = 0; i < 40; i++) {
			game.tap(COLUMN, SIZE_DOWN);
		}
		assertEquals(12, v.BUTTON_NUKE_WIDTH);
		game.tap(COLUMN, DONE);
		assertEquals(theview.GAME_STATE_MENU, v.state);

		// surfaceChanged reloads the saved layout, replacing the 50 set by hand with the saved 12
		// and left 22.
		v.BUTTON_NUKE_WIDTH = 50;
		v.surfaceChanged(game.holder, 0, BitmapSurfaceShadow.WIDTH, BitmapSurfaceShadow.HEIGHT);
		assertEquals(12, v.BUTTON_NUKE_WIDTH);
		assertEquals(22, v.BUTTON_NUKE_LEFT);
	}

	@Test
	public void resetAllRestoresTheDefaultsAndDoneReturnsToThePause() {
		Game game = new Game().newGame(theview.GAME_MODE_BOMBER);
		theview v = game.view;
		// Paused first, so Done returns to the pause screen, not the menu.
		v.pauseIfPlaying();
		customize(game);
		game.tap(COLUMN, SIZE_UP);
		assertEquals(53, v.BUTTON_BOMB_WIDTH);
		game.tap(COLUMN, RESET);
		assertEquals(50, v.BUTTON_BOMB_WIDTH);
		assertEquals(7, v.BUTTON_BOMB_LEFT);
		game.tap(COLUMN, DONE);
		assertEquals(theview.GAME_STATE_PAUSED, v.state);
	}
}
