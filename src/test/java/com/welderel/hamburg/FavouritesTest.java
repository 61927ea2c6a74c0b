/*
 * Checks favourite places through the favourites list, the map and the model. A tap on a row
 * centres the map on that place. Edit mode makes a place home and turns its marker green. Delete
 * mode removes the place and its marker. The home place survives a full restart, a duplicate add
 * is ignored, a second home replaces the first, and the map shows places only while a setting is
 * on. Markers are found by scanning the map's marker layout for an icon view whose right edge lies
 * at the station's x at the current scale.
 */
package com.welderel.hamburg;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.qozix.tileview.TileView;
import com.welderel.app.models.Model;
import com.welderel.app.models.Place;
import com.welderel.app.views.maps.MapMarkerIconView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        controller = AppRunner.start();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        AppRunner.stop(controller);
    }

    @Test
    public void favouritesSlideDeleteAndMakeHome() {
        Model model = Model.getInstance();
        // Places are added to the model before the list opens, so the list shows them when it is
        // built.
        model.addPlace(model.getStationByName("Barmbek"));
        model.addPlace(model.getStationByName("Dammtor"));
        RecyclerView list = openFavourites();
        assertEquals(2, list.getChildCount());

        // a tap slides the map to the place
        Place barmbek = (Place) list.getChildAt(0).getTag();
        assertEquals("Barmbek", barmbek.name);
        tapRow(list, 0);
        TileView tileView = (TileView) activity.findViewById(R.id.tileview_id);
        float scale = tileView.getScale();
        // The map point at the view's centre is (scroll + half the view) / scale. With scrollX
        // 1000, width 1080 and scale 0.5, that gives (1000 + 540) / 0.5 = 3080, and it must lie
        // within 2 px of the place.
        assertEquals(barmbek.mapX, (tileView.getScrollX() + tileView.getWidth() / 2f) / scale, 2);
        assertEquals(barmbek.mapY, (tileView.getScrollY() + tileView.getHeight() / 2f) / scale, 2);

        // edit mode: Dammtor becomes home, its marker turns green
        list = openFavourites();
        AppRunner.tap(activity.findViewById(R.id.imageButton_edit));
        // In edit mode a row tap makes that place home instead of moving the map. Only the home
        // marker turns green, and the others stay orange.
        tapRow(list, 1);
        assertEquals("Dammtor", model.getHome().name);
        assertEquals("marker_icon_favourite_green", markerIcon("Dammtor"));
        assertEquals("marker_icon_favourite_orange", markerIcon("Barmbek"));

        // delete mode: Barmbek and its marker go
        AppRunner.tap(activity.findViewById(R.id.imageButton_delete));
        // In delete mode, the first row (Barmbek) is removed from the model, from the list and
        // from the map.
        tapRow(list, 0);
        assertEquals(1, model.getAllFavourites().size());
        assertEquals(1, list.getChildCount());
        assertNull(markerIcon("Barmbek"));
        assertEquals("marker_icon_favourite_green", markerIcon("Dammtor"));
    }

    @Test
    public void favouritesAreKeptAcrossARestart() {
        Model model = Model.getInstance();
        model.addPlace(model.getStationByName("Jungfernstieg"));
        RecyclerView list = openFavourites();
        AppRunner.tap(activity.findViewById(R.id.imageButton_edit));
        // The only place becomes home. Stopping the app clears the model, so the home found after
        // the new start must come from what the app stored.
        tapRow(list, 0);

        AppRunner.stop(controller);
        controller = AppRunner.start();
        activity = controller.get();

        Place place = Model.getInstance().getHome();
        assertEquals("Jungfernstieg", place.name);
        // The restored place keeps the station's map position, to within 0.001.
        assertEquals(model.getStationByName("Jungfernstieg").mapX, place.mapX, 0.001);
        assertEquals("marker_icon_favourite_green", markerIcon("Jungfernstieg"));
        list = openFavourites();
        assertEquals(1, list.getChildCount());
        // The list row holds the same object that the model returns as home.
        assertSame(place, list.getChildAt(0).getTag());
    }

    @Test
    public void homeIsReplacedAndPlacesShowOnlyWhenTheSettingIsOn() {
        Model model = Model.getInstance();
        model.addPlace(model.getStationByName("Barmbek"));
        model.addPlace(model.getStationByName("Dammtor"));
        // Adding Barmbek a second time leaves the count at two.
        model.addPlace(model.getStationByName("Barmbek"));
        List<Place> places = model.getAllFavourites();
        assertEquals(2, places.size());
        model.setHome(places.get(0));
        // Setting a second home takes the role away from the first, so only one place is home at a
        // time.
        model.setHome(places.get(1));
        assertSame(places.get(1), model.getHome());
        assertFalse(model.isHome(places.get(0)));

        // "show places on map" is on by default; off, the map shows no places
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("KEY_SETTINGS_MAP_SHOW_PLACES_ON_MAP", false));
        // The update is posted, so the looper is run briefly before the markers are checked.
        activity.onFragmentMapUpdatePlacesOnMap();
        AppRunner.idle(100);
        assertEquals("marker_icon_favourite_green", markerIcon("Dammtor"));
        // commit() writes the setting before the update reads it, and with the setting off both
        // favourite markers disappear.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("KEY_SETTINGS_MAP_SHOW_PLACES_ON_MAP", false).commit();
        activity.onFragmentMapUpdatePlacesOnMap();
        AppRunner.idle(100);
        assertNull(markerIcon("Dammtor"));
        assertNull(markerIcon("Barmbek"));
    }

    // ---- helpers ----

    private RecyclerView openFavourites() {
        AppRunner.tap(activity.findViewById(R.id.navigation_fav));
        return (RecyclerView) activity.findViewById(R.id.recyclerView);
    }

    private void tapRow(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long downTime = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppRunner.idle(1000);
    }

    // the icon of the favourite marker on the map at the named station, null when none is there
    private String markerIcon(String stationName) {
        TileView tileView = (TileView) activity.findViewById(R.id.tileview_id);
        ViewGroup layout = tileView.getMarkerLayout();
        // The place was made from the station, so the station's mapX is the place's x.
        double mapX = Model.getInstance().getStationByName(stationName).mapX;
        String found = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View marker = layout.getChildAt(i);
            ImageView icon = (ImageView) marker.findViewById(R.id.imageView);
            // The marker's right edge is compared with mapX times the map scale, and the 1 px
            // tolerance absorbs the int rounding.
            int right = (int) (mapX * tileView.getScale());
            if (marker instanceof MapMarkerIconView && Math.abs(marker.getRight() - right) <= 1) {
                // Robolectric records which resource the drawable was created from, and its entry
                // name identifies the icon.
                String name = activity.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
                if (name.startsWith("marker_icon_favourite")) {
                    // Other markers at the same x are skipped unless their icon is a favourite
                    // icon, and the last match is kept.
                    found = name;
                }
            }
        }
        return found;
    }
}
