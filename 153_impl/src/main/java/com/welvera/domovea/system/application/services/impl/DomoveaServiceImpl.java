/*
 * Publishes system state (status, readiness, installation type and id, reset and import
 * timestamps) and configuration snapshots, each built from the limits of an optional, dynamically
 * bound service. Each bind method turns the service's limits into a new configuration object. Each
 * unbind calls its bind method with null, which sets the snapshot to null. The change is reported
 * through propertyChanged once bundleContext is set. A reset sets status RESETTING, resets every
 * registered ResettableService, and then forces installation type NORMAL, stamps the reset time
 * and returns status to ACTIVE. Setters report a change only when the new value differs from the
 * stored one.
 */
package com.welvera.domovea.system.application.services.impl;

import com.google.common.base.Objects;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.welvera.domovea.automation.homestatus.services.HomeStatusFactory;
import com.welvera.domovea.automation.sequence.services.SequenceAdmin;
import com.welvera.domovea.automation.tariffscheduled.services.TariffScheduledAdmin;
import com.welvera.domovea.automation.variable.services.VariableAdmin;
import com.welvera.domovea.devices.services.DeviceConfigurationService;
import com.welvera.domovea.homeitems.services.HomeItemAdmin;
import com.welvera.domovea.measures.services.admin.MeasuresAdmin;
import com.welvera.domovea.notifications.services.NotificationAdmin;
import com.welvera.domovea.system.application.configurations.DeviceConfiguration;
import com.welvera.domovea.system.application.configurations.HomeItemConfiguration;
import com.welvera.domovea.system.application.configurations.HomeStatusConfiguration;
import com.welvera.domovea.system.application.configurations.MeasureConfiguration;
import com.welvera.domovea.system.application.configurations.NotificationConfiguration;
import com.welvera.domovea.system.application.configurations.SequenceConfiguration;
import com.welvera.domovea.system.application.configurations.TariffScheduledConfiguration;
import com.welvera.domovea.system.application.configurations.VariableConfiguration;
import com.welvera.domovea.system.application.enums.DomoveaStatus;
import com.welvera.domovea.system.application.enums.InstallationType;
import com.welvera.domovea.system.application.services.DomoveaService;
import com.welvera.domovea.system.datetime.util.DateTimeUtil;
import com.welvera.domovea.utils.services.ResettableService;
import com.welvera.domovea.utils.services.impl.AbstractIndependentFunctionalItem;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = {})
public class DomoveaServiceImpl extends AbstractIndependentFunctionalItem implements DomoveaService {

    // Core size 0 with an unbounded queue means the executor never grows past the core size by
    // itself. It starts one worker only when none exists, so reset tasks run one at a time, in the
    // order submitted.
    private static final int MINIMUM_POOL_SIZE = 0;
    private static final int MAXIMUM_POOL_SIZE = 1;
    // An idle worker ends after this many seconds; the next submitted task starts a fresh one.
    private static final long KEEP_ALIVE_TIME = 60; // seconds

    private ExecutorService threadPool = new ThreadPoolExecutor(
            MINIMUM_POOL_SIZE,
            MAXIMUM_POOL_SIZE,
            KEEP_ALIVE_TIME,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            new ThreadFactoryBuilder().setNameFormat("Thread for DomoveaService - %d").build()
    );

    private Logger logger = LoggerFactory.getLogger(DomoveaServiceImpl.class);

    /**
     * The home status configuration
     */
    @PropertyOption(name = "homeStatusConfiguration", isPersistable = false)
    private HomeStatusConfiguration homeStatusConfiguration;

    /**
     * The sequence configuration
     */
    @PropertyOption(name = "sequenceConfiguration", isPersistable = false)
    private SequenceConfiguration sequenceConfiguration;

    /**
     * The Tariff scheduled configuration
     */
    @PropertyOption(name = "tariffScheduledConfiguration", isPersistable = false)
    private TariffScheduledConfiguration tariffScheduledConfiguration;

    /**
     * The Variable configuration
     */
    @PropertyOption(name = "variableConfiguration", isPersistable = false)
    private VariableConfiguration variableConfiguration;

    /**
     * The device configuration
     */
    @PropertyOption(name = "deviceConfiguration", isPersistable = false)
    private DeviceConfiguration deviceConfiguration;

    /**
     * The home item configuration
     */
    @PropertyOption(name = "homeItemConfiguration", isPersistable = false)
    private HomeItemConfiguration homeItemConfiguration;

    /**
     * The measure configuration
     */
    @PropertyOption(name = "measureConfiguration", isPersistable = false)
    private MeasureConfiguration measureConfiguration;

    /**
     * The notification configuration
     */
    @PropertyOption(name = "notificationConfiguration", isPersistable = false)
    private NotificationConfiguration notificationConfiguration;


    // Starts as STARTING. Activation moves it to ACTIVE and deactivation to STOPPING. A reset
    // moves it to RESETTING and back to ACTIVE.
    @PropertyOption(name = "status", isPersistable = false)
    private DomoveaStatus status = DomoveaStatus.STARTING;

    /** Indicates if Domovea is ready */
    @PropertyOption(name="isReady", isPersistable=false)
    private boolean isReady;

    // Stays null until the first reset finishes, and is then set to DateTimeUtil.getNowAsLong() at
    // the end of each reset.
    @PropertyOption(name = "lastResetTimestamp", isPersistable = true)
    private Long lastResetTimestamp;


    // Null only until activation, which sets NORMAL if no value is present.
    @PropertyOption(name = "installationType", isPersistable = true)
    private InstallationType installationType;

    // Cleared to null whenever the installation type changes to NORMAL; nothing in this class sets
    // it otherwise except setInstallationId.
    @PropertyOption(name = "installationId", isPersistable = true)
    private String installationId;

    // Set to the current time when the installation type changes to a value other than NORMAL, and
    // cleared when it changes to NORMAL.
    @PropertyOption(name = "importTimestamp", isPersistable = true)
    private Long importTimestamp;


    public DomoveaServiceImpl() {
        super("fim:system:DomoveaService");
    }

    // The superclass runs first, then ACTIVE is published. The type defaults to NORMAL only when
    // unset, so an existing non-NORMAL type and its import timestamp are kept.
    @Override
    protected void activateCallback() {
        super.activateCallback();
        setStatus(DomoveaStatus.ACTIVE);
        if (installationType == null) {
            setInstallationType(InstallationType.NORMAL);
        }
    }

    // STOPPING is published before the superclass deactivation runs, while the item can still
    // report the change.
    @Override
    protected void deactivateCallback() {
        setStatus(DomoveaStatus.STOPPING);
        super.deactivateCallback();
    }

    // The previous snapshot is captured before it is replaced so both values reach
    // propertyChanged. While bundleContext is null the field is still updated, so the getter
    // returns the new value, but no change is reported.
    @Reference(name = "homeStatusFactory", cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, unbind = "unbindHomeStatusFactory")
    @CoverageIgnore(reason = "trivial")
    public void bindHomeStatusFactory(HomeStatusFactory homeStatusFactory) {
        HomeStatusConfiguration oldValue = this.homeStatusConfiguration;
        this.homeStatusConfiguration = getHomeStatusConfiguration(homeStatusFactory);

        if (bundleContext != null) {
            propertyChanged("homeStatusConfiguration", this.homeStatusConfiguration, oldValue, true);
        }
    }

    // A null service gives a null snapshot; this is how the unbind path clears the configuration.
    private HomeStatusConfiguration getHomeStatusConfiguration(HomeStatusFactory factory) {
        return factory != null ?
                new HomeStatusConfiguration(factory.getMaximumNumberHomeStatus(), factory.getMaximumNumberTriggerDescriptors())
                : null;
    }

    // The argument is ignored; clearing goes through bind with null so the change is reported the
    // same way.
    @CoverageIgnore(reason = "trivial")
    public void unbindHomeStatusFactory(HomeStatusFactory homeStatusFactory) {
        bindHomeStatusFactory(null);
    }

    public HomeStatusConfiguration getHomeStatusConfiguration() {
        return this.homeStatusConfiguration;
    }

    // Same bind pattern as the home status factory: capture the old value, rebuild, and report
    // only once bundleContext exists.
    @Reference(name = "sequenceAdmin", cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, unbind = "unbindSequenceAdmin")
    @CoverageIgnore(reason = "trivial")
    public void bindSequenceAdmin(SequenceAdmin sequenceAdmin) {
        SequenceConfiguration oldValue = this.sequenceConfiguration;
        this.sequenceConfiguration = getSequenceConfiguration(sequenceAdmin);
        if (bundleContext != null) {
            propertyChanged("sequenceConfiguration", this.sequenceConfiguration, oldValue, true);
        }
    }

    // The seven limits are passed positionally, so their order must match the
    // SequenceConfiguration constructor's parameter order.
    private SequenceConfiguration getSequenceConfiguration(SequenceAdmin factory) {
        return factory != null ?
                new SequenceConfiguration(
                        factory.getMaximumNumberSequence(),
                        factory.getMaximumNumberDomogram(),
                        factory.getMaximumNumberTriggerDescriptors(),
                        factory.getMaximumNumberConditionDescriptors(),
                        factory.getMaximumLevelNestingConditionDescriptors(),
                        factory.getMaximumLevelNestingActionDescriptors(),
                        factory.getMaximumNumberActionDescriptors())
                : null;
    }

    @CoverageIgnore(reason = "trivial")
    public void unbindSequenceAdmin(SequenceAdmin sequenceAdmin) {
        bindSequenceAdmin(null);
    }

    public SequenceConfiguration getSequenceConfiguration() {
        return this.sequenceConfiguration;
    }

    // Replaces the tariff snapshot and reports old and new values when bundleContext is set.
    @Reference(name = "tariffScheduledAdmin", cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, unbind = "unbindTariffScheduledAdmin")
    @CoverageIgnore(reason = "trivial")
    public void bindTariffScheduledAdmin(TariffScheduledAdmin tariffScheduledAdmin) {
        TariffScheduledConfiguration oldValue = this.tariffScheduledConfiguration;
        this.tariffScheduledConfiguration = getTariffScheduledConfiguration(tariffScheduledAdmin);

        if (bundleContext != null) {
            propertyChanged("tariffScheduledConfiguration", this.tariffScheduledConfiguration, oldValue, true);
        }
    }

    // Only the trigger descriptor limit is carried into the snapshot; null service gives null.
    private TariffScheduledConfiguration getTariffScheduledConfiguration(TariffScheduledAdmin factory) {
        return factory != null ? new TariffScheduledConfiguration(factory.getMaximumNumberTriggerDescriptors())
                : null;
    }

    @CoverageIgnore(reason = "trivial")
    public void unbindTariffScheduledAdmin(TariffScheduledAdmin tariffScheduledAdmin) {
        bindTariffScheduledAdmin(null);
    }

    public TariffScheduledConfiguration getTariffScheduledConfiguration() {
        return this.tariffScheduledConfiguration;
    }

    // Replaces the variable snapshot with one holding the variable limit, or null on unbind.
    @Reference(name = "variableAdmin", cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, unbind = "unbindVariableAdmin")
    @CoverageIgnore(reason = "trivial")
    public void bindVariableAdmin(VariableAdmin variableAdmin) {
        VariableConfiguration oldValue = this.variableConfiguration;
        this.variableConfiguration = getVariableConfiguration(variableAdmin);

        if (bundleContext != null) {
            propertyChanged("variableConfiguration", this.variableConfiguration, oldValue, true);
        }
    }

    private VariableConfiguration getVariableConfiguration(VariableAdmin factory) {
        return factory != null ? new VariableConfiguration(factory.getMaximumNumberVariable())
                : null;
    }

    @CoverageIgnore(reason = "trivial")
    public void unbindVariableAdmin(VariableAdmin variableAdmin) {
        bindVariableAdmin(null);
    }

    public VariableConfiguration getVariableConfiguration() {
        return this.variableConfiguration;
    }

    // Replaces the device snapshot; a rebind with a different service yields a fresh object even
    // if its limits are equal.
    @Reference(name = "deviceConfigurationService", cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, unbind = "unbindDeviceConfigurationService")
    @CoverageIgnore(reason = "trivial")
    public void bindDeviceConfigurationService(DeviceConfigurationService deviceConfigurationService) {
        DeviceConfiguration oldValue = this.deviceConfiguration;
        this.deviceConfiguration = getDeviceConfiguration(deviceConfigurationService);

        if (bundleContext != null) {
            propertyChanged("deviceConfiguration", this.deviceConfiguration, oldValue, true);
        }
    }

    // Device and camera limits are passed in that order; null service gives null.
    private DeviceConfiguration getDeviceConfiguration(DeviceConfigurationService factory) {
        return factory != null ? new DeviceConfiguration(factory.getMaxDeviceCount(), factory.getMaxCameraCount())
                : null;
    }

    @CoverageIgnore(reason = "trivial")
    public void unbindDeviceConfigurationService(DeviceConfigurationService deviceConfigurationService) {
        bindDeviceConfigurationService(null);
    }

    public DeviceConfiguration getDeviceConfiguration() {
        return this.deviceConfiguration;
    }

    // Replaces the home item snapshot with group and topology level limits, or null on unbind.
    @Reference(name = "homeItemAdmin", cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, unbind = "unbindHomeItemAdmin")
    @CoverageIgnore(reason = "trivial")
    public void bindHomeItemAdmin(HomeItemAdmin homeItemAdmin) {
        HomeItemConfiguration oldValue = this.homeItemConfiguration;
        this.homeItemConfiguration = getHomeItemConfiguration(homeItemAdmin);

        if (bundleContext != null) {
            propertyChanged("homeItemConfiguration", this.homeItemConfiguration, oldValue, true);
        }
    }

    private HomeItemConfiguration getHomeItemConfiguration(HomeItemAdmin factory) {
        return factory != null ? new HomeItemConfiguration(factory.getMaximumNumberHomeitemGroups(), factory.getMaximumTopologyLevel())
                : null;
    }

    @CoverageIgnore(reason = "trivial")
    public void unbindHomeItemAdmin(HomeItemAdmin homeItemAdmin) {
        bindHomeItemAdmin(null);
    }

    public HomeItemConfiguration getHomeItemConfiguration() {
        return this.homeItemConfiguration;
    }

    // Replaces the measure snapshot and reports it once bundleContext is set.
    @Reference(name = "measuresAdmin", cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, unbind = "unbindMeasuresAdmin")
    @CoverageIgnore(reason = "trivial")
    public void bindMeasuresAdmin(MeasuresAdmin measuresAdmin) {
        MeasureConfiguration oldValue = this.measureConfiguration;
        this.measureConfiguration = getMeasureConfiguration(measuresAdmin);

        if (bundleContext != null) {
            propertyChanged("measureConfiguration", this.measureConfiguration, oldValue, true);
        }
    }

    // Four limits are passed positionally: items per request, measures, tariffs per subscription,
    // subscriptions.
    private MeasureConfiguration getMeasureConfiguration(MeasuresAdmin factory) {
        return factory != null ? new MeasureConfiguration(
                factory.getMaxItemsPerRequest(),
                factory.getMaxNumberOfMeasures(),
                factory.getMaxNumberOfTariffPerSubscription(),
                factory.getMaxNumberOfSubscription() )
                : null;
    }

    @CoverageIgnore(reason = "trivial")
    public void unbindMeasuresAdmin(MeasuresAdmin measuresAdmin) {
        bindMeasuresAdmin(null);
    }

    public MeasureConfiguration getMeasureConfiguration() {
        return this.measureConfiguration;
    }

    // Replaces the notification snapshot with the historical notification limit, or null on
    // unbind.
    @Reference(name = "notificationAdmin", cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, unbind = "unbindNotificationAdmin")
    @CoverageIgnore(reason = "trivial")
    public void bindNotificationAdmin(NotificationAdmin notificationAdmin) {
        NotificationConfiguration oldValue = this.notificationConfiguration;
        this.notificationConfiguration = getNotificationConfiguration(notificationAdmin);

        if (bundleContext != null) {
            propertyChanged("notificationConfiguration", this.notificationConfiguration, oldValue, true);
        }
    }

    private NotificationConfiguration getNotificationConfiguration(NotificationAdmin factory) {
        return factory != null ? new NotificationConfiguration(factory.getMaxHistoricalNotification())
                : null;
    }

    @CoverageIgnore(reason = "trivial")
    public void unbindNotificationAdmin(NotificationAdmin notificationAdmin) {
        bindNotificationAdmin(null);
    }

    public NotificationConfiguration getNotificationConfiguration() {
        return this.notificationConfiguration;
    }

    // Returns at once; the reset work runs on the single pool thread. The status check drops a
    // second call made while a reset is pending or running: two quick calls queue only one
    // resetCallback.
    public void reset() {
        logger.info("Reset is calling");
        if (status != DomoveaStatus.RESETTING) {
            setStatus(DomoveaStatus.RESETTING);
            threadPool.execute(this::resetCallback);
        }
    }

    // Same guard as reset, but runs resetCallback on the caller's thread and returns only after
    // every service has been reset.
    public void resetSync() {
        if (status != DomoveaStatus.RESETTING) {
            setStatus(DomoveaStatus.RESETTING);
            resetCallback();
        }
    }

    // The finally block puts the item back in a usable state even if the lookup or a reset throws
    // something not caught below. NORMAL is set first, which also clears the import timestamp and
    // installation id. The reset time follows, and ACTIVE comes last, so anyone reacting to ACTIVE
    // sees the other values already updated.
    void resetCallback() {

        try {
            Collection<ServiceReference<ResettableService>> serviceReferences = getAllResettableServices();
            // Null means there was no bundleContext or the lookup failed; the finally block still
            // runs.
            if (serviceReferences != null) {
                for (ServiceReference<ResettableService> sr : serviceReferences) {
                    reset(sr);
                }
            }
        } finally {
            setInstallationType(InstallationType.NORMAL);
            setLastResetTimestamp(DateTimeUtil.getNowAsLong());
            this.setStatus(DomoveaStatus.ACTIVE);
        }
    }

    // A runtime exception from one reference is logged and the loop continues with the next. The
    // service is released only when getting and resetting it returned normally.
    private void reset(ServiceReference<ResettableService> serviceReference) {
        if (serviceReference != null) {
            try {        // Open a service
                reset(bundleContext.getService(serviceReference));
                bundleContext.ungetService(serviceReference);
            } catch (RuntimeException ex) {
                logger.error(String.format("A runtime exception is thrown when resetting class %1$s.", serviceReference.getClass().getName()), ex);
            }
        }
    }

    // Null is skipped. This can happen when the service went away between the lookup and
    // getService. A service whose reset throws is logged, and the remaining services are still
    // reset.
    private void reset(ResettableService service) {
        if (service != null) {
            try {
                logger.info(String.format("Resetting class %1$s.", service.getClass().getName()));
                service.reset();
            } catch (RuntimeException ex) {
                logger.error(String.format("A runtime exception is thrown when resetting class %1$s.", service.getClass().getName()), ex);
            }
        }
    }

    // A null filter asks for every registered ResettableService reference. Both caught exceptions
    // are logged and leave the result null. An IllegalStateException comes from a bundle context
    // that is no longer valid.
    private Collection<ServiceReference<ResettableService>> getAllResettableServices() {
        Collection<ServiceReference<ResettableService>> result = null;
        try {
            result = bundleContext != null ? bundleContext.getServiceReferences(ResettableService.class, null) : null;
        } catch (InvalidSyntaxException ex) {
            logger.error("An InvalidSyntaxException is thrown in reset().", ex);
        } catch (IllegalStateException ex) {
            logger.error("An IllegalState Exception is thrown in reset().", ex);
        }
        return result;
    }

    public DomoveaStatus getStatus() {
        return status;
    }

    // Enum values are compared by identity. Setting the current status again logs nothing and
    // reports nothing.
    public void setStatus(DomoveaStatus newStatus) {
        if (this.status != newStatus) {
            DomoveaStatus oldValue = this.status;
            this.status = newStatus;
            logger.info(String.format("Status change from %1$s to %2$s.", oldValue, this.status));
            propertyChanged("status", this.status, oldValue, true);
        }
    }


    public Long getLastResetTimestamp() {
        return lastResetTimestamp;
    }

    // The condition is a null-safe inequality check. Old null and new 5 passes through the second
    // clause. Old 5 and new 5 fails both clauses, as do two nulls, so nothing is reported.
    void setLastResetTimestamp(Long newLastResetTimestamp) {
        if ((this.lastResetTimestamp != null && !this.lastResetTimestamp.equals(newLastResetTimestamp)) ||
                (newLastResetTimestamp != null && !newLastResetTimestamp.equals(this.lastResetTimestamp))) {
            Long oldValue = this.lastResetTimestamp;
            this.lastResetTimestamp = newLastResetTimestamp;
            propertyChanged("lastResetTimestamp", this.lastResetTimestamp, oldValue, true);
        }
    }

    public InstallationType getInstallationType() {
        return installationType;
    }

    public String getInstallationId() {
        return installationId;
    }

    // The type change is reported before its dependent fields are adjusted. NORMAL clears the
    // import timestamp and installation id. Any other value stamps the import time and leaves the
    // id as it is. Moving from one non-NORMAL type to another refreshes the timestamp.
    public void setInstallationType(InstallationType newInstallationType) {
        if (this.installationType != newInstallationType) {
            InstallationType oldValue = this.installationType;
            this.installationType = newInstallationType;
            propertyChanged("installationType", this.installationType, oldValue, true);
            if (InstallationType.NORMAL == this.installationType) {
                setImportTimestamp(null);
                setInstallationId(null);
            } else {
                setImportTimestamp(DateTimeUtil.getNowAsLong());
            }
        }
    }

    // Guava's Objects.equal treats two nulls as equal, so clearing an id that is already null
    // reports nothing.
    public void setInstallationId(String newInstallationId) {
        if (!Objects.equal(this.installationId, newInstallationId)) {
            String oldValue = this.installationId;
            this.installationId = newInstallationId;
            propertyChanged("installationId", this.installationId, oldValue, true);
        }
    }

    public Long getImportTimestamp() {
        return importTimestamp;
    }

    // Same null-safe comparison as setLastResetTimestamp. It is set only through
    // setInstallationType here, which passes null or the current time.
    void setImportTimestamp(Long newImportTimestamp) {
        if ((this.importTimestamp != null && !this.importTimestamp.equals(newImportTimestamp)) ||
                (newImportTimestamp != null && !newImportTimestamp.equals(this.importTimestamp))) {
            Long oldValue = this.importTimestamp;
            this.importTimestamp = newImportTimestamp;
            propertyChanged("importTimestamp", this.importTimestamp, oldValue, true);
        }
    }

    // Logs at debug level on every read.
    public boolean getIsReady() {
        logDebug("getIsReady : {}", this.isReady);
        return isReady;
    }

    // The call is logged at info level even when the value is unchanged. A change is reported
    // through the two-argument propertyChanged, unlike the other setters here.
    @Override
    public void setIsReady(boolean isReady) {
        logInfo("setIsReady({})", isReady);
        if (this.isReady != isReady) {
            boolean oldValue = this.isReady;
            this.isReady = isReady;
            propertyChanged("isReady", this.isReady, oldValue);
        }
    }
}
