// Stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics, which no registry
// serves): keeps the settings it is given, and send() logs each hit and keeps it in getHits()
// for tests. Nothing reaches the network.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Analytics";

    private final String mTrackingId;
    private final List<Map<String, String>> mHits = new ArrayList<>();

    private boolean exceptionReporting;
    private boolean advertisingIdCollection;
    private boolean autoActivityTracking;
    private boolean anonymizeIp;
    private String appId;
    private String appVersion;
    private String screenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    /**
     * Only stores the flag here; in the real Tracker, enabling this installs a handler that
     * reports uncaught exceptions.
     */
    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        advertisingIdCollection = enable;
    }

    public void enableAutoActivityTracking(boolean enable) {
        autoActivityTracking = enable;
    }

    /**
     * Stored but never put into hits here; the real Tracker sends it with each hit as the &aip
     * parameter.
     */
    public void setAnonymizeIp(boolean anonymize) {
        anonymizeIp = anonymize;
    }

    public void setAppId(String id) {
        appId = id;
    }

    public void setAppVersion(String version) {
        appVersion = version;
    }

    public void setScreenName(String name) {
        screenName = name;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", mTrackingId);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        if (appId != null) {
            hit.put("&aid", appId);
        }
        if (appVersion != null) {
            hit.put("&av", appVersion);
        }
        mHits.add(hit);
        Log.d(TAG, "hit (not sent): " + hit);
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return Collections.unmodifiableList(new ArrayList<>(mHits));
    }
}
