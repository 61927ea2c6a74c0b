/*
 * Single callback carrying the Node whose map marker icon was clicked.
 */
package com.welderel.app.interfaces;

import com.welderel.app.models.Node;

public interface OnMapMarkerIconListener {
    void onMapMarkerIconClicked(final Node node);
}
