/*
 * Transit line model in which a named Line owns an ordered list of LineStation stops, plus display
 * fields and resource ids. Terminal names come from the first and last stops in that list. The
 * two-stop overload picks which terminal a trip heads toward by comparing the positions of the
 * stops.
 */
package com.welderel.app.models;

import java.util.ArrayList;

public class Line extends Base {

  public String type;
  public String icon;
  public String color;
  public String nameShort;
  public String nameLong;
  public int lineIndex;
  public int iconResId;
  public int iconColorId;
  public int lineColorId;

  public ArrayList<LineStation> lineStations = new ArrayList<LineStation>();
  public Company company;

  /**
   * Starts the name as empty rather than null, so Base's name matching can run.
   */
  public Line() { super(""); }

  public Line(int lineIndex) {
    this();
    this.lineIndex = lineIndex;
  }

  public String getName() {
    return name;
  }

  public String getNameLong() {
    return nameLong;
  }

  public int getResIconId() {
    return iconResId;
  }

  public int getIconColorId() {
    return iconColorId;
  }

  /**
   * Gives the first stop's station name, or null when the line has no stops.
   */
  public String getStationNameSource() {
    LineStation lineStation = null;
    if (lineStations.size() > 0) {
      lineStation = lineStations.get(0);
    }
    return lineStation != null ? lineStation.station.name : null;
  }

  public String getStationNameDestination() {
    LineStation lineStation = null;
    if (lineStations.size() > 0) {
      lineStation = lineStations.get(lineStations.size() - 1);
    }
    return lineStation != null ? lineStation.station.name : null;
  }

  /**
   * Uses the stops' own line, not this one. With stops A, B, C, going from B (index 1) to C (index
   * 2) gives C, the last stop, and going from B to A gives A. Returns null when either stop is
   * null, when they are on different lines, or when both are the same stop.
   */
  public String getStationNameDestination(LineStation fromLineStation, LineStation toLineStation) {
    if (fromLineStation != null && toLineStation != null) {
      if (fromLineStation.line != toLineStation.line) {
        return null;
      }
      if (fromLineStation == toLineStation) {
        return null;
      }
      if (fromLineStation.line.lineStations.indexOf(fromLineStation) <
          toLineStation.line.lineStations.indexOf(toLineStation)) {
        return fromLineStation.line.getStationNameDestination();
      } else {
        return fromLineStation.line.getStationNameSource();
      }
    }
    return null;
  }

  public String toString() {
    return name;
  }

}
