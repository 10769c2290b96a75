/*
 * Handles account calls: login lookup, password change and reset, profile edits with an image, and
 * device token registration. Each request signs its parameters through MD5Generator.getSignature,
 * adds api_key and sig to a JSON body and sends it through ServerCall. The shared Jackson mapper
 * reads the UserDto and APIResponse replies. getUser also stores the parsed user in
 * Constants.userDto. The methods that return a value give null when the reply cannot be parsed.
 */
package com.dalrolio.bl;

import android.graphics.Bitmap;
import android.util.Log;

import com.dalrolio.apis.ServerCall;
import com.dalrolio.common.dtos.LoginDto;
import com.dalrolio.common.dtos.UserDto;
import com.dalrolio.common.utils.APIResponse;
import com.dalrolio.common.utils.Constants;
import com.dalrolio.common.utils.MD5Generator;
import com.dalrolio.common.utils.MyValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {

	ObjectMapper mapper = new ObjectMapper();

	/**
	 * Signs phone and password, posts to get_user_info and maps the results object to a UserDto.
	 * Returns null when results is missing or not an object, or when mapping fails.
	 */
	public UserDto getUser(LoginDto user) throws IOException {

		List<MyValuePair> valuePairs = new ArrayList<MyValuePair>();

		valuePairs.add(new MyValuePair("password", user.getPassword()));
		valuePairs.add(new MyValuePair("phone", user.getPhone()));
		Collections.sort(valuePairs, MyValuePair.NameComparator);
		String sig = MD5Generator.getSignature(valuePairs);
		String json = jsonMaker(user, sig);

		String result = ServerCall.postURL("get_user_info", json);

		UserDto userDto = null;
		APIResponse responseObject = getResponse(result);

		// If success or comment is missing, the exception also skips the results setter, so
		// results keeps the value getResponse set.
		try {
			JSONObject jObj = new JSONObject(result);
			responseObject.setSuccess(jObj.getInt("success"));
			responseObject.setComment(jObj.getString("comment"));
			responseObject.setResults(jObj.getJSONObject("results").toString());
		} catch (JSONException e) {
		}

		if (responseObject.getResults() != null) {
			try {
				userDto = mapper.readValue(responseObject.getResults(),
						UserDto.class);
				// Caching the user in Constants.userDto makes it available to other code without
				// another request.
				Constants.userDto = userDto;
				return userDto;
			} catch (JsonParseException e) {
				e.printStackTrace();
				Log.e("err", e.getMessage());
			} catch (JsonMappingException e) {
				e.printStackTrace();
				Log.e("err", e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("err", e.getMessage());
			}
		}

		return null;
	}

	/**
	 * Returns the reply mapped to APIResponse, or null when the server answers "invalid signature"
	 * or the request or reply cannot be processed.
	 */
	public APIResponse changePassword(String oldPassWord, String newPassWord,
			String id) {

		List<MyValuePair> valuePairs = new ArrayList<MyValuePair>();
		valuePairs.add(new MyValuePair("new_password", newPassWord));
		valuePairs.add(new MyValuePair("old_password", oldPassWord));
		valuePairs.add(new MyValuePair("user_id", id));
		Collections.sort(valuePairs, MyValuePair.NameComparator);
		String sig = MD5Generator.getSignature(valuePairs);

		JSONObject pWordObject = new JSONObject();
		try {
			pWordObject.put("api_key", "API KEY HERE PLZ CHANGE");
			pWordObject.put("new_password", newPassWord);
			pWordObject.put("old_password", oldPassWord);
			pWordObject.put("user_id", id);
			pWordObject.put("sig", sig);
			String requestJson = pWordObject.toString();
			String result = ServerCall.postURL("edit_user_password",
					requestJson);
			Log.e("res", result);
			if (!result.equals("invalid signature"))
				return mapper.readValue(result, APIResponse.class);
		} catch (JSONException e) {
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public APIResponse editUser(UserDto usr, Bitmap bitmap, String mimeType) {

		// This signature input is not sorted. It holds a "fields" pair with an empty value, then
		// one unnamed pair for each non-null profile value in the order birth_date, last_name,
		// gender, first_name, email, cellphone, national_number and zipcode, and last user_id.
		List<MyValuePair> valuePairs = new ArrayList<MyValuePair>();
		valuePairs.add(new MyValuePair("fields", ""));
		if (usr.getBirth_date() != null)
			valuePairs.add(new MyValuePair("", usr.getBirth_date()));
		if (usr.getLast_name() != null) 
			valuePairs.add(new MyValuePair("", usr.getLast_name()));
		
		if (usr.getGender() != null) 
			valuePairs.add(new MyValuePair("", usr.getGender()));
		
		if (usr.getFirst_name() != null) 
			valuePairs.add(new MyValuePair("", usr.getFirst_name()));
		
		if (usr.getEmail() != null)
			valuePairs.add(new MyValuePair("", usr.getEmail()));
		
		if (usr.getCellphone() != null)
			valuePairs.add(new MyValuePair("", usr.getCellphone()));
		
		if (usr.getNational_number() != null) 
			valuePairs.add(new MyValuePair("", usr.getNational_number()));
		
		if (usr.getZipcode() != null) 
			valuePairs.add(new MyValuePair("", usr.getZipcode()));
		
		valuePairs.add(new MyValuePair("user_id", usr.getId()));
		String signature = MD5Generator.getSignature(valuePairs);

		String jsonObj = jsonMaker(usr, signature, usr.getId());
		Log.e("json", jsonObj);
		APIResponse result = null;
		// Sends the JSON together with the bitmap and its mime type through ServerCall.Register,
		// and maps the reply unless it is "invalid signature".
		String res = ServerCall.Register("edit_user_information", jsonObj, bitmap,
				mimeType);

		if (!res.equals("invalid signature")) {
			try {
				result = new ObjectMapper().readValue(res, APIResponse.class);
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Writes api_key and sig into the caller's LoginDto before serializing it; returns null if
	 * Jackson fails.
	 */
	private String jsonMaker(LoginDto user, String sig) {

		user.setApi_key("API KEY HERE PLZ CHANGE");

		user.setSig(sig);
		try {
			return mapper.writeValueAsString(user);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Puts only non-null profile values into a nested fields object, placed beside api_key, sig
	 * and user_id. If a put fails, the JSON built so far is still returned.
	 */
	private String jsonMaker(UserDto user, String sig, String id) {
		JSONObject fieldsObject = new JSONObject();

		JSONObject jObj = new JSONObject();
		try {

			if (user.getBirth_date() != null)
				fieldsObject.put("birth_date", user.getBirth_date());

			if (user.getCellphone() != null)
				fieldsObject.put("cellphone", user.getCellphone());

			if (user.getEmail() != null)
				fieldsObject.put("email", user.getEmail());

			if (user.getFirst_name() != null)
				fieldsObject.put("first_name", user.getFirst_name());

			if (user.getGender() != null)
				fieldsObject.put("gender", user.getGender());

			if (user.getLast_name() != null)
				fieldsObject.put("last_name", user.getLast_name());

			if (user.getNational_number() != null)
				fieldsObject
						.put("national_number", user.getNational_number());

			if (user.getZipcode() != null)
				fieldsObject.put("zipcode", user.getZipcode());

			jObj.put("api_key", "API KEY HERE PLZ CHANGE");
			jObj.put("sig", sig);
			jObj.put("fields", fieldsObject);

			jObj.put("user_id", id);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jObj.toString();

	}

	/**
	 * Fills an APIResponse step by step, and a missing or mistyped key stops it at that step. For
	 * example, a reply with no results key keeps results null while success and comment are set.
	 */
	private APIResponse getResponse(String result) {
		APIResponse response = new APIResponse();
		JSONObject jObj;
		try {
			jObj = new JSONObject(result);
			response.setSuccess(jObj.getInt("success"));
			response.setComment(jObj.getString("comment"));
			response.setResults(jObj.getJSONObject("results").toString());
		} catch (JSONException e) {
		}
		return response;
	}

	/**
	 * Returns the server's sent_to value, or null when the reply lacks it or is not JSON. Only one
	 * pair is signed, so no sorting is done.
	 */
	public String forgotPWord(String phone) throws IOException {
		List<MyValuePair> valuePairs = new ArrayList<MyValuePair>();
		valuePairs.add(new MyValuePair("phone", phone));
		String sig = MD5Generator.getSignature(valuePairs);

		JSONObject jObj = new JSONObject();
		String sentTo = null;
		try {
			jObj.put("api_key", "API KEY HERE PLZ CHANGE");
			jObj.put("phone", phone);
			jObj.put("sig", sig);

			String json = jObj.toString();
			Log.e("json", json);
			String result = ServerCall.postURL("reset_password", json);
			Log.e("sent_to", result);

			JSONObject responseObject = new JSONObject(result);
			sentTo = responseObject.getString("sent_to");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sentTo;
	}

	/**
	 * The action argument is the endpoint name, so the same signed user_id and token body can be
	 * posted to different endpoints. The reply is only logged.
	 */
	public void pushNotification(String action, String userID, String tokenID)
			throws IOException {

		List<MyValuePair> valuePairs = new ArrayList<MyValuePair>();
		valuePairs.add(new MyValuePair("user_id", userID));
		valuePairs.add(new MyValuePair("token", tokenID));

		Collections.sort(valuePairs, MyValuePair.NameComparator);
		String sig = MD5Generator.getSignature(valuePairs);

		JSONObject jObj = new JSONObject();
		try {
			jObj.put("api_key", "API KEY HERE PLZ CHANGE");
			jObj.put("user_id", userID);
			jObj.put("token", tokenID);
			jObj.put("sig", sig);
			String json = jObj.toString();
			Log.e("json", json);
			String result = ServerCall.postURL(action, json);
			Log.e("json", result);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
