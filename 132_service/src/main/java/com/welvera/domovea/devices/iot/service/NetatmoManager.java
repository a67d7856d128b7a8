package com.welvera.domovea.devices.iot.service;

import com.hg.osgi.fwk.utils.swagger.SwaggerUID;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Netatmo Manager interface.
 */
@Item
@Name("Netatmo Manager")
@Description("Manage Netatmo devices")
@Version("1.0.0")
@SwaggerUID(value = "fim:device:iot:netatmo:manager", prefixOperationId = "netatmoManager")
public interface NetatmoManager extends IotManager {

    /**
     * The constant is both the exposed property name and the key of the getter below, so renaming
     * it changes the property seen by clients and must keep the two bound together.
     */
    @Property
    @Description("Logged in status. True when logged in, false otherwise.")
    String PROPERTY_IS_LOGGED_IN = "isLoggedIn";

    /**
     * Reports the login state read through the property above. Call
     * startDiscoveringDevicesAfterLogin to log in with credentials, and logout to end the session.
     */
    @Getter(PROPERTY_IS_LOGGED_IN)
    boolean getIsLoggedIn();

    /**
     * Starts discovering devices using login and password authentication.
     *
     * @param login    the Netatmo login (email).
     * @param password the Netatmo password.
     * @return 'true' to indicate process was started, 'false' otherwise.
     */
    @Operation
    @Description("Starts discovering devices using login and password authentication")
    boolean startDiscoveringDevicesAfterLogin(
            @Description("Netatmo login (email)") String login,
            @Description("Netatmo password") String password);

    /**
     * Logs out of Netatmo cloud server.
     *
     * @return true if successful, false otherwise.
     */
    @Operation
    @Description("Logs out of Netatmo cloud server")
    boolean logout();

}
