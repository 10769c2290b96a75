/*
 * Shows a pageable list of shops and a map of markers for the same data, and lets the user filter
 * by category, change the sort, show only favourites and set a zip code. Each filter change writes
 * into the shared argsDto and runs GetDataTask, which replaces shopDtos. Scrolling to the end runs
 * EndlessShopTask, which appends the next page. After either task, distances are worked out from
 * the last known location, the list may be sorted by distance, a new ShopListAdapter is set, and
 * markers are redrawn. The start field is the paging cursor and goes up by count after each
 * successful load.
 */
package com.dalrolio.rs.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalrolio.R;
import com.dalrolio.bl.ShopManager;
import com.dalrolio.common.dtos.ShopArgsDto;
import com.dalrolio.common.dtos.ShopDto;
import com.dalrolio.common.dtos.ShopDtoList;
import com.dalrolio.common.utils.ConnectionDetector;
import com.dalrolio.common.utils.Constants;
import com.dalrolio.common.utils.DistanceCalculator;
import com.dalrolio.customviews.CustomAlertDialog;
import com.dalrolio.customviews.ProgressHUD;
import com.dalrolio.rs.actvities.PopUpMe;
import com.dalrolio.rs.actvities.ShopDealsActivity;
import com.dalrolio.rs.actvities.TabActivity;
import com.dalrolio.rs.adapters.MyInforWindowAdapter;
import com.dalrolio.rs.adapters.ShopListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TestFragment extends Fragment implements View.OnClickListener,GooglePlayServicesClient.ConnectionCallbacks,GooglePlayServicesClient.OnConnectionFailedListener{

	/**
	 * Action of the broadcast that the receiver registered in onActivityCreated listens for, to
	 * update favourite and notification ids of one shop in place.
	 */
	private static final String REFRESH_ACTION = "com.dalrolio.shoplist.ACTION_REFRESH";

	private PullToRefreshListView lvShopListView;
	/**
	 * These layouts and flags are static, so other classes can switch list and map visibility
	 * without holding this fragment.
	 */
	public static LinearLayout testLayout;
	public static boolean isList = true;
	public static boolean isMap = false;
	public static LinearLayout mapLyout;
	Context appContext;
	protected int lastPos;
	String user_id;
	ImageView ivFvrte;
	Context myContext;
	Spinner spByCategory;
	Spinner spByName;
	String user_alias;
	private int position;
	/**
	 * Paging cursor and page size: the first load asks for start 0 and count 10, success moves
	 * start to 10, and the next endless load asks for 10 to 19.
	 */
	int start = 0;
	int count =10;
	List<String> categoryList=new ArrayList<String>();
	String sort_distance = "1";
	ShopListAdapter shopListAdapter;
	String[] spSortBy1;
	String[] spSortBy2;
	ShopArgsDto argsDto;
	ProgressBar progressBar;
	/**
	 * Read once when the fragment is built and refreshed from Constants.userDto by the listeners
	 * and the clear button; the zip dialog overwrites it with typed text.
	 */
	String zipcode = Constants.userDto.getZipcode();
	public static  LinearLayout emptyLayout;
	Button bt_clear_empty;
	private LatLng latLng;
	private MarkerOptions markerOptions;
	GoogleMap map;
	String city = Constants.userDto.getCity();
	SupportMapFragment fragment;
	Geocoder geocoder;
	/**
	 * When true the list and map show fvrtShopDtos (shops with a non-null fav id) instead of
	 * shopDtos.
	 */
	boolean showFvrte = false;
	Marker mapMarker;
	LocationClient locationClient;
	SharedPreferences preferences;
	/**
	 * isDataAvailable turns false when an endless page comes back empty, which stops further page
	 * loads until GetDataTask sets it true again; isLoding blocks a second page load while one is
	 * running.
	 */
	boolean isDataAvailable = true;
	boolean isLoding = false;
	boolean fvrt_only=false;
	ConnectionDetector detector;
	BroadcastReceiver receiver;

	List<ShopDto> shopDtos = new ArrayList<ShopDto>();
	List<ShopDto> fvrtShopDtos = new ArrayList<ShopDto>();
	/**
	 * Marker icons indexed by shop category minus one, so category 1 uses the first pin and
	 * category 8 the last.
	 */
	int []image={			
			R.drawable.pin_blue_food,
			R.drawable.pin_blue_entertainment,
			R.drawable.pin_blue_nightlife,
			R.drawable.pin_blue_personal,
			R.drawable.pin_blue_retail,
			R.drawable.pin_blue_service,
			R.drawable.pin_blue_travel,
			R.drawable.pin_blue_edu
	};

	/**
	 * Only finds views, fills the two spinners from string arrays and reads user_id and user_alias
	 * from preferences; listeners and the first request are set up in onActivityCreated once the
	 * views exist.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		argsDto = new ShopArgsDto();
		myContext = getActivity();
		spSortBy1 = getResources().getStringArray(R.array.sp_sort);
		spSortBy2 = getResources().getStringArray(R.array.sp_cateogry);
		preferences = getActivity().getSharedPreferences("SeeYou", Context.MODE_PRIVATE);
		user_id= preferences.getString("uId", null);
		user_alias = preferences.getString("user_alias", "");
		View contentView =inflater. inflate(R.layout.frag_test, null);
		ivFvrte = (ImageView) contentView.findViewById(R.id.iv_shop_fvrtes);
		spByCategory = (Spinner) contentView.findViewById(R.id.sp_shop_by_category);
		spByName =(Spinner ) contentView.findViewById(R.id.sp_shop_by_Name);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_layout,
				spSortBy1);
		adapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spByName.setAdapter(adapter);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_layout,
				spSortBy2);
		adapter2
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spByCategory.setAdapter(adapter2);
		ivFvrte.setOnClickListener(this);
		// The map comes from a SupportMapFragment found through the fragment manager, and getMap
		// may give null; addMarkerstoMap checks for that before drawing.
		fragment=(SupportMapFragment) getFragmentManager().findFragmentById(R.id.shop_map_fragment);
		testLayout = (LinearLayout) contentView.findViewById(R.id.test_layout);
		mapLyout = (LinearLayout) contentView.findViewById(R.id.map_layout);
		emptyLayout = (LinearLayout) contentView.findViewById(R.id.empty_layout);
		bt_clear_empty = (Button) contentView.findViewById(R.id.bt_shop_clear_btn);


		progressBar = (ProgressBar) contentView.findViewById(R.id.pb_endless_progrss_bar);
		progressBar.setVisibility(View.GONE);
		lvShopListView = (PullToRefreshListView) contentView.findViewById(R.id.lv_shop_list);
		detector = new ConnectionDetector(getActivity().getApplicationContext());


		map = ((SupportMapFragment) getFragmentManager().findFragmentById(R.id.shop_map_fragment)).getMap();
		return contentView;

	}

	/**
	 * Wires every listener, sets the first request values and registers the refresh receiver. It
	 * sends no request directly: Android calls each spinner's selection listener once its adapter
	 * is set, which starts the first load.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		PopUpMe me = new PopUpMe(getActivity());
		me.shopListTutorial();
		TabActivity.bt_Showlist.setOnClickListener(this);
		TabActivity.bt_Showmap.setOnClickListener(this);
		bt_clear_empty.setOnClickListener(this);
	
		// Initial request: first page of 10 for the user's city, sort_distance "1" and a distance
		// of "10000"; the clear button later sets "5000".
		argsDto.setCount(String.valueOf(count));
		argsDto.setStart(String.valueOf(start));
		argsDto.setUser_id(user_id);
		argsDto.setCity(city);
		argsDto.setSort_distance(sort_distance);
		argsDto.setDistance("10000");



		geocoder = new Geocoder(getActivity());
		// The LocationClient is created only when Play services report SUCCESS, so locationClient
		// can stay null and later readers must allow for that.
		int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		if(resp ==ConnectionResult.SUCCESS ){
			locationClient =  new LocationClient(getActivity(), this, this);
			locationClient.connect();
			Log.e("connected", "connected");
		}
		spByCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {

				zipcode = Constants.userDto.getZipcode();
				argsDto.setCity(city);
				String[] category =null;
				// Position 0 means all categories and sends a null category; position 3, for
				// example, sends the array {"3"}.
				if(pos>0){
					categoryList.clear();
					categoryList.add(String.valueOf(pos));
					category  = categoryList.toArray(new String[categoryList.size()]);

				}
				else { 
					categoryList.clear();
				}
				// A category change always starts over from the first page.
				start = 0;
				argsDto.setStart(String.valueOf(start));
				argsDto.setCategory(category);
				if(new ConnectionDetector(getActivity().getApplicationContext()).hasConnection()){
					new GetDataTask().execute();
				}else{
					Toast.makeText(getActivity().getApplicationContext(), Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
				}

			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {


			}
		});


		spByName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {
				Log.e("select", spSortBy1[pos]);
				start = 0;
				argsDto.setStart(String.valueOf(start));
				zipcode = Constants.userDto.getZipcode();
				city = Constants.userDto.getCity();
				argsDto.setCity(city);
				// Position 0 only resets sort_distance to "1" and does not fetch; position 2, for
				// example, sends sort_distance "1" and fetches.
				if(pos >0){
					sort_distance = String.valueOf(pos-1);
					argsDto.setSort_distance(sort_distance);
					if(new ConnectionDetector(getActivity().getApplicationContext()).hasConnection()){	
						new GetDataTask().execute();
					}else{
						Toast.makeText(getActivity().getApplicationContext(), Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
					}
				} else{ 
					sort_distance ="1";
					argsDto.setSort_distance(sort_distance);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(REFRESH_ACTION);
		// Finds the shop with the same merchant id in whichever list is shown and copies the
		// notification id and fav id, so the star and bell state match changes made elsewhere
		// without a new request.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.e("onReceive", " in progress");
				ShopDto shopDto = (ShopDto) intent.getSerializableExtra("shop_data");

				if(showFvrte){
					for(int i=0;i<fvrtShopDtos.size();i++){
						if(fvrtShopDtos.get(i).getMerchant_id().equals(shopDto.getMerchant_id())){
							fvrtShopDtos.get(i).setNotification_id(shopDto.getNotification_id());
							fvrtShopDtos.get(i).setFav_id(shopDto.getFav_id());
						}
					}
				}else {
					for (int i = 0; i < shopDtos.size(); i++) {
						if(shopDtos.get(i).getMerchant_id().equals(shopDto.getMerchant_id())){
							shopDtos.get(i).setNotification_id(shopDto.getNotification_id());
							shopDtos.get(i).setFav_id(shopDto.getFav_id());
						}
					}
				}
				shopListAdapter.notifyDataSetChanged();
			}
		};

		// Registered on the activity, so onDestroy must unregister it from the same activity.
		getActivity().registerReceiver(receiver, intentFilter);


		// Loads the next page when the last row appears, unless a load is already running or the
		// last page came back empty.
		lvShopListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (isDataAvailable && !isLoding) {
					// Remembered so EndlessShopTask can scroll back here after it swaps in a new
					// adapter.
					lastPos = lvShopListView.getRefreshableView().getFirstVisiblePosition();
					argsDto.setStart(String.valueOf(start));
					if (detector.hasConnection()) {
						new EndlessShopTask().execute(argsDto);
					} else {
						Toast.makeText(getActivity().getApplicationContext(), Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT)
						.show();

					}
				}
			}
		});
		// Pull to refresh starts again from the first page with the user's current city.
		lvShopListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("Loading");
				start = 0;
				argsDto.setStart("0");
				zipcode = Constants.userDto.getZipcode();
				city = Constants.userDto.getCity();
				argsDto.setCity(city);
				if(detector.hasConnection()){

					new GetDataTask().execute(argsDto);
				}
				else{

					Toast.makeText(getActivity().getApplicationContext(), Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	/**
	 * Undoes what onActivityCreated set up: the broadcast receiver and, if it was created, the
	 * location client connection.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(receiver);
		if (locationClient != null)
			locationClient.disconnect();
	}

	/**
	 * One handler for the favourites star, the list and map tab buttons, the location button and
	 * the clear button; several branches may be tested per click but each view matches only its
	 * own.
	 */
	@Override
	public void onClick(View v) {
		if(v.equals(ivFvrte)){
			showFvrte = !showFvrte;
			if(showFvrte){
				// Builds the favourites list from the rows already loaded, with no request;
				// switching back reuses shopDtos as they are.
				fvrtShopDtos = new ArrayList<ShopDto>();
				for(ShopDto shopDto:shopDtos){
					if(shopDto.getFav_id() != null){
						fvrtShopDtos.add(shopDto);
					}
				}
				shopListAdapter = new ShopListAdapter(myContext, appContext, fvrtShopDtos, user_id, argsDto, getResources(),getFragmentManager(),map,zipcode,locationClient);
				lvShopListView.setAdapter(shopListAdapter);
				ivFvrte.setImageResource(R.drawable.icon_star_large_on);
			}else{
				shopListAdapter = new ShopListAdapter(myContext, appContext, shopDtos, user_id, argsDto, getResources(),getFragmentManager(),map,zipcode,locationClient);
				lvShopListView.setAdapter(shopListAdapter);
				ivFvrte.setImageResource(R.drawable.icon_star_large_off);
			}
		}
		if(v.equals(TabActivity.bt_Showlist)){
			isList =true;
			TabActivity.bt_Showlist.setBackgroundResource(R.drawable.bt_list_on);
			TabActivity.bt_Showmap.setBackgroundResource(R.drawable.bt_map_off);
			testLayout.setVisibility(View.VISIBLE);
			mapLyout.setVisibility(View.GONE);
		}
		// Markers are redrawn from shopDtos on every switch to the map, even when favourites are
		// shown in the list.
		if(v.equals(TabActivity.bt_Showmap)){
			isList = false;
			TabActivity.bt_Showmap.setBackgroundResource(R.drawable.bt_map_on);
			TabActivity.bt_Showlist.setBackgroundResource(R.drawable.bt_list_off);
			testLayout.setVisibility(View.GONE);
			addMarkerstoMap(shopDtos);
			mapLyout.setVisibility(View.VISIBLE);
		}
		if(v.equals(TabActivity.bt_location))
			showZipcodeDialog();
		// Resets the paging cursor, category, business name and sort, and widens nothing: the
		// distance becomes "5000", then the first page is fetched.
		if(v.equals(bt_clear_empty)){
			start = 0;
			categoryList =new ArrayList<String>();
			zipcode = Constants.userDto.getZipcode();
			sort_distance = null;
			argsDto.setStart(String.valueOf(start));
			argsDto.setCity(city);
			argsDto.setBusiness_name(null);
			argsDto.setSort_distance(sort_distance);
			argsDto.setCategory(null);
			argsDto.setDistance("5000");
			new GetDataTask().execute();
		}

	}



	/**
	 * Shows a dialog for a zip code; submit closes it and fetches the first page again only when
	 * there is a connection and the trimmed text has exactly five characters.
	 */
	private void showZipcodeDialog() {
		CustomAlertDialog.Builder zipDialog = new CustomAlertDialog.Builder(getActivity());
		zipDialog.setTitle(getResources().getString(R.string.txt_enter_zip_code));
		View layoutView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_zip_code, null);
		final EditText et_zip = (EditText) layoutView.findViewById(R.id.et_zipdialog_zip);
		final Button bt_submit = (Button) layoutView.findViewById(R.id.bt__zipdialog_submit);
		zipDialog.setContentView(layoutView);
		final Dialog dialog = zipDialog.create();
		dialog.show();
		bt_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				argsDto.setCity(city);
				if (detector.hasConnection()) {
					// The zip code field is replaced before the length check, so "1234" is kept
					// for geocoding and adapters even though no fetch runs.
					zipcode = et_zip.getText().toString();
					if (zipcode.trim().length() == 5) {

						start = 0;
						argsDto.setStart(String.valueOf(start));
						argsDto.setCity(city);
						new GetDataTask().execute();
					}
				} 
			}

		}
				);
	}


	/**
	 * Replaces the whole result set and is used by every filter change, refresh and the clear
	 * button; doInBackground reads the shared argsDto field whether or not it is passed.
	 */
	private class GetDataTask extends AsyncTask<ShopArgsDto, Void, ShopDtoList> {
		ProgressHUD progressDialog;
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressHUD.show(myContext, "Connecting", true, true, null);
			isDataAvailable = true;
			// Cleared before the request so onPostExecute can rebuild it from the new page only.
			fvrtShopDtos = new ArrayList<ShopDto>();
		}

		@Override
		protected ShopDtoList doInBackground(ShopArgsDto... params) {
			ShopManager manager = new ShopManager();
			return manager.getShops(argsDto);
		}

		@Override
		protected void onPostExecute(ShopDtoList shopDtoList) {
			progressDialog.dismiss();
			if (shopDtoList != null) {
				lvShopListView.setVisibility(View.VISIBLE);
				emptyLayout.setVisibility(View.GONE);
				// On success the new page replaces the old rows, and both lists, the adapter and
				// the markers are rebuilt from it.
				shopDtos= shopDtoList.getShopDtos();
				for(ShopDto shopDto:shopDtos){
					if(shopDto.getFav_id() != null){
						fvrtShopDtos.add(shopDto);
					}
				}
				if(showFvrte){
					setUserLocation(fvrtShopDtos);
					// Spinner position 1 keeps the server order; every other position sorts by the
					// distance just set by setUserLocation.
					if(spByName.getSelectedItemPosition()!=1){
						Collections.sort(fvrtShopDtos, ShopDto.distanceComparator);
					}
					shopListAdapter = new ShopListAdapter(myContext, appContext, fvrtShopDtos, user_id, argsDto, getResources(),getFragmentManager(),map,zipcode,locationClient);
					addMarkerstoMap(fvrtShopDtos);
				}
				else{
					setUserLocation(shopDtos);
					if(spByName.getSelectedItemPosition()!=1){
						Collections.sort(shopDtos, ShopDto.distanceComparator);
					}
					shopListAdapter = new ShopListAdapter(myContext, appContext, shopDtos, user_id, argsDto, getResources(),getFragmentManager(),map,zipcode,locationClient);
					addMarkerstoMap(shopDtos);
				}
				lvShopListView.setAdapter(shopListAdapter);
				// Moves the cursor past this page so the next endless load asks for the following
				// one.
				start += count;
			} else {
				// A null result empties both lists and shows the empty layout instead of the list.
				shopDtos = new ArrayList<ShopDto>();
				fvrtShopDtos = new ArrayList<ShopDto>();
				lvShopListView.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);

			}
			// Ends the pull to refresh animation whether or not the load worked.
			lvShopListView.onRefreshComplete();
		}
	}





	/**
	 * Clears the map and adds one marker per shop whose coordinates parse. The first such marker
	 * moves the camera to zoom 5 and then animates to zoom 12 over 2000 ms. It also installs an
	 * info window adapter and a click handler that opens the shop's deals.
	 */
	private void addMarkerstoMap(List<ShopDto> shops) {
		if (map != null) {
			position = 0;
			map.clear();
			WeakHashMap<String, ShopDto> hashMap = new WeakHashMap<String, ShopDto>();
			boolean isfirst = true;
			List<Address> addresses = null;
			// Geocodes the current zip code to one address, which the info window adapter receives
			// with the last known location; an IOException leaves the address null.
			Geocoder geocoder = new Geocoder(myContext, Locale.getDefault());
			try {
				if (zipcode != null)
					addresses = geocoder.getFromLocationName(zipcode, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			Address address = null;
			// Needs locationClient to be non-null here.
			Location loc = locationClient.getLastLocation();
			if (addresses != null && !(addresses.size() == 0)) {
				address = addresses.get(0);
			}
			for (ShopDto shopDto : shops) {

				String lati = shopDto.getLatitude();
				String longi = shopDto.getLongitude();
				try {
					// A shop with a missing or unparsable coordinate or category throws, and the
					// empty catch skips it, so it gets no marker.
					double latitude = Double.parseDouble(lati);

					double longitude =  Double.parseDouble(longi);
					latLng = new LatLng(latitude, longitude);
					markerOptions = new MarkerOptions();
					// The title carries the category after a comma, for example "Cafe,3", and the
					// snippet holds the shop id, which the click handler uses to find the shop.
					int catPos = 0 ;
					if(shopDto.getCategory()!=null){
						catPos =  Integer.parseInt(shopDto.getCategory());

					}
					markerOptions.position(latLng).title(shopDto.getBusiness_name()+","+catPos);
					markerOptions.snippet(shopDto.getId());
					if(shopDto.getCategory()!=null){
						catPos =  Integer.parseInt(shopDto.getCategory());

						// Category 3 picks image[2]; a shop with no category keeps the default
						// marker icon.
						markerOptions.icon(BitmapDescriptorFactory.fromResource(image[catPos-1]));
					}
					mapMarker = map.addMarker(markerOptions);
					// Keyed by shop id so the info window adapter can find the shop for a marker
					// from its snippet.
					hashMap.put(markerOptions.getSnippet(), shopDto);
					if (isfirst) {
						map.moveCamera(CameraUpdateFactory
								.newLatLngZoom(latLng, 5.0f));
						map.animateCamera(CameraUpdateFactory.zoomTo(12.0f),
								2000, null);
						isfirst = false;
					}

				} catch (Exception e) {
				}

			}

			map.setInfoWindowAdapter(new MyInforWindowAdapter(myContext,
					hashMap, loc, address));
			// Finds the shop in shopDtos whose id equals the marker snippet and opens
			// ShopDealsActivity with it, the user id and its index as "pos".
			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

				@Override
				public void onInfoWindowClick(Marker marker) {
					ShopDto shopDto = null;
					int i;

					for (i = 0; i < shopDtos.size(); i++) {
						shopDto = shopDtos.get(i);
						if (shopDto.getId().equals(marker.getSnippet()))
							break;
					}

					if (shopDto != null) {
						Intent intent = new Intent(myContext,
								ShopDealsActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("shop_data", shopDto);
						bundle.putString("user_id", user_id);
						bundle.putInt("pos", i);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			});
		}
	}

	/**
	 * Reads the logo as a JSON object and returns its "149x149" entry, or null when the logo is
	 * null or the JSON or key is missing.
	 */
	private String getImageUrl(String logo) {
		if (logo != null) {
			try {
				JSONObject object = new JSONObject(logo);
				return object.getString("149x149");
			} catch (JSONException e) {

			}
		}
		return null;
	}


	/**
	 * Writes a distance into each shop from the last known location, only when a location client
	 * exists and has a location; otherwise the shop's distance is left as it was.
	 */
	public void setUserLocation(List<ShopDto> dtos){
		for(ShopDto dto:dtos){
			double lati = Double.parseDouble(dto.getLatitude());
			double longi = Double.parseDouble(dto.getLongitude());
			if(locationClient!=null){
				Location loc = locationClient.getLastLocation();
				if(loc !=null){
					Location dest = new Location(loc);
					dest.setLatitude(lati);
					dest.setLongitude(longi);
					// Example: a calculator result of 3.1 divided by 0.62137 gives about 4.989,
					// which the next line rounds to 4.99.
					double distance = DistanceCalculator.getDistance(loc, dest)/0.62137;
					// rounded to two decimals
					distance = Math.round(distance*100)/100d;
					dto.setDistance(String.valueOf(distance));
				}

			}

		}

	}

	/**
	 * The connection callbacks do nothing; code reading the location calls getLastLocation when it
	 * needs it.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {

	}
	@Override
	public void onConnected(Bundle arg0) {

	}
	@Override
	public void onDisconnected() {

	}

	/**
	 * Adds the next page to the loaded rows, using the argsDto passed in, whose start was set by
	 * the last-item listener.
	 */
	private class EndlessShopTask extends AsyncTask<ShopArgsDto, Void, ShopDtoList> {
		int lvPosition;

		@Override
		protected void onPreExecute() {
			isLoding = true;
			progressBar.setVisibility(View.VISIBLE);

		}

		@Override
		protected ShopDtoList doInBackground(ShopArgsDto... params) {
			ShopArgsDto argsDto = params[0];
			ShopManager manager = new ShopManager();
			return manager.getShops(argsDto);

		}

		@Override
		protected void onPostExecute(ShopDtoList shopDtoList) {
			progressBar.setVisibility(View.GONE);
			isLoding = false;
			if (shopDtoList != null) {

				// An empty page marks the end of the data; a null result changes nothing, so
				// scrolling to the end tries again.
				if (shopDtoList.getShopDtos().size() > 0) {
					for (ShopDto shopDto : shopDtoList.getShopDtos()) {
						shopDtos.add(shopDto);
						if(shopDto.getFav_id() != null){
							fvrtShopDtos.add(shopDto); 
						}
					}
					// In favourites mode only the list is rebuilt; markers are redrawn only for
					// the full list.
					if(showFvrte){
						setUserLocation(fvrtShopDtos);
						if(spByName.getSelectedItemPosition()!=1){
							Collections.sort(fvrtShopDtos, ShopDto.distanceComparator);
						}
						shopListAdapter = new ShopListAdapter(myContext, appContext, fvrtShopDtos, user_id, argsDto, getResources(),getFragmentManager(),map,zipcode,locationClient);
					}
					else{
						setUserLocation(shopDtos);
						if(spByName.getSelectedItemPosition()!=1){
							Collections.sort(shopDtos, ShopDto.distanceComparator);
						}
						shopListAdapter = new ShopListAdapter(myContext, appContext, shopDtos, user_id, argsDto, getResources(),getFragmentManager(),map,zipcode,locationClient);
						addMarkerstoMap(shopDtos);
					}

					lvShopListView.setAdapter(shopListAdapter);
					// A new adapter jumps the list to the top, so the saved first visible row is
					// selected again.
					lvShopListView.getRefreshableView().setSelection(lastPos);

					start += count;

				} else {
					isDataAvailable = false;

				}

			}
		}
	}

}
