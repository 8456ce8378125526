package com.cybetec.util.device;

import android.location.Location;

import com.cybetec.services.location.LocationService;

import java.util.Locale;
import java.util.Random;

/**
 * Locations written as "latitude,longitude" text, and distances between them.
 */
public class LocationUtils {

    private static final float METERS_IN_KM = 1000f;
    private static final float METERS_IN_MILE = 1609.344f;
    private static final double EARTH_RADIUS = 6371000.0;

    /**
     * {latitude, longitude} of "32.08,34.78" (a ';' or a space also separates them), or null when
     * the text is not two numbers in range.
     */
    public static double[] convertCoordinates(String location) {
        if (location == null) {
            return null;
        }
        String[] parts = location.trim().split("\\s*[,; ]\\s*");
        if (parts.length != 2) {
            return null;
        }
        try {
            double latitude = Double.parseDouble(parts[0]);
            double longitude = Double.parseDouble(parts[1]);
            if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
                return null;
            }
            return new double[] {latitude, longitude};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Distance from one location to the other in km (miles when imperial), or -1 when either is
     * missing or bad.
     */
    public static float distanceToObject(String from, String to, boolean imperial) {
        double[] c1 = convertCoordinates(from);
        double[] c2 = convertCoordinates(to);
        if (c1 == null || c2 == null) {
            return -1;
        }
        return toUnits(distance(c1[0], c1[1], c2[0], c2[1]), imperial);
    }

    /**
     * Distance from the device's current location, or -1 when it is unknown.
     */
    public static float distanceToObject(String to, boolean imperial) {
        Location current = LocationService.getCurrentLocation();
        double[] c = convertCoordinates(to);
        if (current == null || c == null) {
            return -1;
        }
        return toUnits(distance(current.getLatitude(), current.getLongitude(), c[0], c[1]), imperial);
    }

    /**
     * A random point at most the given meters from the location, in the same text form; the text
     * itself when it is not a location.
     */
    public static String getRandomLocation(String location, double meters) {
        double[] c = convertCoordinates(location);
        if (c == null) {
            return location;
        }
        Random random = new Random();
        double distance = meters * Math.sqrt(random.nextDouble());
        double angle = 2 * Math.PI * random.nextDouble();
        double dLat = Math.toDegrees(distance * Math.cos(angle) / EARTH_RADIUS);
        double dLng = Math.toDegrees(distance * Math.sin(angle)
                / (EARTH_RADIUS * Math.cos(Math.toRadians(c[0]))));
        return String.format(Locale.US, "%.6f,%.6f", c[0] + dLat, c[1] + dLng);
    }

    /**
     * Great-circle distance in meters.
     */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static float toUnits(double meters, boolean imperial) {
        return (float) (meters / (imperial ? METERS_IN_MILE : METERS_IN_KM));
    }
}
