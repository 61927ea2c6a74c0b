/*
 * Callbacks that tell a click on a marker bubble's icon from one on its content, each with its
 * Node.
 */
package com.welderel.app.interfaces;

import com.welderel.app.models.Node;

public interface OnMapMarkerBubbleListener {
    void onMapMarkerBubbleIconClicked(final Node node);

    void onMapMarkerBubbleContentClicked(final Node node);
}
