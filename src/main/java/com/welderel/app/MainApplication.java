/*
 * Enables multidex before any other app code runs, then in onCreate sets up one Google Analytics
 * tracker in static fields, tagged with the package name and version name. Screen views and events
 * go through synchronized methods that read the tracker via getTracker, so they work only after
 * onCreate has assigned it.
 */
package com.welderel.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MainApplication extends Application
{
    /**
     * Shared across the whole process and assigned in onCreate.
     */
    private static GoogleAnalytics analytics;
    private static Tracker tracker;

    @Override
    protected void attachBaseContext(Context aContext) {
        // The base context must be attached before MultiDex.install, which uses it to load the
        // secondary dex files.
        super.attachBaseContext(aContext);

        // Initialize the multi dex support.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        analytics = GoogleAnalytics.getInstance(this);
        tracker = analytics.newTracker("UA-XXXXXXXXX-X");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
        tracker.setAnonymizeIp(true);
        // track application id and version
        String appId = getPackageName();
        String appVersion = null;
        try
        {
            // If the package lookup fails, the exception is swallowed and appVersion stays null.
            appVersion = getPackageManager().getPackageInfo(appId, PackageManager.GET_META_DATA).versionName;
        }
        catch(PackageManager.NameNotFoundException aNnfException)
        {

        }
        // Both a failed lookup and a null versionName reach this line, so setAppVersion always
        // receives a non-null string.
        if(appVersion == null)
            appVersion = "";
        tracker.setAppId(appId);
        tracker.setAppVersion(appVersion);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    synchronized public void trackScreen(String screenName)
    {
        Tracker tracker = getTracker();
        // The screen name is stored on the tracker itself, so it also applies to later hits until
        // it is set again.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    synchronized public void trackEvent(String category, String action)
    {
        Tracker tracker = getTracker();
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
    }

    synchronized public Tracker getTracker()
    {
        return tracker;
    }
}
