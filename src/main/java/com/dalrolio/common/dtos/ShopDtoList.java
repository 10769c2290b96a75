/*
 * Jackson wrapper for a list of shops under "shopDtos", with unknown keys ignored. The setter also
 * lets code build one directly.
 */
package com.dalrolio.common.dtos;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ShopDtoList implements Serializable {

    private List<ShopDto> shopDtos;

    public List<ShopDto> getShopDtos() {
        return shopDtos;
    }

    public void setShopDtos(List<ShopDto> shopDtos) {
        this.shopDtos = shopDtos;
    }
}
