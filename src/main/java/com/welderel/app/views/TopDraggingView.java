/*
 * A frame layout that inflates its layout into itself and forwards taps on its close image to the
 * constructing context, but only when that context implements the top-fragment listener. destroy
 * drops the listener so later taps are ignored.
 */
package com.welderel.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welderel.app.R;
import com.welderel.app.interfaces.OnFragmentTopListener;

public class TopDraggingView extends FrameLayout {

	private OnFragmentTopListener mListener;

	private ImageView mImageViewClose;

	public TopDraggingView(Context context) {
		super(context);
		init(context);
	}

	public TopDraggingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TopDraggingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public void init(Context context) {

		if (context instanceof OnFragmentTopListener)
			mListener = (OnFragmentTopListener) context;

		View view = LayoutInflater.from(context).inflate(R.layout.view_top_dragging, this, true);

		mImageViewClose = (ImageView) view.findViewById(R.id.vtdImageViewClose);
		mImageViewClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Covers both a context that never implemented the interface and a view whose
				// destroy has already run.
				if (mListener != null)
					mListener.onFragmentTopCloseButtonClicked();
			}
		});

	}

	public void destroy() {
		this.mListener = null;
	}

}
