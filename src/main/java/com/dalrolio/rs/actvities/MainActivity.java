/*
 * Acts as the splash screen: it publishes the app resources, starts zoom animations on seven
 * images, then chooses the next screen. With no stored user name it opens LoginActivity after 1800
 * ms through a Timer. Otherwise it logs in with the stored phone and password through CheckTask,
 * opening TabActivity on success and LoginActivity on a failure response. The Timer is shared with
 * onBackPressed, which cancels a pending launch.
 */
package com.dalrolio.rs.actvities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.dalrolio.R;
import com.dalrolio.bl.LoginManager;
import com.dalrolio.common.dtos.LoginDto;
import com.dalrolio.common.utils.APIResponse;
import com.dalrolio.common.utils.Constants;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends SherlockActivity {

	ImageView img1, img2, img3, img4, img5, img6, img7;
	SharedPreferences preferences;
	Timer timer;
	ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Stored in a static field for code that needs resources without a Context, so it is set
		// first, before anything else runs.
		Constants.AppResources=getResources();
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		img1 = (ImageView) findViewById(R.id.iv_img1);
		img2 = (ImageView) findViewById(R.id.iv_img2);
		img3 = (ImageView) findViewById(R.id.iv_img3);
		img4 = (ImageView) findViewById(R.id.iv_img4);
		img5 = (ImageView) findViewById(R.id.iv_img5);
		img6 = (ImageView) findViewById(R.id.iv_img6);
		img7 = (ImageView) findViewById(R.id.iv_img7);

		// Each image gets its own animation resource.
		Animation zoomin1 = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
		Animation zoomin2 = AnimationUtils
				.loadAnimation(this, R.anim.zoom_in_2);
		Animation zoomin3 = AnimationUtils
				.loadAnimation(this, R.anim.zoom_in_3);
		Animation zoomin4 = AnimationUtils
				.loadAnimation(this, R.anim.zoom_in_4);
		Animation zoomin5 = AnimationUtils
				.loadAnimation(this, R.anim.zoom_in_5);
		Animation zoomin6 = AnimationUtils
				.loadAnimation(this, R.anim.zoom_in_6);
		Animation zoomin7 = AnimationUtils
				.loadAnimation(this, R.anim.zoom_in_7);

		img1.setAnimation(zoomin1);
		img2.setAnimation(zoomin2);
		img3.setAnimation(zoomin3);
		img4.setAnimation(zoomin4);
		img5.setAnimation(zoomin5);
		img6.setAnimation(zoomin6);
		img7.setAnimation(zoomin7);

		timer = new Timer();
		// Runs on the Timer's own thread. It cancels the timer after starting LoginActivity, so it
		// fires once.
		TimerTask task = new TimerTask() {

			@Override
			public void run() {

				Intent intent = new Intent(getApplicationContext(),
						LoginActivity.class);
				startActivity(intent);
				timer.cancel();
			}
		};

		preferences = getSharedPreferences("SeeYou", MODE_PRIVATE);
		// A missing or empty "uName" selects the delayed login screen; for example, on a first run
		// the default "" matches and LoginActivity opens after 1800 ms.
		if (preferences.getString("uName", "").equals("")) {

			timer.schedule(task, 1800);
		} else {
			// Nothing was scheduled on this path. Cancelling here still leaves the later cancel
			// and purge in onBackPressed harmless.
			timer.cancel();
			String phone = preferences.getString("uName", "");
			String passowrd = preferences.getString("pWord", "");
			// Phone first, then password, matching params[0] and params[1] in CheckTask.
			new CheckTask().execute(phone, passowrd);

		}

	}


	@Override
	public void onBackPressed() {
		// Pressing Back within the 1800 ms delay cancels the pending LoginActivity launch before
		// this screen closes.
		timer.cancel();
		timer.purge();
		finish();
	}

	/**
	 * Returns null on IOException, which onPostExecute reports as a connection problem while the
	 * splash stays on screen.
	 */
	private class CheckTask extends AsyncTask<String, Void, APIResponse> {

		@Override
		protected APIResponse doInBackground(String... params) {
			String phone = params[0];
			String password = params[1];
			LoginDto loginDto = new LoginDto();
			loginDto.setPassword(password);
			loginDto.setPhone(phone);
			LoginManager loginManager = new LoginManager(MainActivity.this);
			APIResponse response;
			try {
				response = loginManager.login(loginDto);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return response;

		}

		@Override
		protected void onPostExecute(APIResponse response) {
			if (response != null) {

				// A success of 0 means the stored credentials were rejected, so the user is sent
				// to log in again.
				if (response.getSuccess() == 0) {
					Intent intent = new Intent(getApplicationContext(),
							LoginActivity.class);
					startActivity(intent);
				} else {
					// The stored credentials are read again from preferences and passed to
					// TabActivity as extras.
					Bundle bundle = new Bundle();
					bundle.putString("uName",
							preferences.getString("uName", ""));
					bundle.putString("pWprd",
							preferences.getString("pWord", ""));
					Intent intent = new Intent(getApplicationContext(),
							TabActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			} else {
				Toast.makeText(getApplicationContext(),
						Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
