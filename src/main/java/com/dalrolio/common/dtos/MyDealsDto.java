/*
 * Pairs one merchant's ShopDto with that merchant's deals and offers three comparators for sorting
 * lists of them: by distance, by name, and by the number of active deals. Each comparator reads
 * only merchant_info.
 */
package com.dalrolio.common.dtos;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MyDealsDto implements Serializable {

    private ShopDto merchant_info;
    private List<DealsDto> merchant_deals;

    /** Nearest merchant first; merchants without a numeric distance go last. */
    public static Comparator<MyDealsDto> locationComperator = new Comparator<MyDealsDto>() {
        @Override
        public int compare(MyDealsDto lhs, MyDealsDto rhs) {
            // ShopDto.distanceOf returns Double.MAX_VALUE for a null merchant_info or for a
            // distance that is missing or not a number. Such entries compare equal to each other
            // and sort after every real distance.
            return Double.compare(ShopDto.distanceOf(lhs.merchant_info),
                    ShopDto.distanceOf(rhs.merchant_info));
        }
    };

    public static Comparator<MyDealsDto> nameComperator = new Comparator<MyDealsDto>() {
        @Override
        public int compare(MyDealsDto lhs, MyDealsDto rhs) {
            // String.valueOf turns a null business name into the text "null", which then sorts as
            // that word. merchant_info itself must be non-null here.
            return String.valueOf(lhs.merchant_info.getBusiness_name()).compareToIgnoreCase(
                    String.valueOf(rhs.merchant_info.getBusiness_name()));
        }
    };

    /** Most active deals first. */
    public static Comparator<MyDealsDto> activeDealsComparator = new Comparator<MyDealsDto>() {
        @Override
        public int compare(MyDealsDto lhs, MyDealsDto rhs) {
            // Subtracting lhs from rhs puts the larger count first. For example, with lhs at 5 and
            // rhs at 2 the result is -3, so lhs is placed first.
            return activeDeals(rhs) - activeDeals(lhs);
        }
    };

    /**
     * A null merchant_info, a null count or text that is not an integer all count as 0 active
     * deals.
     */
    private static int activeDeals(MyDealsDto dto) {
        try {
            return Integer.parseInt(dto.merchant_info.getActive_deals());
        } catch (Exception e) {
            return 0;
        }
    }

    public ShopDto getMerchant_info() {
        return merchant_info;
    }

    public List<DealsDto> getMerchant_deals() {
        return merchant_deals;
    }
}
