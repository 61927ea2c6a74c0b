/*
 * A two-button navigation bar that inflates its layout into itself, tints the button for the
 * active index dark grey and the other middle grey, and forwards clicks to the constructing
 * context when that context implements the navigation listener. activeIndex is the shared state:
 * setActiveIndex and onRestoreInstanceState change it and then call bind to re-tint, while the
 * click handlers read it to ignore taps on the already active button. destroy clears the listener,
 * after which taps do nothing.
 */
package com.welderel.app.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageButton;

import com.welderel.app.R;
import com.welderel.app.interfaces.OnSearchNavigationListener;

public class SearchNavigationView extends GridLayout {

	private OnSearchNavigationListener mListener;

	/**
	 * 0 selects the stations button and 1 the lines button; bind treats any other value like 0,
	 * but then neither click guard matches, so taps on both buttons reach the listener.
	 */
	private int activeIndex = 0;

	private ImageButton mImageButtonStations;
	private ImageButton mImageButtonLines;

	public SearchNavigationView(Context context) {
		super(context);
		init(context);
	}

	public SearchNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SearchNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public void init(Context context) {

		// Only a context that implements the interface becomes the listener; otherwise mListener
		// stays null and both click handlers do nothing.
		if (context instanceof OnSearchNavigationListener)
			mListener = (OnSearchNavigationListener) context;

		// With attachToRoot true the layout's children are added to this GridLayout and the
		// returned view is this view, so the findViewById calls search its own children.
		View view = LayoutInflater.from(context).inflate(R.layout.view_search_navigation, this, true);

		mImageButtonStations = (ImageButton) view.findViewById(R.id.vsnButtonStations);
		mImageButtonStations.setImageResource(R.drawable.toc_icon);
		mImageButtonStations.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorGreyMiddle));
		mImageButtonStations.setBackgroundColor(Color.TRANSPARENT);
		mImageButtonStations.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the stations button while it is already active (index 0) is dropped, so
				// the listener only hears about switches.
				if (mListener != null && activeIndex != 0)
					mListener.onSearchNavigationStationsClicked();
			}
		});

		mImageButtonLines = (ImageButton) view.findViewById(R.id.vsnButtonLines);
		mImageButtonLines.setImageResource(R.drawable.nav_icon_lines);
		mImageButtonLines.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorGreyMiddle));
		mImageButtonLines.setBackgroundColor(Color.TRANSPARENT);
		mImageButtonLines.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null && activeIndex != 1)
					mListener.onSearchNavigationLinesClicked();
			}
		});

		// Applies the starting tint, making the stations button dark for the initial index 0.
		bind();

	}

	public void setActiveIndex(int activeIndex) {
		this.activeIndex = activeIndex;
		bind();
	}

	public void bind() {

		// Both buttons are reset to middle grey first so that only one ends up dark; without this
		// a previously active button would keep its dark tint.
		mImageButtonStations.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorGreyMiddle));
		mImageButtonLines.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorGreyMiddle));

		switch (activeIndex) {
			case 1:
				mImageButtonLines.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorGreyDark));
				break;
			// Covers index 0 and any out-of-range value, e.g. setActiveIndex(5) darkens the
			// stations button.
			default:
				mImageButtonStations.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorGreyDark));
		}

	}

	public void destroy() {
		this.mListener = null;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.activeIndex = activeIndex;
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The cast expects the state produced by this class's onSaveInstanceState; the superclass
		// state is restored before activeIndex is reapplied through bind.
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		activeIndex = ss.activeIndex;
		bind();
	}

	/**
	 * Carries activeIndex alongside the superclass state so the selected button survives view
	 * recreation.
	 */
	private static class SavedState extends BaseSavedState {
		private int activeIndex;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			// Must read in the same order writeToParcel writes: superclass state first, then the
			// int.
			this.activeIndex = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.activeIndex);
		}

		/**
		 * Parcelable requires this static CREATOR to rebuild SavedState from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR =
			new Parcelable.Creator<SavedState>() {
				public SavedState createFromParcel(Parcel in) {
					return new SavedState(in);
				}

				public SavedState[] newArray(int size) {
					return new SavedState[size];
				}
			};
	}

}
