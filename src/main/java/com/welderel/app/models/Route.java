/*
 * Holds a path through a graph of nodes as an ordered list, kept separate from the requested start
 * and goal nodes, with distance and travel time set by the caller. Display strings and counts are
 * derived from these fields. A transfer is counted where two neighbouring nodes are both
 * LineStation objects with different line references. The route travels through Android Parcels,
 * which write and read its fields in one fixed order.
 */
package com.welderel.app.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.welderel.app.helpers.Utils;

import java.util.ArrayList;

public class Route implements Parcelable{
    /**
     * These are the requested endpoints and are not derived from nodes, so they can differ from
     * NodeStart() and NodeGoal(); the list constructor leaves them null.
     */
    public Node startNode, goalNode;
    public ArrayList<Node> nodes;
    public double distanceInMeters = 0;
    public double travelTimeInMinutes = 0;

    public Node NodeStart() {
        return nodes.size() > 0 ? nodes.get(0) : null;
    }

    public Node NodeGoal() {
        return nodes.size() > 0 ? nodes.get(nodes.size()-1) : null;
    }

    public String fromFormatted() {
        return startNode != null ? startNode.name : null;
    }

    public String toFormatted() {
        return goalNode != null ? goalNode.name : null;
    }

    public String travelTimeInMinutesFormatted(){
        // %.0f rounds to whole minutes, so 12.6 gives "13 min".
        return String.format("%.0f", travelTimeInMinutes) + " min";
    }

    public String distanceInKMOrMilesFormatted(){
        return Utils.distanceFormatted(this.distanceInMeters);
    }

    /**
     * Counts hops between nodes rather than nodes themselves: five nodes give 4, and an empty list
     * gives -1.
     */
    public int numberOfStations(){
        return nodes.size()-1;
    }

    public int numberOfTransfers(){

        if (nodes.size()<2) return 0;
        int transfers=0;
        for (int i=1;i<nodes.size();i++){
            Node a = nodes.get(i-1);
            Node b = nodes.get(i);
            // The exact class comparison skips subclasses of LineStation, and nodes of any other
            // type never add a transfer. Lines are compared by reference, so lines X, X, Y give
            // one transfer.
            if (a.getClass() == LineStation.class && b.getClass() == LineStation.class){
                LineStation sa = (LineStation)a;
                LineStation sb = (LineStation)b;
                if (sa.line != sb.line) transfers++;
            }
        }

        return transfers;
    }

    public Route(Node a, Node b) {
        startNode = a;
        goalNode = b;
        nodes = new ArrayList<>();
    }

    public Route(ArrayList<Node> nodes) {
        // Copies the list so later changes to the caller's list leave this route alone; the Node
        // objects themselves are shared.
        this.nodes = new ArrayList<>();
        this.nodes.addAll(nodes);
    }

    public Route(Route copy){
        this(copy.nodes);
        this.startNode = copy.startNode;
        this.goalNode = copy.goalNode;
        distanceInMeters = copy.distanceInMeters;
        travelTimeInMinutes = copy.travelTimeInMinutes;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (int i=0;i<nodes.size();i++){
            b.append(nodes.get(i).toString());
            if (i < nodes.size()-1)
                b.append(",");
        }
        return b.toString();
    }

    public String toStringStationsOnly() {
        StringBuilder b = new StringBuilder();
        for (int i=0;i<nodes.size();i++){
            Node n = nodes.get(i);
            // A station node prints only its station name; other nodes fall back to toString().
            if (n.getClass() == LineStation.class) {
                LineStation ls = (LineStation)n;
                b.append(ls.station.name);
            }else {
                b.append(nodes.get(i).toString());
            }
            if (i < nodes.size()-1)
                b.append(",");
        }
        return  b.toString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; changing one side
     * without the other misreads the parcel.
     */
    private Route(Parcel in) {
        startNode = in.readParcelable(Node.class.getClassLoader());
        goalNode = in.readParcelable(Node.class.getClassLoader());

        Parcelable[] a = in.readParcelableArray(Node.class.getClassLoader());
        nodes = new ArrayList<>();
        for (Parcelable p: a){
            nodes.add((Node)p);
        }

        distanceInMeters = in.readDouble();
        travelTimeInMinutes = in.readDouble();
    }

    public static final Creator<Route> CREATOR = new Creator<Route>() {
        public Route createFromParcel(Parcel source) {
            return new Route(source);
        }

        public Route[] newArray(int size) {
            return new Route[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(startNode, flags);
        dest.writeParcelable(goalNode, flags);

        Node[] a = new Node[nodes.size()];
        dest.writeParcelableArray(nodes.toArray(a),flags);
        dest.writeDouble(distanceInMeters);
        dest.writeDouble(travelTimeInMinutes);
    }
}
