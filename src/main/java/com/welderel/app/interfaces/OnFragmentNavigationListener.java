/*
 * Single callback reporting which navigation icon was clicked, by its integer id.
 */
package com.welderel.app.interfaces;

public interface OnFragmentNavigationListener {
    void onFragmentNavigationIconClicked(final int iconId);
}
