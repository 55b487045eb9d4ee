/*
 * Runs the game for a set time against a local server that answers from the message file, then
 * saves the last frame. The server is stored in Game.server before the Game is built.
 */
package org.calretra.bomberfull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import gameserver.GameServer;

/**
 * Starts the game in its host, Robolectric: mvn test -Dtest=StartGame. The stand-in server from
 * stubs/ answers for games.example; the real RenderThread draws for a few seconds while the main
 * looper runs the UI's messages, and the screen is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {
	@Test
	public void run() throws Exception {
		GameServer server = new GameServer(Paths.get("stubs/gameserver/message.txt"));
		Game.server = server;
		Game game = new Game();
		game.view.surfaceCreated(game.holder);
		// The run lasts for the "seconds" system property, 4 by default; -Dseconds=10 runs it for
		// ten.
		long end = System.currentTimeMillis() + Long.getLong("seconds", 4) * 1000;
		while (System.currentTimeMillis() < end) {
			// Without idling, messages posted to the main looper would wait, since nothing else
			// runs the looper during this loop.
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		game.view.surfaceDestroyed(game.holder);
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			game.holder.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("frames drawn: " + game.holder.posted.get() + ", screen: " + png.getAbsolutePath());
		server.stop();
	}
}
