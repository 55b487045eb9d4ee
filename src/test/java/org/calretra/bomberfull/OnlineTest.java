/*
 * Checks online play through a local server: each game over submits the score and a play count,
 * and the reply fills the view's recent, today and week tables. A failed request must leave the
 * local table in place, and a server message is shown once, only when its minimums hold.
 */
package org.calretra.bomberfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceShadow.class)
public class OnlineTest {
	/**
	 * Polls every 10 ms for up to 5 seconds, then asserts once more, so a timeout fails the test
	 * rather than just returning.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	@After
	public void noMessage() throws Exception {
		// Deleting the message file keeps one test's message from being answered in the next test.
		if (Game.message != null) {
			Files.deleteIfExists(Game.message);
		}
	}

	@Test
	public void twoPilotsGamesShowInTheOnlineTablesAndEachSubmitIsCounted() throws Exception {
		Game game = new Game();
		String ann = "Ann " + System.nanoTime(), bob = "Bob " + System.nanoTime();
		// 8 kills: 8 + 2 = 10; 20 kills: 20 + 5 = 25
		DialogsTest.gameOver(game, 8, ann, "Pilot");
		await(() -> game.view.hasOnlineScores);
		DialogsTest.gameOver(game, 20, bob, ann);
		await(() -> game.view.hasOnlineScores);
		theview v = game.view;
		assertEquals("Bomber ", v.scorePrefix);
		// Bob, with 25, must come before Ann, with 10, in all three tables; a missing Ann gives
		// index -1 and fails the check too.
		for (String[] names : new String[][]{v.recentNames, v.todayNames, v.weekNames}) {
			List<String> table = Arrays.asList(names);
			assertTrue(table.indexOf(bob) >= 0 && table.indexOf(bob) < table.indexOf(ann));
		}
		assertEquals(25, v.recentScores[Arrays.asList(v.recentNames).indexOf(bob)]);
		// Play counts come by separate requests, so they are awaited as well; exactly one each
		// shows no game was counted twice.
		await(() -> Game.server.playCount(ann) == 1 && Game.server.playCount(bob) == 1);
		game.frames(1, 20);
		assertEquals(theview.GAME_STATE_HIGHSCORES, v.state);
	}

	@Test
	public void whenTheServerCannotBeReachedTheLocalScoresStay() throws Exception {
		Game game = new Game();
		// With proxy port 1 the submit gets no answer, so the view must keep no online tables and
		// show Cy's local 10 (8 kills + 2) on top.
		System.setProperty("http.proxyPort", "1");
		DialogsTest.gameOver(game, 8, "Cy", "Pilot");
		Thread.sleep(300);
		assertEquals(false, game.view.hasOnlineScores);
		assertEquals("Cy", game.view.names[0]);
		assertEquals(10, game.view.scores[0]);
	}

	/** Starts with the stand-in holding a message, once three games have been played, and waits for its check. */
	static Game startWithMessage(String id, int fewestGames, int lowestSdk, int gamesPlayed) throws Exception {
		Game.server();
		// The reply lines are: start, the id, the title, three message lines, the fewest games
		// played and the lowest SDK.
		Files.writeString(Game.message, "start\n" + id + "\nNews\nline two\nline three\nline four\n" + fewestGames + "\n" + lowestSdk + "\n");
		RuntimeEnvironment.getApplication().getSharedPreferences("Bomber", 0).edit().putInt("gamesplayed", gamesPlayed).commit();
		Game game = new Game();
		// messageMinSdk taking the file's value shows the reply was read; the short pause and
		// Game.idle() let the check finish before the caller looks for dialogs.
		await(() -> game.view.messageMinSdk == lowestSdk);
		Thread.sleep(100);
		Game.idle();
		return game;
	}

	@Test
	public void theMessageIsShownOnceWhenItsMinimumsHold() throws Exception {
		startWithMessage("m1", 3, 14, 3);
		assertEquals("News", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("line two\nline three\nline four", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A second start with the same id m1 must not show the dialog again.
		startWithMessage("m1", 3, 14, 3);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void noMessageWhenAMinimumFails() throws Exception {
		// m2 has only two games played, m3 asks for five games with three played, and m4 asks for
		// SDK 99.
		startWithMessage("m2", 0, 14, 2);
		startWithMessage("m3", 5, 14, 3);
		startWithMessage("m4", 3, 99, 3);
		assertEquals(0, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void anEmptyReplyShowsNothingAndBreaksNothing() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("Bomber", 0).edit().putInt("gamesplayed", 3).commit();
		Game game = new Game();
		Thread.sleep(300);
		Game.idle();
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		game.newGame(theview.GAME_MODE_BOMBER).seconds(0.5);
		assertEquals(theview.GAME_STATE_PLAYING, game.view.state);
	}
}
