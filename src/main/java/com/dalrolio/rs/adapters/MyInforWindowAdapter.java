/*
 * Supplies a custom Google Maps info window for shop markers: the marker's snippet looks up a
 * ShopDto in the shared WeakHashMap, and the one view inflated in the constructor is refilled with
 * that shop's logo, name, category and distance each time a window opens. Markers with no matching
 * shop fall through to the map's default window.
 */
package com.dalrolio.rs.adapters;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dalrolio.R;
import com.dalrolio.common.dtos.ShopDto;
import com.dalrolio.common.utils.Constants;

import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInforWindowAdapter implements  GoogleMap.InfoWindowAdapter{

	private View myContentsView;
	LayoutInflater inflater;
	/**
	 * Being a WeakHashMap, an entry can drop once its key string is no longer strongly referenced
	 * elsewhere; its marker then gets the default window.
	 */
	WeakHashMap<String, ShopDto>hashMap;
	/**
	 * Measured from when a shop has no distance of its own, so it must be non-null in that case.
	 */
	Location location;
	Address address;
	ImageLoader imageLoader;
	private DisplayImageOptions options;
	ImageView iv_Pic;
	TextView tv_Name,tv_Distance,tv_Category;
	Button bt_More;
	public MyInforWindowAdapter(Context c,WeakHashMap<String, ShopDto>hashMap
			,Location loc,Address address) {
		inflater = LayoutInflater.from(c);
		// The same view instance is refilled for every marker rather than inflated per window.
		myContentsView = inflater.inflate(R.layout.info_window_layout, null);
		this.hashMap=hashMap;
		location=loc;
		this.address=address;
		imageLoader= ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.store_empty_icon)
		.showImageOnFail(R.drawable.store_empty_icon).cacheInMemory(true)
		.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(5))
		.build();

	}
	@Override
	public View getInfoContents(Marker marker) {
		// Asked only when getInfoWindow returns null (no shop); null keeps the default contents.
		Log.e("getInfoContents", "first");
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		Log.e("getInfoWindow", "first");
		// the marker snippet is the key of the shop in the map
		ShopDto shopDto=hashMap.get(marker.getSnippet());
		if(shopDto!=null){
			Log.e("name", shopDto.getBusiness_name());
		}
		tv_Name=(TextView)myContentsView.findViewById(R.id.tv_Info_Window_Name);
		tv_Distance=(TextView)myContentsView.findViewById(R.id.tv_Info_Window_Distance);
		tv_Category=(TextView)myContentsView.findViewById(R.id.tv_Info_Window_Category);
		iv_Pic=(ImageView)myContentsView.findViewById(R.id.iv_info_pic);		
		
		// A marker whose snippet maps to no shop gets the default info window.
		if (shopDto == null)
			return null;
		String imageUrl=getImageUrl(shopDto.getLogo());
		imageLoader.displayImage(imageUrl, iv_Pic,options);
		tv_Name.setText(shopDto.getBusiness_name());
		// A null category falls back to index 0; otherwise "3" shows Constants.CATEGORY[3], and a
		// value outside the array throws.
		int catPos=0;
		if(shopDto.getCategory()!=null){
			catPos=Integer.parseInt(shopDto.getCategory());
		}
		
		tv_Category.setText(Constants.CATEGORY[catPos]);
		String distance;
		if(shopDto.getDistance()==null){
			double lati=Double.parseDouble(shopDto.getLatitude());
			double lon=Double.parseDouble(shopDto.getLongitude());
			// Copying the user location keeps its other fields; only the coordinates are replaced
			// with the shop's.
			Location dest=new Location(location);
			dest.setLatitude(lati);
			dest.setLongitude(lon);
			// distanceTo gives metres; 1609.344 m times 0.00062137119 gives about 1.0, shown with
			// all the double's digits since no rounding is done.
			float dist=location.distanceTo(dest);
			// metres to miles
			 distance=(dist)*0.00062137119+"";
		}else{
			distance=shopDto.getDistance();
		}
		tv_Distance.setText(distance);
		
		return myContentsView;
	}
	/**
	 * Reads the "149x149" size from the logo JSON; bad JSON or a missing key returns null, shown
	 * as store_empty_icon.
	 */
	private String getImageUrl(String logo) {

		if (logo != null) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(logo);
				return jsonObject.getString("149x149");
			} catch (JSONException e) {
			}

		}

		return null;
	}

}
