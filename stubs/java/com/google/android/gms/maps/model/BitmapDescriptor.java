// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor: it only keeps
// the drawable resource id of a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
