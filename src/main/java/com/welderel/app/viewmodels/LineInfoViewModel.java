/*
 * Holds an icon resource id, an icon color id and a text for one line of information, and can pass
 * through a Parcel.
 */
package com.welderel.app.viewmodels;

import android.os.Parcel;
import android.os.Parcelable;

public class LineInfoViewModel implements Parcelable {

    public int iconResId;
    public int iconColorId;
    public String text;

    public LineInfoViewModel() {}

    /**
     * Fields are read back in exactly the order writeToParcel writes them (two ints, then the
     * string); changing either order alone corrupts the values.
     */
    private LineInfoViewModel(Parcel in) {
        this.iconResId = in.readInt();
        this.iconColorId = in.readInt();
        this.text = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.iconResId);
        dest.writeInt(this.iconColorId);
        dest.writeString(this.text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<LineInfoViewModel> CREATOR = new Creator<LineInfoViewModel>() {
        public LineInfoViewModel createFromParcel(Parcel source) {
            return new LineInfoViewModel(source);
        }

        public LineInfoViewModel[] newArray(int size) {
            return new LineInfoViewModel[size];
        }
    };
}
