/*
 * Checks the first screen: by default the menu opens with sound on and joystick off, stored
 * preferences override both, and the render thread draws the menu onto the holder's bitmap.
 */
package org.calretra.bomberfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void opensOnTheMenuWithSoundOnAndTheRenderThreadDrawsIt() throws Exception {
		Game game = new Game();
		assertEquals(theview.GAME_STATE_MENU, game.view.state);
		assertTrue(game.view.soundOn);
		assertFalse(game.view.joystickOn);

		game.view.surfaceCreated(game.holder);
		long end = System.currentTimeMillis() + 5000;
		while (game.holder.posted.get() < 5 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		game.view.surfaceDestroyed(game.holder);
		// The pixel check below maps world (170, 100) to bitmap (340, 440): x is doubled, and y is
		// doubled and counted down from 640. The alpha bits are forced on so only the colour is
		// compared.
		assertTrue(game.holder.posted.get() >= 5);
		// the new game button, drawn by drawMenu at (130, 135) in world units, worldScale 2
		assertEquals(Color.rgb(0x2e, 0x7d, 0x32), game.holder.bitmap.getPixel(2 * 170, 640 - 2 * 100) | 0xff000000);
	}

	@Test
	public void theMenuShowsTheStoredSoundAndJoystickChoices() {
		// Written to the default preferences before the Game is built, so the view reads them when
		// it starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("soundon", false).putBoolean("joystickon", true).commit();
		Game game = new Game();
		assertFalse(game.view.soundOn);
		assertTrue(game.view.joystickOn);
	}
}
