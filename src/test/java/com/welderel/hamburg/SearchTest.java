/*
 * Drives the station and line search screens of MainActivity under Robolectric with native
 * graphics. It checks list contents and order, filtering, taps that move the map, and the route a
 * line draws. setUp starts a fresh activity through AppRunner and tearDown stops it, while
 * expected names and counts are read from the shared Model singleton. Fragments are looked up by
 * tag and rows through the list's layout manager, so only rows currently laid out can be read or
 * tapped. Helpers turn views into comparable data: names of visible rows, resource ids of visible
 * icons, and whether a view paints a given point.
 */
package com.welderel.hamburg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.qozix.tileview.TileView;
import com.qozix.tileview.markers.MarkerLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.welderel.app.extensions.LineRenderingView;
import com.welderel.app.fragments.SearchLineFragment;
import com.welderel.app.models.Line;
import com.welderel.app.models.LineStation;
import com.welderel.app.models.Model;
import com.welderel.app.models.Station;
import com.welderel.app.views.maps.MapMarkerBubble;
import com.welderel.app.views.maps.MapMarkerIconView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Station search, line search, a line's stations and the line drawn on the map
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {

    /**
     * Held so tearDown stops the same activity that setUp started.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The singleton the activity loaded; expected sizes, names and map positions come from it
     * rather than from fixed values.
     */
    private Model model;

    @Before
    public void setUp() {
        controller = AppRunner.start();
        activity = controller.get();
        model = Model.getInstance();
    }

    @After
    public void tearDown() {
        AppRunner.stop(controller);
    }

    @Test
    public void stationsListFiltersAndATapSlidesTheMapToTheStation() {
        activity.findViewById(R.id.navigation_stations).performClick();
        AppRunner.frames(activity, 1000);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel().getPanelState());
        View screen = screen("TAG_SEARCH_STATIONS");
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
        // The count equals all stations, so with no query nothing is filtered out.
        assertEquals(model.stations.size(), list.getAdapter().getItemCount());
        List<String> shown = names(list);
        List<String> sorted = new ArrayList<>(shown);
        Collections.sort(sorted);
        // A sorted copy equal to the shown names proves name order, but only for rows on screen,
        // since names() reads laid-out children.
        assertEquals(sorted, shown);
        Station first = model.getStationByName(shown.get(0));
        // The first row shows one icon per line that serves its station.
        assertEquals(model.getLinesForStation(first).size(), ((ViewGroup) row(list, 0).findViewById(R.id.linearLayout_icons)).getChildCount());

        SearchView searchView = (SearchView) screen.findViewById(R.id.searchview);
        searchView.performClick();
        // Clicking the search view must raise the soft keyboard, read through Robolectric's shadow
        // input method manager.
        assertTrue(keyboard().isSoftInputVisible());
        searchView.setQuery("berg", false);
        AppRunner.frames(activity, 300);
        assertEquals(Arrays.asList("Bergedorf", "Friedrichsberg", "Meßberg", "Mönckebergstraße", "Mümmelmannsberg", "Pinneberg"), names(list));

        // Index 3 of the six filtered names is Mönckebergstraße, the station checked on the map
        // below.
        tapRow(list, 3);
        AppRunner.frames(activity, 1500);
        assertFalse(keyboard().isSoftInputVisible());
        assertEquals(SlidingUpPanelLayout.PanelState.ANCHORED, panel().getPanelState());
        // Choosing a station leaves one back stack entry, so back returns to the list.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertShownOnMap(model.getStationByName("Mönckebergstraße"));
    }

    @Test
    public void linesListOpensALinesStationsAndTheBackArrowReturns() {
        activity.findViewById(R.id.navigation_stations).performClick();
        AppRunner.frames(activity, 1000);
        screen("TAG_SEARCH_STATIONS").findViewById(R.id.vsnButtonLines).performClick();
        AppRunner.frames(activity, 500);
        screen("TAG_SEARCH_LINES").findViewById(R.id.vsnButtonStations).performClick();
        AppRunner.frames(activity, 500);
        // Returning to stations removes the lines fragment instead of only hiding it, so its tag
        // no longer resolves.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("TAG_SEARCH_LINES") == null);
        screen("TAG_SEARCH_STATIONS").findViewById(R.id.vsnButtonLines).performClick();
        AppRunner.frames(activity, 500);
        RecyclerView lines = (RecyclerView) screen("TAG_SEARCH_LINES").findViewById(R.id.recyclerView);
        assertEquals(model.lines.size(), lines.getAdapter().getItemCount());
        ((SearchView) screen("TAG_SEARCH_LINES").findViewById(R.id.searchview)).setQuery("U4", false);
        AppRunner.frames(activity, 300);
        assertEquals(Arrays.asList("U4"), names(lines));

        Line u4 = model.getLineByName("U4");
        for (int visit = 0; visit < 2; visit++) {
            // the second visit comes back to a lines list whose view was built anew (showing all lines)
            tapRow(lines, names(lines).indexOf("U4"));
            AppRunner.frames(activity, 1000);
            View screen = screen("TAG_SEARCH_LINE");
            assertEquals("U4", ((TextView) screen.findViewById(R.id.textView_currentLineStation)).getText().toString());
            RecyclerView stations = (RecyclerView) screen.findViewById(R.id.recyclerView);
            assertEquals(u4.lineStations.size(), stations.getAdapter().getItemCount());
            // U4 starts at Elbbrücken, so row 0 has the start icon and row 1 the pass-through
            // icon.
            assertEquals("Elbbrücken", text(row(stations, 0), R.id.title));
            assertEquals(R.drawable.station_start, drawable(row(stations, 0).findViewById(R.id.imageView_icon)));
            assertEquals(R.drawable.station_take, drawable(row(stations, 1).findViewById(R.id.imageView_icon)));
            View jungfernstieg = row(stations, 3);
            assertEquals("Jungfernstieg", text(jungfernstieg, R.id.title));
            List<Integer> otherLines = new ArrayList<>();
            for (Line line : model.getLinesForStation(model.getStationByName("Jungfernstieg"))) {
                if (line != u4) otherLines.add(line.iconResId);
            }
            // More than one other line is required, so the order of the icons is really compared
            // and not just a single icon.
            assertTrue(otherLines.size() > 1);
            // The row's icon table lists the station's other lines in the model's order and leaves
            // U4 itself out.
            assertEquals(otherLines, visibleIcons((ViewGroup) jungfernstieg.findViewById(R.id.table_6)));

            tapRow(stations, 3);
            AppRunner.frames(activity, 1500);
            assertShownOnMap(model.getStationByName("Jungfernstieg"));

            // The last row may lie off screen, and row() finds only laid-out positions, so the
            // list scrolls there first.
            stations.scrollToPosition(u4.lineStations.size() - 1);
            AppRunner.frames(activity, 300);
            assertEquals(R.drawable.station_end, drawable(row(stations, u4.lineStations.size() - 1).findViewById(R.id.imageView_icon)));

            screen.findViewById(R.id.imageView_back).performClick();
            AppRunner.frames(activity, 1000);
            assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
            assertTrue(activity.getSupportFragmentManager().findFragmentByTag("TAG_SEARCH_LINES").isVisible());
            // The back arrow gave the lines screen a new view, so the old RecyclerView reference
            // would no longer show what is on screen.
            lines = (RecyclerView) screen("TAG_SEARCH_LINES").findViewById(R.id.recyclerView);
        }

        // the stations tab goes back to the stations list, its view also built anew
        screen("TAG_SEARCH_LINES").findViewById(R.id.vsnButtonStations).performClick();
        AppRunner.frames(activity, 500);
        // Row 0 of the rebuilt, unfiltered list must be model.stations.get(0), the station the map
        // check expects; this holds because the stored order matches the sorted list.
        RecyclerView stations = (RecyclerView) screen("TAG_SEARCH_STATIONS").findViewById(R.id.recyclerView);
        tapRow(stations, 0);
        AppRunner.frames(activity, 1500);
        assertShownOnMap(model.stations.get(0));
    }

    @Test
    public void lineScreenForALineTheNetworkLacksShowsNoStations() {
        SearchLineFragment fragment = new SearchLineFragment();
        Bundle args = new Bundle();
        args.putString(SearchLineFragment.KEY_LINE, "U5");
        fragment.setArguments(args);
        // commitNow attaches the fragment synchronously, so its view can be inspected on the next
        // line.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.sliding_content, fragment, SearchLineFragment.TAG).commitNow();
        assertTrue(fragment.isAdded());
        assertNull(((RecyclerView) fragment.getView().findViewById(R.id.recyclerView)).getAdapter());
    }

    @Test
    public void routeIconDrawsTheLineAndTheInfoBarCloseRemovesIt() {
        activity.findViewById(R.id.navigation_stations).performClick();
        AppRunner.frames(activity, 1000);
        screen("TAG_SEARCH_STATIONS").findViewById(R.id.vsnButtonLines).performClick();
        AppRunner.frames(activity, 500);
        RecyclerView lines = (RecyclerView) screen("TAG_SEARCH_LINES").findViewById(R.id.recyclerView);
        Line u4 = model.getLineByName("U4");
        tapRow(lines, model.lines.indexOf(u4));
        AppRunner.frames(activity, 1000);
        screen("TAG_SEARCH_LINE").findViewById(R.id.imageView_show_route).performClick();
        AppRunner.frames(activity, 1500);

        View infoBar = activity.findViewById(R.id.view_line_info);
        assertEquals(View.VISIBLE, infoBar.getVisibility());
        // While the line info bar shows, the navigation bar is hidden; closing the bar reverses
        // both.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.view_navigation).getVisibility());
        assertEquals("U4", text(infoBar, R.id.lineInfoText));
        assertEquals(u4.iconResId, drawable(infoBar.findViewById(R.id.lineInfoIcon)));

        ViewGroup scaling = tileView().getScalingLayout();
        List<View> markers = new ArrayList<>();
        LineRenderingView lineView = null;
        // Markers and the line view are gathered from the tile view's scaling layout, the layer
        // that scales with the map.
        for (int i = 0; i < scaling.getChildCount(); i++) {
            View child = scaling.getChildAt(i);
            if (child instanceof MapMarkerIconView) markers.add(child);
            if (child instanceof LineRenderingView) lineView = (LineRenderingView) child;
        }
        assertEquals(u4.lineStations.size(), markers.size());
        for (int i = 0; i < markers.size(); i++) {
            // Marker i must sit within 50 map units of stop i, so the markers follow the line's
            // stop order.
            assertEquals(u4.lineStations.get(i).mapX, markers.get(i).getTranslationX(), 50);
            assertEquals(u4.lineStations.get(i).mapY, markers.get(i).getTranslationY(), 50);
        }
        // the line goes through the bends between Jungfernstieg and Überseequartier
        List<PointF> bends = model.getAdditionalRoutesBetweenStations(model.getStationByName("Jungfernstieg"), model.getStationByName("Überseequartier"));
        // Three bends lie between the two stops, and each must be painted.
        assertEquals(3, bends.size());
        for (PointF bend : bends) {
            assertTrue("line drawn at " + bend, drawnAt(lineView, bend.x, bend.y));
        }
        // drawn from Überseequartier on, the bends come nearest first: no stroke across to the far one
        Station uq = model.getStationByName("Überseequartier");
        // For example, the point halfway from Überseequartier to bends[2] must be inked, while the
        // halfway point towards bends[0] would only be inked by a straight stroke that skipped the
        // nearer bends.
        assertTrue(drawnAt(lineView, (float) (uq.mapX + bends.get(2).x) / 2, (float) (uq.mapY + bends.get(2).y) / 2));
        assertFalse(drawnAt(lineView, (float) (uq.mapX + bends.get(0).x) / 2, (float) (uq.mapY + bends.get(0).y) / 2));

        infoBar.findViewById(R.id.lineInfoClose).performClick();
        AppRunner.frames(activity, 500);
        assertEquals(View.INVISIBLE, infoBar.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_navigation).getVisibility());
        // Closing the bar empties the scaling layout, and the line view no longer paints at a
        // bend, so its path was cleared as well as detached.
        assertEquals(0, scaling.getChildCount());
        assertFalse(drawnAt(lineView, bends.get(1).x, bends.get(1).y));
    }

    @Test
    public void filterPutsPrefixMatchesFirstKnowsAsciiNamesAndEmptyTextShowsAll() {
        activity.findViewById(R.id.navigation_stations).performClick();
        AppRunner.frames(activity, 1000);
        View screen = screen("TAG_SEARCH_STATIONS");
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
        SearchView searchView = (SearchView) screen.findViewById(R.id.searchview);

        // names that start with the text first, then those that contain it, each by name; any case
        searchView.setQuery("TOR", false);
        AppRunner.frames(activity, 300);
        // With "TOR", Tornesch starts with the text and comes first; the other four only contain
        // it and follow in name order.
        assertEquals(Arrays.asList("Tornesch", "Berliner Tor", "Dammtor", "Neu Wulmstorf", "Wohltorf"), names(list));

        // typed without umlauts and ß
        searchView.setQuery("gansemarkt", false);
        // The plain a in the query must match ä.
        AppRunner.frames(activity, 300);
        assertEquals(Arrays.asList("Gänsemarkt"), names(list));
        // Here ss must match ß.
        searchView.setQuery("saarlandstrasse", false);
        AppRunner.frames(activity, 300);
        assertEquals(Arrays.asList("Saarlandstraße"), names(list));
        searchView.setQuery("xyz", false);
        AppRunner.frames(activity, 300);
        // No match gives zero items, not the full list.
        assertEquals(0, list.getAdapter().getItemCount());

        searchView.setQuery("", false);
        AppRunner.frames(activity, 300);
        // Clearing the text restores every station, with the model's first station on top.
        assertEquals(model.stations.size(), list.getAdapter().getItemCount());
        assertEquals(model.stations.get(0).name, names(list).get(0));

        // lines the same way
        screen.findViewById(R.id.vsnButtonLines).performClick();
        AppRunner.frames(activity, 500);
        RecyclerView lines = (RecyclerView) screen("TAG_SEARCH_LINES").findViewById(R.id.recyclerView);
        ((SearchView) screen("TAG_SEARCH_LINES").findViewById(R.id.searchview)).setQuery("a", false);
        AppRunner.frames(activity, 300);
        // Counts the lines whose lowercased name contains a; this is the size the filtered list
        // must have.
        int withA = 0;
        for (Line line : model.lines) {
            if (line.name.toLowerCase().contains("a")) withA++;
        }
        assertEquals(withA, lines.getAdapter().getItemCount());
        // A1 and A3 start with A, and S1 Airport only contains it, so it follows them.
        assertEquals(Arrays.asList("A1", "A3", "S1 Airport"), names(lines).subList(0, 3));
    }

    // the marker and the bubble (name and line icons) of the station, the map centred on it
    private void assertShownOnMap(Station station) {
        MarkerLayout markerLayout = tileView().getMarkerLayout();
        List<MapMarkerIconView> icons = new ArrayList<>();
        List<MapMarkerBubble> bubbles = new ArrayList<>();
        for (int i = 0; i < markerLayout.getChildCount(); i++) {
            View child = markerLayout.getChildAt(i);
            if (child instanceof MapMarkerIconView) icons.add((MapMarkerIconView) child);
            if (child instanceof MapMarkerBubble) bubbles.add((MapMarkerBubble) child);
        }
        assertEquals(1, icons.size());
        assertEquals(1, bubbles.size());
        MarkerLayout.LayoutParams params = (MarkerLayout.LayoutParams) icons.get(0).getLayoutParams();
        // The layout params hold the map position truncated to an int, so the station's
        // coordinates are truncated the same way.
        assertEquals((int) station.mapX, params.x);
        assertEquals((int) station.mapY, params.y);
        assertEquals(station.name, text(bubbles.get(0), R.id.title));
        List<Integer> lineIcons = new ArrayList<>();
        for (Line line : model.getLinesForStation(station)) lineIcons.add(line.iconResId);
        assertEquals(lineIcons, visibleIcons((ViewGroup) bubbles.get(0).findViewById(R.id.table_6)));
        TileView tileView = tileView();
        // Horizontal centring: station x times scale must equal scrollX plus half the view width,
        // within 2 pixels.
        assertEquals(station.mapX * tileView.getScale(), tileView.getScrollX() + tileView.getWidth() / 2f, 2);
    }


    // a finger's tap on the row's centre, seen by the RecyclerViewItemClickListener the fragment installs
    private void tapRow(RecyclerView list, int position) {
        View row = row(list, position);
        // The row's left and top are relative to the RecyclerView that receives the events, so
        // this is the row's centre in the list's own coordinates.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down at the same point, well within the platform's
        // long-press delay, so it reads as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Draws the view into a 3 by 3 bitmap with the canvas shifted so that point (x, y) lands on
     * pixel (1, 1); for example, x = 500 shifts by -499. Any non-zero ARGB value there means
     * something was painted at that point.
     */
    private boolean drawnAt(View view, float x, float y) {
        Bitmap bitmap = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(1 - x, 1 - y);
        view.draw(canvas);
        return bitmap.getPixel(1, 1) != 0;
    }

    private View row(RecyclerView list, int position) {
        // Returns null for a position not currently laid out, and callers then fail on that null.
        return list.getLayoutManager().findViewByPosition(position);
    }

    // the names in the rows on screen
    private List<String> names(RecyclerView list) {
        // Rows that have a textView_name give its text and other rows give their title text, so
        // one helper serves both the station and line lists.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = (TextView) row.findViewById(R.id.textView_name);
            names.add(name != null ? name.getText().toString() : text(row, R.id.title));
        }
        return names;
    }

    /**
     * A hidden table yields no icons. Otherwise every ImageView found depth-first is kept, as a
     * resource id in layout order, if it is visible and not showing the transparent placeholder.
     */
    private List<Integer> visibleIcons(ViewGroup table) {
        List<Integer> icons = new ArrayList<>();
        if (table.getVisibility() != View.VISIBLE) return icons;
        List<View> found = new ArrayList<>();
        collectImages(table, found);
        for (View image : found) {
            if (image.getVisibility() == View.VISIBLE && drawable(image) != R.drawable.pixel_transparent) icons.add(drawable(image));
        }
        return icons;
    }

    /**
     * Walks depth-first in child order; an ImageView is added and not searched further.
     */
    private void collectImages(ViewGroup group, List<View> found) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ImageView) found.add(child);
            else if (child instanceof ViewGroup) collectImages((ViewGroup) child, found);
        }
    }

    private int drawable(View image) {
        // Robolectric's shadow records which resource the drawable was created from; the cast
        // fails on anything but an ImageView.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private View screen(String tag) {
        // Throws a NullPointerException when no fragment has the tag, which ends the test at that
        // point.
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private SlidingUpPanelLayout panel() {
        return (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
    }

    private TileView tileView() {
        return (TileView) activity.findViewById(R.id.tileview_id);
    }

    private ShadowInputMethodManager keyboard() {
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
    }
}
