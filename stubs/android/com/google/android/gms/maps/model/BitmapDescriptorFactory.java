// Stand-in for Google Play services' maps BitmapDescriptorFactory: keeps the drawable id; the
// plain map view draws no icons, so nothing is decoded.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
