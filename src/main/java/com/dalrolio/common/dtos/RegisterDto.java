/*
 * Sign-up request fields set through setters. gender is an int and every other field is a string,
 * with api_key and sig included. No value is checked here.
 */
package com.dalrolio.common.dtos;

public class RegisterDto {

    private String first_name;
    private String last_name;
    /**
     * Stored as given. MyValidator.isValidMobNumber is the format check available to a caller.
     */
    private String cellphone;
    private String email;
    private String password;
    /**
     * No format is enforced here. MyValidator.isValidDOB accepts only a yyyy-MM-dd date that is
     * not in the future.
     */
    private String birth_date;
    private String national_number;
    /**
     * An int that stays 0 until set, whereas UserDto keeps gender as a string.
     */
    private int gender;
    private String country;
    private String api_key;
    private String sig;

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

    public String getCellphone() {
        return cellphone;
    }

    public void setCellphone(String cellphone) {
        this.cellphone = cellphone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getBirth_date() {
        return birth_date;
    }

    public void setBirth_date(String birth_date) {
        this.birth_date = birth_date;
    }

    public String getNational_number() {
        return national_number;
    }

    public void setNational_number(String national_number) {
        this.national_number = national_number;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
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
