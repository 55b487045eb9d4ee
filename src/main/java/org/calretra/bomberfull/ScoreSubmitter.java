/*
 * Sends the player's name, score and mode as a query and parses the line-based reply into
 * theview's three online tables. run blocks on the network for its whole length. The tables are
 * filled in reply order, and scorePrefix and hasOnlineScores are set last, only after all three
 * have parsed.
 */
package org.calretra.bomberfull;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Sends the score and takes the online tables back. The reply is "start", the prefix of the
 * tables' titles, then the last 15 minutes', today's and this week's tables, best first: each a
 * count, then a name line and a score line per entry.
 */
final class ScoreSubmitter implements Runnable {
	ScoreSubmitter(theview view) {
		this.view = view;
	}
	final theview view;

	public final void run() {
		try (final BufferedReader reader = new BufferedReader(new java.io.InputStreamReader(new java.net.URL(
				"http://games.example/android/score.php" + "?" + "nm=" + theview.urlEncode(view.playerName) + "&sc="
						+ theview.score + "&m=" + view.mode).openConnection().getInputStream()))) {
			// Any other first line, including null at the end of the stream, leaves the view
			// untouched.
			if (!"start".equals(reader.readLine())) return;
			final String prefix = reader.readLine();
			// addHighScore has filled the tables with "-" and 0
			readTable(reader, view.recentNames, view.recentScores);
			readTable(reader, view.todayNames, view.todayScores);
			readTable(reader, view.weekNames, view.weekScores);
			view.scorePrefix = prefix;
			view.hasOnlineScores = true;
		} catch (Exception ex) {
			// the local scores stay as they are
			ex.printStackTrace();
		}
	}

	private static void readTable(BufferedReader reader, String[] names, int[] scores) throws IOException {
		// readLine gives null at the end of the stream and parseInt(null) throws, which ends the
		// whole read.
		final int count = Integer.parseInt(reader.readLine());
		for (int i = 0; i < count; i++) {
			final String name = reader.readLine();
			final int score = Integer.parseInt(reader.readLine());
			// Entries past the array are still read, so the stream stays aligned for the next
			// table; a count of 8 into 6 slots reads 16 lines and keeps the first 6 pairs.
			if (i < names.length) {
				names[i] = name;
				scores[i] = score;
			}
		}
	}
}
