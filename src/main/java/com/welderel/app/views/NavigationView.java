/*
 * Builds a bar of five navigation icons and forwards each tap as a Constants.NAV_* code to a
 * listener taken from the hosting Context. Each constructor calls init, which inflates the layout
 * into this view. For each icon found, init sets its drawable, tints it with the accent color on a
 * clear background and attaches a click handler. The handlers read mListener at click time, so
 * destroy, which clears it, silences every icon without removing the handlers.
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
import com.welderel.app.interfaces.OnFragmentNavigationListener;
import com.welderel.app.models.Constants;

public class NavigationView extends RelativeLayout {

    /**
     * Navigation Listener.
     */
    private OnFragmentNavigationListener mListener;

    public NavigationView(Context context) {
        super(context);

        init(context);
    }
    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }
    public NavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    public void init(Context context) {
        if (context instanceof OnFragmentNavigationListener) {
            mListener = (OnFragmentNavigationListener) context;
        }

        // Inflating with attachToRoot true makes the returned view this one, so each findViewById
        // below searches the new children.
        View view = LayoutInflater.from(context).inflate(R.layout.view_navigation, this, true);

        ImageView iconGeo = (ImageView)view.findViewById(R.id.navigation_geo);
        // Each of the five blocks runs only if its ID exists in the layout; a missing icon is
        // skipped instead of causing a failure.
        if (iconGeo != null) {
            iconGeo.setImageResource(R.drawable.nav_icon_geo);
            iconGeo.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
            iconGeo.setBackgroundColor(Color.TRANSPARENT);
            iconGeo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onFragmentNavigationIconClicked(Constants.NAV_GEO);
                    }
                }
            });
        }

        // The view with ID navigation_stations shows the lines drawable and reports
        // Constants.NAV_LINES.
        ImageView iconLocations = (ImageView)view.findViewById(R.id.navigation_stations);
        if (iconLocations != null) {
            iconLocations.setImageResource(R.drawable.nav_icon_lines);
            iconLocations.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
            iconLocations.setBackgroundColor(Color.TRANSPARENT);
            iconLocations.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onFragmentNavigationIconClicked(Constants.NAV_LINES);
                    }
                }
            });
        }

        // The routing icon reports Constants.NAV_ROUTES; like the others, it sends only a code and
        // no data.
        ImageView iconRoute = (ImageView)view.findViewById(R.id.navigation_route);
        if (iconRoute != null) {
            iconRoute.setImageResource(R.drawable.nav_icon_routing);
            iconRoute.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
            iconRoute.setBackgroundColor(Color.TRANSPARENT);
            iconRoute.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onFragmentNavigationIconClicked(Constants.NAV_ROUTES);
                    }
                }
            });
        }

        ImageView iconFav = (ImageView)view.findViewById(R.id.navigation_fav);
        if (iconFav != null) {
            iconFav.setImageResource(R.drawable.nav_icon_favourite);
            iconFav.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
            iconFav.setBackgroundColor(Color.TRANSPARENT);
            iconFav.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onFragmentNavigationIconClicked(Constants.NAV_FAV);
                    }
                }
            });
        }

        // The more icon uses the settings drawable and reports Constants.NAV_SETTINGS.
        ImageView iconMore = (ImageView)view.findViewById(R.id.navigation_more);
        if (iconMore != null) {
            iconMore.setImageResource(R.drawable.nav_icon_settings);
            iconMore.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
            iconMore.setBackgroundColor(Color.TRANSPARENT);
            iconMore.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onFragmentNavigationIconClicked(Constants.NAV_SETTINGS);
                    }
                }
            });
        }
    }

    /**
     * After this, taps still fire the handlers, but each one finds mListener null and returns.
     */
    public void destroy() {
        mListener = null;
    }
}
