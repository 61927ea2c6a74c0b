/*
 * Runs the ad helper through real app starts and checks its rules. The first test covers how
 * starts are counted and when a banner starts loading. The second test sets startups,
 * visible-since time, last-interstitial time, ad states and network one by one, and checks the two
 * readiness answers after each change. The helper is one shared instance that outlives each
 * started activity, so tearDown puts back the disabled flag and both INVISIBLE states that the
 * next test expects to find.
 */
package com.welderel.app.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.welderel.hamburg.AppRunner;
import com.welderel.hamburg.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {

    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000. This is computed in int, which holds
     * it without overflow, and is then widened to long.
     */
    private static final long HOUR = 60 * 60 * 1000;

    private ActivityController<MainActivity> controller;
    private final AdHelper ads = AdHelper.getInstance();

    @Before
    public void setUp() {
        controller = AppRunner.start();
    }

    @After
    public void tearDown() {
        AppRunner.stop(controller);
        // the helper is a singleton: leave it as a fresh start finds it
        ads.setAdsEnabled(false);
        ads.setBannerState(AdHelper.INVISIBLE);
        ads.setInterstitialState(AdHelper.INVISIBLE);
    }

    @Test
    public void startsAreCountedAndTheBannerComesOnlyWhenAdsAreEnabled() {
        // The start in setUp counts as the first. Each restart adds one, so two restarts bring the
        // count to 3.
        assertEquals(1, ads.getAppStartups());
        restart();
        restart();
        assertEquals(3, ads.getAppStartups());
        // Three seconds of looper time let any delayed banner request run. While ads are disabled
        // the banner must still be INVISIBLE after that.
        AppRunner.idle(3000);
        assertEquals(AdHelper.INVISIBLE, ads.getBannerState());

        ads.setAdsEnabled(true);
        // The flag is read at start, so only a restart after enabling it moves the banner to
        // LOADING.
        restart();
        AppRunner.idle(3000);
        assertEquals(AdHelper.LOADING, ads.getBannerState());
    }

    @Test
    public void bannerAndInterstitialRules() {
        long now = System.currentTimeMillis();
        // Six starts and 31 s visible meet every threshold tested below, so here only the disabled
        // flag keeps both answers false.
        ads.setAppStartups(6);
        ads.setAppVisibleSinceTimestamp(now - 31000);
        assertFalse(ads.isUserReadyForBannerTop());
        assertFalse(ads.isUserReadyForInterstitial());

        ads.setAdsEnabled(true);
        assertTrue(ads.isUserReadyForBannerTop());
        assertTrue(ads.isUserReadyForInterstitial());

        // banner: more than two starts, not while shown
        ads.setAppStartups(2);
        // Startups 2 gives false and 3 gives true, so the banner needs more than two starts. A
        // banner already VISIBLE blocks another one.
        assertFalse(ads.isUserReadyForBannerTop());
        ads.setAppStartups(3);
        assertTrue(ads.isUserReadyForBannerTop());
        ads.setBannerState(AdHelper.VISIBLE);
        assertFalse(ads.isUserReadyForBannerTop());

        // interstitial: six starts, not in the first 30 s, four hours apart
        ads.setAppStartups(5);
        assertFalse(ads.isUserReadyForInterstitial());
        ads.setAppStartups(6);
        // Six starts are enough, but 20 s visible is under the 30 s the interstitial waits for.
        ads.setAppVisibleSinceTimestamp(now - 20000);
        assertFalse(ads.isUserReadyForInterstitial());
        ads.setAppVisibleSinceTimestamp(now - 31000);
        // After an interstitial has been shown, the next one is refused even once its state is
        // back to INVISIBLE.
        ads.showInterstitial(controller.get());
        ads.setInterstitialState(AdHelper.INVISIBLE);
        assertFalse(ads.isUserReadyForInterstitial());
        // Three hours since the last one is too soon, while four hours and one second is enough.
        lastInterstitial(now - 3 * HOUR);
        assertFalse(ads.isUserReadyForInterstitial());
        lastInterstitial(now - 4 * HOUR - 1000);
        assertTrue(ads.isUserReadyForInterstitial());
        ads.setInterstitialState(AdHelper.VISIBLE);
        assertFalse(ads.isUserReadyForInterstitial());
        ads.setInterstitialState(AdHelper.INVISIBLE);

        // no network, no ads
        ConnectivityManager connectivity = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection. Every other condition is met here, yet
        // both answers turn false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ads.setBannerState(AdHelper.INVISIBLE);
        assertFalse(ads.isUserReadyForBannerTop());
        assertFalse(ads.isUserReadyForInterstitial());
    }

    private void lastInterstitial(long timestamp) {
        // Writes the last-shown time under the preference key the readiness check reads. apply()
        // updates the in-memory preferences at once, so the next check sees the new value.
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit()
                .putLong("APP_INTERSTITIAL_LAST_SHOWN_TIMESTAMP", timestamp).apply();
    }

    private void restart() {
        // stop also clears the model, so the new start loads it again, as a fresh launch would.
        AppRunner.stop(controller);
        controller = AppRunner.start();
    }
}
