/*
 * Builds a station from an existing node, adding a zone and an initially empty list of integer
 * pairs.
 */
package com.welderel.app.models;

import android.support.v4.util.Pair;

import java.util.ArrayList;

public class Station extends Node{
	public ArrayList<Pair<Integer,Integer>> resLineIds;
	public String zone;
	
	public Station (Node stationNode, String name){
		super(stationNode, name);
		// Tags the node with this class's string form, which is "class " followed by its full
		// name.
		this.identifier = Station.class.toString();
		this.resLineIds = new ArrayList<>();
	}
	
	public String toString(){
		return this.name;
	}	
}
