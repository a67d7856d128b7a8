/*
 * Tracks the adapter configuration services registered for one device adapter type. Each time one
 * appears, it makes the owning device announce that its configuration keys changed and recompute
 * its configuration. The filter is built once in the constructor. As with any ServiceTracker,
 * callbacks start only after open() is called.
 */
package com.welvera.domovea.devices.services.impl;

import com.welvera.domovea.devices.functional.impl.AbstractCommonDeviceFunctionalImpl;
import com.welvera.domovea.devices.services.AbstractAdapterConfigurationService;
import com.welvera.domovea.devices.services.AdapterConfigurationService;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdapterConfigurationServiceTracker extends ServiceTracker<AbstractAdapterConfigurationService, AbstractAdapterConfigurationService> {

    protected Logger logger = LoggerFactory.getLogger(this.getClass());
    private AbstractCommonDeviceFunctionalImpl device;


    public AdapterConfigurationServiceTracker(BundleContext pContext, AbstractCommonDeviceFunctionalImpl device, String adapterType) throws InvalidSyntaxException {
        // The filter matches services registered under the AdapterConfigurationService interface
        // name with a deviceAdapter property. CameraManagerServiceImpl, for example, registers
        // with deviceAdapter=Cameras.
        super(pContext, pContext.createFilter(createFilter(adapterType)), null);
        this.device = device;
    }
    
	@Override
	public AbstractAdapterConfigurationService addingService(ServiceReference<AbstractAdapterConfigurationService> reference) {
        AbstractAdapterConfigurationService item = super.addingService(reference);
        // The device is notified after super.addingService has fetched the service, so its
        // recalculation can already see the new service. Only additions trigger this, because
        // removals are not overridden.
        device.fireConfigurationKeysChangedAndRecalculateConfiguration();
		return item;
	}

    private static String createFilter(String adapterType) {
        StringBuilder filter = new StringBuilder("(&(objectClass=").append(AdapterConfigurationService.class.getName());
        // Example: the type Cameras gives (&(objectClass=<interface
        // name>)(deviceAdapter=Cameras)). The type is inserted as is, so a value that breaks LDAP
        // syntax makes the constructor throw InvalidSyntaxException.
        filter.append(")(deviceAdapter="+adapterType+"))");
        return filter.toString();
    }

}
