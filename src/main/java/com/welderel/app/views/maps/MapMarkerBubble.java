/*
 * A marker info bubble for a map: it inflates a layout with an icon, a title and up to six colored
 * line badges, and its host Context must be its click listener. setNode fills the bubble from a
 * Node and plays a pop-in animation. Callers pass taps to handleMarkerTab in parent coordinates,
 * which hit-tests the child regions to pick the icon or the content callback. destroy drops the
 * listener and node, after which taps trigger no callbacks.
 */
package com.welderel.app.views.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.welderel.app.R;
import com.welderel.app.interfaces.OnMapMarkerBubbleListener;
import com.welderel.app.models.Node;
import com.welderel.app.models.Station;

import java.util.ArrayList;

public class MapMarkerBubble extends RelativeLayout {

	private View mView;
	public TableLayout mTable_6;
	public ArrayList<ImageView> imageViews_6;
	private TextView mTextViewTitle;
	private TextView mTextViewSubTitle;
	private ImageView mImageViewIcon;
	private ImageView mImageViewRight;
	private LinearLayout mLinearLayoutIcon;
	private LinearLayout mLinearLayoutInfo;
	private LinearLayout mLinearLayoutRight;

	private Node mNode;
	private OnMapMarkerBubbleListener mListener;

	private boolean isClode = false;

	public MapMarkerBubble(Context context) {
		super(context);
		init(context);
	}

	public MapMarkerBubble(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MapMarkerBubble(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * The Context must implement OnMapMarkerBubbleListener, or a RuntimeException is thrown before
	 * anything is inflated. Inflating with this as root and attachToRoot true adds the layout's
	 * views under this bubble.
	 */
	public void init(Context context) {

		LayoutInflater inflater = LayoutInflater.from(context);

		if (context instanceof OnMapMarkerBubbleListener)
			this.mListener = (OnMapMarkerBubbleListener) context;
		else
			throw new RuntimeException(context.toString()
					+ " must implement OnMapMarkerBubbleListener");

		View view = inflater.inflate(R.layout.map_marker_bubble, this, true);
		mView = view;

		mTextViewTitle = (TextView) view.findViewById(R.id.title);
		mTextViewSubTitle = (TextView) view.findViewById(R.id.subTitle);

		mImageViewIcon = (ImageView) view.findViewById(R.id.imageView_icon);
		mImageViewIcon.setImageResource(R.drawable.nav_icon_lines);
		mImageViewIcon.setBackgroundColor(Color.TRANSPARENT);

		mImageViewRight = (ImageView) view.findViewById(R.id.imageView_right);
		mImageViewRight.setImageResource(R.drawable.arrow_right);
		mImageViewRight.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorGreyDark));
		mImageViewRight.setBackgroundColor(Color.TRANSPARENT);

		mTable_6 = (TableLayout) view.findViewById(R.id.table_6);

		// List order matches table cells 60 to 65, and bind fills them by index, so station badge
		// i lands in cell i.
		imageViews_6 = new ArrayList<>();
		imageViews_6.add((ImageView) mTable_6.findViewById(R.id.imageView_60));
		imageViews_6.add((ImageView) mTable_6.findViewById(R.id.imageView_61));
		imageViews_6.add((ImageView) mTable_6.findViewById(R.id.imageView_62));
		imageViews_6.add((ImageView) mTable_6.findViewById(R.id.imageView_63));
		imageViews_6.add((ImageView) mTable_6.findViewById(R.id.imageView_64));
		imageViews_6.add((ImageView) mTable_6.findViewById(R.id.imageView_65));

		mLinearLayoutIcon = (LinearLayout) view.findViewById(R.id.layout_icon);
		mLinearLayoutInfo = (LinearLayout) view.findViewById(R.id.layout_info);
		mLinearLayoutRight = (LinearLayout) view.findViewById(R.id.layout_right);

	}

	public void destroy() {
		this.mListener = null;
		this.mNode = null;
	}

	/**
	 * A null node is ignored, which leaves the previous node and display unchanged. Each non-null
	 * call rebinds and replays the entrance animation.
	 */
	public void setNode(final Node node) {
		if (node != null) {
			this.mNode = node;
			bind();
		}
	}

	/**
	 * x and y arrive in the parent's coordinates and are shifted by this view's left and top to
	 * match the children's hit rects. For example, a tap at (130, 420) on a bubble at left 100 and
	 * top 400 becomes (30, 20).
	 */
	public void handleMarkerTab(int x, int y) {

		x -= getLeft();
		y -= getTop();

		final Rect leftHitRect = new Rect();
		final Rect centerHitRect = new Rect();
		final Rect rightHitRect = new Rect();

		mLinearLayoutIcon.getHitRect(leftHitRect);
		mLinearLayoutInfo.getHitRect(centerHitRect);
		mLinearLayoutRight.getHitRect(rightHitRect);

		if (leftHitRect.contains(x, y)) {
			Node node = mNode;
			if (mListener != null)
				mListener.onMapMarkerBubbleIconClicked(node);
		}

		// This is a separate check rather than an else-if, so a point inside both the icon and
		// content rects fires both callbacks. Each callback receives the current mNode, which is
		// null before setNode or after destroy.
		if (centerHitRect.contains(x, y) || rightHitRect.contains(x, y)) {
			Node node = mNode;
			if (mListener != null)
				mListener.onMapMarkerBubbleContentClicked(node);
		}

	}

	private void bind() {

		transitionIn();

		mTextViewTitle.setText(mNode.name);
		mTextViewSubTitle.setVisibility(View.GONE);

		// Every bind hides the table and blanks all six cells, so badges from an earlier station
		// don't linger when the new node has fewer lines or is not a station.
		mTable_6.setVisibility(View.GONE);
		for (ImageView icon : imageViews_6) {
			icon.setVisibility(View.VISIBLE);
			icon.setImageResource(R.drawable.pixel_transparent);
			icon.setBackgroundColor(Color.TRANSPARENT);
		}

		// The exact class is compared, so subclasses of Station are treated as plain nodes and
		// show no badges.
		if (mNode.getClass() == Station.class) {
			Station station = (Station) mNode;
			// At most six badges are shown: a station with 8 lines fills all cells, while one with
			// 2 lines fills cells 0 and 1 and leaves 2 to 5 transparent. pair.first is used as a
			// drawable resource and pair.second as a background color.
			for (int i = 0; i < Math.min(station.resLineIds.size(), 6); i++) {
				Pair<Integer, Integer> pair = station.resLineIds.get(i);
				ImageView icon = imageViews_6.get(i);
				icon.setImageResource(pair.first);
				icon.setBackgroundColor(pair.second);
				icon.setVisibility(View.VISIBLE);
			}
			mTable_6.setVisibility(View.VISIBLE);
		}

	}

	public void transitionIn() {

		// The view scales from zero to full size around its horizontal center and bottom edge, so
		// it grows out of its bottom-center. The overshoot interpolator briefly takes it past full
		// size.
		ScaleAnimation scale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
		scale.setInterpolator(new OvershootInterpolator(1.2f));
		scale.setDuration(250);

		AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
		fade.setDuration(200);

		// false lets each child keep its own interpolator and duration, so the 200 ms fade
		// finishes before the 250 ms scale.
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(scale);
		animationSet.addAnimation(fade);

		startAnimation(animationSet);

	}

}
