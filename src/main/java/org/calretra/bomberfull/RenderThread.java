/*
 * Repeats one frame per pass while view.threadFlag stays set: it locks the surface canvas,
 * advances the game only in the playing state, draws, and posts the canvas, doing the update and
 * draw while holding the surface holder's lock.
 */
package org.calretra.bomberfull;

import android.graphics.Canvas;
import android.util.Log;

// draws frames onto the surface holder, at most one every 14 ms
final class RenderThread extends Thread {
	final theview view;
	
	RenderThread(theview top) {
		super();
		view=top;
	}
	
	public final void run() {
		while (view.threadFlag) {
			try { sleep(0, 1); } catch (InterruptedException e) { Log.w("Lunarthread", "ignoring exception:", e); }
			view.frameTime = System.currentTimeMillis();
			// viewcanvas still holds the previous pass's canvas here, so the first pass, or one
			// after a failed lock, waits about 10 ms first.
			if (view.screenWidth==1 || viewcanvas==null) {
				Thread.yield(); try { sleep(10, 0); } catch (InterruptedException e) { Log.w("Lunarthread", "ignoring exception:", e); }
			}
			try {
				viewcanvas = view._surfaceHolder.lockCanvas(null); 
				if (view.screenWidth!=1 && viewcanvas!=null) {
					synchronized (view._surfaceHolder) {
						if (view.state==theview.GAME_STATE_PLAYING) theview.updateFrame(view);
						theview.drawFrame(view, viewcanvas);
					}
				}
			} finally {
				// Posting sits in finally so a throw from update or draw does not leave the canvas
				// locked.
				if (viewcanvas!=null) view._surfaceHolder.unlockCanvasAndPost(viewcanvas);
			}
			long dt = System.currentTimeMillis() - view.frameTime;
			// A frame that took 5 ms sleeps the remaining 9 ms.
			if (dt<14) try { sleep(14-dt); } catch (InterruptedException e) { Log.w("Lunarthread", "ignoring exception:", e); }
		}
	}
	
	private Canvas viewcanvas = null;
}
