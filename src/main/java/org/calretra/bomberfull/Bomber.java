/*
 * Starts the game. onCreate registers the activity with theview before the layout is inflated,
 * finds the view, gives it key focus and opens the menu. onPause passes to theview.pauseGame.
 */
package org.calretra.bomberfull;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game's one activity: it hosts theview, which opens on the menu.
 */
public class Bomber extends Activity {
	theview view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// theview reads its preferences through the activity while it is built
		theview.setBomber(this);
		setContentView(R.layout.main);
		// The layout must hold a theview under this id, or the cast fails.
		view = (theview) findViewById(R.id.theview);
		// keys reach theview only while it has the focus, in touch mode too
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setState(theview.GAME_STATE_MENU);
	}

	@Override
	protected void onPause() {
		super.onPause();
		view.pauseGame();
	}
}
