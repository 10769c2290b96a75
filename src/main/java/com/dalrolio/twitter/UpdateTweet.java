/*
 * Posts a status on a background thread, optionally with an image downloaded from a URL, using the
 * OAuth token and secret stored in shared preferences. doInBackground records the outcome in
 * statusFlag. onPostExecute then runs on the UI thread and reads that flag to show a toast. For
 * any other outcome, it starts PrepareRequestTokenActivity and passes along the message, the flag
 * and the image URL.
 */
package com.dalrolio.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class UpdateTweet extends AsyncTask<Void, Void, Void> {

	/**
	 * Outcome code: 0 means failure or not yet posted, 1 posted, 2 duplicate status, 3 media too
	 * large; set in doInBackground and read in onPostExecute.
	 */
	int				statusFlag	= 0;
	String			message, imageUrl;
	/**
	 * When true, imageUrl is downloaded and attached as media.
	 */
	boolean			flag;
	File			myFile;
	SharedPreferences		prefs;
	Activity			context;

	public UpdateTweet (Activity context, SharedPreferences prefs, String message, boolean flag, String imageUrl) {

		this.message = message;
		this.prefs = prefs;
		this.flag = flag;
		this.context = context;
		this.imageUrl = imageUrl;
	}

	@Override
	protected Void doInBackground(Void... arg0) {

		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setUseSSL(true);
		builder.setOAuthConsumerKey(Constants.CONSUMER_KEY);
		builder.setOAuthConsumerSecret(Constants.CONSUMER_SECRET);
		// Missing keys default to empty strings; the log below records only whether each is
		// non-empty, never the values.
		String token = prefs.getString("oauth_token", "");
		String secret = prefs.getString("oauth_token_secret", "");
		Log.d("UpdateTweet : token && secret", (token.length() > 0) + " && " + (secret.length() > 0));
		AccessToken accessToken = new AccessToken(token, secret);
		Twitter twitter = new TwitterFactory(builder.build()).getInstance();
		twitter.setOAuthAccessToken(accessToken);
		try {
			StatusUpdate statusUpdate = new StatusUpdate(message);
			if (flag) {
				URL url = new URL(imageUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				// The open response stream is handed to twitter4j under the fixed name "name" for
				// upload by updateStatus.
				statusUpdate.setMedia("name", is);
			}
			twitter.updateStatus(statusUpdate);
			statusFlag = 1;
		} catch (TwitterException e) {
			String eCode = e.toString();
			// Both checks run in turn, so text matching both fragments ends with 3; any other
			// TwitterException leaves statusFlag at 0.
			if (eCode.contains(Constants.DuplicateStatus)) {
				statusFlag = 2;
			}
			if (eCode.contains(Constants.LargeImageSize)) {
				statusFlag = 3;
			}
		} catch (Exception e) {
			// Errors such as a malformed URL or a failed download are only logged, leaving
			// statusFlag at 0.
			Log.d("Exception", e.toString());
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		super.onPostExecute(unused);
		if (statusFlag == 1)
			toast("Tweet updated...");
		else if (statusFlag == 2)
			toast("Whoops! You already tweeted that.");
		else if (statusFlag == 3)
			toast("The file you selected is greater than the 3MB limit.");
		else {
			// Reached for statusFlag 0, which re-sends the message and flag, and also the image
			// URL only when flag is set.
			Intent i = new Intent(context, PrepareRequestTokenActivity.class);
			if (flag)
				i.putExtra(Constants.ImageUrl, imageUrl);
			i.putExtra("message", message);
			i.putExtra("flag", flag);
			context.startActivity(i);
		}
	}

	public void toast(String s) {
		Toast.makeText(context, s, Toast.LENGTH_LONG).show();
	}
}
