/*
 * Holds one process-wide instance of the in-memory transit map: geo objects, nodes, companies,
 * stations, lines, saved favourite places, extra route bend points and the user's current
 * location. Callers get it through getInstance and give it a Context with setContext before
 * calling loadData or saveData. They also fill the public lists. Lookups then search those lists
 * by name, by identity or by distance, and two caches remember the lines for each station and the
 * station for each queried name. Route and line drawing turn node sequences into map points,
 * inserting stored bend points between stations, and getPathFromPoints turns those points into a
 * drawable Path. Favourites persist as JSON strings in the default shared preferences, and
 * mapCoordinateForGeoLocation places a latitude and longitude on the map by scaling against nearby
 * stations.
 */
package com.welderel.app.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Path;
import android.graphics.PointF;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welderel.app.R;
import com.welderel.app.helpers.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Model {

    /**
     * Set from outside through setReady; this class only reports it back through isReady.
     */
    private boolean mReady;
    /**
     * loadData and saveData dereference this field directly, so setContext must run first; once
     * the weakly held Context is collected, both methods do nothing.
     */
    private WeakReference<Context> mContext;

    // singleton impl
    private static volatile Model instance;

    /**
     * Double-checked locking: the volatile field and the second null check inside the lock make
     * concurrent first calls build a single Model.
     */
    public static Model getInstance() {
        if (instance == null) {
            synchronized (Model.class) {
                if (instance == null) {
                    instance = new Model();
                }
            }
        }
        return instance;
    }

    public void setContext(Context context) {
        mContext = new WeakReference<Context>(context);
    }

    public void setReady(boolean ready) {
        mReady = ready;
    }

    public boolean isReady() {
        return mReady;
    }

    /**
     * Drops the static instance, so the next getInstance builds a fresh Model with empty lists and
     * caches; code still holding the old reference keeps using that object, whose context is now
     * null.
     */
    public void destroy() {
        mContext = null;
        instance = null;
    }

    // Model description
    public Node currentLocationNode = null;

    public int mapSizeX = 0;
    public int mapSizeY = 0;

    public double originalMapWidth = 0.0f;

    /**
     * Exactly (0, 0) counts as no fix yet. The min/max pairs make the check independent of which
     * corner holds the larger value: with NW longitude 10 and SE longitude 12, any longitude from
     * 10 to 12 inclusive passes. With the default all-zero bounds only (0, 0) would pass, and that
     * is already rejected, so nothing is valid until setBounds runs.
     */
    public boolean CurrentLocationValid() {
        if (currentLocationNode == null) { return false; }

        double lng = currentLocationNode.longitude;
        double lat = currentLocationNode.latitude;
        if (lng == 0.0 && lat == 0.0) { return false; }

        double maxLongitude = NORTH_WEST_LONGITUDE > SOUTH_EAST_LONGITUDE ? NORTH_WEST_LONGITUDE : SOUTH_EAST_LONGITUDE;
        double minLongitude = NORTH_WEST_LONGITUDE < SOUTH_EAST_LONGITUDE ? NORTH_WEST_LONGITUDE : SOUTH_EAST_LONGITUDE;

        double minLatitude = NORTH_WEST_LATITUDE < SOUTH_EAST_LATITUDE ? NORTH_WEST_LATITUDE : SOUTH_EAST_LATITUDE;
        double maxLatitude = NORTH_WEST_LATITUDE > SOUTH_EAST_LATITUDE ? NORTH_WEST_LATITUDE : SOUTH_EAST_LATITUDE;

        return lng <= maxLongitude && lng >= minLongitude && lat >= minLatitude && lat <= maxLatitude;
    }

    public void setOriginalMapSize(int x, int y) {
        mapSizeX = x;
        mapSizeY = y;
    }

    /**
     * Only stores the value; nothing in this class reads originalMapWidth.
     */
    public void setCustomMapFactor(double xwidth) {
        originalMapWidth = xwidth;
    }

    public int getOriginalMapSizeX () {
        return  mapSizeX;
    }

    public int getOriginalMapSizeY () {
        return  mapSizeY;
    }

    /**
     * Corner coordinates written by setBounds and read by CurrentLocationValid.
     */
    public double NORTH_WEST_LONGITUDE = 0;
    public double NORTH_WEST_LATITUDE = 0;

    public double SOUTH_EAST_LONGITUDE = 0;
    public double SOUTH_EAST_LATITUDE = 0;

    public void setBounds(double NWLong, double NWLat, double SELong, double SELat) {
        NORTH_WEST_LONGITUDE = NWLong;
        NORTH_WEST_LATITUDE = NWLat;

        SOUTH_EAST_LONGITUDE = SELong;
        SOUTH_EAST_LATITUDE = SELat;
    }

    public ArrayList<GeoObject> geos = new ArrayList<GeoObject>();

    public ArrayList<Node> nodes = new ArrayList<Node>();

    public ArrayList<Company> companies = new ArrayList<Company>();

    public ArrayList<Station> stations = new ArrayList<Station>();

    public ArrayList<Line> lines = new ArrayList<Line>();

    public ArrayList<Place> places = new ArrayList<Place>();

    public ArrayList<Place> myplaces = new ArrayList<Place>();

    /**
     * Keys have the form "stationName;stationName" and values are the bend points drawn between
     * those two stations, read through getAdditionalRoutesBetweenStations.
     */
    public HashMap<String, ArrayList<PointF>> additionalRoutePointMap;

    /**
     * Filled lazily by getLinesForStation and getStationByName; nothing here clears them, so
     * entries last until destroy drops the whole Model.
     */
    private HashMap<Station, ArrayList<Line>> cacheLinesForStation = new HashMap<Station, ArrayList<Line>>();
    private HashMap<String, Station> cacheStationsByName = new HashMap<String, Station>();

    private Model() {
        // The current location starts as a Place built from zero geo and map coordinates, with a
        // fixed English name that loadData replaces with the localized string resource.
        currentLocationNode = new Place(new Node(new GeoObject(0, 0, 0, 0)), "Current Location");

        additionalRoutePointMap = new HashMap<String, ArrayList<PointF>>();
    }

    // Loading Data
    public void loadData() {
        if (mContext.get() != null) {
            currentLocationNode.name = mContext.get().getResources().getString(R.string.map_currentLocation);

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext.get());
            Set<String> placesSet = sharedPrefs.getStringSet("places", null);

            // On first run the show-places-on-map setting is written as true, so later reads find
            // an explicit value.
            if (!sharedPrefs.contains(Constants.KEY_SETTINGS_MAP_SHOW_PLACES_ON_MAP)) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean(Constants.KEY_SETTINGS_MAP_SHOW_PLACES_ON_MAP, true);
                editor.apply();
            }

            // Parsed places are appended without emptying places first, so each call adds the
            // stored set again; entries that fail Place.valid() are skipped.
            if (placesSet != null) {
                for (String jsonStr : placesSet) {
                    Place place = new Place(jsonStr);
                    if (place != null && place.valid()) {
                        places.add(place);
                    }
                }
            }
        }
    }

    /**
     * Each favourite becomes a JSON string, and the HashSet keeps one copy of identical strings.
     * commit writes synchronously on the calling thread, unlike apply in loadData.
     */
    public void saveData() {
        if (mContext.get() != null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext.get());

            ArrayList<String> jsonStrings = new ArrayList<String>();
            for (Place place : places) {
                jsonStrings.add(place.toJSONObject().toString());
            }

            Set<String> placesSet = new HashSet<String>(jsonStrings);

            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putStringSet("places", placesSet);
            editor.commit();
        }
    }

    // All Line Stations
    public ArrayList<LineStation> getAllLineStations() {
        // Concatenates each line's stations in line order, so a station served by several lines
        // appears once per line.
        ArrayList<LineStation> allLineStations = new ArrayList<LineStation>();
        for (Line line : lines) {
            allLineStations.addAll(line.lineStations);
        }

        return allLineStations;
    }

    // Geos
    public GeoObject getGeoObjectByCoords(double lat, double lng, double mapX, double mapY) {
        // Uses exact double equality on all four coordinates; the first match in list order wins,
        // and null means no match.
        for (GeoObject geo : geos) {
            if (geo.latitude == lat  && geo.longitude == lng && geo.mapX == mapX && geo.mapY == mapY) {
                return geo;
            }
        }

        return null;
    }

    // Nodes
    public Node getNodeByName(String name) {
        // Matching ignores case and follows a fixed precedence: current location, myplaces,
        // places, then stations. The first hit wins, so a place named like a station shadows that
        // station.
        if (currentLocationNode.name.toLowerCase().equals(name.toLowerCase())) {
            return currentLocationNode;
        }

        for (Place place : myplaces) {
            if (place.name.toLowerCase().equals(name.toLowerCase())) {
                return place;
            }
        }

        for (Place place : places) {
            if (place.name.toLowerCase().equals(name.toLowerCase())) {
                return place;
            }
        }

        for (Station station : stations) {
            if (station.name.toLowerCase().equals(name.toLowerCase())) {
                return station;
            }
        }

        return null;
    }

    // All Nodes
    public ArrayList<Node> getAllNodes() {
        // Built fresh on every call, in the order stations, line stations, favourites, my places,
        // then the current location only when CurrentLocationValid(); the same object can appear
        // more than once.
        ArrayList<Node> allNodes = new ArrayList<Node>();

        allNodes.addAll(getAllStations());
        allNodes.addAll(getAllLineStations());
        allNodes.addAll(getAllFavourites());
        allNodes.addAll(getAllMyPlaces());

        if (CurrentLocationValid()) {
            allNodes.add(currentLocationNode);
        }

        return allNodes;
    }

    public Node getNearestNodeWithMapCoordinates(int mapX, int mapY) {
        // A throwaway node at the touch position with zero geo coordinates, used only for
        // map-distance comparison.
        GeoObject geo = new GeoObject(0, 0, mapX, mapY);
        Node touchNode = new Node(geo, "TouchNode");

        double distance = -1;
        Node nearestNode = null;
        for (Node node : getAllNodes()) {
            double nodeDistance = Node.MapDistanceBetweenNodes(touchNode, node);
            // Nodes farther than 1000 from the touch point are ignored, so null means nothing was
            // in range; distance -1 marks no candidate yet, and on a tie the earlier node is kept.
            if (nodeDistance <= 1000) {
                if (distance < 0 || distance > nodeDistance) {
                    distance = nodeDistance;
                    nearestNode = node;
                }
            }
        }

        return nearestNode;
    }

    // Routes
    public ArrayList<PointF> getPointsForNodes(ArrayList<Node> routeNodes) {
        // Builds a polyline through consecutive nodes, for example A, B, C yields A, bends(A,B),
        // B, bends(B,C), C; bends are added only where both ends are line stations. Fewer than two
        // nodes give an empty list.
        ArrayList<PointF> points = new ArrayList<PointF>();

        if (routeNodes.size() < 2) {
            return points;
        }

        Model model = getInstance();

        for (int i = 1; i < routeNodes.size(); ++i) {
            Node firstNode = routeNodes.get(i-1);
            Node secondNode = routeNodes.get(i);

            float firstX = (float)firstNode.mapX;
            float firstY = (float)firstNode.mapY;

            float secondX = (float)secondNode.mapX;
            float secondY = (float)secondNode.mapY;

            if (i == 1) {
                points.add(new PointF(firstX, firstY));
            }

            // Compares exact classes, so only plain LineStation objects get bend points; a
            // subclass or any other node type is joined by a straight segment.
            boolean firstIsLineStation = (firstNode.getClass() == LineStation.class);
            boolean secondIsLineStation = (secondNode.getClass() == LineStation.class);

            if (firstIsLineStation && secondIsLineStation) {
                LineStation lineStation1 = (LineStation) firstNode;
                LineStation lineStation2 = (LineStation) secondNode;

                // The stations of the two line stations pick the stored bend list, and
                // getAdditionalRoutesBetweenStations handles the direction.
                ArrayList<PointF> additionalPoints = model.getAdditionalRoutesBetweenStations(lineStation1.station, lineStation2.station);

                for (PointF point : additionalPoints) {
                    points.add(new PointF(point.x, point.y));
                }
            }

            points.add(new PointF(secondX, secondY));
        }

        return points;
    }

    // Companies
    public Company getCompanyByName(String name) {
        for (Company company : companies) {
            if (company.name.equalsIgnoreCase(name)) {
                return company;
            }
        }

        return null;
    }

    // All Lines
    public ArrayList<Line> getAllLines() {
        // Returns a new list holding the same Line objects, so callers can reorder or remove
        // entries without touching the model, unlike getAllStations.
        ArrayList<Line> lines = new ArrayList<Line>();
        for (Line line : this.lines) {
            lines.add(line);
        }

        return lines;
    }

    public Line getLineByIndex(int lineIndex) {
        for (Line line : lines) {
            if (line.lineIndex == lineIndex) {
                return line;
            }
        }

        return null;
    }

    public Line getLineByName(String name) {
        for (Line line : lines) {
            // Case-sensitive, unlike getCompanyByName and getStationByName.
            if (line.name.equals(name)) {
                return line;
            }
        }

        return null;
    }

    /**
     * Produces the same polyline as getPointsForNodes but always inserts bend points, since every
     * pair here is a LineStation. Coordinates come from each LineStation's station.
     */
    public ArrayList<PointF> getPointsForLine(Line line) {
        ArrayList<PointF> points = new ArrayList<PointF>();

        if (line.lineStations.size() < 2) {
            return points;
        }

        Model model = getInstance();

        for (int i = 1; i < line.lineStations.size(); ++i) {
            LineStation firstLineStation = line.lineStations.get(i-1);
            LineStation secondLineStation = line.lineStations.get(i);

            float firstX = (float)firstLineStation.station.mapX;
            float firstY = (float)firstLineStation.station.mapY;

            float secondX = (float)secondLineStation.station.mapX;
            float secondY = (float)secondLineStation.station.mapY;

            if (i == 1) {
                points.add(new PointF(firstX, firstY));
            }

            ArrayList<PointF> additionalPoints = model.getAdditionalRoutesBetweenStations(firstLineStation.station, secondLineStation.station);

            for (PointF point : additionalPoints) {
                points.add(new PointF(point.x, point.y));
            }

            points.add(new PointF(secondX, secondY));
        }

        return points;
    }

    public Path getPathFromPoints(ArrayList<PointF> points) {
        Path path = new Path();

        // Zero or one point cannot form a segment and gives an empty Path; otherwise the first
        // point is a moveTo and each later point a lineTo.
        if (points.size() < 2) {
            return path;
        }

        boolean firstPass = true;

        for (PointF point : points) {
            if (firstPass) {
                Log.d("PATH", point.toString());
                path.moveTo(point.x, point.y);
                firstPass = false;
            } else {
                Log.d("PATH", point.toString());
                path.lineTo(point.x, point.y);
            }
        }

        return path;
    }

    // Stations
    public Station getStation(Node node) {
        // Returns the first station in list order whose geo distance to node is under 1, not
        // necessarily the closest one.
        for (Station station : stations) {
            double distance = Node.GeoDistanceBetweenNodes(node, station);
            if (distance < 1) {
                return station;
            }
        }

        return null;
    }

    public Station getStationByName(String name) {
        // The cache key is the query string as given while matching ignores case, so "Foo" and
        // "foo" get separate entries for one station; misses are not cached and rescan each time.
        Station station = cacheStationsByName.get(name);
        if (station != null) {
            return station;
        }

        for (Station s : stations) {
            if (s.name.equalsIgnoreCase(name)) {
                cacheStationsByName.put(name, s);
                return s;
            }
        }

        return null;
    }

    /**
     * Unlike getNearestNodeWithMapCoordinates there is no distance cutoff; null comes back only
     * when there are no line stations.
     */
    public LineStation getNearestLineStationWithMapCoordinates(int mapX, int mapY) {
        GeoObject geo = new GeoObject(0, 0, mapX, mapY);
        Node touchNode = new Node(geo, "TouchNode");

        double distance = -1;
        LineStation nearestNode = null;
        for (LineStation node : getAllLineStations()) {
            double nodeDistance = Node.MapDistanceBetweenNodes(touchNode, node);

            if (distance < 0 || distance > nodeDistance) {
                distance = nodeDistance;
                nearestNode = node;
            }
        }

        return nearestNode;
    }

    /**
     * Compares geo distance rather than map distance, keeping the earlier station on ties; null
     * comes back only when no line station exists.
     */
    public LineStation getNearestLineStation(Node node) {
        double distance = -1;
        LineStation nearestNode = null;
        for (LineStation station : getAllLineStations()) {
            double nodeDistance = Node.GeoDistanceBetweenNodes(node, station);
            if (distance < 0 || distance > nodeDistance) {
                distance = nodeDistance;
                nearestNode = station;
            }
        }

        return nearestNode;
    }

    /**
     * Returns every station, not just nearby ones, sorted ascending by geo distance to geo. The
     * list is copied first so sorting leaves stations untouched, and each comparison recomputes
     * both distances.
     */
    public ArrayList<Station> getNearbyStationsWithMapCoordinates(GeoObject geo) {
        ArrayList<Station> stationsCopy = new ArrayList<Station>();

        final Node node = new Node(geo, "TouchNode");
        stationsCopy.addAll(getAllStations());

        Collections.sort(stationsCopy, new Comparator<Station>() {
            @Override
            public int compare(Station station, Station station2) {
                double s1Distance = Node.GeoDistanceBetweenNodes(station, node);
                double s2Distance = Node.GeoDistanceBetweenNodes(station2, node);

                if (s1Distance == s2Distance) {
                    return 0;
                } else {
                    return s1Distance > s2Distance ? 1 : -1;
                }
            }
        });

        return stationsCopy;
    }

    /**
     * Line-station twin of getNearbyStationsWithMapCoordinates: all line stations, copied, then
     * sorted nearest first by geo distance.
     */
    public ArrayList<LineStation> getNearbyLineStationsWithMapCoordinates(GeoObject geo) {
        ArrayList<LineStation> stationsCopy = new ArrayList<LineStation>();

        final Node node = new Node(geo, "TouchNode");
        stationsCopy.addAll(getAllLineStations());

        Collections.sort(stationsCopy, new Comparator<LineStation>() {
            @Override
            public int compare(LineStation station, LineStation station2) {
                double s1Distance = Node.GeoDistanceBetweenNodes(station, node);
                double s2Distance = Node.GeoDistanceBetweenNodes(station2, node);

                if (s1Distance == s2Distance) {
                    return 0;
                } else {
                    return s1Distance > s2Distance ? 1 : -1;
                }
            }
        });

        return  stationsCopy;
    }

    // All Stations
    public ArrayList<Station> getAllStations() {
        // Returns the live list, so changes made by the caller change the model.
        return stations;
    }

    public ArrayList<Line> getLinesForStation(Station station) {
        // Results, including empty lists, are cached per station object, so a station already
        // queried does not see later changes to lines.
        ArrayList<Line> cachedLines = cacheLinesForStation.get(station);
        if (cachedLines != null) {
            return cachedLines;
        }

        ArrayList<Line> lines = new ArrayList<Line>();
        for (Line line : this.lines) {
            for (LineStation lineStation : line.lineStations) {
                // Stations are compared by identity, and contains() keeps a line that visits the
                // station twice from being listed twice.
                if (lineStation.station == station) {
                    if (!lines.contains(line)) {
                        lines.add(line);
                    }
                }
            }
        }

        cacheLinesForStation.put(station, lines);
        return lines;
    }

    public LineStation getLineStation(Node node) {
        for (LineStation lineStation : getAllLineStations()) {
            double distance = Node.GeoDistanceBetweenNodes(node, lineStation);

            if (distance < 1) {
                return lineStation;
            }
        }

        return null;
    }

    /**
     * Scans every line's stations, comparing both line and station by identity; null when the line
     * does not serve the station.
     */
    public LineStation getLineStationForLineAndStation(Line line, Station station) {
        for (LineStation lineStation : getAllLineStations()) {
            if (lineStation.line == line && lineStation.station == station) {
                return lineStation;
            }
        }

        return null;
    }

    /**
     * Collects every LineStation of the station across its cached lines, each listed once,
     * including repeated visits within one line.
     */
    public ArrayList<LineStation> getLineStationsForStation(Station station) {
        ArrayList<LineStation> stationsForStation = new ArrayList<LineStation>();

        for (Line line : getLinesForStation(station)) {
            for (LineStation lineStation : line.lineStations) {
                if (lineStation.station == station) {
                    if (!stationsForStation.contains(lineStation)) {
                        stationsForStation.add(lineStation);
                    }
                }
            }
        }

        return stationsForStation;
    }

    // Favourites Locations
    public ArrayList<Place> getAllFavourites() {
        return places;
    }

    public Place getPlace(Node node) {
        // Returns the first favourite within geo distance under 1 of node, or null.
        for (Place place : places) {
            double distance = Node.GeoDistanceBetweenNodes(node, place);
            if (distance < 1) {
                return place;
            }
        }

        return null;
    }

    public boolean isPlace(Node node) {
        return getPlace(node) != null;
    }

    /**
     * A node already within distance 1 of a favourite is not added again. The new Place receives
     * node.name as its second constructor argument, and the list is saved at once.
     */
    public void addPlace(Node node) {
        if (getPlace(node) == null) {
            Place place = new Place(node, node.name);
            places.add(place);

            saveData();
        }
    }

    public void removePlace(Node node) {
        Place place = getPlace(node);
        if (place != null) {
            places.remove(place);

            saveData();
        }
    }

    /**
     * Returns the first favourite whose tag equals TAG_HOME, ignoring case.
     */
    public Place getHome() {
        for (Place p : places) {
            if (p.tag != null && p.tag.equalsIgnoreCase(Constants.TAG_HOME)) {
                return p;
            }
        }

        return null;
    }

    /**
     * Clears the tag of every favourite, whatever its value, not only the home tag.
     */
    public void removeHome() {
        for (Place p : places) {
            p.tag = null;
        }
    }

    /**
     * Matches by identity, so if place is not in places no favourite ends up tagged home. The
     * change is not saved here; saveData must run to persist it.
     */
    public void setHome(Place place) {
        removeHome();

        for (Place p : places) {
            if (p == place) {
                p.tag = Constants.TAG_HOME;
            }
        }
    }

    /**
     * Reads only the node's own tag, without checking that the node is in places.
     */
    public boolean isHome(Node node) {
        if (node.tag == null) { return false; }

        return node.tag.equalsIgnoreCase(Constants.TAG_HOME);
    }

    // My Places
    public ArrayList<Place> getAllMyPlaces() {
        return myplaces;
    }

    public ArrayList<PointF> getAdditionalRoutesBetweenStations(Station stat1, Station stat2) {
        // Tries "A;B" first. If only "B;A" is stored, it returns a reversed copy so points still
        // run from stat1 to stat2: stored "B;A" = [p1, p2] gives [p2, p1]. A forward hit returns
        // the stored list itself, and an unknown pair gets a new empty list.
        String dict1 = stat1.name + ";" + stat2.name;
        String dict2 = stat2.name + ";" + stat1.name;

        if (additionalRoutePointMap.containsKey(dict1)) {
            return additionalRoutePointMap.get(dict1);
        }

        if (additionalRoutePointMap.containsKey(dict2)) {
            ArrayList<PointF> reversed = new ArrayList<PointF>(additionalRoutePointMap.get(dict2));
            Collections.reverse(reversed);
            return reversed;
        }

        return new ArrayList<PointF>();
    }

    /**
     * Only the geo coordinates change; the node's map coordinates stay as they were.
     */
    public void setCurrentLocation(double latitude, double longitude) {
        currentLocationNode.latitude = latitude;
        currentLocationNode.longitude = longitude;
    }

    public GeoObject getCurrentGeoLocation() {
        return currentLocationNode;
    }

    public boolean isCurrentLocationNode(Node node) {
        // True when node lies within geo distance under 1 of the current location node.
        return Node.GeoDistanceBetweenNodes(node, currentLocationNode) < 1.0;
    }

    public PointF mapCoordinateForGeoLocation(double lat, double lng) {
        PointF mapCoordinate = null;

        // Add users coordinates to map
        // Multiple algo steps:

        // 1. Determine 2 nearest stations
        // 2. Determine distance between the 2 stations based on GEO and Map coordinates
        // 3. Determine scaling factor for the geo distance to get map distance
        // 4. Map the user location from its geo coordinate onto the closest stations map coordinate
        Model model = getInstance();
        GeoObject userGeo = new GeoObject(lat, lng, 0, 0);

        // 1. Determine the nearest stations
        ArrayList<Station> nearestStations = model.getNearbyStationsWithMapCoordinates(userGeo);
        if (nearestStations.size() < 2) {
            // Float.MAX_VALUE in both coordinates signals that no position could be computed;
            // callers must test for it.
            return new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
        }

        // 2. Determine distance between the 2 nearest stations based on GEO coordinates
        Station station1 = nearestStations.get(0);
        Station station2 = nearestStations.get(1);

        // If the two nearest stations are under 250 apart by geo distance, the third nearest
        // replaces the second, so the pair spans a wider distance; with exactly two stations the
        // close pair is kept.
        boolean nearlySameStation = Node.GeoDistanceBetweenNodes(station1, station2) < 250;
        if (nearlySameStation && nearestStations.size() > 2) {
            station2 = nearestStations.get(2);
        }

        Location loc1 = station1.getGeoLocation();
        Location loc2 = station2.getGeoLocation();

        PointF mapPoint1 = Utils.mercatorProjectionMapPointForLocation(loc1);
        PointF mapPoint2 = Utils.mercatorProjectionMapPointForLocation(loc2);

        // Despite its name, this is the distance between Mercator-projected points, in projection
        // units, so it is on the same scale as userMapPoint below.
        double geoDistance = Math.sqrt(Math.pow(mapPoint1.x - mapPoint2.x, 2) + Math.pow(mapPoint1.y - mapPoint2.y, 2));

        // 2.1 Get distance between stations based on map coordinates

        PointF station1MapPoint = new PointF((float) station1.mapX, (float) station1.mapY);
        PointF station2MapPoint = new PointF((float) station2.mapX, (float) station2.mapY);
        double mapDistance = Math.sqrt(Math.pow(station1MapPoint.x - station2MapPoint.x, 2) + Math.pow(station1MapPoint.y - station2MapPoint.y, 2));

        // 3. Get scale factor between
        double scaleFactor = mapDistance / geoDistance;

        // 4.
        PointF userMapPoint = Utils.mercatorProjectionMapPointForLocation(userGeo.getGeoLocation());

        // ----------------------------------
        double deltaX = userMapPoint.x - mapPoint1.x;
        // The user's offset from station1 in projection space, later scaled and added to
        // station1's map position; no rotation is applied, so projection axes are taken as aligned
        // with map axes.
        double deltaY = userMapPoint.y - mapPoint1.y;

        // Example: station map points (100, 200) and (400, 600) are 500 apart; projected points 5
        // apart give scaleFactor 100, and a user offset of (1, 2) maps to (200, 400).
        double mappedX = (station1MapPoint.x + deltaX * scaleFactor);
        double mappedY = (station1MapPoint.y + deltaY * scaleFactor);
        mapCoordinate = new PointF((float) mappedX, (float) mappedY);

        return mapCoordinate;
    }
}
