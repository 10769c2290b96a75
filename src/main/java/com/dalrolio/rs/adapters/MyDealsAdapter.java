/*
 * Backs a list whose first row is a search box and whose other rows each show one merchant from
 * dealsDtos with its logo, category, distance, completed and active deal counts and a notification
 * toggle. Typing in the search row or tapping its clear icon updates the shared dealsArgsDto, and
 * SearchTask fetches a new list with those arguments, replaces dealsDtos and redraws. Tapping a
 * merchant's name, logo, counts or more icon opens MyDealListActivity with the arguments, the
 * row's index and that merchant's data. The notification icon runs AddNotificationTask or
 * RemoveNotificationTask, which update the row's ShopDto and broadcast it with REFRESH_ACTION.
 */
package com.dalrolio.rs.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationClient;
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
import com.dalrolio.common.utils.Constants;
import com.dalrolio.customviews.ProgressHUD;
import com.dalrolio.rs.actvities.MyDealListActivity;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDealsAdapter extends BaseAdapter {

	Context myContext;
	LayoutInflater inflater;
	List<MyDealsDto> dealsDtos;
	MyDealsArgsDto dealsArgsDto;
	ImageLoader imageLoader;
	String[] categories;
	ObjectMapper objectMapper;
	Context appContext;
	String user_id;
	/**
	 * getView rewrites these row widgets and merchantInfo for every row it builds, so afterwards
	 * they point only at the last row built; click listeners reach their own row through a
	 * captured final index or a view tag instead.
	 */
	TextView tv_SotreName, tv_Category, tv_Completed, tv_distance,
			tv_ActiveDeals;
	ImageView iv_StorePic, iv_Notification, iv_More,iv_Alert;
	ShopDto merchantInfo;
	LocationClient locationClient;
	LinearLayout llDistance, nameLayout, completedLayout, activeLayout;
	/**
	 * Set from the coordinates of the most recently bound row.
	 */
	private double lati;
	private double longi;
	/**
	 * After each successful search, start plus count is written into dealsArgsDto; tapping the
	 * clear icon sets start to -1 first.
	 */
	int start=0;
	int count=0;
	private DisplayImageOptions options;
	/**
	 * One Intent is shared by both notification tasks; each success overwrites its shop_data extra
	 * and action before sending it.
	 */
	Intent broadCastIntent;
	private static final String REFRESH_ACTION = "com.dalrolio.shoplist.ACTION_REFRESH";
	Resources resources;

	public MyDealsAdapter(Context c, Context applicationContext,
			List<MyDealsDto> dealsDtos, String user_id,
			MyDealsArgsDto dealsArgsDto, Resources resources,
			LocationClient locationClient) {
		this.myContext = c;
		inflater = LayoutInflater.from(myContext);
		this.dealsDtos = dealsDtos;
		this.dealsArgsDto = dealsArgsDto;
		imageLoader = ImageLoader.getInstance();
		this.user_id = user_id;
		appContext = applicationContext;
		this.resources = resources;
		// Indexed by the numeric category string of each merchant in getView.
		categories = this.resources.getStringArray(R.array.sp_cateogry);
		objectMapper = new ObjectMapper();
		this.locationClient = locationClient;
		// Empty or failed logo URLs show store_empty_icon; loaded logos are cached in memory and
		// on disk and drawn with 5 px rounded corners.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.store_empty_icon)
				.showImageOnFail(R.drawable.store_empty_icon).cacheInMemory(true)
				.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(5))
				.build();
		broadCastIntent = new Intent();

	}
	@Override
	public int getCount() {
		// one extra row for the search box at the top
		return dealsDtos.size()+1;
	}

	@Override
	public Object getItem(int position) {
		// No item objects or ids are exposed; rows read dealsDtos directly, and position 0 has no
		// deal behind it.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		// row 0 is the search box, so deal rows are shifted by one
		final int myPostion=position-1;
		if(position==0){
			view=inflater.inflate(R.layout.search_layout, null);
			final EditText et_Search=(EditText) view.findViewById(R.id.et_shop_search);
			// SearchTask's redraw rebuilds this row, so the last search text and its clear icon
			// are restored from dealsArgsDto here.
			if(dealsArgsDto.getBusiness_name()!=null){
				et_Search.setText(dealsArgsDto.getBusiness_name());
				et_Search.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.search_icon,
						0,
						R.drawable.icon_search_clear
						, 0);
			}
			et_Search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the keyboard's search action runs a query; blank or whitespace-only
					// text is ignored, and returning false keeps the editor's default handling.
					if(actionId==EditorInfo.IME_ACTION_SEARCH){
						String keyWord=et_Search.getText().toString();
						if(keyWord.trim().length()!=0){
							// Start is set to -1 before the query; SearchTask writes the adapter's
							// start back once results arrive.
							dealsArgsDto.setStart(-1);
							dealsArgsDto.setBusiness_name(keyWord);
							new SearchTask().execute();
						}
					}
					return false;
				}
			});
			et_Search.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Keeps business_name in step with every edit, so a later search, redraw or
					// opened deal list sees the current text; empty text becomes null and hides
					// the clear icon, which the touch listener checks before treating a tap as a
					// clear.
					if (s.toString().length() != 0) {
						dealsArgsDto.setBusiness_name(s.toString());
						et_Search
						.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.search_icon,
								0,
								R.drawable.icon_search_clear
								, 0);
					} else {
						dealsArgsDto.setBusiness_name(null);
						et_Search
						.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.search_icon,
								0,
								0
								, 0);
					}
				}
			});
			et_Search.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// The hit zone counts only while the clear icon is shown.
					// Example: width 400, drawable 48, right padding 16 gives a tap at x ≥ 336.
					Drawable drawableObj = resources.getDrawable(R.drawable.icon_search_clear);
					int drawableWidth = drawableObj.getIntrinsicWidth();

					if (event.getAction() == MotionEvent.ACTION_UP) {
						// tap on the clear icon at the right edge resets the search
						if (et_Search.getCompoundDrawables()[2] != null
								&& event.getX() >= et_Search.getWidth() - drawableWidth
								- et_Search.getPaddingRight()) {

							// Setting empty text also runs afterTextChanged, which nulls
							// business_name and hides the clear icon; the search then reloads with
							// business_name null and start -1.
							et_Search.setText(null);
							dealsArgsDto.setBusiness_name(null);
							start=-1;
							dealsArgsDto.setStart(start);
							new SearchTask().execute();
						}
					}

					// Returning false leaves the touch to the EditText, so taps elsewhere still
					// place the cursor and open the keyboard.
					return false;
				}
			});
			return view;
		}else{
		// Every deal row needs non-null merchant info; the lines below read it without checks.
		merchantInfo = dealsDtos.get(myPostion).getMerchant_info();
		view = inflater.inflate(R.layout.frag_mydeals_list_row,
				null);

		iv_StorePic = (ImageView) view.findViewById(R.id.iv_my_deal_pic);
		// A null logo skips loading; because the row is freshly inflated, no earlier row's picture
		// can remain in it.
		if (merchantInfo.getLogo() != null) {
			String imageurl = getImageUrl(merchantInfo.getLogo());
			imageLoader.displayImage(imageurl, iv_StorePic, options);
		}

		tv_SotreName = (TextView) view.findViewById(R.id.tv_my_deal_name);

		tv_Category = (TextView) view.findViewById(R.id.tv_my_deal_category);

		tv_Completed = (TextView) view
				.findViewById(R.id.tv_my_deal_completed);

		tv_distance = (TextView) view
				.findViewById(R.id.tv_my_deal_distance);

		tv_ActiveDeals = (TextView) view
				.findViewById(R.id.tv_my_deal_active_deals);

		llDistance = (LinearLayout) view
				.findViewById(R.id.ll_my_deal_dist_layout);

		nameLayout = (LinearLayout) view
				.findViewById(R.id.ll_my_deal_name_layout);

		activeLayout = (LinearLayout) view
				.findViewById(R.id.ll_my_deal_active_layout);

		completedLayout = (LinearLayout) view
				.findViewById(R.id.ll_my_deal_completed_layout);

		iv_Notification = (ImageView) view
				.findViewById(R.id.iv_my_deal_notification);

		iv_More = (ImageView) view
				.findViewById(R.id.iv_my_deal_show_more);
		
		iv_Alert=(ImageView)view.findViewById(R.id.iv_my_deal_alert);

		// a deal counts as completed when it was won more often than claimed
		int complted_Deals = 0;
		// Example: a deal with times_won "3" and claimed "2" counts as completed, while "2" and
		// "2" does not; the total drives both the alert icon and the completed count.
		for (DealsDto dealsDto : dealsDtos.get(myPostion).getMerchant_deals()) {
			// Both counts must be numeric strings; parseInt throws on null or other text and the
			// row fails to build.
			int times_won = Integer.parseInt(dealsDto.getTimes_won());
			int cliam = Integer.parseInt(dealsDto.getClaimed());
			if (times_won > cliam) {
				complted_Deals++;
			}
		}

		if (complted_Deals > 0) {
			iv_Alert.setVisibility(View.VISIBLE);
		} else {
			iv_Alert.setVisibility(View.GONE);
		}

		tv_Completed.setText(complted_Deals + "");
		tv_ActiveDeals.setText(merchantInfo.getActive_deals());
		tv_Category.setText(merchantInfo.getCategory());
		// Latitude and longitude must be numeric strings; parseDouble throws on null or bad text.
		lati = Double.parseDouble(merchantInfo.getLatitude());
		longi = Double.parseDouble(merchantInfo.getLongitude());
		if (merchantInfo.getDistance() != null) {
			tv_distance.setText(merchantInfo.getDistance());
		} else {
			tv_distance.setText("NA");
		}

		tv_SotreName.setText(merchantInfo.getBusiness_name());
		// The category text is an index into categories and replaces the raw value set above; for
		// example "2" shows categories[2], and a value outside the array throws.
		int catPos = Integer.parseInt(merchantInfo.getCategory());

		tv_Category.setText(categories[catPos]);
		
		if(merchantInfo.getNotification_id()==null){
			// The tag carries this row's ShopDto to the click handler, since merchantInfo is
			// overwritten by later rows.
			iv_Notification.setTag(merchantInfo);
			iv_Notification.setImageResource(R.drawable.notiffy_off);
		}else{
			iv_Notification.setTag(merchantInfo);
			iv_Notification.setImageResource(R.drawable.notify_on);
		}

		iv_Notification.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ShopDto merchant=(ShopDto)v.getTag();
				// Chooses from the shop's state at tap time, so a tap after a successful add runs
				// the remove task; the row index travels as a string and is parsed back in the
				// task.
				if(merchant.getNotification_id()==null){
					new AddNotificationTask().execute(merchant.getMerchant_id(),myPostion+"");
				}else{
					new RemoveNotificationTask().execute(merchant.getMerchant_id(),myPostion+"");
				}
			}
		});
		nameLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The name, active, completed, more and logo handlers all open the same screen
				// with the same arguments; only the active counts (deal_type 0) and completed
				// counts (deal_type 1) add a deal type.
				Intent dealIntent = new Intent(
						appContext,
						MyDealListActivity.class);

				Bundle bundle = new Bundle();
				bundle.putSerializable("my_deals_args", dealsArgsDto);
				Log.e("postion",myPostion+"");
				bundle.putInt("position", myPostion);
				bundle.putSerializable("my_deals", dealsDtos.get(myPostion));
				dealIntent.putExtras(bundle);
				myContext.startActivity(dealIntent);
			}
		});

		activeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent dealIntent = new Intent(
						appContext,
						MyDealListActivity.class);

				Bundle bundle = new Bundle();
				bundle.putSerializable("my_deals_args", dealsArgsDto);
				Log.e("mypos",myPostion+"");
				bundle.putInt("position", myPostion);
				bundle.putSerializable("my_deals", dealsDtos.get(myPostion));
				bundle.putInt("deal_type", 0);
				dealIntent.putExtras(bundle);
				myContext.startActivity(dealIntent);
			}
		});

		completedLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent dealIntent = new Intent(
						appContext,
						MyDealListActivity.class);

				Bundle bundle = new Bundle();
				bundle.putSerializable("my_deals_args", dealsArgsDto);
				Log.e("postion",myPostion+"");
				bundle.putInt("position", myPostion);
				bundle.putSerializable("my_deals", dealsDtos.get(myPostion));
				bundle.putInt("deal_type", 1);
				dealIntent.putExtras(bundle);
				myContext.startActivity(dealIntent);
			}
		});

		iv_More.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent dealIntent = new Intent(
						appContext,
						MyDealListActivity.class);

				Bundle bundle = new Bundle();
				bundle.putSerializable("my_deals_args", dealsArgsDto);
				Log.e("postion",myPostion+"");
				bundle.putInt("position", myPostion);
				bundle.putSerializable("my_deals", dealsDtos.get(myPostion));
				dealIntent.putExtras(bundle);
				myContext.startActivity(dealIntent);

			}
		});
		
		iv_StorePic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent dealIntent = new Intent(
						appContext,
						MyDealListActivity.class);

				Bundle bundle = new Bundle();
				bundle.putSerializable("my_deals_args", dealsArgsDto);
				Log.e("postion",myPostion+"");
				bundle.putInt("position", myPostion);
				bundle.putSerializable("my_deals", dealsDtos.get(myPostion));
				dealIntent.putExtras(bundle);
				myContext.startActivity(dealIntent);

			}
		});
		}
		
		
		return view;
	}
	/**
	 * The logo is a JSON object keyed by image size; bad JSON or a missing "72x72" key logs the
	 * error and returns null, which the display options turn into store_empty_icon.
	 */
	private String getImageUrl(String logo) {

		if (logo != null) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(logo);
				return jsonObject.getString("72x72");
			} catch (JSONException e) {
				Log.e("error", e.getMessage());
			}

		}

		return null;
	}
	/**
	 * Expects params of merchant id then row index; a non-null result is the new notification id.
	 */
	private class AddNotificationTask extends
	AsyncTask<String, Void, String> {

		/**
		 * Written in doInBackground and read in onPostExecute. It indexes the list that dealsDtos
		 * held when the task was made, since a search may replace dealsDtos meanwhile.
		 */
		int position;
		List<MyDealsDto> deals = dealsDtos;
		
		@Override
		protected String doInBackground(String... params) {
			String merchant_id=params[0];
			position=Integer.parseInt(params[1]);
			ShopManager shopManager=new ShopManager();
			try {
				return shopManager.AddToNotification(user_id,merchant_id);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Stores the returned id in the shop so the next tap on its icon runs the remove task,
			// then broadcasts the updated shop under REFRESH_ACTION.
			if(result!=null){
				deals.get(position).getMerchant_info().setNotification_id(result);
				ShopDto shopDto=deals.get(position).getMerchant_info(); 
				broadCastIntent.putExtra("shop_data",shopDto);
				broadCastIntent.setAction(REFRESH_ACTION);
				myContext.sendBroadcast(broadCastIntent );
				
			}else{
				// A null result comes from an IOException or from the manager itself, and only a
				// toast is shown.
				Toast.makeText(myContext, Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
			}
			
		}

	}
	/**
	 * Same parameters as AddNotificationTask, but success is signalled by a null result; an
	 * IOException leaves s as "" so onPostExecute shows the toast.
	 */
	private class RemoveNotificationTask extends
	AsyncTask<String, Void, String> {

		int position;
		List<MyDealsDto> deals = dealsDtos;
		
		@Override
		protected String doInBackground(String... params) {
			String merchant_id=params[0];
			position=Integer.parseInt(params[1]);
			ShopManager shopManager=new ShopManager();
			String s="";
			try {
				s = shopManager.removeNotification(user_id,merchant_id);
				return s;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			// a null result means the notification was removed
			if(result==null){
				deals.get(position).getMerchant_info().setNotification_id(null);
				ShopDto shopDto=deals.get(position).getMerchant_info(); 
				broadCastIntent.putExtra("shop_data",shopDto);
				broadCastIntent.setAction(REFRESH_ACTION);
				myContext.sendBroadcast(broadCastIntent );
			}else{
				Toast.makeText(myContext, Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
			}
			
		}

	}
	
	/**
	 * Runs getMyDeals with the current dealsArgsDto under a progress dialog and swaps in the
	 * returned list.
	 */
	private class SearchTask extends AsyncTask<Void, Void, List<MyDealsDto>> {
		ProgressHUD progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog=ProgressHUD.show(myContext,"Connecting", true, true,null);
		}
		
		@Override
		protected List<MyDealsDto> doInBackground(Void... params) {
			MyDealManager dealsManager=new MyDealManager();
			// Uses the business_name and start the search row listeners set just before execute.
			return dealsManager.getMyDeals(dealsArgsDto);
		}

		@Override
		protected void onPostExecute(List<MyDealsDto> myDealsDtos) {
			progressDialog.dismiss();
	
			// A null result keeps the old list on screen; only the dialog is dismissed.
			if(myDealsDtos!=null){
				start += count;
				dealsArgsDto.setStart(start);
				// Later tasks see the new list, while notification tasks already created keep the
				// list they captured.
				dealsDtos=myDealsDtos;
				notifyDataSetChanged();
			}
		}
	}
}
