/*
 * Shows three map-type icons and reports which one was tapped to a listener taken from the hosting
 * Context. Each constructor runs init, which inflates the layout into this view. init then tints
 * each icon with the accent color on a clear background and attaches a click handler that passes
 * Constants.MAP_NORMAL, MAP_ALTERNATIVE or MAP_FARE. destroy detaches the listener so that later
 * taps are ignored.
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

import com.welderel.app.R;
import com.welderel.app.interfaces.OnMapSwitcherListener;
import com.welderel.app.models.Constants;

public class MapSwitcherView extends RelativeLayout {

    /**
     * Map Switcher Listener.
     */
    private OnMapSwitcherListener mListener;

    public MapSwitcherView(Context context) {
        super(context);

        init(context);
    }
    public MapSwitcherView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }
    public MapSwitcherView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    public void init(Context context) {
        if (context instanceof OnMapSwitcherListener) {
            mListener = (OnMapSwitcherListener) context;
        }

        // With attachToRoot true the layout becomes children of this view, so the lookups below
        // search this view.
        View view = LayoutInflater.from(context).inflate(R.layout.view_map_switcher, this, true);

        ImageView iconNormal = (ImageView)view.findViewById(R.id.icon_normal);
        // Each icon is optional: if the layout lacks this ID, its tint and handler are skipped and
        // that map type cannot be chosen.
        if (iconNormal != null) {
            iconNormal.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
            iconNormal.setBackgroundColor(Color.TRANSPARENT);
            iconNormal.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onMapSwitcherListenerIconClicked(Constants.MAP_NORMAL);
                    }
                }
            });
        }

        // The handler reads mListener when the tap happens, so a listener cleared by destroy stops
        // these calls without removing the handler.
        ImageView iconAlternative = (ImageView)view.findViewById(R.id.icon_alternative);
        if (iconAlternative != null) {
            iconAlternative.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
            iconAlternative.setBackgroundColor(Color.TRANSPARENT);
            iconAlternative.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onMapSwitcherListenerIconClicked(Constants.MAP_ALTERNATIVE);
                    }
                }
            });
        }

        ImageView iconFare = (ImageView)view.findViewById(R.id.icon_fare);
        if (iconFare != null) {
            iconFare.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
            iconFare.setBackgroundColor(Color.TRANSPARENT);
            iconFare.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onMapSwitcherListenerIconClicked(Constants.MAP_FARE);
                    }
                }
            });
        }
    }

    /**
     * The icons keep their click handlers, but with the listener cleared they no longer report
     * anything.
     */
    public void destroy() {
        mListener = null;
    }
}
