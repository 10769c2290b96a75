// Stand-in for Google Play services' GoogleMapOptions (the plain map view has no surface to
// order, so the value is only kept).
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    boolean zOrderOnTop;

    public GoogleMapOptions zOrderOnTop(boolean zOrderOnTop) {
        this.zOrderOnTop = zOrderOnTop;
        return this;
    }
}
