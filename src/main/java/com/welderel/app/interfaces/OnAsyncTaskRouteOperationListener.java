/*
 * Callbacks reporting an asynchronous route operation's outcome: the found Route, or an abort with
 * a description.
 */
package com.welderel.app.interfaces;

import com.welderel.app.models.Route;

public interface OnAsyncTaskRouteOperationListener {
    void onAsyncTaskRouteOperationRouteFound(Route route);

    void onAsyncTaskRouteOperationRouteAborted(final String desc);
}
