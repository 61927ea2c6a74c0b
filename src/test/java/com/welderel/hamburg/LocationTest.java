/*
 * Robolectric tests for the location button of MainActivity. They check that it first asks for
 * fine location permission and then shows the current-location marker with the map centred on it.
 * They also check that a position off the map gives a toast, and that with GPS and network both
 * off a dialog leads to the system location settings. Each test gets a fresh activity from
 * AppRunner in setUp, which tearDown stops. Before a tap, at() feeds the shadow LocationManager a
 * last known GPS fix, and marker() then searches the TileView's marker layout for the result.
 */
package com.welderel.hamburg;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.qozix.tileview.TileView;
import com.welderel.app.models.Node;
import com.welderel.app.models.Model;
import com.welderel.app.views.maps.MapMarkerIconCurrentLocationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() {
        // the current-location marker pulses forever: frames at their vsync times keep idleFor bounded
        ShadowChoreographer.setPaused(true);
        controller = AppRunner.start();
        activity = controller.get();
        // This is the Robolectric shadow of the activity's LocationManager, so tests can switch
        // providers on and off and set the last known location the app reads.
        locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    @After
    public void tearDown() {
        AppRunner.stop(controller);
    }

    @Test
    public void myLocationAsksPermissionThenShowsTheMarkerAndOffersItInTheRouteScreen() {
        // No permission is granted yet, so this tap only records a permission request, with fine
        // location first, and adds no marker.
        at(53.5516, 9.9353); // Altona
        AppRunner.tap(activity.findViewById(R.id.navigation_geo));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(marker());

        // Once both permissions are granted, the same tap reaches the location and places the
        // marker.
        grant();
        AppRunner.tap(activity.findViewById(R.id.navigation_geo));
        Node location = Model.getInstance().currentLocationNode;
        View marker = marker();
        TileView tileView = (TileView) activity.findViewById(R.id.tileview_id);
        // The delta of 2 pixels absorbs integer halving. Scroll plus half the view size is the
        // point at the view's centre, so the last two asserts mean the map is centred on the
        // location node.
        assertEquals(location.mapX, marker.getLeft() + marker.getWidth() / 2, 2);
        assertEquals(location.mapX, tileView.getScrollX() + tileView.getWidth() / 2, 2);
        assertEquals(location.mapY, tileView.getScrollY() + tileView.getHeight() / 2, 2);

        // After a location fix, the route screen fills its From field with the label "Current
        // Location".
        AppRunner.tap(activity.findViewById(R.id.navigation_route));
        assertEquals("Current Location", ((EditText) activity.findViewById(R.id.editText_from)).getText().toString());
    }

    @Test
    public void locationOffTheMapShowsAMessageAndNoProviderOpensTheGpsSettings() {
        // Granting first makes the tap reach the map-bounds check rather than the permission
        // request.
        grant();
        at(52.5200, 13.4050); // Berlin
        AppRunner.tap(activity.findViewById(R.id.navigation_geo));
        assertEquals(activity.getString(R.string.map_placeNotOnMap), ShadowToast.getTextOfLatestToast());
        assertNull(marker());

        // With both providers disabled, the next tap shows the settings dialog instead of a toast.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        AppRunner.tap(activity.findViewById(R.id.navigation_geo));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.gps_settings_title), shadowOf(dialog).getTitle().toString());
        // Clearing the queue makes getNextStartedActivity return the intent started by the
        // positive button, not one started earlier in the test.
        shadowOf(activity).clearNextStartedActivities();
        AppRunner.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    private void grant() {
        // The grant is made on the application shadow, so later permission checks by the activity
        // pass for both fine and coarse location.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private void at(double latitude, double longitude) {
        // Builds a GPS fix timestamped now, enables the GPS provider and stores the fix as its
        // last known location; the provider is re-enabled on every call.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Returns the first current-location marker among the marker layout's children, or null when
     * there is none.
     */
    private View marker() {
        TileView tileView = (TileView) activity.findViewById(R.id.tileview_id);
        for (int i = 0; i < tileView.getMarkerLayout().getChildCount(); i++) {
            if (tileView.getMarkerLayout().getChildAt(i) instanceof MapMarkerIconCurrentLocationView) {
                return tileView.getMarkerLayout().getChildAt(i);
            }
        }
        return null;
    }
}
