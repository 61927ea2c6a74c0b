/*
 * Callbacks for switching the search between stations and lines.
 */
package com.welderel.app.interfaces;

public interface OnSearchNavigationListener {
    void onSearchNavigationStationsClicked();

    void onSearchNavigationLinesClicked();
}
