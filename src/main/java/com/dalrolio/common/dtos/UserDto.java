/*
 * A user profile read from server JSON, in which unknown keys are ignored. The identity and
 * statistics fields (id, alias, city, active_deals, merchant_count, completed_deals) have getters
 * only. The personal and account-link fields have setters, so they can be changed in place.
 * Constants.userDto holds one instance for the whole app.
 */
package com.dalrolio.common.dtos;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserDto implements Serializable {

    /**
     * No setter, so the id stays whatever deserialization put there.
     */
    private String id;
    private String alias;
    private String first_name;
    private String last_name;
    /**
     * Kept as a string here, while RegisterDto sends gender as an int.
     */
    private String gender;
    private String birth_date;
    private String email;
    private String cellphone;
    private String national_number;
    private String zipcode;
    /**
     * city has only a getter, unlike zipcode just above it.
     */
    private String city;
    /**
     * A string with a setter. This class does not define its format.
     */
    private String image;
    /**
     * active_deals, merchant_count and completed_deals are counts sent as text. A reader parses
     * them and copes with null.
     */
    private String active_deals;
    private String merchant_count;
    private String completed_deals;
    /**
     * fb_auth_token, twitter_auth_token and twitter_auth_secret are plain strings with setters.
     * Nothing here checks them.
     */
    private String fb_auth_token;
    private String twitter_auth_token;
    private String twitter_auth_secret;

    public String getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirth_date() {
        return birth_date;
    }

    public void setBirth_date(String birth_date) {
        this.birth_date = birth_date;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCellphone() {
        return cellphone;
    }

    public void setCellphone(String cellphone) {
        this.cellphone = cellphone;
    }

    public String getNational_number() {
        return national_number;
    }

    public void setNational_number(String national_number) {
        this.national_number = national_number;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getCity() {
        return city;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getActive_deals() {
        return active_deals;
    }

    public String getMerchant_count() {
        return merchant_count;
    }

    public String getCompleted_deals() {
        return completed_deals;
    }

    public String getFb_auth_token() {
        return fb_auth_token;
    }

    public void setFb_auth_token(String fb_auth_token) {
        this.fb_auth_token = fb_auth_token;
    }

    public String getTwitter_auth_token() {
        return twitter_auth_token;
    }

    public void setTwitter_auth_token(String twitter_auth_token) {
        this.twitter_auth_token = twitter_auth_token;
    }

    public String getTwitter_auth_secret() {
        return twitter_auth_secret;
    }

    public void setTwitter_auth_secret(String twitter_auth_secret) {
        this.twitter_auth_secret = twitter_auth_secret;
    }
}
