/*
 * Single callback fired when the top fragment's close button is clicked.
 */
package com.welderel.app.interfaces;

public interface OnFragmentTopListener {
    void onFragmentTopCloseButtonClicked();
}
