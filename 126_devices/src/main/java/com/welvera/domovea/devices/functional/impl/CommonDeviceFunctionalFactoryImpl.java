/*
 * Creates and restores device functional items inside an OSGi component, resolving each requested
 * interface name to one of the implementation classes it supports and building it through that
 * class's (uid, properties, factory) constructor. New items go through
 * createFunctionalItemInternal: it copies the caller's properties, stamps the device type, picks
 * or generates a UID and enforces the per-adapter item limit before instantiating. Persisted items
 * go through restoreFunctionalItem: it reads the stored device type and class, maps a legacy class
 * name, creates the item with null properties and registers it. The factory's UID is announced to
 * the factory listener after base registration and withdrawn before base unregistration.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.enums.DeviceDiscoveryStatusEnum;
import com.welvera.domovea.devices.enums.DeviceExceptionEnum;
import com.welvera.domovea.devices.exceptions.DeviceException;
import com.welvera.domovea.devices.functional.Aggregate;
import com.welvera.domovea.devices.functional.AlarmArea;
import com.welvera.domovea.devices.functional.Audio;
import com.welvera.domovea.devices.functional.BinarySensor;
import com.welvera.domovea.devices.functional.Camera;
import com.welvera.domovea.devices.functional.Co2Sensor;
import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.domovea.devices.functional.ElectricMeter;
import com.welvera.domovea.devices.functional.GasMeter;
import com.welvera.domovea.devices.functional.GenericDevice;
import com.welvera.domovea.devices.functional.GenericDeviceDeadMan;
import com.welvera.domovea.devices.functional.GenericDeviceOnOff;
import com.welvera.domovea.devices.functional.GenericDevicePulse;
import com.welvera.domovea.devices.functional.GlobalHeatingControl;
import com.welvera.domovea.devices.functional.HotWaterSystem;
import com.welvera.domovea.devices.functional.HumiditySensor;
import com.welvera.domovea.devices.functional.IntrusionCentral;
import com.welvera.domovea.devices.functional.KnxScene;
import com.welvera.domovea.devices.functional.Light;
import com.welvera.domovea.devices.functional.LuminositySensor;
import com.welvera.domovea.devices.functional.Priority;
import com.welvera.domovea.devices.functional.RainSensor;
import com.welvera.domovea.devices.functional.ShutterBlinds;
import com.welvera.domovea.devices.functional.SmokeSensor;
import com.welvera.domovea.devices.functional.Strike;
import com.welvera.domovea.devices.functional.SwitchedSocket;
import com.welvera.domovea.devices.functional.TemperatureSensor;
import com.welvera.domovea.devices.functional.Thermostat;
import com.welvera.domovea.devices.functional.Ventilation;
import com.welvera.domovea.devices.functional.WaterMeter;
import com.welvera.domovea.devices.functional.WeatherAutomatism;
import com.welvera.domovea.devices.functional.WeatherStation;
import com.welvera.domovea.devices.functional.WindSpeedSensor;
import com.welvera.domovea.devices.manager.DeviceManager;
import com.welvera.domovea.devices.services.AbstractAdapterFactory;
import com.welvera.domovea.devices.services.DeviceConfigurationService;
import com.welvera.domovea.system.application.services.DomoveaFactoryListener;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.enums.FunctionalItemTypeEnum;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.management.resources.services.ResourceAdminService;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;
import com.hg.osgi.fwk.utils.fim.annotations.SupportedClasses;
import com.zalnoren.mbs.services.da.DeviceAdmin;
import com.zalnoren.mbs.services.da.DeviceDescriptor;
import com.zalnoren.mbs.services.da.RemoveArgument;
import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.util.timer.Timer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.EventAdmin;

/**
 * Device functional service implementation
 *
 */
@Component(service = {})
@SupportedClasses(
    value = { Aggregate.class, AlarmArea.class, Audio.class, BinarySensor.class, Co2Sensor.class, ElectricMeter.class, GasMeter.class, GenericDevice.class,
        GenericDeviceDeadMan.class, GenericDeviceOnOff.class, GenericDevicePulse.class, GlobalHeatingControl.class, HotWaterSystem.class, HumiditySensor.class,
        IntrusionCentral.class, KnxScene.class, Light.class, LuminositySensor.class, Priority.class, RainSensor.class, SmokeSensor.class,
        Ventilation.class, ShutterBlinds.class, Strike.class, Camera.class, SwitchedSocket.class, TemperatureSensor.class, Thermostat.class, WaterMeter.class,
        WeatherAutomatism.class, WeatherStation.class, WindSpeedSensor.class },
    implementations = { AggregateImpl.class, AlarmAreaImpl.class, AudioImpl.class, BinarySensorImpl.class, Co2SensorImpl.class, ElectricMeterImpl.class,
        GasMeterImpl.class, GenericDeviceImpl.class, GenericDeviceDeadManImpl.class, GenericDeviceOnOffImpl.class, GenericDevicePulseImpl.class, GlobalHeatingControlImpl.class,
        HotWaterSystemImpl.class, HumiditySensorImpl.class, IntrusionCentralImpl.class, KnxSceneImpl.class, LightImpl.class, LuminositySensorImpl.class,
        PriorityImpl.class, RainSensorImpl.class, SmokeSensorImpl.class, VentilationImpl.class, ShutterBlindsImpl.class, StrikeImpl.class,
        CameraImpl.class, SwitchedSocketImpl.class, TemperatureSensorImpl.class, ThermostatImpl.class, WaterMeterImpl.class, WeatherAutomatismImpl.class,
        WeatherStationImpl.class, WindSpeedSensorImpl.class})
public class CommonDeviceFunctionalFactoryImpl extends AbstractAdapterFactory<CommonDeviceFunctional> {

    // Stored class name that no longer loads; tryConvertLegacyClass maps it to the Light interface
    // before lookup.
    private static final String LEGACY_LIGHT_RGB_CLASS = "com.welvera.domovea.devices.functional.LightRGB";

    @Reference
    Timer timer;

    @Reference
    EventAdmin eventAdmin;

    @Reference
    DeviceManager deviceManager;

    @Reference
    DeviceAdmin deviceAdmin;

    @Reference
    DeviceConfigurationService deviceConfigurationService;

    @Reference
    ResourceAdminService resourceAdminService;

    // Told this factory's UID after base registration and told to forget it before base
    // unregistration.
    @Reference
    DomoveaFactoryListener factoryListener;

    /**
     * Constructor
     */
    public CommonDeviceFunctionalFactoryImpl() {
        // Passes this factory's identifier to the base adapter factory.
        super("fim:device:factory");
    }

    @Override
    protected void registerCallback() {
        // Base registration runs first, so the listener only learns the UID once the factory
        // itself is registered.
        super.registerCallback();
        factoryListener.addFactoryUid(getUID());
    }

    @Override
    protected void unregister(boolean clean) {
        // The listener entry is removed first, and the finally block ensures base unregistration
        // still runs if that removal throws.
        try {
            factoryListener.removeFactoryUid(getUID());
        } finally {
            super.unregister(clean);
        }
    }

    @Override
    protected Class<CommonDeviceFunctional> functionalItemClass() {
        return CommonDeviceFunctional.class;
    }

    @Override
    protected FunctionalItemTypeEnum getFunctionalItemType(CommonDeviceFunctional item) {
        return FunctionalItemTypeEnum.DEVICE;
    }

    @Override
    protected String getPrefixItemUID() {
        return "fim:device:";
    }

    @Override
    public Class<?> getImplementationClass(String interfaceClassname) {
        // Loads the interface by name, then prefers an implementation that declares it directly
        // and falls back to any assignable one. It returns null when the name cannot be loaded or
        // nothing matches; createDevice turns that null into an UnsupportedOperationException.
        try {
            Class<?> interfaceClass = Class.forName(interfaceClassname);
            Class<?>[] implementationClasses = functionalItemImplementationClasses();

            Class<?> implementationClass = findClosestImplementationClass(interfaceClass, implementationClasses);
            // A null from the direct search triggers the broader assignability search.
            if (implementationClass == null) {
                implementationClass = findAnyImplementationClass(interfaceClass, implementationClasses);
            }

            return implementationClass;
        } catch (ClassNotFoundException e) {
            logger.error("Impossible to find class {}", interfaceClassname, e);
            return null;
        }
    }

    /**
     * @param interfaceClass a CommonDeviceFunctional interface.
     * @param implementationClasses an array of all available implementation classes
     * @return the implementation class matching the given interface the best way, ie. if interfaceClass is extended by several implementation the first one is returned.
     */
    private Class<?> findClosestImplementationClass(Class<?> interfaceClass, Class<?>[] implementationClasses) {
        // getInterfaces lists only interfaces the class itself declares, not inherited ones, and
        // array order breaks ties. A lookup of Co2Sensor returns Co2SensorImpl here because it
        // declares that interface directly.
        for (Class<?> implementationClass : implementationClasses) {
            for (Class<?> implementedInterfaceClass : implementationClass.getInterfaces()) {
                if (implementedInterfaceClass.equals(interfaceClass)) {
                    return implementationClass;
                }
            }
        }
        // No implementation class directly implements the interface
        return null;
    }

    /**
     * @param interfaceClass a CommonDeviceFunctional interface.
     * @param implementationClasses an array of all available implementation classes
     * @return one implementation class matching the given interface, ie. the one extending the interface or its first sub interface.
     */
    private Class<?> findAnyImplementationClass(Class<?> interfaceClass, Class<?>[] implementationClasses) {
        // isAssignableFrom also accepts implementations that inherit the interface through a
        // superclass or a super-interface; the first one in array order wins.
        for (Class<?> implementationClass : implementationClasses) {
            if (interfaceClass.isAssignableFrom(implementationClass)) {
                return implementationClass;
            }
        }
        return null;
    }

    @Override
    protected void restoreFunctionalItem(String pUID, BundleContext bc) {

        // Rebuilds a persisted item from its stored properties and registers it only when
        // instantiation succeeds.
        logInfo("restoreFunctionalItem {}", pUID);

        String deviceTypeFromDb = (String) loadPropertyFromDB(pUID, "deviceType");
        String functionalItemClassFromDb = (String) loadPropertyFromDB(pUID, "deviceClass");

        logInfo("Item type retreived from UID: Type = '{}', Class = '{}'", deviceTypeFromDb, functionalItemClassFromDb);

        // Both stored properties are required; if either is missing or failed to load, the UID is
        // logged and skipped without throwing.
        if (deviceTypeFromDb == null || functionalItemClassFromDb == null) {
            logger.warn("[{}] Unable to get device type and/or device class from UID {}", getUID(), pUID);
            return;
        }

        try {
            // Legacy names are converted first so an old stored value such as the former RGB light
            // class still resolves.
            String functionalItemClass = tryConvertLegacyClass(functionalItemClassFromDb);

            // Properties are null on this path, unlike creation, so the implementation constructor
            // must accept a null map.
            CommonDeviceFunctional device = createDevice(functionalItemClass, pUID, null);
            registerFunctionalItem(device, bc);
        } catch (DeviceException e) {
            logger.warn("[{}] Unable to create an instance of {}", getUID(), deviceTypeFromDb, e);
        }
    }

    /**
     * Some legacy class names may no longer exist (typically renamed classes) so we convert them to the correct name here.
     *
     * @param functionalItemClass the class name which may be outdated.
     * @return the corrected class name (if outdated) or the same as the parameter (if correct).
     */
    private String tryConvertLegacyClass(String functionalItemClass) {
        // Only an exact string match is converted; any other name is returned unchanged.
        if (LEGACY_LIGHT_RGB_CLASS.equals(functionalItemClass)) {
            return Light.class.getName();
        }
        return functionalItemClass;
    }

    // Any exception while loading is logged and turned into null, so callers treat a load failure
    // like a missing property. The thread context class loader is used for deserialising the
    // value.
    private Object loadPropertyFromDB(String pUID, String pProperty) {
        Object result = null;
        try {
            result = fiAdminSpi.loadProperty(pUID, pProperty, Thread.currentThread().getContextClassLoader());
        } catch (Exception e) {
            logger.warn("Exception raised when retreiving UID '{}' property '{}'", pUID, pProperty, e);
        }
        return result;
    }

    /**
     * @param className the name of the class to instantiate.
     * @param uid the uid of the new instance to create.
     * @param properties properties used to create the instance.
     * @return an instance of {@link CommonDeviceFunctional}
     * @throws UnsupportedOperationException if the device cannot be instantiated.
     */
    private CommonDeviceFunctional createDevice(String className, String uid, Map<String, ?> properties) {
        // Built once up front because both failure paths below reuse it.
        String errorMessage = String.format("UID [%s] - Exception caught and unable to create an instance of [%s]. "
                + "Please check that this factory can create [%s] objects.",
            getUID(), className, className);

        Class<?> clazz = getImplementationClass(className);
        if (clazz != null) {
            try {
                // Requires a constructor declared with exactly (String, Map,
                // ExtendedFunctionalItemFactory). getDeclaredConstructor also finds protected ones
                // such as Co2SensorImpl's, which this factory can call because the implementations
                // share its package.
                Constructor<?> constructor = clazz.getDeclaredConstructor(String.class, Map.class, ExtendedFunctionalItemFactory.class);
                // The factory passes itself as the third argument, which gives each device access
                // to getters such as getTimer and getEventAdmin.
                return (CommonDeviceFunctional) constructor.newInstance(uid, properties, this);
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
                    | SecurityException | DeviceException e) {
                // Every reflection failure, including an exception thrown by the constructor
                // itself (wrapped in InvocationTargetException), is logged and rethrown as
                // UnsupportedOperationException with the original cause.
                logger.error(errorMessage, e);
                throw new UnsupportedOperationException(errorMessage + " Cause : [" + e.getClass() + "]. See log for details.", e);
            }
        }
        throw new UnsupportedOperationException(errorMessage + " Cause : Implementation Class is null for [" + className + "].");
    }

    /**
     * Create an instance of the given device type.
     *
     * @param className the name of the device type to instantiate.
     * @param configurationProperties properties used to create the instance.
     * @return an instance of {@link CommonDeviceFunctional}
     * @throws UnsupportedOperationException if the device cannot be instantiated.
     */
    @Override
    protected CommonDeviceFunctional createFunctionalItemInternal(String className, Map<String, ?> configurationProperties) {
        logInfo("createFunctionalItemInternal (param: {})", configurationProperties);

        String deviceType = getDeviceType(configurationProperties);
        // A caller-supplied "uid" entry wins and is converted with toString; otherwise a new UID
        // is generated from the device type.
        String deviceUID = ((configurationProperties != null) && configurationProperties.containsKey("uid")) ? configurationProperties.get("uid").toString()
                : createItemUID(deviceType);

        // The caller's map is copied so it stays untouched; deviceType is written last and
        // overrides any value the caller supplied.
        Map<String, Object> properties = new HashMap<>();
        if (configurationProperties != null) {
            properties.putAll(configurationProperties);
        }
        properties.put("deviceType", deviceType);

        // The limit is checked before instantiation, so a DeviceException here means no object was
        // created. A missing or empty deviceAdapter skips the check.
        checkCreationAndAcceptabilityForAdapter((String) properties.get("deviceAdapter"));

        try {
            CommonDeviceFunctional device = createDevice(className, deviceUID, properties);
            logInfo("createFunctionalItemInternal return: {}", device.getUID());
            return device;
        } catch (DeviceException exception) {
            logger.error("[{}] Unable to create the configuration {}", getUID(), deviceType);
            throw exception;
        }
    }

    @Override
    public int getMaxDeviceCount() {
        return deviceConfigurationService.getMaxDeviceCount();
    }

    @Override
    public int getMaxCameraCount() {
        return deviceConfigurationService.getMaxCameraCount();
    }

    @Override
    public void checkCreationAndAcceptabilityForAdapter(String adapter) {
        // Null or empty adapters are never limited.
        if ((adapter != null) && !adapter.isEmpty()) {
            String conditionAdapter;
            Integer maxCount;
            // "Cameras" is counted only against camera items and the camera limit, while every
            // other adapter shares one pool of all non-camera items. For example, adapter "Zigbee"
            // with a device limit of 200 is refused once 200 non-camera items exist, whichever
            // adapters they belong to.
            if (adapter.equals("Cameras")) {
                conditionAdapter=LdapFilterUtils.stringEqual("deviceAdapter","Cameras");
                maxCount=getMaxCameraCount();
            }else {
                conditionAdapter=LdapFilterUtils.stringNotEqual("deviceAdapter","Cameras");
                maxCount=getMaxDeviceCount();
            }
            try {

                // Items whose discovery state is DISCOVERED are left out of the count, so merely
                // discovered devices do not use up the quota.
                String conditionDiscoveryStateNotOnlyDiscovered=
                    LdapFilterUtils.stringNotEqual("discoveryState", DeviceDiscoveryStatusEnum.DISCOVERED.toString());

                String filter = LdapFilterUtils.stringWithOperatorAnd(conditionAdapter, conditionDiscoveryStateNotOnlyDiscovered);
                int count = FIUtils.countItemsByFilter(filter, CommonDeviceFunctional.class, bundleContext);
                // The >= comparison refuses creation when the count already equals the limit. With
                // a maximum of 10, a count of 9 lets the tenth item through, while a count of 10
                // throws.
                if (count>=maxCount) {
                    String msg = String.format("Adapter [%s] - Maximum number of entries [%s] reached for this adapter.", adapter, maxCount );
                    throw new DeviceException(DeviceExceptionEnum.CONF_MAXIMUM_NUMBER_DEVICES_REACHED, this.getClass().getSimpleName(),
                            "checkCreationAndAcceptabilityForAdapter", msg, maxCount.toString());
                }
            } catch (InvalidSyntaxException e) {
                logger.warn("checkCreationAndAcceptabilityForAdapter({}) fired an exception {}", adapter, e);
            }
        }
    }

    @Override
    public Timer getTimer() {
        return timer;
    }

    public EventAdmin getEventAdmin() {
        return eventAdmin;
    }

    @Override
    @CoverageIgnore(reason = "trivial")
    protected void fillEventProperties(EventProperties props, CommonDeviceFunctional item) {
        // Only the item name is added to event properties for this item type.
        props.put("itemName", item.getItemName());
    }

    @CoverageIgnore(reason = "trivial")
    public ResourceAdminService getResourceAdmin() {
        return resourceAdminService;
    }

    @Override
    protected void processBeforeRemove(String uid) {
        // Calls the device's own processBeforeRemove when a registered CommonDeviceFunctional
        // service with that UID is found.
        FIUtils.withServiceByUid(uid, CommonDeviceFunctional.class, bundleContext, CommonDeviceFunctional::processBeforeRemove);
    }

    @Override
    protected EventProperties buildRemoveExecutedProperties(String functionalItemUID) {
        // The base properties are extended with the type, external ids and factory UID only when
        // the device service is still found.
        EventProperties props = super.buildRemoveExecutedProperties(functionalItemUID);
        FIUtils.withServiceByUid(functionalItemUID, CommonDeviceFunctional.class, bundleContext, (CommonDeviceFunctional device) -> {
            props.put("functionalItemType", FunctionalItemTypeEnum.DEVICE.toString());
            props.put("externalId", device.getExternalId());
            props.put("externalSourceId", device.getExternalSourceId());
            props.put("factory.uid", getUID());
        });
        return props;
    }

    @CoverageIgnore(reason = "trivial")
    void createDeviceWithDeviceAdmin(DeviceDescriptor deviceDescriptor) {
        // Delegates to DeviceAdmin to create the device described by the descriptor.
        deviceAdmin.createDevice(deviceDescriptor);
    }

    @CoverageIgnore(reason = "trivial")
    void removeDeviceWithDeviceAdmin(String deviceAdminDeviceUid) {
        // Removal uses FORCE.
        deviceAdmin.removeDevice(deviceAdminDeviceUid, RemoveArgument.FORCE);
    }
}
