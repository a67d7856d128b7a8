/*
 * Creates one M2MRemoteService when the bundle starts and registers it under the M2M interface,
 * keeping the registration so that stop can withdraw it.
 */
package com.zalnoren.mbs.impl.services.rest.m2m;

import com.zalnoren.mbs.services.rest.m2m.M2M;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

    private ServiceRegistration<M2M> eventManagementServiceReg;

    @Override
    public void start(BundleContext context) {
        M2MRemoteService m2mRemoteService = new M2MRemoteService();
        Dictionary<String, Object> properties = new Hashtable<>(1);
        // The only service property is javax.ws.rs set to true, which is why the Hashtable is
        // sized for one entry.
        properties.put("javax.ws.rs", true);
        this.eventManagementServiceReg = context.registerService(M2M.class, m2mRemoteService, properties);

    }

    @Override
    public void stop(BundleContext context) {
        // The field stays null if start never got as far as a successful registerService call.
        if (this.eventManagementServiceReg != null) {
            this.eventManagementServiceReg.unregister();
        }
    }
}
