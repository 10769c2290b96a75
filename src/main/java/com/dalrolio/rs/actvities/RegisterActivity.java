/*
 * Collects a new user's details in a form, which may be pre-filled from a social-login bundle
 * passed as intent extras, and sends them to the server through RegisterManager on a background
 * task. Birthdate, gender, password and profile picture are not typed directly: a tap or focus on
 * those fields opens a date picker, a gender popup, a password dialog or a camera/gallery popup,
 * and each writes its choice back into the form. The chosen picture and its MIME type are kept in
 * the bitmap and mimeType fields. The camera or gallery result, or SyncTask's download, fills
 * them, and RegisterTask reads them when it runs. After a successful registration the phone
 * number, password and returned user id are saved in preferences and handed back to the calling
 * activity as its result.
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
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.dalrolio.R;
import com.dalrolio.bl.RegisterManager;
import com.dalrolio.common.dtos.RegisterDto;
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
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

/**
 * Registration form to register the user using the personal details:
 * first name, last name, gender, birthdate, mobile number, email,
 * ID number and password.
 */
public class RegisterActivity extends SherlockActivity implements
		View.OnClickListener, View.OnFocusChangeListener,GooglePlayServicesClient.ConnectionCallbacks,GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Target of the link built in initUIObjects and shown in textEnlace.
	 */
	static String url = "http://www.app-legal.example/terms.php/";

	Button btn_Back;
	Button btn_PCancel;
	Button btn_GCancel;
	/**
	 * Picture sent with the registration; null until the camera, the gallery or SyncTask supplies
	 * one.
	 */
	Bitmap bitmap;
	ImageView ivProfPic;
	Button btn_Male;
	Button btn_Female;
	Button btn_Camera;
	Button btn_Gallery;
	ActionBar actionBar;
	LocationClient locationClient;
	/**
	 * Set while the password dialog is open, so that the click and focus callbacks, which both
	 * fire for the same touch, do not open a second dialog.
	 */
	boolean pWordVisible;
	/**
	 * Set while the date picker is open, for the same reason as pWordVisible.
	 */
	boolean bdayVisible;
	/**
	 * Date the picker opens on; onDateSet overwrites these, so reopening the picker starts at the
	 * last chosen date.
	 */
	int year;
	int month;
	int day;
	/**
	 * SIM country ISO code from TelephonyManager; it is copied into the request only when not
	 * null.
	 */
	String country;
	/**
	 * MIME type of the picture in bitmap, passed with it to RegisterManager; null when the
	 * extension is unknown.
	 */
	String mimeType;
	
	TextView tvPWord;
	TextView textEnlace;

	EditText etName;
	EditText etLName;
	EditText etGender;
	EditText etBday;
	EditText etMob;
	EditText etEmail;
	EditText etCity;
	EditText etCoPword;
	EditText etnewPword;
	EditText etcuPword;
	/**
	 * File the camera app is told to write to; onActivityResult reads the photo back from this
	 * field, not from the result intent.
	 */
	private Uri mImageCaptureUri;

	Button btn_Submit;
	/**
	 * Intent extras from the social login; null when the form is opened without one.
	 */
	Bundle userInfo;

	CheckBox ch_termsConditions;

	RegisterDto registerDto;

	Calendar calendar;

	EditText etIdNumber;

	SharedPreferences preferences;

	PopupWindow picPopupwindow;
	PopupWindow genderPopupWindow;

	/**
	 * Builds the action bar with a custom back button, starts the location client when Play
	 * Services are available, and wires the form's click and focus listeners.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pWordVisible = false;
		bdayVisible = false;
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		View view = LayoutInflater.from(this).inflate(
				R.layout.abs_layout_back, null);
		btn_Back = (Button) view.findViewById(R.id.bt_abs_back);
		btn_Back.setOnClickListener(this);
		actionBar.setCustomView(view);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		// The layout must be set before initUIObjects, whose findViewById calls would otherwise
		// return null.
		setContentView(R.layout.activity_register);
		
	    // The LocationClient is created only on SUCCESS, so locationClient stays null otherwise,
	    // and onConnected and onDestroy check for that.
	    int resp =
	            GooglePlayServicesUtil.isGooglePlayServicesAvailable(this); 
	    if (resp ==  ConnectionResult.SUCCESS) {
			locationClient = new LocationClient(this, this, this);
	        locationClient.connect();
	        Log.e("connected", "connected");
	    }
		/*
		 * retrieves bundle with the user info from social login, if any
		 */
		userInfo = getIntent().getExtras();
		// Must run after userInfo is read, because it uses the bundle to pre-fill fields.
		initUIObjects();
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		country = tm.getSimCountryIso();
		calendar = Calendar.getInstance();
		// default year 1980
		year = 1980;
		// Calendar.MONTH is zero-based, as DatePickerDialog expects, so no adjustment is needed.
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);

		etBday.setOnClickListener(this);
		etGender.setOnClickListener(this);
		etGender.setOnFocusChangeListener(this);
		tvPWord.setOnFocusChangeListener(this);
		etBday.setOnFocusChangeListener(this);
		tvPWord.setOnClickListener(this);

		btn_Submit.setOnClickListener(this);
		ivProfPic.setOnClickListener(this);

	}

	/**
	 * setting ui; if userInfo!=null then the social login
	 * information will be used to populate fields
	 * 
	 */
	private void initUIObjects() {

		// The same "SeeYou" preferences file is written by showAlertBox after a successful
		// registration.
		preferences = getSharedPreferences("SeeYou", MODE_PRIVATE);
		btn_Submit = (Button) findViewById(R.id.btn_register_submit);
		ch_termsConditions = (CheckBox) findViewById(R.id.ch_termsConditions);

		etMob = (EditText) findViewById(R.id.et_reg_mob_no);
		etEmail = (EditText) findViewById(R.id.et_reg_email);
		tvPWord = (TextView) findViewById(R.id.et_reg_pWord);
		etName = (EditText) findViewById(R.id.et_reg_name);
		etLName = (EditText) findViewById(R.id.et_reg_last_name);
		etGender = (EditText) findViewById(R.id.et_reg_gender);
		etBday = (EditText) findViewById(R.id.et_reg_bday);
		etIdNumber = (EditText) findViewById(R.id.et_idNumber);
		textEnlace = (TextView) findViewById(R.id.enlace);
		ivProfPic = (ImageView) findViewById(R.id.iv_reg_prof_pic);
		textEnlace.setText(Html.fromHtml("<a href=" + url + ">Ver</a>"));
		textEnlace.setMovementMethod(LinkMovementMethod.getInstance());
		
		
		/*
		 * if userIfo!=null then retrieves information from bundle 
		 * returned by the social login
		 */

		if (userInfo != null) {
			etEmail.setText(userInfo.getString("email"));
			etName.setText(userInfo.getString("fName"));
			etLName.setText(userInfo.getString("lName"));
			// Any gender value other than "male" (ignoring case), for example "Female" or "other",
			// selects the female label.
			if (userInfo.getString("gender").equalsIgnoreCase("male")) {
				etGender.setText(R.string.btn_txt_gender_male);
			} else {
				etGender.setText(R.string.btn_txt_gender_female);
			}
			etBday.setText(userInfo.getString("b'day"));
			
			/*
			 * id used to fetch image from url
			 */
			String id=userInfo.getString("id");
			// The social-login id is used by SyncTask to download the profile picture in the
			// background; the result lands in bitmap and ivProfPic.
			new SyncTask().execute(id);

		}
	

	}

	/**
	 * Single dispatcher for every clickable view, including the popup buttons, compared with
	 * equals. A popup's button fields are null until that popup has been shown, and equals then
	 * returns false for them.
	 */
	@Override
	public void onClick(View v) {
		/*
		 * Popup window on click Camera button captures the image from camera
		 */

		if (v.equals(btn_Camera)) {
			picPopupwindow.dismiss();
			// The time in milliseconds makes each capture file name distinct, so a new photo does
			// not reuse an earlier file.
			mImageCaptureUri = Uri.fromFile(new File(Environment
					.getExternalStorageDirectory(), "Seeyou"
					+ String.valueOf(System.currentTimeMillis()) + ".jpg"));
			Intent camIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			/*
			 * Where to save that file
			 */
			camIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			// 1888 and 1 are the request codes that onActivityResult matches to tell camera and
			// gallery results apart.
			startActivityForResult(camIntent, 1888);
		}
		/*
		 * When user click gallery button on the popupwindow will open gallery
		 * of phone and selects particular image from list of images 
		 */
		if (v.equals(btn_Gallery)) {
			picPopupwindow.dismiss();
			Intent galleryIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			startActivityForResult(galleryIntent, 1);
		}

		
		/*
		 * on click of the birthday field opens a date picker dialog box
		 */
		
		if (v.equals(etBday) && !bdayVisible) {
			// The soft keyboard is hidden because the birthday value comes from the picker, not
			// from typing.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etBday.getWindowToken(), 0);
			showDatePicker();
		}
		if (v.equals(etGender)) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etGender.getWindowToken(), 0);
			showGenderPopUpWindow();
		}
		if (v.equals(btn_Male)) {
			etGender.setText(R.string.btn_txt_gender_male);
			etGender.setError(null);
			genderPopupWindow.dismiss();
		}
		if (v.equals(btn_Female)) {
			etGender.setText(R.string.btn_txt_gender_female);
			etGender.setError(null);
			genderPopupWindow.dismiss();
		}
		if (v.equals(btn_GCancel)) {
			genderPopupWindow.dismiss();
		}
		if (v.equals(btn_PCancel)) {
			picPopupwindow.dismiss();
		}
		if (v.equals(ivProfPic)) {
			showCameraPopupWindow();
		}

		// The password field opens the dialog pre-filled with the current value instead of taking
		// input directly.
		if (v.equals(tvPWord) && !pWordVisible) {
			showchangePword(tvPWord.getText().toString());
		}

		/*
		 * on Submit button click If a user has entered valid information in
		 * appropriate fields After validation information will be sent to server
		 * for user Registration.
		 */
		
		if (v.equals(btn_Submit)) {

			// All fields are checked by UIValidator before anything is built; on failure only a
			// toast is shown.
			if (UIValidator.registerValidator(etName, tvPWord, etLName, etMob,
					etEmail, etCity, etBday, getResources(),
					ch_termsConditions, etGender, etIdNumber)) {
				registerDto = new RegisterDto();
				registerDto.setFirst_name(etName.getText().toString());
				registerDto.setLast_name(etLName.getText().toString());
				registerDto.setCellphone(etMob.getText().toString());
				registerDto.setEmail(etEmail.getText().toString());
				registerDto.setPassword(tvPWord.getText().toString());
				registerDto.setBirth_date(etBday.getText().toString());
				registerDto.setNational_number(etIdNumber.getText().toString());
				// The gender is sent as a number: the text "Hombre" gives 1, and any other text,
				// including the female label, gives 2.
				if (etGender.getText().toString().equals("Hombre")) {
					registerDto.setGender(1);
				} else {
					registerDto.setGender(2);

				}
				
				if (country!=null) {
					registerDto.setCountry(country);
				}

				ConnectionDetector detector = new ConnectionDetector(
						getApplicationContext());
				// Without a connection the task is never started, so no progress HUD appears and
				// only the toast is shown.
				if (detector.hasConnection()) {
					new RegisterTask().execute(registerDto);
				}else{
					Toast.makeText(getApplicationContext(), Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
				}

			} else {

				Toast.makeText(getApplicationContext(),
						R.string.msg_check_input_currectly, Toast.LENGTH_SHORT)
						.show();

			}

		}

		// Same sign-out as onBackPressed: clears the Facebook session token and drops the active
		// session before closing the form.
		if (v.equals(btn_Back)) {
			if (Session.getActiveSession() != null) {
				Session.getActiveSession().closeAndClearTokenInformation();
			}
			Session.setActiveSession(null);
			finish();
		}

	}

	/**
	 *image selected from gallery or captured from camera
	 *stored in bitmap
	 *set to imageview which is on UI screen
	 *
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		/*
		 * If captured from camera retrieves captured image path ,converts into
		 * bitmap Image and get mime type of image used for communication with
		 * server
		 */
		if (resultCode == RESULT_OK && requestCode == 1888) {
			// The MIME type comes from the file extension of the capture URI, for example ".jpg"
			// gives "image/jpeg".
			mimeType = getMimeType(mImageCaptureUri.toString());
			Bitmap photo = ImageFromUrl.getImageFromUri(
					RegisterActivity.this.getApplicationContext(),
					mImageCaptureUri, 400, 400,false);
			bitmap = photo;
			ivProfPic.setImageBitmap(photo);
		}
		if (resultCode == RESULT_OK && requestCode == 1) {
			// Gallery results carry the content URI in the intent; the MediaStore DATA column is
			// queried to turn it into a file path for decoding.
			Uri selectedIMG = intent.getData();
			String[] filePathColm =
			{ MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(selectedIMG,
					filePathColm, null, null, null);
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColm[0]);
			String picturePath = cursor.getString(columnIndex);
			mimeType = getMimeType(picturePath);
			cursor.close();
			// The gallery file is decoded at full size, unlike the camera path, which passes 400
			// by 400 to ImageFromUrl.
			Bitmap photo = BitmapFactory.decodeFile(picturePath);
			bitmap = photo;
			ivProfPic.setImageBitmap(photo);
		}

	}

	/**
	 * Focus gives the same behaviour as a click for the birthday, gender and password fields, so
	 * moving into them with the keyboard also opens the chooser.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v.equals(etBday)) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etBday.getWindowToken(), 0);
			if (hasFocus) {
				if (!bdayVisible) {
					showDatePicker();
				}

			}
		}
		if (v.equals(etGender)) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etGender.getWindowToken(), 0);
			if (hasFocus) {

				showGenderPopUpWindow();
			}
		}
		if (v.equals(tvPWord)) {

			if (hasFocus && !pWordVisible) {

				showchangePword(tvPWord.getText().toString());
			}

		}

	}

	/**
	 * Custom alert dialog box
	 * 
	 * @param pword
	 */
	private void showchangePword(String pword) {
		// Cleared by the dismiss listener below, so the dialog can open again once it is closed.
		pWordVisible = true;
		CustomAlertDialog.Builder alertDialog = new CustomAlertDialog.Builder(
				this);
		alertDialog.setTitle(getResources().getString(R.string.txt_set_pword));
		View view = LayoutInflater.from(this).inflate(R.layout.chng_pword_layout, null);
		etcuPword = (EditText) view.findViewById(R.id.et_chng_crnt_pword);
		etnewPword = (EditText) view.findViewById(R.id.et_chng_pword);
		etCoPword = (EditText) view.findViewById(R.id.et_chng_confrm_pword);
		// The new and confirm fields both start with the current password, so pressing ok without
		// edits keeps it.
		etnewPword.setText(pword);
		etCoPword.setText(pword);
		alertDialog.setContentView(view);
		alertDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						pWordVisible = false;

					}
				});
		alertDialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The password is accepted only when both entries match and are longer than 3
				// characters: "abc" is rejected, "abcd" accepted. Only then is the dialog
				// dismissed.
				if (etnewPword.getText().toString()
						.equals(etCoPword.getText().toString())) {
					if (!etCoPword.getText().equals("")
							&& etnewPword.getText().toString().length() > 3) {
						tvPWord.setText(etCoPword.getText().toString());
						tvPWord.setError(null);
						dialog.dismiss();
					} else {
						Toast.makeText(
								getApplicationContext(),
								R.string.msg_password_length,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.msg_pword_not_match,
							Toast.LENGTH_SHORT).show();
				}

			}

		});

		Dialog dialog = alertDialog.create();
		dialog.show();

	}

	/**
	 *Configure and shows date picker on the screen
	 */
	private void showDatePicker() {
		// Cleared again in the dismiss listener, which fires both after a date is set and after a
		// cancel.
		bdayVisible = true;
		final Calendar c = Calendar.getInstance();
		
		  DatePickerDialog.OnDateSetListener  callBack =new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int y, int m,
					int d) {
				year = y;
				month = m;
				day = d;
				// m is zero-based: choosing 5 March 1990 gives y=1990, m=2, d=5, and the formatted
				// date is written into etBday.
				c.set(y, m, d);
				etBday.setText(TimeFormater.DateToString(c.getTime()));

			}
		};
		
		MyDatePickerDialog pickerDialog = new MyDatePickerDialog(this,callBack,year,month,day,c);
		pickerDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						bdayVisible = false;

					}
				});
		pickerDialog.show();

	}

	/**
	 *shows pop up window which contains male ,Female,Cancel options 
	 */
	private void showGenderPopUpWindow() {
		// Builds a new full-screen focusable popup on each call and rebinds btn_Male, btn_Female
		// and btn_GCancel, so onClick compares against the latest popup's buttons.
		View layoutView = LayoutInflater.from(this).inflate(
				R.layout.pop_up_gender_layout, null);
		genderPopupWindow = new PopupWindow(layoutView,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, true);
		btn_Male = (Button) layoutView.findViewById(R.id.btn_gender_male);
		btn_Female = (Button) layoutView.findViewById(R.id.btn_gender_female);
		btn_GCancel = (Button) layoutView.findViewById(R.id.btn_gender_cancel);
		btn_Male.setOnClickListener(RegisterActivity.this);
		btn_Female.setOnClickListener(RegisterActivity.this);
		btn_GCancel.setOnClickListener(RegisterActivity.this);
		genderPopupWindow
				.setAnimationStyle(R.style.WindowAnimation);
		genderPopupWindow
				.showAtLocation(layoutView, Gravity.BOTTOM, 0, 0);
		// The content view must be focusable in touch mode to receive key events, so the key
		// listener can close the popup on back.
		genderPopupWindow.getContentView().setFocusableInTouchMode(true);
		genderPopupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ) {
                    // User pressed back button
                	genderPopupWindow.dismiss();

                    return true;
                }

                return false;
            }
        });
		
		
	}

	/**
	 *shows pop up window which contains  ,Camera,Gallery,Cancel options
	 *when user presseds about options perfoms respective actions 
	 */
	private void showCameraPopupWindow() {
		// Same pattern as the gender popup: a new full-screen popup on each call, with the camera,
		// gallery and cancel buttons rebound to this activity's onClick.
		View layoutView = LayoutInflater.from(this).inflate(
				R.layout.pop_up_prof_pic_layout, null);
		picPopupwindow = new PopupWindow(layoutView,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, true);
		btn_Camera = (Button) layoutView.findViewById(R.id.btn_pic_camera);
		btn_Gallery = (Button) layoutView.findViewById(R.id.btn_pic_gallery);
		btn_PCancel = (Button) layoutView.findViewById(R.id.btn_pic_cancel);
		btn_PCancel.setOnClickListener(RegisterActivity.this);
		btn_Camera.setOnClickListener(RegisterActivity.this);
		btn_Gallery.setOnClickListener(RegisterActivity.this);
		picPopupwindow
				.setAnimationStyle(R.style.WindowAnimation);
		picPopupwindow
				.showAtLocation(layoutView, Gravity.BOTTOM, 0, 0);
		picPopupwindow.getContentView().setFocusableInTouchMode(true);
		picPopupwindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ) {
                    // User pressed back button
                	picPopupwindow.dismiss();

                    return true;
                }

                return false;
            }
        });
		
		
	}

	/**
	 *close login session
	 *finishes this Activity
	 */
	@Override
	public void onBackPressed() {
		// Back always closes the form, after ending any active Facebook session.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		Session.setActiveSession(null);
		finish();
	}

	/**
	 *shows alert
	 */
	private void showAlertBox(final APIResponse response) {
		// Shown only after a successful response; pressing Ok saves the login data and closes the
		// form with RESULT_OK.
		AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);

		builder.setMessage(R.string.msg_reg_success);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = preferences.edit();
				// The phone number is stored as the user name, so the caller can log in with the
				// cellphone and password just registered.
				editor.putString("uName", registerDto.getCellphone());
				editor.putString("pWord", registerDto.getPassword());
				editor.putString("uId", response.getUser_id());
				editor.commit();
				// The caller receives the same user name and password in the result extras, in
				// addition to what is saved in preferences.
				Intent intent =new Intent();
				Bundle bundle=new Bundle();
				bundle.putString("pWord", registerDto.getPassword());
				bundle.putString("uName", registerDto.getCellphone());
				intent.putExtras(bundle);
				setResult(RESULT_OK,intent);
				finish();
				
			}
		});
		Dialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * Returns null when the URL has no extension or the extension is not known to MimeTypeMap, for
	 * example a path ending without ".jpg".
	 */
	public static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
			if (type != null) {
				Log.e("mimtype", type);
			}
		}
		return type;
	}

	/**
	 * Async task to register user Details to server
	 *
	 */
	private class RegisterTask extends AsyncTask<RegisterDto, Void, APIResponse> {

		/**
		 * Progress overlay shown in onPreExecute and dismissed in onPostExecute.
		 */
		ProgressHUD mProgressHUD;

		@Override
		protected void onPreExecute() {

			mProgressHUD = ProgressHUD.show(RegisterActivity.this,
					"Connecting", true, true, null);

		}

		
		/**
		 * configure request and send information to server passes to server
		 * method invokes registermanager class which communicates with server
		 * api
		 */
		@Override
		protected APIResponse doInBackground(RegisterDto... params) {
			// Runs off the UI thread and reads the activity's bitmap and mimeType, so whatever
			// picture is set at that moment is sent.
			RegisterDto registerDto = params[0];
			RegisterManager registerManager = new RegisterManager(
					RegisterActivity.this);
			APIResponse response = registerManager.register(registerDto, bitmap, mimeType);
			return response;
		}

		@Override
		protected void onPostExecute(APIResponse result) {

			mProgressHUD.dismiss();
			// A null result, or a failure whose comment matches neither string below, closes the
			// HUD and shows no message.
			if (result != null) {
				if (result.getSuccess() == 1) {
					showAlertBox(result);
				} else {
					// The email comparison is case-sensitive, while the phone comparison ignores
					// case.
					if (result.getComment().equals("Email already taken")) {
						Toast.makeText(
								getApplicationContext(),
								R.string.msg_email_alrdy,
								Toast.LENGTH_SHORT).show();
					}
					if (result.getComment().equalsIgnoreCase(
							"Phone number already taken")) {
						Toast.makeText(
								getApplicationContext(),
								R.string.msg_phone_alrdy,
								Toast.LENGTH_SHORT).show();
					}

				}
			}

		}

	}
	
	/**
	 * Asyn task to fetch image from server
	 * this class is used when facebook login initiated 
	 * with help of fb id image url will be construct and image will be downloaded from url
	 * 
	 *
	 */
	
	private class SyncTask extends AsyncTask<String, Void, Bitmap> {

		/**
		 * Downloads the small profile picture for the given social-login id over HTTP. Any error
		 * is printed and gives a null bitmap.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			String facebookId = params[0];
			Bitmap photo = null;
			try {
				URL newurl = new URL("http://graph.facebook.com/" + facebookId
						+ "/picture?style=small");
			
				try {
					InputStream in = newurl.openConnection().getInputStream();
					photo = BitmapFactory.decodeStream(in);
					in.close();
					// The MIME type is set to JPEG on a successful download, whatever the server
					// actually returned.
					mimeType="image/jpeg";
				} catch (IOException e) {
					
					e.printStackTrace();
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			return photo;

		}

	


		/**
		 * shows picture on ImageView When task returns with in onPostExecute bitmap
		 * of image
		 */
		@Override
		protected void onPostExecute(Bitmap picBit) {
			// A failed download leaves any picture already chosen in place.
			if (picBit != null) {
				bitmap = picBit;
				ivProfPic.setImageBitmap(picBit);
			}

		}

	}

	@Override
	public void onDisconnected() {
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionresult) {
		
	}

	/**
	 * locationClient is null only when Play Services were unavailable; the last location is read
	 * here but not stored.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		if (locationClient!=null) {
			locationClient.getLastLocation();
		}
		
	}

	@Override
	protected void onDestroy() {
		// Disconnects the client started in onCreate before the activity is destroyed.
		if (locationClient != null) {
			locationClient.disconnect();
		}
		super.onDestroy();
	}
}
