package com.zalnoren.mbs.impl.services.mdns.jmdns.wrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * This class represents a ServiceInfo wrapper, which is used only internally
 * by the implementation of the ServiceInstanceRegisration. The ServiceInfo
 * wrapper is the part which actually registers the ServiceInstance on a
 * specific JmDNS instance only for specific interface.
 * The implementation of the ServiceInfoWrapper can decide whether it should
 * check for the existance if a JmDNS instance to reuse.
 *
 */
public abstract class ServiceInfoWrapper {

    /** ServiceInfo created from the ServiceDescriptor of the ServiceInstance, and the address on which it will be registered */
    protected final ServiceInfo serviceInfo;

    /** Address on which the corresponding service infor should be registered */
    protected final InetAddress address;

    /** JmDNS instance on which the ServiceInfo should be registgered */
    protected final JmDNS jmDNS;

    /** Indicates whether the ServiceInfo was registered succesfuly or not (1 registered, 3 unregistered). */
    private int registrationStatus = 3;

    /**
     * The JmDNS must be non-null; serviceInfo and address are not checked.
     */
    public ServiceInfoWrapper(ServiceInfo serviceInfo, JmDNS jmDNS, InetAddress address) {
        if (jmDNS == null) {
            // Starts in status 3 and changes to 1 only after register returns normally.
            throw new IllegalArgumentException("Can not create single hommed service info wrapper without valid JmDNS instance.");
        }

        this.serviceInfo = serviceInfo;
        this.address = address;
        this.jmDNS = jmDNS;
    }

    /**
     * Returns the address for which this ServiceInfoWrapper is responsible
     * of registering the ServiceInfo.
     *
     * @return The address for which this ServiceInfoWrapper is responsible
     * of registering the ServiceInfo
     */
    public InetAddress getAddress() {
        return this.address;
    }

    /**
     * Registers the ServiceInfoWrapper on the specific address.
     * Throws IOException if the registration fails.
     *
     * @throws IOException if the registration fails
     */
    public void register() throws IOException {
        jmDNS.registerService(serviceInfo);
        // Set only after registerService returns, so an exception leaves the status at 3.
        registrationStatus = 1;
    }

    /**
     * Updates the txt record of the associated ServiceInfo with the given properties.
     *
     * @param properties the properties
     */
    public void updateTxtRecord(Map<String, String> properties) {
        // Changes the ServiceInfo held by this wrapper, which for registered wrappers is the one
        // on the JmDNS instance.
        serviceInfo.setText(properties);
    }

    /**
     * Unregisters and closes the ServiceInfoWrapper.
     *
     * @throws IOException if the service can no be unregistered successfully or the JMDnS instance can not be closed.
     */
    public abstract void unregisterAndClose() throws IOException;

    /**
     * Returns the registration status.
     *
     * @return the registration status
     */
    public int getRegistrationStatus() {
        return registrationStatus;
    }
}
