/*
 * Shows one merchant's saved deals in two tabs, loyalty cards and coupons, with a spinner that
 * switches between active and completed deals. onCreate reads the merchant's MyDealsDto and the
 * query arguments from the intent, fills the header through initializeObject, and wires the
 * spinner, whose listener clears both tabs and starts GetListTask to build one card per deal
 * through initDeals or showCompletedDeals. Pull-to-refresh runs RefreshTask, which reloads every
 * saved deal, swaps in this merchant's shopDto and deaList, then rebuilds the cards. Favourite and
 * notification toggles call ShopManager in the background and broadcast the changed shop. Deals
 * can be shared through a Facebook feed dialog, Twitter or email.
 */
package com.dalrolio.rs.actvities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.Session.NewPermissionsRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dalrolio.R;
import com.dalrolio.bl.MyDealManager;
import com.dalrolio.bl.ShopManager;
import com.dalrolio.common.dtos.DealsDto;
import com.dalrolio.common.dtos.MyDealsArgsDto;
import com.dalrolio.common.dtos.MyDealsDto;
import com.dalrolio.common.dtos.ShopDto;
import com.dalrolio.common.utils.ColorStringMaker;
import com.dalrolio.common.utils.ConnectionDetector;
import com.dalrolio.common.utils.Constants;
import com.dalrolio.customviews.CustomAlertDialog;
import com.dalrolio.customviews.ProgressHUD;
import com.dalrolio.customviews.TextProgressBar;
import com.dalrolio.rs.adapters.ShopPunchAdapter;
import com.dalrolio.twitter.PrepareRequestTokenActivity;
import com.dalrolio.twitter.UpdateTweet;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MyDealListActivity extends SherlockActivity implements
		OnClickListener {

	ActionBar actionBar;
	TabHost myDealTab;
	HorizontalScrollView hsv_punchs;
	GridView gv_Punchs;
	TextProgressBar pb_punchs;
	/**
	 * Card widgets are reassigned each time initDeals or showCompletedDeals builds a card, so
	 * after a rebuild they point at the last card built; click listeners read their deal from the
	 * view tag instead.
	 */
	Button btn_Back, bt_Deal_add, bt_deal_Detail, bt_deal_punch,
			bt_deal_Share, bt_Deal_Completed, btn_Fbshare, btn_Twitter,
			btn_Mail,btn_Cancel;
	/**
	 * Like the buttons above, the deal-card text views hold only the latest card; tv_Name,
	 * tv_addrs and the other header views are looked up again by initializeObject.
	 */
	TextView tv_Distance, tv_addrs, tv_Category, tv_Deal_Msg, tv_DealName,
			tv_Name, tv_Phone,tv_dealHead,tv_BuyQuantity;
	ImageView iv_Deal_pic, iv_fvrte, iv_More,iv_Alert,iv_notification,iv_shop_Pic;
	LinearLayout ll_Distance, layoutLoyalty, layoutCoupons,dealHead,llProgress;
	View oopsLeft, oopsRight;
	/**
	 * hasLoyalty and hasCoupons are set true by the card builders and reset to false before each
	 * rebuild; GetListTask reads them to decide whether to show the placeholder views. showActive
	 * picks initDeals (true) or showCompletedDeals (false).
	 */
	boolean hasLoyalty = false, hasCoupons = false, showActive = true,isFvrte;
	private DisplayImageOptions options,options2;
	ImageLoader imageLoader;
	Spinner sp_Active;
	/**
	 * user_id and user_alias come from private preferences in onCreate; user_id stays null if
	 * "uId" was never stored and is passed on unchanged to every ShopManager call.
	 */
	String zipcode = Constants.userDto.getZipcode(),user_id,user_alias,language;
	SharedPreferences preferences;
	ShopDto shopDto;
	/**
	 * Replaced by RefreshTask when a reload finds this merchant; the spinner listener and
	 * GetListTask always read the current list.
	 */
	List<DealsDto> deaList;
	/**
	 * These labels are overwritten in onCreate by the localized R.array.sp_deals before
	 * initializeObject builds the spinner adapter from them.
	 */
	String[] spActive = { "Active", "Completed" };
	PullToRefreshScrollView pulRScrollView;
	/**
	 * position is read from the extras but not read elsewhere here; active mirrors the spinner
	 * index, 0 for active deals and 1 for completed ones.
	 */
	int position,active = 0;
	private PopupWindow optionWindow;
	/**
	 * One Intent is reused for every broadcast, so each send overwrites its action and its
	 * "shop_data" extra; that extra is a ShopDto with REFRESH_ACTION but a whole MyDealsDto with
	 * ALL_REFRESH.
	 */
	Intent broadCastIntent;
	/**
	 * Passed unchanged to MyDealManager.getMyDeals on every pull-to-refresh, so a reload repeats
	 * the query that produced myDealsDto.
	 */
	private MyDealsArgsDto dealsArgsDto;
	MyDealsDto myDealsDto;
	private ConnectionDetector detector;

	/**
	 * Sent after a favourite or notification change, carrying only the updated ShopDto.
	 */
	private static final String REFRESH_ACTION = "com.dalrolio.shoplist.ACTION_REFRESH";
	/**
	 * Sent after a pull-to-refresh, carrying the merchant's full MyDealsDto, deals included.
	 */
	private static final String ALL_REFRESH = "com.dalrolio.shoplist.ACTION_ALL_REFRESH";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("onCreate");
		broadCastIntent = new Intent();
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		language = Locale.getDefault().getLanguage();
		// Must run before initializeObject, which builds the spinner adapter from spActive.
		spActive = getResources().getStringArray(R.array.sp_deals);
		Log.e("language", language);
		detector = new ConnectionDetector(getApplicationContext());
		View absView = LayoutInflater.from(this).inflate(
				R.layout.abs_layout_back, null);
		oopsLeft = LayoutInflater.from(this).inflate(R.layout.oops_left_layout,
				null);
		oopsRight = LayoutInflater.from(this).inflate(
				R.layout.oops_right_layout, null);
		btn_Back = (Button) absView.findViewById(R.id.bt_abs_back);
		btn_Back.setOnClickListener(this);
		actionBar.setCustomView(absView);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		setContentView(R.layout.activity_mydeals_deals);
		// The extras must hold "my_deals" with a merchant and deal list; without them bundle or
		// myDealsDto is null and onCreate throws a NullPointerException.
		Bundle bundle = getIntent().getExtras();
		myDealsDto = (MyDealsDto) bundle.getSerializable("my_deals");
		dealsArgsDto = (MyDealsArgsDto)bundle.getSerializable("my_deals_args");
		position = bundle.getInt("position");
		// "deal_type" is the spinner index to open on, 0 for active and 1 for completed; a missing
		// key gives 0.
		active = bundle.getInt("deal_type");
		shopDto = myDealsDto.getMerchant_info();
		deaList = myDealsDto.getMerchant_deals();
		preferences = getSharedPreferences("SeeYou",
				Context.MODE_PRIVATE);
		user_alias = preferences.getString("user_alias", "");
		user_id = preferences.getString("uId",null);
		// setup() must come before addTab. The loyalty tab is added first, so it is tab 0 and
		// coupons tab 1, which GetListTask relies on when it switches tabs.
		myDealTab = (TabHost) findViewById(R.id.MyDealsTab);
		myDealTab.setup();
		TabHost.TabSpec spec1 = myDealTab.newTabSpec("loyalty")
				.setContent(R.id.tab_mydeal_Loyalty)
				.setIndicator(getTabView(R.string.tab_text_loyalty,R.drawable.tab_bg_lft_selector));
		TabHost.TabSpec spec2 = myDealTab.newTabSpec("coupons")
				.setContent(R.id.tab_mydeal_coupons)
				.setIndicator(getTabView(R.string.tab_text_coupons,R.drawable.tab_bg_rght_selector));
		myDealTab.addTab(spec1);
		myDealTab.addTab(spec2);

		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		// Reuses an active Facebook session; otherwise restores one from the saved state, else
		// creates a fresh one. It is opened for reading only when a cached token was loaded, so no
		// login screen is shown from here.
		Session session = Session.getActiveSession();

		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, statusCallback,
						savedInstanceState);
			}
			if (session == null) {
				session = new Session(this);
			}

			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(this)
						.setCallback(statusCallback));
			}
		}
		// Must run before the listener wiring below, because it assigns iv_More, iv_fvrte,
		// iv_notification, pulRScrollView and sp_Active.
		initializeObject(shopDto);
		iv_More.setOnClickListener(this);
		iv_fvrte.setOnClickListener(this);
		iv_notification.setOnClickListener(this);
		pulRScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {

				// The tabs are emptied and the flags reset before the reload, so the GetListTask
				// that RefreshTask ends with starts from empty tabs and re-adds the placeholders
				// only where needed.
				layoutLoyalty.removeAllViews();
				layoutCoupons.removeAllViews();
				hasLoyalty = false;
				hasCoupons = false;
				new RefreshTask().execute();
			}
		});
		// The selection is set before the listener is attached. No other line in onCreate starts
		// GetListTask, so the first fill of the tabs comes from the spinner reporting its
		// selection to this listener.
		sp_Active.setSelection(active);
		sp_Active.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				active = position;
				layoutLoyalty.removeAllViews();
				layoutCoupons.removeAllViews();
				hasLoyalty = false;
				hasCoupons = false;
				// Case 1 switches to completed deals. A deal counts as completed when times_won is
				// greater than claimed, for example won "3" and claimed "1"; Integer.parseInt
				// throws on non-numeric strings.
				switch (position) {
				case 0:
					showActive = true;
					break;
				case 1:
					showActive = false;
					int completedDeals=0;
					for (DealsDto deal : deaList) {
						int times_won = Integer.parseInt(deal.getTimes_won());
						int cliam = Integer.parseInt(deal.getClaimed());
						if(times_won>cliam){
							completedDeals++;
						}
					}
					break;
				}
				new GetListTask().execute();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards results to the Facebook session so that login and the publish-permission
		// request sent with REAUTH_ACTIVITY_CODE can finish. onCreate always sets an active
		// session, so this call has one to use.
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Called from onCreate and again by RefreshTask with the reloaded shop. Every run re-finds the
	 * header views and refreshes their contents. Only the first run sets the spinner adapter.
	 */
	private void initializeObject(ShopDto shopDto) {
		// options draws deal images with a corner radius of 80 and options2 draws the shop logo
		// with radius 5. Both show store_empty_icon for an empty URI or a failed load and cache in
		// memory and on disc.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.store_empty_icon)
				.showImageOnFail(R.drawable.store_empty_icon).cacheInMemory(true)
				.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(80))
				.build();
		
		options2 = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.store_empty_icon)
				.showImageOnFail(R.drawable.store_empty_icon).cacheInMemory(true)
				.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(5))
				.build();
		iv_shop_Pic=(ImageView) findViewById(R.id.iv_mydeal_deal_pic);
		imageLoader = ImageLoader.getInstance();
		// getImageUrl returns null for a null logo or one without a "72x72" entry; the logo view
		// then keeps whatever image its layout gives it.
		String imageUrl = getImageUrl(shopDto.getLogo());

		if (imageUrl != null) {
			imageLoader.displayImage(imageUrl, iv_shop_Pic, options2);
		}
		tv_addrs = (TextView) findViewById(R.id.tv_mydeal_deal_adds);
		tv_Category = (TextView) findViewById(R.id.tv_mydeal_deal_category);
		tv_Distance = (TextView) findViewById(R.id.tv_mydeal_deal_distance);
		tv_Name = (TextView) findViewById(R.id.tv_mydeal_deal_name);
		ll_Distance = (LinearLayout) findViewById(R.id.ll_mydeal_deal_dist_layout);
		iv_Alert = (ImageView) findViewById(R.id.iv_mydeal_deal_alert);
		// Same completion rule as the spinner: each deal with times_won greater than claimed
		// counts, and any count above zero shows the alert icon.
		int complted_Deals = 0;
		for (DealsDto dealsDto : deaList) {
			int times_won = Integer.parseInt(dealsDto.getTimes_won());
			int cliam = Integer.parseInt(dealsDto.getClaimed());
			if(times_won>cliam){
				complted_Deals++;
			}
		}
		if(complted_Deals>0){
			iv_Alert.setVisibility(View.VISIBLE);
		}else{
			iv_Alert.setVisibility(View.INVISIBLE);
		}
		tv_Phone = (TextView) findViewById(R.id.tv_mydeal_deal_phone);
		iv_fvrte = (ImageView) findViewById(R.id.iv_mydeal_deal_fvrt);
		iv_More = (ImageView) findViewById(R.id.iv_mydeal_deal_show_more);
		iv_notification = (ImageView) findViewById(R.id.iv_mydeal_deal_notification);
		sp_Active = (Spinner) findViewById(R.id.sp_mydeal_deal_spinner);
		// Only the first run sets the adapter: a new one would make the spinner report its
		// selection again and its listener rebuild the tabs beside the refresh.
		if (sp_Active.getAdapter() == null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.spinner_layout, spActive);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp_Active.setAdapter(adapter);
		}
		// Both icons reflect whether the shop has an id, and the toggle tasks keep these ids
		// current, so onClick can pick add or remove from the same fields.
		if(shopDto.getNotification_id()==null){
			iv_notification.setImageResource(R.drawable.noti_off_lrg);
		}else{
			iv_notification.setImageResource(R.drawable.noti_on_lrg);
		}
		if(shopDto.getFav_id()!=null){
			iv_fvrte.setImageResource(R.drawable.icon_star_large_on);
		}else{
			iv_fvrte.setImageResource(R.drawable.icon_star_large_off);
		}
		
		tv_addrs.setText(shopDto.getAddress() + " " + shopDto.getCity() + " "
				+ shopDto.getState() + " " + shopDto.getCountry());
		String[] categories = getResources().getStringArray(R.array.sp_cateogry);
		// category is an index into R.array.sp_cateogry; for example "2" shows the third entry,
		// and a value outside the array throws ArrayIndexOutOfBoundsException.
		int catPos = Integer.parseInt(shopDto.getCategory());
		tv_Category.setText(categories[catPos]);
		// The distance row is hidden entirely when the shop has no distance, rather than shown
		// empty.
		if (shopDto.getDistance() != null) {
			ll_Distance.setVisibility(View.VISIBLE);
			tv_Distance.setText(shopDto.getDistance());
		} else {
			ll_Distance.setVisibility(View.GONE);
		}

		tv_Name.setText(shopDto.getBusiness_name());
		tv_Phone.setText(shopDto.getPhone_number());
		// The tab containers and the scroll view are looked up on every call; onCreate needs
		// pulRScrollView assigned here before it attaches the refresh listener.
		layoutLoyalty = (LinearLayout) findViewById(R.id.tab_mydeal_Loyalty);
		layoutCoupons = (LinearLayout) findViewById(R.id.tab_mydeal_coupons);
		pulRScrollView = (PullToRefreshScrollView) findViewById(R.id.plrsv_mydeal_deal_scrollView);

	}

	@Override
	public void onClick(View view) {

		// The ifs are not exclusive, but each compares against a different view, so one click
		// matches at most one branch.
		if (view.equals(btn_Back)) {
			finish();
		}
		if(view.equals(iv_fvrte)){
			// Connectivity is checked before a task starts. The current fav_id picks add or
			// remove, so repeated taps alternate once each task has stored its result.
			if (new ConnectionDetector(this.getApplicationContext()).hasConnection()) {
				if(shopDto.getFav_id()==null){
					new AddFvrtTask().execute();
				}else{
				new RemoveFvrtTask().execute();
				}
			} else {
				Toast.makeText(getApplicationContext(), Constants.CHECK_CONNECTION,
						Toast.LENGTH_SHORT).show();
			}
		}
		// The merchant id is passed as the task's single parameter, read there as params[0].
		if(view.equals(iv_notification)){
			if(shopDto.getNotification_id()==null){
				if (new ConnectionDetector(this.getApplicationContext()).hasConnection()) {
					new AddNotificationTask().execute(shopDto.getMerchant_id());
				} else {
					Toast.makeText(getApplicationContext(), Constants.CHECK_CONNECTION,
							Toast.LENGTH_SHORT).show();
				}
			}else{
				if (new ConnectionDetector(this.getApplicationContext()).hasConnection()) {
					new RemoveNotificationTask().execute(shopDto.getMerchant_id());
				} else {
					Toast.makeText(getApplicationContext(), Constants.CHECK_CONNECTION,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		// Opens the shop details screen with the current, possibly refreshed, shopDto.
		if (view.equals(iv_More)) {
			Intent intent = new Intent(getApplicationContext(),
					ShopDeatailsActivity.class);
			intent.putExtra("shop_data", shopDto);
			startActivity(intent);
		}
	}
	/**
	 * Adds the shop to the user's favourites off the UI thread. An IOException is printed and
	 * leaves the result null, which onPostExecute reports with the connection toast.
	 */
	private class AddFvrtTask extends AsyncTask<String,Void,String>{

		@Override
		protected String doInBackground(String... arg0) {
			ShopManager manager = new ShopManager();
			String response = null;
			try {
				response = manager.addShopToFvrte(user_id, shopDto.getMerchant_id());
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// A non-null result is stored as the new fav_id, so the next tap runs RemoveFvrtTask.
			// The broadcast carries the updated shop to listening screens.
			if(result!=null){
				shopDto.setFav_id(result);
				iv_fvrte.setImageResource(R.drawable.icon_star_large_on);
				broadCastIntent.putExtra("shop_data", shopDto);
				broadCastIntent.setAction(REFRESH_ACTION);
				sendBroadcast(broadCastIntent);
			}else{
				Toast.makeText(getApplicationContext(), Constants.CHECK_CONNECTION,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Removes the shop from favourites. This call's success value is null, the reverse of the add
	 * task.
	 */
	private class RemoveFvrtTask extends AsyncTask<String,Void,String>{

		@Override
		protected String doInBackground(String... params) {
			ShopManager shopManager = new ShopManager();
			// Starts non-null so that an IOException, which skips the assignment, ends in the
			// error toast instead of looking like a removal.
			String result = "";
			try {
				result = shopManager.removeShop(user_id,shopDto.getMerchant_id());
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// a null result means the shop was removed
			if(result==null){
				// result is null on this branch, so this clears fav_id and the next tap adds the
				// shop again.
				shopDto.setFav_id(result);
				iv_fvrte.setImageResource(R.drawable.icon_star_large_off);
				broadCastIntent.putExtra("shop_data", shopDto);
				broadCastIntent.setAction(REFRESH_ACTION);
				sendBroadcast(broadCastIntent);
			}else{
				Toast.makeText(getApplicationContext(), Constants.CHECK_CONNECTION,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Registers notifications for the merchant; a non-null response is the new notification id.
	 */
	private class AddNotificationTask extends AsyncTask<String,Void,String>{

		@Override
		protected String doInBackground(String... params) {
			String merchant_id=params[0];
			ShopManager shopManager = new ShopManager();
			String response = null;
			try {
				response = shopManager.AddToNotification(user_id, merchant_id);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(result!=null){
				shopDto.setNotification_id(result);
				iv_notification.setImageResource(R.drawable.noti_on_lrg);
				broadCastIntent.putExtra("shop_data", shopDto);
				broadCastIntent.setAction(REFRESH_ACTION);
				sendBroadcast(broadCastIntent);
			}else{
				Toast.makeText(getApplicationContext(), Constants.CHECK_CONNECTION,
						Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	/**
	 * Mirrors RemoveFvrtTask: the result starts as "" so that a failed call shows the toast, and
	 * null means success.
	 */
	private class RemoveNotificationTask extends AsyncTask<String,Void,String>{

		@Override
		protected String doInBackground(String... params) {
			String merchant_id=params[0];
			ShopManager shopManager = new ShopManager();
			String result = "";
			try {
				result = shopManager.removeNotification(user_id, merchant_id);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			// a null result means the notification was removed
			if(result==null){
				shopDto.setNotification_id(null);
				iv_notification.setImageResource(R.drawable.noti_off_lrg);
				broadCastIntent.putExtra("shop_data", shopDto);
				broadCastIntent.setAction(REFRESH_ACTION);
				sendBroadcast(broadCastIntent);
			}else{
				Toast.makeText(getApplicationContext(), Constants.CHECK_CONNECTION,
						Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	/**
	 * The logo or image field holds a JSON object keyed by size; only the "72x72" entry is used. A
	 * null field gives null. Malformed JSON or a missing key raises a JSONException, which is
	 * logged, and null is returned.
	 */
	private String getImageUrl(String logo) {
		if (logo != null) {
			JSONObject object = null;
			try {
				object = new JSONObject(logo);
				return object.getString("72x72");
			} catch (JSONException e) {
				Log.e("error", e.getMessage());
			}
		}
		return null;
	}
	/**
	 * Builds a tab indicator: the text resource goes on a label whose background is the given left
	 * or right selector.
	 */
	private View getTabView(int text,int backGround) {
		View view = LayoutInflater.from(this).inflate(R.layout.shop_tab_layout,
				null);
		TextView label = (TextView) view.findViewById(R.id.tv_shop_tab_label);
		label.setBackgroundResource(backGround);
		label.setText(text);
		return view;
	}

	/**
	 * Builds a completed-deal card from its own completed_card layout, replacing the view passed
	 * in. Coupons go to the coupon tab; loyalty deals go to the loyalty tab only when product_buy
	 * is not null, else the card is added nowhere.
	 */
	public void showCompletedDeals(View convertView, DealsDto dealsDto) {
		convertView = LayoutInflater.from(this).inflate(
				R.layout.completed_card, null);

		dealHead = (LinearLayout) convertView.findViewById(R.id.deal_head);
		tv_dealHead = (TextView) convertView.findViewById(R.id.tv_deal_head);
		iv_Deal_pic = (ImageView) convertView.findViewById(R.id.iv_deal_pic);
		tv_DealName = (TextView) convertView.findViewById(R.id.tv_deal_name);
		tv_Deal_Msg = (TextView) convertView.findViewById(R.id.tv_deal_offer);
		bt_Deal_Completed = (Button) convertView.findViewById(R.id.bt_deal_completed);
		bt_Deal_add = (Button) convertView.findViewById(R.id.bt_deal_add);
		bt_Deal_add.setVisibility(View.GONE);
		// spot_deal "1" marks a coupon. For a loyalty deal, an empty product_buy gives blue
		// styling and any other value gives green.
		if (dealsDto.getSpot_deal().equals("1")) {
			dealHead.setBackgroundResource(R.drawable.top_round_orange);
			iv_Deal_pic.setImageResource(R.drawable.deal_img_grn);
			hasCoupons = true;
			tv_DealName.setTextColor(getResources().getColor(R.color.orange));
			layoutCoupons.addView(convertView);
		} else {
			if(dealsDto.getProduct_buy()!=null){
				if(dealsDto.getProduct_buy().equals("")){
					dealHead.setBackgroundResource(R.drawable.top_round_blue);
					iv_Deal_pic.setImageResource(R.drawable.deal_img_orng);
				}else{
					dealHead.setBackgroundResource(R.drawable.top_round_green);
					iv_Deal_pic.setImageResource(R.drawable.deal_img_blue);
				}
				hasLoyalty = true;
				layoutLoyalty.addView(convertView);
			}
		}
		ColorStringMaker colorStringMaker = new ColorStringMaker();
		String verbage_fields;
		// For a Spanish locale the Spanish verbage is tried first, falling back to the default
		// verbage when ColorStringMaker returns null for it.
		if(language.equals("es")){
			verbage_fields = colorStringMaker.getColoredString(dealsDto.getVerbage_fields_es());
			if(verbage_fields==null){
				verbage_fields = colorStringMaker.getColoredString(dealsDto.getVerbage_fields());
			}
		}else{
			verbage_fields = colorStringMaker.getColoredString(dealsDto.getVerbage_fields());
		}
		tv_Deal_Msg.setText(Html.fromHtml(verbage_fields));
		Log.e("", dealsDto.getDisplay_string());
		tv_DealName.setText(dealsDto.getDeal_name());
		String imageUrl = getImageUrl(dealsDto.getImage());
		if (imageUrl != null) {
			imageLoader.displayImage(imageUrl, iv_Deal_pic, options);
		}
		// The deal rides on the button tag because the card fields above are overwritten by the
		// next card built.
		bt_Deal_Completed .setTag(dealsDto);
		
		bt_Deal_Completed .setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					DealsDto dealsDto = (DealsDto) v.getTag();
					PopUpMe popUpMe = new PopUpMe(MyDealListActivity.this);
					popUpMe.showCompletedDeal(dealsDto,user_alias,shopDto.getMerchant_id());
			}
		});
	}
		
	/**
	 * Fills an active-deal card inflated by GetListTask and adds it to a tab. Coupons get orange
	 * styling; loyalty deals with a product_buy get an amount bar or a punch grid depending on
	 * deal_type.
	 */
	public void initDeals(View convertView, DealsDto dealsDto) {
		
		dealHead = (LinearLayout) convertView.findViewById(R.id.deal_head);
		tv_dealHead = (TextView) convertView.findViewById(R.id.tv_deal_head);
		hsv_punchs = (HorizontalScrollView) convertView
				.findViewById(R.id.hsv_deal_punchs);
		gv_Punchs = (GridView) convertView.findViewById(R.id.gv_deal_gridView);
		pb_punchs = (TextProgressBar) convertView
				.findViewById(R.id.pb_deal_progress);
		llProgress = (LinearLayout) convertView.findViewById(R.id.ll_deal_progress);
		iv_Deal_pic = (ImageView) convertView.findViewById(R.id.iv_deal_pic);
		tv_BuyQuantity = (TextView) convertView.findViewById(R.id.tv_deal_buy_quantity);
		tv_DealName = (TextView) convertView.findViewById(R.id.tv_deal_name);
		if (dealsDto.getSpot_deal().equals("1")) {
			dealHead.setBackgroundResource(R.drawable.top_round_orange);
			iv_Deal_pic.setImageResource(R.drawable.deal_img_grn);
			tv_dealHead.setText(R.string.txt_coupons);
			hasCoupons = true;
			tv_DealName.setTextColor(getResources().getColor(R.color.green));
		}else{
			tv_dealHead.setText(R.string.txt_Loyalty_card);
			if(dealsDto.getProduct_buy()!=null){
				Integer dealType;
				// Integer.parseInt throws NumberFormatException for null or non-numeric text, so
				// an unreadable deal_type falls back to 1, which selects the punch grid.
				try {
					dealType = Integer.parseInt(dealsDto.getDeal_type());
				} catch (NumberFormatException e) {
					dealType = null;
				}
				dealType = dealType == null? 1 : dealType;
				// deal types 2 and 4 show an amount progress bar, others a punch grid
				if(dealType == 4 || dealType == 2){
					// Progress counts what is already earned: buy_quantity "100" and left_to_win
					// "30" give max 100, progress 70 and the label money sign plus 70.
					int max_value = Integer.parseInt(dealsDto.getBuy_quantity());
					int curnt_value = Integer.parseInt(dealsDto.getLeft_to_win());
					pb_punchs.setMax(max_value);
					String sign = getString(R.string.MoneySign);
					pb_punchs.setText(sign+" "+(max_value-curnt_value));
					pb_punchs.setProgress(max_value-curnt_value);
					llProgress.setVisibility(View.VISIBLE);
					tv_BuyQuantity.setText(sign+" "+dealsDto.getBuy_quantity());
					dealHead.setBackgroundResource(R.drawable.top_round_blue);
					iv_Deal_pic.setImageResource(R.drawable.deal_img_orng);
				}else{
					dealHead.setBackgroundResource(R.drawable.top_round_green);
					iv_Deal_pic.setImageResource(R.drawable.deal_img_blue);
					hsv_punchs.setVisibility(View.VISIBLE);
					// One column per required punch; the grid width is (punch_round_size in pixels
					// + 10) times the punch count, so a 40 px punch and 5 punches give 250 px
					// inside the horizontal scroll.
					int nos = Integer.parseInt(dealsDto.getBuy_quantity());
					gv_Punchs.setNumColumns(nos);
					gv_Punchs.getLayoutParams().width = ((int) getResources().getDimension(R.dimen.punch_round_size)+10) * nos;
					gv_Punchs.setAdapter(new ShopPunchAdapter(this, dealsDto));
				}
				hasLoyalty = true;
			}
		}
		
		// Placement uses spot_deal "0" for loyalty and every other value for coupons; a loyalty
		// deal with a null product_buy is still added but leaves hasLoyalty false.
		if(dealsDto.getSpot_deal().equals("0")){
			layoutLoyalty.addView(convertView);	
		}else {
			layoutCoupons.addView(convertView);
		}
		
		tv_Deal_Msg = (TextView) convertView.findViewById(R.id.tv_deal_offer);
		bt_deal_Detail = (Button) convertView
				.findViewById(R.id.bt_deal_details);
		bt_deal_punch = (Button) convertView.findViewById(R.id.bt_deal_punch);
		bt_deal_Share = (Button) convertView.findViewById(R.id.bt_deal_share);
		bt_Deal_add = (Button) convertView.findViewById(R.id.bt_deal_add);
		bt_Deal_add.setVisibility(View.GONE);
		iv_Deal_pic = (ImageView) convertView.findViewById(R.id.iv_deal_pic);
		ColorStringMaker colorStringMaker = new ColorStringMaker();
		String verbage_fields;
		// Same Spanish-first choice of text as showCompletedDeals, matched here ignoring case.
		if(language.equalsIgnoreCase("es")){
			verbage_fields = colorStringMaker.getColoredString(dealsDto.getVerbage_fields_es());
			if(verbage_fields==null){
				verbage_fields = colorStringMaker.getColoredString(dealsDto.getVerbage_fields());
			}
		}else{
			verbage_fields = colorStringMaker.getColoredString(dealsDto.getVerbage_fields());
		}
		tv_Deal_Msg.setText(Html.fromHtml(verbage_fields));
		Log.e("", dealsDto.getDisplay_string());
		tv_DealName.setText(dealsDto.getDeal_name());
		String imageUrl = getImageUrl(dealsDto.getImage());
		if (imageUrl != null) {
			imageLoader.displayImage(imageUrl, iv_Deal_pic, options);
		}
		// Each button carries the deal so its listener acts on its own card, not on whichever card
		// was built last.
		bt_deal_Detail.setTag(dealsDto);
		bt_deal_punch.setTag(dealsDto);
		bt_deal_Share.setTag(dealsDto);
		// The detail popup returns its share button; it is wired here to open the share sheet for
		// the same deal.
		bt_deal_Detail.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View v) {
					final DealsDto dealsDto = (DealsDto) v.getTag();
					PopUpMe popUpMe = new PopUpMe(MyDealListActivity.this);
					Button share = popUpMe.showDealDetailPopUp(dealsDto,user_alias,shopDto.getMerchant_id(),language);
					share.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							openPopUpWindow(dealsDto);
						}
					});
			}
		});
		bt_deal_punch.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					DealsDto dealsDto = (DealsDto) v.getTag();
					PopUpMe popUpMe = new PopUpMe(MyDealListActivity.this);
					popUpMe.showPunchPopUp(dealsDto,user_alias,shopDto.getMerchant_id());
			}
		});
		bt_deal_Share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DealsDto dealsDto = (DealsDto) v.getTag();
				openPopUpWindow(dealsDto);
			}
		});
		
	}
	/**
	 * Shows a full-screen, focusable share sheet for one deal. The add-to-my-deals button is
	 * hidden on this screen. The Twitter and Cancel buttons first get the activity as listener,
	 * which the setOnClickListener calls further down replace.
	 */
	private void openPopUpWindow(final DealsDto dealsDto){
		View popupView = LayoutInflater.from(this).inflate(
				R.layout.pop_up_shareme, null);
		btn_Fbshare = (Button) popupView.findViewById(R.id.btn_share_fb);
		btn_Twitter = (Button) popupView.findViewById(R.id.btn_share_tweet);
		btn_Mail = (Button) popupView.findViewById(R.id.btn_share_gmail);
		btn_Cancel = (Button) popupView.findViewById(R.id.btn_cancel);
		Button addToMydeal = (Button) popupView.findViewById(R.id.btn_share_add_my_deal);
		addToMydeal.setVisibility(View.GONE);
		btn_Twitter.setOnClickListener(this);
		btn_Cancel.setOnClickListener(this);
		optionWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,true);
		optionWindow.setAnimationStyle(R.style.WindowAnimation);
		optionWindow.setOutsideTouchable(true);
		optionWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
		// The content view needs focus in touch mode to receive key events. Back on key-up
		// dismisses the sheet, and returning true consumes the key.
		optionWindow.getContentView().setFocusableInTouchMode(true);
		optionWindow.getContentView().setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				boolean back = false;
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					optionWindow.dismiss();
					back = true;
				}
				return back;
			}
		});
		btn_Fbshare.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only when there is an active session. An open session missing any of
				// PERMISSIONS asks for publish permissions and then opens the feed dialog straight
				// away; a closed session shows an alert.
				Session session = Session.getActiveSession();
				if (session != null) {
					if (session.isOpened()) {
						List<String> permissions = session.getPermissions();
						if (!permissions.containsAll(PERMISSIONS)) {
							requestPublishPermissions(session);
							postData(session, dealsDto);
						} else {
							postData(session, dealsDto);
						}
					} else {
						AlertDialog.Builder errorDialog = new AlertDialog.Builder(MyDealListActivity.this);
						errorDialog.setMessage("You are not connected with facebook");
						errorDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						errorDialog.create().show();
					}
				}
			}
		});
		btn_Twitter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The share link is the seeyouUrl resource plus the deal page with the deal id,
				// for example id 42 ends in deal.php?id=42; "[Merchant]" in the share text becomes
				// the business name.
				String url = getString(R.string.seeyouUrl) + "services/social_networks/facebook-graph/deal.php?id="
						+ dealsDto.getId();
				String message = getString(R.string.shareMsg);
				message = message.replace("[Merchant]",shopDto.getBusiness_name()) +" "+ url;
				showTweetDialog(message);
			}
		});
		btn_Mail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The email chooser is opened only when a connection is detected.
				if(detector.hasConnection()){
					showEmailIntent(dealsDto);
				}else{
					Toast.makeText(getApplicationContext(), "Connection error", Toast.LENGTH_SHORT).show();
				}
			}
		});
		btn_Cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				optionWindow.dismiss();				
			}
		});
	}
	
	/**
	 * Asks the user to edit the prefilled tweet. Tweet with empty text shows a toast and does not
	 * call dismiss; otherwise the tweet is sent when online and the dialog is dismissed either
	 * way.
	 */
	private void showTweetDialog(String tweetMessage) {
		CustomAlertDialog.Builder tweetDialog = new CustomAlertDialog.Builder(this);
		tweetDialog.setTitle("Twitter");
		View layoutView = LayoutInflater.from(this).inflate(
				R.layout.twitter_dialog_layout, null);
		final EditText etTweetMsg = (EditText) layoutView.findViewById(R.id.et_tweetMessage);
		etTweetMsg.setText(tweetMessage);
		tweetDialog.setContentView(layoutView);
		tweetDialog.setPositiveButton("Tweet", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String tweetMessage = etTweetMsg.getText().toString();
				if(!tweetMessage.equals("")){
					if (detector.hasConnection()) {
						shareOnTwitter(tweetMessage);
					} else {
						Toast.makeText(getApplicationContext(),
								"Connection error", Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				}else{
					Toast.makeText(getApplicationContext(),
							"please type message to share", Toast.LENGTH_SHORT)
							.show();
				}
				
			}
		});
		tweetDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog dialog = tweetDialog.create();
		// Not cancelable, so the Tweet and Cancel buttons are the only ways out.
		dialog.setCancelable(false);
		dialog.show();
	}

	/***
	 * Method shares info on twitter
	 * 
	 * @param shString
	 */
	private void shareOnTwitter(String shString) {
		// Twitter credentials live in the default shared preferences, not in the private
		// preferences used in onCreate.
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String token = preferences.getString("oauth_token", "");
		String secret = preferences.getString("oauth_token_secret", "");
		// Without both stored token and secret, PrepareRequestTokenActivity is started with the
		// message and flag false; otherwise UpdateTweet sends the message with the saved
		// credentials.
		if (token == "" || secret == "") {
			Intent i = new Intent(this, PrepareRequestTokenActivity.class);
			i.putExtra("message", shString);
			i.putExtra("flag", false);
			startActivity(i);
		} else {
			new UpdateTweet(this, preferences, shString,false, null).execute();
		}
	}
	
	/**
	 * Builds the same link and text as the Twitter share. The message/rfc822 type limits the
	 * chooser to mail apps, and the recipient list holds one empty string for the user to fill in.
	 */
	private void showEmailIntent(DealsDto dealsDto) {
		String url = getString(R.string.seeyouUrl) + "services/social_networks/facebook-graph/deal.php?id="
				+ dealsDto.getId();
		String message = getString(R.string.shareMsg);
		message = message.replace("[Merchant]",shopDto.getBusiness_name()) +" "+ url;
		Intent email = new Intent(Intent.ACTION_SEND);
		email.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
		email.putExtra(Intent.EXTRA_SUBJECT, "Check out tally");
		email.putExtra(Intent.EXTRA_TEXT, message);
		email.setType("message/rfc822");
		startActivity(Intent.createChooser(email, "choose emailclient"));
	}

	/**
	 * Passed to restoreSession and openForRead in onCreate; it ignores every state change, so
	 * nothing here reacts when the session opens or closes.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
		}

	}

	private StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Checked before a Facebook post; if the session lacks any of these, new publish permissions
	 * are requested.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions","publish_stream");																																		
	/**
	 * Request code for the permission request; its result comes back through onActivityResult to
	 * the session.
	 */
	private static final int REAUTH_ACTIVITY_CODE = 100;

	private void requestPublishPermissions(Session session) {
		if (session != null) {
			NewPermissionsRequest newPermissionsRequest = new NewPermissionsRequest(this, PERMISSIONS).setRequestCode(REAUTH_ACTIVITY_CODE);
			session.requestNewPublishPermissions(newPermissionsRequest);
		}
	}

	/**
	 * Opens a Facebook feed dialog with the share text as "name" and the deal page as "link". On
	 * completion, no error and a post_id means published, no error without a post_id or a
	 * cancellation exception means cancelled, and any other error gives the error toast.
	 */
	private void postData(Session session, DealsDto dealsDto) {
		String url = getString(R.string.seeyouUrl) + "services/social_networks/facebook-graph/deal.php?id="
				+ dealsDto.getId();
		String message = getString(R.string.shareMsg);
		message = message.replace("[Merchant]",shopDto.getBusiness_name()) +" "+ url;
		Bundle params = new Bundle();
		params.putString("name",message);
		params.putString("link",url);
		
		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(this,Session.getActiveSession(), params)).setOnCompleteListener(new OnCompleteListener() {

					@Override
					public void onComplete(Bundle values,FacebookException error) {
						if (error == null) {
							final String postId = values.getString("post_id");
							if (postId != null) {
								Toast.makeText(getApplicationContext(),"Published successfully\t",Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext().getApplicationContext(),"Publish cancelled",Toast.LENGTH_SHORT).show();
							}
						} else if (error instanceof FacebookOperationCanceledException) {
							Toast.makeText(getApplicationContext().getApplicationContext(),"Publish cancelled",Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									getApplicationContext().getApplicationContext(),
									"Error posting story",
									Toast.LENGTH_SHORT).show();
						}
					}

				}).build();
		feedDialog.show();
	}
	/**
	 * Rebuilds both tabs from deaList. The background step does nothing, so all inflation runs on
	 * the UI thread in onPostExecute, where views may be touched.
	 */
	private class GetListTask extends AsyncTask<Void,Void,Void>{

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			PopUpMe me = new PopUpMe(MyDealListActivity.this);
			// The tutorial popup is requested on every rebuild, including after each refresh and
			// spinner change.
			me.myDealTutorial();
			for (DealsDto dealsDto : deaList) {
				int cliemed = Integer.parseInt(dealsDto.getClaimed());
				int timesWon = Integer.parseInt(dealsDto.getTimes_won());
				View convertView = LayoutInflater.from(
						MyDealListActivity.this).inflate(
								R.layout.shop_deals_loyalty, null);
				// Active mode builds a card for every deal; completed mode builds only deals with
				// times_won greater than claimed and skips the rest.
				if(showActive){
					initDeals(convertView, dealsDto);
				}else{
					if(timesWon>cliemed){
						showCompletedDeals(convertView, dealsDto);
					}
				}
			}
			// oopsLeft and oopsRight are single views inflated once in onCreate. Re-adding them
			// works because every path into this task first empties both tabs with removeAllViews.
			// The loyalty placeholder text depends on the active or completed mode.
			if (!hasLoyalty) {
				if(active==1){
					TextView textView = (TextView) oopsLeft.findViewById(R.id.tv_oops_left_text);
					textView.setText(R.string.txt_oopsLeftMydeals);
				}else{
					((TextView) oopsLeft.findViewById(R.id.tv_oops_left_text)).setText(R.string.lbl_no_loyalty_cards);
				}
				layoutLoyalty.addView(oopsLeft);
			}
			if (!hasCoupons) {
				layoutCoupons.addView(oopsRight);
			}
			// When only coupons exist the coupon tab, index 1, is shown so the user does not land
			// on an empty loyalty tab.
			if ((!hasLoyalty) && hasCoupons) {
				myDealTab.setCurrentTab(1);
			}
			pulRScrollView.onRefreshComplete();
		}
		
	}
	
	/**
	 * Reloads every saved deal with the original arguments and picks out this merchant's entry by
	 * merchant id. If no entry matches, the old shop and deal list stay; GetListTask runs either
	 * way.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, List<MyDealsDto>> {

		ProgressHUD progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressHUD.show(MyDealListActivity.this, "",
					true, true, null);
		}

		@Override
		protected List<MyDealsDto> doInBackground(Void... params) {
			MyDealsArgsDto argsDto = MyDealListActivity.this.dealsArgsDto;
			MyDealManager dealsManager = new MyDealManager();
			return dealsManager.getMyDeals(argsDto);
		}

		@Override
		protected void onPostExecute(List<MyDealsDto> result) {
			// The ProgressHUD shown in onPreExecute is dismissed before the results are applied.
			progressDialog.dismiss();
			for (int i = 0; i < result.size(); i++) {
				if(shopDto.getMerchant_id().equals(result.get(i).getMerchant_info().getMerchant_id())){
					MyDealListActivity.this.shopDto = result.get(i).getMerchant_info();
					MyDealListActivity.this.deaList = result.get(i).getMerchant_deals();
					// Refreshes the header from the new shop; the adapter guard in
					// initializeObject keeps the spinner from firing a second rebuild alongside
					// the one below.
					initializeObject(shopDto);
					broadCastIntent.setAction(ALL_REFRESH);
					broadCastIntent.putExtra("shop_data", result.get(i));
					sendBroadcast(broadCastIntent);
				}
			}
			// The tabs were already emptied by the refresh listener, so this rebuild starts clean
			// with the current deaList.
			new GetListTask().execute();
	}
	}
}
