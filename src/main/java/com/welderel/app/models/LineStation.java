/*
 * Links one Station to one Line as a stop, with a mark string that flags terminals.
 */
package com.welderel.app.models;

public class LineStation extends Node {

  public Line line;
  public Station station;
  public String mark;

  public LineStation(Line line, Station station, String mark) {
    super(station);
    identifier = LineStation.class.toString();
    this.line = line;
    this.station = station;
    this.mark = mark;
  }

  /**
   * The mark must be non-null. Only the exact lowercase "start" counts here, and "end" below works
   * the same way.
   */
  public boolean isStartStation() {
    return mark.equals("start");
  }

  public boolean isEndStation() {
    return mark.equals("end");
  }

  public String getFareZone() {
    return station != null ? station.zone : null;
  }

  public String toString() {
    return line.toString() + " - " + station.toString();
  }

}
