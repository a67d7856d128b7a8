package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zwave.da.items.data.UserStatus;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Command Class that manages User Codes.
 *
 */
@Item
@Name("Z-Wave User Code")
@Version("1.0.1")
@Description("Provides support for the Z-Wave User Code Command Class.")
@ProviderType
public interface UserCode extends FunctionalItem {

    /**
     * Updates the user information stored in the device.
     * 
     * @param userId
     *            The user id to update the information for.
     * @param code
     *            A byte array contains bytes represent the user code.
     * @param status
     *            The new status that user will have be set to.
     * @throws IOException
     */
    @Operation
    @Description(value = "Updates the user cod and status for the user with the specified use id.")
    void setUserCode(@Description(value = "The user id to update the information for.") int userId,
	    @Description(value = "The new code of the specified user") byte[] code,
	    @Description(value = "The new status for the specified user.") int status) throws IOException;

    /**
     * Gets the user code of the user with the specified identifier.
     * 
     * @param userId
     *            the user id to get the user code for
     * @return the user code for the specified user
     * @throws IOException
     */
    @Operation
    @Description(value = "Requests the user code of a specific user identifier.")
    public UserStatus getUserCode(@Description(value = "The user identifier which user code is requested.") int userId) throws IOException;

    /**
     * Read-only; user ids passed to setUserCode and getUserCode are meant to fall within this
     * count.
     */
    @Property(access = "R")
    @Description(value = "Represents the number of user codes that this node supports.")
    String PROPERTY_SUPPORTED_USERS_NUMBER = "supportedUsersNumber";

    /**
     * Number of user code slots reported by the node.
     */
    int getSupportedUsersNumber() throws IOException;
}
