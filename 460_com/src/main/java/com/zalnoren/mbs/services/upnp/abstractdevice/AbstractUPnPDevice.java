/*
 * Builds a device tree in which a root device owns embedded devices, and every device owns at
 * least one AbstractUPnPService. The constructor claims each child through setParent and links
 * each service back to its device, so children must be constructed before the root that lists
 * them. Calling registerDevice on the root registers each embedded device and then the root as a
 * UPnPDevice OSGi service, with properties from getDescriptions(null), and starts the listeners of
 * all services. unregisterDevice reverses this. On a device that has a parent, both calls do
 * nothing.
 */
package com.zalnoren.mbs.services.upnp.abstractdevice;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPIcon;
import org.osgi.service.upnp.UPnPService;

/**
 * AbstractUPnPDevice class helps with easy creation and registration of devices but leaves to the developers down on the
 * discretion which devices to publish.
 * 
 */
public abstract class AbstractUPnPDevice implements UPnPDevice {
    /**
     * Result codes of setParent, which the constructor turns into IllegalArgumentException
     * messages.
     */
    private static final int RESULT_OK = 0;
    private static final int IM_ROOT = 1;
    private static final int IM_TAKEN = 2;
    private AbstractUPnPDevice parent;
    /**
     * Set in the constructor when a devs array is passed, even an empty one, and recomputed in
     * registerDevice as parent == null.
     */
    private boolean root = false;
    private Dictionary defaultProperties;
    private AbstractUPnPDevice[] embDevices;
    private final AbstractUPnPService[] embServices;
    private BundleContext bc;
    private ServiceRegistration sr;
    private ServiceRegistration[] embSr;

    /**
     * A device can be claimed only once and never when it is a root, so a device returns IM_TAKEN
     * when a second parent tries to claim it.
     */
    private int setParent(AbstractUPnPDevice dev) {
        int result;
        if (root) {
            result = IM_ROOT;
        } else if (parent == null) {
            parent = dev;
            result = RESULT_OK;
        } else {
            result = IM_TAKEN;
        }
        return result;
    }

    public AbstractUPnPDevice(AbstractUPnPService[] services, AbstractUPnPDevice[] devs) {
        if (devs != null) {
            root = true;
        }

        // This check runs after root has been set, so a device built with devs but no services is
        // rejected.
        if (services == null || services.length < 1) {
            throw new IllegalArgumentException("UPnP Device must have at least one Service");
        }
        if (devs != null && devs.length > 0) {
            for (int i = 0; i < devs.length; i++) {
                // Children before the failing one keep this device as their parent even though the
                // constructor throws.
                switch (devs[i].setParent(this)) {
                    case IM_ROOT:
                        throw new IllegalArgumentException("The device: " + devs[i] + " is a Root deivce");
                    case IM_TAKEN:
                        throw new IllegalArgumentException("The device: " + devs[i] + " is already parht of other Root device");
                }
            }

            embDevices = new AbstractUPnPDevice[devs.length];
            // The copy makes later changes to the caller's devs array leave the embedded devices
            // unchanged; an empty devs array leaves embDevices null.
            System.arraycopy(devs, 0, embDevices, 0, devs.length);
        }
        // The services array is stored as passed, so getServices hands out copies of it instead of
        // the array itself.
        embServices = services;

        for (int i = 0; i < embServices.length; i++) {
            embServices[i].setParent(this);
        }
    }

    /**
     * Linear search by id that returns null when no service matches; each service's getId must be
     * non-null, because equals is called on it.
     */
    public final UPnPService getService(String serviceId) {
        for (int i = 0; i < embServices.length; i++) {
            if (embServices[i].getId().equals(serviceId)) {
                return embServices[i];
            }
        }
        return null;
    }

    public final UPnPService[] getServices() {
        UPnPService[] tmp = new UPnPService[embServices.length];
        System.arraycopy(embServices, 0, tmp, 0, embServices.length);
        return tmp;
    }

    private AbstractUPnPService[] getAbstractServices() {
        return embServices;
    }

    public abstract UPnPIcon[] getIcons(String locale);

    public abstract Dictionary getDescriptions(String locale);

    /**
     * Caches getDescriptions(null) on the first call, which getType shares, so later changes to
     * the descriptions are not seen here.
     */
    String getUDN() {
        if (defaultProperties == null) {
            defaultProperties = getDescriptions(null);
        }
        return (String) defaultProperties.get(UPnPDevice.UDN);
    }

    String getType() {
        if (defaultProperties == null) {
            defaultProperties = getDescriptions(null);
        }
        return (String) defaultProperties.get(UPnPDevice.TYPE);
    }

    /**
     * Any device that no one claimed counts as root here, even without children; only a root casts
     * context to BundleContext and registers its embedded devices before itself.
     */
    public final void registerDevice(Object context) throws Exception {
        root = (parent == null);
        if (root) {
            bc = (BundleContext) context;
            if (embDevices != null) {
                embSr = new ServiceRegistration[embDevices.length];
                for (int i = 0; i < embDevices.length; i++) {
                    embSr[i] = bc.registerService(UPnPDevice.class.getName(), embDevices[i], embDevices[i].getDescriptions(null));
                    AbstractUPnPService[] servs = embDevices[i].getAbstractServices();
                    for (int j = 0; j < servs.length; j++) {
                        servs[j].registerListener(bc);
                    }
                }
            }
            sr = bc.registerService(UPnPDevice.class.getName(), this, getDescriptions(null));

            for (int i = 0; i < embServices.length; i++) {
                embServices[i].registerListener(bc);
            }
        }
    }

    /**
     * Relies on a prior registerDevice having set sr; it stops the root's listeners first, then
     * unregisters the root and each embedded device together with its services' listeners.
     */
    public final void unregisterDevice() {
        if (root) {
            for (int i = 0; i < embServices.length; i++) {
                embServices[i].unregisterListener();
            }
            sr.unregister();
            if (embSr != null && embSr.length > 0) {
                for (int i = 0; i < embSr.length; i++) {
                    embSr[i].unregister();
                    AbstractUPnPService[] servs = embDevices[i].getAbstractServices();
                    for (int j = 0; j < servs.length; j++) {
                        servs[j].unregisterListener();
                    }
                }
            }
        }
    }

}
