/*
 * Fetches the deals saved by a user, with optional sorting and filters. Only the filters that are
 * set join the signed pairs, so the signature covers exactly the optional fields present. The
 * reply's "results" is an object whose object-valued entries each map to a MyDealsDto.
 */
package com.dalrolio.bl;

import android.util.Log;

import com.dalrolio.apis.ServerCall;
import com.dalrolio.common.dtos.MyDealsArgsDto;
import com.dalrolio.common.dtos.MyDealsDto;
import com.dalrolio.common.utils.MD5Generator;
import com.dalrolio.common.utils.MyValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDealManager {
    ObjectMapper mapper = new ObjectMapper();

    /**
     * Never returns null. Any failure gives an empty or partly filled list.
     */
    public List<MyDealsDto> getMyDeals(MyDealsArgsDto dealsArgsDto) {
        List<MyDealsDto> dealsDtos = new ArrayList<>();
        List<MyValuePair> pairs = new ArrayList<>();
        // The numeric count and start are signed in string form.
        pairs.add(new MyValuePair("count", String.valueOf(dealsArgsDto.getCount())));
        pairs.add(new MyValuePair("start", String.valueOf(dealsArgsDto.getStart())));
        pairs.add(new MyValuePair("user_id", dealsArgsDto.getUser_id()));
        // Each optional field is signed only when it is non-null.
        if (dealsArgsDto.getSort_option() != null) {
            pairs.add(new MyValuePair("sort_option", dealsArgsDto.getSort_option()));
        }
        if (dealsArgsDto.getBusiness_name() != null) {
            pairs.add(new MyValuePair("business_name", dealsArgsDto.getBusiness_name()));
        }
        if (dealsArgsDto.getCategory() != null) {
            String[] category = dealsArgsDto.getCategory();
            String temp = "";
            // Category entries are joined with no separator, and "0" entries are skipped. For
            // example, {"0","3","7"} signs as "37". If every entry is "0", the empty string is
            // still signed.
            for (int i = 0; i < category.length; i++) {
                if (!category[i].equals("0")) {
                    temp += category[i];
                }
            }
            pairs.add(new MyValuePair("category", temp));
        }
        if (dealsArgsDto.getFav_info() != null) {
            pairs.add(new MyValuePair("fav_info", dealsArgsDto.getFav_info()));
        }
        if (dealsArgsDto.getZipcode() != null) {
            pairs.add(new MyValuePair("zipcode", dealsArgsDto.getZipcode()));
        }
        // The sorted order is business_name, category, count, fav_info, sort_option, start,
        // user_id, zipcode, leaving out any that are absent.
        Collections.sort(pairs, MyValuePair.NameComparator);
        String sig = MD5Generator.getSignature(pairs);
        String requestJson = jsonMaker(dealsArgsDto, sig);
        Log.e("json", requestJson);
        // The reply goes straight to JSON parsing, with no "invalid signature" check as in
        // DealsManager.
        String result = ServerCall.getURL("get_user_deals", requestJson);
        try {
            JSONObject object = new JSONObject(result);
            if (object.getInt("success") == 1) {
                JSONObject dealdata = object.getJSONObject("results");
                Iterator<String> iterator = dealdata.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Entries of "results" that are not JSON objects are skipped.
                    if (dealdata.get(key) instanceof JSONObject) {
                        JSONObject json = (JSONObject) dealdata.get(key);
                        // Each entry is re-serialized and mapped on its own. A mapping error stops
                        // the loop but keeps the deals already added.
                        MyDealsDto dealDto = this.mapper.readValue(json.toString(), MyDealsDto.class);
                        dealsDtos.add(dealDto);
                    }
                }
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
        return dealsDtos;
    }

    /**
     * Writes api_key and sig into the caller's DTO and serializes it. Returns null on failure.
     */
    private String jsonMaker(MyDealsArgsDto dealsArgsDto, String sig) {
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
