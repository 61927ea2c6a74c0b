/*
 * An osmdroid MapView that, on every touch event, stops its parent from intercepting touches and
 * tells the listener to lock the panel on press and unlock it on release or cancel. setListener
 * must be given a context implementing the listener before any lock calls are made.
 */
package com.welderel.app.views.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.welderel.app.interfaces.OnGoogleMapsFragmentListener;

import org.osmdroid.views.MapView;

public class CustomMapView extends MapView {

	public OnGoogleMapsFragmentListener mListener;

	public CustomMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(Context context) {
		if (context instanceof OnGoogleMapsFragmentListener) {
			this.mListener = (OnGoogleMapsFragmentListener) context;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Sent on every event so an enclosing scrolling parent cannot take over a drag on the map.
		getParent().requestDisallowInterceptTouchEvent(true);
		switch (ev.getAction()) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (mListener != null) {
					mListener.onMapsFragmentListenerLockPanel(false);
				}
				break;
			case MotionEvent.ACTION_DOWN:
				if (mListener != null) {
					mListener.onMapsFragmentListenerLockPanel(true);
				}
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

}
