/*
 * Taps the navigation and panel buttons in a fixed order and checks which analytics hits each tap
 * adds, in order. Event hits are written as "category/action" and every other hit as its screen
 * name, so the whole run becomes one list of strings. Hits recorded during start-up are left out,
 * because the count taken before the first tap marks where the new hits begin.
 */
package com.welderel.hamburg;


import com.google.android.gms.analytics.Tracker;
import com.welderel.app.MainApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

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
    public void screensAndNavigationEventsReachTheTracker() {
        MainActivity activity = controller.get();
        Tracker tracker = ((MainApplication) activity.getApplication()).getTracker();
        // Start-up already adds hits, so only the hits after this index belong to the taps.
        int before = tracker.getHits().size();

        // The order matters: each button must be on screen after the tap before it. vsnButtonLines
        // sits on the stations screen, and buttonTypeFare on the settings screen opened by
        // navigation_more.
        for (int id : new int[] { R.id.navigation_stations, R.id.vsnButtonLines, R.id.navigation_route,
                R.id.navigation_fav, R.id.navigation_more, R.id.buttonTypeFare, R.id.navigation_geo }) {
            AppRunner.tap(activity.findViewById(id));
            // Drawing frames runs the panel's slide animation, which shows the next screen's views
            // before the next tap.
            AppRunner.frames(activity, 1000);
        }

        List<String> hits = new ArrayList<>();
        for (Map<String, String> hit : tracker.getHits().subList(before, tracker.getHits().size())) {
            // Event hits become "&ec/&ea" and other hits become their "&cd" value. A tap on
            // navigation_stations therefore gives "Nav/stations_clicked" and then
            // "SearchStations".
            hits.add("event".equals(hit.get("&t")) ? hit.get("&ec") + "/" + hit.get("&ea") : hit.get("&cd"));
        }
        // Seven taps give eleven hits. A navigation tap adds an event and then a screen, except
        // geo, which adds only its event. The lines button adds only a screen, and the fare button
        // adds only its settings event.
        assertEquals(Arrays.asList("Nav/stations_clicked", "SearchStations", "SearchLines",
                "Nav/routes_clicked", "Route", "Nav/fav_clicked", "Favourite",
                "Nav/settings_clicked", "Settings", "settings/map_type_switched", "Nav/geo_clicked"), hits);
    }
}
