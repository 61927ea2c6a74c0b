/*
 * A map marker whose image starts hidden and is restyled by callers: setIcon swaps the drawable
 * with an optional multiplied tint, setIconSizeScale resizes it, and show and hide toggle its
 * visibility. Taps report the stored Node to the constructing context when it implements the
 * marker listener. destroy clears the listener and node but leaves the image as it is.
 */
package com.welderel.app.views.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welderel.app.R;
import com.welderel.app.interfaces.OnMapMarkerIconListener;
import com.welderel.app.models.Node;

public class MapMarkerIconView extends RelativeLayout {

	private ImageView mImageView;

	private Node mNode;
	private OnMapMarkerIconListener mListener;

	public MapMarkerIconView(Context context) {
		super(context);
		init(context);
	}

	public MapMarkerIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MapMarkerIconView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public void init(Context context) {

		if (context instanceof OnMapMarkerIconListener)
			this.mListener = (OnMapMarkerIconListener) context;

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.map_marker_node, this, true);

		// init uses mImageView with no null check, so the inflated layout must contain this id.
		mImageView = (ImageView) view.findViewById(R.id.imageView);
		mImageView.setImageResource(R.drawable.marker_icon_favourite_orange);
		mImageView.setBackgroundColor(Color.TRANSPARENT);

		mImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mListener != null && mNode != null)
					mListener.onMapMarkerIconClicked(mNode);
			}
		});

		// The marker stays invisible until show is called.
		mImageView.setVisibility(GONE);

	}

	public void destroy() {
		this.mListener = null;
		this.mNode = null;
	}

	public void setNode(final Node node) {
		this.mNode = node;
	}

	public void setIcon(@DrawableRes int res) {
		if (mImageView != null)
			mImageView.setImageResource(res);
	}

	/**
	 * MULTIPLY multiplies each pixel by the filter color, so white areas take the filter color and
	 * black stays black; the one-argument setIcon leaves any earlier filter in place.
	 */
	public void setIcon(@DrawableRes int res, int filter) {
		if (mImageView != null) {
			mImageView.setImageResource(res);
			mImageView.setColorFilter(filter, PorterDuff.Mode.MULTIPLY);
		}
	}

	/**
	 * Scales about the image's pivot, its center by default, without changing layout size; e.g.
	 * 0.5 draws the icon at half size in the same space.
	 */
	public void setIconSizeScale(float scale) {
		if (mImageView != null) {
			mImageView.setScaleX(scale);
			mImageView.setScaleY(scale);
		}
	}

	public void show() {
		if (mImageView != null)
			mImageView.setVisibility(View.VISIBLE);
	}

	/**
	 * GONE also removes the image from layout, not just from drawing.
	 */
	public void hide() {
		if (mImageView != null)
			mImageView.setVisibility(View.GONE);
	}

}
