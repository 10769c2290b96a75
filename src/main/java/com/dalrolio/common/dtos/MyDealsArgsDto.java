/*
 * Arguments for a listing request, combining paging values (count, start) with filters (sort
 * option, business name, categories, favourites, zipcode) and api_key plus sig. It is
 * Serializable, so it can travel in a Bundle.
 */
package com.dalrolio.common.dtos;

import java.io.Serializable;

public class MyDealsArgsDto implements Serializable {

    // no caller sets count, so this default is what every request sends
    private int count = 10;
    /**
     * An int that defaults to 0. Unlike count it has a setter, so it is the value callers change.
     */
    private int start;
    private String user_id;
    private String sort_option;
    private String business_name;
    /**
     * The array is stored as passed, not copied, so later changes to the caller's array show up in
     * this object.
     */
    private String[] category;
    private String fav_info;
    private String zipcode;
    private String api_key;
    /**
     * Set by the caller. Nothing here derives it from the other fields.
     */
    private String sig;

    public int getCount() {
        return count;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getSort_option() {
        return sort_option;
    }

    public void setSort_option(String sort_option) {
        this.sort_option = sort_option;
    }

    public String getBusiness_name() {
        return business_name;
    }

    public void setBusiness_name(String business_name) {
        this.business_name = business_name;
    }

    public String[] getCategory() {
        return category;
    }

    public void setCategory(String[] category) {
        this.category = category;
    }

    public String getFav_info() {
        return fav_info;
    }

    public void setFav_info(String fav_info) {
        this.fav_info = fav_info;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getApi_key() {
        return api_key;
    }

    public void setApi_key(String api_key) {
        this.api_key = api_key;
    }

    public String getSig() {
        return sig;
    }

    public void setSig(String sig) {
        this.sig = sig;
    }
}
