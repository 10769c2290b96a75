/*
 * Shows one map marker at the latitude, longitude and title passed in the "lati", "longi" and
 * "place" extras; the map is set up only when ConnectionDetector reports a connection.
 */
package com.dalrolio.rs.actvities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalrolio.R;
import com.dalrolio.common.utils.ConnectionDetector;

public class LocationActivity extends SherlockFragmentActivity{


	LocationClient locationClient;
	Marker mapMarker;
	GoogleMap map;
	Bundle bundle;
	Double lati,longi;
	String place;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_map);
		
		bundle = getIntent().getExtras();
		// Bundle.getDouble returns 0.0 when a key is absent.
		lati =bundle.getDouble("lati");
		longi =bundle.getDouble("longi");
		place = bundle.getString("place");
		
		ConnectionDetector con = new ConnectionDetector(getApplicationContext());
		if (con.hasConnection()) {

			
				map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
						R.id.map_adds_fragment)).getMap();

				LatLng latLng = new LatLng(lati, longi);

				mapMarker = map.addMarker(new MarkerOptions().position(latLng)
						.title(place)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.maps_pin)));

				// Jumps to zoom 5 on the marker, then animates to zoom 15 over 2000 ms, so the map
				// zooms in on the marker.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 5));
				map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
		}
	}
}
