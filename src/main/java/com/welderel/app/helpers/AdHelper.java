/*
 * Decides whether banner and interstitial ads may be shown, and tracks their display state from
 * one shared instance obtained through getInstance. Three counters live in the default
 * SharedPreferences: the startup count, the last interstitial request time and the time the app
 * became visible. The enabled flag and the two INVISIBLE/LOADING/VISIBLE states are held only in
 * memory. setContext must be called before any preference-backed method or rule check, because
 * each of them calls mContext.get() and a null field throws NullPointerException. The
 * isUserReadyFor rules read these values and test them in a fixed order, and the show and hide
 * methods move the states.
 */
package com.welderel.app.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.welderel.app.activities.LoaderActivity;

import java.lang.ref.WeakReference;

public class AdHelper {
    /***
     * BANNER DATA
     */
    public static final int INVISIBLE = 0;
    /**
     * Set by showBanner and showInterstitial from INVISIBLE; no method here moves LOADING on to
     * VISIBLE, only the public setters can.
     */
    public static final int LOADING = 1;
    /**
     * Only this value counts as shown for isBannerVisible and isInterstitialVisible, so an ad
     * still in LOADING does not block a new ready check.
     */
    public static final int VISIBLE = 2;


    /***
     * CONSTANT DATA
     */
    private final static int SHOW_BANNER_ADS_AFTER_NUMBER_OF_STARTUPS = 2;
    /**
     * The banner rule uses <= and so needs a stored count of 3 or more, while the interstitial
     * rule uses < and needs 6 or more.
     */
    private final static int SHOW_INTERSTITIAL_ADS_AFTER_NUMBER_OF_STARTUPS = 6;

    /*
     * 30 Sec.
     */
    private final static int MIN_TIME_DURATION_TO_SHOW_INTERSTITIAL_ON_APP_STARTUP_IN_MS = 30 * 1000;

    /*
     * 4 HOURS = 1000 * 60 * 60 * 4 = MILIS * SEC * MIN * 4H = 14400000MS
     */
    private final static int MIN_TIME_DISTANCE_BETWEEN_INTERSTITIAL_IN_MS = 1000 * 60 * 60 * 4;

    /*
     * KEYS SAVED IN SHARED PREFERENCES
     */
    private final static String APP_STARTUPS = "APP_STARTUPS";                                          // INTEGER
    /**
     * Written by showInterstitial when loading starts, so the four-hour gap is measured from the
     * request, not from actual display.
     */
    private final static String APP_INTERSTITIAL_LAST_SHOWN_TIMESTAMP = "APP_INTERSTITIAL_LAST_SHOWN_TIMESTAMP";    // LONG
    /**
     * Read only by the interstitial rule; it defaults to 0 when never written, which makes the 30
     * s check pass.
     */
    private final static String APP_VISIBLE_SINCE_TIMESTAMP = "APP_VISIBLE_SINCE_TIMESTAMP";            // LONG


    /***
     * SINGLETON DATA
     */
    private static volatile AdHelper instance = null;

    private AdHelper() {
    }

    /**
     * The volatile field lets the unlocked first check see a fully built instance, and the second
     * check inside the lock stops two threads that both saw null from creating two instances.
     */
    public static AdHelper getInstance() {
        if (instance == null) {
            synchronized (AdHelper.class) {
                if (instance == null) {
                    instance = new AdHelper();
                }
            }
        }
        return instance;
    }


    /***
     * CLASS MEMBERS
     */
    private WeakReference<Context> mContext;
    /**
     * False by default, so both rule checks return false until setAdsEnabled(true) is called.
     */
    private boolean mAdsEnabled = false;
    private int mBannerState = INVISIBLE;
    private int mInterstitialState = INVISIBLE;


    /***
     * GETTERS AND SETTERS
     */
    public void setContext(Context context) {
        // Held weakly so this long-lived singleton does not keep the context alive; once the
        // context is collected, get() returns null.
        mContext = new WeakReference<Context>(context);
    }

    public int getAppStartups() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.get());
        if (preferences != null) {
            // Defaults to 0 when the key has never been written, which fails both startup
            // thresholds.
            return preferences.getInt(APP_STARTUPS, 0);
        }
        return 0;
    }

    public long getLastInterstitialShownTimestamp() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.get());
        if (preferences != null) {
            return preferences.getLong(APP_INTERSTITIAL_LAST_SHOWN_TIMESTAMP, 0L);
        }
        return 0;
    }

    public long getAppVisibleSinceTimestamp() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.get());
        if (preferences != null) {
            return preferences.getLong(APP_VISIBLE_SINCE_TIMESTAMP, 0L);
        }
        return 0;
    }

    public void setAppStartups(int appStartups) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.get());
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(APP_STARTUPS, appStartups);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a following getAppStartups already sees the new value.
            editor.apply();
        }
    }

    public void setAppVisibleSinceTimestamp(long appVisibleSinceTimestamp) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.get());
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(APP_VISIBLE_SINCE_TIMESTAMP, appVisibleSinceTimestamp);
            editor.apply();
        }
    }

    public boolean areAdsEnabled() {
        return mAdsEnabled;
    }

    public void setAdsEnabled(boolean adsEnabled) {
        this.mAdsEnabled = adsEnabled;
    }

    public int getBannerState() {
        return mBannerState;
    }

    public void setBannerState(int bannerState) {
        this.mBannerState = bannerState;
    }

    public int getInterstitialState() {
        return mInterstitialState;
    }

    public void setInterstitialState(int interstitialState) {
        this.mInterstitialState = interstitialState;
    }


    /***
     * HELPERS
     *
     * @return true if user network is available, otherwise false
     */
    private boolean isNetworkAvailable() {
        // Throws NullPointerException if setContext was never called or its context has been
        // collected.
        ConnectivityManager cm = (ConnectivityManager) mContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Any non-null active NetworkInfo counts as available; its connected state is not checked.
        return activeNetwork != null;
    }


    ///////////
    // RULES
    ///////////
    public boolean isUserReadyForBannerTop() {
        // 0. enabled ads
        if (!areAdsEnabled()) {
            return false;
        }

        // 1. network
        if (isNetworkAvailable()) {

            // Only VISIBLE blocks a new banner; a banner in LOADING passes this check.
            boolean isBannerVisible = isBannerVisible();
            int appStartups = getAppStartups();

            if (isBannerVisible) {
                return false;
            }

            // 2. minimum visits
            if (appStartups <= SHOW_BANNER_ADS_AFTER_NUMBER_OF_STARTUPS) {
                // Example: a stored count of 2 gives 2 <= 2 and returns false, while a count of 3
                // lets the rule pass.
                return false;
            }

            return true;

        }

        return false;
    }

    public boolean isUserReadyForInterstitial() {
        // 0. enabled ads
        if (!areAdsEnabled()) {
            return false;
        }

        // 1. network
        if (isNetworkAvailable()) {

            boolean isInterstitialVisible = isInterstitialVisible();
            int appStartups = getAppStartups();
            long lastInterstitialShownTimestamp = getLastInterstitialShownTimestamp();
            long appVisibleSinceTimestamp = getAppVisibleSinceTimestamp();


            // 0. do not show it if it is already visible
            if (isInterstitialVisible) {
                return false;
            }

            // 1. minimum visits
            if (appStartups < SHOW_INTERSTITIAL_ADS_AFTER_NUMBER_OF_STARTUPS) {
                // Example: a count of 5 is below 6 and returns false, while a count of 6 passes.
                return false;
            }

            // 2. minimum time distance between interstitials
            if ((System.currentTimeMillis() - lastInterstitialShownTimestamp) < MIN_TIME_DISTANCE_BETWEEN_INTERSTITIAL_IN_MS) {
                // With the default timestamp 0 the difference is the whole epoch time, so the
                // first interstitial always passes; one requested 3 hours ago gives 10,800,000 <
                // 14,400,000 and returns false.
                return false;
            }

            // 3. minimum time to show interstitial after app startup
            if ((System.currentTimeMillis() - appVisibleSinceTimestamp) < MIN_TIME_DURATION_TO_SHOW_INTERSTITIAL_ON_APP_STARTUP_IN_MS) {
                // Example: visible for 20 s gives 20,000 < 30,000 and returns false; after 30 s or
                // more it passes.
                return false;
            }

            return true;

        }

        return false;
    }

    public void showBanner(final Activity context) {
        if (getBannerState() == INVISIBLE) {
            // Only an INVISIBLE banner starts loading, so repeat calls while LOADING or VISIBLE
            // change nothing.
            setBannerState(LOADING);
        }
    }

    public void hideBanner(final Activity context) {
        if (getBannerState() == VISIBLE) {
            // A banner still in LOADING is left unchanged. The context passed in must be a
            // LoaderActivity, or the cast below throws ClassCastException.
            setBannerState(INVISIBLE);

            ((LoaderActivity) context).getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 500);
        }
    }

    public boolean isBannerVisible() {
        return mBannerState == VISIBLE;
    }

    public void showInterstitial(final Activity context) {

        if (getInterstitialState() == INVISIBLE) {
            // The timestamp below is stored with this switch to LOADING, so it is recorded even if
            // the ad never reaches VISIBLE.
            setInterstitialState(LOADING);

            // Uses mContext rather than the context argument, so setContext must have been called
            // first.
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext.get());
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong(APP_INTERSTITIAL_LAST_SHOWN_TIMESTAMP, System.currentTimeMillis());
                editor.apply();
            }
        }

    }

    public void hideInterstitial(final Activity context) {
        if (getInterstitialState() == VISIBLE) {
            // An interstitial still in LOADING is not reset here.
            setInterstitialState(INVISIBLE);
        }
    }

    public boolean isInterstitialVisible() {
        return mInterstitialState == VISIBLE;
    }

}
