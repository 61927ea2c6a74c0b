/*
 * Single callback carrying the Node whose route map marker bubble was clicked.
 */
package com.welderel.app.interfaces;

import com.welderel.app.models.Node;

public interface OnRouteMapMarkerBubbleListener {
    void onRouteMapMarkerBubbleClicked(final Node node);
}
