/*
 * A map marker for the current location: it inflates a bubble layout, shows a fixed icon and
 * reports taps, with the stored Node, to the constructing context when that context implements the
 * marker listener. show starts a pulsing scale combined with a one-time fade-in on the whole view.
 * destroy clears the listener and the node and stops the animation.
 */
package com.welderel.app.views.maps;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welderel.app.R;
import com.welderel.app.interfaces.OnMapMarkerIconListener;
import com.welderel.app.models.Node;

public class MapMarkerIconCurrentLocationView extends RelativeLayout {

	private ImageView mImageView;

	private Node mNode;
	private OnMapMarkerIconListener mListener;

	public MapMarkerIconCurrentLocationView(Context context) {
		super(context);
		init(context);
	}

	public MapMarkerIconCurrentLocationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MapMarkerIconCurrentLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public void init(Context context) {

		if (context instanceof OnMapMarkerIconListener)
			this.mListener = (OnMapMarkerIconListener) context;

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.map_currentlocation_bubble, this, true);

		mImageView = (ImageView) view.findViewById(R.id.imageView);
		// A layout without this id leaves the marker with no icon and no tap handling instead of
		// failing.
		if (mImageView != null) {
			mImageView.setImageResource(R.drawable.marker_icon_userlocation);
			mImageView.setBackgroundColor(Color.TRANSPARENT);
			mImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Taps before setNode or after destroy are dropped.
					if (mListener != null && mNode != null)
						mListener.onMapMarkerIconClicked(mNode);
				}
			});
		}

	}

	public void setNode(final Node node) {
		this.mNode = node;
	}

	public void show() {

		// Scales from 80% to 100% of size around the view's center.
		ScaleAnimation scale = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setInterpolator(new OvershootInterpolator(1f));
		scale.setDuration(1000);
		// With INFINITE and REVERSE the view grows from 0.8 to 1 over 1000 ms, shrinks back over
		// the next 1000 ms, and repeats until clearAnimation.
		scale.setRepeatCount(Animation.INFINITE);
		scale.setRepeatMode(Animation.REVERSE);

		AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
		fade.setDuration(600);

		// false lets each child keep its own interpolator, so the overshoot applies only to the
		// scale, while the fade runs once from transparent to opaque over 600 ms as the pulse
		// continues.
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(scale);
		animationSet.addAnimation(fade);

		startAnimation(animationSet);

	}

	public void destroy() {
		this.mListener = null;
		this.mNode = null;
		// Stops the endless pulse started by show.
		this.clearAnimation();
	}

}
