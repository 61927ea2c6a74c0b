/*
 * Checks how the back press, the hardware back key and the panel's close button unwind the app.
 * Each test first opens the stations screen and then the lines screen over it, which leaves two
 * back-stack entries and the sliding panel shown. A back press leaves line mode before anything
 * else. Each further back pops one panel screen, and the last one also slides the panel away. The
 * close button removes all entries at once.
 */
package com.welderel.hamburg;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackNavigationTest {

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
    public void backLeavesLineMode() {
        openStationsAndLines();
        // Selecting the first line and then its show-route button enters line mode. Line info is
        // then shown and the bottom navigation is hidden.
        View lines = activity.getSupportFragmentManager().findFragmentByTag("TAG_SEARCH_LINES").getView();
        tapRow((RecyclerView) lines.findViewById(R.id.recyclerView), 0);
        AppRunner.tap(activity.findViewById(R.id.imageView_show_route));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_line_info).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.view_navigation).getVisibility());

        // In line mode, back only swaps those two views back; the test does not check the back
        // stack here.
        activity.onBackPressed();
        AppRunner.idle(1000);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.view_line_info).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_navigation).getVisibility());
    }

    @Test
    public void backPopsThePanelScreensOneByOneThenHidesThePanel() {
        openStationsAndLines();

        // Back pops only the lines screen, leaving stations visible and the panel still up. Frames
        // are drawn so the panel's animation settles before the checks.
        activity.onBackPressed();
        AppRunner.frames(activity, 1000);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("TAG_SEARCH_STATIONS").isVisible());
        assertTrue(panelShown());

        // the hardware back key does the same
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppRunner.frames(activity, 1000);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(panelShown());
    }

    @Test
    public void closeButtonHidesThePanelAndClearsItsScreens() {
        openStationsAndLines();

        // The close button clears both entries in one tap, not one per press.
        AppRunner.tap(activity.findViewById(R.id.vtdImageViewClose));
        AppRunner.frames(activity, 1000);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(panelShown());
    }

    private void openStationsAndLines() {
        AppRunner.tap(activity.findViewById(R.id.navigation_stations));
        AppRunner.tap(activity.findViewById(R.id.vsnButtonLines));
        AppRunner.frames(activity, 1000);
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(panelShown());
    }

    /**
     * Sends a touch down and up at the row's centre, 50 ms apart, so the list's own touch handling
     * sees a tap. Row left and top are already in the list's coordinates. findViewByPosition gives
     * null for a row that is not laid out, so the row must be on screen.
     */
    private static void tapRow(RecyclerView recyclerView, int position) {
        View row = recyclerView.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppRunner.idle(1000);
    }

    // the panel is on screen when its container lies above the bottom of the sliding layout
    private boolean panelShown() {
        View container = activity.findViewById(R.id.sliding_container);
        // A hidden panel is moved down to the bottom of the layout. With a layout 1000 px tall, a
        // top of 1000 means hidden and a top of 400 means shown.
        return container.getVisibility() == View.VISIBLE && container.getTop() < activity.findViewById(R.id.sliding_layout).getHeight();
    }
}
