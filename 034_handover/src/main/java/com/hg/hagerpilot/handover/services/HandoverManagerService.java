package com.hg.hagerpilot.handover.services;

import com.hg.hagerpilot.handover.enums.HandoverState;
import com.hg.hagerpilot.handover.exceptions.HandoverException;
import com.hg.osgi.fwk.services.useradministration.UserExt;

/**
 * The Interface HandoverManagerService.
 */
public interface HandoverManagerService {

    /**
     * Check login.
     *
     * @param login the login
     * @param password the password
     * @return the login check result
     * @throws HandoverException the handover exception
     */
    boolean checkLogin(String login, String password) throws HandoverException;
    
    /**
     * Attach a gateway to a MyWelvera account.
     *
     * @param login the MyWelvera login
     * @param password the MyWelvera password 
     * @param gatewayId the serial number of gateway
     * @throws HandoverException the handover exception
     */
    void attachGatewayToMyWelveraAccount(String login, String password, int gatewayId)throws HandoverException;
    
    /**
     * Prepare handover.
     *
     * @param user the user
     * @param email the email
     * @throws HandoverException the handover exception
     */
    void prepareHandover(UserExt user, String email) throws HandoverException;
    
    /**
     * Finalize handover.
     *
     * @param user the user installer
     * @throws HandoverException the handover exception
     */
    void finalizeHandover(UserExt user) throws HandoverException;
    
    /**
     * Reinitialize all handover system.
     */
    void reinitialize();
    
    /**
     * Gets the handover country.
     *
     * @return the handover country
     */
    String getHandoverCountry();
    
    /**
     * Gets the handover code ISO country.
     *
     * @return the handover codeCountryISO country
     */
    String getHandoverCodeCountryISO();
    
    /**
     * Sets the handover country.
     *
     * @param handoverCountry the new handover country
     */
    void setHandoverCountry(String handoverCountry);
    
    /**
     * Gets the handover state.
     *
     * @return the handover state
     */
    HandoverState getHandoverState();
    
    /**
     * Sets the handover state.
     *
     * @param handoverState the handover state
     */
    void setHandoverStateTo(HandoverState handoverState);
    
    /**
     * Send created account email
     *
     * @param email the email where to send it
     * @param login the login
     * @throws HandoverException the handover exception
     */
    void sendCreatedAccountEmail(String email, String login) throws HandoverException;
    
}
