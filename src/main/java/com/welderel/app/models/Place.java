/*
 * A named favourite location that extends Node with an address and converts itself to and from a
 * flat JSON object of coordinates, name, address and tag, the format Model keeps in shared
 * preferences.
 */
package com.welderel.app.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Place extends Node {
    
    public String address;
    
    public Place(Node node, String address) {
        super(node, address);

        // identifier becomes the class's toString form, "class " followed by the qualified name.
        this.identifier = Place.class.toString();
        this.address = address;
    }
    
    /**
     * Missing keys fall back to 0.0 coordinates, an empty name and address, and a null tag; if
     * parsing throws, the stack trace is printed and the fields keep their initial values.
     */
    public Place(String jsonString) {
        
        // Build from JSONString
        try {
            JSONObject jsonObj = new JSONObject(jsonString);

            latitude = jsonObj.optDouble("latitude",0.0);
            longitude = jsonObj.optDouble("longitude", 0.0);
            mapX = jsonObj.optDouble("mapX", 0.0);
            mapY = jsonObj.optDouble("mapY", 0.0);

            name = jsonObj.optString("name", "");
            address = jsonObj.optString("address", "");

            this.identifier = Place.class.toString();
            this.tag = jsonObj.optString("tag", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("mapX", mapX);
            json.put("mapY", mapY);
            json.put("name", name);
            json.put("address", address);
            // With org.json a null value removes the key, so an untagged place is written without
            // "tag" and reads back as null.
            json.put("tag", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public String toJSONString() {
        return toJSONObject().toString();
    }

    /**
     * Both coordinates must be strictly positive; zero or negative values fail, and Model.loadData
     * skips such places.
     */
    public boolean valid() {
        return latitude > 0 && longitude > 0;
    }
}
