/*
 * Shared base for named, parcelable model objects. It holds a display name, an optional ASCII
 * search form and a locale name, and matches search text against either name while ignoring case.
 * It writes and reads the three strings through a Parcel in one fixed order, which subclasses
 * extend by calling the super methods first.
 */
package com.welderel.app.models;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class Base implements Parcelable {

  public String name;
  public String nameForSearchingWithAscii;
  public String localeName;

  public Base() { }

  public Base(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }

  /**
   * Checks the display name first and the ASCII form only if it is set, both lowercased, so the
   * prefix "ce" matches the name "Central". The name must be non-null before this is called.
   */
  public boolean nameStartsWith(String prefix) {
    if (this.name.toLowerCase().startsWith(prefix.toLowerCase())) {
      return true;
    }
    if (this.nameForSearchingWithAscii != null
        && this.nameForSearchingWithAscii.toLowerCase()
                                         .startsWith(prefix.toLowerCase())) {
      return true;
    }
    return false;
  }

  public boolean nameContains(String substring) {
    if (this.name.toLowerCase().contains(substring.toLowerCase())) {
      return true;
    }
    if (this.nameForSearchingWithAscii != null
        && this.nameForSearchingWithAscii.toLowerCase()
                                         .contains(substring.toLowerCase())) {
      return true;
    }
    return false;
  }

  @Override public int describeContents() { return 0; }

  /**
   * The Parcel constructor below reads these fields back by position, so this order must match it
   * exactly.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.name);
    dest.writeString(nameForSearchingWithAscii);
    dest.writeString(localeName);
  }

  protected Base(Parcel in) {
    this.name = in.readString();
    nameForSearchingWithAscii = in.readString();
    localeName = in.readString();
  }

}
