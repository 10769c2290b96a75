/*
 * Holds the OAuth consumer credentials, callback address and Twitter OAuth endpoints, plus
 * error-message fragments that UpdateTweet matches against exception text, and an intent extra
 * key.
 */
package com.dalrolio.twitter;

public class Constants {	
	public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	public static final String OAUTH_CALLBACK_SCHEME = "x-oauthflow-twitter";
	public static final String OAUTH_CALLBACK_HOST = "callback";
	public static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://" + OAUTH_CALLBACK_HOST;
	public static final String REQUEST_URL = "https://api.twitter.com/oauth/request_token";
	public static final String ACCESS_URL = "https://api.twitter.com/oauth/access_token";
	public static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
	
	/**
	 * UpdateTweet matches these as substrings of a TwitterException's toString() to choose which
	 * toast to show.
	 */
	public static final String LargeImageSize = "message - One or more of the uploaded media is too large";
	public static final String DuplicateStatus = "message - Status is a duplicate";
	
	/**
	 * Intent extra key for passing the image URL to PrepareRequestTokenActivity.
	 */
	public static final String ImageUrl = "imageUrl";
}
