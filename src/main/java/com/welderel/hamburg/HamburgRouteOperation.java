/*
 * Tunes the generic route search for this network by overriding its hooks: which lines are
 * excluded between two stops, transfer penalties, per-line slowdown factors, walking links between
 * nearby stations and a base speed. Fare zones decide both when optional commuter sections are
 * excluded and whether the S-line slowdowns apply. The walking links look up stations and line
 * stations through the shared model singleton on each call.
 */
package com.welderel.hamburg;

import android.content.Context;

import com.welderel.app.models.Line;
import com.welderel.app.models.LineStation;
import com.welderel.app.models.Model;
import com.welderel.app.models.Station;
import com.welderel.app.routings.RouteOperation;

import java.util.ArrayList;

public class HamburgRouteOperation extends RouteOperation {

    public HamburgRouteOperation() {
        super();
    }

    public HamburgRouteOperation(Context context) {
        super(context);
    }

    /**
     * A stop counts as outer when its fare zone is neither inner zone name; a stop in "Zone C" is
     * outer, while one in "Zone B" is not.
     */
    boolean isOuterArea(LineStation ls) {
        return !ls.getFareZone().equals("Zone A") && !ls.getFareZone().equals("Zone B");
    }

    @Override
    protected boolean isCommuterLine(Line line) {
        return line.name.equals("Deutsche Bahn");
    }

    /**
     * S11 and S2 are excluded on every segment, whatever the stops. Otherwise a segment is
     * excluded only when both ends lie in the inner zones and the base class marks it as an
     * optional commuter section.
     */
    @Override
    public boolean IsLineForbiddenBetweenStations(Line line, LineStation from,
                                                  LineStation to) {

        if (line.name.equals("S11")) {
            return true;
        }

        if (line.name.equals("S2")) {
            return true;
        }

        // Optional commuter sections are only forbidden outside the outer zones
        boolean isOuterZone = isOuterArea(from) || isOuterArea(to);
        if (!isOuterZone && isOptionalCommuterOnLine(line, from, to)) {
            return true;
        }

        return false;
    }

    @Override
    protected double TransferPenaltyMinutes() {
        return 7;
    }

    // Transfers involving Deutsche Bahn lines count double
    @Override
    protected double TransferPenaltyBetweenStations(LineStation ls1, LineStation ls2) {
        if (ls1.line.company.name.equals("Deutsche Bahn") || ls2.line.company.name.equals("Deutsche Bahn")) {
            return 2 * TransferPenaltyMinutes();
        }
        return TransferPenaltyMinutes();
    }

    /**
     * The factor is chosen by the arriving stop's line (ls2), tested in order. startsWith("U1")
     * matches every line name beginning with U1, and lines not listed get 1.0.
     */
    @Override
    protected double SlowDownFactorBetweenStations(LineStation ls, LineStation ls2) {

        if (ls2.line.name.equals("A1")) {
            return 1.27;
        }
        if (ls2.line.name.equals("A2")) {
            return 1.47;
        }
        if (ls2.line.name.equals("A3")) {
            return 1.28;
        }
        if (ls2.line.name.startsWith("U1")) {
            return 1.7;
        }
        if (ls2.line.name.equals("U2")) {
            return 1.7;
        }
        if (ls2.line.name.equals("U3")) {
            return 2.1;
        }
        if (ls2.line.name.equals("U4")) {
            return 2.1;
        }

        // The S-line factors apply only when both stops are in Zone A; the same line running
        // between Zone A and Zone B falls through to 1.0. Within this case, startsWith("S1") also
        // matches S11.
        boolean isSBahnInZoneA = ls2.line.company.name.equals("S-Bahn") &&
                ls2.getFareZone().equals("Zone A") && ls.getFareZone().equals("Zone A");

        if (isSBahnInZoneA) {
            if (ls2.line.name.startsWith("S1")) {
                return 1.8;
            }
            if (ls2.line.name.equals("S21")) {
                return 1.6;
            }
            if (ls2.line.name.equals("S3")) {
                return 1.7;
            }
            if (ls2.line.name.equals("S31")) {
                return 1.7;
            }
        }

        return 1.0;
    }

    // Walking connections between nearby stations
    @Override
    protected ArrayList<LineStation> ExtraConnectionsFromStation(LineStation ls) {

        // The Saarlandstraße and Barmbek links each point to the U3 stop at the other station,
        // whichever line ls itself is on.
        ArrayList<LineStation> connections = new ArrayList<LineStation>();

        Model model = Model.getInstance();

        if (ls.station.name.equals("Saarlandstraße")) {
            Station barmbek = model.getStationByName("Barmbek");
            LineStation nearBarmbek = model.getLineStationForLineAndStation(
                    model.getLineByName("U3"), barmbek);
            connections.add(nearBarmbek);
        }
        if (ls.station.name.equals("Barmbek")) {
            Station saarlandstrasse = model.getStationByName("Saarlandstraße");
            LineStation nearSaarlandstrasse = model.getLineStationForLineAndStation(
                    model.getLineByName("U3"), saarlandstrasse);
            connections.add(nearSaarlandstrasse);
        }

        fillExtraStations(connections, ls, model.getStationByName("Dammtor"), model.getStationByName("Stephansplatz"));
        fillExtraStations(connections, ls, model.getStationByName("Hauptbahnhof"), model.getStationByName("Hauptbahnhof Nord"));
        fillExtraStations(connections, ls, model.getStationByName("Hauptbahnhof"), model.getStationByName("Hauptbahnhof Süd"));
        fillExtraStations(connections, ls, model.getStationByName("Hauptbahnhof Nord"), model.getStationByName("Hauptbahnhof Süd"));
        fillExtraStations(connections, ls, model.getStationByName("Jungfernstieg"), model.getStationByName("Rathaus"));

        return connections;
    }

    /**
     * Base travel speed for the inherited routing: 0.94 km per minute is about 56 km/h.
     */
    @Override
    protected double SpeedKmPerMin() {
        return 0.94;
    }

}
