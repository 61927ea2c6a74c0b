package com.welderel.hamburg;

import android.view.View;

import com.welderel.app.models.Line;
import com.welderel.app.models.LineStation;
import com.welderel.app.models.Model;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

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
    public void startLoadsTheNetworkAndShowsTheNavigationBar() {
        Model model = Model.getInstance();
        assertNotNull(model.getStationByName("Hauptbahnhof"));
        assertNotNull(model.getStationByName("Jungfernstieg"));
        assertNotNull(model.getStationByName("Barmbek"));

        Line u2 = model.getLineByName("U2");
        List<String> names = new ArrayList<>();
        for (LineStation lineStation : u2.lineStations) {
            names.add(lineStation.station.name);
        }
        int index = names.indexOf("Gänsemarkt");
        assertEquals(Arrays.asList("Gänsemarkt", "Jungfernstieg", "Hauptbahnhof Nord", "Berliner Tor"), names.subList(index, index + 4));
        assertTrue(u2.lineStations.get(0).isStartStation());
        assertEquals("Niendorf Nord", u2.getStationNameSource());
        assertTrue(u2.lineStations.get(names.size() - 1).isEndStation());
        assertEquals("Mümmelmannsberg", u2.getStationNameDestination());

        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_navigation).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.view_route_info).getVisibility());
    }
}
