/*
 * Keeps the device's position reported to a listener, using Android's LocationManager with the
 * network and GPS providers. The constructor takes a Context that must also be the
 * OnServiceGPSTrackerListener, and gets the LocationManager from it. requestLocation() registers
 * this object for updates from each enabled provider at most once, then sends any cached fix
 * straight away. Later fixes arrive through onLocationChanged(). destroy() unregisters this object
 * and drops the listener, so callbacks that arrive late are ignored.
 */
package com.welderel.app.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.welderel.app.interfaces.OnServiceGPSTrackerListener;

public final class GPSTracker extends Service implements LocationListener {

    /**
     * GPS Tracker Listener.
     */
    private OnServiceGPSTrackerListener mListener;

    /**
     * Whether GPS location updates have been requested.
     */
    private boolean requestsGpsRunning = false;

    /**
     * Whether network location updates have been requested.
     */
    private boolean requestsNetworkRunning = false;

	/**
	 * LocationManager.
     */
    private LocationManager mLocationManager;

	/**
	 * Class Constructor.
	 */
	public GPSTracker(Context context)
	{
        // The same context serves as the callback target and as the source of the LocationManager,
        // so a context that is not a listener is rejected here before any field is set.
        if (!(context instanceof OnServiceGPSTrackerListener)) {
            throw new RuntimeException(context.toString() + " must implement OnServiceGPSTrackerListener");
        }
        mListener = (OnServiceGPSTrackerListener) context;
        mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}

    /**
     * Request Location via GPS or via Network if Available.
     */
	@SuppressLint("MissingPermission")
	public void requestLocation()
    {
        try {
            // getting GPS status
            boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // getting network status
            boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // When neither provider is on, nothing is registered and the listener is only told
            // that no provider is available.
            if (!isGPSEnabled && !isNetworkEnabled) {
                // no provider is enabled
                if (mListener != null) {
                    mListener.onServiceGPSTrackerNetworkProviderNotAvailable();
                }
            } else {
                // 1. Network Provider
                if (isNetworkEnabled) {
                    // The flag stops repeated calls from registering twice; updates come at most
                    // every 10000 ms and only after a move of at least 1 meter.
                    if (!requestsNetworkRunning) {
                        requestsNetworkRunning = true;
                        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                10000L, 1, this);
                    }
                    // The cached fix gives the caller an answer before the first update arrives;
                    // it is null when the provider has no fix yet.
                    Location location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null && mListener != null) {
                        mListener.onServiceGPSTrackerLocationChanged(location.getLatitude(), location.getLongitude());
                    }
                }
                // 2. GPS Provider
                if (isGPSEnabled) {
                    // GPS is handled after the network provider, so when both have cached fixes
                    // the listener receives the network fix first and the GPS fix last.
                    if (!requestsGpsRunning) {
                        requestsGpsRunning = true;
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                10000L, 1, this);
                    }
                    Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null && mListener != null) {
                        mListener.onServiceGPSTrackerLocationChanged(location.getLatitude(), location.getLongitude());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a SecurityException when location permission is missing, is
            // only printed; because the catch covers the whole block, a failure in the network
            // step also skips the GPS step.
            e.printStackTrace();
        }
	}
	/**
	 * Unregisters this object from every provider it was registered with; setting the listener to
	 * null makes the null checks drop any callbacks that are still pending.
	 */
	public void destroy() {
	    if (mLocationManager != null) {
            mLocationManager.removeUpdates(GPSTracker.this);
        }
        mListener = null;
	}

	/**
	 * ON Location Changed Listener.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
	    if (location != null && mListener != null) {
	        mListener.onServiceGPSTrackerLocationChanged(location.getLatitude(), location.getLongitude());
        }
	}

	/**
	 * @see LocationListener
	 */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

	/**
	 * @see LocationListener
	 */
    @Override
    public void onProviderEnabled(String provider) {
	}

	/**
	 * @see LocationListener
	 */
	@Override
	public void onProviderDisabled(String provider)
    {
    }

	/**
	 * Service onBind.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients get no binder.
		return null;
	}

}
