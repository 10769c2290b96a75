/*
 * Shows the login screen, where a phone number and password can be signed in, a registration can
 * be started, a password reset can be requested by phone number, and a Facebook login can start a
 * registration. Phone and password login runs LoginTask off the UI thread. On success it saves the
 * credentials to the "SeeYou" preferences and opens TabActivity. When a Facebook session opens,
 * the profile is fetched and handed to RegisterActivity. A RESULT_OK from that activity, or from a
 * plain registration, starts RegisteredLoginTask with the credentials it returns. The
 * UiLifecycleHelper is fed each lifecycle callback so the Facebook session can track the activity.
 */
package com.dalrolio.rs.actvities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.dalrolio.R;
import com.dalrolio.bl.LoginManager;
import com.dalrolio.bl.UserManager;
import com.dalrolio.common.dtos.LoginDto;
import com.dalrolio.common.utils.APIResponse;
import com.dalrolio.common.utils.ConnectionDetector;
import com.dalrolio.common.utils.Constants;
import com.dalrolio.common.utils.TimeFormater;
import com.dalrolio.customviews.ProgressHUD;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;

public class LoginActivity extends SherlockActivity implements View.OnClickListener {

	/**
	 * etMob holds the phone number, which acts as the user name for login and password reset.
	 */
	EditText etpWord, etMob;
	TextView tvFPword;
	Button btn_Register, btn_login;
	/**
	 * Both RegisterActivity launches use this code, and onActivityResult matches on it to tell
	 * registration results from Facebook results.
	 */
	int requestCode = 123;
	SharedPreferences preferences;
	ActionBar actionBar;
	private UiLifecycleHelper uiHelper;
	LoginButton loginButton;

	/**
	 * UiLifecycleHelper invokes this whenever the Facebook session state changes, including when a
	 * session is restored on creation.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	/**
	 * Only an opened state fetches the profile; any other state is just logged, so a cancelled or
	 * failed Facebook login leaves the screen unchanged.
	 */
	private void onSessionStateChange(final Session session,
			SessionState state, Exception exception) {

		if (state.isOpened()) {
			Log.e("login", "success");

			Request request = Request.newMeRequest(session,
					new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							// A null user, as on a failed Graph request, starts no registration.
							if (user != null) {

								Bundle userBund = new Bundle();
								
								userBund.putString("fName", user.getFirstName());
								userBund.putString("lName", user.getLastName());
								// A missing birthday is sent as an empty string; a present one
								// goes through dateFormat, which keeps the raw text if conversion
								// fails.
								if (user.getBirthday() != null) {
									userBund.putString("b'day",
											dateFormat(user.getBirthday()));
								}
								else{
									userBund.putString("b'day","");
								}
								userBund.putString("email", (String) user.getProperty("email"));
								// Concatenating with "" turns a missing property into the text
								// "null", so a profile without gender sends "null" rather than
								// null.
								userBund.putString("gender", user.getProperty("gender")+"");
								userBund.putString("id", user.getId()+"");

								Intent regIntent=new Intent(getApplicationContext(), RegisterActivity.class);
								regIntent.putExtras(userBund);
								// Started for a result so a completed registration comes back to
								// onActivityResult and logs in automatically.
								startActivityForResult(regIntent, requestCode);
								
							}
						}
					});
			request.executeAsync();
		} else {
			Log.e("login", "failed");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same "SeeYou" file is read by MainActivity, which uses the uName and pWord keys to
		// skip this screen.
		preferences = getSharedPreferences("SeeYou", MODE_PRIVATE);
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		View absView=LayoutInflater.from(this).inflate(R.layout.abs_layout, null);
		actionBar.setCustomView(absView);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		// The helper must receive onCreate with the saved state so it can restore an existing
		// session; later lifecycle methods forward to it in turn.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);
		etMob = (EditText) findViewById(R.id.et_login_mob);
		etpWord = (EditText) findViewById(R.id.et_login_pword);
		tvFPword = (TextView) findViewById(R.id.tv_login_forget_password);
		btn_Register = (Button) findViewById(R.id.btn_login_Register);
		btn_login = (Button) findViewById(R.id.btn_login);

		btn_Register.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		tvFPword.setOnClickListener(this);

		loginButton = (LoginButton) findViewById(R.id.login_button);
		// Asking for the email permission makes the email property available on the Graph user
		// read in onSessionStateChange.
		loginButton.setReadPermissions(Arrays.asList("email"));
	}

	@Override
	public void onClick(View v) {

		// These are separate ifs, not else-if, but a click comes from one view, so at most one
		// branch runs.
		if (v.equals(btn_Register)) {
			Intent intent = new Intent(getApplicationContext(),
					RegisterActivity.class);
			startActivityForResult(intent, requestCode);
		}
		if (v.equals(btn_login)) {

		    ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
			if (cd.hasConnection()) {
				new LoginTask().execute();
			} else {
				Toast.makeText(getApplicationContext(),
						Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
			}
		}
		if (v.equals(tvFPword)) {
			// Only an exactly empty field is rejected; a field holding just spaces is still sent
			// for a reset.
			if (!etMob.getText().toString().equals("")) {
			    ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
            	if (cd.hasConnection()) {
					new ForgotPassword().execute();
				} else {
					Toast.makeText(getApplicationContext(),
							Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(
						getApplicationContext(),
						LoginActivity.this
								.getString(R.string.msg_enter_valid_phone),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Reads the phone and password fields from the background thread at the moment it runs. It
	 * returns null both when there is no connection and on IOException, and onPostExecute shows
	 * the connection message for either.
	 */
	private class LoginTask extends AsyncTask<String, Void, APIResponse> {

		ProgressHUD mProgressHUD;

		@Override
		protected void onPreExecute() {

			mProgressHUD = ProgressHUD.show(LoginActivity.this, "Connecting",
					true, true, null);
		}

		@Override
		protected APIResponse doInBackground(String... params) {
			ConnectionDetector cd = new ConnectionDetector(
					getApplicationContext());
			if (cd.hasConnection()) {

				LoginManager loginManager = new LoginManager(LoginActivity.this);
				LoginDto loginDto = new LoginDto();
				loginDto.setPassword(etpWord.getText().toString());
				loginDto.setPhone(etMob.getText().toString());

				try {
					APIResponse response = loginManager.login(loginDto);
					return response;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			} else {
				return null;
			}

		}

		@Override
		protected void onPostExecute(APIResponse response) {
			mProgressHUD.dismiss();
			if (response != null) {
				// A success value of 0 means the login failed. Only the comment "invalid username
				// or password", matched ignoring case, produces a toast; any other failure comment
				// shows nothing.
				if (response.getSuccess() == 0) {

					if ("invalid username or password".equalsIgnoreCase(
							response.getComment())) {
						Toast.makeText(getApplicationContext(),
								R.string.msg_login_error, Toast.LENGTH_SHORT)
								.show();
					}
				} else {

					// These values are stored as typed and let MainActivity log in automatically
					// on the next start.
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("uName", etMob.getText().toString());
					editor.putString("pWord", etpWord.getText().toString());
					editor.commit();
					Intent homeIntent = new Intent(LoginActivity.this,
							TabActivity.class);
					startActivity(homeIntent);
					// Finishing removes the login screen from the back stack, so Back from
					// TabActivity does not return here.
					LoginActivity.this.finish();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Sends the phone number to UserManager.forgotPWord and appends the returned text to the
	 * msg_password_reset message in a dialog; null, from an IOException, is shown as a connection
	 * problem.
	 */
	private class ForgotPassword extends AsyncTask<Void, Void, String> {
		ProgressHUD progress;

		@Override
		protected void onPreExecute() {
			progress = ProgressHUD.show(LoginActivity.this, "", true, true,
					null);
		}

		@Override
		protected String doInBackground(Void... params) {
			UserManager manager = new UserManager();
			String comment;
			try {
				comment = manager.forgotPWord(etMob.getText().toString());
				return comment;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

		}

		@Override
		protected void onPostExecute(String result) {
			progress.dismiss();
			if (result != null) {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						LoginActivity.this);
				alert.setMessage(getResources().getString(
						R.string.msg_password_reset)
						+ result);
				alert.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				alert.create().show();
			} else {
				Toast.makeText(getApplicationContext(),
						Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Registration results other than RESULT_OK are ignored. Any other request code, such as
		// the one used by the Facebook login flow, goes to uiHelper so the session can finish
		// opening.
		if (requestCode == this.requestCode && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			String password = bundle.getString("pWord");
			String phone = bundle.getString("uName");
			if (new ConnectionDetector(getApplicationContext()).hasConnection()) {
				// The order is password then phone, matching params[0] and params[1] in
				// RegisteredLoginTask; without a connection nothing is started and no message
				// appears.
				new RegisteredLoginTask().execute(password, phone);
			}
		} else {
			uiHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}



	/**
	 * Works like LoginTask but takes the credentials from params instead of the fields, and on
	 * failure shows the server comment itself as the toast.
	 */
	private class RegisteredLoginTask extends AsyncTask<String, Void, APIResponse> {

		ProgressHUD mProgressHUD;

		@Override
		protected void onPreExecute() {

			mProgressHUD = ProgressHUD.show(LoginActivity.this, "Connecting",
					true, true, null);
		}

		@Override
		protected APIResponse doInBackground(String... params) {
			String pWord = params[0];
			String phone = params[1];
			ConnectionDetector cd = new ConnectionDetector(
					getApplicationContext());
			if (cd.hasConnection()) {

				LoginManager loginManager = new LoginManager(LoginActivity.this);
				LoginDto loginDto = new LoginDto();
				loginDto.setPassword(pWord);
				loginDto.setPhone(phone);

				try {
					APIResponse response = loginManager.login(loginDto);
					return response;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;

		}

		@Override
		protected void onPostExecute(APIResponse response) {
			mProgressHUD.dismiss();
			if (response != null) {
				if (response.getSuccess() == 0) {

					Toast.makeText(getApplicationContext(),
							response.getComment(), Toast.LENGTH_SHORT).show();

				} else {

					
					SharedPreferences.Editor editor = preferences.edit();
					editor.commit();
					Intent homeIntent = new Intent(LoginActivity.this,
							TabActivity.class);
					startActivity(homeIntent);
					LoginActivity.this.finish();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns the Facebook birthday converted by TimeFormater, or the input unchanged when it
	 * cannot be parsed.
	 */
	public String dateFormat(String date) {
		try {
			date = TimeFormater.fbDateConvertion(date);
		} catch (ParseException e) {
		}
		return date;
	}
}
