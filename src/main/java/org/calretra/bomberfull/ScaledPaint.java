/*
 * An android Paint that adds only a reference to theview; its colours and styles are Paint's until
 * they are set.
 */
package org.calretra.bomberfull;

import android.graphics.Paint;

/**
 * A paint for text and HUD shapes; its sizes are set in screen pixels by initLayout.
 */
final class ScaledPaint extends Paint {
	ScaledPaint(theview top) {
		super();
		view = top;
	}
	final theview view;
}
