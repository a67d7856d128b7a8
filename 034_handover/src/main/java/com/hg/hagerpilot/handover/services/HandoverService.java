package com.hg.hagerpilot.handover.services;

import com.hg.hagerpilot.handover.enums.Country;
import com.hg.hagerpilot.handover.enums.HandoverState;

/**
 * The Interface HandoverService.
 */
public interface HandoverService {
    /**
     * Sets the handover state.
     *
     * @param handoverState the new handover state
     */
    void setHandoverState(HandoverState handoverState);
    
    /**
     * Gets the handover state.
     *
     * @return the handover state
     */
    HandoverState getHandoverState();
    
    /**
     * Sets the country.
     *
     * @param country the new country
     */
    void setCountry(Country country);
    
    /**
     * Gets the country.
     *
     * @return the country
     */
    Country getCountry();
}
