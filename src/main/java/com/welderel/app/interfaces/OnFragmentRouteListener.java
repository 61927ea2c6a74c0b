/*
 * Extends the common fragment callbacks with a route request between two chosen Node endpoints.
 */
package com.welderel.app.interfaces;

import com.welderel.app.models.Node;

public interface OnFragmentRouteListener extends OnFragmentCommonListener {
    void onFragmentRouteRouteButtonClicked(final Node nodeFrom, final Node nodeTo);
}
