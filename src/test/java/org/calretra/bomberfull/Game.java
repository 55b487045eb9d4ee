/*
 * Each Game builds a Bomber activity through Robolectric's full lifecycle after pointing the
 * process at the shared GameServer via useAsProxy. It gives theview the bitmap-backed holder and
 * one fixed canvas, then drives it. tap, touch, key, frames and seconds all return this for
 * chaining and end by idling the main looper. Anything theview posted to GameHandler has therefore
 * run before the next assert. frames takes the place of the render thread, setting frameTime and
 * calling update and draw directly.
 */
package org.calretra.bomberfull;

import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import gameserver.GameServer;

/**
 * Starts Bomber as its launcher does and gives theview its surface; then plays it by touches in
 * world units, keys, and frames of theview's own update and draw code.
 */
final class Game {
	final ActivityController<Bomber> controller;
	final Bomber activity;
	final theview view;
	final BitmapSurfaceShadow.BitmapHolder holder;
	final Canvas canvas;

	/** The stand-in server every game talks to, and the message file it answers bmessage.php with. */
	static GameServer server;
	static Path message;

	/**
	 * synchronized, so one server serves every test in the JVM, built on first use.
	 */
	static synchronized GameServer server() {
		try {
			if (server == null) {
				// A temporary path, deleted again, so the server starts with no message file
				// there.
				message = Files.createTempFile("bmessage", ".txt");
				Files.delete(message);
				server = new GameServer(message);
			}
		} catch (IOException e) {
			// IOException is rethrown unchecked, so construction can't go on without the server.
			throw new IllegalStateException(e);
		}
		return server;
	}

	Game() {
		server().useAsProxy();
		// setup takes the activity through create, start and resume, as a launch would.
		controller = Robolectric.buildActivity(Bomber.class).setup();
		activity = controller.get();
		view = activity.view;
		holder = (BitmapSurfaceShadow.BitmapHolder) view._surfaceHolder;
		// Gives theview its size as the surface host would.
		view.surfaceChanged(holder, 0, BitmapSurfaceShadow.WIDTH, BitmapSurfaceShadow.HEIGHT);
		// One canvas is reused for every frame.
		canvas = holder.lockCanvas();
		idle();
	}

	/** Touches down at a point in world units (569 x 320, y up) and lifts. */
	Game tap(double worldX, double worldY) {
		touch(MotionEvent.ACTION_DOWN, worldX, worldY);
		touch(MotionEvent.ACTION_UP, worldX, worldY);
		return this;
	}

	Game touch(int action, double worldX, double worldY) {
		long now = SystemClock.uptimeMillis();
		// World to screen: x is scaled and y is flipped from the bottom, so world (100, 50) at
		// scale 2 on a 640-high screen becomes (200, 540).
		MotionEvent e = MotionEvent.obtain(now, now, action, (float) (worldX * view.worldScale),
				(float) (view.screenHeight - worldY * view.worldScale), 0);
		view.dispatchTouchEvent(e);
		e.recycle();
		idle();
		return this;
	}

	Game key(int keyCode) {
		// Sent through the activity, so key routing reaches the focused theview.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
		return this;
	}

	/** Runs frames of ms each, as RenderThread does: update while playing, then draw. */
	Game frames(int count, int ms) {
		for (int i = 0; i < count; i++) {
			// Each frame sees ms past resumeTime, whatever the real clock shows.
			view.frameTime = view.resumeTime + ms;
			// Update runs only while playing, as the render loop does; draw always runs.
			if (view.state == theview.GAME_STATE_PLAYING) {
				theview.updateFrame(view);
			}
			theview.drawFrame(view, canvas);
		}
		idle();
		return this;
	}

	Game seconds(double s) {
		// 50 frames per second, rounded up: 0.5 s is 25 frames and 4.5 s is 225.
		return frames((int) Math.ceil(s * 50), 20);
	}

	/** The menu's new game, then the mode button: 0 bomber, 1 A-10. */
	Game newGame(int mode) {
		tap(170, 100);
		// y 220 is the bomber button and 130 the A-10 button.
		tap(290, mode == theview.GAME_MODE_BOMBER ? 220 : 130);
		return this;
	}

	/** Empties the field of units, structures, sites, MiGs and spawns, for a scene of one's own. */
	Game quiet() {
		for (Sprite[] group : new Sprite[][]{view.groundUnits, view.structures, view.samSites, view.samMissiles, view.enemyPlanes,
				view.powerUps, view.bullets, view.projectiles}) {
			for (Sprite s : group) {
				s.alive = false;
			}
		}
		// 999 s, so nothing new spawns and no MiG arrives during a test.
		view.spawnTimer = 999;
		view.nextMigTimer = 999;
		return this;
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}
}
