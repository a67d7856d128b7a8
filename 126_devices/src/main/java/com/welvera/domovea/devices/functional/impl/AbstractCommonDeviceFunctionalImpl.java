/*
 * Provides the behaviour shared by device functional items. It keeps a persisted device
 * configuration and pushes it either to DeviceAdmin as a DeviceDescriptor (Cameras and KNX
 * adapters) or to a KnxBridgeManager as address mappings (IoT adapters), then follows the
 * resulting device's status through OSGi events. setConfiguration, updateConfiguration,
 * clearConfiguration and reapplyConfiguration all queue requests that are squashed and applied one
 * at a time. While one is being applied, a 20 s watchdog waits for a status recalculation to end
 * it and clears the values if none comes. Events run on a shared three-thread pool: status changes
 * update deviceStatus and may recalculate the configuration, and other property changes go to the
 * subclass's handleDeviceEvent. A second timer posts periodic sync events, and registerCallback
 * and unregister start and stop the trackers, the event registration and both timers.
 */
package com.welvera.domovea.devices.functional.impl;

import com.google.gson.Gson;
import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.devices.constants.IotConstants;
import com.welvera.domovea.devices.dco.CommonDeviceClassObject;
import com.welvera.domovea.devices.enums.DeviceDiscoveryStatusEnum;
import com.welvera.domovea.devices.enums.DeviceStatusEnum;
import com.welvera.domovea.devices.enums.ReadIndicationStatusIntervalEnum;
import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.domovea.devices.iot.service.KnxBridgeManager;
import com.welvera.domovea.devices.manager.DeviceManager;
import com.welvera.domovea.devices.objects.DeviceClassWithPrefix;
import com.welvera.domovea.devices.objects.DeviceConfigurationBean;
import com.welvera.domovea.devices.objects.KNXBridgeConfigurationBean;
import com.welvera.domovea.devices.services.AdapterConfigurationService;
import com.welvera.domovea.devices.services.DeviceConfigurationService;
import com.welvera.domovea.devices.services.impl.AdapterConfigurationServiceTracker;
import com.welvera.domovea.devices.services.impl.DeviceClassTracker;
import com.welvera.domovea.devices.utils.DeviceConfigurationUtils;
import com.welvera.domovea.devices.utils.DeviceUtils;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.ObjectUtils;
import com.welvera.domovea.utils.ReflectionUtils;
import com.welvera.domovea.utils.StringUtils;
import com.welvera.domovea.utils.enums.ExternalSourceEnum;
import com.welvera.domovea.utils.enums.FunctionalItemTypeEnum;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItemWithExternalId;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;
import com.zalnoren.mbs.services.da.Device;
import com.zalnoren.mbs.services.da.DeviceDescriptor;
import com.zalnoren.mbs.services.da.DeviceItemDescriptor;
import com.zalnoren.mbs.services.da.DeviceStatus;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemInvoker;
import com.zalnoren.mbs.services.fim.util.TypeConverter;
import com.zalnoren.mbs.services.knx.dpt.DatapointType;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Exemple d'implémentation de méthodes génériques pour les équipements physiques gérés par cette bundle.
 */
public abstract class AbstractCommonDeviceFunctionalImpl extends AbstractExtendedFunctionalItemWithExternalId
        implements CommonDeviceFunctional, EventHandler, TimerListener
{

    private static final String LOG_INVALID_LDAP_FILTER_STRING_WHEN_LOOKING_FOR_DEVICE_CLASSES = "Invalid LDAP filter string [{0}] when looking for device classes";
    private static final String LOG_INVALID_LDAP_FILTER_STRING = "Invalid LDAP filter string [{}]";
    private static final String LOG_IMPOSSIBLE_TO_FIND_DCO_FOR = "Impossible to find DCO [{}] for [{}]";
    private static final String LOG_FOR_CLASS = "] for class [";
    private static final String LOG_PLEASE_CHECK_THAT_DEVICE_IS_CORRECTLY_CONFIGURED_AND_TRY_AGAIN = "Please check that device is correctly configured and try again.";

    /**
     * Delay before the configuration watchdog fires event 10001 in timer(), which marks the
     * configuration values cleared if no status recalculation has ended the application first.
     */
    private static final long DELAY_AFTER_CREATE_ZALNOREN_DEVICE_FAILED_TO_UPDATE_CONFIGURATION = 1000L * 20L; // 20s

    private static final String ZALNOREN_TIMER_NOT_FOUND_NOTICE = "This might be a major issue, please check that ZalnoRen Timer Service implementation is available.";

    /**
     * Shared by every instance of every subclass: at most three events are handled at once and
     * further ones wait in an unbounded queue, so events for one device can run concurrently or
     * out of arrival order.
     */
    private static final ThreadPoolExecutor EVENT_THREAD_EXECUTOR = new ThreadPoolExecutor(3, 3, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    static {
        // Lets even the three core threads end after 60 idle seconds, so the pool holds no threads
        // between bursts of events.
        EVENT_THREAD_EXECUTOR.allowCoreThreadTimeOut(true);
    }

    /**
     * Type d'objet FI
     */
    @PropertyOption(name = "functionalItemType", isPersistable = false, isRegistrationProperty = true)
    private static final String FUNCTIONAL_ITEM_TYPE = FunctionalItemTypeEnum.DEVICE.toString();

    /**
     * Persisted and published as a registration property; here it only fills the discovery-state
     * and delete events, while the descriptor sent to DeviceAdmin asks DeviceManager for the
     * family instead.
     */
    @PropertyOption(name = "deviceFamily", isPersistable = true, isRegistrationProperty = true)
    protected String deviceFamily;

    /**
     * Type de l'équipement dans DeviceAdmin
     */
    @PropertyOption(name = "deviceType", isPersistable = true, isRegistrationProperty = true)
    protected String deviceType;

    /**
     * Nom de l'adapter associé à l'équipement dans DeviceAdmin exemples : "KNX",
     */
    @PropertyOption(name = "deviceAdapter", isPersistable = true, isRegistrationProperty = true)
    protected String deviceAdapter;

    /**
     * Etat de l'équipement
     */
    @PropertyOption(name = "discoveryState", isPersistable = true, isRegistrationProperty = true)
    protected DeviceDiscoveryStatusEnum discoveryState;

    /**
     * UID du device manipulé par le device admin.<br>
     */
    @PropertyOption(name = "daDeviceUid", isPersistable = true, isRegistrationProperty = true)
    protected String daDeviceUid;

    /**
     * Intervalle de rafraichissement de l'état de connexion de l'équipement
     */
    @PropertyOption(name = "readIndicationStatusInterval", isPersistable = true)
    private ReadIndicationStatusIntervalEnum readIndicationStatusInterval;

    /**
     * Current configuration keys with values, availability and metadata; replaced through
     * setConfigurationPropertyInternal, which also bumps configurationVersion, except that
     * upgradeConfigurationKeyName renames entries in place.
     */
    @PropertyOption(name = "configuration", isPersistable = true)
    protected List<DeviceConfigurationBean> configuration;

    /**
     * Raised by one for each stored configuration, so clients can see that a configuration was
     * stored even when its content compares equal to the previous one.
     */
    @PropertyOption(name = "configurationVersion", isPersistable = true)
    private int configurationVersion;

    /**
     * Not persisted; null until initDeviceStatus runs in registerCallback, then kept in step with
     * the status events of the DeviceAdmin device.
     */
    private DeviceStatusEnum deviceStatus;

    /**
     * Open only while the item is in read-status mode, that is with an interval of zero or more;
     * see updatedReadIndicationStatusIntervalOrDefault.
     */
    protected DeviceClassTracker deviceClassTracker;

    /**
     * Follows the AdapterConfigurationService of this item's adapter; opened in registerCallback
     * and closed in unregister.
     */
    protected AdapterConfigurationServiceTracker adapterConfigurationServiceTracker;

    /**
     * Registration of this object as EventHandler, kept so later subscriptions only change its
     * filter instead of registering a second handler.
     */
    private ServiceRegistration<EventHandler> confSR;

    /**
     * True from doApplyConfiguration until a status recalculation, the watchdog or a cleared
     * configuration resets it; while true, processConfigurationQueue leaves queued requests
     * untouched.
     */
    private boolean isCurrentlyApplyingConfiguration = false;
    /**
     * Pending SET, UPDATE and CLEAR requests; a concurrent queue so requests can be added from any
     * thread, then drained under the instance lock by processConfigurationQueue.
     */
    private final ConcurrentLinkedQueue<DeviceConfigurationQueueEntry> configurationQueue = new ConcurrentLinkedQueue<>();

    /**
     * The raw casts let subclasses pass any value type and any factory type to the generic super
     * constructor.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected AbstractCommonDeviceFunctionalImpl(final String uid, final Map<String, ?> properties, final ExtendedFunctionalItemFactory<?> factory)
    {
        super(uid, (Map) properties, (ExtendedFunctionalItemFactory) factory);
        logInfo("Constructor : {}, {}, {}", uid, properties, factory);
        // If nothing has set the DeviceAdmin uid by the time super returns, it is derived from the
        // item uid, e.g. uid 'light1' gives 'light1:DA'.
        if (daDeviceUid == null)
        {
            daDeviceUid = uid + ":DA";
        }
        this.isVisible = true;
    }

    /**
     * Attributes common to every DeviceDescriptor: the vendor, hardware version and model keys are
     * present with placeholder values, while deviceType and deviceFamily carry the given values.
     */
    private static Map<String, String> createDeviceCommonAttributes(final String pDeviceType, final String pDeviceFamily)
    {
        Map<String, String> lDeviceAttributes = new HashMap<>();
        lDeviceAttributes.put("hardware.vendor", "");
        lDeviceAttributes.put("hardware.version", "");
        lDeviceAttributes.put("model", "");
        lDeviceAttributes.put("deviceType", pDeviceType);
        lDeviceAttributes.put("deviceFamily", pDeviceFamily);
        return lDeviceAttributes;
    }

    /**
     * Called on an EVENT_THREAD_EXECUTOR thread for each matching property change other than
     * 'status'; implementations may pass properties they ignore to logUnhandledEvent.
     */
    public abstract void handleDeviceEvent(final String property, final String itemUid, final String deviceUid, final String prefix, final Object newValue,
            final Object oldValue);

    /**
     * Last step of registerCallback, called after status, discovery state, timers and trackers are
     * set up.
     */
    protected abstract void initializeDeviceFields();

    @Override
    public void updateProperties(final Map<String, String> properties)
    {
        logInfo("updateProperties({})", properties);
        // Null or empty maps return at once without taking the instance lock.
        if (properties != null && properties.size() > 0)
        {
            doUpdatePropertiesSynchronized(properties);
        }
    }

    /**
     * Synchronized so two property batches cannot interleave their setters or their handling of
     * the deferral flags.
     */
    private synchronized void doUpdatePropertiesSynchronized(final Map<String, String> properties)
    {
        FunctionalItemInvoker fiInvoker = this.fiAdminSpi.getInvoker();
        TypeConverter fiConverter = this.fiAdminSpi.getConverter();
        Map<String, PropertyMetadata> fiMetadata = getItemMetadata().getProperties();
        // Each property is converted and set on its own; a failure is logged and the remaining
        // properties are still applied.
        BiConsumer<String, String> action = (key, value) ->
        {
            try
            {
                Object typedValue = convertToPropertyType(key, value, fiConverter, fiMetadata);
                fiInvoker.setProperty(this, key, typedValue);
            }
            catch (InvocationTargetException | RuntimeException e)
            {
                logError("Unable to set property '{}' with value '{}'. Exception: ", key, value, e);
            }
        };
        // Copied because sortProperties removes prioritized keys from the map it gets, and the
        // caller's map must stay as it was.
        HashMap<String, String> propertiesCopy = new HashMap<>(properties);
        Map<String, String> sortedProperties = sortProperties(propertiesCopy);
        // While this flag is set, applyUpdatedConfiguration only records that a reapply is needed,
        // so a batch touching several configuration-related properties triggers at most one
        // reapply, done in the finally block.
        isUpdatingProperties = true;
        updateConfigurationNeededAfterwards = false;
        try
        {
            sortedProperties.forEach(action);
        }
        finally
        {
            isUpdatingProperties = false;
            // Runs even if a setter threw; the flag is cleared first so that
            // applyUpdatedConfiguration does the work instead of deferring it again.
            if (updateConfigurationNeededAfterwards)
            {
                applyUpdatedConfiguration();
                updateConfigurationNeededAfterwards = false;
            }
        }
    }

    private Object convertToPropertyType(String propertyName, String propertyValue, TypeConverter fiConverter, Map<String, PropertyMetadata> fiMetadata)
    {
        Class<?> fieldType = null;
        PropertyMetadata propData = fiMetadata.get(propertyName);
        // Only the first class listed in the property metadata is used as the target type.
        List<Class<?>> typeClasses = MetadataUtil.getTypeClasses(propData);
        if (typeClasses != null && !typeClasses.isEmpty())
        {
            fieldType = typeClasses.get(0);
        }
        Object typedValue;
        // Arrays of bean type are parsed from JSON with Gson; every other type goes through the
        // framework's TypeConverter.
        if (fieldType != null && fieldType.isArray() && TypeMetadata.Type.BEAN.equals(propData.getType()))
        {
            typedValue = new Gson().fromJson(propertyValue, fieldType);
        }
        else
        {
            typedValue = fiConverter.convertToPropertyType(propData, propertyValue);
        }
        return typedValue;
    }

    /**
     * Builds an insertion-ordered map: keys from getPropertiesPriority come first in that order
     * and the rest follow in the input's iteration order. Example: priority [b, a] with properties
     * {a, b, c} gives b, a, c; prioritized keys absent from the input are skipped.
     */
    private Map<String, String> sortProperties(Map<String, String> properties)
    {
        List<String> definedOrder = getPropertiesPriority();
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<>();
        definedOrder.forEach(key ->
        {
            if (properties.containsKey(key))
            {
                sortedMap.put(key, properties.get(key));
                properties.remove(key);
            }
        });
        sortedMap.putAll(properties);
        return sortedMap;
    }

    /**
     * Returns a list of the properties names that should be processed first.
     * These properties will be processed in the order returned by this method.
     * <p>By default, nothing is returned.
     */
    protected List<String> getPropertiesPriority()
    {
        return Collections.emptyList();
    }

    /**
     * Seeds the configuration only once, with the default entries from DeviceManager; an existing
     * configuration is left untouched.
     */
    private void initConfigurationValueIfNull(final AdapterConfigurationService adapter)
    {
        if (this.configuration == null)
        {
            List<DeviceConfigurationBean> configurationMetadata = getInitialConfigurationValue(adapter);
            setConfigurationPropertyInternal(configurationMetadata);
        }
    }

    /**
     * Default configuration entries for this deviceType and adapter; the list stays empty unless
     * the DeviceManager closure runs.
     */
    private List<DeviceConfigurationBean> getInitialConfigurationValue(final AdapterConfigurationService adapter)
    {
        List<DeviceConfigurationBean> configurationMetadata = new ArrayList<>();
        withDeviceManager(deviceManager ->
        {
            configurationMetadata.addAll(deviceManager.getConfigurationMetadata(deviceType, adapter));
        });
        return configurationMetadata;
    }

    protected final void logUnhandledEvent(final String property, final String itemUid, final String deviceUid, final String prefix, final Object newValue,
            final Object oldValue)
    {
        logWarn("Unhandled event : {}, {}, {}, {}, {}", property, itemUid, deviceUid, prefix, newValue, oldValue);
    }

    private void withDeviceManager(FIUtils.WithServiceClosure<DeviceManager> withServiceClosure)
    {
        FIUtils.withServiceByClass(DeviceManager.class, getBundleContext(), withServiceClosure);
    }

    private void withDeviceConfigurationService(FIUtils.WithServiceClosure<DeviceConfigurationService> withServiceClosure)
    {
        FIUtils.withServiceByClass(DeviceConfigurationService.class, getBundleContext(), withServiceClosure);
    }

    @Override
    protected final void registerCallback()
    {
        // On first creation the first object class is persisted as deviceClass; later
        // registrations keep the stored value.
        if (isItemJustCreated())
        {
            // only the first object class is stored as device class
            storeProperty("deviceClass", getObjectClass().iterator().next());
        }

        // Subscribing before the initial status read means status changes published from here on
        // reach handleEvent.
        subscribeToDAEvents();

        // A status restored from persisted state is kept; otherwise it is read from the
        // DeviceAdmin device.
        if (this.deviceStatus == null)
        {
            initDeviceStatus();
        }

        if (this.discoveryState == null)
        {
            // New items start as NOT_DISCOVERED; this direct assignment fires no change event.
            this.discoveryState = DeviceDiscoveryStatusEnum.NOT_DISCOVERED;
        }

        // Timers and trackers are running before initializeDeviceFields is called.
        startTimerReadIndicationStatusInterval();
        startDeviceClassTracker();
        startAdapterConfigurationServiceTracker();
        initializeDeviceFields();
    }

    /**
     * Maps the DeviceAdmin device's status onto DeviceStatusEnum, or sets NOT_CONFIGURED when the
     * lookup by uid reports failure; setDeviceStatus is used, so no configuration recalculation
     * happens here.
     */
    private void initDeviceStatus()
    {
        boolean successful = FIUtils.withServiceByUid(this.getDeviceUid(), Device.class, this.getBundleContext(), (zalnorenDevice) -> {
            this.setDeviceStatus(DeviceStatusEnum.getDeviceStatusEnumValueFromZalnorenDeviceStatus(zalnorenDevice.getStatus()));
        });

        if (!successful)
        {
            this.setDeviceStatus(DeviceStatusEnum.NOT_CONFIGURED);
        }
    }

    /**
     * Does nothing once the tracker has been closed and cleared, so repeated calls are harmless.
     */
    private void stopDeviceClassTracker()
    {
        if (deviceClassTracker != null)
        {
            logInfo("stopDeviceClassTracker()");
            deviceClassTracker.close();
            deviceClassTracker = null;
        }
    }

    private void stopAdapterConfigurationServiceTracker()
    {
        if (adapterConfigurationServiceTracker != null)
        {
            logInfo("stopAdapterConfigurationServiceTracker()");
            adapterConfigurationServiceTracker.close();
            adapterConfigurationServiceTracker = null;
        }
    }

    /**
     * Opens a tracker only in read-status mode and only when none is open, so repeated calls from
     * updatedReadIndicationStatusIntervalOrDefault do not stack trackers; a filter syntax error is
     * logged and registration goes on.
     */
    protected void startDeviceClassTracker()
    {
        if (deviceClassTracker == null && isInReadStatusMode())
        {
            logInfo("startDeviceClassTracker()");
            try
            {
                deviceClassTracker = new DeviceClassTracker(getBundleContext(), this, CommonDeviceClassObject.class.getName());
                deviceClassTracker.open();
            }
            catch (InvalidSyntaxException e)
            {
                logWarn("Impossible to register a ServiceTracker on FunctionalItem.", e);
            }
        }
    }

    /**
     * One tracker per instance, filtered on this item's adapter; a filter syntax error is logged
     * and registration goes on.
     */
    protected void startAdapterConfigurationServiceTracker()
    {
        if (adapterConfigurationServiceTracker == null)
        {
            logInfo("startAdapterConfigurationServiceTracker()");
            try
            {
                adapterConfigurationServiceTracker = new AdapterConfigurationServiceTracker(getBundleContext(), this, getDeviceAdapter());
                adapterConfigurationServiceTracker.open();
            }
            catch (InvalidSyntaxException e)
            {
                logWarn("Impossible to register a ServiceTracker on FunctionalItem.", e);
            }
        }
    }

    /**
     * Called on unregister, to stop all timers currently associated with it.
     * <p>Override if you have created new timers, and stop them there.
     * <p>At the end, please call super.stopAllTimersOnUnregister() !</p>
     */
    protected void stopAllTimersOnUnregister()
    {
        // Stops both the periodic sync timer (id 10000) and the configuration watchdog (id 10001).
        stopTimerReadIndicationStatusInterval();
        stopTimerConfigurationUpdate();
    }

    /**
     * Restarts all currently existing timers.
     * <p>Override if you have created new timers, and restart them there.
     * <p>At the end, please call super.restartAllTimers() !</p>
     */
    protected void restartAllTimers()
    {
        restartTimerReadIndicationStatusInterval();
        // The watchdog is restarted only while a configuration is being applied.
        if (isCurrentlyApplyingConfiguration)
        {
            restartTimerConfigurationUpdate();
        }
    }

    /**
     * Registers the watchdog under id 10001 with the 20 s delay; timer() answers that id by
     * marking the configuration values cleared.
     */
    private void startTimerConfigurationUpdate()
    {
        Timer timer = getTimer();
        if (timer != null)
        {
            logInfo("DeviceUID [{}] registered itself to update configuration in [{}] ms", this.getUID(), DELAY_AFTER_CREATE_ZALNOREN_DEVICE_FAILED_TO_UPDATE_CONFIGURATION);
            timer.addNotifyListener(this, 1, 0, AbstractCommonDeviceFunctionalImpl.DELAY_AFTER_CREATE_ZALNOREN_DEVICE_FAILED_TO_UPDATE_CONFIGURATION, 10001);
        }
        else
        {
            logError("Timer reference is null. Device [{}] cannot automatically 'readIndicationStatus'. {}", this.getUID(),
                    ZALNOREN_TIMER_NOT_FOUND_NOTICE);
        }
    }

    private void stopTimerConfigurationUpdate()
    {
        Timer timer = getTimer();
        if (timer != null)
        {
            logInfo("DeviceUID [{}] unregistered itself to refresh all status", this.getUID());
            // Removing id 10001 leaves the periodic sync registration under id 10000 in place.
            timer.removeListener(/* eventListener */ this, /* id */ 10001);
        }
        else
        {
            logWarn("Timer reference is null. Device [{}] cannot stop existing timer. {}", this.getUID(), ZALNOREN_TIMER_NOT_FOUND_NOTICE);
        }
    }

    /**
     * Stops and re-adds the watchdog registration under id 10001; used by restartAllTimers.
     */
    protected void restartTimerConfigurationUpdate()
    {
        stopTimerConfigurationUpdate();
        startTimerConfigurationUpdate();
    }

    /**
     * Registers the periodic sync under id 10000 only for a positive resolved interval, so zero or
     * negative intervals give no timed sync; timer() answers that id with syncDevice.
     */
    private void startTimerReadIndicationStatusInterval()
    {
        Timer timer = getTimer();
        if (timer != null)
        {
            long interval = getReadIndicationStatusIntervalOrDefault();
            if (interval > 0)
            {
                logInfo("DeviceUID [{}] registered itself to refresh all status every [{}] ms", this.getUID(), interval);
                timer.addNotifyListener(this, 1, 1, interval, 10000);
            }
        }
        else
        {
            logError("Timer reference is null. Device [{}] cannot automatically 'readIndicationStatus'. {}", this.getUID(), ZALNOREN_TIMER_NOT_FOUND_NOTICE);
        }
    }

    private void stopTimerReadIndicationStatusInterval()
    {
        Timer timer = getTimer();
        if (timer != null)
        {
            logInfo("DeviceUID [{}] unregistered itself to refresh all status", this.getUID());
            timer.removeListener(/* eventListener */ this, /* id */ 10000);
        }
        else
        {
            logWarn("Timer reference is null. Device [{}] cannot stop existing timer. {}", this.getUID(), ZALNOREN_TIMER_NOT_FOUND_NOTICE);
        }
    }

    /**
     * Called after any interval change so the new period is used.
     */
    private void restartTimerReadIndicationStatusInterval()
    {
        stopTimerReadIndicationStatusInterval();
        startTimerReadIndicationStatusInterval();
    }

    @Override
    protected void unregister(final boolean clean)
    {
        logInfo("unregister({})", clean);

        // Trackers and the event registration are removed first, so no new tracker callbacks or
        // event deliveries are registered against this item during teardown.
        stopDeviceClassTracker();
        stopAdapterConfigurationServiceTracker();
        unsubscribeFromChildrenEvents();

        stopAllTimersOnUnregister();

        // Only a cleaning unregister removes the DeviceAdmin device and this item's KNX bridge
        // mappings and posts the delete event; a plain unregister keeps them.
        if (clean)
        {
            tryRemoveZalnoRenDevice();
            removeAllAssociatedKnxBridgeConfigurations();
            postDeviceDeleteEvent();
        }
        super.unregister(clean);
    }

    /**
     * Drops every bridge mapping registered with this item's uid.
     */
    private void removeAllAssociatedKnxBridgeConfigurations()
    {
        withKnxBridgeManager(kbm ->
        {
            kbm.removeAllMappingsForFunctionalItem(getUID());
        });
    }

    @Override
    public final String getDeviceFamily()
    {
        return this.deviceFamily;
    }

    @Override
    public final String getDeviceType()
    {
        return this.deviceType;
    }

    /**
     * The deviceType change is fired only when the value actually differs, see fireUpdatedValue.
     */
    protected void setDeviceType(String deviceType)
    {
        String oldValue = this.deviceType;
        this.deviceType = deviceType;
        fireUpdatedValue("deviceType", this.deviceType, oldValue);
    }

    @Override
    public final String getDeviceAdapter()
    {
        return this.deviceAdapter;
    }

    @Override
    public final DeviceDiscoveryStatusEnum getDiscoveryState()
    {
        return this.discoveryState;
    }

    @Override
    public void setDiscoveryState(final DeviceDiscoveryStatusEnum pDiscoveryState)
    {
        logInfo("setDiscoveryState({})", pDiscoveryState);
        // A null state is rejected before anything changes.
        checkNotNull(pDiscoveryState, "discoveryState");
        if (!pDiscoveryState.equals(this.discoveryState))
        {
            // Accepting a device first lets the factory check the adapter; if that check throws,
            // the state stays as it was because the assignment comes after it. The factory must be
            // a CommonDeviceFunctionalFactoryImpl.
            if (pDiscoveryState == DeviceDiscoveryStatusEnum.DISCOVERED_AND_ACCEPTED)
            {
                ((CommonDeviceFunctionalFactoryImpl) this.factory).checkCreationAndAcceptabilityForAdapter(this.getDeviceAdapter());
            }
            DeviceDiscoveryStatusEnum oldValue = this.discoveryState;
            this.discoveryState = pDiscoveryState;
            fireUpdatedValue("discoveryState", discoveryState, oldValue);

            // Besides the property change, a devices/crud/UPDATE event carries the old and new
            // state numbers.
            postDeviceDiscoveryStateUpdateEvent(this.discoveryState, oldValue);
        }
    }

    @Override
    public final String getDeviceUid()
    {
        return this.daDeviceUid;
    }

    /**
     * May be null if device has not been properly registered and configured yet.
     */
    @Override
    public final DeviceStatusEnum getDeviceStatus()
    {
        return deviceStatus;
    }

    /**
     * Please use very carefully Does NOT recalculate the configuration if the device status has changed !
     * 
     * @param deviceStatus
     */
    public void setDeviceStatus(final DeviceStatusEnum deviceStatus)
    {
        setDeviceStatusAndConditionallyUpdateConfiguration(deviceStatus, false);
    }

    /**
     * Used for status events of the DeviceAdmin device, where a new status may change the
     * configuration keys and values.
     */
    private void setDeviceStatusAndUpdateConfigurationValueIfDeviceStatusChanged(final DeviceStatusEnum deviceStatus)
    {
        setDeviceStatusAndConditionallyUpdateConfiguration(deviceStatus, true);
    }

    /**
     * Please use very carefully
     * 
     * @param deviceStatus
     * @param shouldRecalculateConfigurationOnDeviceStatusChanged
     */
    private void setDeviceStatusAndConditionallyUpdateConfiguration(final DeviceStatusEnum deviceStatus,
            final boolean shouldRecalculateConfigurationOnDeviceStatusChanged)
    {
        logInfo("setDeviceStatus({})", deviceStatus);

        checkNotNull(deviceStatus, "deviceStatus");

        // When the status is unchanged nothing happens, not even the afterDeviceStatusUpdate hook.
        if (!deviceStatus.equals(this.deviceStatus))
        {
            DeviceStatusEnum oldValue = this.deviceStatus;
            // The field is set before recalculation so the adapter decides with the new status;
            // listeners get the deviceStatus change only after both the recalculation and
            // afterDeviceStatusUpdate have run.
            this.deviceStatus = deviceStatus;
            if (shouldRecalculateConfigurationOnDeviceStatusChanged)
            {
                fireConfigurationKeysChangedAndRecalculateConfiguration();
            }
            afterDeviceStatusUpdate(oldValue, this.deviceStatus);
            fireUpdatedValue("deviceStatus", this.deviceStatus, oldValue);
        }
    }

    /**
     * Hook for subclasses, called after any recalculation and before the deviceStatus change is
     * fired; the old value is null on the first status.
     */
    protected void afterDeviceStatusUpdate(DeviceStatusEnum oldValue, DeviceStatusEnum newValue)
    {
        logDebug("afterDeviceStatusUpdate({},{})", oldValue, newValue);
    }

    @Override
    public final boolean getIsReadOnly()
    {
        // Read-only when externalSourceId equals the one external source checked here; any other
        // or null source is writable.
        return ExternalSourceEnum.TXA100.equals(externalSourceId);
    }

    protected final void checkDeviceIsWritable()
    {
        // Throws only when the item is registered, read-only and not inside updateProperties, so
        // updateProperties can still write configuration on a read-only device.
        if (hasAlreadyCalledRegisterCallback() && getIsReadOnly() && !getIsUpdatingProperties())
        {
            logError("Device is registered and read only, this should not have been called !");
            throw new IllegalArgumentException("Device configuration properties are read-only, its configuration cannot be changed.");
        }
    }

    /**
     * Device class names DeviceManager lists for this type and adapter, without the availableIf
     * filtering of getFilteredDeviceClasses; the set stays empty unless the DeviceManager closure
     * runs.
     */
    @Override
    public Set<String> getDeviceClassNames()
    {
        final Set<String> dcoClassNames = new HashSet<>();
        withDeviceManager(deviceManager ->
        {
            final List<DeviceClassWithPrefix> deviceClassesWithPrefix = deviceManager.getDeviceClasses(this.getDeviceType(), this.getDeviceAdapter());
            for (DeviceClassWithPrefix deviceClassWithPrefix : deviceClassesWithPrefix)
            {
                dcoClassNames.add(deviceClassWithPrefix.getDeviceClass().getName());
            }
        });
        return dcoClassNames;
    }

    /**
     * Runs the closure on each device class object registered for this device and the optional
     * prefix; finding none throws IllegalStateException, while several matches are all processed.
     */
    protected <T> void withDeviceClassObject(final Class<T> clazz, final String prefix, final FIUtils.WithServiceClosure<T> closure)
    {
        int dcoCount = withDeviceClassObjectInternal(clazz, prefix, closure);
        if (dcoCount == 0)
        {
            logWarn(LOG_IMPOSSIBLE_TO_FIND_DCO_FOR, clazz, this.getClass());
            throw new IllegalStateException("Impossible to get device class object [" + clazz.getName() + "] with prefix [" + prefix + LOG_FOR_CLASS
                    + this.getClass().getName() + "]. " + LOG_PLEASE_CHECK_THAT_DEVICE_IS_CORRECTLY_CONFIGURED_AND_TRY_AGAIN);
        }
    }

    /**
     * Same lookup, but returns the count from withServiceFilter instead of throwing when nothing
     * matches.
     */
    protected <T> int withDeviceClassObjectNoException(final Class<T> clazz, final String prefix, final FIUtils.WithServiceClosure<T> closure)
    {
        return withDeviceClassObjectInternal(clazz, prefix, closure);
    }

    /**
     * Runs the closure on a device class object matched by device uid and optional prefix and
     * returns its result; an invalid filter becomes IllegalStateException.
     */
    protected <T, V> V runDeviceClassObject(final Class<T> clazz, final String prefix, final FIUtils.WithServiceClosureReturn<T, V> closure)
    {
        String ldapFilter = createLdapFilterForPrefix(prefix);
        try
        {
            return FIUtils.runServiceByFilter(ldapFilter, clazz, this.bundleContext, closure);
        }
        catch (InvalidSyntaxException e)
        {
            logError(LOG_INVALID_LDAP_FILTER_STRING, ldapFilter, e);
            throw new IllegalStateException(MessageFormat.format(LOG_INVALID_LDAP_FILTER_STRING_WHEN_LOOKING_FOR_DEVICE_CLASSES, ldapFilter));
        }
    }

    protected <T> boolean withZalnorenDeviceClassObject(final Class<T> clazz, final FIUtils.WithServiceClosure<T> withServiceClosure)
    {
        return withZalnorenDeviceClassObject(clazz, null, withServiceClosure);
    }

    /**
     * Filter example: device uid 'x:DA' and uidFilter 'u' give (&(device.uid=x:DA)(uid=u));
     * without uidFilter the AND holds the single device.uid condition.
     */
    protected <T> boolean withZalnorenDeviceClassObject(final Class<T> clazz, final String uidFilter, final FIUtils.WithServiceClosure<T> withServiceClosure)
    {
        return withServiceFilter(clazz,
                "(&(device.uid=" + getDeviceUid() + ")" + (uidFilter == null ? "" : "(uid=" + uidFilter + ")") + ")", withServiceClosure);
    }

    protected <T> boolean hasZalnorenDeviceClassObject(final Class<T> clazz)
    {
        return hasZalnorenDeviceClassObject(clazz, null);
    }

    /**
     * Builds the same filter as withZalnorenDeviceClassObject but only tests whether a match
     * exists, running nothing.
     */
    protected <T> boolean hasZalnorenDeviceClassObject(final Class<T> clazz, final String uidFilter)
    {
        String ldapFilter = "(&(device.uid=" + getDeviceUid() + ")" + (uidFilter == null ? "" : "(uid=" + uidFilter + ")") + ")";
        try
        {
            return FIUtils.hasItemByFilter(ldapFilter, clazz, this.getBundleContext());
        }
        catch (InvalidSyntaxException e)
        {
            logError(LOG_INVALID_LDAP_FILTER_STRING, ldapFilter, e);
            throw new IllegalStateException(MessageFormat.format(LOG_INVALID_LDAP_FILTER_STRING_WHEN_LOOKING_FOR_DEVICE_CLASSES, ldapFilter));
        }
    }

    /**
     * Calls the code in parameter on all currently existing object implementing the class for the group
     * <p>
     * Eg obtain all the devices associated to the group
     * 
     * @param clazz
     * @param groupUid
     *            : UID of a given group
     * @param withServiceClosure
     */
    protected <T> boolean withZalnorenDeviceClassGroupObject(final Class<T> clazz, final String groupUid, final FIUtils.WithServiceClosure<T> withServiceClosure)
    {
        // Like every caller of the public withServiceFilter, this requires exactly one match.
        return withServiceFilter(clazz, "(device.uid=" + groupUid + ")", withServiceClosure);
    }

    /**
     * Matches the DeviceAdmin device on its own uid property; exactly one must match or
     * IllegalStateException is thrown.
     */
    protected boolean withZalnorenDevice(FIUtils.WithServiceClosure<Device> withServiceClosure)
    {
        return withServiceFilter(Device.class, "(uid=" + getDeviceUid() + ")", withServiceClosure);
    }

    /**
     * The closure runs on every match before the count is checked, so with two matches both are
     * processed and IllegalStateException is still thrown; zero matches also throw.
     */
    protected <T> boolean withServiceFilter(final Class<T> clazz, final String filter, final FIUtils.WithServiceClosure<T> withServiceClosure)
    {
        int serviceFoundCount = withServiceFilter(clazz, filter, false, withServiceClosure);

        if (serviceFoundCount == 1)
        {
            return true;
        }

        logWarn(LOG_IMPOSSIBLE_TO_FIND_DCO_FOR, clazz, this.getClass());
        throw new IllegalStateException("Impossible to get the device class object [" + clazz.getName() + "] with ldap filter [" + filter + LOG_FOR_CLASS
                + this.getClass().getName() + "]. " + LOG_PLEASE_CHECK_THAT_DEVICE_IS_CORRECTLY_CONFIGURED_AND_TRY_AGAIN);
    }

    private <T> int withDeviceClassObjectInternal(final Class<T> clazz, final String prefix, final FIUtils.WithServiceClosure<T> closure)
    {
        String ldapFilter = createLdapFilterForPrefix(prefix);
        return withServiceFilter(clazz, ldapFilter, false, closure);
    }

    /**
     * Example: device uid 'x:DA' gives (device.uid=x:DA), and with prefix 'p' gives
     * (&(device.uid=x:DA)(prefix=p)); values are inserted as they are, so they must not contain
     * LDAP filter special characters such as parentheses.
     */
    private String createLdapFilterForPrefix(final String prefix)
    {
        String ldapFilter = "(device.uid=" + getDeviceUid() + ")";
        if (prefix != null)
        {
            ldapFilter = "(&" + ldapFilter + "(prefix=" + prefix + "))";
        }
        return ldapFilter;
    }

    /**
     * Registers this object for PROPERTY_CHANGED events matching createDeviceEventFilterString, or
     * updates the filter of the existing registration; a null filter removes the registration
     * instead.
     */
    protected final void subscribeToDAEvents()
    {
        String filter = createDeviceEventFilterString();

        if (filter != null)
        {
            Dictionary<String, Object> lEventProperties = new Hashtable<>();
            lEventProperties.put(EventConstants.EVENT_FILTER, filter);
            String[] topics = new String[1];
            topics[0] = "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED";
            lEventProperties.put(EventConstants.EVENT_TOPIC, topics);
            if (confSR == null)
            {
                confSR = getBundleContext().registerService(EventHandler.class, this, lEventProperties);
            }
            else
            {
                confSR.setProperties(lEventProperties);
            }
        }
        else
        {
            unsubscribeFromChildrenEvents();
        }
    }

    protected final void unsubscribeFromChildrenEvents()
    {
        if (confSR != null)
        {
            confSR.unregister();
            confSR = null;
        }
    }

    private void withAdapterConfigurationService(final FIUtils.WithServiceClosure<AdapterConfigurationService> withServiceClosure)
    {
        // Selects the AdapterConfigurationService whose deviceAdapter property equals this item's
        // adapter.
        String filter = LdapFilterUtils.stringEqual("deviceAdapter", getDeviceAdapter());
        FIUtils.withServiceByFilter(filter, AdapterConfigurationService.class, getBundleContext(), withServiceClosure);
    }

    private void withKnxBridgeManager(final FIUtils.WithServiceClosure<KnxBridgeManager> withServiceClosure)
    {
        FIUtils.withServiceByClass(KnxBridgeManager.class, this.bundleContext, withServiceClosure);
    }

    @Override
    public void handleEvent(final Event event)
    {
        // Returns at once so the EventAdmin delivery thread is not held; the work runs later on
        // EVENT_THREAD_EXECUTOR.
        EVENT_THREAD_EXECUTOR.submit(() ->
        {
            asyncHandleEvent(event);
        });
    }

    protected final void asyncHandleEvent(final Event event)
    {
        String topic = event.getTopic();
        if ("com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED".equals(topic))
        {
            String propertyName = (String) event.getProperty("property.name");
            // A 'status' change comes from the DeviceAdmin device; it is mapped to
            // DeviceStatusEnum and may recalculate the configuration.
            if ("status".equals(propertyName))
            {
                final DeviceStatus zalnorenDeviceStatusNew = (DeviceStatus) event.getProperty("property.value.new");
                final DeviceStatus zalnorenDeviceStatusOld = (DeviceStatus) event.getProperty("property.value.old");

                logInfo("handleEvent {} : {} <- {}", propertyName, zalnorenDeviceStatusNew, zalnorenDeviceStatusOld);
                DeviceStatusEnum newDeviceStatus = DeviceStatusEnum.getDeviceStatusEnumValueFromZalnorenDeviceStatus(zalnorenDeviceStatusNew);
                setDeviceStatusAndUpdateConfigurationValueIfDeviceStatusChanged(newDeviceStatus);
            }
            else
            {
                // Any other property change is handed to the subclass together with the item uid,
                // device uid and prefix of its source.
                String itemUid = (String) event.getProperty("uid");
                String deviceUid = (String) event.getProperty("device.uid");
                String prefix = (String) event.getProperty("prefix");
                Object newValue = event.getProperty("property.value.new");
                Object oldValue = event.getProperty("property.value.old");
                logInfo("handleEvent : {}, {}, {}, {}, {}", propertyName, itemUid, prefix, newValue, oldValue);
                handleDeviceEvent(propertyName, itemUid, deviceUid, prefix, newValue, oldValue);
            }
        }
        else if ("com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED".equals(topic))
        {
            // Operation-executed events go to the overridable hook; any other topic is only
            // logged.
            handleOperationExecutedEvent(event);
        }
        else
        {
            logDebug("handleEvent() unknown event : {}", event);
        }
    }

    @Override
    public final void applyReadIndicationStatusIntervalChange()
    {
        // Re-evaluates read-status mode, then restarts the sync timer only when this item has no
        // interval of its own and so follows the DeviceConfigurationService value.
        updatedReadIndicationStatusIntervalOrDefault();
        if (readIndicationStatusInterval == null)
        {
            restartTimerReadIndicationStatusInterval();
        }
    }

    /**
     * ORs two conditions: events whose device.uid is this device, from its device class objects,
     * and 'status' changes of the object whose uid is this device. Subclasses may override it, and
     * returning null unsubscribes.
     */
    protected String createDeviceEventFilterString()
    {
        Set<String> conditions = new HashSet<>();
        conditions.add(getDeviceDCOLdapFilter(getDeviceUid()));
        conditions.add(getDAStatusLdapFilter(getDeviceUid()));
        return LdapFilterUtils.stringWithOperatorOr(conditions);
    }

    protected static String getDeviceDCOLdapFilter(final String pUID)
    {
        return LdapFilterUtils.stringEqual("device.uid", pUID);
    }

    protected static String getDAStatusLdapFilter(final String pUID)
    {
        Set<String> conditions = new HashSet<>();
        conditions.add(LdapFilterUtils.stringEqual("uid", pUID));
        conditions.add(LdapFilterUtils.stringEqual("property.name", "status"));
        return LdapFilterUtils.stringWithOperatorAnd(conditions);
    }

    /**
     * Raw list from DeviceManager; stays empty unless the DeviceManager closure runs.
     */
    protected final List<DeviceClassWithPrefix> getDeviceClasses()
    {
        final List<DeviceClassWithPrefix> deviceClasses = new ArrayList<>();
        withDeviceManager(deviceManager ->
        {
            deviceClasses.addAll(deviceManager.getDeviceClasses(this.getDeviceType(), this.getDeviceAdapter()));
        });
        return deviceClasses;
    }

    /**
     * Keeps classes without an availableIf method name. For the others, the named method is found
     * through the class hierarchy, invoked on this item without arguments, and the class is kept
     * only if it returns true; a missing method is logged and the class dropped.
     */
    List<DeviceClassWithPrefix> getFilteredDeviceClasses()
    {
        List<DeviceClassWithPrefix> dcoClasses = getDeviceClasses();

        List<DeviceClassWithPrefix> filteredDcoClasses = new ArrayList<>();
        for (DeviceClassWithPrefix dcoClass : dcoClasses)
        {
            String methodName = dcoClass.getAvailableIfMethodName();
            if (methodName != null)
            {
                Method method = ReflectionUtils.findMethodRecursive(this.getClass(), methodName);
                if (method == null)
                {
                    logError("Impossible to call method [{}] on class [{}]. Please check that method exists.", methodName, this.getClass());
                    continue;
                }

                boolean isDcoAvailable = (Boolean) ReflectionUtils.tryInvoke(method, this);
                if (isDcoAvailable)
                {
                    filteredDcoClasses.add(dcoClass);
                }
                continue;
            }
            filteredDcoClasses.add(dcoClass);
        }
        return filteredDcoClasses;
    }

    @Override
    public List<DeviceConfigurationBean> getConfiguration()
    {
        return ObjectUtils.clone(this.configuration);
    }

    @Override
    public int getConfigurationVersion()
    {
        return this.configurationVersion;
    }

    /**
     * Only these two adapters push configuration to DeviceAdmin as a DeviceDescriptor; IoT
     * adapters use the KNX bridge instead, see processConfigurationQueueInternal.
     */
    public boolean hasConfiguration()
    {
        return "Cameras".equals(this.deviceAdapter) || "KNX".equals(this.deviceAdapter);
    }

    @Override
    public void setConfiguration(final List<DeviceConfigurationBean> newConfiguration)
    {
        logInfo("setConfiguration({})", newConfiguration == null ? null : Arrays.deepToString(newConfiguration.toArray()));
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkDeviceIsWritable();
        // An empty list is refused here; clearing goes through clearConfiguration, which queues a
        // CLEAR.
        if (newConfiguration == null || newConfiguration.isEmpty())
        {
            throw new IllegalArgumentException("configuration parameter is null or empty. To clear current configuration, use clearConfiguration operation.");
        }
        setConfigurationInternal(newConfiguration);
    }

    /*
     * It does not check writability, it is intended to access this method only when the checks has been already done by caller
     */
    public void setConfigurationInternal(final List<DeviceConfigurationBean> newConfiguration)
    {
        logInfo("setConfigurationInternal({})", newConfiguration == null ? null : Arrays.deepToString(newConfiguration.toArray()));
        // Queued rather than applied directly, so a request arriving during an application waits
        // and is squashed with later ones.
        configurationQueue.add(new DeviceConfigurationQueueEntry(DeviceConfigurationQueueEntry.UpdateType.SET, newConfiguration));
        processConfigurationQueue();
    }

    /**
     * A null configuration means clear. The saved configuration is read before anything changes,
     * for rollback; items with neither DeviceAdmin configuration nor an IoT adapter ignore the
     * request.
     */
    protected void processConfigurationQueueInternal(final List<DeviceConfigurationBean> newConfiguration)
    {
        logInfo("processConfigurationQueueInternal({})", newConfiguration == null ? null : Arrays.deepToString(newConfiguration.toArray()));
        List<DeviceConfigurationBean> savedConfiguration = this.getConfiguration();
        if (this.hasConfiguration())
        {
            doApplyConfiguration(newConfiguration, savedConfiguration);
        }
        else if (this.isIotDevice())
        {
            this.doApplyKnxBridgeConfiguration(newConfiguration, savedConfiguration);
        }
    }

    /**
     * Tries the new configuration, then the saved one, and as a last resort queues a clear; each
     * attempt replaces all bridge mappings of this item.
     */
    private void doApplyKnxBridgeConfiguration(final List<DeviceConfigurationBean> newConfiguration, final List<DeviceConfigurationBean> savedConfiguration)
    {
        withKnxBridgeManager(kbm ->
        {
            try
            {
                doApplyKnxBridgeConfigurationOnKnxBridgeManager(newConfiguration);
            }
            catch (Exception e)
            {
                logError("Impossible to apply new configuration. Trying to apply previous configuration...", e);
                try
                {
                    doApplyKnxBridgeConfigurationOnKnxBridgeManager(savedConfiguration);
                }
                catch (Exception e2)
                {
                    logError("Impossible to rollback to saved configuration", e2);
                    clearConfiguration();
                }
            }
        });
    }

    /**
     * Marks every entry available in place and returns the same list; null passes through.
     */
    private static List<DeviceConfigurationBean> setIsAvailableForAllKeys(final List<DeviceConfigurationBean> newConfiguration)
    {
        if (newConfiguration != null)
        {
            for (DeviceConfigurationBean deviceConfigurationBean : newConfiguration)
            {
                deviceConfigurationBean.setIsAvailable(true);
            }
        }
        return newConfiguration;
    }

    /**
     * Returns clones whose values are null while their names and other fields are kept; null input
     * gives an empty list.
     */
    private static List<DeviceConfigurationBean> setNullValueForAllKeys(final List<DeviceConfigurationBean> newConfiguration)
    {
        List<DeviceConfigurationBean> result = new ArrayList<>();
        if (newConfiguration != null)
        {
            for (DeviceConfigurationBean deviceConfigurationBean : newConfiguration)
            {
                DeviceConfigurationBean clone = deviceConfigurationBean.clone();
                clone.setValue(null);
                result.add(clone);
            }
        }
        return result;
    }

    private void doApplyKnxBridgeConfigurationOnKnxBridgeManager(final List<DeviceConfigurationBean> newConfiguration)
    {
        this.withKnxBridgeManager(knxBridgeManager -> doApplyKnxBridgeConfigurationOnKnxBridgeManager(knxBridgeManager, newConfiguration));
    }

    /**
     * Existing mappings are removed first, so the result reflects only the given configuration.
     * Entries without a group address add no mapping, and middle parts other than 'operation' or
     * 'property' are ignored; a null configuration keeps the keys but sets every value to null.
     */
    private void doApplyKnxBridgeConfigurationOnKnxBridgeManager(final KnxBridgeManager knxBridgeManager, final List<DeviceConfigurationBean> newConfiguration)
    {
        knxBridgeManager.removeAllMappingsForFunctionalItem(this.getUID());
        if (newConfiguration != null)
        {
            final Map<String, KNXBridgeConfigurationBean> knxBridgeConfiguration = this.convertConfigurationToKNXBridgeConfigurationList(newConfiguration);
            for (KNXBridgeConfigurationBean conf : knxBridgeConfiguration.values())
            {
                if (conf.getKnxGroupAddress() != null)
                {
                    switch (conf.getMiddle())
                    {
                    case "operation":
                        knxBridgeManager.addMappingKnxToFiOperation(conf.getKnxGroupAddress(), conf.getKnxDatapointType(), this.getUID(), conf.getPrefix());
                        break;
                    case "property":
                        knxBridgeManager.addMappingKnxToFiProperty(conf.getKnxGroupAddress(), conf.getKnxDatapointType(), this.getUID(), conf.getPrefix());
                        break;
                    default:
                        break;
                    }
                }
            }
            // Stored with every key marked available, which also bumps configurationVersion.
            this.setConfigurationPropertyInternal(setIsAvailableForAllKeys(newConfiguration));
        }
        else
        {
            this.setConfigurationPropertyInternal(setNullValueForAllKeys(this.getConfiguration()));
        }
    }

    private boolean isIotDevice()
    {
        return IotConstants.IOT_ADAPTER_NAMES.contains(this.deviceAdapter);
    }

    /**
     * Synchronized with queue processing. In order: the flag blocks further queue processing, any
     * old watchdog is stopped, and the existing DeviceAdmin device and state properties are
     * cleared before the new device is created.
     */
    protected synchronized void doApplyConfiguration(final List<DeviceConfigurationBean> newConfiguration, List<DeviceConfigurationBean> savedConfiguration)
    {
        isCurrentlyApplyingConfiguration = true;
        stopTimerConfigurationUpdate();
        this.internalClearConfiguration();
        if (newConfiguration == null || newConfiguration.isEmpty())
        {
            this.setConfigurationPropertyInternalAsCleared();
        }
        else
        {
            // Only keys that getAvailableKeys reports for the saved configuration are sent to
            // DeviceAdmin.
            Set<String> availableKeys = DeviceConfigurationUtils.getAvailableKeys(savedConfiguration);
            List<DeviceConfigurationBean> configurationWithOnlyAvailableKeys = DeviceConfigurationUtils.retainOnlyKeys(newConfiguration, availableKeys);
            // The watchdog starts before creation, so if no status recalculation ends this
            // application within 20 s, timer() marks the configuration values cleared.
            this.startTimerConfigurationUpdate();
            applyConfiguration(availableKeys, configurationWithOnlyAvailableKeys, savedConfiguration);
        }
    }

    /*
     * Creates the device with the new configuration; on failure, reverts to the saved configuration
     * restricted to the available keys.
     */
    protected final void applyConfiguration(Set<String> availableKeys, List<DeviceConfigurationBean> configurationWithOnlyAvailableKeys,
            List<DeviceConfigurationBean> savedConfiguration)
    {
        try
        {
            createZalnoRenDeviceIfNotEmpty(configurationWithOnlyAvailableKeys);
        }
        catch (IllegalArgumentException e)
        {
            // Only IllegalArgumentException triggers a rollback; the saved configuration is
            // restricted to the same available keys before the device is created again.
            List<DeviceConfigurationBean> filteredSavedConfiguration = DeviceConfigurationUtils.retainOnlyKeys(savedConfiguration, availableKeys);
            // When nothing is left to restore, no revert is tried and the failure is reported
            // directly.
            if (!filteredSavedConfiguration.isEmpty())
            {
                try
                {
                    createZalnoRenDeviceIfNotEmpty(filteredSavedConfiguration);
                }
                catch (IllegalArgumentException revertException)
                {
                    // If the old configuration cannot be restored either, the values are cleared
                    // and the application ends.
                    this.setConfigurationPropertyInternalAsCleared();
                    throw new IllegalArgumentException("Impossible to revert to previous configuration. Device configuration is lost. See log for details.",
                            revertException);
                }
            }
            // Also reached after a successful revert, so callers always see that the new
            // configuration failed.
            throw new IllegalArgumentException("Impossible to setConfiguration, reverted to previous configuration. See log for details.", e);
        }
    }

    /**
     * A configuration that yields no device items creates no device and leaves the values cleared.
     */
    private void createZalnoRenDeviceIfNotEmpty(List<DeviceConfigurationBean> configuration)
    {
        DeviceDescriptor deviceDescriptor = createZalnoRenDeviceDescriptor(configuration);
        if (deviceDescriptor != null)
        {
            ((CommonDeviceFunctionalFactoryImpl) this.factory).createDeviceWithDeviceAdmin(deviceDescriptor);
        }
        else
        {
            this.setConfigurationPropertyInternalAsCleared();
        }
    }

    /**
     * Logs the descriptor's attributes and those of each item before creation; returns null when
     * no items could be built.
     */
    private DeviceDescriptor createZalnoRenDeviceDescriptor(final List<DeviceConfigurationBean> configuration)
    {
        final DeviceDescriptor deviceDescriptor = this.convertConfigurationToDeviceDescriptor(configuration);
        if (deviceDescriptor != null)
        {
            logInfo("Request a new Device to DeviceAdmin using this attributes: {}", deviceDescriptor.getAttributesValues());
            for (DeviceItemDescriptor descriptor : deviceDescriptor.getItems())
            {
                logInfo("- with descriptor getAttributes: {}", descriptor.getAttributes());
            }
        }

        return deviceDescriptor;
    }

    /**
     * The family comes from DeviceManager for the current deviceType, not from the deviceFamily
     * field. The configuration goes through keepOnlyUniqueKeys before items are built, and with no
     * items null is returned so no device is requested.
     */
    private DeviceDescriptor convertConfigurationToDeviceDescriptor(final List<DeviceConfigurationBean> configuration)
    {
        StringBuilder deviceFamilyBuilder = new StringBuilder();
        this.withDeviceManager(deviceManager ->
        {
            deviceFamilyBuilder.append(deviceManager.getDeviceFamily(this.deviceType));
        });
        Map<String, String> lDeviceCommonAttributes = createDeviceCommonAttributes(this.deviceType, deviceFamilyBuilder.toString());
        final Collection<DeviceItemDescriptor> descriptors = createDeviceDescriptorItems(DeviceConfigurationUtils.keepOnlyUniqueKeys(configuration));
        if (descriptors.isEmpty())
        {
            return null;
        }
        return DeviceDescriptor.create(this.getDeviceUid(), this.deviceType, null, this.deviceAdapter, descriptors, lDeviceCommonAttributes);
    }

    private Map<String, KNXBridgeConfigurationBean> convertConfigurationToKNXBridgeConfigurationList(final List<DeviceConfigurationBean> configuration)
    {
        final Map<String, KNXBridgeConfigurationBean> knxBridgeConfiguration = new HashMap<>();
        for (DeviceConfigurationBean deviceConfiguration : configuration)
        {
            final String key = deviceConfiguration.getName();
            final String value = deviceConfiguration.getValue();

            // Keys have the form prefix.middle.suffix, e.g. 'p.property.address' and
            // 'p.property.type' both fill the entry stored under 'p.property'. A key with fewer
            // than three parts makes the indexing throw ArrayIndexOutOfBoundsException, and parts
            // past the third are ignored.
            final String[] splittedKey = key.split("\\.");

            final String keyPrefix = splittedKey[0];
            final String keyMiddle = splittedKey[1];
            final String keySuffix = splittedKey[2];

            final String mapKey = keyPrefix + "." + keyMiddle;
            KNXBridgeConfigurationBean entry = knxBridgeConfiguration.get(mapKey);
            if (entry == null)
            {
                entry = new KNXBridgeConfigurationBean(keyPrefix, keyMiddle, null, null);
                knxBridgeConfiguration.put(mapKey, entry);
            }
            if (keySuffix.equals("address"))
            {
                entry.setKnxGroupAddress(value);
            }
            else if (keySuffix.equals("type"))
            {
                // The datapoint type is read from the first available value in the key's metadata,
                // not from the entry's value; suffixes other than address and type are ignored.
                final DatapointType datapointType = DatapointType.getDatapointType(deviceConfiguration.getMetadata().getAvailableValues().get(0));
                // Formatted as major.minor with a three-digit minor, or major.x when the minor is
                // zero or less: major 5 with minor 1 gives '5.001', and minor 0 gives '5.x'.
                final String knxDatapointType = datapointType.getMajorNumber() + "." + (datapointType.getMinorNumber() > 0
                        ? String.format(Locale.ENGLISH, "%03d", datapointType.getMinorNumber()) : "x");
                entry.setKnxDatapointType(knxDatapointType);
            }
        }
        return knxBridgeConfiguration;
    }

    @Override
    public final void clearConfiguration()
    {
        logInfo("clearConfiguration()");
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        // Unlike setConfiguration and updateConfiguration, no writability check is made; the KNX
        // bridge rollback also calls this.
        configurationQueue.add(new DeviceConfigurationQueueEntry(DeviceConfigurationQueueEntry.UpdateType.CLEAR));
        processConfigurationQueue();
    }

    private void internalClearConfiguration()
    {
        this.tryRemoveZalnoRenDevice();
        this.setDeviceStatus(DeviceStatusEnum.NOT_CONFIGURED);
        this.clearInternalStateProperties();
    }

    @Override
    public final void updateConfiguration(final List<DeviceConfigurationBean> configurationDiff)
    {
        logInfo("updateConfiguration({})", configurationDiff);
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkDeviceIsWritable();
        // Same checks as setConfiguration, except that any diff is accepted, including null or
        // empty.
        updateConfigurationInternal(configurationDiff);
    }

    /**
     * Note that this method does not call any check method before executing the intended action !
     * 
     * @param configurationDiff
     */
    private void updateConfigurationInternal(final List<DeviceConfigurationBean> configurationDiff)
    {
        logInfo("updateConfigurationNoChecks({})", configurationDiff);
        // reapplyConfiguration passes a null diff here to requeue the current configuration
        // through the usual path.
        configurationQueue.add(new DeviceConfigurationQueueEntry(DeviceConfigurationQueueEntry.UpdateType.UPDATE, configurationDiff));
        processConfigurationQueue();
    }

    @Override
    public void afterSuccessfulDowngradeOrUpgrade()
    {
        // The adapter's default keys are reconciled first, then the result is reapplied whatever
        // the current device status.
        this.withAdapterConfigurationService(adapter ->
        {
            addMissingKeysAndRemoveDeprecatedKeys(adapter);
        });
        this.applyConfigurationAfterUpgrade();
    }

    /**
     * Adds default keys missing from the configuration and drops keys no longer among the
     * defaults, keeping the current values of the rest. Example: defaults {a, b} and current {b,
     * c} give {b, a} with b's value kept.
     */
    private void addMissingKeysAndRemoveDeprecatedKeys(final AdapterConfigurationService adapter)
    {
        List<DeviceConfigurationBean> initialConfigurationBeanList = this.getInitialConfigurationValue(adapter);
        List<DeviceConfigurationBean> cleanConfiguration = this.getConfiguration();
        for (DeviceConfigurationBean initConfigurationBean : initialConfigurationBeanList)
        {
            if (!DeviceConfigurationUtils.containsKey(cleanConfiguration, initConfigurationBean.getName()))
            {
                cleanConfiguration.add(initConfigurationBean);
            }
        }
        Set<String> validKeys = DeviceConfigurationUtils.getAllKeys(initialConfigurationBeanList);
        cleanConfiguration = DeviceConfigurationUtils.retainOnlyKeys(cleanConfiguration, validKeys);
        this.setConfigurationPropertyInternal(cleanConfiguration);
    }

    protected final void applyConfigurationAfterUpgrade()
    {
        applyUpdatedConfiguration(true);
    }

    protected final void applyUpdatedConfiguration()
    {
        applyUpdatedConfiguration(false);
    }

    /**
     * During updateProperties the reapply is deferred to the end of the batch. Otherwise the keys
     * are refreshed, and the configuration is requeued when forced or when the device has a status
     * other than null or NOT_CONFIGURED.
     */
    protected final void applyUpdatedConfiguration(final boolean forceReapply)
    {
        if (getIsUpdatingProperties())
        {
            synchronized (this)
            {
                updateConfigurationNeededAfterwards = true;
            }
        }
        else
        {
            logInfo("applyUpdatedConfiguration()");
            this.fireConfigurationKeysChanged();
            if (forceReapply || (this.deviceStatus != null && this.deviceStatus != DeviceStatusEnum.NOT_CONFIGURED))
            {
                this.reapplyConfiguration();
            }
        }
    }

    /**
     * True only while doUpdatePropertiesSynchronized is applying a batch.
     */
    private boolean isUpdatingProperties;
    /**
     * Records that a reapply was asked for during a property batch; the batch's finally block
     * consumes it.
     */
    private boolean updateConfigurationNeededAfterwards;

    private boolean getIsUpdatingProperties()
    {
        return isUpdatingProperties;
    }

    public final void reapplyConfiguration()
    {
        logInfo("reapplyConfiguration()");
        // Needs the same admin permission as the other configuration operations, but no
        // writability check.
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        this.updateConfigurationInternal(null);
    }

    private void tryRemoveZalnoRenDevice()
    {
        // Only adapters with DeviceAdmin configuration have a device to remove; any failure is
        // logged at debug level and ignored, so clearing or unregistering goes on.
        if (hasConfiguration())
        {
            String deviceAdminDeviceUid = getDeviceUid();
            try
            {
                ((CommonDeviceFunctionalFactoryImpl) factory).removeDeviceWithDeviceAdmin(deviceAdminDeviceUid);
            }
            catch (final Exception e)
            {
                logDebug(e.getMessage(), e);
            }
        }
    }

    /**
     * Builds one item for each filtered device class that receives at least one attribute; its uid
     * is the DeviceAdmin uid, ':' and the prefix, e.g. 'x:DA' and 'p' give 'x:DA:p'.
     */
    private Collection<DeviceItemDescriptor> createDeviceDescriptorItems(final List<DeviceConfigurationBean> configuration)
    {
        final List<DeviceItemDescriptor> deviceItemDescriptors = new ArrayList<>();

        for (DeviceClassWithPrefix deviceClassWithPrefix : getFilteredDeviceClasses())
        {
            Map<String, String> deviceItemAttributes = new HashMap<>();
            String prefix = deviceClassWithPrefix.getPrefix();
            Class<?> deviceClass = deviceClassWithPrefix.getDeviceClass();
            Map<String, String> parameters = deviceClassWithPrefix.getParameters();
            this.addDeviceItemAttributes(deviceItemAttributes, deviceClass, prefix, parameters, configuration);

            if (!deviceItemAttributes.isEmpty())
            {
                String uid = new StringBuilder(getDeviceUid()).append(':').append(prefix).toString();
                deviceItemDescriptors.add(new DeviceItemDescriptor(deviceClass.getName(), uid, deviceClass.getSimpleName(), null, deviceItemAttributes));
            }
        }

        return deviceItemDescriptors;
    }

    /**
     * By default only classes with a KnxDeviceClassProvider registered for their class name get
     * attributes, and 'prefix' is added only when a datapoint was added; subclasses can override
     * this for other adapters.
     */
    protected void addDeviceItemAttributes(final Map<String, String> deviceItemAttributes, final Class<?> deviceClass, final String prefix,
            Map<String, String> parameters, final List<DeviceConfigurationBean> configuration)
    {
        final KnxDeviceClassProvider knxDeviceClassProvider = getKnxDeviceClassProvider(deviceClass.getName());
        if (knxDeviceClassProvider != null)
        {
            addKnxDatapointNames(deviceItemAttributes, knxDeviceClassProvider, deviceClass.getSimpleName(), prefix, parameters, configuration);
            if (!deviceItemAttributes.isEmpty())
            {
                deviceItemAttributes.put("prefix", prefix);
            }
        }
    }

    private KnxDeviceClassProvider getKnxDeviceClassProvider(final String deviceClass)
    {
        // Looks the provider up by its deviceClass registration property; null when none is found.
        return getService(KnxDeviceClassProvider.class, null, deviceClass);
    }

    private void addKnxDatapointNames(final Map<String, String> deviceItemAttributes, final KnxDeviceClassProvider provider, final String simpleClassName,
            final String prefix, Map<String, String> parameters, final List<DeviceConfigurationBean> configuration)
    {
        if (provider.getDatapointNames() != null)
        {
            for (final String datapoint : provider.getDatapointNames())
            {
                // For datapoint 'sw', prefix 'p' and class 'Dimmer', the configuration key
                // 'p.sw.address' becomes the attribute 'Dimmer.sw.address'; datapoints with a
                // blank address are skipped entirely.
                final String suffixDptAddress = "." + datapoint + ".address";

                final String address = DeviceConfigurationUtils.getValue(configuration, prefix + suffixDptAddress);

                if (isNotBlank(address))
                {
                    deviceItemAttributes.put(simpleClassName + suffixDptAddress, address);

                    final String suffixDptType = "." + datapoint + ".type";

                    String type = null;
                    if (parameters != null)
                    {
                        type = parameters.get(datapoint);
                    }
                    // Type precedence: the class parameter for the datapoint unless it is missing,
                    // empty or contains '[', then the configuration's 'p.sw.type' value, then
                    // getDefaultDatapointTypeValue.
                    if (StringUtils.isEmptyOrNull(type) || type.contains("["))
                    {
                        type = DeviceConfigurationUtils.getValue(configuration, prefix + suffixDptType);
                    }
                    type = type != null ? type : getDefaultDatapointTypeValue(datapoint, parameters, provider);
                    deviceItemAttributes.put(simpleClassName + suffixDptType, type);

                    final String suffixDptFlags = "." + datapoint + ".flags";
                    // Flags come from the configuration, or else from the provider's default for
                    // that datapoint.
                    String flags = DeviceConfigurationUtils.getValue(configuration, prefix + suffixDptFlags);
                    flags = flags != null ? flags : provider.getDatapointDefaultFlags(datapoint);
                    deviceItemAttributes.put(simpleClassName + suffixDptFlags, flags);
                }
            }
        }
    }

    /**
     * Takes the first option of a '|' separated parameter, e.g. 'A|B' gives 'A'; without a
     * parameter for the datapoint the provider's default type is used.
     */
    private String getDefaultDatapointTypeValue(final String datapoint, Map<String, String> parameters, final KnxDeviceClassProvider provider)
    {
        if (parameters != null)
        {
            String dptTypes = parameters.get(datapoint);
            if (dptTypes != null)
            {
                String[] dptTypesArray = dptTypes.split("\\|");
                if (dptTypesArray.length > 0)
                {
                    return dptTypesArray[0];
                }
            }
        }

        return provider.getDatapointDefaultType(datapoint);
    }

    /**
     * @deprecated use getService(final Class<T> serviceClass, final String adapter, final String deviceClass) or ideally create a class with a specific filter
     */
    @Deprecated
    protected <T> T getService(final Class<T> serviceClass, final String adapter)
    {
        return getService(serviceClass, adapter, null);
    }

    /**
     * @deprecated ideally create a class with a specific filter
     */
    @Deprecated
    protected <T> T getService(final Class<T> serviceClass, final String adapter, final String deviceClass)
    {
        // Filter example: adapter 'KNX' and class 'C' give (&(deviceAdapter=KNX)(deviceClass=C));
        // with both null the filter is null and any service of the class matches.
        final StringBuilder ldapFilterBuilder = new StringBuilder();
        if (adapter != null)
        {
            ldapFilterBuilder.append("(").append("deviceAdapter").append("=").append(adapter).append(")");
        }
        if (deviceClass != null)
        {
            ldapFilterBuilder.append("(").append("deviceClass").append("=").append(deviceClass).append(")");
        }
        String ldapFilter = null;
        if (ldapFilterBuilder.length() > 0)
        {
            ldapFilterBuilder.insert(0, "(&");
            ldapFilterBuilder.append(")");
            ldapFilter = ldapFilterBuilder.toString();
        }
        
        T service = null;
        try
        {
            final Collection<ServiceReference<T>> serviceReferences = getBundleContext().getServiceReferences(serviceClass, ldapFilter);
            // Returns the first reference whose service can be obtained; null when none can be, or
            // when the filter is invalid.
            for (ServiceReference<T> serviceReference : serviceReferences)
            {
                service = this.getBundleContext().getService(serviceReference);
                if (service != null)
                {
                    break;
                }
            }
        }
        catch (InvalidSyntaxException e)
        {
            logWarn("Invalid syntax for LDAP filter : {}", ldapFilter, e);
        }

        return service;
    }

    @Override
    public String toString()
    {
        final StringBuilder result = new StringBuilder("CommonDevice: UID = ").append(getUID()).append(", DEVICE_UID = ").append(getDeviceUid())
                .append(", DEVICE_TYPE = ").append(this.deviceType).append(", DEVICE_ADAPTER = ").append(this.deviceAdapter)
                .append(", DEVICE_DISCOVERY_STATE = ").append(this.discoveryState).append(", DA_DEVICE_UID = ")
                .append(this.daDeviceUid).append(", EXTERNAL_ID = ").append(this.externalId).append(", EXTERNAL_SOURCE_ID = ").append(this.externalSourceId)
                .append(", super.toString = ");
        // super.toString is guarded so that a failure in it still yields the fields listed above.
        try
        {
            result.append(super.toString());
        }
        catch (RuntimeException e)
        {
            result.append("super.toString() raised RuntimeException: ");
            result.append(e);
        }
        return result.toString();
    }

    private <T> int withServiceFilter(final Class<T> clazz, final String ldapFilter, boolean checkIfOnline, final FIUtils.WithServiceClosure<T> closure)
    {
        // With checkIfOnline, any status but ONLINE throws before the lookup.
        if (checkIfOnline && !DeviceStatusEnum.ONLINE.equals(getDeviceStatus()))
        {
            logWarn("Device status is not ONLINE");
            throw new IllegalStateException("Device status is not ONLINE. Please check that device is correctly configured, and try again.");
        }

        try
        {
            // Returns the count reported by forEachServiceByFilter, which callers treat as the
            // number of matches; an invalid filter becomes IllegalStateException.
            return FIUtils.forEachServiceByFilter(ldapFilter, clazz, getBundleContext(), closure);
        }
        catch (InvalidSyntaxException e)
        {
            logError(LOG_INVALID_LDAP_FILTER_STRING, ldapFilter, e);
            throw new IllegalStateException(MessageFormat.format(LOG_INVALID_LDAP_FILTER_STRING_WHEN_LOOKING_FOR_DEVICE_CLASSES, ldapFilter));
        }
    }

    @Override
    public void syncDevice()
    {
        logInfo("syncDevice()");

        // NEVER disables syncing; any other interval, including the service value, posts the
        // event.
        if (getReadIndicationStatusInterval() == ReadIndicationStatusIntervalEnum.NEVER)
        {
            logDebug("Impossible to syncDevice() since device read indication status interval is set to NEVER");
        }
        else
        {
            // device.uid carries the DeviceAdmin uid and fi.device.uid this item's uid; postEvent
            // is asynchronous, so this returns before any listener runs.
            final Map<String, Object> properties = new HashMap<>();
            properties.put("deviceAdapter", this.deviceAdapter);
            properties.put("deviceType", this.deviceType);
            properties.put("device.uid", getDeviceUid());
            properties.put("fi.device.uid", uid);
            final Event syncingEvent = new Event("com/welvera/domovea/devices/SyncingEvent", properties);
            EventAdmin ea = factory != null ? factory.getEventAdmin() : null;
            if (ea != null)
            {
                ea.postEvent(syncingEvent);
            }
            else
            {
                logWarn("Impossible to syncDevice() because EventAdmin could not be found. Please check that EventAdmin bundle is installed and active.");
            }
        }
    }

    /**
     * Fire an update of a value, only if values are different.
     */
    public final <T> void fireUpdatedValue(final String property, final T newValue, final T oldValue)
    {
        logDebug("fireUpdatedValue : {}, {}, {}", property, newValue, oldValue);
        // Two nulls count as equal, so clearing an already null value fires nothing.
        if (!objectEquals(newValue, oldValue))
        {
            propertyChanged(property, newValue, oldValue, true);
        }
    }

    @Override
    protected <T> void propertyChanged(final String property, final T newValue, final T oldValue, final boolean checkPropertyReadAccess)
    {
        super.propertyChanged(property, newValue, oldValue, checkPropertyReadAccess);
    }

    void fireConfigurationKeysChanged()
    {
        this.fireConfigurationKeysChanged(false);
    }

    public void fireConfigurationKeysChangedAndRecalculateConfiguration()
    {
        this.fireConfigurationKeysChanged(true);
    }

    /**
     * Refreshes keys, values and metadata through the adapter's configuration service and stores
     * them, bumping configurationVersion. With valuesChangedToo the queue is processed afterwards,
     * because a recalculation may just have ended an application and released queued requests.
     */
    protected void fireConfigurationKeysChanged(boolean valuesChangedToo)
    {
        this.withAdapterConfigurationService(adapter ->
        {
            this.initConfigurationValueIfNull(adapter);
            List<DeviceConfigurationBean> configurationKeys = this.calculateConfigurationKeysValuesAndMetadata(adapter, valuesChangedToo);
            this.setConfigurationPropertyInternal(configurationKeys);
        });

        if (valuesChangedToo)
        {
            processConfigurationQueue();
        }
    }

    private synchronized List<DeviceConfigurationBean> calculateConfigurationKeysValuesAndMetadata(AdapterConfigurationService adapter, boolean valuesChangedToo)
    {
        List<DeviceConfigurationBean> configurationKeys = new ArrayList<>();

        List<DeviceConfigurationBean> configurationWithCorrectValuesUnfiltered;
        // Recalculates only on request and when the adapter says the current status needs it;
        // doing so ends any application in progress by stopping the watchdog and clearing the
        // flag.
        if (valuesChangedToo && adapter.shouldRecalculateConfigurationWhenDeviceStatusChangedTo(this.deviceStatus))
        {
            stopTimerConfigurationUpdate();
            configurationWithCorrectValuesUnfiltered = this.recalculateConfiguration(adapter);
            isCurrentlyApplyingConfiguration = false;
        }
        else
        {
            configurationWithCorrectValuesUnfiltered = this.getConfiguration();
        }

        if (configurationWithCorrectValuesUnfiltered != null)
        {
            Set<String> prefixes = new HashSet<>();
            for (DeviceClassWithPrefix deviceClassWithPrefix : getFilteredDeviceClasses())
            {
                prefixes.add(deviceClassWithPrefix.getPrefix());
            }

            // Each entry is rebuilt by the adapter with the prefixes of the currently available
            // device classes; a null configuration gives an empty list.
            for (DeviceConfigurationBean configurationEntry : configurationWithCorrectValuesUnfiltered)
            {
                final DeviceConfigurationBean configurationBean = adapter.createConfiguration(configurationEntry, prefixes);
                configurationKeys.add(configurationBean);
            }
        }
        return configurationKeys;
    }

    /**
     * Nothing is taken from the queue while an application is in progress; the next call after it
     * ends drains it. All pending entries are squashed into one, and an UPDATE is merged into the
     * current configuration before being applied.
     */
    private synchronized void processConfigurationQueue()
    {
        if (isCurrentlyApplyingConfiguration)
        {
            logDebug("Impossible to apply configuration : a configuration is currently applying");
        }
        else
        {
            DeviceConfigurationQueueEntry squashedValue = squashQueue();
            if (squashedValue != null)
            {
                switch (squashedValue.getUpdateType())
                {
                case CLEAR:
                    this.processConfigurationQueueInternal(null);
                    break;
                case UPDATE:
                    this.processConfigurationQueueInternal(DeviceConfigurationUtils.putAll(getConfiguration(), squashedValue.getConfiguration()));
                    break;
                case SET:
                    this.processConfigurationQueueInternal(squashedValue.getConfiguration());
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Folds the pending entries from oldest to newest with squashWith and returns null on an empty
     * queue; entries added after the loop finds the queue empty wait for the next call.
     */
    private DeviceConfigurationQueueEntry squashQueue()
    {
        DeviceConfigurationQueueEntry squashed = configurationQueue.poll();
        DeviceConfigurationQueueEntry entry;
        while ((entry = configurationQueue.poll()) != null)
        {
            squashed = squashed.squashWith(entry);
        }
        return squashed;
    }

    /**
     * Each call raises configurationVersion by one, even when the new list equals the old one and
     * no configuration change is fired.
     */
    private void setConfigurationPropertyInternal(List<DeviceConfigurationBean> finalConfiguration)
    {
        List<DeviceConfigurationBean> oldConfiguration = this.getConfiguration();

        this.configuration = ObjectUtils.clone(finalConfiguration);
        this.fireUpdatedValue("configuration", configuration, oldConfiguration);

        this.updateConfigurationVersion(this.configurationVersion + 1);
    }

    /**
     * Ends any application in progress and keeps each key's name, availability and metadata with a
     * null value.
     */
    private synchronized void setConfigurationPropertyInternalAsCleared()
    {
        isCurrentlyApplyingConfiguration = false;
        final List<DeviceConfigurationBean> configurationKeys = getClearedConfigurationValues(getConfiguration());
        this.setConfigurationPropertyInternal(configurationKeys);
    }

    /**
     * A null configuration stays null; otherwise a new list of value-less beans is built.
     */
    private List<DeviceConfigurationBean> getClearedConfigurationValues(final List<DeviceConfigurationBean> conf)
    {
        List<DeviceConfigurationBean> copy = null;
        if (conf != null)
        {
            copy = new ArrayList<>();
            for (DeviceConfigurationBean bean : conf)
            {
                copy.add(new DeviceConfigurationBean(bean.getName(), null, bean.getIsAvailable(), bean.getMetadata()));
            }
        }
        return copy;
    }

    /**
     * Steps one version at a time and fires each step: from 4 to 5 fires a single change from 4 to
     * 5, and a target not above the current version fires nothing.
     */
    private void updateConfigurationVersion(final int toVersion)
    {
        int fromVersion = this.configurationVersion;
        while (fromVersion < toVersion)
        {
            this.configurationVersion = fromVersion + 1;
            this.fireUpdatedValue("configurationVersion", this.configurationVersion, fromVersion);
            fromVersion = this.configurationVersion;
        }
    }

    /**
     * Starts from the default entries and overlays the values the adapter reads for this item and
     * its available device classes.
     */
    private List<DeviceConfigurationBean> recalculateConfiguration(final AdapterConfigurationService adapterConfigurationService)
    {
        final List<DeviceConfigurationBean> configurationMetadata = getInitialConfigurationValue(adapterConfigurationService);
        List<DeviceConfigurationBean> actualConfiguration = adapterConfigurationService.getConfiguration(this.getUID(), this.getDeviceUid(), getFilteredDeviceClasses());
        return DeviceConfigurationUtils.putAll(configurationMetadata, actualConfiguration);
    }

    private static <T> boolean objectEquals(final T a, final T b)
    {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public ReadIndicationStatusIntervalEnum getReadIndicationStatusInterval()
    {
        if (this.readIndicationStatusInterval != null)
        {
            return this.readIndicationStatusInterval;
        }
        // Without an own value, the service value is mapped back to its enum constant.
        final long defaultValue = getReadIndicationStatusIntervalOrDefault();
        return ReadIndicationStatusIntervalEnum.getValueFromLong(defaultValue);
    }

    @Override
    public void setReadIndicationStatusInterval(final ReadIndicationStatusIntervalEnum readIndicationStatusInterval)
    {
        // Null falls back to the DeviceConfigurationService value; the new interval then starts or
        // stops the device class tracker and restarts the sync timer.
        logInfo("setReadIndicationStatusInterval({})", readIndicationStatusInterval);
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        ReadIndicationStatusIntervalEnum oldValue = this.readIndicationStatusInterval;
        this.readIndicationStatusInterval = readIndicationStatusInterval;
        this.fireUpdatedValue("readIndicationStatusInterval", this.readIndicationStatusInterval, oldValue);
        updatedReadIndicationStatusIntervalOrDefault();
        restartTimerReadIndicationStatusInterval();
    }

    /**
     * Own value if set; otherwise the DeviceConfigurationService value, or ONLY_AT_CONNEXION's
     * interval if that service's closure does not run.
     */
    private long getReadIndicationStatusIntervalOrDefault()
    {
        if (this.readIndicationStatusInterval == null)
        {
            final AtomicLong readIndicationStatusIntervalConf = new AtomicLong(ReadIndicationStatusIntervalEnum.ONLY_AT_CONNEXION.getIntervalInMillis());
            this.withDeviceConfigurationService(dcs ->
            {
                readIndicationStatusIntervalConf.set(dcs.getReadIndicationStatusInterval());
            });
            return readIndicationStatusIntervalConf.get();
        }
        else
        {
            return this.readIndicationStatusInterval.getIntervalInMillis();
        }
    }

    private void updatedReadIndicationStatusIntervalOrDefault()
    {
        if (this.isInReadStatusMode())
        {
            this.startDeviceClassTracker();
        }
        else
        {
            this.stopDeviceClassTracker();
        }
    }

    /**
     * Zero or more counts as read-status mode, while only a positive value also starts periodic
     * syncs, so an interval of 0 keeps the tracker but posts no timed sync.
     */
    public boolean isInReadStatusMode()
    {
        return getReadIndicationStatusIntervalOrDefault() >= 0;
    }

    /**
     * Clear the properties annotated by @PropertyReset
     */
    protected void clearInternalStateProperties()
    {
        // Each @PropertyReset field is reset and its change fired as its annotation value says.
        List<Field> statePropertyFields = getAllStatePropertyFields();

        for (Field field : statePropertyFields)
        {
            resetFieldAndFireUpdated(field, field.getAnnotation(PropertyReset.class).value());
        }
    }

    private void resetFieldAndFireUpdated(final Field field, final String propertyName)
    {
        // Accessibility is put back to its original state in the finally block.
        boolean isAccessible = field.isAccessible();
        try
        {
            if (!isAccessible)
            {
                field.setAccessible(true);
            }
            Object oldValue = field.get(this);
            // Mutable values are cloned first, so the old value fired below stays as it was even
            // if the reset changes the object in place.
            if (isMutable(field))
            {
                oldValue = ObjectUtils.clone(oldValue);
            }
            DeviceUtils.resetField(field, this);
            switch (propertyName)
            {
            case "#PropertyReset.NONE#":
                /* NOOP is intended */
                break;
            // The field holds a map of properties, and each String key is fired as changed to
            // null.
            case "#PropertyReset.MANY_PROPERTIES#":
                this.fireMultipleValuesUpdated((Map<?, ?>) oldValue);
                break;
            // Otherwise the annotation value names the single property to fire with the reset
            // value.
            default:
                final Object newValue = field.get(this);
                this.fireUpdatedValue(propertyName, newValue, oldValue);
                break;
            }
        }
        catch (IllegalArgumentException | IllegalAccessException e)
        {
            logWarn("Impossible to reset field [{}] in class [{}].", field.getName(), this.getClass(), e);
        }
        finally
        {
            if (!isAccessible)
            {
                field.setAccessible(false);
            }
        }
    }

    private static boolean isMutable(Field field)
    {
        return !isImmutable(field);
    }

    /**
     * Primitives, enums, Booleans, numbers and strings count as immutable and are not cloned
     * before a reset.
     */
    private static boolean isImmutable(Field field)
    {
        final Class<?> fieldType = field.getType();
        return fieldType.isPrimitive() || fieldType.isEnum() || Boolean.class.isAssignableFrom(fieldType) || Number.class.isAssignableFrom(fieldType)
                || String.class.isAssignableFrom(fieldType);
    }

    @SuppressWarnings("unchecked")
    private void fireMultipleValuesUpdated(Map<?, ?> oldValue)
    {
        if (oldValue != null)
        {
            for (Map.Entry<?, ?> entry : oldValue.entrySet())
            {
                if (entry.getKey() instanceof String)
                {
                    this.fireUpdatedValue((String) entry.getKey(), null, entry.getValue());
                }
            }
        }
    }

    /**
     * Get all property fields annotated by @PropertyReset
     * 
     * @return all the fields of an instance annotated by @PropertyReset
     */
    protected List<Field> getAllStatePropertyFields()
    {
        List<Field> lAnnotedStatePropertyFields = new ArrayList<>();
        for (Field property : this.getAllAnnotatedFields(PropertyReset.class))
        {
            lAnnotedStatePropertyFields.add(property);
        }
        return lAnnotedStatePropertyFields;
    }

    protected Timer getTimer()
    {
        // Null when the item has no factory; callers then log and skip their timer work.
        return factory != null ? factory.getTimer() : null;
    }

    @Override
    public void timer(int event)
    {
        // 10000 is the periodic sync; 10001 is the watchdog, which clears the configuration values
        // because no status recalculation ended the application in time.
        if (event == 10000)
        {
            this.syncDevice();
        }
        else if (event == 10001)
        {
            this.setConfigurationPropertyInternalAsCleared();
        }
    }

    /**
     * If you override, do your work and please call <code>super.handleOperationExecutedEvent(event)</code> at the end.
     * 
     * @param event
     */
    protected void handleOperationExecutedEvent(Event event)
    {
        logInfo("handleOperationExecutedEvent({})", event);
    }

    /**
     * If you override, do your work and please call <code>super.processBeforeRemove()</code> at the end.
     */
    @Override
    public void processBeforeRemove()
    {
        logInfo("handleOperationExecutedEvent()");
    }

    private static boolean isNotBlank(final CharSequence cs)
    {
        return !isBlank(cs);
    }

    /**
     * Null, empty and whitespace-only sequences are blank: ' \t' is blank, ' a' is not.
     */
    private static boolean isBlank(final CharSequence cs)
    {
        int strLen;
        if (cs == null || (strLen = cs.length()) == 0)
        {
            return true;
        }
        for (int i = 0; i < strLen; i++)
        {
            if (!Character.isWhitespace(cs.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public Map<String, Object> getPropertiesToBackup()
    {
        Map<String, Object> result = super.getPropertiesToBackup();
        // Adds the configuration to the properties the base class backs up.
        result.put("configuration", this.getConfiguration());
        return result;
    }

    /**
     * Renames keys that fully match the pattern to the upgrader's result. Beans are changed in
     * place, so no configuration change is fired and configurationVersion stays the same. Example:
     * pattern 'old\.(.*)' with an upgrader returning 'new.' plus group 1 turns 'old.x' into
     * 'new.x'.
     */
    protected void upgradeConfigurationKeyName(String pattern, ConfigurationKeyNameUpgrader upgrader)
    {
        if (configuration != null)
        {
            final Pattern keyNamePattern = Pattern.compile(pattern);
            for (DeviceConfigurationBean dcb : configuration)
            {
                String keyName = dcb.getName();
                Matcher matcher = keyNamePattern.matcher(keyName);
                if (matcher.matches())
                {
                    keyName = upgrader.upgrade(matcher, keyName);
                    dcb.setName(keyName);
                }
            }
        }
    }

    /**
     * Post discovery state update event - Assumes there is actually a change event
     * 
     * @param newValue
     *            the new value of the discovery state
     * @param oldValue
     *            the old value of the discovery state
     */
    private void postDeviceDiscoveryStateUpdateEvent(final DeviceDiscoveryStatusEnum newValue, final DeviceDiscoveryStatusEnum oldValue)
    {
        /* Create properties */
        final Map<String, Object> properties = new HashMap<>();
        // Unlike syncDevice, device.uid here is this item's uid; states are sent as their numeric
        // getState values, or null.
        properties.put("device.uid", this.uid);
        properties.put("deviceType", this.deviceType);
        properties.put("deviceAdapter", this.deviceAdapter);
        properties.put("deviceFamily", this.deviceFamily);
        properties.put("property.name", "discoveryState");
        properties.put("property.value.new", newValue != null ? Integer.valueOf(newValue.getState()) : null);
        properties.put("property.value.old", oldValue != null ? Integer.valueOf(oldValue.getState()) : null);

        this.postDeviceEvent("com/welvera/domovea/devices/crud/UPDATE", properties);
    }

    /**
     * Post device deletion event - Assumes there is actually a deletion
     */
    private void postDeviceDeleteEvent()
    {
        /* Create properties */
        final Map<String, Object> properties = new HashMap<>();
        // Carries the same identifying properties as the discovery-state event, without property
        // values.
        properties.put("device.uid", this.uid);
        properties.put("deviceType", this.deviceType);
        properties.put("deviceAdapter", this.deviceAdapter);
        properties.put("deviceFamily", this.deviceFamily);

        this.postDeviceEvent("com/welvera/domovea/devices/crud/DELETE", properties);
    }

    /**
     * Post device event
     * 
     * @param topic
     *            the event topic
     * @param properties
     *            the event properties
     */
    private void postDeviceEvent(final String topic, final Map<String, Object> properties)
    {
        this.postEvent(new Event(topic, properties));
    }
    
    /**
     * Copies metadata from the adapter's default entries onto matching keys of the current
     * configuration, leaves values unchanged, and stores the result, which bumps
     * configurationVersion.
     */
    void recalculateDptTypeInfoForIoT()
    {
        withAdapterConfigurationService(adapter ->
        {
            final List<DeviceConfigurationBean> list = getInitialConfigurationValue(adapter);
            if (list != null)
            {
                final List<DeviceConfigurationBean> cleanConfiguration = this.getConfiguration();
                for (DeviceConfigurationBean configBean : list)
                {
                    if (configBean.getMetadata() != null)
                    {
                        final DeviceConfigurationBean targetBean = DeviceConfigurationUtils.getBean(cleanConfiguration, configBean.getName());
                        // A key that is present in the initial values but absent from the current
                        // configuration is skipped.
                        if (targetBean != null)
                        {
                            targetBean.setMetadata(configBean.getMetadata());
                        }
                    }
                }
                this.setConfigurationPropertyInternal(cleanConfiguration);
            }
        });
    }

    /**
     * Computes a new key name from a match of the pattern given to upgradeConfigurationKeyName.
     */
    interface ConfigurationKeyNameUpgrader
    {
        String upgrade(Matcher matcher, String keyName);
    }
}
