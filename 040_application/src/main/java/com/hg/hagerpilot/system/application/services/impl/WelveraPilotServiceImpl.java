package com.hg.hagerpilot.system.application.services.impl;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.welvera.domovea.system.application.enums.DomoveaStatus;
import com.welvera.domovea.system.application.enums.InstallationType;
import com.welvera.domovea.system.application.services.DomoveaService;
import com.welvera.domovea.users.enums.LanguageEnum;
import com.welvera.knxng.services.installation.InstallationManagerAdmin;
import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.knxng.services.installation.exception.InstallationException;
import com.hg.hagerpilot.system.application.configuration.WelveraPilotServiceConfig;
import com.hg.hagerpilot.system.application.enums.WelveraPilotStatus;
import com.hg.hagerpilot.system.application.services.WelveraPilotService;
import com.hg.hagerpilot.system.application.utils.LdapFilterUtils;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;
import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.MonitoredProcessCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The WelveraPilotServiceImpl, implementation of the WelveraPilotService.
 *
 *
 */
@Component(service = {})
@Designate(ocd = WelveraPilotServiceConfig.class)
public class WelveraPilotServiceImpl extends AbstractFunctionalItem implements WelveraPilotService, EventHandler {

    private WelveraPilotServiceConfig componentConfig;

    /***********************************************************************************************
     * References *
     **********************************************************************************************/

    /** The WELVERA Framework AbstractFunctionalItemServiceAdmin component. */
    @Reference
    FunctionalItemAdminSpi fiAdmin;

    /** The InstallationManagerAdmin use to access TXA100 service. */
    private InstallationManagerAdmin installationManagerAdmin;

    /**
     * Binds the TXA100 InstallationManagerAdmin service.
     *
     * @param newInstallationManagerAdmin
     *            the new InstallationManagerAdmin service
     */
    @Reference(name = "installationManagerAdmin", cardinality = ReferenceCardinality.OPTIONAL,
            policy = ReferencePolicy.DYNAMIC, unbind = "unbindInstallationManagerAdmin")
    @CoverageIgnore(reason = "trivial")
    public void bindInstallationManagerAdmin(InstallationManagerAdmin newInstallationManagerAdmin) {
        // A dynamic bind may happen before activation; any change notification then is skipped,
        // because superPropertyChanged needs a bundle context.
        installationManagerAdmin = newInstallationManagerAdmin;
        verifyTxa100EnabledChanged();
    }

    /**
     * Unbinds the TXA100 InstallationManagerAdmin service.
     *
     * @param newInstallationManagerAdmin
     *            the new TXA100 InstallationManagerAdmin service
     */
    @CoverageIgnore(reason = "trivial")
    public void unbindInstallationManagerAdmin(InstallationManagerAdmin newInstallationManagerAdmin) {
        // Unbinding the bound service is done as a bind of null, so the field is cleared and
        // listeners see txa100Enabled fall to false; an already replaced service is ignored.
        if (installationManagerAdmin == newInstallationManagerAdmin) {
            bindInstallationManagerAdmin(null);
        }
    }

    /** The DomoveaService used to access Domovea service. */
    private DomoveaService domoveaService;

    /**
     * Binds the Domovea DomoveaService service.
     *
     * @param newDomoveaService
     *            the new DomoveaService service
     */
    @Reference(name = "domoveaService", cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC,
            unbind = "unbindDomoveaService")
    @CoverageIgnore(reason = "trivial")
    public void bindDomoveaService(DomoveaService newDomoveaService) {
        domoveaService = newDomoveaService;
        verifyDomoveaEnabledChanged();
        verifyDomoveaReadyChanged();
    }

    /**
     * Unbinds the DomoveaService service.
     *
     * @param newDomoveaService
     *            the new DomoveaService service
     */
    @CoverageIgnore(reason = "trivial")
    public void unbindDomoveaService(DomoveaService newDomoveaService) {
        // Unbinding the bound service is done as a bind of null, so both Domovea flags are worked
        // out again and fall to false; an already replaced service is ignored.
        if (domoveaService == newDomoveaService) {
            bindDomoveaService(null);
        }
    }

    /***********************************************************************************************
     * Private Static Attributes *
     **********************************************************************************************/

    /** The minimum pool size. */
    private static final int MINIMUM_POOL_SIZE = 0;

    /** The maximum pool size. */
    private static final int MAXIMUM_POOL_SIZE = 1;

    /** The keep time alive. */
    private static final long KEEP_ALIVE_TIME = 60L;

    /***********************************************************************************************
     * Private Instance Attributes *
     **********************************************************************************************/

    /** Thread pool for callback to avoid use OSGI internal threads. */
    private ExecutorService threadPool = new ThreadPoolExecutor(MINIMUM_POOL_SIZE, MAXIMUM_POOL_SIZE,
            KEEP_ALIVE_TIME, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
            new ThreadFactoryBuilder().setNameFormat("Thread for WelveraPilotService - %d").build());

    /** The LoggerService. */
    private Logger logger = LoggerFactory.getLogger(WelveraPilotServiceImpl.class);

    /** The serviceRegistration. */
    private ServiceRegistration<?> serviceRegistration;

    /** Status of hagerpilot service. */
    @PropertyOption(name = "status", isPersistable = false)
    private WelveraPilotStatus status = WelveraPilotStatus.STARTING;

    /** Timestamp of the last reset, in millis. */
    @PropertyOption(name = "lastResetTimestamp", isPersistable = true)
    private Long lastResetTimestamp;

    /** True if the remote Manager connection is online. */
    private boolean remoteManagerOnline = false;

    /** The active txa100Enabled. */
    private boolean txa100Enabled = false;

    /** The active domoveaEnabled. */
    private boolean domoveaEnabled = false;

    /** The active domoveaReady. */
    private boolean domoveaReady = false;

    /** List of languages available. */
    private List<String> availableLanguages = new ArrayList<>();

    /***********************************************************************************************
     * Public Instance Methods *
     **********************************************************************************************/

    /**
     * Instantiates a new WelveraPilotServiceImpl.
     */
    public WelveraPilotServiceImpl() {
        super("fim:system:WelveraPilotService");
    }

    /**
     * Activates the hagerpilot service.
     *
     * @param cc
     *            the {@link ComponentContext}
     * @param config
     *            the {@link WelveraPilotServiceConfig}
     */
    @Activate
    protected synchronized void activate(final ComponentContext cc, final WelveraPilotServiceConfig config) {
        logger.info("WelveraPilotService implementation activating.");
        // The bundle context must be set by register before registerEventHandler uses it, and
        // before any property change can be sent.
        super.register(cc.getBundleContext(), fiAdmin);
        componentConfig = config;

        registerEventHandler();
        setStatus(WelveraPilotStatus.ACTIVE);

        logger.info("WelveraPilotService implementation activated.");
    }

    /**
     * Modified configuration.
     * 
     * @param config
     *            the new configuration
     */
    @Modified
    public synchronized void modified(WelveraPilotServiceConfig config) {
        // Clearing the cached list makes getAvailableLanguages rebuild it with the new exclusions
        // on its next call.
        componentConfig = config;
        availableLanguages.clear();
        logger.debug("WelveraPilotServiceImpl modified.");
    }

    /**
     * Registers the OSGi event handler for all topics and filters.
     */
    private void registerEventHandler() {
        // The guard stops a second registration if activate runs again without deactivate in
        // between.
        if (serviceRegistration == null) {
            Dictionary<String, Object> propertiesForServiceRegistration = new Hashtable<>();
            // Events are matched on both topic and filter: a PROPERTY_CHANGED event is delivered
            // only when it comes from the Domovea item's isReady, status or installationType
            // property.
            propertiesForServiceRegistration.put(EventConstants.EVENT_TOPIC, this.getAllTopics());
            propertiesForServiceRegistration.put(EventConstants.EVENT_FILTER, this.getAllFilters());
            serviceRegistration = bundleContext.registerService(EventHandler.class, this,
                    propertiesForServiceRegistration);
        }
    }

    /***********************************************************************************************
     * Dependencies filters to handle events *
     **********************************************************************************************/

    /**
     * Filter contraints to know each time Domovea is ready
     *
     * @return the Collection
     */
    private Collection<String> getFilterConditionsDomovea() {
        Collection<String> conditions = new ArrayList<>();

        conditions.add(getFilterDomoveaServiceIsReady());
        conditions.add(getFilterDomoveaServiceStatus());
        conditions.add(getFilterDomoveaServiceInstallationType());

        return conditions;
    }

    /**
     * Deactivates the hagerpilot service.
     *
     */
    @Deactivate
    protected void deactivate() {
        logger.info("WelveraPilotService implementation deactivating.");

        // Status goes to STOPPING before the handler is unregistered, while listeners can still be
        // notified.
        setStatus(WelveraPilotStatus.STOPPING);

        if (serviceRegistration != null) {
            serviceRegistration.unregister();
            serviceRegistration = null;
        }

        // unregister comes after the event handler is removed, so no event reaches a
        // half-deactivated item.
        unregister();
        logger.info("WelveraPilotService implementation deactivated.");
    }

    /**
     * Execute reset factory callback via in commands.
     *
     */
    @Override
    public void resetFactory() {
        logger.info("Reset factory asynchronous is calling");
        // The executor has a single thread and an unbounded queue, so requests run one at a time,
        // in order, away from the OSGi threads.
        threadPool.submit(this::resetFactoryCallback);
    }

    /**
     * Execute reset callback
     *
     */
    @Override
    public void reset() {
        logger.info("Reset asynchronous is calling");
        threadPool.submit(this::resetCallback);
    }

    /**
     * Executes the given command and waits for its end.
     *
     */
    private void executeCommand(String[] command) {
        // The timeout is handed to MonitoredProcess, which is separate from the waitFor and
        // destroy limits used below.
        int timeout = 300;
        try {
            MonitoredProcess process = new MonitoredProcess(command, timeout, true, new MonitoredProcessCallback() {

                @Override
                public void onClose(MonitoredProcess process) {
                    logger.info("Reset factory : process closed : " + process);
                }

                @Override
                public void onCloseHang(MonitoredProcess process) {
                    logger.info("Reset factory : process hanged: " + process);
                }
            });

            // Waits up to 4 seconds for the process, then destroys it, allowing 1 more second, so
            // a command lasting longer than that is cut short whatever the 300 timeout passed
            // above allows.
            process.waitFor(4000L);

            int exitValue = process.destroy(1000);
            logger.info("Process  command " + String.join(" ", command) + " closed with exit value " + exitValue);
        } catch (IOException | InterruptedException e) {
            logger.error("Execute command " + String.join(" ", command) + " failed.", e);
        }
    }

    /**
     * Execute reset factory callback via in commands.
     *
     */
    private void resetFactoryCallback() {
        // The status check and the switch to RESETTING are separate steps with no lock, so the
        // single pool thread keeps queued asynchronous resets apart, but a synchronous call on
        // another thread can still run alongside one.
        if (status == WelveraPilotStatus.ACTIVE) {
            setStatus(WelveraPilotStatus.RESETTING);
            try {
                // An empty command list, from an unset configuration, runs nothing and only flips
                // the status to RESETTING and back.
                for (String command : getCommandsResetFactory()) {
                    // Each configured command is split on single spaces into program and
                    // arguments, so an argument with an embedded space cannot be expressed;
                    // "/usr/sbin/fw_setenv part_sys1_flag NOK" becomes three tokens.
                    executeCommand(command.split(" "));
                }
            } finally {
                // Status goes back to ACTIVE even when a command throws, so a later reset is not
                // blocked for good; if the last command reboots the device, this line may never
                // run.
                setStatus(WelveraPilotStatus.ACTIVE);
            }

        }
    }

    /**
     * Gets the reset factory commands.
     *
     * @return the list of commands to execute to do a reset factory. Nobody should modify this list because the real
     *         list is part of the component configuration.
     */
    private synchronized String[] getCommandsResetFactory() {
        // Returns the configured array itself rather than a copy, and an empty array while no
        // configuration is set.
        return componentConfig != null ? componentConfig.commandsResetFactory() : new String[0];
    }

    /**
     * Execute reset factory callback via in commands.
     *
     */
    @Override
    public void resetFactorySync() {
        logger.info("Reset factory synchronous is calling");
        resetFactoryCallback();
    }

    /**
     * Execute reset synchronous
     *
     */
    @Override
    public void resetSync() {
        logger.info("Reset synchronous is calling");
        resetCallback();
    }

    /**
     * Execute callback
     */
    private void resetCallback() {
        if (status == WelveraPilotStatus.ACTIVE) {
            setStatus(WelveraPilotStatus.RESETTING);
            try {
                resetTxa100();
                // If resetTxa100 throws, resetDomovea is skipped for that call.
                resetDomovea();
            } catch (InstallationException e) {
                logger.error("Exception fired when resetting txa100.", e);
            } finally {
                // The timestamp is set even when the TXA100 reset throws, so it records that a
                // reset was tried, not that it succeeded.
                setLastResetTimestamp(DateTime.now().getMillis());
                setStatus(WelveraPilotStatus.ACTIVE);
            }
        }
    }

    /**
     * resetDomovea
     *
     */
    private void resetDomovea() {
        if (domoveaService != null) {
            domoveaService.resetSync();
        }
    }

    /**
     * resetTxa100
     *
     * @throws InstallationException
     *             Installation exception
     */
    private void resetTxa100() throws InstallationException {
        if (installationManagerAdmin != null) {

            Installation installation = installationManagerAdmin.getCurrentInstallation();
            if (installation != null) {
                installationManagerAdmin.deleteInstallationById(installation.getId());
            }
        }
    }

    /**
     * Gets the WelveraPilotStatus.
     *
     * @return the WelveraPilotStatus.
     */
    @Override
    public WelveraPilotStatus getStatus() {
        return status;
    }

    /**
     * Sets the WelveraPilotStatus.
     *
     * @param newStatus
     *            the new WelveraPilotStatus.
     */
    @Override
    public void setStatus(final WelveraPilotStatus newStatus) {

        if (status != newStatus) {
            WelveraPilotStatus oldValue = status;
            status = newStatus;

            logger.info(String.format("Status change from %1$s to %2$s.", oldValue, status));
            superPropertyChanged("status", status, oldValue);
        }
    }

    /**
     * Gets the lastResetTimestamp.
     *
     * @return the lastResetTimestamp in millis from java epoch
     */
    public Long getLastResetTimestamp() {
        return lastResetTimestamp;

    }

    /**
     * Sets the lastResetTimestamp
     *
     * @param newLastResetTimestamp
     *            lastResetTimestamp in millis from java epoch
     */
    private void setLastResetTimestamp(final Long newLastResetTimestamp) {
        // Notifies only when the value really changes, null included: null to 5 fires, 5 to 5 does
        // not, 5 to null fires.
        if (lastResetTimestamp != null && !lastResetTimestamp.equals(newLastResetTimestamp)
                || newLastResetTimestamp != null && !newLastResetTimestamp.equals(lastResetTimestamp)) {
            Long oldValue = lastResetTimestamp;
            lastResetTimestamp = newLastResetTimestamp;
            superPropertyChanged("lastResetTimestamp", lastResetTimestamp, oldValue);
        }

    }

    /**
     * Gets the persistable properties.
     *
     * @return the persistable properties
     */
    @Override
    protected String[] getPersistableProperties() {
        final List<String> persistableProperties = new ArrayList<String>();

        persistableProperties.add("lastResetTimestamp");

        return persistableProperties.toArray(new String[persistableProperties.size()]);
    }

    /**
     * Loads the persisted functional item properties.
     */
    @Override
    @SuppressWarnings("synthetic-access")
    protected synchronized void loadData() {
        logger.info("loadData.");
        super.loadData();

        final Object lastResetTimestampLoaded = loadProperty("lastResetTimestamp");
        // The stored value is cast to Long, so a persisted value of another type fails here with a
        // ClassCastException.
        lastResetTimestamp = lastResetTimestampLoaded != null ? (Long) lastResetTimestampLoaded : null;

        logger.info("loadData() lastResetTimestamp : {}", lastResetTimestamp);
        logger.info("loadData finished");
    }

    /**
     * Returns a value indicating whether the remote Manager is online.
     *
     * @return {@code true} if the remote Manager is online; {@code false} otherwise
     */
    @Override
    public boolean getRemoteManagerOnline() {
        return remoteManagerOnline;
    }

    /**
     * Sets a value indicating whether the remote Manager is online.
     *
     * @param newValue
     *            {@code true} if the remote Manager is online; {@code false} otherwise
     */

    void setRemoteManagerOnline(final boolean newValue) {
        if (remoteManagerOnline != newValue) {
            boolean oldValue = remoteManagerOnline;
            remoteManagerOnline = newValue;
            superPropertyChanged("remoteManagerOnline", remoteManagerOnline, oldValue);
        }
    }

    /**
     * getDomoveaEnabled
     * <P>
     * true if domovea service is active and installation type is not NORMAL
     * </P>
     *
     * @return true if domovea service enable
     */
    @Override
    public boolean getDomoveaEnabled() {
        // The check is worked out again from the live service on each call and also refreshes the
        // cached field that verifyDomoveaEnabledChanged compares against.
        domoveaEnabled = (domoveaService != null && domoveaService.getStatus() == DomoveaStatus.ACTIVE
                && domoveaService.getInstallationType() != InstallationType.NORMAL);
        return domoveaEnabled;
    }

    /**
     * domoveaIsReady
     * <P>
     * true if domovea service is ready
     * </P>
     *
     * @return true if domovea service ready
     */
    public boolean getDomoveaReady() {
        domoveaReady = (domoveaService != null && domoveaService.getIsReady());
        return domoveaReady;
    }

    /**
     * getTxa100Enabled
     * <P>
     * true if a current installation exists
     * </P>
     *
     * @return the true if installation is open
     */
    @Override
    public boolean getTxa100Enabled() {
        // This queries the installation manager on each call, and the result is cached for change
        // detection.
        txa100Enabled = installationManagerAdmin != null && installationManagerAdmin.getCurrentInstallation() != null;
        return txa100Enabled;
    }

    /***********************************************************************************************
     * EventHandler Methods *
     **********************************************************************************************/

    /**
     * Handles an OSGi event.
     *
     * @param event
     *            the OSGi event
     */
    @Override
    public void handleEvent(final Event event) {
        String topic = event.getTopic();
        if ("com/welvera/knxng/services/installation/InstallationEvent/OPENED".equals(topic)
                || "com/welvera/knxng/services/installation/InstallationEvent/CLOSED".equals(topic)) {
            verifyTxa100EnabledChanged();

        } else if ("com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED".equals(topic)) {
            verifyDomoveaEnabledChanged();
            verifyDomoveaReadyChanged();
        }
    }

    /***********************************************************************************************
     * Private Instance Methods *
     **********************************************************************************************/

    /**
     * check if tx100 enabled property has changed and signal new value if needed.
     */
    void verifyTxa100EnabledChanged() {
        boolean oldValue = txa100Enabled;
        // getTxa100Enabled refreshes the cached field, so oldValue has to be read first; the
        // second call in the notify line queries the service again and may, in a race, report a
        // value other than the one that was compared.
        if (oldValue != getTxa100Enabled()) {
            superPropertyChanged("txa100Enabled", getTxa100Enabled(), oldValue);
        }
    }

    /**
     * check if domovea enabled property has changed and signal new value if needed.
     */
    void verifyDomoveaEnabledChanged() {
        boolean oldValue = domoveaEnabled;
        // The same ordering rule applies as for txa100Enabled: the cached value is read before the
        // getter overwrites it.
        if (oldValue != getDomoveaEnabled()) {
            superPropertyChanged("domoveaEnabled", getDomoveaEnabled(), oldValue);
        }
    }

    /**
     * check if domovea ready property has changed and signal new value if needed.
     */
    void verifyDomoveaReadyChanged() {
        boolean oldValue = domoveaReady;
        // The same ordering rule applies: the cached value is read before the getter overwrites
        // it.
        if (oldValue != getDomoveaReady()) {
            superPropertyChanged("domoveaReady", getDomoveaReady(), oldValue);
        }
    }

    /**
     * Signals a property change, only once a bundle context is available.
     *
     * @param property
     *            name
     * @param newValue
     *            value
     * @param oldValue
     *            value
     */
    @SuppressWarnings("synthetic-access")
    <T> void superPropertyChanged(String property, T newValue, T oldValue) {
        // Changes that come before registration, such as service binds during activation, are
        // dropped silently rather than sent to listeners.
        if (bundleContext != null) {
            super.propertyChanged(property, newValue, oldValue, true);
        }
    }

    /**
     * Return collection of WelveraPilotService relevant event Topics
     *
     * @return topics
     */
    private Collection<String> getAllTopics() {
        Collection<String> topics = new ArrayList<>();

        // TXA100 Events
        topics.add("com/welvera/knxng/services/installation/InstallationEvent/OPENED");
        topics.add("com/welvera/knxng/services/installation/InstallationEvent/CLOSED");

        // Functional item property changes (DOMOVEA Service)
        topics.add("com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED");

        return topics;
    }

    /**
     * Filter contraints to know each time an event concernnig TXA100 is emitted
     *
     * @return the Collection
     */
    private Collection<String> getFilterConditionsTxa100() {
        Collection<String> conditions = new ArrayList<>();

        conditions.add(LdapFilterUtils.stringEqual(EventConstants.EVENT_TOPIC,
                "com/welvera/knxng/services/installation/InstallationEvent/OPENED"));
        conditions.add(LdapFilterUtils.stringEqual(EventConstants.EVENT_TOPIC,
                "com/welvera/knxng/services/installation/InstallationEvent/CLOSED"));

        return conditions;
    }

    /**
     * Returns filter string that consists of all filter conditions for the topics as LDAP filter for services.
     *
     * @return filter string
     */
    private String getAllFilters() {
        Collection<String> conditions = new ArrayList<>();

        /* Add all conditions for Events Topics */
        conditions.addAll(getFilterConditionsTxa100());

        /* Add all conditions for Services Topics */
        conditions.addAll(getFilterConditionsDomovea());

        // The TXA100 topic conditions and the three Domovea conditions are joined with OR, so an
        // event has to match just one of them.
        return LdapFilterUtils.stringWithOperatorOr(conditions);
    }

    /**
     * Returns filter string for DOMOVEA service status topic
     *
     * @return filter string for DOMOVEA service status topic
     */
    private String getFilterDomoveaServiceStatus() {
        Collection<String> conditions = new ArrayList<>();

        conditions.add(LdapFilterUtils.stringEqual("uid", "fim:system:DomoveaService"));
        conditions.add(LdapFilterUtils.stringEqual("property.name", "status"));
        return LdapFilterUtils.stringWithOperatorAnd(conditions);
    }

    /**
     * Returns filter string for DOMOVEA service installation type topic
     *
     * @return filter string for DOMOVEA service installation type topic
     */
    private String getFilterDomoveaServiceInstallationType() {
        Collection<String> conditions = new ArrayList<>();

        conditions.add(LdapFilterUtils.stringEqual("uid", "fim:system:DomoveaService"));
        conditions.add(LdapFilterUtils.stringEqual("property.name", "installationType"));
        return LdapFilterUtils.stringWithOperatorAnd(conditions);
    }

    /**
     * Returns filter string for DOMOVEA service is Ready topic
     *
     * @return filter string for DOMOVEA service is Ready topic
     */
    private String getFilterDomoveaServiceIsReady() {
        Collection<String> conditions = new ArrayList<>();

        conditions.add(LdapFilterUtils.stringEqual("uid", "fim:system:DomoveaService"));
        conditions.add(LdapFilterUtils.stringEqual("property.name", "isReady"));
        return LdapFilterUtils.stringWithOperatorAnd(conditions);
    }

    /**
     * Getter for available languages from configuration.
     * 
     * @return list of available languages.
     */
    @Override
    public synchronized List<String> getAvailableLanguages() {
        // The list is built lazily, once per configuration; a null configuration gives an empty
        // list, and the caller gets a copy, so the cache cannot be changed from outside.
        if (componentConfig != null && availableLanguages.isEmpty()) {
            for (LanguageEnum language : LanguageEnum.values()) {
                availableLanguages.add(language.name());
            }
            // The exclusions are matched on the enum constant names, so configured codes have to
            // match LanguageEnum names exactly, upper case included.
            availableLanguages.removeAll(getExcludeLanguages());
        }
        return new ArrayList<>(availableLanguages);
    }

    /**
     * Getter for exclude languages from configuration.
     * 
     * @return list of exclude languages.
     */
    private synchronized List<String> getExcludeLanguages() {
        // Arrays.asList gives a fixed-size view, which is fine here because it is only read by
        // removeAll.
        return componentConfig != null ? Arrays.asList(componentConfig.excludeLanguages()) : new ArrayList<>();
    }

}
