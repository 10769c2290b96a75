/*
 * A read-only deal record filled from server JSON, in which unknown keys are ignored. Every value
 * is a string, including counts, times and the per-weekday values, so callers parse whatever they
 * need. With no setters and no constructor, the fields are set only by deserialization or
 * reflection. Being Serializable, a deal can be put into a Bundle or an Intent as an extra.
 */
package com.dalrolio.common.dtos;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DealsDto implements Serializable {

    /**
     * id is text like every field here, so ids are compared with equals.
     */
    private String id;
    private String deal_name;
    private String deal_type;
    private String spot_deal;
    private String product_buy;
    /**
     * buy_quantity, left_to_win, times_won and claimed are numbers sent as text. A reader must
     * parse them and cope with null or non-numeric values.
     */
    private String buy_quantity;
    private String left_to_win;
    private String times_won;
    private String claimed;
    private String display_string;
    private String display_string_es;
    /**
     * start_time, end_time and end_date stay unparsed strings, and no format is fixed here.
     */
    private String start_time;
    private String end_time;
    private String end_date;
    private String fine_print;
    /**
     * One value for each weekday from monday to sunday. Each is read as a string, and this class
     * gives it no meaning.
     */
    private String monday;
    private String tuesday;
    private String wednesday;
    private String thursday;
    private String friday;
    private String saturday;
    private String sunday;
    private String image;
    /**
     * verbage_fields and verbage_fields_es form a pair, just as display_string and
     * display_string_es do.
     */
    private String verbage_fields;
    private String verbage_fields_es;

    public String getId() {
        return id;
    }

    public String getDeal_name() {
        return deal_name;
    }

    public String getDeal_type() {
        return deal_type;
    }

    public String getSpot_deal() {
        return spot_deal;
    }

    public String getProduct_buy() {
        return product_buy;
    }

    public String getBuy_quantity() {
        return buy_quantity;
    }

    public String getLeft_to_win() {
        return left_to_win;
    }

    public String getTimes_won() {
        return times_won;
    }

    public String getClaimed() {
        return claimed;
    }

    public String getDisplay_string() {
        return display_string;
    }

    public String getDisplay_string_es() {
        return display_string_es;
    }

    public String getStart_time() {
        return start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public String getEnd_date() {
        return end_date;
    }

    public String getFine_print() {
        return fine_print;
    }

    public String getMonday() {
        return monday;
    }

    public String getTuesday() {
        return tuesday;
    }

    public String getWednesday() {
        return wednesday;
    }

    public String getThursday() {
        return thursday;
    }

    public String getFriday() {
        return friday;
    }

    public String getSaturday() {
        return saturday;
    }

    public String getSunday() {
        return sunday;
    }

    public String getImage() {
        return image;
    }

    public String getVerbage_fields() {
        return verbage_fields;
    }

    public String getVerbage_fields_es() {
        return verbage_fields_es;
    }
}
