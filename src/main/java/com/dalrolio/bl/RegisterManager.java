/*
 * Registers a new user, sending the profile fields and an image. The fields are signed as sorted
 * name/value pairs through MD5Generator, and the JSON is sent with the bitmap via
 * ServerCall.Register. When the mapped reply has success 1, its user id and alias are stored as
 * "uId" and "user_alias" in the "SeeYou" preferences that LoginManager and GCMIntentService also
 * use.
 */
package com.dalrolio.bl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.dalrolio.apis.ServerCall;
import com.dalrolio.common.dtos.RegisterDto;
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

public class RegisterManager {
	ObjectMapper mapper = new ObjectMapper();
    SharedPreferences preferences ;
    Activity activity;
    
	public RegisterManager (Activity activity)
	{
		this.activity = activity ;
	}
	/**
	 * Returns null when the reply cannot be mapped to APIResponse. Otherwise it returns the reply
	 * even when success is not 1.
	 */
	public APIResponse register (RegisterDto registerDto ,Bitmap image ,String mimeType)
	{
		APIResponse apiResponse = null ;
		List<MyValuePair> pairs = new ArrayList<MyValuePair>() ; 
		pairs.add(new MyValuePair("birth_date", registerDto.getBirth_date()));
		pairs.add(new MyValuePair("cellphone", registerDto.getCellphone()));
		pairs.add(new MyValuePair("country", registerDto.getCountry()));
		pairs.add(new MyValuePair("email", registerDto.getEmail()));
		
		pairs.add(new MyValuePair("first_name", registerDto.getFirst_name()));
		// Gender and national_number are turned into strings by concatenating them with an empty
		// string.
		pairs.add(new MyValuePair("gender", ""+registerDto.getGender()));
		pairs.add(new MyValuePair("last_name", registerDto.getLast_name()));
		pairs.add(new MyValuePair("national_number", ""+registerDto.getNational_number()));
		pairs.add(new MyValuePair("password", registerDto.getPassword()));
		
		// The pairs are already in name order (birth_date through password), and sorting keeps the
		// signature order fixed whatever order they were added in.
		Collections.sort(pairs, MyValuePair.NameComparator);
		
		String sig =  MD5Generator.getSignature(pairs);
		
		String Json = jsonMaker(registerDto,sig);
		
		// The JSON body, the bitmap and its MIME type go out in a single request.
		String result = ServerCall.Register("register_user", Json, image, mimeType);

		
		Log.e("result",result);
		try {
			apiResponse = mapper.readValue(result, APIResponse.class);
			// Only a success of exactly 1 stores the new user's id and alias.
			if(apiResponse.getSuccess()==1)
			{
			    preferences = activity.getSharedPreferences("SeeYou", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit(); 
                editor.putString("uId", apiResponse.getUser_id()); 
                editor.putString("user_alias", apiResponse.getAlias()); 
                editor.commit();
			}
			
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return apiResponse;	
	}
	/**
	 * Sets api_key and sig on registerDto and serializes it with Jackson. Returns null on failure.
	 */
	private String jsonMaker (RegisterDto registerDto ,String sig)
	{
		registerDto.setApi_key("API KEY HERE PLZ CHANGE");
		registerDto.setSig(sig);
		try {
			return mapper.writeValueAsString(registerDto);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
			return null ;
		} catch (JsonMappingException e) {
			e.printStackTrace();
			return null ;
		} catch (IOException e) {
			e.printStackTrace();
			return null ;
		}
		
	}
	
}
