/*
 * Settings screen that sends every button tap through one onClick handler. A tap can log out, open
 * a web page or store listing, show an instruction dialog, or open a share popup. Logout clears
 * the stored credentials, closes the Facebook session and starts a background GCM unregister
 * before returning to the login screen. The share popup's buttons are created only in
 * openPopUpWindow and use the same onClick, leading to a Facebook feed dialog, a tweet or an email
 * chooser. onActivityCreated must run before a logout tap, because it loads the user id that the
 * unregister task sends.
 */
package com.dalrolio.rs.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.google.android.gcm.GCMRegistrar;
import com.dalrolio.R;
import com.dalrolio.common.utils.ConnectionDetector;
import com.dalrolio.common.utils.Constants;
import com.dalrolio.common.utils.ServerUtilities;
import com.dalrolio.customviews.CustomAlertDialog;
import com.dalrolio.rs.actvities.LoginActivity;
import com.dalrolio.rs.actvities.TabActivity;
import com.dalrolio.twitter.PrepareRequestTokenActivity;
import com.dalrolio.twitter.UpdateTweet;

import java.util.Arrays;
import java.util.List;

public class SettingFragment extends Fragment implements OnClickListener {

	/**
	 * Request code attached to the publish-permission request, so its result comes back through
	 * onActivityResult to the Facebook session.
	 */
	private static final int REAUTH_ACTIVITY_CODE = 100;
	/**
	 * Publish permissions the session must hold before sharing; a session missing either one
	 * triggers a new permission request.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList(
			"publish_actions", "publish_stream");

	Button btn_notificatn;
	Button btn_TandC;
	Button btn_Review;
	Button btn_Share;
	Button btn_Instructn;
	Button btn_Help;
	Button btn_Video;
	Button btn_Logout;

	/**
	 * Holds the share buttons; null until the share button is first tapped, and replaced by a new
	 * window on every tap.
	 */
	PopupWindow optionWindow;
	/**
	 * These five buttons are bound only inside openPopUpWindow; until then they are null, and
	 * v.equals(null) is false, so their onClick branches cannot fire early.
	 */
	Button btn_Fbshare, btn_Twitter, btn_Mail, btn_Cancel, bt_Deal;
	SharedPreferences preferences;
	/**
	 * GCM registration id, read at logout and sent by UnRegisterTask together with userId.
	 */
	private String regId;
	private String userId;

	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	ConnectionDetector detector;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_settings_layout, null);
		// Replaces the custom view of TabActivity's static action bar with a fresh one for this
		// screen.
		View absView = LayoutInflater.from(getActivity()).inflate(
				R.layout.abs_layout, null);
		TabActivity.actionBar.setCustomView(absView);
		// Same private preferences file that onActivityCreated reads the user id from and that
		// logout clears.
		preferences = getActivity().getSharedPreferences("SeeYou",
				getActivity().MODE_PRIVATE);
		detector = new ConnectionDetector(getActivity()
				.getApplicationContext());

		initObjects(view);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs only when no session is active yet: restore one from saved state if there is any,
		// otherwise create a new one, and make it active. A cached token (CREATED_TOKEN_LOADED) is
		// opened for reading at once with no login UI; in any other state the session stays
		// closed. An already active session is left untouched.
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(getActivity(), null,
						statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(getActivity());
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(this)
						.setCallback(statusCallback));
			}
		}
		// Kept in a field so logout can still send it after the preference is nulled; null if the
		// key was never stored.
		userId = getActivity().getSharedPreferences("SeeYou",
				getActivity().MODE_PRIVATE).getString("uId", null);
	}

	/**
	 * Only logs whether the session reached an opened state; it neither changes the UI nor
	 * retries.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (state.isOpened()) {
				Log.e("login", "success");
			} else {
				Log.e("login", "failed");
			}
		}
	}

	private void initObjects(View v) {
		btn_Help = (Button) v.findViewById(R.id.bt_setting_help);
		btn_Instructn = (Button) v.findViewById(R.id.bt_setting_instruction);
		btn_Logout = (Button) v.findViewById(R.id.bt_setting_logout);
		btn_notificatn = (Button) v.findViewById(R.id.bt_setting_notification);
		btn_Review = (Button) v.findViewById(R.id.bt_setting_review);
		btn_Share = (Button) v.findViewById(R.id.bt_setting_share);
		btn_TandC = (Button) v.findViewById(R.id.bt_setting_tandc);
		btn_Video = (Button) v.findViewById(R.id.bt_setting_video);

		btn_Help.setOnClickListener(this);
		btn_Instructn.setOnClickListener(this);
		btn_Logout.setOnClickListener(this);
		btn_notificatn.setOnClickListener(this);
		btn_Review.setOnClickListener(this);
		btn_Share.setOnClickListener(this);
		btn_TandC.setOnClickListener(this);
		btn_Video.setOnClickListener(this);

	}

	/**
	 * Sends the unregister call off the UI thread, reading the userId and regId fields when it
	 * runs.
	 */
	private class UnRegisterTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			ServerUtilities.unregister(getActivity(), userId, regId);
			return null;
		}

	}

	@Override
	public void onClick(View v) {
		// Order matters: regId is read and the task is started before the activity finishes.
		// userId comes from the field loaded in onActivityCreated, so nulling uName, pWord and uId
		// here does not empty what the task sends; commit writes synchronously.
		if (v.equals(btn_Logout)) {
			regId = GCMRegistrar.getRegistrationId(getActivity());
			Editor editor = preferences.edit();
			editor.putString("uName", null);
			editor.putString("pWord", null);
			editor.putString("uId", null);
			editor.commit();

			// Clears the cached token as well as closing, so on the next visit onActivityCreated
			// will not find CREATED_TOKEN_LOADED and reopen the session.
			Session currentSession = Session.getActiveSession();
			if (currentSession != null) {
				currentSession.closeAndClearTokenInformation();
			}
			Session.setActiveSession(null);

			new UnRegisterTask().execute();
			Intent in = new Intent(getActivity(), LoginActivity.class);
			startActivity(in);
			getActivity().finish();
		}

		// The web, video and review branches check connectivity first and show the
		// CHECK_CONNECTION toast instead of starting an intent when offline.
		if (v.equals(btn_notificatn)) {
			if (new ConnectionDetector(getActivity().getApplicationContext())
					.hasConnection()) {
				Intent i = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.dealbox.example"));
				startActivity(i);
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
			}
		}
		if (v.equals(btn_Help)) {
			if (new ConnectionDetector(getActivity().getApplicationContext())
					.hasConnection()) {
				Intent i = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.dealbox.example/help.php"));
				startActivity(i);
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
			}
		}
		if (v.equals(btn_TandC)) {
			if (new ConnectionDetector(getActivity().getApplicationContext())
					.hasConnection()) {
				Intent i = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.dealbox.example/terms.php"));
				startActivity(i);
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
			}
		}
		if (v.equals(btn_Video)) {
			if (new ConnectionDetector(getActivity().getApplicationContext())
					.hasConnection()) {

				// The video address comes from a string resource, so it can change without
				// touching this code.
				String url = getString(R.string.youtube_link);
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				startActivity(intent);

			}
			else {
				Toast.makeText(getActivity().getApplicationContext(),
						Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
			}
		}

		if (v.equals(btn_Instructn)) {
			// Sets four show_ flags back to true in the preferences file before showing the
			// instruction dialog.
			Editor editor = preferences.edit();
			editor.putBoolean("show_my_deal_list", true);
			editor.putBoolean("show_shop_list", true);
			editor.putBoolean("show_shop_deal", true);
			editor.putBoolean("show_my_deal", true);
			editor.commit();

			showInstructionAlertDialog();
		}

		if (v.equals(btn_Share)) {
			openPopUpWindow();
		}

		// Sharing needs a connection and an open session. A null session does nothing, and a
		// closed one shows an error dialog. If either publish permission is missing, a permission
		// request is sent and the feed dialog opens in the same tap; otherwise the dialog opens
		// directly.
		if (v.equals(btn_Fbshare)) {
			if (new ConnectionDetector(getActivity().getApplicationContext())
					.hasConnection()) {
				Session session = Session.getActiveSession();
				if (session != null) {
					if (session.isOpened()) {
						List<String> permissions = session.getPermissions();
						if (!permissions.containsAll(PERMISSIONS)) {
							requestPublishPermissions(session);
							postData(session);
						} else {
							postData(session);
						}
					} else {
						AlertDialog.Builder errorDialog = new AlertDialog.Builder(
								getActivity());
						errorDialog.setMessage(R.string.msg_fb_error);
						errorDialog.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});

						errorDialog.create().show();
					}
				}
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
			}

		}
		// Connectivity is checked later, when the user confirms the text in the tweet dialog.
		if (v.equals(btn_Twitter)) {
			showTweetDialog("Check out Dealbox, www.dealbox.example");
		}
		if (v.equals(btn_Mail)) {
			// Uses the detector created in onCreateView and a different toast text from the other
			// branches.
			if (detector.hasConnection()) {
				showEmailIntent();
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						"Connection error", Toast.LENGTH_SHORT).show();
			}

		}
		// Closes only the popup; the fragment itself is unchanged.
		if (v.equals(btn_Cancel)) {
			optionWindow.dismiss();
		}
		if (v.equals(btn_Review)) {
			if (new ConnectionDetector(getActivity().getApplicationContext())
					.hasConnection()) {
				// The market scheme hands the request to the installed app store to open this
				// app's listing.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.dalrolio")));
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
			}

		}

	}

	private void showInstructionAlertDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle(R.string.txt_Instructions);
		alertDialog.setMessage(R.string.txt_instructn_msg);
		alertDialog.setPositiveButton(R.string.txt_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = alertDialog.create();
		alert.show();
	}

	/**
	 * Builds a non-cancelable dialog pre-filled with the given text, so only its buttons close it.
	 * Tweet with empty text only shows a toast, and dismiss is called only when the text is
	 * non-empty. With text, it shares when online or shows a toast when offline, then dismisses in
	 * both cases.
	 */
	private void showTweetDialog(String tweetMessage) {
		CustomAlertDialog.Builder dialog = new CustomAlertDialog.Builder(
				getActivity());
		dialog.setTitle("Twitter");

		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.twitter_dialog_layout, null);
		final EditText etTweetMsg = (EditText) view
				.findViewById(R.id.et_tweetMessage);
		etTweetMsg.setText(tweetMessage);

		dialog.setContentView(view);

		dialog.setPositiveButton("Tweet", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String tweetMessage = etTweetMsg.getText().toString();
				if (!tweetMessage.equals("")) {
					if (detector.hasConnection()) {
						shareOnTwitter(tweetMessage);
					} else {
						Toast.makeText(getActivity().getApplicationContext(),
								"Connection error", Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				} else {
					Toast.makeText(getActivity().getApplicationContext(),
							"please type message to share", Toast.LENGTH_SHORT)
							.show();
				}

			}
		});
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		Dialog dialog1 = dialog.create();
		dialog1.setCancelable(false);
		dialog1.show();

	}

	/**
	 * Both OAuth values default to an empty string, so one missing key sends the flow to
	 * authorization. For example, a stored token with no secret starts PrepareRequestTokenActivity
	 * with the message and a false flag instead of posting.
	 */
	private void shareOnTwitter(String shString) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String token = mSharedPreferences.getString("oauth_token", "");
		String secret = mSharedPreferences.getString("oauth_token_secret", "");
		if (!"".equals(token) && !"".equals(secret)) {
			UpdateTweet tweet = new UpdateTweet(getActivity(),
					mSharedPreferences, shString, false, null);
			tweet.execute();
		} else {
			// No stored OAuth token yet: authorize first, then tweet
			Intent in = new Intent(getActivity(),
					PrepareRequestTokenActivity.class);
			in.putExtra("message", shString);
			in.putExtra("flag", false);
			startActivity(in);
		}

	}

	/**
	 * The message/rfc822 type aims the chooser at apps handling that email type; the recipient
	 * list holds one empty address for the user to fill in.
	 */
	private void showEmailIntent() {
		final Intent intent = new Intent(Intent.ACTION_SEND);

		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
		intent.putExtra(Intent.EXTRA_SUBJECT, "Check out Dealbox");
		intent.putExtra(Intent.EXTRA_TEXT, "Check out Dealbox,  www.dealbox.example");
		intent.setType("message/rfc822");
		startActivity(Intent.createChooser(intent, "choose emailclient"));

	}

	/**
	 * Opens a Facebook feed dialog with a fixed name and link, built on the currently active
	 * session rather than the session argument. No error with a post_id reports success; no error
	 * without a post_id, or a FacebookOperationCanceledException, reports a cancel. Any other
	 * error reports a failure.
	 */
	private void postData(Session session) {
		final Bundle params = new Bundle();
		params.putString("name", "Check out Dealbox,");
		params.putString("link", "http://www.dealbox.example");

		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(
				getActivity(),
				Session.getActiveSession(),
				params))
				.setOnCompleteListener(new OnCompleteListener() {

					@Override
					public void onComplete(Bundle values,
							FacebookException error) {
						if (error == null) {
							// When the story is posted, report the success
							final String postId = values.getString("post_id");
							if (postId != null) {
								Toast.makeText(getActivity(),
										"Published successfully\t",
										Toast.LENGTH_SHORT).show();
							} else {
								// User clicked the Cancel button
								Toast.makeText(
										getActivity().getApplicationContext(),
										"Publish cancelled",
										Toast.LENGTH_SHORT).show();
							}
						} else if (error instanceof FacebookOperationCanceledException) {
							// User clicked the "x" button
							Toast.makeText(
									getActivity().getApplicationContext(),
									"Publish cancelled", Toast.LENGTH_SHORT)
									.show();
						} else {
							// Generic, ex: network error
							Toast.makeText(
									getActivity().getApplicationContext(),
									"Error posting story", Toast.LENGTH_SHORT)
									.show();

						}
					}

				}).build();

		feedDialog.show();
	}

	/**
	 * A null session is ignored; otherwise the request is launched from this fragment with
	 * REAUTH_ACTIVITY_CODE, so its result returns through onActivityResult.
	 */
	private void requestPublishPermissions(Session session) {
		if (session != null) {
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
					this, PERMISSIONS).setRequestCode(REAUTH_ACTIVITY_CODE);
			session.requestNewPublishPermissions(newPermissionsRequest);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards every activity result to the active session, which is how the login and
		// permission flows started from this fragment complete.
		super.onActivityResult(requestCode, resultCode, data);
		Session.getActiveSession().onActivityResult(getActivity(),
				requestCode, resultCode, data);
	}

	/**
	 * Inflates the share layout, binds its buttons to this fragment's onClick and hides the
	 * add-deal button. It then shows a full-screen focusable popup anchored at the bottom.
	 */
	private void openPopUpWindow() {
		View popUpView = LayoutInflater.from(getActivity()).inflate(
				R.layout.pop_up_shareme, null);

		btn_Fbshare = (Button) popUpView.findViewById(R.id.btn_share_fb);
		btn_Twitter = (Button) popUpView.findViewById(R.id.btn_share_tweet);
		btn_Mail = (Button) popUpView.findViewById(R.id.btn_share_gmail);
		btn_Cancel = (Button) popUpView.findViewById(R.id.btn_cancel);
		bt_Deal = (Button) popUpView.findViewById(R.id.btn_share_add_my_deal);
		bt_Deal.setVisibility(View.GONE);
		btn_Fbshare.setOnClickListener(this);
		btn_Twitter.setOnClickListener(this);
		btn_Mail.setOnClickListener(this);
		btn_Cancel.setOnClickListener(this);
		optionWindow = new PopupWindow(popUpView,
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT, true);
		optionWindow.setAnimationStyle(R.style.WindowAnimation);
		optionWindow.setOutsideTouchable(true);
		optionWindow.showAtLocation(popUpView, Gravity.BOTTOM, 0, 0);
		// The content view must be focusable in touch mode to receive key events, so the back key
		// can close the popup.
		optionWindow.getContentView().setFocusableInTouchMode(true);
		optionWindow.getContentView().setOnKeyListener(
				new View.OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Consumes only the release of the back key, which dismisses the popup.
						// Every other event, including the back key press itself, returns false
						// and passes on.
						boolean flag = true;
						if ((keyCode == KeyEvent.KEYCODE_BACK)
								&& (event.getAction() == KeyEvent.ACTION_UP)) {
							optionWindow.dismiss();
						} else {
							flag = false;
						}
						return flag;
					}
				});
	}
}
