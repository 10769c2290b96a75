// Stand-in for Google Play services' SupportMapFragment: a support Fragment whose view is the
// plain list GoogleMap draws. getMap is null until the view has been made.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap();
        }
        LinearLayout layout = new LinearLayout(getActivity());
        map.attach(layout);
        return layout;
    }

    public GoogleMap getMap() {
        return map;
    }
}
