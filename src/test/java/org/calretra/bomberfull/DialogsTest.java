/*
 * Tests the dialogs GameHandler shows and the menu's exit paths: the one-time A-10 notice, exit
 * and back finishing the activity, the game-over name dialog with its six-place table, and the
 * zoom setting. gameOver drives a bomber game to its end and answers the name dialog. It then
 * idles the main looper so the dialog's handlers have run.
 */
package org.calretra.bomberfull;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceShadow.class)
public class DialogsTest {
	/** Plays to game over with the given kills and no shots, and answers the name dialog. */
	static void gameOver(Game game, int kills, String name, String offered) {
		game.newGame(theview.GAME_MODE_BOMBER).quiet();
		theview v = game.view;
		v.kills = kills;
		// No lives left and below the ground, so the next frame ends the game.
		v.livesLeft = 0;
		v.player.y = -5;
		game.seconds(3.2);
		assertEquals(theview.GAME_STATE_STATS, v.state);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view is the EditText that GameHandler builds for the name.
		EditText field = (EditText) shadowOf(dialog).getView();
		assertEquals(offered, field.getText().toString());
		field.setText(name);
		// OK runs addHighScore and then submitScore.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Game.idle();
	}

	@Test
	public void theFirstNewGameShowsTheA10NoticeAndTheNextDoesNot() {
		Game game = new Game();
		// The first new-game tap shows the notice.
		game.tap(170, 100);
		assertEquals("A-10 Mode Added", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		game.tap(290, 220);
		game.view.pauseIfPlaying();
		// From the pause screen, (400, 100) leads back to the menu, and a second new game shows no
		// dialog: one in all.
		game.tap(400, 100).tap(170, 100);
		assertEquals(theview.GAME_STATE_MODE, game.view.state);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void theMenuExitButtonFinishesTheApp() {
		Game game = new Game();
		// On the menu, (400, 100) is exit.
		game.tap(400, 100);
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void backOnTheMenuFinishesTheApp() {
		Game game = new Game();
		game.key(KeyEvent.KEYCODE_BACK);
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void gameOverAsksTheNameAndKeepsTheBestSix() {
		Game game = new Game();
		SharedPreferences.Editor e = game.activity.getPreferences(0).edit();
		// Stored scores 60, 50, 40, 30, 20 and 10 fill all six places.
		for (int i = 0; i < 6; i++) {
			e.putInt("score" + i, 60 - 10 * i).putString("name" + i, "P" + i);
		}
		e.commit();
		// 28 kills with no shots fired: 28 + 28 / 4 = 35
		gameOver(game, 28, "Ace", "Pilot");
		assertEquals(theview.GAME_STATE_HIGHSCORES, game.view.state);
		assertEquals(35, theview.score);
		game.frames(1, 20);
		// 35 enters fourth and 10 drops out.
		assertArrayEquals(new int[]{60, 50, 40, 35, 30, 20}, game.view.scores);
		assertArrayEquals(new String[]{"P0", "P1", "P2", "Ace", "P3", "P4"}, game.view.names);
		// The second game offers the last name, "Ace"; a score of 0 is below every entry and
		// changes nothing.
		gameOver(game, 0, "Ace", "Ace");
		assertArrayEquals(new int[]{60, 50, 40, 35, 30, 20}, game.view.scores);
	}

	@Test
	public void settingsZoomIsUsedByTheNextNewGame() {
		Game game = new Game();
		game.tap(500, 100);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("-1", PreferenceManager.getDefaultSharedPreferences(game.activity).getString("zoomlevel", "0"));
		game.newGame(theview.GAME_MODE_BOMBER);
		assertEquals(-1, game.view.zoomLevel);
		// Zoom out gives a logicalHeight of 448 instead of 320.
		assertEquals(448, game.view.logicalHeight);
		game.view.pauseIfPlaying();
		game.tap(500, 100);
		// Normal zoom restores 320 at the next game.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		game.tap(400, 100).newGame(theview.GAME_MODE_BOMBER);
		assertEquals(320, game.view.logicalHeight);
	}
}
