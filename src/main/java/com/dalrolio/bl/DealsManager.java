/*
 * Fetches a merchant's deals and adds a deal to a user. Both calls sign their request the same
 * way: name/value pairs are sorted by name, MD5Generator turns them into a "sig", and the sig is
 * sent with an api_key in the JSON body through ServerCall. One shared Jackson mapper serializes
 * the request DTOs and maps the replies.
 */
package com.dalrolio.bl;

import android.util.Log;

import com.dalrolio.apis.ServerCall;
import com.dalrolio.common.dtos.DealDtoList;
import com.dalrolio.common.dtos.DealsArgsDto;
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

public class DealsManager {
    /**
     * A single Jackson mapper is shared by both requests and by jsonMaker.
     */
    ObjectMapper mapper = new ObjectMapper();

    /**
     * Returns null when the server rejects the signature, when "success" is not "1", or when
     * parsing fails. Otherwise it returns the mapped deal list.
     */
    public DealDtoList getDeals(DealsArgsDto dealsArgsDto) {
        DealDtoList dealDtoList = null;
        List<MyValuePair> pairs = new ArrayList<>();
        pairs.add(new MyValuePair("count", dealsArgsDto.getCount()));
        pairs.add(new MyValuePair("merchant_id", dealsArgsDto.getMerchant_id()));
        pairs.add(new MyValuePair("option", dealsArgsDto.getOption()));
        pairs.add(new MyValuePair("start", dealsArgsDto.getStart()));
        // Sorting fixes the order the signature covers, so it does not depend on the order the
        // pairs were added. Here the result is count, merchant_id, option, start.
        Collections.sort(pairs, MyValuePair.NameComparator);
        String sig = MD5Generator.getSignature(pairs);
        // jsonMaker also writes api_key and sig into the caller's dealsArgsDto.
        String json = jsonMaker(dealsArgsDto, sig);
        Log.e("json", json);
        String result = ServerCall.getURL("get_deals_merchant", json);
        // A rejected signature comes back as this literal plain-text reply, so it is checked
        // before any JSON parsing.
        if (!result.equals("invalid signature")) {
            try {
                JSONObject object = new JSONObject(result);
                // "success" is compared as the string "1" here, while the other managers read it
                // with getInt.
                if (object.getString("success").equals("1")) {
                    JSONObject listObject = new JSONObject();
                    // The results array is wrapped under "dealsDtos" so Jackson can fill
                    // DealDtoList's list property from a single object.
                    listObject.put("dealsDtos", object.getJSONArray("results"));
                    dealDtoList = this.mapper.readValue(listObject.toString(), DealDtoList.class);
                    Log.e("data", String.valueOf(dealDtoList.getDealsDtos().size()));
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
        } else {
            Log.e("res", result);
        }
        return dealDtoList;
    }

    /**
     * It signs only deal_id and user_id. JSON errors yield null, and any other IOException from
     * the post or from readValue reaches the caller.
     */
    public APIResponse addDealToUser(String deal_id, String user_id) throws IOException {
        APIResponse apiResponse = null;
        List<MyValuePair> pairs = new ArrayList<>();
        pairs.add(new MyValuePair("deal_id", deal_id));
        pairs.add(new MyValuePair("user_id", user_id));
        Collections.sort(pairs, MyValuePair.NameComparator);
        String sig = MD5Generator.getSignature(pairs);
        try {
            JSONObject json = new JSONObject();
            json.put("user_id", user_id);
            json.put("api_key", "API KEY HERE PLZ CHANGE");
            json.put("sig", sig);
            json.put("deal_id", deal_id);
            Log.e("json", json.toString());
            String result = ServerCall.postURL("add_deal_user", json.toString());
            Log.e("result", result);
            // Unlike getDeals, the whole reply is mapped straight into APIResponse, with no check
            // for "invalid signature" first.
            apiResponse = this.mapper.readValue(result, APIResponse.class);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        }
        return apiResponse;
    }

    /**
     * Sets api_key and sig on the DTO and serializes it. Returns null if Jackson fails.
     */
    private String jsonMaker(DealsArgsDto dealsArgsDto, String sig) {
        dealsArgsDto.setApi_key("API KEY HERE PLZ CHANGE");
        dealsArgsDto.setSig(sig);
        try {
            return this.mapper.writeValueAsString(dealsArgsDto);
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
