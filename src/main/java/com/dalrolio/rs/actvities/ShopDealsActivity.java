/*
 * Shows one shop's header and its deals, split into a loyalty tab and a coupons tab and loaded
 * page by page from DealsManager in background tasks. onCreate reads the shop and user from the
 * intent extras, fills the header, restores or creates the Facebook session, builds the two tabs
 * and starts the first DealsTask. Pull-to-refresh clears the tabs and reruns DealsTask, while
 * reaching the bottom runs EndlessTask at the next offset; the shared start, hasLoyalty,
 * hasCoupons, isDataAvailable and isLoading fields coordinate paging and placeholders. The
 * favourite and notification icons call ShopManager and broadcast the updated shop. Each deal
 * row's buttons open detail, punch, share or add flows, and sharing goes through a Facebook feed
 * dialog, a tweet dialog or an email chooser.
 */
package com.dalrolio.rs.actvities;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dalrolio.R;
import com.dalrolio.bl.DealsManager;
import com.dalrolio.bl.ShopManager;
import com.dalrolio.common.dtos.DealDtoList;
import com.dalrolio.common.dtos.DealsArgsDto;
import com.dalrolio.common.dtos.DealsDto;
import com.dalrolio.common.dtos.ShopDto;
import com.dalrolio.common.utils.APIResponse;
import com.dalrolio.common.utils.AlertBox;
import com.dalrolio.common.utils.ColorStringMaker;
import com.dalrolio.common.utils.ConnectionDetector;
import com.dalrolio.common.utils.Constants;
import com.dalrolio.customviews.CustomAlertDialog;
import com.dalrolio.customviews.MyScrollView;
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

public class ShopDealsActivity extends SherlockFragmentActivity implements OnClickListener {
	/**
	 * Action set on broadCastIntent whenever a favourite or notification change succeeds, with the
	 * updated shop as the shop_data extra.
	 */
	private static final String REFRESH_ACTION = "com.dalrolio.shoplist.ACTION_REFRESH";
	TabHost shopDealTab;
	Button btnBack, btnAdd, btnPunch, btnDeatails, btnShareDeal;
	Bundle bundle;
	TextView tv_ShopName, tv_ShopPhone, tv_ShopAds, tv_Distance, tv_category;
	TextView tv_DealName, tv_BuyQuantity, tv_Dist_Label, Tv_DealOffer, tv_dealHead;
	LayoutInflater inflater;
	LinearLayout llCoupons, llLoyalty, llProgress;
	LinearLayout llDistance, dealHead;
	HorizontalScrollView hsv_punchs;
	GridView gv_Punchs;
	ImageView ivProfPic, iv_DealPic, iv_Notification, iv_fvrte, iv_ShowMore;
	DealsArgsDto dealsArgsDto;
	ShopDto shopDto;
	MyScrollView scrollView;
	List<DealsDto> dealsDtos;
	TextProgressBar pb_punchs;
	ProgressBar progressBar;
	String user_id, user_alias;
	boolean hasNotification, isFvrte;
	View oopsRight, oopsLeft;
	/**
	 * Paging state: start is the offset sent with the next request and grows by count (10) after
	 * every non-empty page, so requests go 0, 10, 20. position is the shop's index from the
	 * caller, echoed back as the pos extra.
	 */
	int start = 0, count = 10, position;
	/**
	 * One Intent reused for every broadcast, so extras put on it by an earlier broadcast stay for
	 * later ones.
	 */
	Intent broadCastIntent;
	ImageLoader imageLoader;					// Universal Image loader instance
	ActionBar actionBar;						// Action Bar
	public boolean isDataAvailable = true;		// Becomes false once no more deals are returned
	/**
	 * True while an EndlessTask runs; the bottom-reached listener checks it so that a second page
	 * request isn't started while one is pending.
	 */
	public boolean isLoading = false;
	String language;
	private DisplayImageOptions options;  		// Options to download the image
	SharedPreferences preferences;
	PopupWindow optionWindow;
	private ConnectionDetector detector;
	Button btn_Fbshare, btn_Twitter, btn_Mail, btn_Cancel;
	// For facebook
	private static final int REAUTH_ACTIVITY_CODE = 100;
	/**
	 * Publish permissions the Facebook share needs; they are compared with containsAll against the
	 * session's granted list before posting.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions", "publish_stream");
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Logo image options: the same placeholders and caching as options, but with a corner radius
	 * of 5 instead of 80.
	 */
	private DisplayImageOptions options2;
	/**
	 * Set once a row lands in the loyalty tab, and hasCoupons likewise for the coupons tab. If a
	 * flag is still false after a page, that tab gets its placeholder view.
	 */
	boolean hasLoyalty = false;
	boolean hasCoupons = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getting the DisplayImageOptions instance
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.store_empty_icon)
				.showImageOnFail(R.drawable.store_empty_icon).cacheInMemory(true)
				.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(80)).build();
		options2 = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.store_empty_icon)
			.showImageOnFail(R.drawable.store_empty_icon)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.displayer(new RoundedBitmapDisplayer(5))
			.build();

		Locale locale = Locale.getDefault();
		language = locale.getLanguage();
		Log.e("language", language);
		// Setting action bar type
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		View absView = LayoutInflater.from(this).inflate(R.layout.abs_layout_back, null);
		btnBack = (Button)absView.findViewById(R.id.bt_abs_back);
		btnBack.setOnClickListener(this);
		actionBar.setCustomView(absView);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		// setting up activity
		setContentView(R.layout.activity_shop_deals);
		// Used by the mail and tweet paths; the other connection checks create a new
		// ConnectionDetector each time.
		detector=new ConnectionDetector(getApplicationContext());
		//Getting the intent bundles
		bundle = getIntent().getExtras();
		// user_alias is empty when it was never stored, and it is passed on to the deal popups.
		preferences = getSharedPreferences("SeeYou", MODE_PRIVATE);
		user_alias = preferences.getString("user_alias", "");
		// Precondition: shop_data must be in the extras, because shopDto is dereferenced right
		// below and throughout the class.
		shopDto = (ShopDto) bundle.getSerializable("shop_data");
		position = bundle.getInt("pos");

		user_id = bundle.getString("user_id");
		// Request arguments for the first page: count 10 from offset 0 for this merchant. The same
		// object is reused by refresh and endless loading, and only its start value is changed.
		dealsArgsDto = new DealsArgsDto();
		dealsArgsDto.setCount("" + count);
		dealsArgsDto.setStart("" + start);
		dealsArgsDto.setMerchant_id(shopDto.getMerchant_id());
		dealsArgsDto.setOption("0");
		imageLoader = ImageLoader.getInstance();
		//  For facebook
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		// Reuses an existing active Facebook session. Otherwise it restores one saved by
		// onSaveInstanceState or creates a fresh one, makes it active, and opens it for reading
		// only when a cached token was loaded.
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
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
		// Must run before the listeners below, because it looks up scrollView and the header image
		// views they are attached to.
		initializeObjects();
		scrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				llCoupons.removeAllViews();
				llLoyalty.removeAllViews();
				// A refresh clears both tabs, resets both flags so an empty tab gets its
				// placeholder again, and restarts paging from offset 0. isDataAvailable is
				// set back to true so endless loading works again after the list had run out.
				hasLoyalty = false;
				hasCoupons = false;
				start = 0;
				isDataAvailable = true;
				dealsArgsDto.setStart("" + start);
				// The refresh goes through DealsTask, which shows the HUD and ends with
				// onRefreshComplete to stop the pull-to-refresh spinner.
				if (new ConnectionDetector(getApplicationContext()).hasConnection())
					new DealsTask().execute(dealsArgsDto);
				else
					Toast.makeText(getApplicationContext(), Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
			}
		});
		// The three header icons share onClick, which tells them apart by comparing view identity.
		iv_ShowMore.setOnClickListener(this);
		iv_Notification.setOnClickListener(this);
		iv_fvrte.setOnClickListener(this);
		// Tabs are added loyalty first and coupons second, so index 1 is the coupons tab that
		// DealsTask can switch to.
		shopDealTab = (TabHost)findViewById(R.id.shopDealsTab);
		shopDealTab.setup();
		TabSpec loyaltySpec = shopDealTab.newTabSpec("loyalty").setContent(R.id.tab_Loyalty)
		.setIndicator(getTabView(R.string.tab_text_loyalty, R.drawable.tab_bg_lft_selector));
		TabSpec couponsSpec = shopDealTab.newTabSpec("coupons").setContent(R.id.tab_coupons)
		.setIndicator(getTabView(R.string.tab_text_coupons, R.drawable.tab_bg_rght_selector));
		shopDealTab.addTab(loyaltySpec);
		shopDealTab.addTab(couponsSpec);
		// Getting merchant deals whenever list reaches its end
		scrollView.setOnscrollListener(new MyScrollView.ScrollViewListener()
		{
			@Override
			public void OnbottomReachedListener(
					MyScrollView scroller, int x,
					int y, int oldx, int oldy) {
				// Runs on every bottom-reached event. isDataAvailable stops paging after an empty
				// page, and isLoading blocks it while an EndlessTask is still pending.
				if (isDataAvailable && !isLoading)
				{
					if (new ConnectionDetector(getApplicationContext()).hasConnection())
					{
						// start was already advanced by the last non-empty page, so this asks for
						// the next page, for example offset 10 after a first page of 10.
						dealsArgsDto.setStart("" + start);
						new EndlessTask().execute(dealsArgsDto);
					}
					else
						Toast.makeText(getApplicationContext(), Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Initial page load. Without a connection only a toast is shown, and both tabs stay empty,
		// without placeholders, until a pull-to-refresh succeeds.
		if (new ConnectionDetector(getApplicationContext()).hasConnection())
			new DealsTask().execute(dealsArgsDto);
		else
			Toast.makeText(getApplicationContext(), Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Looks up the views and fills the shop header from shopDto; it reads shopDto and imageLoader,
	 * so onCreate must set both first. The two placeholder views are inflated once here and reused
	 * across refreshes.
	 */
	private void initializeObjects() {
		inflater = LayoutInflater.from(this);
		scrollView = (MyScrollView) findViewById(R.id.myScrollView1);
		progressBar = (ProgressBar) findViewById(R.id.pb_Deal_list);
		oopsLeft = inflater.inflate(R.layout.oops_left_layout, null);
		oopsRight = inflater.inflate(R.layout.oops_right_layout, null);
		llLoyalty = (LinearLayout)findViewById(R.id.tab_Loyalty);
		llLoyalty.removeAllViews();
		llCoupons = (LinearLayout)findViewById(R.id.tab_coupons);
		broadCastIntent = new Intent();
		tv_ShopName = (TextView)findViewById(R.id.tv_shop_deal_name);
		tv_ShopAds = (TextView)findViewById(R.id.tv_shop_deal_adds);
		tv_ShopPhone = (TextView)findViewById(R.id.tv_shop_deal_phone);
		tv_Distance = (TextView)findViewById(R.id.tv_shop_deal_distance);
		llDistance = (LinearLayout)findViewById(R.id.ll_distance_layout);
		tv_category = (TextView)findViewById(R.id.tv_shop_deal_category);
		ivProfPic = (ImageView)findViewById(R.id.iv_shop_deal_pic);
		iv_Notification = (ImageView)findViewById(R.id.iv_shop_deal_notification);
		iv_fvrte = (ImageView)findViewById(R.id.iv_shop_deal_fvrt);
		iv_ShowMore = (ImageView)findViewById(R.id.iv_shop_deal_show_more);

		tv_ShopName.setText(shopDto.getBusiness_name());
		tv_ShopPhone.setText(shopDto.getPhone_number());
		tv_ShopAds.setText(shopDto.getAddress() + " " + shopDto.getCity() + " " +
				shopDto.getState() + " " + shopDto.getCountry());
		// A null distance hides the whole distance row rather than showing an empty label.
		if (shopDto.getDistance() != null)
			tv_Distance.setText(shopDto.getDistance());
		else
			llDistance.setVisibility(View.GONE);
		String[] categories = getResources().getStringArray(R.array.sp_cateogry);
		// The category is stored as an index into the sp_cateogry array, so "2" selects the third
		// entry. It must parse as an int inside the array bounds, or this line throws.
		int categoryPos = Integer.parseInt(shopDto.getCategory());
		tv_category.setText(categories[categoryPos]);
		String imageIrl = getImageUrl(shopDto.getLogo());
		imageLoader.displayImage(imageIrl, ivProfPic, options2);
		// The header icons and the hasNotification and isFvrte flags come from whether the shop
		// has a notification id and a favourite id. onClick then uses the flags to choose between
		// add and remove.
		if (shopDto.getNotification_id() == null)
		{
			hasNotification =false;
			iv_Notification.setImageResource(R.drawable.noti_off_lrg);
		}
		else
		{
			hasNotification = true;
			iv_Notification.setImageResource(R.drawable.noti_on_lrg);
		}
		if (shopDto.getFav_id()==null)
		{
			isFvrte = false;
			iv_fvrte.setImageResource(R.drawable.icon_star_large_off);
		}
		else
		{
			isFvrte = true;
			iv_fvrte.setImageResource(R.drawable.icon_star_large_on);
		}
	}

	/********************************************************
	 * This method gives the view for tab indicator.
	 * @param text the label to be shown on indicator
	 * @param backGround selector or background for selected and non-selected state
	 * @return the views used in tab header
	 ********************************************************/
	private View getTabView(int text, int backGround)
	{
		// Inflated without a parent, and the selector background is put on the label itself rather
		// than on the returned root view.
		View view = LayoutInflater.from(this).inflate(R.layout.shop_tab_layout, null);
		TextView label = (TextView)view.findViewById(R.id.tv_shop_tab_label);
		label.setBackgroundResource(backGround);
		label.setText(text);
		return view;
	}

	/**
	 * The field holds JSON keyed by size, and only the "149x149" entry is used. A null input gives
	 * null; malformed JSON or a missing key also give null after the JSONException is logged.
	 */
	private String getImageUrl(String logo) {
		try
		{
			if(logo != null){
				JSONObject jsonObject = new JSONObject(logo);
				return jsonObject.getString("149x149");
			}
		}
		catch (JSONException e)
		{
			Log.e("error", e.getMessage());
		}
		return null;
	}

	@Override
	public void onClick(View view) {
		// These are independent ifs rather than else-ifs, and each view matches at most one. The
		// twitter and cancel buttons that get this listener in openPopUpWindow are given their own
		// listeners right after, so they never reach this method.
		if (view.equals(btnBack))
			finish();
		// isFvrte chooses the direction: a favourite shop is removed, otherwise it is added. The
		// icon and the flag change only in the task's onPostExecute, after the server call
		// returns.
		if (view.equals(iv_fvrte))
		{
			if (isFvrte)
			{
				if (new ConnectionDetector(getApplicationContext()).hasConnection())
				{
					final String[] params = new String[] {shopDto.getMerchant_id()};
					RemoveFvrtTask removeFvrtTask = new RemoveFvrtTask();
					removeFvrtTask.execute(params);
				}
				else
					Toast.makeText(getApplicationContext(), Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
			}
			else
			{
				if (new ConnectionDetector(getApplicationContext()).hasConnection())
				{
					final String[] params = new String[] {shopDto.getMerchant_id()};
					AddFvrtTask addFvrtTask = new AddFvrtTask();
					addFvrtTask.execute(params);
				}
				else
					Toast.makeText(getApplicationContext(), Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
			}
		}
		if (view.equals(iv_Notification))
		{
			if (hasNotification)
			{
				if (new ConnectionDetector(getApplicationContext()).hasConnection())
				{
					final String[] params = new String[] {shopDto.getMerchant_id()};
					RemoveNotificationTask removeNotificationTask = new RemoveNotificationTask();
					removeNotificationTask.execute(params);
				}
				else
					Toast.makeText(getApplicationContext(), Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
			}
			else
			{
				if (new ConnectionDetector(getApplicationContext()).hasConnection())
				{
					final String[] params = new String[] {shopDto.getMerchant_id()};
					AddNotificationTask addNotificationTask = new AddNotificationTask();
					addNotificationTask.execute(params);
				}
				else
					Toast.makeText(getApplicationContext(), Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
			}
		}
		if (view.equals(iv_ShowMore))
		{
			// Opens the shop detail screen with the same shop_data extra this activity received.
			Intent intent = new Intent(getApplicationContext(), ShopDeatailsActivity.class);
			intent.putExtra("shop_data", shopDto);
			startActivity(intent);
		}
	}
	/**
	 * Adds the shop to the user's favourites off the UI thread; a null result, including the one
	 * left after an IOException, counts as failure.
	 */
	private class AddFvrtTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... arg0)
		{
			String result=null, merchant_id = arg0[0];
			ShopManager shopManager = new ShopManager();
			try {
				result = shopManager.addShopToFvrte(user_id, merchant_id);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result)
		{
			if (result != null)
			{
				// The returned string becomes the shop's favourite id, so the shopDto sent in the
				// broadcast reflects the new state.
				shopDto.setFav_id(result);
				// This parses as (!isFvrte) == true, which is a plain toggle: false becomes true.
				isFvrte = !isFvrte==true;
				iv_fvrte.setImageResource(R.drawable.icon_star_large_on);
				broadCastIntent.putExtra("shop_data", shopDto);
				// pos tells the receiver which list row the shop came from.
				broadCastIntent.putExtra("pos", position);
				broadCastIntent.setAction(REFRESH_ACTION);
				sendBroadcast(broadCastIntent);
			}
			else
				Toast.makeText(getApplicationContext(), Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Follows the same pattern as AddFvrtTask for notifications: a non-null id from
	 * AddToNotification marks success.
	 */
	private class AddNotificationTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			String result=null, merchant_id = params[0];
			ShopManager shopManager = new ShopManager();
			try {
				result = shopManager.AddToNotification(user_id, merchant_id);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result)
		{
			if (result != null)
			{
				shopDto.setNotification_id(result);
				hasNotification = !hasNotification==true;
				iv_Notification.setImageResource(R.drawable.noti_on_lrg);
				// Only shop_data is put here, so a pos extra is present only if an earlier
				// broadcast on the shared intent set it.
				broadCastIntent.putExtra("shop_data", shopDto);
				broadCastIntent.setAction(REFRESH_ACTION);
				sendBroadcast(broadCastIntent);
			}
			else
				Toast.makeText(getApplicationContext(), Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Removes the favourite. Unlike the add tasks, success here is a null return from removeShop;
	 * the initial non-null status kept after an IOException, or any other string, leads to the
	 * connection toast.
	 */
	private class RemoveFvrtTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			String status="",merchant_id = params[0];
			ShopManager shopManager = new ShopManager();
			try {
				status = shopManager.removeShop(user_id,merchant_id);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return status;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (result == null)
			{
				// result is null on this branch, so this clears the favourite id.
				shopDto.setFav_id(result);
				iv_fvrte.setImageResource(R.drawable.icon_star_large_off);
				isFvrte = !isFvrte==true;
				broadCastIntent.putExtra("shop_data", shopDto);
				broadCastIntent.putExtra("pos", position);
				broadCastIntent.setAction(REFRESH_ACTION);
				sendBroadcast(broadCastIntent);
			}
			else
				Toast.makeText(getApplicationContext(), Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Mirrors RemoveFvrtTask for notifications: a null return from removeNotification counts as
	 * success.
	 */
	private class RemoveNotificationTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			String status="",merchant_id = params[0];
			ShopManager shopManager = new ShopManager();

			try {
				status = shopManager.removeNotification(user_id,merchant_id);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return status;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (result == null)
			{
				shopDto.setNotification_id(null);
				iv_Notification.setImageResource(R.drawable.noti_off_lrg);
				hasNotification = !hasNotification==true;
				broadCastIntent.putExtra("shop_data", shopDto);
				broadCastIntent.putExtra("pos", position);
				broadCastIntent.setAction(REFRESH_ACTION);
				sendBroadcast(broadCastIntent);
			}
			else
				Toast.makeText(getApplicationContext(), Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Loads the first page, both on start and on pull-to-refresh, behind a modal ProgressHUD. It
	 * then inflates one row per deal into the loyalty or coupons tab and adds placeholders to any
	 * tab left empty.
	 */
	private class DealsTask extends AsyncTask<DealsArgsDto, Void, DealDtoList> {
		ProgressHUD progressDialog;
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressHUD.show(ShopDealsActivity.this, "Connecting", true, true, null);
		}
		@Override
		protected DealDtoList doInBackground(DealsArgsDto... params)
		{
			DealsArgsDto argsDto = params[0];
			DealsManager dealsManager = new DealsManager();
			// Runs on the background thread with the shared dealsArgsDto, so its start value at
			// execute time decides which page is fetched.
			return dealsManager.getDeals(argsDto);
		}
		@Override
		protected void onPostExecute(DealDtoList dealDtoList) {
			PopUpMe me = new PopUpMe(ShopDealsActivity.this);
			// The tutorial popup is requested on every completion, including refreshes and failed
			// loads, before the HUD is dismissed.
			me.shopDealTutorial();
			progressDialog.dismiss();
			if(dealDtoList != null)
			{
				// Overwrites dealsDtos with the list from this response only; earlier pages remain
				// only as views.
				dealsDtos= dealDtoList.getDealsDtos();
				if (dealsDtos.size()>0)
				{
					for(DealsDto deal :dealsDtos)
					{
						// Each row is inflated fresh. The view fields below are reassigned for
						// every row and end up pointing at the last row's views.
						View loyaltyview = LayoutInflater.from(ShopDealsActivity.this).inflate(R.layout.shop_deals_loyalty, null);
						dealHead = (LinearLayout) loyaltyview.findViewById(R.id.deal_head);
						tv_dealHead = (TextView) loyaltyview.findViewById(R.id.tv_deal_head);
						hsv_punchs = (HorizontalScrollView)loyaltyview.findViewById(R.id.hsv_deal_punchs);
						gv_Punchs = (GridView) loyaltyview.findViewById(R.id.gv_deal_gridView);
						pb_punchs = (TextProgressBar) loyaltyview.findViewById(R.id.pb_deal_progress);
						llProgress = (LinearLayout)loyaltyview.findViewById(R.id.ll_deal_progress);
						iv_DealPic = (ImageView) loyaltyview.findViewById(R.id.iv_deal_pic);
						tv_BuyQuantity = (TextView) loyaltyview.findViewById(R.id.tv_deal_buy_quantity);
						btnPunch = (Button) loyaltyview.findViewById(R.id.bt_deal_punch);
						tv_DealName = (TextView) loyaltyview.findViewById(R.id.tv_deal_name);
						btnDeatails = (Button) loyaltyview.findViewById(R.id.bt_deal_details);
						btnShareDeal = (Button) loyaltyview.findViewById(R.id.bt_deal_share);
						btnAdd = (Button)loyaltyview.findViewById(R.id.bt_deal_add);

						tv_DealName.setText(deal.getDeal_name());

						// A spot_deal of "1" gets the coupon styling and has its add button
						// hidden. The tab it goes into is decided separately below by comparing
						// with "0".
						if (deal.getSpot_deal().equals("1"))
						{
							dealHead.setBackgroundResource(R.drawable.top_round_orange);
							iv_DealPic.setImageResource(R.drawable.deal_img_grn);
							tv_dealHead.setText(R.string.txt_coupons);
							tv_DealName.setTextColor(getResources().getColor(R.color.green));
							btnAdd.setVisibility(View.GONE);
						}
						else
						{
							tv_dealHead.setText(R.string.txt_Loyalty_card);
							// deal_type falls back to 1 when it is null or not a number, since
							// parseInt throws NumberFormatException in both cases. For example "x"
							// becomes 1, which picks the punch-grid layout below.
							Integer dealType;
							try {
								dealType = Integer.parseInt(deal.getDeal_type());
							} catch (NumberFormatException e) {
								dealType = null;
							}
							if (dealType==null)
							{
								dealType = 1;
							}
							// With no product_buy, the loyalty row keeps its default layout.
							// Otherwise types 2 and 4 show the money-sign progress row, and every
							// other type shows the punch grid.
							if (deal.getProduct_buy() != null)
							{
								if (dealType==4 || dealType == 2)
								{
									llProgress.setVisibility(View.VISIBLE);
									String sign = ShopDealsActivity.this.getString(R.string.MoneySign);
									tv_BuyQuantity.setText(sign+" "+deal.getBuy_quantity());
									dealHead.setBackgroundResource(R.drawable.top_round_blue);
									iv_DealPic.setImageResource(R.drawable.deal_img_orng);
								}
								else
								{
									dealHead.setBackgroundResource(R.drawable.top_round_green);
									iv_DealPic.setImageResource(R.drawable.deal_img_blue);
									hsv_punchs.setVisibility(View.VISIBLE);
									// buy_quantity must be an integer here; the grid gets one
									// column per punch.
									int nos = Integer.parseInt(deal.getBuy_quantity());
									gv_Punchs.setNumColumns(nos);
									// Widens the grid so every punch fits in one row inside the
									// horizontal scroller: (punch size + 10 px) × count. For
									// example, a 40 px punch and 5 punches give 250 px.
									gv_Punchs.getLayoutParams().width = ((int)getResources().getDimension(R.dimen.punch_round_size) + 10) * nos;
									gv_Punchs.setAdapter(new ShopPunchAdapter(ShopDealsActivity.this, deal));
								}
							}
						}
						// Only "0" goes to the loyalty tab; every other value, not only "1", goes
						// to coupons. The punch button is relabelled to match the tab.
						if (deal.getSpot_deal().equals("0"))
						{
							hasLoyalty = true;
							llLoyalty.addView(loyaltyview);
							btnPunch.setText(R.string.btn_txt_punch);
						}
						else
						{
							hasCoupons = true;
							btnPunch.setText(R.string.btn_txt_redeem);
							llCoupons.addView(loyaltyview);
						}
						Tv_DealOffer = (TextView)loyaltyview.findViewById(R.id.tv_deal_offer);
						String offerText ="";
						ColorStringMaker colorStringMaker = new ColorStringMaker();
						// For a Spanish locale the Spanish offer text is tried first, falling back
						// to the default text when ColorStringMaker returns null.
						if (language.equals("es"))
						{
							offerText = colorStringMaker.getColoredString(deal.getVerbage_fields_es());
							if (offerText == null)
							{
								offerText = colorStringMaker.getColoredString(deal.getVerbage_fields());
							}
						}
						else
						{
							offerText = colorStringMaker.getColoredString(deal.getVerbage_fields());
						}
						// The offer string is treated as HTML and rendered through Html.fromHtml.
						Tv_DealOffer.setText(Html.fromHtml(offerText));
						String imageUrl = getImageUrl(deal.getImage());
						// Without a usable image URL, the row keeps the type-specific placeholder
						// image set above.
						if (imageUrl != null)
							imageLoader.displayImage(imageUrl, iv_DealPic, options);
						// Each button carries its own deal as a tag, so the listeners below read
						// the right deal even though the view fields are reassigned for later
						// rows.
						btnDeatails.setTag(deal);
						btnPunch.setTag(deal);
						btnShareDeal.setTag(deal);
						btnAdd.setTag(deal);
						btnDeatails.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								final DealsDto deal = (DealsDto) v.getTag();
								PopUpMe popUpMe = new PopUpMe(ShopDealsActivity.this);
								// The detail popup returns its share button, which is wired here
								// to the same share window as the row's own share button.
								Button share = popUpMe.showDealDetailPopUp(deal,user_alias,shopDto.getMerchant_id(),language);
								
								 share.setOnClickListener(new OnClickListener() {

									
									@Override
									public void onClick(View arg0) {
										openPopUpWindow(deal);
										
									}
								});
							}
						});
						btnPunch.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								DealsDto deal = (DealsDto) v.getTag();
								PopUpMe popUpMe = new PopUpMe(ShopDealsActivity.this);
								popUpMe.showPunchPopUp(deal,user_alias,shopDto.getMerchant_id());
							}
						});
						btnShareDeal.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								DealsDto deal = (DealsDto) v.getTag();
								openPopUpWindow(deal);
							}
						});
						btnAdd.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								DealsDto deal = (DealsDto) v.getTag();
								showAddDialog(deal);
							}
						});
					}
					// Advances the offset only when the page had deals, for example from 0 to 10.
					start +=count;
				}
				// Placeholders are added only after the loop, so a tab gets one only if no row of
				// its kind arrived.
				if (!hasLoyalty)
					llLoyalty.addView(oopsLeft);
				if (!hasCoupons)
					llCoupons.addView(oopsRight);
				// If only coupons arrived, the coupons tab is shown instead of the empty loyalty
				// tab.
				if (!hasLoyalty && hasCoupons)
					shopDealTab.setCurrentTab(1);
			}
			// Also called for a null result, so the refresh spinner stops either way.
			scrollView.onRefreshComplete();
		}
	}

	/**
	 * Appends the next page when the scroll view reaches its bottom. It shows the inline progress
	 * bar instead of a HUD and keeps isLoading true while it runs.
	 */
	private class EndlessTask extends AsyncTask<DealsArgsDto, Void, DealDtoList> {
		@Override
		protected void onPreExecute() {
			isLoading = true;
			progressBar.setVisibility(View.VISIBLE);
		}
		@Override
		protected DealDtoList doInBackground(DealsArgsDto... params)
		{
			DealsArgsDto argsDto = params[0];
			DealsManager dealsManager = new DealsManager();
			return dealsManager.getDeals(argsDto);
		}
		@Override
		protected void onPostExecute(DealDtoList dealDtoList)
		{
			progressBar.setVisibility(View.GONE);
			isLoading = false;
			// A failed load leaves isDataAvailable true, so the next bottom-reached event retries
			// the same offset.
			if (dealDtoList == null)
				return;
			dealsDtos= dealDtoList.getDealsDtos();
			if (dealsDtos.size()>0)
			{
				for(DealsDto deal :dealsDtos) {
					View loyaltyview = LayoutInflater.from(ShopDealsActivity.this).inflate(R.layout.shop_deals_loyalty, null);
					dealHead = (LinearLayout) loyaltyview.findViewById(R.id.deal_head);
					tv_dealHead = (TextView) loyaltyview.findViewById(R.id.tv_deal_head);
					hsv_punchs = (HorizontalScrollView)loyaltyview.findViewById(R.id.hsv_deal_punchs);
					gv_Punchs = (GridView) loyaltyview.findViewById(R.id.gv_deal_gridView);
					pb_punchs = (TextProgressBar) loyaltyview.findViewById(R.id.pb_deal_progress);
					llProgress = (LinearLayout)loyaltyview.findViewById(R.id.ll_deal_progress);
					iv_DealPic = (ImageView) loyaltyview.findViewById(R.id.iv_deal_pic);
					tv_BuyQuantity = (TextView) loyaltyview.findViewById(R.id.tv_deal_buy_quantity);
					btnPunch = (Button) loyaltyview.findViewById(R.id.bt_deal_punch);
					tv_DealName = (TextView) loyaltyview.findViewById(R.id.tv_deal_name);
					btnDeatails = (Button) loyaltyview.findViewById(R.id.bt_deal_details);
					btnPunch = (Button) loyaltyview.findViewById(R.id.bt_deal_punch);
					btnShareDeal = (Button) loyaltyview.findViewById(R.id.bt_deal_share);
					btnAdd = (Button)loyaltyview.findViewById(R.id.bt_deal_add);
					tv_DealName.setText(deal.getDeal_name());
					if (deal.getSpot_deal().equals("1"))
					{
						dealHead.setBackgroundResource(R.drawable.top_round_orange);
						iv_DealPic.setImageResource(R.drawable.deal_img_grn);
						tv_dealHead.setText(R.string.txt_coupons);
						tv_DealName.setTextColor(getResources().getColor(R.color.green));
						btnAdd.setVisibility(View.GONE);
					}
					else
					{
						tv_dealHead.setText(R.string.txt_Loyalty_card);
						if (deal.getProduct_buy() != null)
						{
							// Here the layout depends only on whether product_buy is empty, not on
							// deal_type. An empty value shows the money-sign progress row;
							// otherwise the punch grid is sized by buy_quantity.
							if (deal.getProduct_buy().equals(""))
							{
								llProgress.setVisibility(View.VISIBLE);
								String sign = ShopDealsActivity.this.getString(R.string.MoneySign);
								tv_BuyQuantity.setText(sign+" "+deal.getBuy_quantity());
								dealHead.setBackgroundResource(R.drawable.top_round_blue);
								iv_DealPic.setImageResource(R.drawable.deal_img_orng);
							}
							else
							{
								dealHead.setBackgroundResource(R.drawable.top_round_green);
								iv_DealPic.setImageResource(R.drawable.deal_img_blue);
								hsv_punchs.setVisibility(View.VISIBLE);
								int nos = Integer.parseInt(deal.getBuy_quantity());
								gv_Punchs.setNumColumns(nos);
								gv_Punchs.getLayoutParams().width = ((int)getResources().getDimension(R.dimen.punch_round_size)+ 10) * nos;
								gv_Punchs.setAdapter(new ShopPunchAdapter(ShopDealsActivity.this, deal));
							} 
						}
					}
					if (deal.getSpot_deal().equals("0"))
					{
						// The first row of a kind clears its tab first, removing the placeholder
						// DealsTask put there when that tab had no rows.
						if (!hasLoyalty)
						{
							llLoyalty.removeAllViews();
							hasLoyalty=true;
						}
						btnPunch.setText(R.string.btn_txt_punch);
						llLoyalty.addView(loyaltyview);
					}
					else
					{
						if (!hasCoupons)
						{
							hasCoupons=true;
							llCoupons.removeAllViews();
						}
						btnPunch.setText(R.string.btn_txt_redeem);
						llCoupons.addView(loyaltyview);
					}
					Tv_DealOffer = (TextView)loyaltyview.findViewById(R.id.tv_deal_offer);
					String offerText ="";
					ColorStringMaker colorStringMaker = new ColorStringMaker();
					if (language.equals("es"))
					{
						offerText = colorStringMaker.getColoredString(deal.getVerbage_fields_es());
						if (offerText == null)
						{
							offerText = colorStringMaker.getColoredString(deal.getVerbage_fields());
						}
					}
					else
					{
						offerText = colorStringMaker.getColoredString(deal.getVerbage_fields());
					}
					
					Tv_DealOffer.setText(Html.fromHtml(offerText));
					String imageUrl = getImageUrl(deal.getImage());
					if (imageUrl != null)
						imageLoader.displayImage(imageUrl, iv_DealPic, options);
					btnDeatails.setTag(deal);
					btnPunch.setTag(deal);
					btnShareDeal.setTag(deal);
					btnAdd.setTag(deal);
					btnDeatails.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							final DealsDto deal = (DealsDto) v.getTag();
							PopUpMe popUpMe = new PopUpMe(ShopDealsActivity.this);
							Button share = popUpMe.showDealDetailPopUp(deal,user_alias,shopDto.getMerchant_id(),language);
							share.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View arg0) {
									openPopUpWindow(deal);
								}
							});
						}
					});
					btnPunch.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							DealsDto deal = (DealsDto) v.getTag();
							PopUpMe popUpMe = new PopUpMe(ShopDealsActivity.this);
							popUpMe.showPunchPopUp(deal,user_alias,shopDto.getMerchant_id());
						}
					});
					btnShareDeal.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							DealsDto deal = (DealsDto) v.getTag();
							openPopUpWindow(deal);
						}
					});
					btnAdd.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							DealsDto deal = (DealsDto) v.getTag();
							showAddDialog(deal);
						}
					});
				}
				// Uses the same offset step as DealsTask. An empty page instead sets
				// isDataAvailable to false, which stops endless loading until a pull-to-refresh
				// resets it.
				start +=count;
			}
			else
				isDataAvailable = false;
		}
	}
	/**
	 * Session callback with an empty body, so state changes reported by the Facebook SDK aren't
	 * acted on.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
		}
	}
	/**
	 * Asks for the publish permissions with request code 100. The result comes back through
	 * onActivityResult, which forwards it to the session; a null session is ignored.
	 */
	private void requestPublishPermissions(Session session) {
		if (session != null) {
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS)
			.setRequestCode(REAUTH_ACTIVITY_CODE);
			session.requestNewPublishPermissions(newPermissionsRequest);
		}
	}
	/**
	 * Builds the share link from the seeyouUrl resource plus the deal page path and the deal id,
	 * so id 42 ends in deal.php?id=42. It replaces [Merchant] in the share message with the
	 * business name and opens a feed dialog on the active session, with the message plus link as
	 * the name.
	 */
	private void postData(Session session, DealsDto dealsDto) {
		Bundle params = new Bundle();
		String url = getString(R.string.seeyouUrl)+"services/social_networks/facebook-graph/deal.php?id="+dealsDto.getId();
		String msg = getString(R.string.shareMsg);
		msg = msg.replace("[Merchant]",shopDto.getBusiness_name());
		msg =msg +" "+ url;
		params.putString("name",msg);
		params.putString("link", url);
		WebDialog feedDialog = (
				new WebDialog.FeedDialogBuilder(ShopDealsActivity.this,Session.getActiveSession(),params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener()
				{
					@Override
					public void onComplete(Bundle values, FacebookException error)
					{
						// A null error with a post_id means the post was published. No post_id, or
						// a cancellation exception, counts as cancelled, and any other error shows
						// a failure toast.
						if (error == null)
						{
							final String postId = values.getString("post_id");
							if (postId != null) {
								Toast.makeText(getApplicationContext(), "Published successfully" + "\t", Toast.LENGTH_SHORT).show();
							}
							else {
								Toast.makeText(getApplicationContext().getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT).show();
							}
						}
						else if (error instanceof FacebookOperationCanceledException) {
							Toast.makeText(getApplicationContext().getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT).show();
						}
						else {
							Toast.makeText(getApplicationContext().getApplicationContext(), "Error posting story", Toast.LENGTH_SHORT).show();
						}
					}
				})
				.build();
		feedDialog.show();
	}
	/**
	 * Uses the same link and message as the other share paths. The message/rfc822 type narrows the
	 * chooser to apps that handle that type, and the recipient list holds one blank entry.
	 */
	private void showEmailIntent(DealsDto dealsDto) {
		Intent i = new Intent(Intent.ACTION_SEND);
		String url = getString(R.string.seeyouUrl)+"services/social_networks/facebook-graph/deal.php?id="+dealsDto.getId();
		String msg = getString(R.string.shareMsg);
		msg = msg.replace("[Merchant]",shopDto.getBusiness_name());
		i.putExtra(Intent.EXTRA_EMAIL  , new String[]{""});
		i.putExtra(Intent.EXTRA_SUBJECT, "Check out tally");
		i.putExtra(Intent.EXTRA_TEXT   , msg +" "+ url);
		i.setType("message/rfc822");
		startActivity(Intent.createChooser(i, "choose emailclient"));
	}
	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}
	/********************************************************
	 * This method shows add dialog when add button is clicked from the deals list
	 * @param dealsDto that contains details about individual deals
	 ********************************************************/
	private void showAddDialog(final DealsDto dealsDto)
	{
		// Confirmation before adding a deal; the message is the first text, the deal name and the
		// second text, joined with spaces.
		AlertDialog.Builder addDialog = new AlertDialog.Builder(ShopDealsActivity.this);
		addDialog.setTitle(getResources().getString(R.string.txt_Add_To_Deals));
		String msg = getResources().getString(R.string.txt_add_deal_msg)+" "+dealsDto.getDeal_name()+" "+getResources().getString(R.string.txt_add_deal_msg2);
		addDialog.setMessage(msg);
		addDialog.setPositiveButton(getResources().getString(R.string.txt_yes), new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// DealAddTask expects the deal id first and the user id second.
				String[] params = new String[]{dealsDto.getId(),user_id};
				DealAddTask dealAddTask = new DealAddTask();
				dealAddTask.execute(params);
				dialog.dismiss();
			}
		});
		addDialog.setNegativeButton(getResources().getString(R.string.txt_no), new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog dialog = addDialog.create();
		dialog.show();
	}

	/**
	 * Add button in the share window, hidden when spot_deal is "1" and reassigned each time the
	 * window opens.
	 */
	private Button btn_add_my_deal;

	/********************************************************
	 * This method opens the popup window for share options
	 * when user clicks a share button.
	 ********************************************************/
	private void openPopUpWindow(final DealsDto dealsDto) {
		// Each call inflates a new share window and points the button fields and optionWindow at
		// it.
		View popupView= LayoutInflater.from(ShopDealsActivity.this).inflate(R.layout.pop_up_shareme, null);
		btn_Fbshare =(Button)popupView.findViewById(R.id.btn_share_fb);
		btn_Twitter =(Button)popupView.findViewById(R.id.btn_share_tweet);
		btn_Mail =(Button)popupView.findViewById(R.id.btn_share_gmail);
		btn_Cancel = (Button)popupView.findViewById(R.id.btn_cancel);
		btn_add_my_deal = (Button) popupView.findViewById(R.id.btn_share_add_my_deal);
		if(dealsDto.getSpot_deal().equals("1"))
			btn_add_my_deal.setVisibility(View.GONE);
		// These activity-level listeners are replaced by the dedicated listeners set further down.
		btn_Twitter.setOnClickListener(this);
		btn_Cancel.setOnClickListener(this);
		// Full-screen and focusable so the window receives key events. Outside touches are
		// allowed, and it is shown at the bottom with the WindowAnimation style.
		optionWindow = new PopupWindow(popupView,LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		optionWindow.setAnimationStyle(R.style.WindowAnimation);
		optionWindow.setOutsideTouchable(true);
		optionWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
		// Making the content focusable in touch mode lets it receive the back key. The listener
		// consumes that key on ACTION_UP and dismisses the window.
		optionWindow.getContentView().setFocusableInTouchMode (true);
		optionWindow.getContentView().setOnKeyListener (new View.OnKeyListener() {
			public boolean onKey (View arg0, int keyCode, KeyEvent event) {
				if (keyCode ==KeyEvent.KEYCODE_BACK && event.getAction() ==KeyEvent.ACTION_UP){
					optionWindow.dismiss();
					return true;
				}
				return false;
			}
		});
		btn_add_my_deal.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showAddDialog(dealsDto);				
			}
		});
		btn_Fbshare.setOnClickListener(new OnClickListener()
		{

			public void onClick(View v) {
				
				// With no active session nothing happens, and a session that isn't open shows an
				// info dialog. Otherwise missing publish permissions are requested before postData
				// opens the feed dialog.
				Session session = Session.getActiveSession();
				if(session != null)
				{
					if (!session.isOpened()) {
						AlertDialog.Builder errorDialog = new AlertDialog.Builder(ShopDealsActivity.this);
						errorDialog.setMessage("You are not connected with facebook");
						errorDialog.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						errorDialog.create().show();
					}
					else
					{
						List<String> permissions = session.getPermissions();
						// postData runs right after the permission request without waiting for its
						// result, so the feed dialog opens in both branches.
						if (!permissions.containsAll(PERMISSIONS))
						{
							requestPublishPermissions(session);
							postData(session, dealsDto);
						}
						else {
							postData(session, dealsDto);
						}
					}
				}
			}
		});
		btn_Mail.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Uses the ConnectionDetector created in onCreate rather than a new one.
				if (detector.hasConnection())
				{
					showEmailIntent(dealsDto);
				}
				else
					Toast.makeText(getApplicationContext(), "Connection error", Toast.LENGTH_SHORT).show();
			}
		});
		btn_Twitter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds the same link and message as postData and showEmailIntent, then lets the
				// user edit them in the tweet dialog.
				String url = getString(R.string.seeyouUrl)+"services/social_networks/facebook-graph/deal.php?id="+dealsDto.getId();
				String msg = getString(R.string.shareMsg);
				msg = msg.replace("[Merchant]",shopDto.getBusiness_name());
				msg = msg +" "+url;
				showTweetDialog(msg);
			}
		});
		btn_Cancel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				optionWindow.dismiss();
			}
		});
	}
	/**
	 * Dialog with a prefilled, editable tweet. It can't be cancelled by the back key or an outside
	 * touch, only through its buttons.
	 */
	private void showTweetDialog(String msg) {
		CustomAlertDialog.Builder tweetDialogBuilder = new CustomAlertDialog.Builder(ShopDealsActivity.this);
		tweetDialogBuilder.setTitle("Twitter");
		View view = LayoutInflater.from(ShopDealsActivity.this).inflate(R.layout.twitter_dialog_layout, null, false);
		final EditText etTweetMsg = (EditText)view.findViewById(R.id.et_tweetMessage);
		etTweetMsg.setText(msg);
		tweetDialogBuilder.setContentView(view);
		tweetDialogBuilder.setPositiveButton("Tweet", new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				String tweetMessage = etTweetMsg.getText().toString();
				// dismiss is called only for a non-empty message, after tweeting or showing the
				// connection toast; an empty message only shows a toast.
				if(!tweetMessage.equals(""))
				{
					if(detector.hasConnection())
					{
						shareOnTwitter(tweetMessage);
					}
					else
						Toast.makeText(getApplicationContext(), "Connection error", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
				else
					Toast.makeText(getApplicationContext(), "please type message to share", Toast.LENGTH_SHORT).show();
			}
		});
		tweetDialogBuilder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog shareDialog = tweetDialogBuilder.create();
		shareDialog.setCancelable(false);
		shareDialog.show();
	}

	private void shareOnTwitter(String shString) {
		// Tweets directly when a token is stored, otherwise starts the authorization flow
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Token and secret are read from the default shared preferences, separate from the private
		// preferences read in onCreate.
		String token = preferences.getString("oauth_token", "");
		String secret = preferences.getString("oauth_token_secret", "");
		if(token != "" && secret != ""){
			new UpdateTweet(this, preferences, shString, false, null).execute();
		}else{
			// Without stored credentials, the message and a false flag are handed to
			// PrepareRequestTokenActivity.
			Intent i = new Intent(this, PrepareRequestTokenActivity.class);
			i.putExtra("message", shString);
			i.putExtra("flag", false);
			startActivity(i);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards results such as the publish-permission request (code 100) to the active
		// session, relying on onCreate having set one.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		// Stores the session in the bundle so that onCreate can rebuild it with restoreSession
		// after the activity is recreated.
		Session.saveSession(session, outState);
	}

	/**
	 * Adds a deal to the user on the server behind a ProgressHUD and reports the outcome in an
	 * alert.
	 */
	private class DealAddTask extends AsyncTask<String, Void, APIResponse>
	{
		ProgressHUD mProgressHUD;

		@Override
		protected void onPreExecute() {
			mProgressHUD = ProgressHUD.show(ShopDealsActivity.this, "Connecting", true, true, null);
		}

		@Override
		protected APIResponse doInBackground(String... params)
		{
			APIResponse apiResponse=null;
			String deal_id = params[0];
			String user_id = params[1];
			DealsManager dealsManager = new DealsManager();
			try {
				apiResponse = dealsManager.addDealToUser(deal_id, user_id);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return apiResponse;
		}
		@Override
		protected void onPostExecute(APIResponse response)
		{
			mProgressHUD.dismiss();
			if (response != null)
			{
				// A success value of 0 shows the oops alert and any other value the success alert.
				// A null response, left after an IOException, shows the connection toast.
				if (response.getSuccess() == 0)
				{
					AlertBox.show(ShopDealsActivity.this, R.string.txt_oops, R.string.txt_oops_msg);
				}
				else
					AlertBox.show(ShopDealsActivity.this, R.string.txt_success, R.string.txt_success_msg);
			}
			else
				Toast.makeText(getApplicationContext(), Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
		}
	}
}
