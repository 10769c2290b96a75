/*
 * Logs a user in by phone and password. The signed request is posted to "login", and the reply is
 * copied field by field into an APIResponse. When results are present, they are mapped to a
 * UserDto, and the raw JSON, the user id and the alias are saved in the "SeeYou" preferences.
 * GCMIntentService later reads "uId" from there. The Activity given to the constructor is needed
 * to reach those preferences.
 */
package com.dalrolio.bl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalrolio.apis.ServerCall;
import com.dalrolio.common.dtos.LoginDto;
import com.dalrolio.common.dtos.UserDto;
import com.dalrolio.common.utils.APIResponse;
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

public class LoginManager {
    ObjectMapper mapper = new ObjectMapper();
    SharedPreferences preferences;
    Activity activity;

    public LoginManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Always returns a non-null APIResponse. Its results stay null when the signature is rejected
     * or the reply lacks a field.
     */
    public APIResponse login(LoginDto loginDto) throws IOException {
        List<MyValuePair> pairs = new ArrayList<>();
        pairs.add(new MyValuePair("password", loginDto.getPassword()));
        pairs.add(new MyValuePair("phone", loginDto.getPhone()));
        // The signed pairs sort to password, phone.
        Collections.sort(pairs, MyValuePair.NameComparator);
        String sig = MD5Generator.getSignature(pairs);
        String json = jsonMaker(loginDto, sig);
        String result = ServerCall.postURL("login", json);
        Log.e("result", result);
        APIResponse apiResponse = new APIResponse();
        if (!result.equals("invalid signature")) {
            try {
                JSONObject object = new JSONObject(result);
                // The fields are read in order, and results comes last. A missing "success" or
                // "comment" therefore leaves results null, and no preferences are written.
                apiResponse.setSuccess(object.getInt("success"));
                apiResponse.setComment(object.getString("comment"));
                apiResponse.setResults(object.getJSONObject("results").toString());
            } catch (JSONException e) {
            }
        }
        // Preferences are written only when all three reply fields were parsed.
        if (apiResponse.getResults() != null) {
            try {
                UserDto userDto = this.mapper.readValue(apiResponse.getResults(), UserDto.class);
                this.preferences = this.activity.getSharedPreferences("SeeYou", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = this.preferences.edit();
                // The full results JSON is stored as "userDetails" alongside the id and alias
                // extracted from it.
                editor.putString("userDetails", apiResponse.getResults());
                editor.putString("uId", userDto.getId());
                editor.putString("user_alias", userDto.getAlias());
                // commit writes synchronously, so "uId" is in place before login returns.
                editor.commit();
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return apiResponse;
    }

    /**
     * This is public, and it mutates loginDto by setting api_key and sig before serializing.
     * Returns null on failure.
     */
    public String jsonMaker(LoginDto loginDto, String sig) {
        loginDto.setApi_key("API KEY HERE PLZ CHANGE");
        loginDto.setSig(sig);
        try {
            return this.mapper.writeValueAsString(loginDto);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
            return null;
        } catch (JsonMappingException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
