/*
 * Holds a map point with path-search state (cost, estimated cost, predecessor) and display fields,
 * and sends it through an Android Parcel. Parceling writes the GeoObject part first, then the
 * flags, costs, predecessor, walking flag, identifier and tag. The Parcel constructor reads them
 * back in that exact order, so the two must change together. The text, icon and color fields are
 * not written, so they come back null.
 */
package com.welderel.app.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Node extends GeoObject implements Parcelable {

    public boolean isStartDummy;
    public boolean isEndDummy;

    public double cost;
    public double estimatedCost;

    // Helpers
    public Node predecessor;
    public boolean needToWalk;

    public String identifier;
    public String textAction;
    public String textFrom;
    public String textTo;
    public Integer resIconId;
    public Integer imageIconId;
    public Integer resColorId;

    // tag
    public String tag;

    public Node() {
        // EMPTY
    }

    public Node(Node otherNode) {
        // Copies only location and name; cost, predecessor, flags and texts start at their
        // defaults.
        this(otherNode, otherNode.name);
    }

    public Node(GeoObject geo) {
        this(geo, "");
    }

    public Node(GeoObject geo, String name) {
        super(geo.latitude, geo.longitude, geo.mapX, geo.mapY);

        this.name = name;
    }

    // Computes the distance between 2 nodes
    static public double GeoDistanceBetweenNodes(Node node1, Node node2) {
        return GeoObject.GeoDistanceBetweenGeoObjects(node1, node2);
    }

    /**
     * Straight-line distance in map coordinates: points at (0,0) and (3,4) give sqrt(9+16) = 5.
     */
    static public double MapDistanceBetweenNodes(Node node1, Node node2) {
        double x = node1.mapX - node2.mapX;
        double y = node1.mapY - node2.mapY;
        double distance = Math.sqrt((x * x) + (y * y));

        return distance;
    }

    public static final Parcelable.Creator<Node> CREATOR = new Parcelable.Creator<Node>() {
        @Override
        public Node createFromParcel(Parcel pc) {
            return new Node(pc);
        }

        @Override
        public Node[] newArray(int i) {
            return new Node[i];
        }
    };

    protected Node(Parcel in) {
        super(in);

        // Any byte other than 0 reads as true, matching the 1/0 bytes written below.
        isStartDummy = in.readByte() != 0;
        isEndDummy = in.readByte() != 0;

        cost = in.readDouble();
        estimatedCost = in.readDouble();

        predecessor = in.readParcelable(Node.class.getClassLoader());

        needToWalk = in.readByte() != 0;

        identifier = in.readString();
        tag = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeByte((byte) (isStartDummy ? 1 : 0));
        dest.writeByte((byte) (isEndDummy ? 1 : 0));

        dest.writeDouble(cost);
        dest.writeDouble(estimatedCost);

        // The predecessor is written as a nested Node, so its own predecessor follows, and the
        // whole chain back is parceled.
        dest.writeParcelable(predecessor, flags);

        dest.writeByte((byte) (needToWalk ? 1 : 0));

        dest.writeString(identifier);
        dest.writeString(tag);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
