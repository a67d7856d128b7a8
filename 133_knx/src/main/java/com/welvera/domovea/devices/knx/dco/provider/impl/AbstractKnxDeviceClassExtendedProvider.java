/*
 * Base for OSGi components that each publish one KNX device class implementation T. The
 * constructor asks DeviceClassUtils for T's interface, datapoint names, property names and
 * KnxDatapoint entries. It feeds the base provider and fills this object's own name and
 * description collections. After construction, the declarative-services runtime binds a Timer and
 * a KnxConfigurationService. Matching and default queries look up the KnxDatapoint entry for each
 * datapoint name on every call. createKnxDeviceClass builds each device object reflectively and
 * passes this provider into it.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.welvera.domovea.devices.knx.dco.utils.DeviceClassUtils;
import com.welvera.domovea.devices.knx.service.KnxConfigurationService;
import com.zalnoren.mbs.services.knx.dpt.DatapointInfo;
import com.zalnoren.mbs.services.knx.dpt.DatapointType;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClass;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProviderBase;
import com.zalnoren.util.timer.Timer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T is the concrete device implementation; each subclass fixes it and passes the matching Class
 * object to the public constructor.
 */
public abstract class AbstractKnxDeviceClassExtendedProvider<T extends KnxDeviceClass> extends KnxDeviceClassProviderBase
        implements KnxDeviceClassProviderExtended {
    /**
     * Set only by bindTimer; stays null until the runtime binds a Timer.
     */
    private Timer timer;
    private KnxConfigurationService knxConfigurationService;

    /**
     * Interface resolved from the device class; its name is the class name handed to the base
     * provider, and every DeviceItemInfo is built from it.
     */
    private final Class<?> interfaceClass;
    private final Class<T> deviceClass;
    /**
     * Filled once in the constructor from the keys of the KnxDatapoint map; getAllDatapointNames
     * exposes it read-only.
     */
    private final Set<String> datapointNames = new HashSet<String>();
    /**
     * Holds the description of each datapoint's KnxDatapoint entry, keyed by datapoint name.
     */
    private final Map<String, String> datapointNameToDescriptionMap = new HashMap<String, String>();

    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The interface lookup happens in the argument list of this(...) because super(...) must be
     * the first statement of the private constructor, so the value can't be computed in a local
     * variable first.
     */
    public AbstractKnxDeviceClassExtendedProvider(String name, Class<T> knxDeviceClass) throws IllegalAccessException {
        this(name, knxDeviceClass, DeviceClassUtils.getDeviceClassInterface(knxDeviceClass));
    }

    @SuppressWarnings("unchecked")
    private AbstractKnxDeviceClassExtendedProvider(String name, Class<T> deviceClass, Class<T> interfaceClass)
            throws IllegalAccessException {
        // The base provider receives the interface name plus the datapoint and property names as
        // arrays; toArray(new String[0]) sizes each array to its list.
        super(name, interfaceClass.getName(), DeviceClassUtils.getKnxDatapointsName(deviceClass).toArray(new String[0]),
                DeviceClassUtils.getPropertiesName(deviceClass).toArray(new String[0]));
        this.interfaceClass = interfaceClass;
        this.deviceClass = deviceClass;
        // The map keys are unique, so each datapoint name appears once in the set and once in the
        // description map.
        Map<String, KnxDatapoint> allKnxDatapoint = DeviceClassUtils.getAllKnxDatapoint(deviceClass);
        for (Map.Entry<String, KnxDatapoint> entry : allKnxDatapoint.entrySet()) {
            final String datapointName = entry.getKey();
            final KnxDatapoint knxDatapoint = entry.getValue();
            datapointNames.add(datapointName);
            datapointNameToDescriptionMap.put(datapointName, knxDatapoint.description());
        }
    }

    public Timer getTimer() {
        return this.timer;
    }

    /**
     * Mandatory static reference: the runtime activates the component only after a Timer is bound,
     * and deactivates it rather than swapping the Timer in place.
     */
    @Reference(name = "timer", cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
    public void bindTimer(Timer newTimer) {
        this.timer = newTimer;
    }

    @Override
    public KnxConfigurationService getKnxConfigurationService() {
        return this.knxConfigurationService;
    }

    /**
     * Same binding rule as the timer: the component is not activated until a configuration service
     * is available.
     */
    @Reference(name = "knxConfigurationService", cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
    public void bindKnxConfigurationService(KnxConfigurationService newKnxConfigurationService) {
        this.knxConfigurationService = newKnxConfigurationService;
    }

    @SuppressWarnings("unchecked")
    private T newDeviceInstance(KnxDevice knxDevice, Map<String, Datapoint> datapoints) {
        // Each device gets its own DeviceItemInfo, built from the interface class.
        DeviceItemInfo deviceItemInfo = new DeviceItemInfo(interfaceClass);

        try {
            // getConstructor finds only a public constructor with exactly these four parameter
            // types, so every device class served here must declare one.
            Constructor<? extends T> dcoConstructor = deviceClass.asSubclass(deviceClass).getConstructor(
                    KnxDevice.class, DeviceItemInfo.class, Map.class, KnxDeviceClassProviderExtended.class);
            return dcoConstructor.newInstance(knxDevice, deviceItemInfo, datapoints, this);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException
                | NoSuchMethodException | SecurityException e) {
            // Any reflection failure, including an exception thrown inside the device constructor,
            // is logged, and the method falls through to return null.
            logger.warn("Can't create {0} DeviceClass.", deviceClass.getName(), e);
        }
        return null;
    }

    @Override
    public final KnxDeviceClass createKnxDeviceClass(KnxDevice knxDevice, Map<String, Datapoint> datapoints,
            Map<String, Object> properties) {
        // The properties argument is not passed on; only the device, its datapoints and this
        // provider reach the new object, so a failed creation returns null here too.
        return newDeviceInstance(knxDevice, datapoints);
    }

    @Override
    public boolean matchDatapoint(String datapointName, DatapointInfo datapointInfo) {
        boolean result = false;
        // A name with no KnxDatapoint entry on the device class, or a null datapointInfo, leaves
        // the result false.
        final KnxDatapoint knxDatapoint = DeviceClassUtils.getKnxDatapointInfo(deviceClass, datapointName);
        if (knxDatapoint != null && datapointInfo != null) {
            final String typeId = datapointInfo.getType().getId();
            // The datapoint's type id must be one of the types listed in the entry, compared as
            // exact strings.
            Set<String> knxDatapointTypes = new HashSet<String>(Arrays.asList(knxDatapoint.types()));
            if (knxDatapointTypes.contains(typeId)) {
                // Worked case: a listed type on a write-enabled datapoint matches only if the
                // entry's flags are exactly CRWTU. A read-only datapoint also accepts CRT. An
                // entry declaring CRWT therefore matches neither way.
                if (datapointInfo.isWriteEnabled()) {
                    // If the datapoint is bidirectional...
                    // ... then the accepted flags are CRWTU
                    result = knxDatapoint.flags().equals("CRWTU");
                } else {
                    // ... else the accepted flags are CRT or CRWTU
                    result = knxDatapoint.flags().equals("CRT")
                            || knxDatapoint.flags().equals("CRWTU");
                }
            }
        }
        return result;
    }

    @Override
    public boolean isDatapointDefaultNone(String datapointName) {
        return false;
    }

    @Override
    public String getDatapointDefaultType(String datapointName) {
        String result = null;
        final KnxDatapoint dpt = DeviceClassUtils.getKnxDatapointInfo(deviceClass, datapointName);
        if (dpt != null) {
            final String[] types = dpt.types();
            // The first listed type is the default; an empty or null types array, like an unknown
            // name, gives null.
            result = (types != null && types.length > 0) ? types[0] : null;
        }
        return result;
    }

    @Override
    public String getDatapointDefaultFlags(String datapointName) {
        String result = null;
        final KnxDatapoint dpt = DeviceClassUtils.getKnxDatapointInfo(deviceClass, datapointName);
        if (dpt != null) {
            // The flags string is returned unchanged; it is the same value matchDatapoint compares
            // against CRT and CRWTU.
            result = dpt.flags();
        }
        return result;
    }

    /**
     * Default is to return false.
     */
    protected boolean handleDatapointTypeUpdated0(Map<String, Object> configuration, String datapointName,
            DatapointType datapointType) {
        return false;
    }

    @Override
    public boolean isDatapointMandatory(String datapointName) {
        return false;
    }

    @Override
    public Set<String> getAllDatapointNames() {
        // Read-only view over the set filled in the constructor; callers can't add or remove
        // names.
        return Collections.unmodifiableSet(datapointNames);
    }

    @Override
    public String getImplementationClassName() {
        // Names the concrete implementation class, not the interface whose name was given to the
        // base provider.
        return deviceClass.getName();
    }
}
