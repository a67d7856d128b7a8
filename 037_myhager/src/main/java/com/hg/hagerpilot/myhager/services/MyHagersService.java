/*
 * Contract for the login, device registration, info, handover and account-email operations, each
 * reporting failure as an IoTHubException whose ExceptionCode names the category.
 */
package com.hg.hagerpilot.myhager.services;

import com.hg.hagerpilot.myhager.data.AccountCreationEmailRequest;
import com.hg.hagerpilot.myhager.data.FinalizeHandoverIoTRequest;
import com.hg.hagerpilot.myhager.data.InfoIoTRequest;
import com.hg.hagerpilot.myhager.data.LoginRequest;
import com.hg.hagerpilot.myhager.data.LoginResponse;
import com.hg.hagerpilot.myhager.data.PrepareHandoverIoTRequest;
import com.hg.hagerpilot.myhager.data.RegisterIoTRequest;
import com.hg.hagerpilot.myhager.data.RegisterIoTResponse;
import com.hg.hagerpilot.myhager.exceptions.IoTHubException;

public interface MyHagersService {

    public LoginResponse login(LoginRequest loginRequest) throws IoTHubException;

    /**
     * Returns a plain String result rather than a typed response, as do the handover and email
     * calls.
     */
    public String setInfo(InfoIoTRequest infoRequest) throws IoTHubException;

    /**
     * The handover calls take the acting user as a separate argument rather than inside the
     * request object.
     */
    public String prepareHandover(PrepareHandoverIoTRequest prepareHandoverRequest, String user) throws IoTHubException;

    public String finalizeHandover(FinalizeHandoverIoTRequest finalizeHandoverRequest, String user) throws IoTHubException;

    public RegisterIoTResponse register(RegisterIoTRequest registerRequest) throws IoTHubException;

	public String sendAccountCreationEmail(AccountCreationEmailRequest accountEmailRequest) throws IoTHubException;
}
