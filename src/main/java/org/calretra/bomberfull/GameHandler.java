/*
 * Runs theview's dialog and exit requests on the main thread. theview posts a Message whose arg1
 * selects the action, and handleMessage reaches the activity through the static theview.bomber.
 * The score dialog passes the typed name to addHighScore and then to submitScore. The settings
 * list either writes zoomlevel to the default preferences or calls back into theview. Codes it
 * doesn't know are ignored.
 */
package org.calretra.bomberfull;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.EditText;

/**
 * Carries theview's requests (arg1) to the UI thread, where it acts through the Bomber activity.
 */
final class GameHandler extends Handler {
	GameHandler(theview top) {
		// Bound to the main looper, so messages posted from any thread are handled where dialogs
		// may be shown.
		super(Looper.getMainLooper());
		view = top;
	}
	final theview view;

	@Override
	public void handleMessage(Message msg) {
		// Set by Bomber.onCreate through setBomber before the view exists; every case below needs
		// it.
		final Bomber bomber = theview.bomber;
		switch (msg.arg1) {
			case theview.EXIT_APP:
				bomber.finish();
				break;
			case theview.SHOW_SCORE:
				final EditText name = new EditText(bomber);
				// Pre-filled with the last name: the tests see "Pilot" the first time and the
				// previous entry after that.
				name.setText(theview.getLastName());
				// With setCancelable(false), OK is the only way out, so every game over reaches
				// addHighScore.
				new AlertDialog.Builder(bomber).setTitle("Score: " + msg.arg2).setMessage("Your name, pilot:").setView(name)
						.setCancelable(false).setPositiveButton(android.R.string.ok, (dialog, which) -> {
							final String pilot = name.getText().toString();
							// The local table is updated first, then the online submission goes
							// out under the same name.
							view.addHighScore(pilot);
							view.submitScore(pilot);
						}).show();
				break;
			case 5:
				// the online message: its title and three lines, then its id
				final String[] lines = view.getOnlineMessage();
				new AlertDialog.Builder(bomber).setTitle(lines[0]).setMessage(lines[1] + "\n" + lines[2] + "\n" + lines[3])
						.setPositiveButton(android.R.string.ok, null).show();
				break;
			case theview.SHOW_ACHIEVMENT:
				new AlertDialog.Builder(bomber).setTitle(view.achievementTitle).setMessage(view.achievementText)
						.setPositiveButton(android.R.string.ok, null).show();
				break;
			case theview.SHOW_SETTINGS:
				// zoom -1 shows more of the field, 1 less; startGame reads it at the next new game
				new AlertDialog.Builder(bomber).setTitle("Settings")
						.setItems(new String[]{"Zoom out", "Normal zoom", "Zoom in", "Customize controls"}, (dialog, which) -> {
							// which is the list index: 0 zoom out, 1 normal, 2 zoom in, 3
							// customize.
							if (which == 1) {
								view.resetZoom();
							} else if (which == 3) {
								view.setState(theview.GAME_STATE_CUSTOMIZE);
							} else {
								// commit writes synchronously, so a new game started right after
								// reads the new value.
								PreferenceManager.getDefaultSharedPreferences(bomber.getApplicationContext()).edit()
										.putString("zoomlevel", which == 0 ? "-1" : "1").commit();
							}
						}).show();
				break;
			default:
				break;
		}
	}
}
