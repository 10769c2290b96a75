/*
 * Runs Twitter's OAuth sign-in with twitter4j in two background tasks. onCreate builds a client
 * from the consumer key and secret, and RequestTokenTask fetches a request token whose
 * authorization URL opens in a browser. When the browser returns to OAUTH_CALLBACK_URL,
 * onNewIntent passes the oauth_verifier to AccessTokenTask. That task exchanges it with the same
 * request token, saves the token pair in the default preferences and, on success, starts
 * UpdateTweet with the extras read at creation. It finishes the activity either way, as a failed
 * request token does.
 */
package com.dalrolio.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter sign-in: opens the authorization page for a request token, and when the browser comes
 * back to OAUTH_CALLBACK_URL, stores the access token in the default preferences, posts the
 * "message" extra with UpdateTweet and finishes.
 */
public class PrepareRequestTokenActivity extends Activity {

    Twitter twitter;
    /**
     * Shared across the tasks: the access-token exchange must use the request token that the
     * authorization page was issued for.
     */
    RequestToken requestToken;
    SharedPreferences prefs;
    String message, imageUrl;
    /**
     * message, imageUrl and flag are read once in onCreate and passed to UpdateTweet unchanged.
     */
    boolean flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        message = getIntent().getStringExtra("message");
        flag = getIntent().getBooleanExtra("flag", false);
        imageUrl = getIntent().getStringExtra(Constants.ImageUrl);
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(Constants.CONSUMER_KEY);
        builder.setOAuthConsumerSecret(Constants.CONSUMER_SECRET);
        twitter = new TwitterFactory(builder.build()).getInstance();
        new RequestTokenTask().execute();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        // Only a URI that starts with the callback URL starts the exchange; other data or none is
        // ignored.
        if (uri != null && uri.toString().startsWith(Constants.OAUTH_CALLBACK_URL))
            new AccessTokenTask().execute(uri.getQueryParameter("oauth_verifier"));
    }

    private class RequestTokenTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {
                // A network call, so it runs on the background thread; a null return tells
                // onPostExecute that it failed.
                requestToken = twitter.getOAuthRequestToken(Constants.OAUTH_CALLBACK_URL);
                return requestToken.getAuthorizationURL();
            } catch (TwitterException e) {
                Log.e("PrepareRequestToken", e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String url) {
            if (url == null) {
                finish();
                return;
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    private class AccessTokenTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, params[0]);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("oauth_token", accessToken.getToken());
                editor.putString("oauth_token_secret", accessToken.getTokenSecret());
                // commit() writes to storage at once, which is acceptable on this background
                // thread.
                editor.commit();
                return true;
            } catch (TwitterException e) {
                Log.e("PrepareRequestToken", e.toString());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean stored) {
            if (stored)
                new UpdateTweet(PrepareRequestTokenActivity.this, prefs, message, flag, imageUrl).execute();
            // Finishes whether or not the token was stored; UpdateTweet receives the activity as
            // its context.
            finish();
        }
    }
}
