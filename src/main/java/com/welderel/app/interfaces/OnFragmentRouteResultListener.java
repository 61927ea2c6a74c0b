/*
 * Extends the common fragment callbacks with requests to draw a found Route and to slide to a
 * Node.
 */
package com.welderel.app.interfaces;

import com.welderel.app.models.Node;
import com.welderel.app.models.Route;

public interface OnFragmentRouteResultListener extends OnFragmentCommonListener {
    void onFragmentRouteResultDrawRoute(final Route route);

    void onFragmentRouteResultSlideToNode(final Node node);
}
