/*
 * Covers the settings panel opened from the "more" tab: the caption, the legend dialog, the
 * intents its buttons start, and the map type buttons, whose choice is kept in the default shared
 * preferences across restarts. setUp starts the activity through AppRunner, and restart stops it
 * and starts a new one in the same field so that tearDown stops the current one. Each intent check
 * taps a button and takes the next intent from Robolectric's started-activity queue, so every
 * assertion sees the intent its own tap produced.
 */
package com.welderel.hamburg;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qozix.tileview.TileView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * restart replaces this field, so tearDown stops the latest activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        controller = AppRunner.start();
    }

    @After
    public void tearDown() {
        AppRunner.stop(controller);
    }

    @Test
    public void settingsShowVersionAndLegendAndStartTheirIntents() {
        MainActivity activity = openSettings();
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.textViewAppCaption1)).getText().toString());

        AppRunner.tap(activity.findViewById(R.id.buttonLegend));
        Dialog legend = ShadowDialog.getLatestDialog();
        assertTrue(legend.isShowing());
        // The legend dialog must contain, somewhere in its view tree, an ImageView that has a
        // drawable.
        assertTrue(holdsPicture(legend.getWindow().getDecorView()));
        legend.dismiss();

        Intent email = started(activity, R.id.buttonEmail);
        assertEquals(Intent.ACTION_CHOOSER, email.getAction());
        Intent send = email.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("https://www.example.com", started(activity, R.id.buttonWeb).getDataString());
        Intent share = started(activity, R.id.buttonShare);
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals("market://details?id=com.welderel.hamburg", started(activity, R.id.buttonRate).getDataString());
        assertEquals("https://www.example.com/privacy", started(activity, R.id.buttonPrivacy).getDataString());

        // no market app
        shadowOf(activity.getApplication()).checkActivities(true);
        AppRunner.tap(activity.findViewById(R.id.buttonRate));
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mapTypeSwitchesTilesClosesThePanelAndIsKeptForTheNextStart() {
        MainActivity activity = openSettings();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonTypeDay).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonTypeFare).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonTypeAlternative).getVisibility());

        AppRunner.tap(activity.findViewById(R.id.buttonTypeFare));
        AppRunner.frames(activity, 1000);
        assertEquals("tiles_fare/1000/%d_%d.jpg", tiles(activity));
        assertFalse(panelShown(activity));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        restart();
        assertEquals("tiles_fare/1000/%d_%d.jpg", tiles(controller.get()));
    }

    @Test
    public void mapTypePersistence() {
        // the first start keeps the day map
        assertEquals(0, savedMapType(controller.get()));

        // the type shown already changes nothing
        MainActivity activity = openSettings();
        AppRunner.tap(activity.findViewById(R.id.buttonTypeDay));
        AppRunner.frames(activity, 1000);
        // Tapping the type already shown leaves the panel open, whereas a change closes it.
        assertTrue(panelShown(activity));

        // a kept type is the one shown after the start
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("KEY_SETTINGS_MAP_TYPE", 2).commit();
        restart();
        activity = openSettings();
        AppRunner.tap(activity.findViewById(R.id.buttonTypeFare));
        AppRunner.frames(activity, 1000);
        assertTrue(panelShown(activity));
        AppRunner.tap(activity.findViewById(R.id.buttonTypeDay));
        // The day pattern and the stored 0 are read straight after the tap, with no frames in
        // between.
        assertEquals("tiles_welderel/1000/%d_%d.jpg", tiles(activity));
        assertEquals(0, savedMapType(activity));
    }

    private MainActivity openSettings() {
        MainActivity activity = controller.get();
        // Every settings check starts from a panel that is asserted to be shown.
        AppRunner.tap(activity.findViewById(R.id.navigation_more));
        AppRunner.frames(activity, 1000);
        assertTrue(panelShown(activity));
        return activity;
    }

    private void restart() {
        AppRunner.stop(controller);
        controller = AppRunner.start();
    }

    private static Intent started(MainActivity activity, int buttonId) {
        AppRunner.tap(activity.findViewById(buttonId));
        // Takes the next intent from the shadow activity's queue of started activities, or null if
        // the tap started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The default of -1 tells a missing key apart from any stored type, so reading 0 means a type
     * was written.
     */
    private static int savedMapType(MainActivity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getInt("KEY_SETTINGS_MAP_TYPE", -1);
    }

    private static String tiles(MainActivity activity) {
        TileView tileView = (TileView) activity.findViewById(R.id.tileview_id);
        // The detail level at scale 1 holds the tile path pattern that the map is using.
        return tileView.getDetailLevelManager().getDetailLevelForScale(1f).pattern;
    }

    private static boolean holdsPicture(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holdsPicture(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    // the panel is on screen when its container lies above the bottom of the sliding layout
    private static boolean panelShown(MainActivity activity) {
        View container = activity.findViewById(R.id.sliding_container);
        // A container that is visible but has its top at or below the sliding layout's height
        // counts as not shown.
        return container.getVisibility() == View.VISIBLE && container.getTop() < activity.findViewById(R.id.sliding_layout).getHeight();
    }
}
