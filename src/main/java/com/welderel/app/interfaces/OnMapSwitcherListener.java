/*
 * Single callback reporting the clicked map switcher icon by its integer id.
 */
package com.welderel.app.interfaces;

public interface OnMapSwitcherListener {
    void onMapSwitcherListenerIconClicked(final int iconId);
}
