/*
 * A map bubble view that inflates its layout into itself, shows a node's name when a node is set,
 * and passes taps to the hosting context. Each constructor runs init, which requires the context
 * to be the bubble listener and caches the child views. setNode then binds the text and plays the
 * pop-in animation, and handleMarkerTab reports the bound node to the listener until destroy
 * clears both references.
 */
package com.welderel.app.views.routes;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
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
import android.widget.TextView;

import com.welderel.app.R;
import com.welderel.app.interfaces.OnRouteMapMarkerBubbleListener;
import com.welderel.app.models.Node;

public class RouteMapMarkerBubble extends RelativeLayout {

    private Node mNode;

    private LinearLayout mLinearLayoutRoot;
    private LinearLayout mLinearLayoutContent;
    private LinearLayout mLinearLayoutLeft;
    private LinearLayout mLinearLayoutMiddle;
    private LinearLayout mLinearLayoutRight;
    private ImageView mLeftIcon, mMiddleIcon, mRightIcon;
    private TextView mTextViewTitle, mTextViewSubTitle;

    private OnRouteMapMarkerBubbleListener mListener;

    public RouteMapMarkerBubble(Context context) {
        super(context);
        init(context);
    }

    public RouteMapMarkerBubble(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RouteMapMarkerBubble(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Throws during construction when the context is not a listener, so the bubble can only be
     * placed in a host that handles its clicks. Inflating with attachToRoot true adds the layout
     * as a child of this view, so the lookups on the returned view search inside it.
     */
    public void init(Context context) {
        if (!(context instanceof OnRouteMapMarkerBubbleListener)) {
            throw new RuntimeException(context.toString() + " must implement OnRouteMapMarkerBubbleListener");
        }
        mListener = (OnRouteMapMarkerBubbleListener) context;

        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.route_map_marker_bubble, this, true);

        mLinearLayoutRoot = (LinearLayout) rootView.findViewById(R.id.root);
        mLinearLayoutContent = (LinearLayout) rootView.findViewById(R.id.content);
        mLinearLayoutLeft = (LinearLayout) rootView.findViewById(R.id.left);
        mLinearLayoutMiddle = (LinearLayout) rootView.findViewById(R.id.middle);
        mLinearLayoutRight = (LinearLayout) rootView.findViewById(R.id.right);
        mLeftIcon = (ImageView) rootView.findViewById(R.id.leftIcon);
        mMiddleIcon = (ImageView) rootView.findViewById(R.id.middleIcon);
        mRightIcon = (ImageView) rootView.findViewById(R.id.rightIcon);
        mTextViewTitle = (TextView) rootView.findViewById(R.id.title);
        mTextViewSubTitle = (TextView) rootView.findViewById(R.id.subTitle);

        mLeftIcon.setImageResource(R.drawable.marker_icon_train);
        mLeftIcon.setBackgroundColor(Color.TRANSPARENT);

        mRightIcon.setImageResource(R.drawable.arrow_right);
        mRightIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorGreyDark));
        mRightIcon.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * After this, taps reach no listener and the node is released; setNode can bind a node again,
     * but the listener stays null.
     */
    public void destroy() {
        mListener = null;
        mNode = null;
    }

    /**
     * A null node leaves the current text untouched and plays no animation.
     */
    public void setNode(Node node) {
        if (node != null) {
            mNode = node;
            bind();
        }
    }

    /**
     * The listener receives the bound node, which is null before the first setNode call or after
     * destroy.
     */
    public void handleMarkerTab(int x, int y) {
        Node node = mNode;
        if (mListener != null) {
            mListener.onRouteMapMarkerBubbleClicked(node);
        }
    }

    /**
     * Relies on mNode being non-null, which setNode ensures before calling.
     */
    private void bind() {
        transitionIn();

        mTextViewTitle.setText(mNode.name);
        mTextViewSubTitle.setText("Direction TODO...");
    }

    /**
     * Scales from 0 to 1 around the horizontal centre and bottom edge, so the bubble grows upward
     * from its anchor and overshoots slightly during its 250 ms. The 200 ms fade runs in parallel,
     * and passing false keeps each child's own interpolator.
     */
    public void transitionIn() {
        ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1);
        scale.setInterpolator(new OvershootInterpolator(1.2f));
        scale.setDuration(250);

        AlphaAnimation alpha = new AlphaAnimation(0, 1f);
        alpha.setDuration(200);

        AnimationSet anims = new AnimationSet(false);
        anims.addAnimation(scale);
        anims.addAnimation(alpha);
        startAnimation(anims);
    }
}
