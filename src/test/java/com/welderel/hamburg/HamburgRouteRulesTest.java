/*
 * Checks the Hamburg rules of route finding and how a route result is shown. Most tests compare a
 * HamburgRouteOperation with a subclass that overrides a single rule, such as the transfer penalty
 * or the slow-down factor, so any difference comes from that rule alone. stops() turns a route
 * into a readable string of "line station" items, with "(walk)" on each stop left on foot. The
 * last tests go through the route screen: they plan trips from and to favourite places, check the
 * folded result rows and the info text, and expect a toast when no route can be shown.
 */
package com.welderel.hamburg;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.welderel.app.fragments.RouteFragment;
import com.welderel.app.fragments.RouteResultFragment;
import com.welderel.app.models.GeoObject;
import com.welderel.app.models.LineStation;
import com.welderel.app.models.Model;
import com.welderel.app.models.Node;
import com.welderel.app.models.Place;
import com.welderel.app.models.Route;
import com.welderel.app.models.Station;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HamburgRouteRulesTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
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
    public void neverRidesS11OrS2() {
        // S11 or S2 would be the direct ride on each of these
        String[][] trips = {{"Bergedorf", "Altona"}, {"Altona", "Dammtor"}, {"Blankenese", "Sternschanze/Messe"}, {"Holstenstraße", "Barmbek"}};
        for (String[] trip : trips) {
            for (Node node : route(trip[0], trip[1]).nodes) {
                // Each node in a found route is cast to LineStation, so a route must hold only
                // line stations.
                String line = ((LineStation) node).line.name;
                assertFalse(trip[0] + " - " + trip[1] + " rides " + line, line.equals("S11") || line.equals("S2"));
            }
        }
        // Without those lines, Bergedorf to Altona rides S21 to Hauptbahnhof and changes there to
        // S3.
        assertEquals("S21 Bergedorf, S21 Nettelnburg, S21 Allermöhe, S21 Mittlerer Landweg, S21 Billwerder-Moorfleet, S21 Tiefstack, "
                + "S21 Rothenburgsort, S21 Berliner Tor, S21 Hauptbahnhof, S3 Jungfernstieg, S3 Stadthausbrücke, S3 Landungsbrücken, "
                + "S3 Reeperbahn, S3 Königstraße, S3 Altona", stops(route("Bergedorf", "Altona")));
    }

    @Test
    public void walkingConnectionsAreUsedWhereTheyAreShorter() {
        // Barmbek and Saarlandstraße on U3
        assertEquals("U3 Saarlandstraße, U3 Barmbek, U3 Habichtstraße", stops(route("Saarlandstraße", "Habichtstraße")));
        assertEquals("U3 Saarlandstraße, U3 Barmbek, U3 Dehnhaide", stops(route("Saarlandstraße", "Dehnhaide")));
        // Hauptbahnhof with Hauptbahnhof Nord and Süd, Dammtor with Stephansplatz, Jungfernstieg with Rathaus
        assertEquals("U2 Hauptbahnhof Nord (walk), S3 Hauptbahnhof, S3 Hammerbrook/City Süd, S3 Elbbrücken, S3 Veddel, S3 Wilhelmsburg, S3 Harburg",
                stops(route("Hauptbahnhof Nord", "Harburg")));
        assertEquals("U1 Hauptbahnhof Süd (walk), S21 Hauptbahnhof, S21 Dammtor", stops(route("Hauptbahnhof Süd", "Dammtor")));
        assertEquals("U1 Stephansplatz (walk), S21 Dammtor, S21 Sternschanze/Messe", stops(route("Stephansplatz", "Sternschanze/Messe")));
        assertEquals("S21 Dammtor (walk), U1 Stephansplatz, U1 Hallerstraße", stops(route("Dammtor", "Hallerstraße")));
        assertEquals("U3 Rathaus (walk), S3 Jungfernstieg, S3 Stadthausbrücke", stops(route("Rathaus", "Stadthausbrücke")));
        // riding stays where it is shorter
        assertEquals("U2 Hauptbahnhof Nord, U2 Jungfernstieg, U1 Meßberg", stops(route("Hauptbahnhof Nord", "Meßberg")));
    }

    @Test
    public void transferInvolvingDeutscheBahnCostsTwiceThePenalty() {
        // Rahlstedt is served by Deutsche Bahn only: change to S1 at Hasselbrook
        Node from = model.getNodeByName("Rahlstedt");
        Node to = model.getNodeByName("Barmbek");
        Route hamburg = new HamburgRouteOperation(activity).findRoute(from, to);
        assertEquals("Deutsche Bahn Rahlstedt, Deutsche Bahn Wandsbek, Deutsche Bahn Hasselbrook, S1 Wandsbeker Chaussee, S1 Friedrichsberg, S1 Barmbek", stops(hamburg));
        // The single-penalty variant finds the same stops, so only the cost of the one change
        // differs.
        Route singlePenalty = singlePenalty().findRoute(from, to);
        assertEquals(stops(hamburg), stops(singlePenalty));
        // The route has one transfer, so the 7 min gap between the doubled and the single penalty
        // is one extra penalty.
        assertEquals(7, hamburg.travelTimeInMinutes - singlePenalty.travelTimeInMinutes, 0.001);

        // a transfer between Hochbahn and S-Bahn costs the plain penalty
        Route plain = new HamburgRouteOperation(activity).findRoute(model.getNodeByName("Mundsburg"), model.getNodeByName("Landwehr"));
        Route same = singlePenalty().findRoute(model.getNodeByName("Mundsburg"), model.getNodeByName("Landwehr"));
        assertEquals(1, plain.numberOfTransfers());
        assertEquals(same.travelTimeInMinutes, plain.travelTimeInMinutes, 0.001);
    }

    @Test
    public void slowDownFactorsLengthenTravelTime() {
        // Each trip is paired with the factor expected for its stretch. Wellingsbüttel to
        // Poppenbüttel is 1.0, a stretch with no slowdown.
        String[][] trips = {{"Dehnhaide", "Saarlandstraße"}, {"Kaltenkirchen", "Eidelstedt"}, {"Landwehr", "Friedrichsberg"}, {"Wellingsbüttel", "Poppenbüttel"}};
        double[] factors = {2.1, 1.27, 1.8, 1.0};
        for (int i = 0; i < trips.length; i++) {
            Node from = model.getNodeByName(trips[i][0]);
            Node to = model.getNodeByName(trips[i][1]);
            Route hamburg = new HamburgRouteOperation(activity).findRoute(from, to);
            // This variant drops every slow-down factor, so the ratio of the two travel times
            // shows the factor.
            Route unslowed = new HamburgRouteOperation(activity) {
                @Override
                protected double SlowDownFactorBetweenStations(LineStation ls, LineStation ls2) {
                    return 1;
                }
            }.findRoute(from, to);
            // The stops must match, so the factor lengthens the time without changing the path.
            assertEquals(stops(unslowed), stops(hamburg));
            // The ratio equals the factor only because each of these trips has no transfer and one
            // factor on every leg. For example, 40 min against about 31.5 min gives 1.27.
            assertEquals(trips[i][0], factors[i], hamburg.travelTimeInMinutes / unslowed.travelTimeInMinutes, 0.001);
        }
    }

    @Test
    public void resultFoldsStopsOnOneLineAndNamesChangesAndWalks() {
        RouteFragment route = RoutePlanningTest.openRouteScreen(activity);
        // the folded row takes the minutes of the whole run on its line
        RouteResultFragment result = RoutePlanningTest.plan(activity, route, "Kaltenkirchen", "Eidelstedt");
        // The stops on one line fold into a single row with their count and minutes.
        // Kaltenkirchen, 13 folded stations and Eidelstedt make the 14 stations in the info text.
        assertEquals(Arrays.asList("Kaltenkirchen | Start: A1 > Eidelstedt", "13 Stations, 40 min", "Eidelstedt"), RoutePlanningTest.rows(result));
        assertEquals("Estimated travel time: 40 min\nStations: 14 | Transfers: 0 | Distance: 29.4 km",
                ((TextView) result.mView.findViewById(R.id.textView_info)).getText().toString());
        // Back returns to the route screen, and the frames let the panel settle before the next
        // plan.
        activity.onBackPressed();
        AppRunner.frames(activity, 1000);
        result = RoutePlanningTest.plan(activity, route, "Jungfernstieg", "Mönckebergstraße");
        // A change at Hauptbahnhof Süd starts a new row that names the new line and its direction.
        // Meßberg and Steinstraße fold into "2 Stations, 3 min".
        assertEquals(Arrays.asList(
                "Jungfernstieg | Start: U1 > Großhansdorf",
                "2 Stations, 3 min",
                "Hauptbahnhof Süd | Take: Barmbek - Ring - Wandsbek-Gartenstadt > Saarlandstraße",
                "Mönckebergstraße"), RoutePlanningTest.rows(result));
        // tapping the folded row shows every stop
        RecyclerView list = (RecyclerView) result.mView.findViewById(R.id.recyclerView);
        // Tapping the folded row opens it into one row per stop.
        RoutePlanningTest.tap(list, list.getChildAt(1));
        assertEquals(Arrays.asList(
                "Jungfernstieg | Start: U1 > Großhansdorf",
                "Meßberg",
                "Steinstraße",
                "Hauptbahnhof Süd | Take: Barmbek - Ring - Wandsbek-Gartenstadt > Saarlandstraße",
                "Mönckebergstraße"), RoutePlanningTest.rows(result));
        // the details button folds them again
        AppRunner.tap(result.mView.findViewById(R.id.imageView_details));
        // The details button folds the stops again, back to 4 rows.
        assertEquals(4, RoutePlanningTest.rows(result).size());

        activity.onBackPressed();
        AppRunner.frames(activity, 1000);
        result = RoutePlanningTest.plan(activity, route, "Stephansplatz", "Sternschanze/Messe");
        // A walk at the start is named in the first row with its distance and target. The stations
        // that follow are listed one per row.
        assertEquals(Arrays.asList(
                "Stephansplatz | Walk: Walk 57 m > Dammtor",
                "Dammtor",
                "Sternschanze/Messe"), RoutePlanningTest.rows(result));
    }

    @Test
    public void routeFromAFavouritePlaceWalksToNearbyStationsFirst() {
        // a favourite at the Alster, some 300 m from Jungfernstieg
        model.addPlace(new Node(new GeoObject(53.5553, 9.9950, 0, 0), "Alster"));
        // The place added first is the only favourite, so it is at index 0.
        Place alster = model.getAllFavourites().get(0);
        RouteFragment route = RoutePlanningTest.openRouteScreen(activity);
        RouteResultFragment result = RoutePlanningTest.plan(activity, route, "Alster", "Barmbek");
        // The result keeps its Route as the tag of the show-on-map button, and the test reads the
        // route from there.
        Route found = (Route) result.mView.findViewById(R.id.imageView_showOnMap).getTag();
        assertSame(alster, found.nodes.get(0));
        // The place itself is the route's first node, flagged to be left on foot to the first
        // station.
        assertTrue(found.nodes.get(0).needToWalk);
        LineStation first = (LineStation) found.nodes.get(1);
        // The first station must lie within 2500 of the place, as measured by
        // GeoDistanceBetweenNodes.
        assertTrue(Node.GeoDistanceBetweenNodes(alster, first) < 2500);
        assertEquals("Alster", RoutePlanningTest.rows(result).get(0).split(" \\| ")[0]);
    }

    @Test
    public void routeToAPlaceKeepsTheFastestOfItsNearbyStationsWithItsMinutes() {
        // of the stations near this place, Deutsche Bahn's Wandsbek is a dead end from Jungfernstieg
        Station strassburger = model.getStationByName("Straßburger Straße");
        // 0.003 degrees of latitude is about 330 m north of Straßburger Straße.
        model.addPlace(new Node(new GeoObject(strassburger.latitude + 0.003, strassburger.longitude, 0, 0), "Wandsbek park"));
        // here the fastest station is searched first and two more after it
        Station bahrenfeld = model.getStationByName("Bahrenfeld");
        model.addPlace(new Node(new GeoObject(bahrenfeld.latitude + 0.003, bahrenfeld.longitude, 0, 0), "Bahrenfeld park"));
        RouteFragment route = RoutePlanningTest.openRouteScreen(activity);

        RouteResultFragment result = RoutePlanningTest.plan(activity, route, "Jungfernstieg", "Wandsbek park");
        // The route ends at Straßburger Straße and then the place. The nearby station that is a
        // dead end from Jungfernstieg is not used.
        assertEquals(Arrays.asList("Jungfernstieg | Start: U1 > Großhansdorf", "9 Stations, 12 min", "Straßburger Straße", "Wandsbek park"),
                RoutePlanningTest.rows(result));
        activity.onBackPressed();
        AppRunner.frames(activity, 1000);
        result = RoutePlanningTest.plan(activity, route, "Jungfernstieg", "Bahrenfeld park");
        // Even though more stations are searched after the fastest one, Bahrenfeld is kept,
        // together with its minutes.
        assertEquals(Arrays.asList("Jungfernstieg | Start: S1 > Wedel", "5 Stations, 10 min", "Bahrenfeld", "Bahrenfeld park"),
                RoutePlanningTest.rows(result));
    }

    @Test
    public void routeErrorsEndInAToast() {
        // a favourite at the very spot of Jungfernstieg: source and destination are equal
        Node jungfernstieg = model.getNodeByName("Jungfernstieg");
        // A place built from the station node lies on the very spot of Jungfernstieg, so start and
        // destination count as equal.
        model.addPlace(new Node(jungfernstieg, "Meeting point"));
        // a favourite in the Vierlande marshes, far from any station
        model.addPlace(new Node(new GeoObject(53.4200, 10.2000, 0, 0), "Marsh"));
        RouteFragment route = RoutePlanningTest.openRouteScreen(activity);

        assertEquals(activity.getString(R.string.routeOperation_sourceAndDestinationAreEqual), toastFor(route, "Meeting point", "Jungfernstieg"));
        assertEquals(activity.getString(R.string.routeOperation_routeCouldNotBeFound), toastFor(route, "Jungfernstieg", "Marsh"));
        // Neither error adds a result screen.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(RouteResultFragment.TAG));
    }

    // ----- helpers -----

    private Route route(String from, String to) {
        return new HamburgRouteOperation(activity).findRoute(model.getNodeByName(from), model.getNodeByName(to));
    }

    private HamburgRouteOperation singlePenalty() {
        // Charges the plain penalty on every change, so it serves as the baseline for the doubled
        // rule.
        return new HamburgRouteOperation(activity) {
            @Override
            protected double TransferPenaltyBetweenStations(LineStation ls1, LineStation ls2) {
                return TransferPenaltyMinutes();
            }
        };
    }

    /**
     * Renders each node as line name and station name, with " (walk)" added when needToWalk is
     * set.
     */
    private static String stops(Route route) {
        List<String> stops = new ArrayList<>();
        for (Node node : route.nodes) {
            LineStation lineStation = (LineStation) node;
            stops.add(lineStation.line.name + " " + lineStation.station.name + (node.needToWalk ? " (walk)" : ""));
        }
        return String.join(", ", stops);
    }

    private String toastFor(RouteFragment route, String from, String to) {
        // The toast is cleared first, so a toast left by an earlier call cannot pass for this one.
        ShadowToast.reset();
        RoutePlanningTest.enter(activity, route, from, to);
        assertTrue(route.mView.findViewById(R.id.button_route).isShown());
        AppRunner.tap(route.mView.findViewById(R.id.button_route));
        // The toast appears only once route finding is done, so the looper is run until one shows.
        // waitUntil gives up after 60 s.
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }
}
