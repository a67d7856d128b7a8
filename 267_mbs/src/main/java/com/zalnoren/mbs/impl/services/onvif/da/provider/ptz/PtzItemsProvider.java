/*
 * OSGi component that advertises one ONVIF service name, "PtzService", and one item class, and
 * builds item objects for a device's PTZ service. createDeviceClassObjects checks the device's
 * ConnectionService state first. It then wraps each PtzSubService in a PtzServiceDC, one per
 * profile token. The getters return the sets built in the constructor, and the activation and
 * deactivation hooks do nothing.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.ptz;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.onvif.ConnectionService;
import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.OnvifService;
import com.zalnoren.mbs.services.onvif.PtzSubService;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDcSpi;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceClassProvider;
import com.zalnoren.mbs.services.onvif.da.items.ptz.PtzService;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        service = OnvifDeviceClassProvider.class,
        configurationPid=PtzItemsProvider.LOG_PID,
        property = {PtzItemsProvider.PID})
public class PtzItemsProvider implements OnvifDeviceClassProvider {
    static final String                        LOG_PID   = "mbs.onvif.da.items.provider.ptz";
    static final String                        PID       = "service.pid=mbs.onvif.da.items.provider.ptz";
    static final Logger                        LOG       = LoggerFactory.getLogger(LOG_PID);

    // Filled once in the constructor and returned by the getters without copying, so callers share
    // these instances.
    final Set<String>                          services  = new HashSet<>();
    final Set<Class<? extends FunctionalItem>> items     = new HashSet<>();

    public PtzItemsProvider() {
        this.services.add("PtzService");
        this.items.add(PtzService.class);
    }

    @Activate
    protected void activate(ComponentContext ctxt) {

    }

    // Returns null when the connection is offline, or when it is secure while isTrusted and
    // isAccepted are both false. Returns an empty array when the service is not the ONVIF
    // PtzService, and otherwise one entry per sub-service. dcClass is only logged.
    public OnvifDcSpi[] createDeviceClassObjects(OnvifDevice onvifDevice, OnvifService onvifService, Class<? extends FunctionalItem> dcClass) {
        String address = onvifDevice.getAddress();
        List<OnvifDcSpi> dcos = new LinkedList<>();
        // The ONVIF-level PtzService is written fully qualified because the imported item
        // interface has the same simple name.
        if (onvifService instanceof com.zalnoren.mbs.services.onvif.PtzService) {
            com.zalnoren.mbs.services.onvif.PtzService ptzService = (com.zalnoren.mbs.services.onvif.PtzService) onvifService;
            try {
                ConnectionService secureConnectionService = onvifDevice.getService(ConnectionService.class);
                boolean online = secureConnectionService.isOnline();
                boolean secure = secureConnectionService.isSecure();
                boolean trusted = secureConnectionService.isTrusted();
                boolean accepted = secureConnectionService.isAccepted();
                if(!online){
                    LOG.debug("No PTZ Items because SecureConnection is not online for device {} with address {}", onvifDevice.getID(), onvifDevice.getAddress());
                    return null;
                }
                // A connection that is not secure passes whatever the other two flags are.
                // Example: secure=true, trusted=false, accepted=true passes, while secure=true
                // with both false returns null.
                if(secure && !(trusted || accepted)){
                    LOG.debug("No PTZ Items because SecureConnection not trusted or accepted for device {} with address {}", onvifDevice.getID(), onvifDevice.getAddress());
                    return null;
                }
                Collection<PtzSubService> ptzSubServices = ptzService.getSubServices();
                for (PtzSubService subService : ptzSubServices) {
                 LOG.debug("PtzSubService DC for {} : {}", address, subService.getProfileToken());
                 PtzServiceDC dc = new PtzServiceDC(subService, onvifDevice);
                 dcos.add(dc);
                }
            } catch (OnvifException e) {
                LOG.warn("No PTZ Items because error reading PTZ Sub Services for {} at {}", onvifDevice.getID(), onvifDevice.getAddress(), e);
            }
        } else {
            LOG.error("PTZ items provider error ", (Throwable) null);
        }
        LOG.debug("Created DC SPIs for {} / {} : {}", onvifService, dcClass, dcos);
        return dcos.toArray(new OnvifDcSpi[dcos.size()]);
    }

    public String getProviderId() {
        return "ptz";
    }

    public Set<String> getSupportedOnvifServices() {
        return services;
    }

    public Set<Class<? extends FunctionalItem>> getSupportedDeviceClasses() {
        return items;
    }

    @Deactivate
    void deactivate() {

    }

}
