/*
 * Robolectric tests that drive MainActivity's TileView with synthetic MotionEvents. A long press
 * near a station puts a marker and a bubble, and a tap on empty map removes them. The bubble's
 * icon opens the route screen, while its text opens station details with lines, an osmdroid map
 * and a favourite star. The tests also check Model.getNearestNodeWithMapCoordinates and its
 * distance limit. touch() is the base gesture; longPressNear builds on it, tapBubble needs a
 * bubble already shown, and openDetails chains the two. Model.getInstance() is the shared data
 * source the tests read and change.
 */
package com.welderel.hamburg;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.qozix.tileview.TileView;
import com.welderel.app.fragments.MapFragment;
import com.welderel.app.fragments.RouteFragment;
import com.welderel.app.models.GeoObject;
import com.welderel.app.models.Line;
import com.welderel.app.models.Model;
import com.welderel.app.models.Node;
import com.welderel.app.models.Station;
import com.welderel.app.views.maps.MapMarkerBubble;
import com.welderel.app.views.maps.MapMarkerIconView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.IconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTouchTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TileView tileView;

    @Before
    public void setUp() {
        controller = AppRunner.start();
        activity = controller.get();
        // The TileView is cached once per test; every touch helper dispatches its events to it
        // directly.
        tileView = (TileView) activity.findViewById(R.id.tileview_id);
    }

    @After
    public void tearDown() {
        AppRunner.stop(controller);
    }

    @Test
    public void longPressPutsMarkerAndBubbleTapRemovesThemBubbleIconOpensRoute() {
        Station station = Model.getInstance().getStationByName("Hauptbahnhof");
        longPressNear(station);
        // Exactly one plain icon marker appears next to the single bubble.
        assertEquals(1, markers(MapMarkerIconView.class).size());
        MapMarkerBubble bubble = bubble();
        assertEquals("Hauptbahnhof", ((TextView) bubble.findViewById(R.id.title)).getText().toString());
        // shown for a station of one line, the bubble keeps no colour square of the last station's lines
        bubble.setNode(Model.getInstance().getStationByName("Klein Borstel"));
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) bubble.imageViews_6.get(1).getBackground()).getColor());
        // Restores the station so the bubble matches its marker again for the rest of the test.
        bubble.setNode(station);

        // a tap on an empty spot of the map removes marker and bubble
        touch(20, 20, 50);
        // The 50 ms hold in the touch above is well under the long-press timeout, so it counts as
        // a tap; after it no child of any kind is left in the marker layout.
        assertEquals(0, tileView.getMarkerLayout().getChildCount());

        // The previous tap removed the bubble, so a new long press is needed before tapping its
        // icon.
        longPressNear(station);
        tapBubble(R.id.layout_icon);
        // The icon opens the route screen with the station as From, leaves To empty and clears the
        // map markers.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("TAG_ROUTE") instanceof RouteFragment);
        assertEquals("Hauptbahnhof", ((EditText) activity.findViewById(R.id.editText_from)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.editText_to)).getText().toString());
        assertEquals(0, tileView.getMarkerLayout().getChildCount());
    }

    @Test
    public void bubbleTextOpensStationDetails() {
        Station station = Model.getInstance().getStationByName("Jungfernstieg");
        openDetails(station);

        // Details open while the map fragment stays the one under tag TAG_MAP.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("TAG_MAP") instanceof MapFragment);
        assertEquals("Jungfernstieg", ((TextView) activity.findViewById(R.id.textViewTitle)).getText().toString());
        RecyclerView lines = (RecyclerView) activity.findViewById(R.id.recyclerView);
        List<String> names = new ArrayList<>();
        // Each visible row carries its Line as the view tag, so names come out in list order.
        for (int i = 0; i < lines.getChildCount(); i++) {
            names.add(((Line) lines.getChildAt(i).getTag()).name);
        }
        assertEquals(Arrays.asList("U1", "U2", "U4", "S1", "S3"), names);

        MapView map = (MapView) activity.findViewById(R.id.map);
        // The osmdroid map is centred within 1e-4 degrees of the station, and its icon overlay
        // sits within 1e-6.
        IGeoPoint centre = map.getMapCenter();
        assertEquals(station.latitude, centre.getLatitude(), 1e-4);
        assertEquals(station.longitude, centre.getLongitude(), 1e-4);
        IconOverlay icon = null;
        // If several icon overlays exist, the last one in the list is kept.
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof IconOverlay) {
                icon = (IconOverlay) overlay;
            }
        }
        assertNotNull(icon);
        assertEquals(station.latitude, icon.getPosition().getLatitude(), 1e-6);
        assertEquals(station.longitude, icon.getPosition().getLongitude(), 1e-6);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewFavourite).getVisibility());
    }

    @Test
    public void starAddsAndRemovesThePlace() {
        Model model = Model.getInstance();
        Station station = model.getStationByName("Hauptbahnhof");
        openDetails(station);
        ImageView star = (ImageView) activity.findViewById(R.id.imageViewFavourite);
        // resName gives the drawable's resource entry name; "star_icon" is the unfilled star of a
        // place that is not a favourite.
        assertEquals("star_icon", resName(star));

        AppRunner.tap(star);
        assertEquals("star_filled_icon", resName(star));
        assertEquals(1, model.getAllFavourites().size());
        // The favourite is stored in the default shared preferences as a string set named
        // "places", whose first entry is JSON holding the station name.
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(activity)
                .getStringSet("places", null).iterator().next().contains("\"name\":\"Hauptbahnhof\""));
        List<View> icons = markers(MapMarkerIconView.class);
        assertEquals(1, icons.size());
        // A favourite also appears on the main map as an icon marker with the orange favourite
        // drawable.
        assertEquals("marker_icon_favourite_orange", resName((ImageView) icons.get(0).findViewById(R.id.imageView)));

        // listed under Favourites
        activity.onBackPressed();
        // Idling lets the back navigation finish before the bottom navigation is tapped.
        AppRunner.idle(1000);
        AppRunner.tap(activity.findViewById(R.id.navigation_fav));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        assertEquals(1, list.getChildCount());
        assertEquals("Hauptbahnhof", ((TextView) list.getChildAt(0).findViewById(R.id.simple)).getText().toString());

        // Back again, then the details are reopened through a fresh long press; the star must
        // still be filled.
        activity.onBackPressed();
        AppRunner.idle(1000);
        openDetails(station);
        star = (ImageView) activity.findViewById(R.id.imageViewFavourite);
        assertEquals("star_filled_icon", resName(star));
        AppRunner.tap(star);
        assertEquals("star_icon", resName(star));
        assertTrue(model.getAllFavourites().isEmpty());
        // Removing the favourite empties the model's list and also removes its map marker.
        assertEquals(0, markers(MapMarkerIconView.class).size());
    }

    @Test
    public void nearestNodeWithinTheLimitOrNone() {
        Model model = Model.getInstance();
        Station hbf = model.getStationByName("Hauptbahnhof");
        Station elmshorn = model.getStationByName("Elmshorn");
        // A point 3 map pixels off in each axis still resolves to the same Station instance.
        assertSame(hbf, model.getNearestNodeWithMapCoordinates((int) hbf.mapX + 3, (int) hbf.mapY + 3));

        // Elmshorn is the node nearest to the map's corner (0, 0), 2300 map pixels away
        double length = Math.hypot(elmshorn.mapX, elmshorn.mapY);
        // Probe points lie on the line from (0, 0) to Elmshorn at 990 and 1010 map pixels from it.
        // With a length of about 2300, f = 1 - 990/2300 ≈ 0.570 for the first and ≈ 0.561 for the
        // second. Elmshorn is found from the first and nothing from the second, so the search
        // limit lies between them.
        int[] distances = {990, 1010};
        Node[] found = new Node[2];
        for (int i = 0; i < 2; i++) {
            double f = 1 - distances[i] / length;
            found[i] = model.getNearestNodeWithMapCoordinates((int) (elmshorn.mapX * f), (int) (elmshorn.mapY * f));
        }
        assertSame(elmshorn, found[0]);
        assertNull(found[1]);

        // a long press there puts nothing on the map
        tileView.scrollTo(0, 0);
        // The hold lasts 100 ms past the long-press timeout, so this is a real long press. At
        // scroll (0, 0), screen point (20, 20) lands near the map corner, where no node lies
        // within reach.
        touch(20, 20, ViewConfiguration.getLongPressTimeout() + 100);
        assertEquals(0, tileView.getMarkerLayout().getChildCount());

        // a favourite is a node too: the nearest wins
        model.addPlace(new Node(new GeoObject(53.55, 9.9, 100, 100), "Somewhere"));
        // After addPlace, the nearest node to (0, 0) is the new place, so places are searched
        // along with stations.
        assertEquals("Somewhere", model.getNearestNodeWithMapCoordinates(0, 0).name);
    }

    @Test
    public void bubbleIconTakesCurrentLocationAsFromWhenValid() {
        Model model = Model.getInstance();
        Station station = model.getStationByName("Hauptbahnhof");
        // The current-location node gets map coordinates (1, 1) before the long press. With it
        // set, the bubble icon fills From with the location's name and puts the station in To.
        model.setCurrentLocation(53.5503, 9.9930);
        model.currentLocationNode.mapX = 1;
        model.currentLocationNode.mapY = 1;
        longPressNear(station);
        tapBubble(R.id.layout_icon);
        assertEquals(model.currentLocationNode.name, ((EditText) activity.findViewById(R.id.editText_from)).getText().toString());
        assertEquals("Hauptbahnhof", ((EditText) activity.findViewById(R.id.editText_to)).getText().toString());
    }

    // ---- helpers: touches on the map as a finger makes them ----

    private void touch(float x, float y, long holdMillis) {
        // The up event reuses the down event's downTime so both form one gesture. Its eventTime is
        // taken after idling, so the event reports the real hold. The final idle lets delayed
        // handlers such as tap confirmation run.
        long downTime = SystemClock.uptimeMillis();
        tileView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        AppRunner.idle(holdMillis);
        tileView.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppRunner.idle(1000);
    }

    // pans the map to the node, then long presses a few pixels beside it
    private void longPressNear(Node node) {
        // Map coordinates times the scale give scaled content pixels. Subtracting the scroll turns
        // them into view coordinates, and +4 moves the press just beside the node. Example: scale
        // 0.5 and mapX 2000 give 1000; with scrollX 500 the press lands at x = 504.
        float scale = tileView.getScale();
        tileView.scrollToAndCenter((int) (node.mapX * scale), (int) (node.mapY * scale));
        touch((float) (node.mapX * scale - tileView.getScrollX() + 4), (float) (node.mapY * scale - tileView.getScrollY() + 4),
                ViewConfiguration.getLongPressTimeout() + 100);
    }

    private void tapBubble(int partId) {
        MapMarkerBubble bubble = bubble();
        View part = bubble.findViewById(partId);
        // The bubble's left and top are in content coordinates, so the part's offset and half its
        // size give its centre, and subtracting the scroll maps that into the view. A 50 ms hold
        // makes it a tap.
        touch(bubble.getLeft() + part.getLeft() + part.getWidth() / 2f - tileView.getScrollX(),
                bubble.getTop() + part.getTop() + part.getHeight() / 2f - tileView.getScrollY(), 50);
    }

    private void openDetails(Node node) {
        longPressNear(node);
        tapBubble(R.id.layout_info);
    }

    private MapMarkerBubble bubble() {
        // Fails unless exactly one bubble is shown, so callers never pick among several.
        List<View> bubbles = markers(MapMarkerBubble.class);
        assertEquals(1, bubbles.size());
        return (MapMarkerBubble) bubbles.get(0);
    }

    private List<View> markers(Class<?> type) {
        // Uses isInstance, so subclasses of the given type also match, and results keep the marker
        // layout's order.
        ViewGroup layout = tileView.getMarkerLayout();
        List<View> found = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (type.isInstance(layout.getChildAt(i))) {
                found.add(layout.getChildAt(i));
            }
        }
        return found;
    }

    private String resName(ImageView view) {
        // Relies on the Robolectric shadow remembering the resource id a drawable was loaded from.
        return activity.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
