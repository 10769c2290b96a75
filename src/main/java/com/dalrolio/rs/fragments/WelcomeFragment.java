/*
 * Welcome screen that sets up a paged view with a circle indicator and then shows the signed-in
 * user's name. onCreateView loads the preferences, and onActivityCreated then reads the stored
 * user JSON from them. It parses that JSON into a UserDto with Jackson, publishes it through
 * Constants.userDto and writes the name into the text view.
 */
package com.dalrolio.rs.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrolio.R;
import com.dalrolio.common.dtos.UserDto;
import com.dalrolio.common.utils.Constants;
import com.dalrolio.customviews.CirclePageIndicator;
import com.dalrolio.rs.actvities.TabActivity;
import com.dalrolio.rs.adapters.ViewPageAdapter;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class WelcomeFragment extends Fragment {

	TextView tvName;
	SharedPreferences preferences;
	ObjectMapper mapper;

	ViewPageAdapter mAdapter;
	ViewPager mPager;
	CirclePageIndicator mIndicator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_welcome_layout, null);

		View absView = LayoutInflater.from(getActivity()).inflate(
				R.layout.abs_layout, null);
		TabActivity.actionBar.setCustomView(absView);

		tvName = (TextView) view.findViewById(R.id.tv_welcome_name);

		mPager = (ViewPager) view.findViewById(R.id.myViewPager);
		mIndicator = (CirclePageIndicator) view
				.findViewById(R.id.circlePageIndicator1);
		mAdapter = new ViewPageAdapter(getActivity());

		mPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mPager);

		preferences = getActivity().getSharedPreferences("SeeYou",
				getActivity().MODE_PRIVATE);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mapper = new ObjectMapper();
		// A missing key gives an empty string, which makes readValue throw, as malformed JSON
		// does. Each exception is only printed, so the name text keeps its layout value and
		// Constants.userDto keeps its previous value.
		String jSonString = preferences.getString("userDetails", "");
		try {
			UserDto userDto = mapper.readValue(jSonString, UserDto.class);
			String fname = userDto.getFirst_name();
			String lName = userDto.getLast_name();
			Constants.userDto = userDto;
			// A null last name shows the first name alone; for first name F and last name L the
			// text is "F L".
			tvName.setText(lName != null?(fname + " " + lName):fname);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
