/*
 * Holds the arguments of a deals request as plain strings, set one at a time through setters. Even
 * count and start are text, so the caller formats the numbers itself.
 */
package com.dalrolio.common.dtos;

public class DealsArgsDto {

    private String count;
    private String start;
    private String merchant_id;
    private String option;
    private String api_key;
    /**
     * A caller sets sig. Nothing here derives it from the other fields.
     */
    private String sig;

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getMerchant_id() {
        return merchant_id;
    }

    public void setMerchant_id(String merchant_id) {
        this.merchant_id = merchant_id;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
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
