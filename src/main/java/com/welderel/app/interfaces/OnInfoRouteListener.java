/*
 * Callbacks for route info: close it, or open the details of a given Route.
 */
package com.welderel.app.interfaces;

import com.welderel.app.models.Route;

public interface OnInfoRouteListener {
    void onInfoRouteCloseButtonClicked();

    void onInfoRouteDetailsButtonClicked(final Route route);
}
