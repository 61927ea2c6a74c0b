package com.welderel.app.interfaces;

/**
 * Single callback fired when the line info close button is clicked.
 */
public interface OnInfoLineListener {
    void onInfoLineCloseButtonClicked();
}
