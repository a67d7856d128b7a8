package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Z-Wave Command class for supporting Timeout feature of Protection Command Class Version 2.
 *
 */
@Item
@Name("Z-Wave Timeout feature of Protection, Version 2")
@Version("1.0.1")
@Description("Provides support for the Z-Wave Timeout feature if the Protection Command Class, Version 2.")
@ProviderType
public interface ProtectionV2Timeout extends FunctionalItem {

    /**
     * The timeout is a long; clear and setInfiniteRFProtection are separate operations rather than
     * special values of it.
     */
    @Property(access = "RWE")
    @Description(value = "Represents the timeout.")
    String PROPERTY_TIMEOUT = "timeout";

    /**
     * Gets the timeout that indicates how long the device will remain in protected state.
     * 
     * @return the timeout.
     * @throws IOException
     */
    long getTimeout() throws IOException;

    /**
     * Sets the timeout that indicates how long the device should remain in protected state.
     * 
     * @param timeout
     *            the timeout.
     * @throws IOException
     */
    void setTimeout(long timeout) throws IOException;

    /**
     * Clears the timer so that no time to restore is defined and the device will remain in the current protection state.
     * 
     * @throws IOException
     */
    @Operation
    @Description(value = "Clears the timer value - no timer is set.")
    void clear() throws IOException;

    /**
     * The device will remain in RF protection mode infinitely after performing this operation.
     * 
     * @throws IOException
     */
    @Operation
    @Description(value = "The device will remain in RF protection mode infinitely after performing this operation.")
    void setInfiniteRFProtection() throws IOException;
}
