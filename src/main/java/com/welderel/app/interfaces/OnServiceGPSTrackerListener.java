/*
 * Callbacks from a GPS tracker: each new latitude and longitude, and a network provider that is
 * not available.
 */
package com.welderel.app.interfaces;

public interface OnServiceGPSTrackerListener {
    void onServiceGPSTrackerLocationChanged(final double latitude, final double longitude);

    void onServiceGPSTrackerNetworkProviderNotAvailable();
}
