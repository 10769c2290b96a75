/*
 * Builds full-screen pop-up windows for deals: a detail card, a QR code window for redeeming or
 * showing a completed deal, and one-time tutorial overlays. Each public method inflates a layout,
 * fills its views from a DealsDto or a drawable, creates a focusable PopupWindow shown at the
 * bottom, and makes the close icon and the back key dismiss it. The detail card's redeem button
 * closes that card and opens the QR window for the same deal, alias and merchant id. The tutorial
 * methods share one preferences file, and each sets its own flag to false after showing, so later
 * calls skip that overlay.
 */
package com.dalrolio.rs.actvities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.dalrolio.R;
import com.dalrolio.common.dtos.DealsDto;
import com.dalrolio.common.utils.QRCodeEncoder;
import com.dalrolio.common.utils.TimeFormater;

public class PopUpMe {
	LayoutInflater inflater;
	Context context;
	Resources resources;
	/**
	 * Private preferences file "SeeYou" holding the tutorial flags; a missing key reads as true,
	 * meaning the overlay is still due.
	 */
	SharedPreferences preferences;

	/**
	 * Inflater, resources and preferences are all taken once from this context and reused by every
	 * pop-up this instance builds.
	 */
	public PopUpMe(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		preferences = context.getSharedPreferences("SeeYou", Context.MODE_PRIVATE);
		resources = context.getResources();
	}
	
	/**
	 * Shows the card at once and returns its share button with no listener attached, so the caller
	 * supplies the share action; language must be non-null, and only "es" (any case) picks the
	 * Spanish display string.
	 */
	public Button showDealDetailPopUp(final DealsDto dealsDto,final String user_alias ,final String merchant_id ,String language) 
	{
		View contentView = inflater.inflate(R.layout.pop_up_deal_deatail, null);
		// The last argument makes the window focusable, which lets its content view receive the
		// back-key events handled below.
		final PopupWindow popup = new PopupWindow(contentView,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,true);		
		TextView tvDealName = (TextView) contentView.findViewById(R.id.tv_deal_detail_name);
		TextView tvDisplayString = (TextView) contentView.findViewById(R.id.tv_deal_detail_displayString);
		TextView tvDays = (TextView) contentView.findViewById(R.id.tv_deal_detail_days);
		TextView tvHours = (TextView) contentView.findViewById(R.id.tv_deal_detail_hours);
		TextView tvEndDate = (TextView) contentView.findViewById(R.id.tv_deal_detail_endDate);
		TextView tvInfo = (TextView) contentView.findViewById(R.id.tv_deal_detail_info);
		LinearLayout llHead = (LinearLayout) contentView.findViewById(R.id.ll_deal_detail_head);
		LinearLayout llFinprint = (LinearLayout) contentView.findViewById(R.id.ll_deal_detail_finprint);
		
		// Header colour: spot_deal "0" with empty product_buy gives blue; spot_deal "0" with
		// product_buy set gives green plus an orange fine-print strip; any other spot_deal gives
		// orange. Both getters must return non-null because equals is called on them.
		if(dealsDto.getSpot_deal().equals("0"))
		   {
			  if(dealsDto.getProduct_buy().equals(""))
			  llHead.setBackgroundResource(R.drawable.top_round_blue);
			  else
			   {
				llHead.setBackgroundResource(R.drawable.top_round_green);
				llFinprint.setBackgroundColor(context.getResources().getColor(R.color.orange));
			   	   
			   }
		   }
		    else 
		   {
		 	llHead.setBackgroundResource(R.drawable.top_round_orange);
		   }
		
		Button bt_Redeem = (Button) contentView.findViewById(R.id.bt_deal_detail_redeem);
		Button bt_Share = (Button) contentView.findViewById(R.id.bt_deal_detail_share);
			
	//Redeem Button Click	
		bt_Redeem.setOnClickListener(new OnClickListener() 
		{	 
		 @Override
		 public void onClick(View v) 
		  {
		   // The card is dismissed first so only the QR window is left over the screen.
		   popup.dismiss();
		   showPunchPopUp(dealsDto,user_alias,merchant_id);
		  }
		 });
		tvDealName.setText(dealsDto.getDeal_name());
		
		if(language.equalsIgnoreCase("es"))
		  tvDisplayString.setText(dealsDto.getDisplay_string_es());
		else
		  tvDisplayString.setText(dealsDto.getDisplay_string());
		tvDays.setText(getDays(dealsDto));
		
		// Both times are needed for a range; if either is null the whole-day text is shown
		// instead.
		if(dealsDto.getStart_time() != null && dealsDto.getEnd_time() != null)
		  tvHours.setText(dealsDto.getStart_time()+"-"+dealsDto.getEnd_time());
		else
		  tvHours.setText(resources.getString(R.string.txt_wholeday));
		
		tvEndDate.setText(TimeFormater.formateSlashDate(dealsDto.getEnd_date()));
		tvInfo.setText(dealsDto.getFine_print());
		
		ImageView ivClose = (ImageView) contentView.findViewById(R.id.iv_deal_detail_close);
		ivClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		
		popup.setAnimationStyle(R.style.WindowAnimation);
		popup.setOutsideTouchable(true);
		popup.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
		// Lets the content view take focus in touch mode, so the key listener set next receives
		// the back key.
		popup.getContentView().setFocusableInTouchMode(true);
		popup.getContentView().setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {

				boolean done = false;
				// Only the key release dismisses, so one press closes the window once; returning
				// true consumes the back key, while any other key returns false and passes on.
				if(keyCode == KeyEvent.KEYCODE_BACK  && event.getAction() == KeyEvent.ACTION_UP)
				{
					popup.dismiss();
					done = true;
				}
				return done;
			}
		});
		return bt_Share;
	}
	
	/**
	 * The window shows the QR image with no redeem action of its own; the close icon and the back
	 * key both dismiss it.
	 */
	public void showPunchPopUp(DealsDto dealsDto,String user_alias,String merchant_id)
	{
		// Payload is five values joined by hyphens: alias, deal id, deal type, spot flag, merchant
		// id; for example alias "u1", id 12, type 3, spot "0", merchant "7" gives "u1-12-3-0-7".
		String qrCode = user_alias + "-" + dealsDto.getId()+"-"+dealsDto.getDeal_type()+"-"+dealsDto.getSpot_deal()+"-"+merchant_id;
		Bitmap bitmap = generateQrCode(qrCode);
		
		View contentView = inflater.inflate(R.layout.activity_punch_qr_code, null);
		ImageView ivQrCode = (ImageView) contentView.findViewById(R.id.iv_puch_redeem_qrCode);
		// generateQrCode returns null when encoding fails, and setImageBitmap(null) leaves the
		// image empty rather than throwing.
		ivQrCode.setImageBitmap(bitmap);
		
		final PopupWindow popup = new PopupWindow(contentView,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,true);		
		popup.setAnimationStyle(R.style.WindowAnimation);
		popup.setOutsideTouchable(true);
		popup.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
		popup.getContentView().setFocusableInTouchMode(true);
		popup.getContentView().setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent event) 
			{
				boolean	done = false;
				if(keyCode == KeyEvent.KEYCODE_BACK  && event.getAction() == KeyEvent.ACTION_UP) 
				{
					popup.dismiss();
					done = true;
				}
				return done;
			}
		});
		
		ImageView ivClose = (ImageView) contentView.findViewById(R.id.iv_redeem_puch_close);
		ivClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popup.dismiss();
				
			}
		});
	}
	
	/**
	 * Any WriterException is swallowed, so callers get either the bitmap or null and must cope
	 * with both.
	 */
	private Bitmap generateQrCode(String qrCode)
	{
		QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qrCode,null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 700);
		Bitmap bitmap = null;
		try {
			bitmap = qrCodeEncoder.encodeAsBitmap();
		} catch (WriterException e) {
		}
		return bitmap;
	}
	
	
	/**
	 * Walks Monday to Sunday, appending the localized name plus ", " for each day whose flag is
	 * "1"; flag drops to 0 on the first unset day, so it stays 1 only when all seven are set.
	 * Every day getter must be non-null.
	 */
	private CharSequence getDays(DealsDto dealsDto)
	{
		String days = "";
		int flag = 1;
		
		if(dealsDto.getMonday().equals("1"))
			days = days + resources.getString(R.string.Monday) +", ";
		
		else
			flag = 0;
		
		if(dealsDto.getTuesday().equals("1"))
			days = days + resources.getString(R.string.Tuesday) +", ";
		 else
			flag = 0;
		
		if(dealsDto.getWednesday().equals("1"))
			days = days + resources.getString(R.string.Wednesday) +", ";
		else 
			flag = 0;
		
		if(dealsDto.getThursday().equals("1"))
			days = days + resources.getString(R.string.Thursday) +", ";
		else
			flag = 0;
		
		if(dealsDto.getFriday().equals("1"))
			days = days + resources.getString(R.string.Friday) +", " ;
		else
			flag = 0;
		
		if(dealsDto.getSaturday().equals("1"))
			days = days + resources.getString(R.string.Saturday) +", " ;
		else
			flag = 0;
		
		if(dealsDto.getSunday().equals("1"))
			 days = days + resources.getString(R.string.Sunday) +", "  ;
		else 
			flag = 0;
		
		// With all seven days set the built list is replaced by the all-day text.
		if(flag == 1)
			days = resources.getString(R.string.txt_allday);
		// For Monday and Friday the text is "Monday, Friday, " and becomes "Monday, Friday"; with
		// no day set it is empty, and the length check keeps substring from running on it.
		if(days.length() >= 2 && days.substring(days.length()-2, days.length()).equalsIgnoreCase(", "))
		  days = days.substring(0, days.length()-2);
		  return days;
	}
	
	public void myDealListTutorial()
	{
		// Default true, so the first call on a fresh preferences file shows the overlay.
		if(preferences.getBoolean("show_my_deal_list", true))	
		{
			
			View contentView = inflater.inflate(R.layout.tutorial_pop_up, null);
			LinearLayout ll = (LinearLayout) contentView.findViewById(R.id.pop_up_backround);
			ll.setBackgroundResource(R.drawable.tutorial_mydeal);
			showTutorialPopUp(contentView);
			
			// commit writes synchronously, so a call right after this one already reads false and
			// shows nothing.
			Editor editor = preferences.edit();
			editor.putBoolean("show_my_deal_list",false );
			editor.commit();
		}
	}
	
	/**
	 * Same one-time pattern as the other tutorials, with its own key and drawable; flags are
	 * independent, so showing one overlay never suppresses another.
	 */
	public void shopListTutorial() 
	{
		if(preferences.getBoolean("show_shop_list", true))	
		{
			
			View contentView = inflater.inflate(R.layout.tutorial_pop_up, null);
			LinearLayout ll = (LinearLayout) contentView.findViewById(R.id.pop_up_backround);
			ll.setBackgroundResource(R.drawable.tutorial_shop_list);
			showTutorialPopUp(contentView);
			
			Editor editor = preferences.edit();
			editor.putBoolean("show_shop_list",false );
			editor.commit();
		}
	}
	
	public void shopDealTutorial()
	{
		if(preferences.getBoolean("show_shop_deal", true))	
		{
			
			View contentView = inflater.inflate(R.layout.tutorial_pop_up, null);
			LinearLayout ll = (LinearLayout) contentView.findViewById(R.id.pop_up_backround);
			ll.setBackgroundResource(R.drawable.tutorial_shop_deals);
			showTutorialPopUp(contentView);
			
			Editor editor = preferences.edit();
			editor.putBoolean("show_shop_deal",false );
			editor.commit();
		}
	}
	
	public void myDealTutorial()
	{
		if(preferences.getBoolean("show_my_deal", true))	
		{
			
			View contentView = inflater.inflate(R.layout.tutorial_pop_up, null);
			LinearLayout ll = (LinearLayout) contentView.findViewById(R.id.pop_up_backround);
			ll.setBackgroundResource(R.drawable.tutorial_my_deal_list);
			showTutorialPopUp(contentView);
			
			Editor editor = preferences.edit();
			editor.putBoolean("show_my_deal",false );
			editor.commit();
		}
	}
	
	/**
	 * Unlike the deal windows there is no animation or outside-touch setting; the back key or a
	 * tap anywhere dismisses it.
	 */
	private void showTutorialPopUp(View contentView)
	{
	   final PopupWindow popup = new PopupWindow(contentView,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,true);
	   popup.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
	   popup.getContentView().setFocusableInTouchMode(true);
	   popup.getContentView().setOnKeyListener(new OnKeyListener() {
											
		@Override
		public boolean onKey(View arg0, int keyCode, KeyEvent event) {

			boolean isBack = false;
			if(keyCode == KeyEvent.KEYCODE_BACK  && event.getAction() == KeyEvent.ACTION_UP)
			{
				popup.dismiss();
				isBack = true;
			}
			return isBack;
		}
	});
	// The content view fills the window, so a tap anywhere on the overlay closes it.
	contentView.setOnClickListener(new OnClickListener() {
											
			@Override
			public void onClick(View arg0) {
				popup.dismiss();
													
			}
	});
 }

	/**
	 * Uses the same payload format and QR image id as showPunchPopUp but a completed-card layout
	 * with its own close icon id.
	 */
	public void showCompletedDeal(DealsDto dealsDto,String user_alias,String merchant_id) {
		String qrCode = user_alias + "-" + dealsDto.getId()+"-"+dealsDto.getDeal_type()+"-"+dealsDto.getSpot_deal()+"-"+merchant_id;
		Bitmap bitmap = generateQrCode(qrCode);
		
		View contentView = inflater.inflate(R.layout.popup_completed_card, null);
		ImageView ivQrCode = (ImageView) contentView.findViewById(R.id.iv_puch_redeem_qrCode);
		ivQrCode.setImageBitmap(bitmap);
		
		final PopupWindow popup = new PopupWindow(contentView,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,true);		
		popup.setAnimationStyle(R.style.WindowAnimation);
		popup.setOutsideTouchable(true);
		popup.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
		popup.getContentView().setFocusableInTouchMode(true);
		popup.getContentView().setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent event) 
			{
				boolean	done = false;
				if(keyCode == KeyEvent.KEYCODE_BACK  && event.getAction() == KeyEvent.ACTION_UP) 
				{
					popup.dismiss();
					done = true;
				}
				return done;
			}
		});
		
		ImageView ivClose = (ImageView) contentView.findViewById(R.id.iv_completed_card_close);
		ivClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popup.dismiss();
				
			}
		});
		
	}
}
