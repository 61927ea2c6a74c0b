/*
 * Point model that carries geographic latitude and longitude plus separate map-plane x and y
 * coordinates, all defaulting to 0.0. It converts itself to an Android Location to measure the
 * straight-line distance between two points. It extends Base's parcel layout by appending the four
 * doubles after the inherited strings.
 */
package com.welderel.app.models;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class GeoObject extends Base implements Parcelable {
  
  public double latitude  = 0.0;
  public double longitude = 0.0;
  public double mapX      = 0.0;
  public double mapY      = 0.0;
  
  public GeoObject() { }
  
  public GeoObject(double latitude, double longitude, double mapX, double mapY) {
    this.latitude  = latitude;
    this.longitude = longitude;
    this.mapX      = mapX;
    this.mapY      = mapY;
  }
  
  public Location getGeoLocation() {
    Location location = new Location("");
    location.setLatitude(this.latitude);
    location.setLongitude(this.longitude);
    return location;
  }
  
  /**
   * Returns Location.distanceTo, a float in metres widened to double, and the map coordinates play
   * no part. Both arguments must be non-null.
   */
  public static double GeoDistanceBetweenGeoObjects(
      GeoObject fromGeoObject, GeoObject toGeoObject) {
    return fromGeoObject.getGeoLocation().distanceTo(toGeoObject.getGeoLocation());
  }
  
  public String toString() {
    return "[geo:(" + this.latitude + ", " + this.longitude + "),map:(" + this.mapX + ", " +
        this.mapY + ")";
  }
  
  /**
   * Lets Android rebuild GeoObject instances from a Parcel through the protected constructor.
   */
  public static final Parcelable.Creator<GeoObject> CREATOR = new Parcelable.Creator<GeoObject>() {
    @Override public GeoObject createFromParcel(Parcel source) {return new GeoObject(source);}
    @Override public GeoObject[] newArray(int size) {return new GeoObject[size];}
  };

  @Override public int describeContents() {
    return 0;
  }

  /**
   * Base's three strings go first, then the doubles in the order the Parcel constructor reads
   * them. Reordering either side shifts every value read.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeDouble(this.latitude);
    dest.writeDouble(this.longitude);
    dest.writeDouble(this.mapX);
    dest.writeDouble(this.mapY);
  }

  protected GeoObject(Parcel in) {
    super(in);
    this.latitude = in.readDouble();
    this.longitude = in.readDouble();
    this.mapX = in.readDouble();
    this.mapY = in.readDouble();
  }
}
