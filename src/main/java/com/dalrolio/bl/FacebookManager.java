/*
 * Saves a user's Facebook token on the server and logs it out again. Each call signs its fields
 * (sorted pairs passed to MD5Generator) and posts JSON with api_key and sig. Each returns true
 * only when the reply's integer "success" equals 1. Network or JSON failures give false.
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

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager {
    ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Signs facebook_expiration, facebook_token and user_id, in that sorted order. The same three
     * values go into the body.
     */
    public boolean pushFBTocken(String token, String expiration, String user_id) {
        String json = null;
        List<MyValuePair> pairs = new ArrayList<>();
        boolean response = false;
        pairs.add(new MyValuePair("facebook_token", token));
        pairs.add(new MyValuePair("facebook_expiration", expiration));
        pairs.add(new MyValuePair("user_id", user_id));
        Collections.sort(pairs, MyValuePair.NameComparator);
        String sig = MD5Generator.getSignature(pairs);
        String jsonData = jsonMaker(token, expiration, user_id, sig);
        try {
            json = ServerCall.postURL("update_facebook", jsonData);
        } catch (IOException e) {
            e.printStackTrace();
            // A network failure returns false before the reply is parsed.
            return response;
        }
        try {
            // A body that is not JSON, or that has no "success", throws JSONException, which is
            // caught and leaves the result false.
            if (new JSONObject(json).getInt("success") == 1) {
                response = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Only user_id is signed, and the body carries api_key, sig and user_id.
     */
    public boolean RemoveFbTocken(String user_id) {
        String jsonData = null;
        List<MyValuePair> pairs = new ArrayList<>();
        boolean response = false;
        pairs.add(new MyValuePair("user_id", user_id));
        Collections.sort(pairs, MyValuePair.NameComparator);
        String sig = MD5Generator.getSignature(pairs);
        JSONObject json = new JSONObject();
        try {
            json.put("api_key", "API KEY HERE PLZ CHANGE");
            json.put("sig", sig);
            json.put("user_id", user_id);
            jsonData = json.toString();
            Log.e("json", jsonData);
            String result = ServerCall.postURL("logout_facebook", jsonData);
            if (new JSONObject(result).getInt("success") == 1) {
                response = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Builds the update body from the same values that were signed, plus api_key and sig. Returns
     * null on JSONException.
     */
    private String jsonMaker(String token, String expiration, String user_id, String sig) {
        JSONObject object = new JSONObject();
        try {
            object.put("api_key", "API KEY HERE PLZ CHANGE");
            object.put("facebook_token", token);
            object.put("facebook_expiration", expiration);
            object.put("user_id", user_id);
            object.put("sig", sig);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
