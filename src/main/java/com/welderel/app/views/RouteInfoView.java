/*
 * Shows a route summary (start and end markers, from and to text, distance and travel time) with
 * buttons for route details and for closing. Each constructor runs init, which inflates the layout
 * into this view, sets the marker and button drawables and blanks the four text fields. init also
 * wires the buttons to a listener taken from the hosting Context. setRoute stores a Route and
 * copies its formatted strings into the text fields, and the details button later hands that
 * stored Route to the listener.
 */
package com.welderel.app.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welderel.app.R;
import com.welderel.app.interfaces.OnInfoRouteListener;
import com.welderel.app.models.Route;

public class RouteInfoView extends RelativeLayout {

    /**
     * Set only when the Context implements OnInfoRouteListener; while it is null, both buttons do
     * nothing.
     */
    private OnInfoRouteListener mListener;

    private ImageView mImageViewStart;
    private ImageView mImageViewEnd;
    private TextView mTextViewFrom;
    private TextView mTextViewTo;
    private TextView mTextViewDistance;
    private TextView mTextViewDuration;
    private ImageView mImageViewDetails;
    private ImageView mImageViewClose;

    /**
     * The last non-null route passed to setRoute. It is null until then, so a details tap before
     * any setRoute passes null to the listener.
     */
    private Route mRoute;

    public RouteInfoView(Context context) {
        super(context);

        init(context);
    }
    public RouteInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }
    public RouteInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    public void init(Context context) {
        if (context instanceof OnInfoRouteListener) {
            mListener = (OnInfoRouteListener) context;
        }

        // attachToRoot true adds the layout as children of this view, so the returned view is this
        // one.
        View view = LayoutInflater.from(context).inflate(R.layout.view_route_info, this, true);

        mImageViewStart = (ImageView)view.findViewById(R.id.routeInfoImageViewStart);
        if (mImageViewStart != null) {
            mImageViewStart.setImageResource(R.drawable.marker_icon_start);
        }
        mImageViewEnd = (ImageView)view.findViewById(R.id.routeInfoImageViewEnd);
        if (mImageViewEnd != null) {
            mImageViewEnd.setImageResource(R.drawable.marker_icon_target);
        }
        mTextViewFrom = (TextView)view.findViewById(R.id.routeInfoTextViewFrom);
        // The text fields start empty, so no text shows until setRoute supplies a route.
        if (mTextViewFrom != null) {
            mTextViewFrom.setText("");
        }
        mTextViewTo = (TextView)view.findViewById(R.id.routeInfoTextViewTo);
        if (mTextViewTo != null) {
            mTextViewTo.setText("");
        }
        mTextViewDistance = (TextView)view.findViewById(R.id.routeInfoTextViewDistance);
        if (mTextViewDistance != null) {
            mTextViewDistance.setText("");
        }
        mTextViewDuration = (TextView)view.findViewById(R.id.routeInfoTextViewDuration);
        if (mTextViewDuration != null) {
            mTextViewDuration.setText("");
        }
        mImageViewDetails = (ImageView)view.findViewById(R.id.routeInfoImageViewDetails);
        if (mImageViewDetails != null) {
            mImageViewDetails.setImageResource(R.drawable.toc_icon);
            mImageViewDetails.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
            mImageViewDetails.setBackgroundColor(Color.TRANSPARENT);
            mImageViewDetails.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        // mRoute is read when the tap happens, not when the handler was created,
                        // so it reflects the latest setRoute.
                        mListener.onInfoRouteDetailsButtonClicked(mRoute);
                    }
                }
            });
        }
        mImageViewClose = (ImageView)view.findViewById(R.id.routeInfoImageViewClose);
        if (mImageViewClose != null) {
            mImageViewClose.setImageResource(R.drawable.close_icon);
            mImageViewClose.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
            mImageViewClose.setBackgroundColor(Color.TRANSPARENT);
            mImageViewClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onInfoRouteCloseButtonClicked();
                    }
                }
            });
        }
    }

    /**
     * The buttons stay clickable afterwards but report nothing, since both handlers check for a
     * null listener.
     */
    public void destroy() {
        mListener = null;
    }

    public void setRoute(Route r) {

        // A null route is ignored: mRoute and the shown text keep their previous values instead of
        // being cleared.
        if (r == null) { return; }

        mRoute = r;

        // All four strings come from the Route's own formatting methods, so the units and form of
        // distance and duration are decided there, not here.
        String from = mRoute.fromFormatted();
        String to = mRoute.toFormatted();
        String distance = mRoute.distanceInKMOrMilesFormatted();
        String duration = mRoute.travelTimeInMinutesFormatted();

        // Each field is written only if its view was found in init; a missing view just drops that
        // value.
        if (mTextViewFrom != null) {
            mTextViewFrom.setText(from);
        }
        if (mTextViewTo != null) {
            mTextViewTo.setText(to);
        }
        if (mTextViewDistance != null) {
            mTextViewDistance.setText(distance);
        }
        if (mTextViewDuration != null) {
            mTextViewDuration.setText(duration);
        }
    }

}
