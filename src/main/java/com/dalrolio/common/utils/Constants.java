package com.dalrolio.common.utils;

import android.content.res.Resources;

import com.dalrolio.common.dtos.UserDto;

public class Constants {

    /** The backend's base address; every ServerCall action is appended to it. */
    public static String SERVER_URL = System.getProperty("dalrolio.server_url", "http://127.0.0.1:8080/");

    public static final String CHECK_CONNECTION = "Please check your internet connection";

    /** Category names by category number; 0 is the "all categories" entry. */
    public static final String[] CATEGORY = { "All Categories", "Food", "Entertainment", "Nightlife",
            "Personal Care", "Retail", "Services", "Travel", "Education" };

    public static Resources AppResources;

    public static UserDto userDto;
}
