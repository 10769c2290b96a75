/*
 * Login request fields, set as strings through setters. api_key and sig travel with the phone and
 * password, and nothing here computes sig.
 */
package com.dalrolio.common.dtos;

public class LoginDto {

    private String phone;
    /**
     * Kept exactly as set. This class does not transform it.
     */
    private String password;
    private String api_key;
    private String sig;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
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
