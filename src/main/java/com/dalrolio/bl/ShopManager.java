/*
 * Builds signed requests for merchant search and for adding or removing a user's favorite shops
 * and notifications, sends them through ServerCall and turns the replies into results. Each public
 * method follows the same order. It collects the request parameters as MyValuePair entries, sorts
 * them with MyValuePair.NameComparator and passes them to MD5Generator.getSignature. It then sends
 * a JSON body that carries the same values plus api_key and sig. getShops serializes the
 * ShopArgsDto itself through jsonMaker and the shared Jackson mapper, while the other methods
 * build a JSONObject by hand.
 */
package com.dalrolio.bl;

import android.util.Log;

import com.dalrolio.apis.ServerCall;
import com.dalrolio.common.dtos.ShopArgsDto;
import com.dalrolio.common.dtos.ShopDtoList;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopManager {

	/**
	 * Shared Jackson mapper, used both to write the search request in jsonMaker and to read the
	 * merchant list out of the reply.
	 */
	ObjectMapper mapper = new ObjectMapper();

	/**
	 * Returns the parsed merchant list, or null when the request cannot be built, the reply's
	 * success is not "1", or any JSON step fails. Only the non-null fields of shopDto take part in
	 * the signature.
	 */
	public ShopDtoList getShops(ShopArgsDto shopDto) {

		ShopDtoList shopDtoList = null;
		List<MyValuePair> valuePairs = new ArrayList<MyValuePair>();
		if (shopDto.getBusiness_name() != null) {
			valuePairs.add(new MyValuePair("business_name", shopDto
					.getBusiness_name()));
		}

		if (shopDto.getDistance() != null) {
			valuePairs.add(new MyValuePair("distance", shopDto.getDistance()
					+ ""));
		}

		if (shopDto.getCategory() != null && shopDto.getCategory().length > 0) {

			// Joins every category entry except "0" with no separator. For example {"0", "3", "5"}
			// gives "35", and an array holding only "0" still adds a category pair with an empty
			// value.
			String cat = "";
			String[] catArray = shopDto.getCategory();
			for (int i = 0; i < catArray.length; i++) {
				if (!catArray[i].equals("0"))
					cat += catArray[i];
			}
			valuePairs.add(new MyValuePair("category", cat));
		}

		if (shopDto.getStart() != null) {
			valuePairs.add(new MyValuePair("start", shopDto.getStart() + ""));
		}
		if (shopDto.getCount() != null) {
			valuePairs.add(new MyValuePair("count", shopDto.getCount() + ""));
		}
		if (shopDto.getUser_id() != null) {
			valuePairs.add(new MyValuePair("user_id", shopDto.getUser_id() + ""));
		}
		if (shopDto.getSort_distance() != null) {
			valuePairs.add(new MyValuePair("sort_distance", shopDto.getSort_distance()
			  				+ ""));
		}
		if (shopDto.getCity() != null) {
			valuePairs.add(new MyValuePair("city", shopDto.getCity() + ""));
		}
		// Sorting before signing gives the signature input one fixed order, whatever order the
		// fields were added in above.
		Collections.sort(valuePairs, MyValuePair.NameComparator);
		String sig = MD5Generator.getSignature(valuePairs);
		// jsonMaker writes api_key and sig into shopDto itself, so the caller's object is changed
		// by this call.
		String json = jsonMaker(shopDto, sig);
		Log.e("json", json);
		if (json != null) {
			String result = ServerCall.getURL("search_merchant_zipcode", json);
			try {
				JSONObject res = new JSONObject(result);
				if(res.getString("success").equals("1"))
				{
					JSONArray ja = res.getJSONArray("results"); 
					// The results array is wrapped as {"shopDtos": [...]} so the mapper can read
					// it into ShopDtoList through its shopDtos property.
					JSONObject obj = new JSONObject();
					obj.put("shopDtos", ja);
					String shopJson = obj.toString();
					shopDtoList = mapper.readValue(shopJson, ShopDtoList.class);
					Log.e("done", "data");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return shopDtoList;
	}

	/**
	 * Returns the id the server gives the new favorite, or null when success is not "1" or the
	 * reply is not valid JSON. An IOException from ServerCall.postURL passes to the caller.
	 */
	public String addShopToFvrte(String userID, String merchantID)
			throws IOException {

		List<MyValuePair> valuePairs = new ArrayList<MyValuePair>();
		// The signature covers only user_id and merchant_id; api_key and sig are added to the body
		// afterwards and are not part of the signed pairs.
		valuePairs.add(new MyValuePair("user_id", userID));
		valuePairs.add(new MyValuePair("merchant_id", merchantID));
		Collections.sort(valuePairs, MyValuePair.NameComparator);
		String sig = MD5Generator.getSignature(valuePairs);

		JSONObject jObj = new JSONObject();
		try {
			jObj.put("user_id", userID);
			jObj.put("merchant_id", merchantID);
			jObj.put("api_key", "API KEY HERE PLZ CHANGE");
			jObj.put("sig", sig);
			String json = jObj.toString();
			Log.e("json", json);

			String result = ServerCall.postURL("add_user_favorite", json);
			Log.e("result", result);

			JSONObject res = new JSONObject(result);
			if (res.getString("success").equals("1")) {
				return res.getString("id");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns null when the server reports success and "234" in every other case, so callers must
	 * treat a null result as success, the opposite of addShopToFvrte.
	 */
	public String removeShop(String userID, String merchantID)
			throws IOException {

		List<MyValuePair> valuePairs = new ArrayList<MyValuePair>();
		valuePairs.add(new MyValuePair("user_id", userID));
		valuePairs.add(new MyValuePair("merchant_id", merchantID));
		Collections.sort(valuePairs, MyValuePair.NameComparator);
		String sig = MD5Generator.getSignature(valuePairs);

		JSONObject jObj = new JSONObject();
		try {
			jObj.put("user_id", userID);
			jObj.put("merchant_id", merchantID);
			jObj.put("api_key", "API KEY HERE PLZ CHANGE");
			jObj.put("sig", sig);
			String json = jObj.toString();
			Log.e("json", json);

			String result = ServerCall.postURL("remove_user_favorite",
					json);
			Log.e("result", result);

			JSONObject res = new JSONObject(result);
			if (res.getString("success").equals("1")) {
				return null;

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "234";
	}

	/**
	 * Same request shape as addShopToFvrte, posted to add_user_notification. Returns the new id on
	 * success, or null otherwise.
	 */
	public String AddToNotification(String userID, String merchantID)
			throws IOException {
		List<MyValuePair> valuePairs = new ArrayList<MyValuePair>();
		valuePairs.add(new MyValuePair("user_id", userID));
		valuePairs.add(new MyValuePair("merchant_id", merchantID));
		Collections.sort(valuePairs, MyValuePair.NameComparator);
		String sig = MD5Generator.getSignature(valuePairs);

		JSONObject jObj = new JSONObject();
		try {
			jObj.put("user_id", userID);
			jObj.put("merchant_id", merchantID);
			jObj.put("api_key", "API KEY HERE PLZ CHANGE");
			jObj.put("sig", sig);
			String json = jObj.toString();
			Log.e("json", json);
			String result = ServerCall.postURL("add_user_notification",
					json);
			Log.e("res", result);

			JSONObject res = new JSONObject(result);
			if (res.getString("success").equals("1")) {
				return res.getString("id");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns null on success and an empty string otherwise: the same inverted contract as
	 * removeShop, but with a different failure value.
	 */
	public String removeNotification(String userID, String merchantID)
			throws IOException {

		List<MyValuePair> valuePairs = new ArrayList<MyValuePair>();
		valuePairs.add(new MyValuePair("user_id", userID));
		valuePairs.add(new MyValuePair("merchant_id", merchantID));
		Collections.sort(valuePairs, MyValuePair.NameComparator);
		String sig = MD5Generator.getSignature(valuePairs);

		JSONObject jObj = new JSONObject();
		try {
			jObj.put("user_id", userID);
			jObj.put("merchant_id", merchantID);
			jObj.put("api_key", "API KEY HERE PLZ CHANGE");
			jObj.put("sig", sig);
			String json = jObj.toString();
			String result = ServerCall.postURL(
					"remove_user_notification", json);
			Log.e("res", result);

			JSONObject res = new JSONObject(result);
			if (res.getString("success").equals("1")) {
				return null;

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Stores api_key and sig on shopDto and serializes the whole object with the shared mapper. It
	 * returns null if serialization fails, and getShops then skips the server call.
	 */
	private String jsonMaker(ShopArgsDto shopDto, String sig) {

		shopDto.setApi_key("API KEY HERE PLZ CHANGE");
		shopDto.setSig(sig);
		try {
			return mapper.writeValueAsString(shopDto);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
