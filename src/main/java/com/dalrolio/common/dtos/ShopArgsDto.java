/*
 * Search arguments for a shop listing, held as strings apart from the category array. They are set
 * one at a time through setters, together with api_key and sig.
 */
package com.dalrolio.common.dtos;

public class ShopArgsDto {

    private String business_name;
    private String distance;
    /**
     * The array is stored as passed, not copied, so later changes made by the caller show up here.
     */
    private String[] category;
    /**
     * start and count are strings here, while MyDealsArgsDto keeps them as ints.
     */
    private String start;
    private String count;
    private String user_id;
    /**
     * Text only. Any sorting it asks for happens on the server, not in ShopDto.distanceComparator.
     */
    private String sort_distance;
    private String city;
    private String api_key;
    /**
     * A caller sets sig. Nothing here derives it from the other fields.
     */
    private String sig;

    public String getBusiness_name() {
        return business_name;
    }

    public void setBusiness_name(String business_name) {
        this.business_name = business_name;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String[] getCategory() {
        return category;
    }

    public void setCategory(String[] category) {
        this.category = category;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getSort_distance() {
        return sort_distance;
    }

    public void setSort_distance(String sort_distance) {
        this.sort_distance = sort_distance;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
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
