/*
 * Extends the common fragment callbacks with a map-places refresh and a slide to a given Place.
 */
package com.welderel.app.interfaces;

import com.welderel.app.models.Place;

public interface OnFragmentFavouriteListener extends OnFragmentCommonListener {
    void onFragmentFavouriteUpdatePlacesOnMap();

    void onFragmentFavouriteSlideToPlace(final Place place);
}
