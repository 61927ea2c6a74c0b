/*
 * Builds the in-memory transit model in the Model singleton from the rs_map table, where each row
 * ties one station to one line at one map position. The row loop creates geo objects, stations,
 * companies and lines only the first time it meets them, and adds a LineStation for every row, so
 * lines collect their stops in cursor order. After the table is read, hand-set bend points for
 * chosen station pairs are scaled into additionalRoutePointMap, each station gets its lines' icon
 * and colour ids, and companies and stations are sorted by name.
 */
package com.welderel.hamburg;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PointF;
import android.support.v4.util.Pair;

import com.welderel.app.StartupAsyncTask;
import com.welderel.app.data.MyDatabase;
import com.welderel.app.models.Company;
import com.welderel.app.models.GeoObject;
import com.welderel.app.models.Line;
import com.welderel.app.models.LineStation;
import com.welderel.app.models.Model;
import com.welderel.app.models.Node;
import com.welderel.app.models.Station;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HamburgStartup extends StartupAsyncTask {

    public HamburgStartup(Context context) {
        super(context);
    }

    @Override
    protected void prepareDatabase() {

        Context c = weakContext.get();

        MyDatabase dbHelper = new MyDatabase(c);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String sqlQueryAll = "SELECT pk AS _id, * FROM rs_map";

        Cursor cursor = db.rawQuery(sqlQueryAll, null);
        Model model = Model.getInstance();
        // Ratio of displayed map width to original map width; every original pixel coordinate,
        // from the table and from the route list below, is multiplied by it, e.g. an original
        // width of 14400 shown at 7200 gives 0.5.
        double imageFactor = model.mapSizeX / model.originalMapWidth;

        // Each row repeats the station, company and line fields, so the lookups below keep only
        // the first object per key; only the LineStation is created for every row.
        while (cursor.moveToNext()) {
            double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
            double lng = cursor.getDouble(cursor.getColumnIndex("lng"));
            double origMapX = cursor.getDouble(cursor.getColumnIndex("x"));
            double origMapY = cursor.getDouble(cursor.getColumnIndex("y"));
            int line_index = cursor.getInt(cursor.getColumnIndex("line_index"));
            String line = cursor.getString(cursor.getColumnIndex("line"));
            String l_name = cursor.getString(cursor.getColumnIndex("l_name"));
            String l_short = cursor.getString(cursor.getColumnIndex("l_short"));
            String line_type = cursor.getString(cursor.getColumnIndex("line_type"));
            String line_color = cursor.getString(cursor.getColumnIndex("line_color"));
            String line_icon = cursor.getString(cursor.getColumnIndex("line_icon"));
            String companyName = cursor.getString(cursor.getColumnIndex("company"));
            String placename = cursor.getString(cursor.getColumnIndex("station"));
            String st_mark = cursor.getString(cursor.getColumnIndex("st_mark"));
            String st_zone = cursor.getString(cursor.getColumnIndex("st_zone"));

            // A GeoObject found for this position is reused, so rows at the same place share one
            // geo object; otherwise a new one is stored with its map position already scaled by
            // imageFactor.
            GeoObject geo = model.getGeoObjectByCoords(lat, lng, origMapX, origMapY);
            if (geo == null) {
                geo = new GeoObject(lat, lng, origMapX * imageFactor, origMapY * imageFactor);
                model.geos.add(geo);
            }
            Node node = new Node(geo);

            // Stations are keyed by name, so zone and node come from the first row carrying that
            // name; later rows with the same name only add line stops.
            Station station = model.getStationByName(placename);
            if (station == null) {
                station = new Station(node, placename);
                station.zone = st_zone;
                // ASCII search key: ß becomes ss, NFD splits accented letters into base letter
                // plus combining mark, and the non-ASCII marks are then dropped, so
                // "Mönckebergstraße" becomes "Monckebergstrasse".
                station.nameForSearchingWithAscii = Normalizer.normalize(placename.replace("ß", "ss"), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
                model.stations.add(station);
            }

            Company company = model.getCompanyByName(companyName);
            if (company == null) {
                company = new Company(companyName);
                model.companies.add(company);
            }

            // Lines are keyed by line_index; all descriptive fields come from the first row with
            // that index and are ignored on later rows.
            Line lineObj = model.getLineByIndex(line_index);
            if (lineObj == null) {
                lineObj = new Line(line_index);
                lineObj.name = line;
                lineObj.nameLong = l_name;
                lineObj.nameShort = l_short;
                lineObj.company = company;
                lineObj.type = line_type;
                lineObj.color = line_color;
                lineObj.icon = line_icon;
                // Color.parseColor throws IllegalArgumentException for a colour string it cannot
                // read, which ends the whole load.
                lineObj.lineColorId = Color.parseColor(lineObj.color);
                // Strips the final extension so the file name matches a drawable resource name,
                // e.g. "u1.png" gives "u1"; getIdentifier returns 0 when no drawable of that
                // lower-cased name exists.
                String iconName = lineObj.icon.replaceFirst("[.][^.]+$", "");
                lineObj.iconResId = c.getResources().getIdentifier(iconName.toLowerCase(), "drawable", c.getPackageName());
                lineObj.iconColorId = Color.parseColor(lineObj.color);
                model.lines.add(lineObj);
            }

            // A stop's position within its line follows the order rows come back from the query,
            // which has no ORDER BY.
            LineStation lineStationObj = new LineStation(lineObj, station, st_mark);
            lineObj.lineStations.add(lineStationObj);
        }
        // Cursor and database are closed before the static route data is processed, since nothing
        // below reads the table.
        cursor.close();
        db.close();

        // Extra drawing points for station connections: each key joins two station names with a
        // semicolon, written in alphabetical order, and each value holds one or more {x,y} points
        // in original map pixels, separated by semicolons.
        ArrayList<Pair<String, String>> list = new ArrayList<>();
        list.add(Pair.create("Klein Borstel;Ohlsdorf", "{1416,395}"));
        list.add(Pair.create("Hudtwalckerstraße;Lattenkamp", "{1216,583}"));
        list.add(Pair.create("Hudtwalckerstraße;Kellinghusenstraße", "{1216,642}"));
        list.add(Pair.create("Kellinghusenstraße;Klosterstern", "{1140,683}"));
        list.add(Pair.create("Jungfernstieg;Meßberg", "{1141,1093}"));
        list.add(Pair.create("Meßberg;Steinstraße", "{1243,1094}"));
        list.add(Pair.create("Hauptbahnhof Süd;Steinstraße", "{1244,1019}"));
        list.add(Pair.create("Straßburger Straße;Wandsbek Markt", "{1686,780}"));
        list.add(Pair.create("Alter Teichweg;Wandsbek-Gartenstadt", "{1634,685}"));
        list.add(Pair.create("Buckhorn;Volksdorf", "{2129,397}"));
        list.add(Pair.create("Buchenkamp;Volksdorf", "{2131,396}"));
        list.add(Pair.create("Emilienstraße;Osterstraße", "{916,758}"));
        list.add(Pair.create("Messehallen;Schlump", "{1065,837}"));
        list.add(Pair.create("Gänsemarkt;Messehallen", "{1066,967}"));
        list.add(Pair.create("Mümmelmannsberg;Steinfurther Allee", "{2078,1130}"));
        list.add(Pair.create("Kellinghusenstraße;Sierichstraße", "{1212,639}"));
        list.add(Pair.create("Hoheluftbrücke;Schlump", "{996,761}"));
        list.add(Pair.create("Baumwall;Rödingsmarkt", "{1076,1135}"));
        list.add(Pair.create("Hauptbahnhof Süd;Mönckebergstraße", "{1195,1015}"));
        list.add(Pair.create("Mundsburg;Uhlandstraße", "{1427,848}"));
        list.add(Pair.create("Barmbek;Dehnhaide", "{1504,708}"));
        list.add(Pair.create("Barmbek;Habichtstraße", "{1482,664}"));
        list.add(Pair.create("Habichtstraße;Wandsbek-Gartenstadt", "{1666,662}"));
        list.add(Pair.create("Jungfernstieg;Überseequartier", "{1066,1009};{1064,1123};{1163,1185}"));
        list.add(Pair.create("Hamburg Airport/Flughafen;Ohlsdorf", "{1416,433}"));
        list.add(Pair.create("Alte Wöhr/Stadtpark;Rübenkamp/City Nord", "{1421,548}"));
        list.add(Pair.create("Hasselbrook;Wandsbeker Chaussee", "{1620,897}"));
        list.add(Pair.create("Berliner Tor;Hauptbahnhof", "{1308,1078}"));
        list.add(Pair.create("Hauptbahnhof;Jungfernstieg", "{1239,954}"));
        list.add(Pair.create("Altona;Königstraße", "{808,1043}"));
        list.add(Pair.create("Altona;Bahrenfeld", "{801,929}"));
        list.add(Pair.create("Blankenese;Iserbrook", "{418,926};{416,872}"));
        list.add(Pair.create("Kornweg;Ohlsdorf", "{1420,392}"));
        list.add(Pair.create("Dammtor;Sternschanze/Messe", "{1080,857}"));
        list.add(Pair.create("Altona;Holstenstraße", "{807,855}"));
        list.add(Pair.create("Dammtor;Hauptbahnhof", "{1237,947}"));
        list.add(Pair.create("Berliner Tor;Rothenburgsort", "{1494,1127}"));
        list.add(Pair.create("Diebsteich;Holstenstraße", "{816,861}"));
        list.add(Pair.create("Hammerbrook/City Süd;Hauptbahnhof", "{1349,1063};{1308,1084}"));
        list.add(Pair.create("Harburg Rathaus;Heimfeld", "{1000,1681}"));
        list.add(Pair.create("Heimfeld;Neuwiedenthal", "{901,1632}"));
        list.add(Pair.create("Harburg;Hauptbahnhof", "{1384,1183};{1296,1177};{1266,1120}"));
        list.add(Pair.create("Harburg;Hittfeld", "{1437,1720}"));
        list.add(Pair.create("Prisdorf;Tornesch", "{262,399}"));
        list.add(Pair.create("Dammtor;Pinneberg", "{1076,867};{811,866};{809,706}"));
        list.add(Pair.create("Hasselbrook;Hauptbahnhof", "{1305,1077}"));
        list.add(Pair.create("Ahrensburg;Rahlstedt", "{2131,602}"));
        list.add(Pair.create("Buxtehude;Harburg", "{897,1633};{992,1684}"));
        list.add(Pair.create("Dammtor;Elmshorn", "{1069,862};{811,866};{808,709};{263,399}"));
        list.add(Pair.create("Ellerau;Tanneneck", "{983,269}"));
        list.add(Pair.create("Eidelstedt;Eidelstedt Zentrum", "{723,648}"));
        list.add(Pair.create("Elmshorn;Langenmoor", "{266,256}"));
        list.add(Pair.create("Bokholt;Sparrieshoop", "{459,147}"));

        for (Pair<String, String> each : list) {
            String key = each.first;
            String val = each.second;
            // Values shorter than "{0,0}" (five characters) cannot hold a point and are skipped
            // without creating a map entry.
            if (val.length() < "{0,0}".length()) {
                continue;
            }
            // put replaces any list already stored under the same key, so a repeated key would
            // keep only its last points.
            model.additionalRoutePointMap.put(key, new ArrayList<PointF>());
            ArrayList<PointF> routePoints = model.additionalRoutePointMap.get(key);

            String[] pairs = val.split(";");

            for (String pair : pairs) {
                // Drops the surrounding braces and splits on the comma, so "{1416,395}" yields
                // "1416" and "395".
                String[] xy_val = pair.substring(1, pair.length() - 1).split(",");
                try {
                    int x = Integer.parseInt(xy_val[0]);
                    int y = Integer.parseInt(xy_val[1]);

                    // Scaled and truncated to whole pixels: with a factor of 0.5, {1416,395}
                    // becomes (708,197).
                    int mapX = (int) (x * imageFactor);
                    int mapY = (int) (y * imageFactor);
                    routePoints.add(new PointF(mapX, mapY));
                } catch (NumberFormatException nfe) {
                    System.out.println("Could not parse " + nfe);
                }
            }
        }

        // Gives each station one (icon resource id, colour) pair per line serving it, in the order
        // getLinesForStation returns them.
        for (Station station : model.stations) {
            ArrayList<Line> lines = model.getLinesForStation(station);
            for (Line line : lines) {
                String iconName = line.icon.replaceFirst("[.][^.]+$", "");
                int lineResIcon = c.getResources().getIdentifier(iconName.toLowerCase(), "drawable", c.getPackageName());
                int lineIconColor = Color.parseColor(line.color);
                Pair<Integer, Integer> resLineIds = new Pair<>(lineResIcon, lineIconColor);
                station.resLineIds.add(resLineIds);
            }
        }

        // String.valueOf turns a null name into "null" instead of throwing, and compareTo orders
        // by UTF-16 code units, so names starting with an umlaut such as "Überseequartier" sort
        // after all plain A–Z names.
        Collections.sort(model.companies, new Comparator<Company>() {
            @Override
            public int compare(Company v1, Company v2) {
                return String.valueOf(v1.name).compareTo(String.valueOf(v2.name));
            }
        });

        // Sorted last, after resLineIds are filled; stations use the same null-tolerant, code-unit
        // ordering as companies.
        Collections.sort(model.stations, new Comparator<Station>() {
            @Override
            public int compare(Station v1, Station v2) {
                return String.valueOf(v1.name).compareTo(String.valueOf(v2.name));
            }
        });

    }
}
