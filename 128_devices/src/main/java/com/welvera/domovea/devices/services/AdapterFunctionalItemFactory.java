package com.welvera.domovea.devices.services;

import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * The interface of the FI factory building device items for the adapters.
 * 
 */
@Item
@Name("Adapter FI factory")
@Description("Build Device items")
@Version("1.0.1")
@SwaggerIgnore
public interface AdapterFunctionalItemFactory<T extends FunctionalItem>
        extends ExtendedFunctionalItemFactory<T> {

    /**
     * @param adapterId
     *            The id of the device adapter.
     * @return The implementation class corresponding to the input adapter.
     */
    Class<?> getImplementationClass(final String adapterId);

    /**
     * @return The maximum number of devices possible to add to the gateway.
     */
    int getMaxDeviceCount();

    /**
     * @return The maximum number of cameras possible to add to the gateway.
     */
    int getMaxCameraCount();

    /**
     * Check if a device can be created for the given adapter id.
     *
     * @param adapterId
     *            The adapter id.
     */
    void checkCreationAndAcceptabilityForAdapter(String adapterId);
}
