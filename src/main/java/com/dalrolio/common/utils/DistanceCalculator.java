package com.dalrolio.common.utils;

import android.location.Location;

public class DistanceCalculator {

    /** The distance between the two places in miles. */
    public static double getDistance(Location from, Location to) {
        return from.distanceTo(to) * 0.000621371;
    }
}
