/*
 * A shop record read from server JSON, in which unknown keys are ignored. It also carries the
 * distance ordering that MyDealsDto reuses through distanceOf. Only distance, fav_id and
 * notification_id have setters, so these are the only fields code can change after loading. All
 * values are strings.
 */
package com.dalrolio.common.dtos;

import java.io.Serializable;
import java.util.Comparator;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ShopDto implements Serializable {

    private String id;
    private String merchant_id;
    private String business_name;
    private String phone_number;
    private String address;
    private String city;
    private String state;
    private String country;
    private String category;
    private String distance;
    /**
     * Coordinates arrive as text and are not parsed in this class.
     */
    private String latitude;
    private String longitude;
    private String logo;
    private String fav_id;
    private String notification_id;
    /**
     * MyDealsDto.activeDeals parses this value and treats anything that is not an integer as 0.
     */
    private String active_deals;

    /** Nearest first; shops without a numeric distance go last. */
    public static Comparator<ShopDto> distanceComparator = new Comparator<ShopDto>() {
        @Override
        public int compare(ShopDto lhs, ShopDto rhs) {
            // Distances "0.5" and "2" give -1, so the nearer shop comes first.
            return Double.compare(distanceOf(lhs), distanceOf(rhs));
        }
    };

    /**
     * Package-private so that MyDealsDto can share it. The catch covers a null shop or a null
     * distance, which throw NullPointerException, and text such as "n/a", which throws
     * NumberFormatException. All of these yield Double.MAX_VALUE.
     */
    static double distanceOf(ShopDto shopDto) {
        try {
            return Double.parseDouble(shopDto.distance);
        } catch (Exception e) {
            return Double.MAX_VALUE;
        }
    }

    public String getId() {
        return id;
    }

    public String getMerchant_id() {
        return merchant_id;
    }

    public String getBusiness_name() {
        return business_name;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getCategory() {
        return category;
    }

    public String getDistance() {
        return distance;
    }

    /**
     * A new distance changes this shop's place the next time distanceComparator runs.
     */
    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLogo() {
        return logo;
    }

    public String getFav_id() {
        return fav_id;
    }

    public void setFav_id(String fav_id) {
        this.fav_id = fav_id;
    }

    public String getNotification_id() {
        return notification_id;
    }

    public void setNotification_id(String notification_id) {
        this.notification_id = notification_id;
    }

    public String getActive_deals() {
        return active_deals;
    }
}
