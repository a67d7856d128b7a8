package com.zalnoren.mbs.impl.services.mdns.jmdns;

import com.zalnoren.mbs.impl.services.mdns.jmdns.wrapper.ExistingAddressServiceInfoWrapper;
import com.zalnoren.mbs.impl.services.mdns.jmdns.wrapper.NonexistingAddressServiceInfoWrapper;
import com.zalnoren.mbs.impl.services.mdns.jmdns.wrapper.ServiceInfoWrapper;
import com.zalnoren.mbs.services.mdns.MDNSException;
import com.zalnoren.mbs.services.mdns.ServiceDescriptor;
import com.zalnoren.mbs.services.mdns.ServiceInstance;
import com.zalnoren.mbs.services.mdns.ServiceInstanceRegistration;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.JmmDNS;
import javax.jmdns.ServiceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the ServiceInstanceRegistration impl.
 * Contains relatively simple logic for the service instance
 * registration on all the addresses,
 * either one or more JmDNS instances per address.
 */
public class ServiceInstanceRegistrationImpl implements ServiceInstanceRegistration,
                                                        PrivilegedDispatcher {

    /** SecurityUtil instance */
    private static final SecurityUtil SECURITY = new SecurityUtil(false);

    /** Action type for create() and close() */
    private static final int PRIVILEGED_CREATE = 1,
                             PRIVILEGED_CLOSE = 2;

    /**
     * Status strings used only for logging and exception messages; getStatusString maps the
     * numeric status (0..3) onto them, anything else becomes UNKNOWN.
     */
    private static final String STATUS_STRING_REGISTERED = "REGISTERED";
    private static final String STATUS_STRING_REGISTERING = "REGISTERING";
    private static final String STATUS_STRING_UNREGISTERED = "UNREGISTERED";
    private static final String STATUS_STRING_UNREGISTERING = "UNREGISTERING";
    private static final String STATUS_STRING_UNKNOWN = "UNKNOWN";

    /** Logger instance */
    private static final Logger LOGGER = LoggerFactory.getLogger(
                                            ServiceInstanceRegistration.class);

    /**
     * Collects the information about the ServiceInstance which was used
     * to register the service.
     *
     */
    private final List<ServiceInfoWrapper> addressToInfo = new ArrayList<ServiceInfoWrapper>();

    /**
     * The name of this registration, the type and the domain.
     *
     */
    private final String serviceName, serviceType, serviceDomain;

    /** Current status of the registration (0 registering, 1 registered, 2 unregistering, 3 unregistered) */
    private volatile int status = 0;

    /**
     * The host name of the service instance for which this registration is for.
     *
     */
    private String serviceInstanceHostName;

    /**
     * The JmmDNS used to register the ServiceInstance.
     *
     */
    private JmmDNS jmmDNS;

    /**
     * The ServiceInstance which is registered by this registration.
     *
     */
    private ServiceInstance serviceInstance;

    /**
     * The thread in which the ServiceInstanceRegistration performs blocking
     * JmDNS.registerService calls.
     *
     */
    private Thread registeringThread;

    /**
     * Constructor.
     *
     */
    public ServiceInstanceRegistrationImpl(JmmDNS jmmDNS, ServiceInstance serviceInstance) {
        // These two references are dropped after a create action completes, so they are only
        // usable while registration runs.
        this.jmmDNS = jmmDNS;
        this.serviceInstance = serviceInstance;

        ServiceDescriptor serviceDescriptor = serviceInstance.getServiceDescriptor();
        this.serviceName = serviceDescriptor.getName();
        this.serviceType = serviceDescriptor.getType();
        this.serviceDomain = serviceInstance.getDomain();

        // Must run after serviceInstance is assigned, since it reads the host from it.
        prepareServiceInstanceHostName();
    }

    // -----------------------------------------------------------------
    // Implementation of the ServiceInstanceRegistration interface
    // -----------------------------------------------------------------

    /*
     * (non-Javadoc)
     * @see com.zalnoren.mbs.services.mdns.ServiceInstanceRegistration#register()
     */
    public void register() {
        PrivilegedExecutor.Builder builder = PrivilegedExecutor.getBuilder();
        builder.setActionType(PRIVILEGED_CREATE)
               .setDispatcher(this)
               .setSecurityUtil(SECURITY)
               .setLogger(LOGGER)
               .setLoggerMessage("Could not register");
        PrivilegedExecutor pe = builder.build();

        // The thread returned here is what closePrivileged interrupts while status is still 0.
        registeringThread = pe.execute();
    }

    /*
     * (non-Javadoc)
     * @see com.zalnoren.mbs.services.mdns.ServiceInstanceRegistration#updateTXTRecord(java.util.Map)
     */
    public void updateTXTRecord(Map<String, String> props) throws MDNSException {
        // TXT updates are accepted only in status 1; in any other state this throws without
        // touching any wrapper.
        if (status != 1) {
            LOGGER.warn("Service instance registration for name {}, type {} and " +
                        "domain {} in incorrect state: {}.",
                            new Object[] { serviceName, serviceType, serviceDomain, getStatusString() });
            throw new MDNSException("Registration in incorrect state: " + getStatusString());
        }

        // Every wrapper in the list gets the new record, including ones whose own registration
        // failed.
        Iterator<ServiceInfoWrapper> it = addressToInfo.iterator();
        while (it.hasNext()) {
            ServiceInfoWrapper serviceInfoWrapper = it.next();
            serviceInfoWrapper.updateTxtRecord(props);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zalnoren.mbs.services.mdns.ServiceInstanceRegistration#unregister()
     */
    public void unregister() throws MDNSException {
        PrivilegedExecutor.Builder builder = PrivilegedExecutor.getBuilder();
        builder.setActionType(PRIVILEGED_CLOSE)
               .setDispatcher(this)
               .setLogger(LOGGER)
               .setSecurityUtil(SECURITY)
               .setLoggerMessage("Could not unregister");

        builder.build().execute();
    }

    /*
     * (non-Javadoc)
     * @see com.zalnoren.mbs.services.mdns.ServiceInstanceRegistration#getStatus()
     */
    public int getStatus() {
        return status;
    }

    // -----------------------------------------------------------------
    // Helper methods
    // -----------------------------------------------------------------

    /**
     * Gets textual representation of the current status.
     *
     * @return a String with the current status
     */
    private String getStatusString() {
        // Codes: 0 registering, 1 registered, 2 unregistering, 3 unregistered.
        switch (status) {
        case 0:
            return STATUS_STRING_REGISTERING;
        case 1:
            return STATUS_STRING_REGISTERED;
        case 2:
            return STATUS_STRING_UNREGISTERING;
        case 3:
            return STATUS_STRING_UNREGISTERED;
        default:
            return STATUS_STRING_UNKNOWN;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zalnoren.util.security.PrivilegedDispatcher#dispatchPrivileged(int, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object)
     */
    public Object dispatchPrivileged(int privilegedAction, Object p1, Object p2, Object p3, Object p4)
            throws Exception {
        // After a create action, jmmDNS and serviceInstance are null, so a second create would
        // fail on the first dereference.
        if (privilegedAction == PRIVILEGED_CREATE) {
            createPrivileged();
            // release the object refs
            jmmDNS = null;
            serviceInstance = null;
        } else if (privilegedAction == PRIVILEGED_CLOSE) {
            closePrivileged();
        }

        return null;
    }

    /**
     * Initializes the ServiceInstanceRegistration and tries and register the
     * target ServiceInstance on all the target addresses by creating
     * corresponding JmDNS instances.
     *
     * However if creating a JmDNS is unsuccessful registration for the
     * corresponding address will not be created.
     */
    private void createPrivileged() {

        // ServiceInfo.create is given weight and priority 0 and a persistent flag of true; each
        // address later receives its own clone.
        Map<String, String> props = serviceInstance.getServiceDescriptor().getTxtRecord();

        ServiceInfo serviceInfo =
                ServiceInfo.create(MDNSAdminComponent.getFullyQualifiedType(serviceType, serviceDomain),
                                   serviceName,
                                   serviceInstance.getPort(),
                                   0, 0,
                                   true,
                                   props);

        InetAddress[] addresses = getInetAddresses();
        // A null address list means no interface could be found, so the registration ends straight
        // in status 3 with no wrapper.
        if (addresses == null) {
            status = 3;
            return;
        }

        for (InetAddress address : addresses) {
            // A clone per address keeps each JmDNS instance working on its own ServiceInfo, so TXT
            // updates go through each wrapper separately.
            registerWrapper(serviceInfo.clone(), address);
        }

        // One successful address is enough for status 1; only if every address failed does it
        // become 3.
        status = (hasSuccessfullyRegisteredWrapper()) ? 1 : 3;
    }

    /**
     * Returns the InetAddresses associated with the ServiceInstance.
     * If there are no InetAddresses associated with the ServiceInstance,
     * should return all the available addresses for the machine.
     *
     * @return the InetAddresses associated with the ServiceInstance
     */
    private InetAddress[] getInetAddresses() {
        InetAddress[] result = serviceInstance.getInetAddresses();
        // An empty array is treated like null and falls back to all interfaces known to jmmDNS; if
        // that lookup throws, the empty or null value is returned as is.
        if (result == null || result.length == 0) {
            // if no addresses associated with serviceInstance
            try {
                result = jmmDNS.getInetAddresses();
                LOGGER.info("ServiceInstance with no address, registering to all known " +
                            "interfaces ({}).", (result == null) ? "0" : String.valueOf(result.length));
            } catch (IOException e) {
                LOGGER.warn("ServiceInstance with no address, exception thrown when " +
                            "getting all known interfaces.", e);
            }
        }
        return result;
    }

    /**
     * Attempts to register the target ServiceInfo on the given address.
     * The wrapper is added to addressToInfo before the registration is
     * performed; its own registration status tells whether it succeeded.
     * Failures are only logged.
     *
     * @param serviceInfo the serviceInfo that should be registered on the address
     * @param address the address on which the serviceInfo should be registered
     */
    private void registerWrapper(ServiceInfo serviceInfo, InetAddress address) {
        try {
            ServiceInfoWrapper sirwr = createWrapper(serviceInfo, address);
            // Added before register() so that a failed registration still has its wrapper closed
            // later by closePrivileged.
            addressToInfo.add(sirwr);

            // This is a blocking call
            sirwr.register();

            LOGGER.debug("Registered service instance {} on interface {}.",
                            serviceInstance, address.getHostAddress());
        } catch (IOException e) {
            // Only IOException is caught; an unchecked exception from createWrapper or register
            // would escape this loop and leave the remaining addresses unregistered.
            LOGGER.warn("Exception thrown during registration for address {}.", address.getHostAddress(), e);
        }
    }

    private ServiceInfoWrapper createWrapper(ServiceInfo serviceInfo, InetAddress address) throws IOException {
        // Try to find an existing instance of JmDNS to register on.
        JmDNS jmDNS = getDNSAttachedTo(address);
        // An existing JmDNS is reused only if its host name starts with the prepared host name; an
        // empty prepared name matches every host. Otherwise a new JmDNS is created for the
        // address, which the wrapper will then close.
        if (jmDNS != null && jmDNS.getHostName().startsWith(serviceInstanceHostName)) {
            return new ExistingAddressServiceInfoWrapper(serviceInfo, jmDNS, address);
        }

        return new NonexistingAddressServiceInfoWrapper(serviceInfo, JmDNS.create(address, serviceInstance.getHost()), address);
    }

    private JmDNS getDNSAttachedTo(InetAddress address) {
        // Instances whose address cannot be read are logged and skipped rather than stopping the
        // search.
        for (JmDNS currentDNS : jmmDNS.getDNS()) {
            try {
                if (address.equals(currentDNS.getInetAddress())) {
                    return currentDNS;
                }
            } catch (IOException e) {
                LOGGER.warn("Exception getting JmDNS instance address.", e);
            }
        }
        return null;
    }

    private boolean hasSuccessfullyRegisteredWrapper() {
        Iterator<ServiceInfoWrapper> iter = addressToInfo.iterator();
        while (iter.hasNext()) {
            ServiceInfoWrapper sisrw = iter.next();
            // 1 is the wrapper's registered state.
            if (sisrw.getRegistrationStatus() == 1) {
                return  true;
            }
        }
        return false;
    }

    /**
     * Removes the ServiceInfo that was registered on address from the JmDNS,
     * closes the JMDNSes, unregisters the service instance and removes it
     * from the ServiceInstanceRegistry.
     *
     * If any of the above operations fails the error is not reported anywhere,
     * and just logged.
     */
    private void closePrivileged() {
        // Unregistering twice, or after a failed registration, does nothing.
        if (status == 2 || status == 3) {
            return;
        }

        // Interrupt the registration thread if it is still running
        while (status == 0) {
            // Busy-loops until the registering thread leaves status 0; this only ends once
            // createPrivileged sets 1 or 3.
            registeringThread.interrupt();
        }

        // Status 2 is set before the wrappers are closed, so updateTXTRecord is refused from here
        // on.
        status = 2;

        Iterator<ServiceInfoWrapper> it = addressToInfo.iterator();
        while (it.hasNext()) {
            ServiceInfoWrapper sirwr = it.next();
            try {
                // A failure on one address is logged and the remaining wrappers are still closed.
                sirwr.unregisterAndClose();
            } catch (IOException e) {
                LOGGER.warn("Error while unregister service instance with name {}, " +
                            "type {} and domain {} on address {}.",
                                new Object[] { serviceName, serviceType, serviceDomain,
                                               sirwr.getAddress(), e});
            }
        }

        // Removal also wakes waitForServicesUnregistrations so it can recheck isEmpty.
        ServiceInstanceRegistry.unregisterService(this);

        LOGGER.debug("Unregistered service instance with name {}, type {} and " +
                     "domain {} .",
                            new Object[] { serviceName, serviceType, serviceDomain });

        status = 3;
    }

    /**
     * Initializes the serviceInstanceHostName by reading the host name from the
     * serviceInstance and removing the .local suffix if any.
     *
     */
    private void prepareServiceInstanceHostName() {
        serviceInstanceHostName = serviceInstance.getHost();

        if (serviceInstanceHostName == null) {
            serviceInstanceHostName = "";
            return;
        }

        // Cuts at the first ".local", e.g. "printer.local." becomes "printer"; a name starting
        // with ".local" (index 0) is kept whole.
        int indexOfLocal = serviceInstanceHostName.indexOf(".local");
        serviceInstanceHostName = (indexOfLocal > 0)
                                 ? serviceInstanceHostName.substring(0, indexOfLocal)
                                 : serviceInstanceHostName;
    }
}
