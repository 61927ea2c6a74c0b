/*
 * Robolectric tests for planning a route. Typing into the From and To fields filters a list of
 * places, and tapping a row fills a field and moves the focus. The route button shows only for two
 * distinct known places, and swap and clear buttons act on the fields. Running a route opens
 * RouteResultFragment, which can show the route on the TileView and return to it. Each step is
 * followed by AppRunner.frames so watchers and layouts settle before the next assertion. The
 * static helpers run in order: openRouteScreen, enter, runRoute, then rows. They are not private,
 * so other tests in the package can plan a route too.
 */
package com.welderel.hamburg;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qozix.tileview.TileView;
import com.qozix.tileview.markers.MarkerLayout;
import com.welderel.app.extensions.LineRenderingView;
import com.welderel.app.fragments.RouteFragment;
import com.welderel.app.fragments.RouteResultFragment;
import com.welderel.app.models.Base;
import com.welderel.app.models.Node;
import com.welderel.app.models.Route;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoutePlanningTest {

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
    public void planRouteFromTheRouteScreenToTheResultList() {
        RouteFragment route = openRouteScreen(activity);
        // The route screen opens visible with the From field focused, ready for typing.
        assertTrue(route.isVisible());
        assertTrue(route.mEditTextFrom.hasFocus());
        RecyclerView list = (RecyclerView) route.mView.findViewById(R.id.recyclerView);

        route.mEditTextFrom.setText("Jungf");
        // Frames let the list refilter on the new text before rowNames reads the rows that are
        // attached.
        AppRunner.frames(activity, 1000);
        assertEquals(Arrays.asList("Jungfernstieg"), rowNames(list));
        // Tapping a suggestion copies its name into From and moves the focus to To.
        tapRow(list, "Jungfernstieg");
        assertEquals("Jungfernstieg", route.mEditTextFrom.getText().toString());
        assertTrue(route.mEditTextTo.hasFocus());

        route.mEditTextTo.setText("Barm");
        AppRunner.frames(activity, 1000);
        tapRow(list, "Barmbek");
        assertEquals("Barmbek", route.mEditTextTo.getText().toString());
        View button = route.mView.findViewById(R.id.button_route);
        // Both fields now name known, different places, so the route button appears.
        assertTrue(button.isShown());

        RouteResultFragment result = runRoute(activity, route);
        assertEquals("Jungfernstieg", text(result.mView, R.id.textView_from));
        assertEquals("Barmbek", text(result.mView, R.id.textView_to));
        // The summary text comes from the result fragment: 14 minutes, 7 stations, no transfers,
        // 7.1 km.
        assertEquals("Estimated travel time: 14 min\nStations: 7 | Transfers: 0 | Distance: 7.1 km", text(result.mView, R.id.textView_info));
        // the six stops ridden through on S1 fold into one row
        assertEquals(Arrays.asList(
                "Jungfernstieg | Start: S1 > Poppenbüttel",
                "6 Stations, 14 min",
                "Barmbek"), rows(result));
    }

    @Test
    public void routeScreenListsStartsFirstAndShowsTheButtonOnlyForTwoKnownPlaces() {
        RouteFragment route = openRouteScreen(activity);
        RecyclerView list = (RecyclerView) route.mView.findViewById(R.id.recyclerView);
        View button = route.mView.findViewById(R.id.button_route);

        // names starting with the text first, then names containing it
        route.mEditTextFrom.setText("Rath");
        AppRunner.frames(activity, 1000);
        // "Rathaus" starts with the text and so comes before "Harburg Rathaus", which only
        // contains it.
        assertEquals(Arrays.asList("Rathaus", "Harburg Rathaus"), rowNames(list));
        route.mEditTextFrom.setText("Hauptbahnhof");
        AppRunner.frames(activity, 1000);
        // With only From filled, the button stays hidden.
        assertFalse(button.isShown());

        // the same place twice and an unknown name show no route button
        route.mEditTextTo.requestFocus();
        route.mEditTextTo.setText("hauptbahnhof");
        AppRunner.frames(activity, 1000);
        // The button stays hidden for a lower-case repeat of From and for an unknown name; only
        // the distinct known "Dammtor" shows it.
        assertFalse(button.isShown());
        route.mEditTextTo.setText("Nowhere");
        AppRunner.frames(activity, 1000);
        assertFalse(button.isShown());
        route.mEditTextTo.setText("Dammtor");
        AppRunner.frames(activity, 1000);
        assertTrue(button.isShown());

        // Swap exchanges both texts, and the pair stays valid, so the button remains.
        AppRunner.tap(route.mView.findViewById(R.id.imageButton_swap));
        assertEquals("Dammtor", route.mEditTextFrom.getText().toString());
        assertEquals("Hauptbahnhof", route.mEditTextTo.getText().toString());
        assertTrue(button.isShown());

        AppRunner.tap(route.mImageViewClearFrom);
        // Clearing From empties it, gives it focus and hides the button, while To is left
        // untouched.
        AppRunner.frames(activity, 1000);
        assertEquals("", route.mEditTextFrom.getText().toString());
        assertEquals("Hauptbahnhof", route.mEditTextTo.getText().toString());
        assertTrue(route.mEditTextFrom.hasFocus());
        assertFalse(button.isShown());
        // all places are listed again
        assertTrue(list.getAdapter().getItemCount() > 100);

        route.mEditTextFrom.setText("Dammtor");
        AppRunner.frames(activity, 1000);
        assertTrue(button.isShown());
        // Clearing To likewise hides the button but leaves From untouched.
        AppRunner.tap(route.mImageViewClearTo);
        AppRunner.frames(activity, 1000);
        assertEquals("Dammtor", route.mEditTextFrom.getText().toString());
        assertEquals("", route.mEditTextTo.getText().toString());
        assertFalse(button.isShown());
    }

    @Test
    public void backFromTheResultKeepsTheChosenPlaces() {
        RouteFragment route = openRouteScreen(activity);
        plan(activity, route, "Dammtor", "Barmbek");
        // Back from the result returns to the same RouteFragment instance, whose mTextFrom and
        // mTextTo still hold the choices.
        activity.onBackPressed();
        AppRunner.frames(activity, 1000);
        assertEquals("Dammtor", route.mTextFrom);
        assertEquals("Barmbek", route.mTextTo);
        assertTrue(route.mView.findViewById(R.id.button_route).isShown());
    }

    @Test
    public void routeShownOnTheMapAndBack() {
        RouteFragment route = openRouteScreen(activity);
        RouteResultFragment result = plan(activity, route, "Dammtor", "Barmbek");
        // The show-on-map button carries the displayed Route as its tag, which gives the expected
        // values below.
        Route shown = (Route) result.mView.findViewById(R.id.imageView_showOnMap).getTag();

        AppRunner.tap(result.mView.findViewById(R.id.imageView_showOnMap));
        AppRunner.frames(activity, 1000);
        View info = activity.findViewById(R.id.view_route_info);
        assertEquals(View.VISIBLE, info.getVisibility());
        // In route mode the info bar becomes visible and the bottom navigation is made INVISIBLE,
        // not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.view_navigation).getVisibility());
        assertEquals("Dammtor", text(info, R.id.routeInfoTextViewFrom));
        assertEquals("Barmbek", text(info, R.id.routeInfoTextViewTo));
        // Distance and duration are compared with the Route's own formatting methods rather than
        // fixed strings.
        assertEquals(shown.distanceInKMOrMilesFormatted(), text(info, R.id.routeInfoTextViewDistance));
        assertEquals(shown.travelTimeInMinutesFormatted(), text(info, R.id.routeInfoTextViewDuration));

        TileView tileView = (TileView) activity.findViewById(R.id.tileview_id);
        // The start marker sits on the first node of the route and the target marker on the last.
        assertMarker(tileView, R.drawable.marker_icon_start, shown.nodes.get(0));
        assertMarker(tileView, R.drawable.marker_icon_target, shown.nodes.get(shown.nodes.size() - 1));
        // a stop marker per node, then the line through them
        ViewGroup scaling = tileView.getScalingLayout();
        // With n nodes, the scaling layout holds n children for stops plus the line at index n.
        assertEquals(shown.nodes.size() + 1, scaling.getChildCount());
        assertTrue(scaling.getChildAt(shown.nodes.size()) instanceof LineRenderingView);

        // the info bar's details button reopens the result
        AppRunner.tap(info.findViewById(R.id.routeInfoImageViewDetails));
        AppRunner.frames(activity, 1000);
        // The details button brings back the result fragment under its TAG, visible and showing
        // the same destination.
        RouteResultFragment reopened = (RouteResultFragment) activity.getSupportFragmentManager().findFragmentByTag(RouteResultFragment.TAG);
        assertNotNull(reopened);
        assertTrue(reopened.isVisible());
        assertEquals("Barmbek", text(reopened.mView, R.id.textView_to));

        // the close button returns to normal mode
        AppRunner.tap(info.findViewById(R.id.routeInfoImageViewClose));
        AppRunner.frames(activity, 1000);
        // Closing restores the navigation, removes the start marker and empties the scaling
        // layout.
        assertEquals(View.INVISIBLE, info.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_navigation).getVisibility());
        assertNull(findMarker(tileView, R.drawable.marker_icon_start));
        assertEquals(0, scaling.getChildCount());
    }

    // ----- helpers -----

    static RouteFragment openRouteScreen(MainActivity activity) {
        // Returns the fragment found under RouteFragment.TAG, which is null if the tap did not add
        // it.
        AppRunner.tap(activity.findViewById(R.id.navigation_route));
        AppRunner.frames(activity, 1000);
        return (RouteFragment) activity.getSupportFragmentManager().findFragmentByTag(RouteFragment.TAG);
    }

    static void enter(MainActivity activity, RouteFragment route, String from, String to) {
        // Each field is focused before its text is set, as a user would do it, and a single frames
        // pass at the end lets both changes settle.
        route.mEditTextFrom.requestFocus();
        route.mEditTextFrom.setText(from);
        route.mEditTextTo.requestFocus();
        route.mEditTextTo.setText(to);
        AppRunner.frames(activity, 1000);
    }

    static RouteResultFragment plan(MainActivity activity, RouteFragment route, String from, String to) {
        enter(activity, route, from, to);
        return runRoute(activity, route);
    }

    static RouteResultFragment runRoute(final MainActivity activity, RouteFragment route) {
        AppRunner.tap(route.mView.findViewById(R.id.button_route));
        // The tap alone does not show the result, so the helper waits until the fragment under
        // RouteResultFragment.TAG exists and is visible.
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment result = activity.getSupportFragmentManager().findFragmentByTag(RouteResultFragment.TAG);
                return result != null && result.isVisible();
            }
        });
        AppRunner.frames(activity, 1000);
        return (RouteResultFragment) activity.getSupportFragmentManager().findFragmentByTag(RouteResultFragment.TAG);
    }


    private static String text(View parent, int id) {
        TextView textView = (TextView) parent.findViewById(id);
        // A view that is not VISIBLE yields "", so hidden parts drop out of the strings that
        // rows() builds.
        return textView.getVisibility() == View.VISIBLE ? textView.getText().toString() : "";
    }

    private static List<String> rowNames(RecyclerView list) {
        // Reads only the rows attached as children, each tagged with its Base place, and not every
        // adapter item.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((Base) list.getChildAt(i).getTag()).name);
        }
        return names;
    }

    // each row of the result: title, folded info, action "title from > to"
    static List<String> rows(RouteResultFragment result) {
        RecyclerView list = (RecyclerView) result.mView.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        // Every adapter position is bound into a fresh holder of view type 0, so off-screen rows
        // are included. Details are appended only when their grid is visible. For example, title
        // "Jungfernstieg" with action "Start:", from "S1" and to "Poppenbüttel" gives
        // "Jungfernstieg | Start: S1 > Poppenbüttel".
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            View row = holder.itemView;
            String line = text(row, R.id.title) + text(row, R.id.titleInfo);
            if (row.findViewById(R.id.gridLayout_routeDetails).getVisibility() == View.VISIBLE) {
                line += " | " + text(row, R.id.textView_route_action) + " " + text(row, R.id.textView_route_from) + " > " + text(row, R.id.textView_route_to);
            }
            rows.add(line);
        }
        return rows;
    }

    private static void tapRow(RecyclerView list, String name) {
        // Searches only the attached rows by the tag's name and fails with an AssertionError when
        // none match.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((Base) row.getTag()).name.equals(name)) {
                tap(list, row);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    static void tap(RecyclerView list, View row) {
        // The centre of the row in the list's own coordinates is where the touch lands.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Down and up share one downTime and lie 50 ms apart, a tap rather than a long press; the
        // idle after them lets the click handler and its updates run.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppRunner.idle(1000);
    }

    private static View findMarker(TileView tileView, int icon) {
        // Finds the first marker whose imageView drawable was loaded from the given resource;
        // markers without that child or without a drawable are skipped.
        MarkerLayout markers = tileView.getMarkerLayout();
        for (int i = 0; i < markers.getChildCount(); i++) {
            View marker = markers.getChildAt(i);
            ImageView image = (ImageView) marker.findViewById(R.id.imageView);
            if (image != null && image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() == icon) {
                return marker;
            }
        }
        return null;
    }

    private static void assertMarker(TileView tileView, int icon, Node node) {
        View marker = findMarker(tileView, icon);
        assertNotNull(marker);
        // Marker layout params hold map coordinates as ints, so the node's double coordinates are
        // truncated before comparing.
        MarkerLayout.LayoutParams params = (MarkerLayout.LayoutParams) marker.getLayoutParams();
        assertEquals((int) node.mapX, params.x);
        assertEquals((int) node.mapY, params.y);
    }
}
