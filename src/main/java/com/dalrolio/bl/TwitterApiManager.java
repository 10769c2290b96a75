/*
 * Links and unlinks a user's Twitter credentials on the server. Both calls sort their parameters
 * with MyValuePair.NameComparator, sign them with MD5Generator.getSignature and send a JSON body
 * with api_key and sig added. They report true only when the reply's success field reads as the
 * integer 1.
 */
package com.dalrolio.bl;

import android.util.Log;

import com.dalrolio.apis.ServerCall;
import com.dalrolio.common.utils.MD5Generator;
import com.dalrolio.common.utils.MyValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterApiManager {

	/**
	 * Sends the token pair through ServerCall.getURL. A bare "invalid signature" reply is turned
	 * away before parsing, and any other reply that is not a JSON object ends in false through the
	 * caught JSONException.
	 */
	public boolean updateTwitter(String token, String secretToken, String id) {

		List<MyValuePair> valuePairs = new ArrayList<MyValuePair>();
		valuePairs.add(new MyValuePair("twitter_token", token));
		valuePairs.add(new MyValuePair("twitter_secret", secretToken));
		valuePairs.add(new MyValuePair("user_id", id));

		Collections.sort(valuePairs, MyValuePair.NameComparator);
		String sig = MD5Generator.getSignature(valuePairs);
		String json = jsonMaker(token, secretToken, id, sig);

		String result = ServerCall.getURL("update_twitter", json);

		if (!result.equals("invalid signature")) {
			JSONObject res;
			try {
				res = new JSONObject(result);
				if (res.getInt("success") == 1) {

					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return false;
	}

	/**
	 * Builds the body with the same three values that were signed, plus api_key and sig; returns
	 * null if a put fails.
	 */
	private String jsonMaker(String token, String secretToken, String id,
			String sig) {
		JSONObject jObj = new JSONObject();
		String json = null;
		try {
			jObj.put("api_key", "API KEY HERE PLZ CHANGE");
			jObj.put("twitter_token", token);
			jObj.put("twitter_secret", secretToken);
			jObj.put("user_id", id);
			jObj.put("sig", sig);
			json = jObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;

	}

	/**
	 * Only user_id is signed here. Unlike updateTwitter, this posts to logout_twitter and catches
	 * the IOException from ServerCall.postURL itself, so network and parse failures both return
	 * false.
	 */
	public boolean removeTwitter(String id) {
		List<MyValuePair> valuePairs = new ArrayList<MyValuePair>();
		valuePairs.add(new MyValuePair("user_id", id));
		Collections.sort(valuePairs, MyValuePair.NameComparator);
		String sig = MD5Generator.getSignature(valuePairs);

		JSONObject jObj = new JSONObject();

		try {
			jObj.put("api_key", "API KEY HERE PLZ CHANGE");
			jObj.put("sig", sig);
			jObj.put("user_id", id);
			String json = jObj.toString();
			Log.e("json", json);

			String result = ServerCall.postURL("logout_twitter", json);
			JSONObject res = new JSONObject(result);
			if (res.getInt("success") == 1) {

				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

}
