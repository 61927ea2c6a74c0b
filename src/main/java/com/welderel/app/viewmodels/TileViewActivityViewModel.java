/*
 * Holds an icon resource id, an icon color id and a text for a tile, and passes them through a
 * Parcel so the data can travel between Android components.
 */
package com.welderel.app.viewmodels;

import android.os.Parcel;
import android.os.Parcelable;

public class TileViewActivityViewModel implements Parcelable {

    public int iconResId;

    public int iconColorId;

    public String text;

    public TileViewActivityViewModel() {}

    /**
     * Reads the two ints and then the string, in the same order writeToParcel writes them; the two
     * methods must change together or the values will be read into the wrong fields.
     */
    private TileViewActivityViewModel(Parcel in) {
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
     * The static CREATOR is the factory Android needs to unmarshal single instances and arrays of
     * this type.
     */
    public static final Creator<TileViewActivityViewModel> CREATOR = new Creator<TileViewActivityViewModel>() {
        public TileViewActivityViewModel createFromParcel(Parcel source) {
            return new TileViewActivityViewModel(source);
        }

        public TileViewActivityViewModel[] newArray(int size) {
            return new TileViewActivityViewModel[size];
        }
    };
}
