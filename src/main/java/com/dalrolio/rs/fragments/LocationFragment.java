/*
 * Shows a list of shops as markers on a Google map. onCreateView reads the serialized shop list
 * from the arguments and swaps in a new map fragment whose surface is drawn on top.
 * onActivityCreated then polls until that map exists and adds one marker per shop, titled with
 * name, category and distance. The camera centers on the first marker placed. The fields carry the
 * list, the map and the last marker between these two steps.
 */
package com.dalrolio.rs.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalrolio.R;
import com.dalrolio.common.dtos.ShopDto;
import com.dalrolio.common.dtos.ShopDtoList;
import com.dalrolio.common.utils.Constants;

import java.util.List;

public class LocationFragment extends Fragment {
	SupportMapFragment fragment;
	LatLng latLng;
	MarkerOptions markerOptions;
	Marker mapMarker;
	GoogleMap map;
	ShopDtoList shopDtoList;
	Bundle arguments;
	List<ShopDto> shopDtos;
	
	/**
	 * Pin icons indexed by category minus one, so category 1 uses the food pin and category 8 the
	 * edu pin.
	 */
	int[] image={R.drawable.pin_blue_food,R.drawable.pin_blue_entertainment,R.drawable.pin_blue_nightlife,R.drawable.pin_blue_personal,
			R.drawable.pin_blue_retail,R.drawable.pin_blue_service,R.drawable. pin_blue_travel,R.drawable.pin_blue_edu};
		
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		View view=inflater.inflate(R.layout.frag_map_layout,null);	
		arguments = getArguments();
		// Without arguments shopDtos stays null, and the map later shows no markers.
		if (arguments != null) {
		shopDtoList = (ShopDtoList) arguments.getSerializable("shop_list");
		shopDtos = shopDtoList.getShopDtos();
		}
		GoogleMapOptions options =new GoogleMapOptions();
		// Draws the map surface above other views in the window.
		options.zOrderOnTop(true);
		fragment=SupportMapFragment.newInstance(options);
		FragmentTransaction ft=getFragmentManager().beginTransaction();
		// Puts the map into the shop_content container under the tag "location".
		ft.replace(R.id.shop_content, fragment, "location");
		ft.commit();
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Handler handler=new Handler();
		// Poll until the map is available, then place a marker per shop
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// getMap returns null until the map is ready, so this runnable reposts itself
				// every 500 ms until it is not, or until the fragment has left the screen.
				if (!isAdded())
					return;
				map=fragment.getMap();
			
			if(map!=null){
				boolean isfirst=true;	
				if (shopDtos != null) {
				for (ShopDto shopDto : shopDtos) {
				String lati = shopDto.getLatitude();
				String longi = shopDto.getLongitude();
			// Any exception for a shop, such as unparsable coordinates or category, is swallowed,
			// so that shop gets no marker and the loop moves on to the next one.
			try{
				double latitude = Double.parseDouble(lati);
				double longitude = Double.parseDouble(longi);
			
				latLng=new LatLng(latitude,longitude);
				markerOptions= new MarkerOptions();
				String distance = shopDto.getDistance();
				// With no category, index 0 of Constants.CATEGORY names the title and the marker
				// keeps the default icon.
				int cat =0;
				
				if (shopDto.getCategory()!=null) {
					 cat= Integer.parseInt(shopDto.getCategory());	
					 
				}
				
	            markerOptions.position(latLng).title(shopDto.getBusiness_name()+", "+Constants.CATEGORY[cat]+(distance==null?"":","+distance));
	           
	            
	            int category=0;
				if(shopDto.getCategory()!=null){
					category=Integer.parseInt(shopDto.getCategory());
					markerOptions.icon(BitmapDescriptorFactory.fromResource(image[category-1]));
				}
				
	            mapMarker = map.addMarker(markerOptions);
	           
	            // isfirst is cleared only after a marker is added, so if the first shop fails to
	            // parse, the camera centers on the next shop that succeeds.
	            if (isfirst) {
					// Jumps to zoom 5 at the first shop, then animates in to zoom 12 over 2000 ms.
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,5));
					 map.animateCamera(CameraUpdateFactory.zoomTo(12), 2000, null);
					 isfirst=false;
				}
			}catch (Exception e) {
			
			}
			
			}
				}
	              } else{
				// Map not ready yet, so the same runnable is posted again in 500 ms.
				handler.postDelayed(this, 500);
			}
			}
		}, 500);
}
	
}
