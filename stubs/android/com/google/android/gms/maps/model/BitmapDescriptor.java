// Stand-in for Google Play services' maps BitmapDescriptor: the drawable id of a marker icon.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
