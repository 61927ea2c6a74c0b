package com.welderel.app.interfaces;

/**
 * Single callback asking the implementer to lock or unlock a panel.
 */
public interface OnGoogleMapsFragmentListener {
    void onMapsFragmentListenerLockPanel(boolean isLocked);
}
