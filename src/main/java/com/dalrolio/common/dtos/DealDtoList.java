/*
 * Jackson target for a response that holds a list of deals under "dealsDtos". Unknown keys are
 * skipped.
 */
package com.dalrolio.common.dtos;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DealDtoList {

    private List<DealsDto> dealsDtos;

    public List<DealsDto> getDealsDtos() {
        return dealsDtos;
    }
}
