package com.welderel.app.helpers;

import android.content.res.Resources;
import android.graphics.PointF;
import android.location.Location;

public class Utils {

    /*
     * Radius of the earth used by the (spherical) Web Mercator projection in meters
     */
    private final static double EARTH_RADIUS_IN_METERS = 6378137.0;

    private Utils() {
    }

    /***
     * DISPLAY UNITS
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /***
     * MATH
     *
     * @return value mapped linearly from the range [inMin, inMax] onto the range [outMin, outMax]
     */
    public static float linearTransform(float value, float inMin, float inMax, float outMin, float outMax) {
        if (inMax == inMin) {
            return outMin;
        }
        return outMin + (value - inMin) * (outMax - outMin) / (inMax - inMin);
    }

    /***
     * Web Mercator projection of a geo location, in meters.
     * The y axis grows southwards as it does on the map.
     */
    public static PointF mercatorProjectionMapPointForLocation(Location location) {
        double longitude = Math.toRadians(location.getLongitude());
        double latitude = Math.toRadians(location.getLatitude());

        double x = EARTH_RADIUS_IN_METERS * longitude;
        double y = EARTH_RADIUS_IN_METERS * Math.log(Math.tan(Math.PI / 4.0 + latitude / 2.0));

        return new PointF((float) x, (float) -y);
    }

    /***
     * FORMATTING
     *
     * @return distance formatted as "850 m" below one kilometer, otherwise as "1.2 km"
     */
    public static String distanceFormatted(double meters) {
        long roundedMeters = Math.round(meters);
        if (roundedMeters < 1000) {
            return roundedMeters + " m";
        }
        return String.format("%.1f", meters / 1000.0) + " km";
    }
}
