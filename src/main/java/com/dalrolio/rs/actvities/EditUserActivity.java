/*
 * Shows an editable profile form filled from the UserDto passed in the "user_data" extra, then
 * sends the changes to the server and returns the updated user to the caller. A new profile
 * picture can come from the camera (request 1888) or the gallery (request 1); the decoded bitmap
 * and its MIME type are kept in fields until EditUserTask uploads them with the user. The
 * birthday, gender and password fields open a date picker, a popup or a dialog on click or focus
 * instead of taking typed input. Submit validates the form, copies the fields into userDto and
 * runs EditUserTask, while the password dialog runs ChangePassWordTask on its own.
 */
package com.dalrolio.rs.actvities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dalrolio.R;
import com.dalrolio.bl.UserManager;
import com.dalrolio.common.dtos.UserDto;
import com.dalrolio.common.utils.APIResponse;
import com.dalrolio.common.utils.ConnectionDetector;
import com.dalrolio.common.utils.Constants;
import com.dalrolio.common.utils.ImageFromUrl;
import com.dalrolio.common.utils.MyDatePickerDialog;
import com.dalrolio.common.utils.TimeFormater;
import com.dalrolio.common.utils.UIValidator;
import com.dalrolio.customviews.CustomAlertDialog;
import com.dalrolio.customviews.ProgressHUD;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * One onClick and one onFocusChange handle every view, including buttons inside the popups, by
 * comparing the event's view with each field.
 */
public class EditUserActivity extends SherlockActivity implements
View.OnClickListener,View.OnFocusChangeListener{

	ActionBar actionBar;
	Button btn_Back,btn_Capture,btn_Submit;
	ImageView ivProfPic;
	EditText etMob,etZip,etEmail
			,etName,etcuPword,etnewPword,etCoPword,etBday,etGender,
			etidNumber,etLName;
	Button btn_Camera, btn_Gallery,btn_PCancel;
	Button btn_Male,btn_Female,btn_GCancel;
	
	/**
	 * Both popups are rebuilt on every show, so these fields and their button fields always refer
	 * to the most recently shown window.
	 */
	PopupWindow picPopupwindow,genderPopupWindow;
	/**
	 * Target file for the camera app; it is set before the camera starts and read back in
	 * onActivityResult.
	 */
	Uri mImageCaptureUri;
	/**
	 * bitmap and mimeType hold the last picture chosen and stay null until one is picked;
	 * EditUserTask reads them on its worker thread and passes them to editUser.
	 */
	Bitmap bitmap;
	String mimeType,userId;
	SharedPreferences preferences;
	UserDto userDto;
	Bundle userInfo;
	Calendar calendar;
	TextView tvPWord;
	
	DisplayImageOptions options;
	
	/**
	 * Seed for the date picker, with month zero-based as in Calendar; if extras exist but the
	 * birth date is null, all three stay 0.
	 */
	int year,month,day;
	
	/**
	 * These flags stop a second dialog from opening when a click and a focus change both fire for
	 * the same field; each is cleared by that dialog's dismiss listener.
	 */
	boolean pWordVisible=false,bdayVisible=false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		
		// Replaces the action bar's title and home icon with a custom layout whose back button
		// goes through onClick.
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		View absView = LayoutInflater.from(this).inflate(R.layout.abs_layout_back, null);
		btn_Back = (Button) absView.findViewById(R.id.bt_abs_back);
		btn_Back.setOnClickListener(this);
		actionBar.setCustomView(absView);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		
		setContentView(R.layout.activity_edit_user);
		userInfo = getIntent().getExtras();
		
		// Uses the store placeholder for a null URL or a failed load, caches in memory and on
		// disc, and rounds corners with radius 5.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.store_empty_icon) 
		.showImageOnFail(R.drawable.store_empty_icon)      
		.cacheInMemory(true)                              
		.cacheOnDisc(true)
		.displayer(new RoundedBitmapDisplayer(5))
		.build();
		
		// Must run after userInfo is read and before the listeners below are attached, because it
		// looks up every view and fills them from the extras.
		initUIObjects();
		calendar = Calendar.getInstance();
		// A camera capture may outlive this instance; its file is kept in the saved state.
		if (savedInstanceState != null) {
			mImageCaptureUri = savedInstanceState.getParcelable("capture_uri");
		}
		
		// The birth date string is parsed by TimeFormater into a Calendar so the picker opens on
		// the stored day.
		if(userInfo!=null){
			
			userDto = (UserDto) userInfo.getSerializable("user_data");

			if (userDto.getBirth_date()!=null) {
				Date date =TimeFormater.stringToDate(userDto.getBirth_date());
				Calendar c = Calendar.getInstance();
				c.setTime(date);

				year= c.get(Calendar.YEAR);
				month=c.get(Calendar.MONTH);
				day=c.get(Calendar.DAY_OF_MONTH);

			}
			
		}else{
			// With no extras the picker starts in 1980 on today's month and day, e.g. 15 March
			// becomes 15 March 1980.
			year=1980;
			month= calendar.get(Calendar.MONTH);
			day=calendar.get(Calendar.DAY_OF_MONTH);
		}
		
		btn_Capture.setOnClickListener(this);;
		ivProfPic.setOnClickListener(this);
		etBday.setOnClickListener(this);
		etBday.setOnFocusChangeListener(this);
		etGender.setOnClickListener(this);
		etGender.setOnFocusChangeListener(this);
		tvPWord.setOnFocusChangeListener(this);
		tvPWord.setOnClickListener(this);
		btn_Submit.setOnClickListener(this);
		
		
		
	}

	/**
	 * Binds the form views and fills them from the extras; a gender of "1" shows the male label,
	 * any other non-null value the female label, and null leaves the field empty.
	 */
	private void initUIObjects() {
		preferences = getSharedPreferences("SeeYou", MODE_PRIVATE);

		btn_Capture = (Button) findViewById(R.id.btn_edit_prof_change_pic);
		btn_Submit = (Button) findViewById(R.id.btn_edit_prof_submit);
		ivProfPic =  (ImageView) findViewById(R.id.iv_edit_prof_prof_pic);
		etMob = (EditText) findViewById(R.id.et_edit_prof_mob_no);
		etEmail = (EditText) findViewById(R.id.et_edit_prof_email);
		tvPWord = (TextView) findViewById(R.id.et_edit_prof_pWord);
		etidNumber = (EditText) findViewById(R.id.et_edit_prof_idNumber);
		etName = (EditText) findViewById(R.id.et_edit_prof_name);
		etLName = (EditText) findViewById(R.id.et_edit_prof_last_name);
		etGender = (EditText) findViewById(R.id.et_edit_prof_gender);
		etBday = (EditText) findViewById(R.id.et_edit_prof_bday);
		etZip = (EditText) findViewById(R.id.et_edit_prof_zip);

		if (userInfo!=null) {
			userDto = (UserDto) userInfo.getSerializable("user_data");
			etMob.setText(userDto.getCellphone());
			etEmail.setText(userDto.getEmail());
			tvPWord.setText(userInfo.getString("pWord"));
			etName.setText(userDto.getFirst_name());
			etLName.setText(userDto.getLast_name());
			etidNumber.setText(userDto.getNational_number());
			etZip.setText(userDto.getZipcode());

			if (userDto.getGender()!=null) {
				if (userDto.getGender().equals("1")) {
					etGender.setText(R.string.btn_txt_gender_male);
				}else{
					etGender.setText(R.string.btn_txt_gender_female);
				}
			}
			etBday.setText(userDto.getBirth_date());
			// userId is used later by ChangePassWordTask.
			userId= userDto.getId();
			
			String imageUrl= userInfo.getString("imageurl");
			
			ImageLoader imageLoader = ImageLoader.getInstance();
			// ImageLoader fetches the image in the background and shows the placeholder from
			// options if the URL is null or the load fails.
			imageLoader.displayImage(imageUrl, ivProfPic, options);

		}   	

	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// If the activity is recreated while the camera app is open, onCreate restores this URI so
		// the captured file can still be found.
		outState.putParcelable("capture_uri", mImageCaptureUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {


		// The camera writes the photo to the file in mImageCaptureUri, so the result Intent is not
		// read; the image is decoded through ImageFromUrl with 400 by 400 as its size arguments.
		if(resultCode==RESULT_OK && requestCode==1888) {

			mimeType = getMimeType(mImageCaptureUri.toString());
			Bitmap photo = ImageFromUrl.getImageFromUri(getApplicationContext(),mImageCaptureUri, 400, 400,false);
			bitmap=photo;
			ivProfPic.setImageBitmap(photo);
		}


		// The gallery returns a content URI; the MediaStore DATA column gives the file path, which
		// is decoded at full size and also supplies the extension for the MIME type.
		if ((resultCode == RESULT_OK && requestCode == 1 )) {
			Uri selectedIMG = data.getData();
			String[] filePathColm = {MediaStore.Images.Media.DATA};
			Cursor cursor = getContentResolver().query(selectedIMG, filePathColm, null, null, null);
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColm[0]);
			String picturePath = cursor.getString(columnIndex);
			cursor.close();

			mimeType = getMimeType(picturePath);

			Bitmap photo =BitmapFactory.decodeFile(picturePath);
			bitmap=photo;
			ivProfPic.setImageBitmap(photo);

		}

	}

	@Override
	public void onClick(View view) {

		// Back returns RESULT_CANCELED, so the caller keeps its old user data.
		if (view.equals(btn_Back)) {
			setResult(RESULT_CANCELED);
			finish();
		}

		if (view.equals(btn_Capture)) {
			showCameraPopupWindow();
		}
		if (view.equals(ivProfPic)) {
			showCameraPopupWindow();
		}
		if (view.equals(btn_Camera)) {

			picPopupwindow.dismiss();
			// The current time in milliseconds makes each capture file name distinct within the
			// external storage root.
			mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
					"Seeyou" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
			Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			startActivityForResult(camIntent, 1888);

		}

		if (view.equals(btn_Gallery)) {
			picPopupwindow.dismiss();
			Intent galleryIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			startActivityForResult(galleryIntent, 1);
		}
		// The keyboard is hidden because the value comes from the picker, not typing.
		if (view.equals(etBday)) {
			if (!bdayVisible) {
				InputMethodManager imm = (InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etBday.getWindowToken(), 0);

				showDatePicker();
			}

		}
		if (view.equals(etGender)) {
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etGender.getWindowToken(), 0);
			showGenderPopUpWindow();
		}
		
		if (view.equals(btn_Male)) {
			etGender.setText(R.string.btn_txt_gender_male);
			genderPopupWindow.dismiss();
		}
		if (view.equals(btn_Female)) {
			etGender.setText(R.string.btn_txt_gender_female);
			genderPopupWindow.dismiss();
		}
		if (view.equals(btn_GCancel)) {
			genderPopupWindow.dismiss();
		}
		
		if (view.equals(btn_PCancel)) {
			picPopupwindow.dismiss();
		}
		if (view.equals(tvPWord)) {
			if (!pWordVisible) {
				showchangePword(tvPWord.getText().toString());
			}
			
		}
		
		// The gender label maps back to "1" for male and "2" for anything else; the birth date is
		// stored as the text shown in the field.
		if (view.equals(btn_Submit)) {
			
			boolean isValid=UIValidator.registerValidator(etName, tvPWord,
					etLName, etMob, etEmail, etZip, etBday,
					getResources(), null,etGender,etidNumber);
			
			if (isValid) {
				
				userDto.setLast_name(etLName.getText().toString());
				if (etGender.getText().toString().equals(getString(R.string.btn_txt_gender_male))) {
					userDto.setGender("1");
				}else{
					userDto.setGender("2");
				}
				userDto.setFirst_name(etName.getText().toString());
				userDto.setEmail(etEmail.getText().toString());
				userDto.setCellphone(etMob.getText().toString());
				userDto.setZipcode(etZip.getText().toString());
				userDto.setNational_number(etidNumber.getText().toString());
				userDto.setBirth_date(etBday.getText().toString());
				
				// The upload starts only when ConnectionDetector reports a connection; otherwise a
				// toast is shown and userDto keeps the copied values.
				ConnectionDetector con= new ConnectionDetector(getApplicationContext());
				if (con.hasConnection()) {
					
					new EditUserTask().execute(userDto);
					
				}else{
					
					Toast.makeText(getApplicationContext(), Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
				}
				
			}
			
		}
	}

	//******cameraPop up window *************************//


	private void showCameraPopupWindow() {


		// Builds a full-screen focusable popup from the bottom; its three buttons go to onClick,
		// and the key listener dismisses it on back key-up and returns false for other keys so
		// they are not consumed.
		View layoutView = LayoutInflater.from(this).inflate(R.layout.pop_up_prof_pic_layout, null);

		picPopupwindow = new PopupWindow(layoutView, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,true);
		btn_Camera = (Button) layoutView.findViewById(R.id.btn_pic_camera);
		btn_Gallery = (Button) layoutView.findViewById(R.id.btn_pic_gallery);
		btn_PCancel = (Button) layoutView.findViewById(R.id.btn_pic_cancel);
		btn_PCancel.setOnClickListener(this);
		btn_Camera.setOnClickListener(this);
		btn_Gallery.setOnClickListener(this);
		picPopupwindow.setAnimationStyle(R.style.WindowAnimation);
		picPopupwindow.showAtLocation(layoutView, Gravity.BOTTOM, 0, 0);

		picPopupwindow.getContentView().setFocusableInTouchMode(true);
		picPopupwindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean processed = true; 
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){ 
					picPopupwindow.dismiss();
				}else{
					processed = false;
				}
				return processed;
			}
		});

	}
	
	/**
	 * Shows the password dialog; the current-password field is visible only when the passed
	 * password text is non-empty.
	 */
	private void showchangePword(String pword){

		pWordVisible=true;
		CustomAlertDialog.Builder alertDialog = new CustomAlertDialog.Builder(this);
		alertDialog.setTitle(getResources().getString((R.string. txt_chng_pword)));
		
		View contentView=LayoutInflater.from(this).inflate(R.layout.chng_pword_layout, null);
		etcuPword = (EditText) contentView.findViewById(R.id.et_chng_crnt_pword);
		etnewPword =(EditText)  contentView.findViewById(R.id.et_chng_pword);
		etCoPword =(EditText) contentView.findViewById(R.id.et_chng_confrm_pword);
		
		if (!pword.equals("")) {
			etcuPword.setVisibility(View.VISIBLE);
		}else{
			etcuPword.setVisibility(View.GONE);
		}
		
		alertDialog.setContentView(contentView);
		
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				pWordVisible=false;
			}
		});
		
		alertDialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				String oldPassword = etcuPword.getText().toString();
				String newPassWord = etnewPword.getText().toString();
				String coPassword = etCoPword.getText().toString();
				
				// Accepted only when new and confirmation match, new and current are both
				// non-empty, and new is longer than 3 characters, e.g. "abc" gets the length toast
				// while "abcd" is sent.
				if (newPassWord.equals(coPassword)) {
					
					if (!newPassWord.equals("")&&!oldPassword.equals("")) {
						
						
						if (newPassWord.length()>3) {
							
							ConnectionDetector con= new ConnectionDetector(getApplicationContext());
							if (con.hasConnection()) {
								
								new ChangePassWordTask().execute(oldPassword,newPassWord);
								
							}else{
								
								Toast.makeText(getApplicationContext(), Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
							}
							
							// Only reached after the length check passes, once the request has
							// started or the offline toast has shown.
							dialog.dismiss();
						}else{
							Toast.makeText(getApplicationContext(), R.string.msg_password_length, Toast.LENGTH_SHORT).show();
						}
					}
				}else{
					Toast.makeText(getApplicationContext(), R.string.msg_pword_not_match, Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		Dialog dialog=alertDialog.create();
		dialog.show();
	}
	
	/**
	 * Same structure as showCameraPopupWindow: rebuilt on each call, buttons routed to onClick,
	 * back key-up dismisses.
	 */
	private void showGenderPopUpWindow() {


		View layoutView = LayoutInflater.from(this).inflate(R.layout.pop_up_gender_layout, null);

		genderPopupWindow = new PopupWindow(layoutView, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,true);
		btn_Male = (Button) layoutView.findViewById(R.id.btn_gender_male);
		btn_Female = (Button) layoutView.findViewById(R.id.btn_gender_female);
		btn_GCancel = (Button) layoutView.findViewById(R.id.btn_gender_cancel);
		
		btn_Male.setOnClickListener(this);
		btn_Female.setOnClickListener(this);
		btn_GCancel.setOnClickListener(this);
		
		genderPopupWindow.setAnimationStyle(R.style.WindowAnimation);
		genderPopupWindow.showAtLocation(layoutView, Gravity.BOTTOM, 0, 0);

		genderPopupWindow.getContentView().setFocusableInTouchMode(true);
		genderPopupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean processed = true; 
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){ 
					genderPopupWindow.dismiss();
				}else{
					processed = false;
				}
				return processed;
			}
		});

	}

	/**
	 * Opens the picker at the year, month and day fields; onDateSet writes the choice back into
	 * them, so the next opening starts at the last chosen date, and formats it into etBday through
	 * TimeFormater.
	 */
	private void showDatePicker() {


		bdayVisible=true;

		final Calendar c = Calendar.getInstance();
		DatePickerDialog.OnDateSetListener callBack =new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int yyyy, int mm, int dd) {
				year = yyyy;
				month=mm;
				day=dd;
				c.set(yyyy, mm, dd);
				etBday.setText(TimeFormater.DateToString(c.getTime()));
			}
		};

		MyDatePickerDialog pickerDialog = new MyDatePickerDialog(this, callBack,year, month, day,c);

		pickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				bdayVisible=false;
			}
		});

		pickerDialog.show();
	}

	/**
	 * Takes the extension from the path and looks it up in MimeTypeMap, e.g. "Seeyou123.jpg" gives
	 * "jpg" and then "image/jpeg"; returns null when there is no known mapping.
	 */
	private String getMimeType(String picturePath) {

		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(picturePath);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;

	}

	/**
	 * Sends the old and new password as params 0 and 1 with userId; on success it stores the
	 * confirmation field's text under "pWord" in preferences and shows an alert.
	 */
	private class ChangePassWordTask extends AsyncTask<String, Void, APIResponse>{

		ProgressHUD mProgressHUD;
		@Override
		protected void onPreExecute() {
			mProgressHUD = ProgressHUD.show(EditUserActivity.this, "Connecting", true, true, null);
		}
		@Override
		protected APIResponse doInBackground(String... params) {

			String oldPWord = params[0];
			String newPWord = params[1];

			UserManager manager = new UserManager();
			APIResponse response= manager.changePassword(oldPWord, newPWord, userId);

			return response;
		}

		@Override
		protected void onPostExecute(APIResponse response) {

			mProgressHUD.dismiss();
			if (response!=null) {
				if (response.getSuccess()==1) {

					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("pWord", etCoPword.getText().toString());
					editor.commit();

					AlertDialog.Builder builder = new AlertDialog.Builder(EditUserActivity.this);
					builder.setMessage(R.string.msg_pword_changd);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();

				}else if(response.getComment().equalsIgnoreCase("Invalid password")){
					Toast.makeText(getApplicationContext(), R.string.er_pword_changd, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Mirrors onClick so that reaching a field by focus opens the same picker or dialog; the
	 * gender keyboard is hidden on both gaining and losing focus, but the popup opens only on
	 * gain.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {

		if (view.equals(etBday)) {
			if (hasFocus) {
				if (!bdayVisible) {
					InputMethodManager imm = (InputMethodManager)getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etBday.getWindowToken(), 0);

					showDatePicker();
				}
			}
		}
		if (view.equals(etGender)) {
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etGender.getWindowToken(), 0);
			if (hasFocus) {
				showGenderPopUpWindow();
			}
		}
		if (view.equals(tvPWord)) {
			
			if (hasFocus) {
				if (!pWordVisible) {
					showchangePword(tvPWord.getText().toString());
				}
			}
		}
		
	}
	
	/**
	 * Uploads userDto together with the current bitmap and mimeType; on success it saves the
	 * cellphone under "uName", updates the image path if the server returned one, and returns the
	 * user as the "data" extra with RESULT_OK.
	 */
	private class EditUserTask extends AsyncTask<UserDto, Void, APIResponse>{

		ProgressHUD mProgressHUD;
		@Override
		protected void onPreExecute() {

			mProgressHUD = ProgressHUD.show(EditUserActivity.this, "Connecting", true, true, null);

		}

		@Override
		protected APIResponse doInBackground(UserDto... params) {

			UserDto userDto= params[0];

			UserManager userManager = new UserManager();
			APIResponse response= userManager.editUser(userDto, bitmap, mimeType);
			// Both the activity field and Constants.userDto are assigned before the response is
			// checked, whatever the outcome.
			EditUserActivity.this.userDto=userDto;
			Constants.userDto=userDto;
			return response;
		}

		@Override
		protected void onPostExecute(APIResponse response) {

			mProgressHUD.dismiss();
			if (response!=null && response.getSuccess()==1) {
					
					
				Bundle bundle= new Bundle();
				Intent data= new Intent();

				SharedPreferences.Editor editor = preferences.edit();

				editor.putString("uName", userDto.getCellphone());
				editor.commit();
				
				if (response.getImage_path() != null) {
					userDto.setImage(response.getImage_path());
				}
				bundle.putSerializable("data", userDto);

				data.putExtras(bundle);
				setResult(RESULT_OK,data);
				finish();

			}else{
				// Any failure, including a null response, gives the same input-check toast, and
				// the activity stays open.
				Toast.makeText(getApplicationContext(), R.string.msg_check_input_currectly, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
