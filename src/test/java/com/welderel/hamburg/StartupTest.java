/*
 * Checks what a start leaves behind: the network loaded into Model, U2's stop order and end stops,
 * and the bottom bars. Two more tests cover loading when the activity is recreated before the
 * background start-up task runs, and a denied storage permission that must not be asked again on
 * resume. setUp starts an activity through AppRunner; the recreate test stops it and builds its
 * own with a paused AsyncTask executor, and tearDown stops whichever controller is held last.
 */
package com.welderel.hamburg;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.welderel.app.models.Line;
import com.welderel.app.models.LineStation;
import com.welderel.app.models.Model;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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
        // The start in setUp has already loaded the model, so the names can be looked up at once.
        Model model = Model.getInstance();
        assertNotNull(model.getStationByName("Hauptbahnhof"));
        assertNotNull(model.getStationByName("Jungfernstieg"));
        assertNotNull(model.getStationByName("Barmbek"));

        Line u2 = model.getLineByName("U2");
        List<String> names = new ArrayList<>();
        for (LineStation lineStation : u2.lineStations) {
            names.add(lineStation.station.name);
        }
        // Finds Gänsemarkt in U2 and checks it and the three stops after it, in order.
        int index = names.indexOf("Gänsemarkt");
        assertEquals(Arrays.asList("Gänsemarkt", "Jungfernstieg", "Hauptbahnhof Nord", "Berliner Tor"), names.subList(index, index + 4));
        // The first stop is flagged as the start and gives the source name; the last is flagged as
        // the end and gives the destination.
        assertTrue(u2.lineStations.get(0).isStartStation());
        assertEquals("Niendorf Nord", u2.getStationNameSource());
        assertTrue(u2.lineStations.get(names.size() - 1).isEndStation());
        assertEquals("Mümmelmannsberg", u2.getStationNameDestination());

        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_navigation).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.view_route_info).getVisibility());
    }

    @Test
    public void turningTheScreenBeforeTheLoadRanLoadsTheNetworkOnceForTheNewScreen() {
        // Stops the started activity and builds one whose AsyncTasks queue on a paused executor,
        // so the start-up work cannot run before the recreate.
        AppRunner.stop(controller);
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // the activity is made anew while its start-up task still waits to run
        controller.recreate();
        // Runs the queued work only after the recreate, then waits until the model reports that it
        // is ready.
        background.runAll();
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Model.getInstance().isReady();
            }
        });
        AppRunner.idle(1000);
        // The check is an exact stop count for U2, not merely a non-empty line, together with no
        // loading dialog left on screen.
        assertEquals(25, Model.getInstance().getLineByName("U2").lineStations.size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void storagePermissionIsNotAskedAgainWhenItsDenialResumesTheApp() {
        MainActivity activity = controller.get();
        // The first start asks for storage permission by starting the system request activity.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        controller.pause();
        // The result carries the extras of a permission request, with WRITE_EXTERNAL_STORAGE
        // marked as denied, and is delivered while the activity is paused.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_DENIED}));
        controller.resume();
        // No further started intent after resuming means the permission was not requested a second
        // time.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
