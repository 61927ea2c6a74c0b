/*
 * Watches every touch with a gesture detector ahead of TileView's own panning and zooming, and
 * reports confirmed taps and long presses to the listener found by walking the context's wrappers.
 * A tap is reported from onSingleTapConfirmed, so it arrives only once the detector has ruled out
 * a double tap.
 */
package com.welderel.app.extensions;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.qozix.tileview.TileView;
import com.welderel.app.interfaces.OnTileViewClickListener;

/**
 * TileView that reports taps and long presses to its context (OnTileViewClickListener),
 * in base map pixels: (scroll + touch) / scale
 */
public class TileViewExtended extends TileView {

	private final GestureDetector gestureDetector;

	public TileViewExtended(Context context) {

		super(context);

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {

				OnTileViewClickListener listener = getListener();
				if (listener != null) {
					listener.onTileViewClickListenerShortClicked(toMapX(e.getX()), toMapY(e.getY()));
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {

				OnTileViewClickListener listener = getListener();
				if (listener != null) {
					listener.onTileViewClickListenerLongClicked(toMapX(e.getX()), toMapY(e.getY()));
				}
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		// watch every event (also those a marker consumes), panning stays with TileView
		gestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	private int toMapX(float touchX) {
		// E.g. with scroll 300, a touch at 100 and scale 0.5, the map x is (300 + 100) / 0.5 =
		// 800; the cast truncates any fraction.
		return (int) ((getScrollX() + touchX) / getScale());
	}

	private int toMapY(float touchY) {
		return (int) ((getScrollY() + touchY) / getScale());
	}

	private OnTileViewClickListener getListener() {

		// Unwraps ContextWrapper layers, such as a themed wrapper around the activity, until one
		// implements the listener; gives null, and so no report, if none does.
		Context context = getContext();
		while (context != null) {
			if (context instanceof OnTileViewClickListener) {
				return (OnTileViewClickListener) context;
			}
			if (!(context instanceof ContextWrapper)) {
				break;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
}
