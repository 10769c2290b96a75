/*
 * Shows the user's deals in a pull-to-refresh list, loaded by MyDealManager on background
 * AsyncTasks. Pull-to-refresh, the sort spinner and the category spinner all edit one shared
 * MyDealsArgsDto, reset its start to -1 and run DealTask. DealTask replaces the whole list, while
 * EndlessDealsTask appends to it. A star icon switches the adapter between every deal and only
 * those whose merchant has a fav_id. A broadcast receiver patches or replaces loaded deals in
 * place. When the fragment is opened from a notification, the first load opens that merchant's
 * deal screen.
 */
package com.dalrolio.rs.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.dalrolio.R;
import com.dalrolio.bl.MyDealManager;
import com.dalrolio.common.dtos.MyDealsArgsDto;
import com.dalrolio.common.dtos.MyDealsDto;
import com.dalrolio.common.dtos.ShopDto;
import com.dalrolio.common.utils.ConnectionDetector;
import com.dalrolio.common.utils.Constants;
import com.dalrolio.common.utils.DistanceCalculator;
import com.dalrolio.customviews.ProgressHUD;
import com.dalrolio.rs.actvities.MyDealListActivity;
import com.dalrolio.rs.actvities.PopUpMe;
import com.dalrolio.rs.adapters.MyDealsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Listeners, the broadcast receiver and both tasks read and write the fields below, so they all
 * act on the same lists and the same query arguments.
 */
public class MyDealsFragment extends Fragment implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	/* Local Variables */
	private static final String REFRESH_ACTION = "com.dalrolio.shoplist.ACTION_REFRESH";
	private static final String ALL_REFRESH = "com.dalrolio.shoplist.ACTION_ALL_REFRESH";

	String option = "0";
	Spinner spSort, spCategory;
	FrameLayout frameLayout;
	MyDealsAdapter myDealsAdapter;
	/**
	 * isLoding and isDataAvailable are written by the load tasks, isFirst decides whether an empty
	 * result shows the empty frame, and showFvrt selects which list the adapter shows.
	 */
	boolean isDataAvailable = true, isLoding = false, isFirst = true, showFvrt = false;
	/**
	 * One instance is handed to every task and to each adapter, so a spinner change alters the
	 * same object those adapters already hold.
	 */
	MyDealsArgsDto dealsArgsDto;
	/**
	 * fvrtDealsDtos holds the same MyDealsDto objects as dealsDtos, filtered by a non-null fav_id,
	 * so editing a deal's merchant info shows in both lists.
	 */
	public List<MyDealsDto> dealsDtos;
	List<MyDealsDto> fvrtDealsDtos;

	PullToRefreshListView lvMyDeals;
	PullToRefreshScrollView prScrollView;

	int count = 10;
	String user_id;

	/**
	 * -1 is what every fresh query sends, and each listener writes it back before loading.
	 */
	int start = -1;

	/**
	 * This is read once when the fragment is built; each listener re-reads it before a query so a
	 * changed zipcode is picked up.
	 */
	String zipcode = Constants.userDto.getZipcode();
	LocationClient locationClient;
	String[] spSortBy1, spSortBy2;
	List<String> categoryList = new ArrayList<String>();
	ImageView iv_fvrte;
	BroadcastReceiver receiver;
	BroadcastReceiver reciever2;

	/* Local Variables */
	SharedPreferences preferences;
	boolean isNotifcation = false;
	String merchantId;
	String merchant_id;
	Bundle arguments;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// "Noti" marks a launch from a notification and "merchantId" names the merchant whose deal
		// screen should open after the first load.
		arguments = getArguments();
		if (arguments != null) {
			isNotifcation = arguments.getBoolean("Noti");
			merchant_id = arguments.getString("merchantId");

		}
		/* Initialize Locals */
		spSortBy1 = getResources().getStringArray(R.array.sp_sort2);
		spSortBy2 = getResources().getStringArray(R.array.sp_cateogry);

		/* Preferences */
		preferences = getActivity().getSharedPreferences("SeeYou", Context.MODE_PRIVATE);
		// This is null when no "uId" was saved, and it goes into the query and each adapter as it
		// is.
		user_id = preferences.getString("uId", null);

		// inflate the layout view.
		View contentView = inflater.inflate(R.layout.frag_mydeals_layout, null);
		/* Assign IDS */
		lvMyDeals = (PullToRefreshListView) contentView.findViewById(R.id.lv_my_deals_list);
		spSort = (Spinner) contentView.findViewById(R.id.sp_mydeal_sort);
		spCategory = (Spinner) contentView.findViewById(R.id.sp_mydeal_by_category);
		frameLayout = (FrameLayout) contentView.findViewById(R.id.fl_empty_frame);
		prScrollView = (PullToRefreshScrollView) contentView.findViewById(R.id.pltor_my_deal_scrollView);
		iv_fvrte = (ImageView) contentView.findViewById(R.id.iv_mydeal_fvrtes);
		/* Assign IDS */

		/* INITIALIZE */
		lvMyDeals.setVisibility(View.GONE);
		frameLayout.setVisibility(View.GONE);
		dealsArgsDto = new MyDealsArgsDto();
		/* INITIALIZE */

		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_layout, spSortBy1);
		// Drop down layout style - list view with radio button
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// attaching data adapter to spinner
		spSort.setAdapter(dataAdapter);

		// Creating adapter for spinner
		dataAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_layout, spSortBy2);
		// Drop down layout style - list view with radio button
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// attaching data adapter to spinner
		spCategory.setAdapter(dataAdapter);

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		/* Local Variable */
		dealsArgsDto.setStart(start);
		dealsArgsDto.setUser_id(user_id);
		dealsArgsDto.setFav_info("1");
		dealsArgsDto.setZipcode(zipcode);

		/** Connecting the location client */
		int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		// The location client only exists when Play Services report SUCCESS; otherwise it stays
		// null, setUserLocation sets no distances and adapters receive null.
		if (resp == ConnectionResult.SUCCESS) {
			locationClient = new LocationClient(getActivity(), this, this);
			locationClient.connect();
			Log.e("connected", "connected");

		}

		/** Register new broadcastReceiver to get updated data */
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(REFRESH_ACTION);
		intentFilter.addAction(ALL_REFRESH);

		// A view made again replaces the receiver: the earlier one is unregistered first.
		if (receiver != null)
			getActivity().unregisterReceiver(receiver);
		// The receiver runs on the main thread and only changes lists that DealTask has already
		// filled, then tells the current adapter to redraw.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// This loop has no break, so every deal of the matching merchant gets the new
				// notification and favourite ids.
				if (intent.getAction().equalsIgnoreCase(REFRESH_ACTION)) {
					ShopDto shopDto = (ShopDto) intent.getSerializableExtra("shop_data");
					Log.e("onReceive in my deal", " in progress");
					if (dealsDtos != null) {
						for (int i = 0; i < dealsDtos.size(); i++) {
							if (dealsDtos.get(i).getMerchant_info().getMerchant_id().equals(shopDto.getMerchant_id())) {
								dealsDtos.get(i).getMerchant_info().setNotification_id(shopDto.getNotification_id());
								dealsDtos.get(i).getMerchant_info().setFav_id(shopDto.getFav_id());
							}
						}
						myDealsAdapter.notifyDataSetChanged();
					}

				} else {
					Log.e("refreshd", "my deal page");
					// Only the first deal whose merchant id matches is replaced, hence the break
					// below.
					MyDealsDto dealsDto = (MyDealsDto) intent.getSerializableExtra("shop_data");
					if (dealsDtos != null) {
						for (int i = 0; i < dealsDtos.size(); i++) {
							if (dealsDtos.get(i).getMerchant_info().getMerchant_id().equals(dealsDto.getMerchant_info().getMerchant_id())) {
								// set() puts a new object into dealsDtos, so the favourites list
								// must be updated separately or it would keep showing the old
								// object.
								int shown = fvrtDealsDtos.indexOf(dealsDtos.get(i));
								if (shown >= 0)
									fvrtDealsDtos.set(shown, dealsDto);
								dealsDtos.set(i, dealsDto);
								break;
							}
						}
						myDealsAdapter.notifyDataSetChanged();
					}
				}

			}
		};

		// This is registered on the activity and removed again in onDestroy.
		getActivity().registerReceiver(receiver, intentFilter);

		/**
		 * RefreshListener
		 */
		lvMyDeals.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("Loading");
				// A pull on the list reloads from the start with the current zipcode, keeping the
				// sort and category already in the arguments.
				start = -1;
				dealsArgsDto.setStart(start);

				/** Saving current location */
				zipcode = Constants.userDto.getZipcode();
				dealsArgsDto.setZipcode(zipcode);

				/* Launching Asyntask */
				if (new ConnectionDetector(getActivity()
						.getApplicationContext()).hasConnection())
					new DealTask().execute(dealsArgsDto);

				else
					Toast.makeText(getActivity().getApplicationContext(),
							Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT)
							.show();
			}
		});
		/**
		 * RefreshListener
		 */

		/**
		 * Onselect item listener for spinner 1
		 */

		spSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				if (position > 0) {
					start = -1; // all data will be shown
					dealsArgsDto.setStart(start);

					// The first spinner entry is not a sort option, so position 3 sends "2" and
					// position 1 sends "0".
					dealsArgsDto.setSort_option("" + (position - 1));

					/** Saving current location */
					zipcode = Constants.userDto.getZipcode();
					dealsArgsDto.setZipcode(zipcode);

					/* Launching Asyntask */
					if (new ConnectionDetector(getActivity()
							.getApplicationContext()).hasConnection())
						new DealTask().execute(dealsArgsDto);

					else
						Toast.makeText(getActivity().getApplicationContext(),
								Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT)
								.show();
				} else {
					// Choosing the first entry only clears the option; nothing is reloaded until
					// another change triggers a load.
					dealsArgsDto.setSort_option(null);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		/**
		 * Listener for Spinner 2
		 */
		spCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				/** Saving current location */
				zipcode = Constants.userDto.getZipcode();
				dealsArgsDto.setZipcode(zipcode);

				String[] category = null;
				// For example, position 4 sends the category array ["4"], and position 0 sends
				// null, which removes the category filter; both cases reload.
				if (position > 0) {
					// The spinner holds one choice: the query filters by that category alone.
					categoryList.clear();
					categoryList.add("" + position);
					category = categoryList.toArray(new String[categoryList
							.size()]);

				} else {
					categoryList.clear();
				}
				start = -1; // new data will be fetched
				dealsArgsDto.setStart(start);
				dealsArgsDto.setCategory(category);

				if (new ConnectionDetector(getActivity()
						.getApplicationContext()).hasConnection())
					new DealTask().execute(dealsArgsDto);

				else
					Toast.makeText(getActivity().getApplicationContext(),
							Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT)
							.show();

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		prScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {

				// Unlike the list's pull listener, this one keeps the zipcode already stored in
				// the arguments.
				start = -1;
				dealsArgsDto.setStart(start);

				if (new ConnectionDetector(getActivity()
						.getApplicationContext()).hasConnection())
					new DealTask().execute(dealsArgsDto);
				else
					Toast.makeText(getActivity().getApplicationContext(),
							Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT)
							.show();
			}
		});

		/**
		 * Setting click listener for favourites icon
		 */
		iv_fvrte.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The favourites list is rebuilt from dealsDtos on each switch-on. Before any
				// load, dealsDtos is null, so only the icon changes.
				showFvrt = !showFvrt;
				if (showFvrt) {
					fvrtDealsDtos = new ArrayList<MyDealsDto>();
					if (dealsDtos != null) {

						for (MyDealsDto dealsDto : dealsDtos) {
							// A deal counts as a favourite when its merchant has any fav_id at
							// all.
							if (dealsDto.getMerchant_info().getFav_id() != null) {
								fvrtDealsDtos.add(dealsDto);
							}
						}

						// A new adapter is built rather than swapping data, so the list view drops
						// its old rows.
						myDealsAdapter = new MyDealsAdapter(getActivity(),
								getActivity().getApplicationContext(),
								fvrtDealsDtos, user_id, dealsArgsDto,
								getResources(), locationClient);
						lvMyDeals.setAdapter(myDealsAdapter);
					}
					iv_fvrte.setImageResource(R.drawable.icon_star_large_on);

				} else {
					if (dealsDtos != null) {
						myDealsAdapter = new MyDealsAdapter(getActivity(),
								getActivity().getApplicationContext(),
								dealsDtos, user_id, dealsArgsDto,
								getResources(), locationClient);
						lvMyDeals.setAdapter(myDealsAdapter);
					}
					iv_fvrte.setImageResource(R.drawable.icon_star_large_off);

				}

			}
		});

		/**
		 * Custom Pop up
		 */

		if (!isNotifcation) {

			// The tutorial popup is skipped when the fragment was opened from a notification,
			// since a deal screen may open over it.
			PopUpMe me = new PopUpMe(getActivity());
			me.myDealListTutorial();
		}

	}

	/**
	 * Fetches further deals and appends them to the current list.
	 */

	private class EndlessDealsTask extends
			AsyncTask<MyDealsArgsDto, Void, List<MyDealsDto>> {

		@Override
		protected void onPreExecute() {

			// The flag stays true from here until onPostExecute, covering the whole fetch.
			isLoding = true;

		}

		@Override
		protected List<MyDealsDto> doInBackground(MyDealsArgsDto... params) {
			MyDealsArgsDto dealsArgsDto = params[0];
			MyDealManager dealsManager = new MyDealManager();
			return dealsManager.getMyDeals(dealsArgsDto);
		}

		@Override
		protected void onPostExecute(List<MyDealsDto> resultList) {
			isLoding = false;
			// The fragment has left its activity: there is no list to fill.
			if (getActivity() == null)
				return;

			// New deals are appended to both lists; an empty result only marks that no more data
			// is available and leaves the adapter as it is.
			if (resultList.size() > 0) {

				for (MyDealsDto dealsDto : resultList) {
					dealsDtos.add(dealsDto);
					if (dealsDto.getMerchant_info().getFav_id() != null) {
						fvrtDealsDtos.add(dealsDto);
					}
				}

				// The adapter is rebuilt over whichever list the star toggle currently shows.
				if (showFvrt) {
					myDealsAdapter = new MyDealsAdapter(getActivity(),
							getActivity().getApplicationContext(),
							fvrtDealsDtos, user_id, dealsArgsDto,
							getResources(), locationClient);
				} else {
					myDealsAdapter = new MyDealsAdapter(getActivity(),
							getActivity().getApplicationContext(), dealsDtos,
							user_id, dealsArgsDto, getResources(),
							locationClient);
				}
				lvMyDeals.setAdapter(myDealsAdapter);
				lvMyDeals.setAdapter(myDealsAdapter);

			} else
				isDataAvailable = false;

		}

	}

	private class DealTask extends
			AsyncTask<MyDealsArgsDto, Void, List<MyDealsDto>> {

		ProgressHUD progressDialog;

		@Override
		protected void onPreExecute() {
			// The progress HUD is shown here and dismissed first thing in onPostExecute, before
			// the activity check, so it never stays on screen.
			progressDialog = ProgressHUD.show(getActivity(), "Connecting",
					true, true, null);
			// A fresh favourites list per load keeps deals from earlier loads from piling up in
			// it.
			fvrtDealsDtos = new ArrayList<MyDealsDto>();
			// A new query may have more pages again, so the end-of-data flag is cleared.
			isDataAvailable = true;
		}

		@Override
		protected List<MyDealsDto> doInBackground(MyDealsArgsDto... params) {
			MyDealsArgsDto dealsArgsDto = params[0];
			MyDealManager dealsManager = new MyDealManager();
			return dealsManager.getMyDeals(dealsArgsDto);
		}

		@Override
		protected void onPostExecute(List<MyDealsDto> resultList) {

			progressDialog.dismiss();
			// The fragment has left its activity: there is no list to fill.
			if (getActivity() == null)
				return;
			if (resultList != null) {

				// Only the very first load can show the empty frame: first load with 0 deals shows
				// it, while a later load with 0 deals shows an empty list instead.
				if (!isFirst || resultList.size() != 0) {

					for (MyDealsDto dealsDto : resultList) {

						if (dealsDto.getMerchant_info().getFav_id() != null) {
							fvrtDealsDtos.add(dealsDto);
						}
					}

					frameLayout.setVisibility(View.GONE);

					lvMyDeals.setVisibility(View.VISIBLE);

					// The returned list itself becomes dealsDtos, so later appends and receiver
					// updates change this object.
					dealsDtos = resultList;
					if (showFvrt) {
						setUserLocation(fvrtDealsDtos);
						// Distances are set before sorting. Spinner positions 0 and 2 use the
						// location comparator, 1 the name comparator and 3 the active-deals
						// comparator; only the list being shown is sorted.
						if (spSort.getSelectedItemPosition() == 0)
							Collections.sort(fvrtDealsDtos,
									MyDealsDto.locationComperator);
						if (spSort.getSelectedItemPosition() == 1)
							Collections.sort(fvrtDealsDtos,
									MyDealsDto.nameComperator);
						if (spSort.getSelectedItemPosition() == 2)
							Collections.sort(fvrtDealsDtos,
									MyDealsDto.locationComperator);
						if (spSort.getSelectedItemPosition() == 3)
							Collections.sort(fvrtDealsDtos,
									MyDealsDto.activeDealsComparator);
						myDealsAdapter = new MyDealsAdapter(getActivity(),
								getActivity().getApplicationContext(),
								fvrtDealsDtos, user_id, dealsArgsDto,
								getResources(), locationClient);
					} else {
						setUserLocation(dealsDtos);
						if (spSort.getSelectedItemPosition() == 0)
							Collections.sort(dealsDtos,
									MyDealsDto.locationComperator);
						if (spSort.getSelectedItemPosition() == 1)
							Collections
									.sort(dealsDtos, MyDealsDto.nameComperator);
						if (spSort.getSelectedItemPosition() == 2)
							Collections.sort(dealsDtos,
									MyDealsDto.locationComperator);
						if (spSort.getSelectedItemPosition() == 3)
							Collections.sort(dealsDtos,
									MyDealsDto.activeDealsComparator);
						myDealsAdapter = new MyDealsAdapter(getActivity(),
								getActivity().getApplicationContext(),
								dealsDtos, user_id, dealsArgsDto,
								getResources(), locationClient);
					}
					lvMyDeals.setAdapter(myDealsAdapter);
					isFirst = false;

					/*** Launching Deal Detail activity */

					if (isNotifcation) {

						// i counts positions in dealsDtos, so a match on the third deal sends
						// position 2.
						int i = 0;
						for (MyDealsDto dto : dealsDtos) {

							if (merchant_id.equals(dto.getMerchant_info()
									.getMerchant_id())) {

								// Clearing the flag first means later reloads do not open the deal
								// screen again.
								isNotifcation = false;
								Intent dealIntent = new Intent(getActivity()
										.getApplicationContext(),
										MyDealListActivity.class);
								Bundle bundle = new Bundle();
								bundle.putSerializable("my_deals_args",
										dealsArgsDto);
								bundle.putInt("position", i);
								bundle.putSerializable("my_deals", dto);

								dealIntent.putExtras(bundle);
								startActivity(dealIntent);
								break;

							}
							i++;
						}
					}
					/*** Launching Deal Detail activity */
				}

				else {
					frameLayout.setVisibility(View.VISIBLE);
					lvMyDeals.setVisibility(View.GONE);
				}

			}
			// Both pull views are told the refresh is done even when the result was null, so their
			// spinners stop.
			lvMyDeals.onRefreshComplete();
			prScrollView.onRefreshComplete();

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver is removed here to pair with the registration in onActivityCreated.
		getActivity().unregisterReceiver(receiver);
		if (locationClient != null)
			locationClient.disconnect();
	}

	/** Computes each merchant's distance from the user's last known location */

	public void setUserLocation(List<MyDealsDto> dtos) {

		// Each merchant's coordinates are stored as strings and parsed to doubles here.
		double lati = 0, longi = 0;
		for (MyDealsDto dto : dtos) {

			lati = Double.parseDouble(dto.getMerchant_info().getLatitude());
			longi = Double.parseDouble(dto.getMerchant_info().getLongitude());
			if (locationClient != null) {

				// The last known location can be null, for example before a fix; then that deal
				// keeps its previous distance.
				Location loc = locationClient.getLastLocation();

				if (loc != null) {
					double distance;
					Location dest = new Location(loc);
					dest.setLatitude(lati);
					dest.setLongitude(longi);
					distance = DistanceCalculator.getDistance(loc, dest);
					// The calculator's result is divided by 0.62137 and rounded to two places; 3.1
					// becomes 4.98896 and then 4.99.
					distance = distance / 0.62137;
					// The cast turns the long from Math.round into a double, so dividing by 100
					// keeps the decimals instead of truncating.
					distance = (double) Math.round(distance * 100) / 100;
					dto.getMerchant_info().setDistance(distance + "");
				}
			}
		}

	}

	/**
	 * Connection events are not acted on; the last location is read only when setUserLocation
	 * runs.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {

	}

	@Override
	public void onConnected(Bundle connectionHint) {

	}

	@Override
	public void onDisconnected() {

	}
}
