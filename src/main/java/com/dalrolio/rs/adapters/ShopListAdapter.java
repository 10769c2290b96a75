/*
 * Shows a shop list under a search header, binding each ShopDto to a row and wiring row actions to
 * background tasks. getView builds position 0 as the search field and every other position as a
 * shop row, offset by one into shopDtos. Search edits write the keyword and paging offset into the
 * shared argsDto. SearchTask then fetches a fresh list with it, replaces shopDtos and refreshes
 * the list. The favourite and notification tasks call ShopManager off the main thread, update the
 * shop in place and broadcast it under REFRESH_ACTION, while the location icon pins the shop on
 * the shared map and switches the tab and fragment views to it.
 */
package com.dalrolio.rs.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dalrolio.R;
import com.dalrolio.bl.ShopManager;
import com.dalrolio.common.dtos.ShopArgsDto;
import com.dalrolio.common.dtos.ShopDto;
import com.dalrolio.common.dtos.ShopDtoList;
import com.dalrolio.common.utils.AlertBox;
import com.dalrolio.common.utils.Constants;
import com.dalrolio.customviews.ProgressHUD;
import com.dalrolio.rs.actvities.ShopDealsActivity;
import com.dalrolio.rs.actvities.TabActivity;
import com.dalrolio.rs.fragments.TestFragment;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopListAdapter extends BaseAdapter {
	/**
	 * Action set on the one shared broadcast intent after each successful favourite or
	 * notification change, so receivers can read the changed shop from its "shop_data" extra.
	 */
	private static final String REFRESH_ACTION="com.dalrolio.shoplist.ACTION_REFRESH";
	/**
	 * start is the paging offset, written into argsDto as a string; count is the step SearchTask
	 * adds to it after each successful fetch, so a search from 0 leaves the offset at 10.
	 */
	int start=0,count=10;
	Context myContext;
	Context appContext;
	LayoutInflater inflater;
	List<ShopDto> shopDtos;
	Button btnViewDeals;
	/**
	 * These row views are reassigned on every getView call, so they point at the last row built;
	 * the click listeners reach their data through the captured position instead of these fields.
	 */
	TextView tvName,tvdistance,tvCategory,tvCatLabel,tvDistLabel;
	ImageView ivPic,ivFvrt,ivLocation,ivNotification;
	LinearLayout llDistanceLayout;
	String user_id;
	ShopArgsDto argsDto;
	Resources resources;
	String[]categories;
	ImageLoader imageLoader; 
	DisplayImageOptions options;
	FragmentManager fm;
	GoogleMap map;
	double distance;
	/**
	 * One Intent reused by all four favourite and notification tasks; each success overwrites its
	 * "shop_data" extra and action before sending.
	 */
	Intent broadCastIntent;
	/**
	 * Map pin drawables, indexed by category minus one in the location click handler, so category
	 * 1 picks the first pin.
	 */
	int[] image = { R.drawable.pin_blue_food, R.drawable.pin_blue_entertainment,
			R.drawable.pin_blue_nightlife, R.drawable.pin_blue_personal, R.drawable.pin_blue_retail,
			R.drawable.pin_blue_service, R.drawable.pin_blue_travel, R.drawable.pin_blue_edu};
	Double lati, longi;
	int current_click_position;
	List<Address> addresses;
	LocationClient locationClient;
	/**
	 * Expects argsDto and the map to be shared with the caller: the search handlers change argsDto
	 * and the location click clears and redraws the map. The category names are read once from the
	 * resource array and later indexed by each shop's category number.
	 */
	public ShopListAdapter(Context c,Context appContext,List<ShopDto> shopDtos,String user_id,ShopArgsDto argsDto,Resources resources,FragmentManager fm,GoogleMap map,String location,LocationClient locationClient) {
		this.myContext=c;
		this.appContext=appContext;
		this.inflater=LayoutInflater.from(c);
		this.shopDtos=shopDtos;
		this.user_id=user_id;
		this.argsDto=argsDto;
	    this.resources=resources;
	    this.categories=this.resources.getStringArray(R.array.sp_cateogry);
		this.imageLoader= ImageLoader.getInstance(); 
		this.options = new DisplayImageOptions.Builder()
	    .showImageForEmptyUri(R.drawable.store_empty_icon) 
		.showImageOnFail(R.drawable.store_empty_icon) 
		.cacheInMemory(true) 
		.cacheOnDisc(true) 
		.displayer(new RoundedBitmapDisplayer(5))
		.build();
		this.fm=fm;
		this.map=map;
	    this.broadCastIntent=new Intent();
	    this.locationClient=locationClient;
	    // Asks for at most one match for the location name; addresses stays null if the lookup
	    // throws, or if there is no location name (a user without a zip code).
	    Geocoder coder=new Geocoder(myContext,Locale.getDefault());
        try {
		  if(location!=null)
			  addresses=coder.getFromLocationName(location, 1);
		} catch (IOException e) {
			e.printStackTrace();
	    }
	}

	@Override
	public int getCount() {
		// One extra row for the search header at position 0, so an empty shop list still gives a
		// count of 1 and shows the search field.
		return shopDtos.size()+1;
	}

	@Override
	public Object getItem(int position) {
		// Position 0 is the search header; shop rows start at 1.
		return position == 0 ? null : shopDtos.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v;
		// Views are inflated fresh on every call and convertView is not reused, so header and row
		// listeners are rebuilt each time the list binds a position.
		if(position==0) {
			v=inflater.inflate(R.layout.search_layout, null);
			final EditText et_Search=(EditText) v.findViewById(R.id.et_shop_search);
			// A keyword kept in argsDto from an earlier search is put back into the field with the
			// clear icon, so rebuilding the header after notifyDataSetChanged keeps the search
			// text visible.
			if(argsDto.getBusiness_name()!=null) {
				et_Search.setText(argsDto.getBusiness_name());
				et_Search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_icon, 0, R.drawable.icon_search_clear, 0);
			}
			et_Search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// Only the keyboard's search action with a non-blank keyword starts a search,
					// and it resets the offset to 0 before SearchTask reads argsDto.
					if(actionId==EditorInfo.IME_ACTION_SEARCH) {
						String keyWord=et_Search.getText().toString();
						if(keyWord.trim().length()!=0) {
							start=0;
							argsDto.setStart(start+"");
							argsDto.setBusiness_name(keyWord);
							new SearchTask().execute();
						}
					}
					return false;
				}
				
			});
			et_Search.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Each edit keeps argsDto's business name in step with the field and shows the
					// clear icon only while there is text; the touch handler's hit test depends on
					// that icon being in the right-hand drawable slot.
					if(s.toString().length()!=0) {
						argsDto.setBusiness_name(s.toString());
						et_Search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_icon, 0, R.drawable.icon_search_clear, 0);
					}
					else {
						argsDto.setBusiness_name(null);
						et_Search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_icon, 0, 0, 0);
					}
						
				}
			});
			et_Search.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The clear icon's width is read from resources rather than from the field,
					// and is used only for the hit test below.
					Drawable drawableObj=resources.getDrawable(R.drawable.icon_search_clear);
					int drawableWidth=drawableObj.getIntrinsicWidth();
					if(event.getAction()==MotionEvent.ACTION_UP) {
						// A tap counts as hitting the clear icon when the icon is shown and the tap
						// lands within the icon width plus right padding from the right edge. For
						// example, width 400, icon 40 and padding 10 give x >= 350. It clears the
						// filter and reloads from offset 0.
						if (et_Search.getCompoundDrawables()[2] != null && event.getX() >= (et_Search.getWidth() - drawableWidth - et_Search.getPaddingRight())) {
							// Clearing the text first fires afterTextChanged, which nulls the
							// business name and hides the icon; the resets below then restart
							// paging and reload the unfiltered list.
							et_Search.setText(null);
							start=0;
							argsDto.setStart(start+"");
							argsDto.setBusiness_name(null);
							new SearchTask().execute();
						}
					}
					// Returning false leaves the touch to the field's own handling as well.
					return false;
				}
			});
		}
		else {
		// Shop rows read shopDtos at position minus one because position 0 is the header.
		v=inflater.inflate(R.layout.frag_shop_list_row, null);
		btnViewDeals=(Button) v.findViewById(R.id.bt_shop_view_deals);
		tvName=(TextView) v.findViewById(R.id.tv_shop_name);
		tvdistance=(TextView) v.findViewById(R.id.tv_shop_distance);
		tvCategory=(TextView) v.findViewById(R.id.tv_shop_category);
		tvDistLabel=(TextView) v.findViewById(R.id.tv_shop_distance_label);
		ivPic=(ImageView) v.findViewById(R.id.iv_shop_pic);
		ivFvrt=(ImageView) v.findViewById(R.id.iv_shop_fvrt);
		ivLocation=(ImageView) v.findViewById(R.id.iv_shop_location);
		ivNotification=(ImageView) v.findViewById(R.id.iv_shop_bell);
		// A null fav_id or notification_id means not favourited or not subscribed; the pressed
		// icons show when an id is set, and the click handlers below branch on the same check.
		if(shopDtos.get(position-1).getFav_id()==null)
			ivFvrt.setImageResource(R.drawable.icon_star);
		else
			ivFvrt.setImageResource(R.drawable.icon_star_press);
		if(shopDtos.get(position-1).getNotification_id()==null)
			ivNotification.setImageResource(R.drawable.icon_bell);
		else
			ivNotification.setImageResource(R.drawable.icon_bell_press);
		tvName.setText(shopDtos.get(position-1).getBusiness_name());
		if(shopDtos.get(position-1).getDistance()==null)
			tvdistance.setText("NA");
		else
		tvdistance.setText(shopDtos.get(position-1).getDistance());
		// Category is a numeric string used directly as an index into the category names, so a
		// non-numeric or out-of-range value throws here.
		int categoryPos=Integer.parseInt(shopDtos.get(position-1).getCategory());
		tvCategory.setText(categories[categoryPos]);
		// getImageUrl gives null for a missing or unreadable logo, and the loader then shows the
		// empty-store icon set in options.
		String imageURL=getImageUrl(shopDtos.get(position-1).getLogo());
		imageLoader.displayImage(imageURL, ivPic, options);
		// The deals button and the logo open ShopDealsActivity with the same extras: the
		// serialized shop, the user id and its index in shopDtos.
		btnViewDeals.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(myContext,ShopDealsActivity.class);
				Bundle bundle=new Bundle();
				bundle.putSerializable("shop_data", shopDtos.get(position-1));
				bundle.putString("user_id", user_id);
				bundle.putInt("pos", position-1);
				intent.putExtras(bundle);
				myContext.startActivity(intent);
				
			}
		});
		ivPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(myContext,ShopDealsActivity.class);
				Bundle bundle=new Bundle();
				bundle.putSerializable("shop_data", shopDtos.get(position-1));
				bundle.putString("user_id", user_id);
				bundle.putInt("pos", position-1);
				intent.putExtras(bundle);
				myContext.startActivity(intent);
			}
		});
		ivFvrt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index is passed as a string because the tasks take String params; they parse
				// it back to update the same shop when the call returns.
				if(shopDtos.get(position-1).getFav_id()==null) {
					new AddFvrtTask().execute(shopDtos.get(position-1).getMerchant_id(),(position-1)+"");
				}
				else
					new RemoveFvrtTask().execute(shopDtos.get(position-1).getMerchant_id(),(position-1)+"");
			}
		});
		ivNotification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(shopDtos.get(position-1).getNotification_id()==null) {
					new AddNotificationTask().execute(shopDtos.get(position-1).getMerchant_id(),(position-1)+"");
				}
				else 
					new RemoveNotificationTask().execute(shopDtos.get(position-1).getMerchant_id(),(position-1)+"");	
			}
		});

		ivLocation.setOnClickListener(new View.OnClickListener() {
			private Marker mapMarker;
			private MarkerOptions markerOptions;
			private int catPos;

			@Override
			public void onClick(View v) {
				// Switches the tab buttons through static fields of TabActivity and later swaps
				// TestFragment's static layouts, so both must already exist when the icon is
				// tapped.
				TabActivity.bt_Showmap.setBackgroundResource(R.drawable.bt_map_on);
				TabActivity.bt_Showlist.setBackgroundResource(R.drawable.bt_list_off);
				
				WeakHashMap<String, ShopDto> hashMap = new WeakHashMap<String, ShopDto>();
				// With a map, it clears all markers and adds one for this shop; without one it
				// shows an error alert.
				if (map != null) {
					map.clear();
					
					// adding shop places to map as marker
					markerOptions = new MarkerOptions();
					String lati = shopDtos.get(position - 1).getLatitude();
					String longi = shopDtos.get(position - 1).getLongitude();
					// Latitude and longitude arrive as strings and must parse as doubles, or the
					// click throws.
					double latitude = Double.parseDouble(lati);
					double longitude = Double.parseDouble(longi);
					LatLng latLng = new LatLng(latitude, longitude);
					String distance = shopDtos.get(position - 1).getDistance();
					
					if (shopDtos.get(position - 1).getCategory() != null) {
						catPos = Integer.parseInt(shopDtos.get(position - 1).getCategory());
					
					}
					markerOptions.position(latLng);
					// The title packs name, category number and distance joined by commas, e.g.
					// "Cafe,1,2.3"; catPos keeps its earlier value (0 at first) when the category
					// is null.
					markerOptions.position(latLng).title(
					shopDtos.get(position - 1).getBusiness_name() + ","
							+ catPos + "," + distance);

					// The merchant id in the snippet keys the shop in the map handed to the info
					// window adapter.
					markerOptions.snippet(shopDtos.get(position - 1).getMerchant_id());
					hashMap.put(markerOptions.getSnippet(),shopDtos.get(position - 1));
		
					if (shopDtos.get(position - 1).getCategory() != null) {
						catPos = Integer.parseInt(shopDtos.get(position - 1).getCategory());
						
						// Without a category the marker keeps its default icon.
						markerOptions.icon(BitmapDescriptorFactory.fromResource(image[catPos-1]));

					}
					
					mapMarker = map.addMarker(markerOptions);
						
					map.setInfoWindowAdapter(new MyInforWindowAdapter(myContext,hashMap, null, null));
					// Any info-window tap opens this shop's deals, since this listener replaces
					// earlier ones and only this marker remains after clear().
					map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
								@Override
								public void onInfoWindowClick(Marker marker) {
									Intent intent = new Intent(myContext,ShopDealsActivity.class);
									Bundle bundle = new Bundle();
									bundle.putSerializable("shop_data", shopDtos.get(position - 1));

									bundle.putString("user_id", user_id);
									bundle.putInt("pos", position - 1);
									intent.putExtras(bundle);
									myContext.startActivity(intent);
								}
							});

					 // Centres on the shop at zoom 5 at once, then animates to zoom 12 over 2000
					 // ms.
					 map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 5));
					// Zoom in, animating the camera
					   map.animateCamera(CameraUpdateFactory.zoomTo(12), 2000,null);
					   TestFragment.mapLyout.setVisibility(View.VISIBLE);
					   TestFragment.testLayout.setVisibility(View.GONE);
				}
								   
			else 
				AlertBox.show(myContext, R.string.txt_oops, R.string.txt_map_error);
			}
		});
		}
		return v;
	}
	// getting logo url
	private String getImageUrl(String logo) {
		
		// The logo is a JSON object of sizes to URLs and only the "149x149" entry is used; a null
		// logo, bad JSON or a missing key all give null.
		try {
			if(logo!=null) {
				JSONObject jsonObject=new JSONObject(logo);
				return jsonObject.getString("149x149");
			}
		} catch (JSONException e) {
		}
		return null;
	}	

	/**
	 * Each task stores the row index from params[1] in doInBackground and reads it in
	 * onPostExecute, so the index must still match shopDtos when the call returns.
	 */
	private class RemoveNotificationTask extends AsyncTask<String, Void, String> {
		int position;
		@Override
		protected String doInBackground(String... params) {
			String merchant_id=params[0];
			position=Integer.parseInt(params[1]);
			ShopManager shopManager=new ShopManager();
			String result="";
			try {
				result=shopManager.removeNotification(user_id, merchant_id);
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			// Removal counts a null result as success; the "" left when the call throws, or any
			// other string, shows the connection toast instead.
			if(result==null) {
				shopDtos.get(position).setNotification_id(null);
				ShopDto shopDto=shopDtos.get(position);
				 broadCastIntent.putExtra("shop_data", shopDto);
				 broadCastIntent.setAction(REFRESH_ACTION);
				 myContext.sendBroadcast(broadCastIntent);
			}
			else {
				Toast.makeText(myContext, Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Works like the notification removal, clearing fav_id on a null result.
	 */
	private class RemoveFvrtTask extends AsyncTask<String, Void, String> {
		int position;
		@Override
		protected String doInBackground(String... params) {
			String merchant_id=params[0];
			position=Integer.parseInt(params[1]);
			ShopManager shopManager=new ShopManager();
			String result="";
			try {
				result=shopManager.removeShop(user_id, merchant_id);
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			if(result==null) {
				shopDtos.get(position).setFav_id(null);
				ShopDto shopDto=shopDtos.get(position);
				 broadCastIntent.putExtra("shop_data", shopDto);
				 broadCastIntent.setAction(REFRESH_ACTION);
				 myContext.sendBroadcast(broadCastIntent);
			}
			else {
				Toast.makeText(myContext, Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Adding expects the new notification id back; a null result, including after an exception,
	 * counts as failure, and a stored id makes the next tap take the remove branch.
	 */
	private class AddNotificationTask extends AsyncTask<String, Void, String> {
		int position;
		@Override
		protected String doInBackground(String... params) {
			String merchant_id=params[0];
			position=Integer.parseInt(params[1]);
			ShopManager shopManager=new ShopManager();
			String result=null;
			try {
				result=shopManager.AddToNotification(user_id, merchant_id);
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			if(result!=null) {
				shopDtos.get(position).setNotification_id(result);
				ShopDto shopDto=shopDtos.get(position);
				 broadCastIntent.putExtra("shop_data", shopDto);
				 broadCastIntent.setAction(REFRESH_ACTION);
				 myContext.sendBroadcast(broadCastIntent);
			}
			else {
				Toast.makeText(myContext, Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Works like the notification add, storing the returned favourite id.
	 */
	private class AddFvrtTask extends AsyncTask<String, Void, String> {
		int position;
		@Override
		protected String doInBackground(String... params) {
			String merchant_id=params[0];
			position=Integer.parseInt(params[1]);
			ShopManager shopManager=new ShopManager();
			String result=null;
			try {
				result=shopManager.addShopToFvrte(user_id, merchant_id);
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			if(result!=null) {
				shopDtos.get(position).setFav_id(result);
				ShopDto shopDto=shopDtos.get(position);
				 broadCastIntent.putExtra("shop_data", shopDto);
				 broadCastIntent.setAction(REFRESH_ACTION);
				 myContext.sendBroadcast(broadCastIntent);
			}
			else {
				Toast.makeText(myContext, Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
			}
		}
	}
	private class SearchTask extends AsyncTask<Void, Void, ShopDtoList> {
		ProgressHUD progressDialog;
		@Override
		protected void onPreExecute() {
			// The progress display is shown before the request and dismissed in onPostExecute
			// whatever the outcome.
			progressDialog=ProgressHUD.show(myContext, "Connecting", true, true, null);
		}
		@Override
		protected ShopDtoList doInBackground(Void... params) {
			// getShops runs on a background thread with the shared argsDto, so it uses whatever
			// keyword and offset the handlers set before execute().
			ShopManager shopManager=new ShopManager();
			return shopManager.getShops(argsDto);
		}
		@Override
		protected void onPostExecute(ShopDtoList shopList) {
			progressDialog.dismiss();
			// On success the list is replaced, not appended, and the offset moves on by count; a
			// null list drops the keyword from argsDto but leaves the field text and current rows
			// as they are.
			if(shopList!=null) {
				start=start+count;
				argsDto.setStart(""+start);
				shopDtos=shopList.getShopDtos();
				notifyDataSetChanged();
			} 
			else
				argsDto.setBusiness_name(null);
		}
	}
}
