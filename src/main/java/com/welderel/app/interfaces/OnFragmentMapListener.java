/*
 * Extends the common fragment callbacks with a map-places refresh and notices of whether a view is
 * scrolled to the top.
 */
package com.welderel.app.interfaces;

import android.view.View;

public interface OnFragmentMapListener extends OnFragmentCommonListener {

    void onFragmentMapUpdatePlacesOnMap();

    void onFragmentMapScrollViewPositionTop(final View view);

    void onFragmentMapScrollViewPositionNotTop(final View view);
}
