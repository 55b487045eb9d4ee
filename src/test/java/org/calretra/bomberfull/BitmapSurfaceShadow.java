/*
 * Replaces SurfaceView's holder in Robolectric with one that draws into a 1138 × 640 ARGB bitmap,
 * so theview's render code runs on a real Canvas. Every lockCanvas wraps the same bitmap, and
 * posted counts unlockCanvasAndPost calls. Each test class registers it through @Config(shadows =
 * ...).
 */
package org.calretra.bomberfull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part: a SurfaceView whose holder draws into a Bitmap, since Robolectric's own holder
 * gives no canvas.
 */
@Implements(SurfaceView.class)
public class BitmapSurfaceShadow extends ShadowSurfaceView {
	/**
	 * Twice Game's 569 × 320 world in each direction, a scale of 2.
	 */
	static final int WIDTH = 1138, HEIGHT = 640;

	public static final class BitmapHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		final AtomicInteger posted = new AtomicInteger();

		@Override
		public Canvas lockCanvas() {
			// A new Canvas over the same bitmap each time, so every frame draws over what the last
			// one left.
			return new Canvas(bitmap);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			posted.incrementAndGet();
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, WIDTH, HEIGHT);
		}
	}

	/**
	 * One holder per shadowed view, which is why Game can cast theview's _surfaceHolder to
	 * BitmapHolder.
	 */
	private final BitmapHolder holder = new BitmapHolder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}
}
