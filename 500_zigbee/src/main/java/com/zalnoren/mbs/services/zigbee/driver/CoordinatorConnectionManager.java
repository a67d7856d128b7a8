package com.zalnoren.mbs.services.zigbee.driver;

import com.zalnoren.mbs.services.metatype.MetaDataManager;
import com.zalnoren.mbs.services.metatype.MetaTypeProviderExtern;
import com.zalnoren.mbs.services.metatype.MetaTypeUtils;
import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.util.driver.EventConstants;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * This calss manages the number of coordinator connections.
 */
public class CoordinatorConnectionManager implements ManagedServiceFactory, PrivilegedDispatcher, Runnable {

    private static final int ADD_REGISTRATION = 0;
    private static final int REMOVE_REGISTRATION = 1;
    private static final int UPDATE_REGISTRATION = 2;
    private static final int UPDATE_REGISTRATION_PROPERTIES = 3;

    /**
     * Time in miliseconds the manager could spent waiting an registration to
     * take place.
     */
    private static final int TIMEOUT = 20000;

    /**
     * Factory PID for creating a coordinator connection with COMM parameters.
     */
    protected final String fpidCOMM;

    /**
     * Factory PID for creating a coordinator connection with PAN parameters.
     */
    protected final String fpidPAN;

    /**
     * The name of the managed factory.
     */
    protected final String name;

    /**
     * Logging.
     */
    protected Log log;

    /**
     * BundleContext of the driver
     */
    protected BundleContext bc;
    
    /**
     * Service Registration.
     */
    protected ServiceRegistration commManagedServiceReg;
    protected ServiceRegistration panManagedServiceReg;

    /**
     * The tracker used by this driver.
     */
    protected BasicTracker tracker;

    /**
     * The factory for creating coordinator connections.
     */
    protected CoordinatorConnectionFactory connectionFactory;

    /**
     * The events dispatcher associated with the Driver.
     */
    protected ZigBeeEventsDispatcher driverEventsDispatcher;

    /**
     * The vendor of the controller we work with. To be used only for database
     * storage.
     */
    protected String coordinatorVendor;

    /**
     * The list of active CoordinatorConnections.
     */
    protected List connections = new ArrayList(3);

    /**
     * The list of registrations of the active CoordinatorConnections.
     */
    protected Map connectionToRegistration = new Hashtable(3);

    /**
     * The list of updated and deleted configurations pending to be added.
     */
    protected List pendingConnections = new ArrayList(3);

    /**
     * Flag indicating thet this Driver is closing.
     */
    protected boolean stopping = false;

    /**
     * The lock to be synchronized whenever the list of connections is changing
     * or is inspected for a specific element within it.
     */
    protected Object lock = new Object();

    /**
     * The version of the DB storage.
     */
    public static final int DATA_VERSION = 1;

    /**
     * The wrapper of the SecurutyUtil for getting priviliged services.
     */
    final SecurityUtil security = new SecurityUtil(false);

    /**
     * Create instance of CoordinatorConnectionManager.
     * 
     * @param fpidCOMM PID of factory containing configuration for connection with
     *            parameters.
     * @param fpidPAN PID of factory can contain only PAN parameters for the connection.
     * @param name The name of the managed factory for connections.
     * @param connectionFactory The factory for new instances of
     *            CoordinatorConnection.
     * @param driverEventsDispatcher The ZigBeeEventsDispatcher associated with
     *            the driver.
     * @param tracker The tracker holding all needed external services.
     * @param bc The bundle context of the driver
     * @param log The Log to be used for logging messages.
     */
    public CoordinatorConnectionManager(String fpidCOMM, String fpidPAN, String name,
            CoordinatorConnectionFactory connectionFactory, ZigBeeEventsDispatcher driverEventsDispatcher,
            BasicTracker tracker, BundleContext bc, Log log) {
        this.fpidCOMM = fpidCOMM;
        this.fpidPAN = fpidPAN;
        this.name = name;
        this.connectionFactory = connectionFactory;
        this.driverEventsDispatcher = driverEventsDispatcher;
        this.tracker = tracker;
        this.log = log;
        this.bc = bc;
    }

    /**
     * Registers this ManagedServiceFactory into the OSGi platform.
     */
    public void registerManagedServiceFactory() {
        // Cleared so a re-registered manager accepts configuration callbacks again.
        this.stopping = false;
        try {
            Hashtable msCommProps = new Hashtable(2);
            msCommProps.put(Constants.SERVICE_PID, this.fpidCOMM);
            // The same object serves two factory PIDs, COMM and PAN. Both deliver into updated()
            // and are told apart by their properties.
            this.commManagedServiceReg = security.registerService(ManagedServiceFactory.class.getName(),
                                                                  this, msCommProps, bc);
            
            Hashtable msPanProps = new Hashtable(2);
            msPanProps.put(Constants.SERVICE_PID, this.fpidPAN);
            this.panManagedServiceReg = security.registerService(ManagedServiceFactory.class.getName(),
                                                            this, msPanProps, bc);
        } catch (Exception ex) {
            this.log.error("Error during registering ManagedServiceFactory.", ex);
        }
    }

    /**
     * Unregisters this ManagedServiceFactory from the OSGi platform.
     */
    public void unregisterManagedServiceFactory() {
        // Set first, so queued work and new callbacks stop before connections are torn down.
        this.stopping = true;
        synchronized (this.pendingConnections) {
            this.pendingConnections.clear();
        }
        if (this.commManagedServiceReg != null) {
            this.commManagedServiceReg.unregister();
            this.commManagedServiceReg = null;
        }
        if (this.panManagedServiceReg != null) {
            this.panManagedServiceReg.unregister();
            this.panManagedServiceReg = null;
        }
        synchronized (this) {
            // Drops partially merged COMM and PAN halves. After re-registration, both halves must
            // be delivered again.
            this.configurationsProperties = null;
        }
        removeAllConnections();
    }

    /**
     * Closes the connection to a controller and removes the connection from the
     * list with active connections. If there is an exception while closing the
     * connection an error is logged.
     * 
     * @param connection The coordinator connection to be closed.
     */
    public void destroyConnection(CoordinatorConnectionAccess connection) {
        this.destroyConnection(connection, false);
    }

    /**
     * Closes the connection to a controller and removes the connection from the
     * list with active connections. If there is an exception while closing the
     * connection an error is logged.
     * 
     * @param connection The coordinator connection to be closed.
     * @param deleteDBStorage boolean if the DB storage of the connection should
     *            be deleted.
     */
    public void destroyConnection(CoordinatorConnectionAccess connection, boolean deleteDBStorage) {
        // Lookup is by identity, not equals. A connection that is not in the list is neither
        // closed nor unregistered.
        synchronized (this.lock) {
            if (connection != null) {
                boolean isPresent = false;
                for (Iterator iter = this.connections.iterator(); iter.hasNext();) {
                    CoordinatorConnectionAccess mapping = (CoordinatorConnectionAccess) iter.next();
                    if (mapping == connection) {
                        iter.remove();
                        isPresent = true;
                        break;
                    }
                }
                if (!isPresent) { return; }
                // Database deletion happens only when requested and only for a connection this
                // manager still holds.
                if (deleteDBStorage && connection.nodeDiscoveryService.storage != null) {
                    try {
                        connection.nodeDiscoveryService.storage.delete();
                    } catch (Exception e) {
                        this.log.error("Error while delete DB storage.", e);
                    }
                }
                closeConnection(connection);
            }
        }
        // Unregistration waits on the registration and so runs outside lock.
        unregisterConnection(connection);
    }

    /**
     * Closes an open connection to the Coordinator.
     * 
     * @param connection The connection to close.
     */
    private void closeConnection(CoordinatorConnectionAccess connection) {
        if (this.log.getDebug()) {
            this.log.debug("Closing coordinator connection with properties : "
                    + connection.getConnectionProperties(), null);
        }
        try {
            connection.closeConnection();
        } catch (Throwable zbe) {
            this.log.error("Error while closing connection with properties : "
                    + connection.getConnectionProperties(), zbe);
        }
    }

    /**
     * Opens a new connection to the Coordinator.
     * 
     * @param connection The connection to open.
     * @param properties The properties describing the open connection.
     * @return <code>true</code> ig the connection is already oepn or has just
     *         been open, <code>false</code> otherwise.
     */
    private boolean openConnection(CoordinatorConnectionAccess connection, Dictionary properties) {
        if (this.log.getDebug()) {
            this.log.debug("Opening coordinator connection with properties : " + properties, null);
        }
        try {
            connection.openConnection(properties);
            // Success is judged by isOpen() after the call, not by the absence of an exception.
            return connection.isOpen();
        } catch (Throwable t) {
            this.log.error("Error while opening the coordinator connection with properties : " + properties, t);
            // A half-opened connection is closed, and a disconnect event with a communication
            // error is posted.
            if (connection.isOpen()) {
                closeConnection(connection);
            }
            this.driverEventsDispatcher.postDisconnectedEvent(connection.getConnectionProperties(),
                    EventConstants.COMMUNICATION_ERROR, "Updating configuration caused an error.", null);
            return false;
        }
    }

    /**
     * Variant for COMM parameters only. It posts no disconnect event on failure.
     */
    boolean openCommConnection(CoordinatorConnectionAccess connection, Dictionary properties) {
        try {
            connection.openCommConnection(properties);
            return connection.isOpen();
        } catch (Throwable t) {
            this.log.error("Error while opening the coordinator connection with properties : "
                    + connection.getConnectionProperties(), t);
            if (connection.isOpen()) {
                closeConnection(connection);
            }
            return false;
        }
    }

    /**
     * Configures an opened connection.
     * 
     * @param connection The connection to configure.
     * @param properties The properties describing the configuration.
     */
    private void configureConnection(CoordinatorConnectionAccess connection, Dictionary properties) {
        if (this.log.getDebug()) {
            this.log.debug("Configuring coordinator connection with properties : "
                    + connection.getConnectionProperties(), null);
        }
        try {
            // Configuration errors are only warnings; the connection still proceeds to open or
            // stay open.
            connection.configureConnection(properties);
        } catch (Throwable t) {
            this.log.warning("Error while configuring the coordinator connection with properties : "
                    + connection.getConnectionProperties(), t);
        }
    }

    /** Returns the name of the managed factory. */
    public String getName() {
        return this.name;
    }

    /**
     * Checks for PAN configuration with the given factoryPID and
     * configurationRef parameters.
     * 
     * @param fpid PAN factory PID.
     * @param commConfigurationId COMM configuration ref.
     */
    private void checkForPanConfiguration(String fpid, String commConfigurationId) {
        final ConfigurationAdmin configAdmin = this.tracker.getConfigurationAdmin();
        // Unlike the lookup below, a missing Configuration Admin here throws to the caller.
        // updated() catches it and logs it.
        if (configAdmin == null) { throw new RuntimeException("ConfigurationAdmin servce doesn't exist."); }
        Configuration configuration = getConfigurationByFactoryID(fpid, "configurationRef", commConfigurationId);
        if (configuration == null) {
            try {
                // Runs privileged because it creates and updates a configuration. The new PAN
                // configuration gets metatype defaults plus a configurationRef to the COMM id. Its
                // update is expected to reach updated() and complete the pair.
                this.security.doPrivileged(new PrivilegedDispatcher() {

                    @Override
                    public Object dispatchPrivileged(int i, Object oFpid, Object oCommConfigurationId,
                            Object ccManager, Object oNull) throws Exception {
                        Configuration configuration = null;
                        configuration = configAdmin.createFactoryConfiguration((String) oFpid, null);
                        Dictionary properties = ((CoordinatorConnectionManager) ccManager)
                                .defaultPanConfiguration((String) oFpid);
                        properties.put("configurationRef", oCommConfigurationId);
                        configuration.update(properties);
                        return configuration;
                    }

                }, 0, fpid, commConfigurationId, this);
            } catch (Exception ex) {
                this.log.error("Error while check fo PAN configuration for " + fpid, ex);
            }

        }
    }

    /**
     * Get configuration by specific factory ID and key,value pair.
     * 
     * @param fpid factory ID
     * @param key key of comparing parameter
     * @param value value of comparing parameter
     * @return wanted configuration or null
     */
    private Configuration getConfigurationByFactoryID(String fpid, String key, String value) {
        ConfigurationAdmin configAdmin = this.tracker.getConfigurationAdmin();
        if (configAdmin == null) {
            this.log.error("ConfigurationAdmin servce doesn't exist!", null);
            return null;
        }
        Configuration[] configurations = null;
        try {
            configurations = this.tracker.getConfigurationAdmin().listConfigurations(
                    "(" + ConfigurationAdmin.SERVICE_FACTORYPID + "=" + fpid + ")");
        } catch (Exception e) {
            this.log.error("Error while listing configuration with " + ConfigurationAdmin.SERVICE_FACTORYPID + " = " + fpid,
                    e);
        }
        if (configurations != null) {
            for (int i = 0; i < configurations.length; i++) {
                Dictionary properties = configurations[i].getProperties();
                // Returns the first configuration of the factory whose key equals value.
                // Configurations with no properties yet are skipped.
                if (properties != null && value.equals(properties.get(key))) { return configurations[i]; }
            }
        }
        return null;
    }

    /**
     * Prepare default values for PAN Configurations.
     * 
     * @param pid the PID whose metatype defaults are used
     * @throws IOException if the metatype services or definitions are missing
     */
    Dictionary defaultPanConfiguration(String pid) throws IOException {
        Dictionary defaultValues = new Hashtable();
        // get meta data manager
        ServiceReference metatypeRef = this.bc.getServiceReference(MetaDataManager.class.getName());
        if (metatypeRef == null) { throw new IOException("MetaDataManager service can't be acquired."); }
        ServiceReference metatypeUtilsRef = this.bc.getServiceReference(MetaTypeUtils.class.getName());
        if (metatypeUtilsRef == null) {
            throw new IOException("MetaTypeUtils service can't be acquired.");
        }
        MetaTypeUtils mtu = (MetaTypeUtils) this.bc.getService(metatypeUtilsRef);
        MetaDataManager mts = (MetaDataManager) this.bc.getService(metatypeRef);
        MetaTypeProviderExtern metaTypeProvider = mts.getMetaTypeProvider(pid, false);
        if (metaTypeProvider == null) {
            this.bc.ungetService(metatypeRef);
            this.bc.ungetService(metatypeUtilsRef);
            throw new IOException("Can't get MetaTypeProvider for PID: " + pid);
        }
        ObjectClassDefinition ocd = metaTypeProvider.getObjectClassDefinition(pid, null);
        if (ocd == null) {
            this.bc.ungetService(metatypeRef);
            this.bc.ungetService(metatypeUtilsRef);
            throw new IOException("Can't get ObjectClassDefinition for PID: " + pid);
        }
        AttributeDefinition[] ads = ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);
        if (ads != null) {
            for (int j = 0; j < ads.length; j++) {
                String[] defaults = ads[j].getDefaultValue();
                if (defaults != null && defaults.length != 0) {
                    // Cardinality 0 is a scalar, so only the first default is used.
                    if (ads[j].getCardinality() == 0) {
                        defaultValues.put(ads[j].getID(), defaults[0]);
                    } else {
                        // Positive cardinality is written as an array in braces and negative as a
                        // vector in brackets, before the eager conversion. Example: defaults
                        // "1","2" give "{1,2}" for an array and "[1,2]" for a vector.
                        boolean isArray = ads[j].getCardinality() > 0;
                        StringBuilder defs = new StringBuilder(isArray ? "{" : "[");
                        for (int i = 0; i < defaults.length; i++) {
                            defs.append(defaults[i]).append(',');
                        }
                        // Drops the trailing comma. This is safe because defaults is non-empty
                        // here.
                        defs.deleteCharAt(defs.length() - 1);
                        defs.append(isArray ? "}" : "]");
                        defaultValues.put(ads[j].getID(), defs.toString());
                    }
                }
            }
        }
        this.bc.ungetService(metatypeRef);
        this.bc.ungetService(metatypeUtilsRef);
        // Converts the string defaults into typed values for the PID's metatype.
        return mtu.convertPropertiesEager(pid, defaultValues, new ArrayList());
    }
    
    private Map configurationsProperties;
    
    /**
     * Merges the COMM and PAN configurations of one connection into a single Hashtable, keyed by
     * the shared configuration id. Both halves accumulate here until each side's id and ref match.
     */
    private synchronized Hashtable collectProperties(String configId, Dictionary newProperties, boolean isPanProperties) {
        if (this.configurationsProperties == null) {
            this.configurationsProperties = new Hashtable();
        }
        Enumeration en = newProperties.keys();
        Hashtable existingProperties = (Hashtable) this.configurationsProperties.get(configId);
        if (existingProperties == null) {
            existingProperties = new Hashtable();
            this.configurationsProperties.put(configId, existingProperties);
        } else if (isPanProperties){
            List removeProps = new ArrayList();
            Enumeration existingEn = existingProperties.keys();
            while (existingEn.hasMoreElements()) {
                Object existingKey = existingEn.nextElement();
                if (newProperties.get(existingKey) == null
                    && !existingKey.equals("configurationId")
                    && !existingKey.equals("configurationRef")
                    && !existingKey.equals("controller.id")
                    && !existingKey.equals("commPort")
                    && !existingKey.equals("baudRate")
                    && !existingKey.equals("flowControl")
                    && !existingKey.equals("commServicePid")) {
                    removeProps.add(existingKey);
                }
            }
            for (int i = 0; i < removeProps.size(); i++) {
                existingProperties.remove(removeProps.get(i));
            }
        }
        while (en.hasMoreElements()) {
            Object key = en.nextElement();
            // service.pid is kept under separate keys for each half. Only the PAN pid is also
            // stored as service.pid, so updated() later uses the PAN pid as the connection pid.
            if (key.equals(Constants.SERVICE_PID)) {
                if (!isPanProperties) {
                    // the COMM pid is kept only under its own key
                    existingProperties.put("commServicePid", newProperties.get(key));
                    continue;
                } else {
                    existingProperties.put("panServicePid", newProperties.get(key));
                }
            }
            existingProperties.put(key, newProperties.get(key));
        }
        return existingProperties;
    }
    
    /**
     * Finds the id already collected for a COMM port. Returns null if none is found or nothing has
     * been collected.
     */
    synchronized String checkExistingConfigurationId(String commPort) {
        if (this.configurationsProperties != null ) {
            Iterator entries = this.configurationsProperties.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry)entries.next();
                Dictionary properties = (Dictionary)entry.getValue();
                String propPort = (String)properties.get("commPort");
                if (commPort.equals(propPort)) {
                    return (String)entry.getKey();
                }
            }
        }
        return null;
    }

    
    private Dictionary collectConfigurations(String pid, Dictionary props) {
        String fpid = (String)props.get(ConfigurationAdmin.SERVICE_FACTORYPID);
        // Configurations without a factory PID are passed through unmerged.
        if (fpid == null) {
            return props;
        }
        int fpidCommIndex = fpid.indexOf(".comm.");
        // this is COMM configuration
        if (fpidCommIndex != -1) {
            String commConfigurationId = (String) props.get("configurationId");
            // if collected configurations for this connection
            if (commConfigurationId != null && (commConfigurationId = commConfigurationId.trim()).length() != 0) {
                Hashtable properties = collectProperties(commConfigurationId, props, false);
                // The merged set is complete only once a PAN configuration has contributed a
                // configurationRef equal to this id. Until then nothing is opened, and a PAN
                // configuration is created if none exists yet.
                if (commConfigurationId.equals(properties.get("configurationRef"))) {
                    return properties;
                }
                // Derives the PAN factory PID by replacing the ".comm." segment with ".pan."; the
                // 6 is the length of ".comm.". Example: "x.comm.y" gives "x.pan.y".
                String panFPID = fpid.substring(0, fpidCommIndex) + ".pan." + fpid.substring(fpidCommIndex + 6);
                // check for existing pan configuration
                this.checkForPanConfiguration(panFPID, commConfigurationId);
                // Returns null while waiting for the PAN half; updated() then does nothing.
                return null;
            }
            
            // A COMM configuration without an id but with a port gets an id assigned and written
            // back. The resulting update re-enters updated() with the id set, so this call opens
            // nothing.
            String commPort = (String) props.get("commPort");
            if (commPort != null && commPort.trim().length() != 0) {
                // An id already collected for the same port is reused, so a PAN configuration that
                // references it stays paired.
                commConfigurationId = checkExistingConfigurationId(commPort);
                if (commConfigurationId == null) {
                    commConfigurationId = UUID.randomUUID().toString();
                }
                props.put("configurationId", commConfigurationId);
                Configuration commConfig = getConfigurationByFactoryID(fpid, Constants.SERVICE_PID, pid);
                if (commConfig == null) {
                    this.log.error("Can't get COMM configuration of controller : " + props, null);
                } else {
                    try {
                        commConfig.update(props);
                    } catch (Exception ex) {
                        this.log.error("Error is occured while update COMM configuration of coordinator connection: " + props, ex);
                    }
                }
                return null;
            }
        }
        
        String panConfigurationRef = (String)props.get("configurationRef");
        // this is PAN configuration having ref to COMM configuration
        if (panConfigurationRef != null && (panConfigurationRef = panConfigurationRef.trim()).length() != 0) {
            Hashtable properties = collectProperties(panConfigurationRef, props, true);
            // Same completeness test from the PAN side: the COMM half must already have supplied a
            // matching configurationId.
            if (panConfigurationRef.equals(properties.get("configurationId"))) {
                return properties;
            }
        }
        return null;
    }
    
    
    /** ManagedServiceFactory methods */

    /**
     * Creates new or updates existing configuration for coordinator connection.
     * 
     * @param pid The pid associated with the configuration.
     * @param props The new or updated configuration properties.
     */
    public void updated(String pid, Dictionary props) {
        try {
            // Only a fully merged COMM plus PAN set continues. A null result means one half is
            // still missing.
            props = collectConfigurations(pid, props);
            if (props == null) {
                return;
            }
            // The merged set carries the PAN pid as service.pid, and that pid becomes the lookup
            // key for the connection.
            pid = (String)props.get(Constants.SERVICE_PID);
        } catch (Throwable ex) {
            this.log.error("Error while collect COMM & PAN configurations.", ex);
           return;
        }
        // Work is queued and done on a pool thread, so the Configuration Admin callback returns
        // without opening ports.
        addPendingConfiguration(new PendingConfiguration(pid, props, PendingConfiguration.OPERATION_UPDATE));
    }

    /**
     * Creates new or updates existing configuration for coordinator connection.
     * 
     * @param props The new or updated configuration properties.
     */
    void updated0(String pid, Dictionary props) throws ZigBeeException {
        if (this.log.getDebug()) {
            this.log.debug("Received configuration update with properties : " + props, null);
        }
        if (props != null) {
            // The factory PID is not carried into the connection's properties.
            props.remove(ConfigurationAdmin.SERVICE_FACTORYPID);
        }
        int action = -1;
        CoordinatorConnectionAccess oldConnection = null;
        CoordinatorConnectionAccess newConnection = null;
        // All changes to the connections list happen under lock. Service registration and
        // unregistration are done after the lock is released, in the switch below.
        synchronized (this.lock) {
            oldConnection = getConnectionByPID(pid);
            if (oldConnection != null) {
                // The connection reports 0 for same communication parameters, 1 for changed but
                // openable parameters, and 2 for unusable parameters. Any other value leaves the
                // action at -1, so nothing is registered.
                switch (oldConnection.checkConnectionProperties(props)) {

                // The connection parameters are the same, therefore we need to
                // reconfigure the connection.
                case 0: {
                    this.configureConnection(oldConnection, props);
                    action = UPDATE_REGISTRATION_PROPERTIES;
                    break;
                }

                // The connection is openable but we need to close the old
                // connection and open a new one.
                case 1:
                    removeConnectionByPID(pid);
                    closeConnection(oldConnection);
                    this.driverEventsDispatcher.postDisconnectedEvent(oldConnection.getConnectionProperties(),
                            EventConstants.CONFIGURATION_UPDATED,
                            "Updating configuration with different comm port.", null);
                    // A fresh connection object replaces the old one. Only if it opens is it added
                    // to the list and its service re-registered.
                    newConnection = this.connectionFactory.createCoordinatorConnection(props);
                    this.configureConnection(newConnection, props);
                    if (openConnection(newConnection, props)) {
                        this.connections.add(newConnection);
                        action = UPDATE_REGISTRATION;
                    } else {
                        action = REMOVE_REGISTRATION;
                    }
                    break;

                // The old connection should be closed because of broken
                // configuration.
                case 2: {
                    removeConnectionByPID(pid);
                    closeConnection(oldConnection);
                    this.driverEventsDispatcher.postDisconnectedEvent(oldConnection.getConnectionProperties(),
                            EventConstants.CONFIGURATION_UPDATED,
                            "Updating configuration with empty comm port.", null);
                    action = REMOVE_REGISTRATION;
                    break;
                }
                }
            } else if (props != null) {

                // No connections with such properties open a new one using this
                // properties
                newConnection = this.connectionFactory.createCoordinatorConnection(props);
                this.configureConnection(newConnection, props);
                // If opening fails, the connection is not kept and no service is registered. The
                // failure event is posted by openConnection().
                if (openConnection(newConnection, props)) {
                    this.connections.add(newConnection);
                    action = ADD_REGISTRATION;
                }
            } else {
                this.log.warning("Error while configuring coordinator connection " + pid + " with empty properties!",
                        null);
            }
        }
        // Runs outside lock because registration waits and service events may call back into this
        // manager.
        switch (action) {
        case ADD_REGISTRATION:
            registerConnection(newConnection);
            break;
        case REMOVE_REGISTRATION:
            unregisterConnection(oldConnection);
            break;
        case UPDATE_REGISTRATION:
            unregisterConnection(oldConnection);
            registerConnection(newConnection);
            break;
        case UPDATE_REGISTRATION_PROPERTIES:
            updateConnection(oldConnection);
            break;
        }
    }

    /**
     * Deletes a specific configuration of a coordinator connection.
     * 
     * @param pid The system pid of the configuraion to delete.
     */
    public void deleted(String pid) {
        // Deletion is queued on the same worker as updates, so deletes and updates for a pid are
        // handled in arrival order.
        addPendingConfiguration(new PendingConfiguration(pid, null, PendingConfiguration.OPERATION_DELETE));
    }

    /**
     * Deletes a specific configuration of a coordinator connection.
     * 
     * @param pid The system pid of the configuraion to delete.
     */
    private void deleted0(String pid) {
        CoordinatorConnectionAccess connection = null;
        synchronized (this.lock) {
            // Removal and closing happen under lock; unregistering and the event follow outside
            // it.
            connection = removeConnectionByPID(pid);
            if (connection != null) {
                closeConnection(connection);
            }
        }
        if (connection != null) {
            unregisterConnection(connection);
            this.driverEventsDispatcher.postDisconnectedEvent(connection.getConnectionProperties(),
                    EventConstants.CONFIGURATION_DELETED, "Configuration was deleted.", null);
        }
    }

    /**
     * Closes each of the open connections managed by this manager. The method
     * removes the connections from the list of open connections. In case of
     * failure while closing a connection error is logged.
     */
    private void removeAllConnections() {
        List ccs = new ArrayList();
        synchronized (this.lock) {
            // Each connection is closed and reported as not active under lock. Unregistration
            // happens afterwards from a snapshot, because it may wait.
            for (Iterator iter = this.connections.iterator(); iter.hasNext();) {
                CoordinatorConnectionAccess connection = (CoordinatorConnectionAccess) iter.next();
                ccs.add(connection);
                closeConnection(connection);
                this.driverEventsDispatcher.postDisconnectedEvent(connection.getConnectionProperties(),
                        EventConstants.NOT_ACTIVE, null, null);
            }
            this.connections.clear();
        }
        for (int i = 0; i < ccs.size(); i++) {
            unregisterConnection((CoordinatorConnectionAccess) ccs.get(i));
        }
    }

    /**
     * Registers the connection into the OSGi platform.
     * 
     * @param connection The connection to register.
     */
    protected void registerConnection(CoordinatorConnectionAccess connection) {
        if (connection != null) {
            if (this.log.getDebug()) {
                this.log.debug("Opened coordinator connection with properties : "
                        + connection.getConnectionProperties(), null);
            }
            ServiceRegistration sReg;
            try {
                sReg = this.security.registerService(CoordinatorConnection.class.getName(), connection,
                        connection.getConnectionProperties(), this.bc);
            } catch (Exception ex) {
                this.log.error("Error during registering coordinator connection with properties :"
                        + connection.getConnectionProperties(), ex);
                return;
            }
            // The registration is recorded before waiters are notified, so
            // waitConnectionRegistered() sees it when it wakes.
            this.connectionToRegistration.put(connection, sReg);
            notifyConnectionRegistered(connection);
            // Device discovery starts only after the service is registered. A discovery failure is
            // logged and the registration is kept.
            try {
                connection.getNodeDiscoveryService().discoverDevices();
            } catch (ZigBeeException zbe) {
                this.log.error("Error during initial discovery for coordinator connection with properties :"
                        + connection.getConnectionProperties(), zbe);
            }
        }
    }

    /**
     * Unregisters the coordinator connection from the OSGi platform.
     * 
     * @param connection The connection to unregister.
     */
    private void unregisterConnection(CoordinatorConnectionAccess connection) {
        if (connection != null) {
            if (this.log.getDebug()) {
                this.log.debug("Unregistering coordinator connection with properties : "
                        + connection.getConnectionProperties(), null);
            }
            // May block up to TIMEOUT, which is 20 s, polling every second. This covers a
            // connection whose registration is still in progress on another thread. Returns null
            // if it is never registered.
            ServiceRegistration registration = waitConnectionRegistered(connection);
            if (registration != null) {
                try {
                    registration.unregister();
                } catch (IllegalStateException ise) {
                    this.log.warning("Exception occurred while trying  to unregister a connection!", ise);
                }
            }
        }
    }

    /**
     * Updates coordinator connection in the OSGi platform.
     * 
     * @param connection The connection to update.
     */
    private void updateConnection(CoordinatorConnectionAccess connection) {
        if (connection != null) {
            if (this.log.getDebug()) {
                this.log.debug("Updated coordinator connection with properties : "
                        + connection.getConnectionProperties(), null);
            }
            ServiceRegistration registration = (ServiceRegistration) this.connectionToRegistration.get(connection);
            if (registration != null) {
                registration.setProperties(connection.getConnectionProperties());
            }
        }
    }
    
    public void updateConnectionProperty(CoordinatorConnection connection, Object propName, Object propValue) {
        if (connection != null) {
            if (this.log.getDebug()) {
                this.log.debug("Updated coordinator connection with properties : "
                        + connection.getConnectionProperties(), null);
            }
            ServiceRegistration registration = (ServiceRegistration) this.connectionToRegistration.get(connection);
            if (registration != null) {
                CoordinatorConnectionAccess connectionAcces = (CoordinatorConnectionAccess)connection;
                // Writes into the connection's own property table and republishes the whole table.
                // It applies only to connections that have a recorded registration.
                connectionAcces.properties.put(propName, propValue);
                registration.setProperties(connectionAcces.properties);
            }
        }
    }
    
    public void factoryReset(final CoordinatorConnectionAccess connection, boolean toStart) {
        Dictionary ccProperties = connection.getConnectionProperties();
        // Properties are captured before destroying, because they are reused to restart the
        // connection.
        connection.zigbeeEventsDispatcher.sendResetEvent(ccProperties);
        // Also deletes the stored database, so the restarted connection begins with empty storage.
        destroyConnection(connection, true);
        connection.zigbeeEventsDispatcher.postDisconnectedEvent(ccProperties, EventConstants.CONFIGURATION_UPDATED,
                                            "!FactoryReset!", null);
        if (toStart) {
            String panPid = (String)ccProperties.get("panServicePid");
            // Restarts by feeding the old merged properties back through updated() under the PAN
            // pid.
            updated(panPid, ccProperties);
        }
    }

    /**
     * Wais for the coordinator connection to be registered.
     * 
     * @param connection The coordinatore connection the method should wait to
     *            be registered.
     * @return The <code>ServiceRegistration</code> associated with the
     *         coordinator connection or <code>null</code> if the connection
     *         registration could not be found.
     */
    private ServiceRegistration waitConnectionRegistered(CoordinatorConnection connection) {
        synchronized (connection) {
            // The deadline is fixed before the loop, so spurious wakeups and interrupts do not
            // extend the total wait.
            long wTill = System.currentTimeMillis() + TIMEOUT;
            while (System.currentTimeMillis() < wTill && !this.connectionToRegistration.containsKey(connection)) {
                try {
                    connection.wait(1000);
                } catch (InterruptedException e) {
                    if (this.log.getDebug()) {
                        this.log.debug("Error while waiting for registration of coordinator connection with properties : "
                                + connection.getConnectionProperties(), e);
                    }
                }
            }
            return (ServiceRegistration) connectionToRegistration.get(connection);
        }
    }

    /**
     * Notifies all threads waiting to get the registration information of a
     * connection that the connection has been regiostered.
     * 
     * @param connection The connection of which the registration is done.
     */
    protected void notifyConnectionRegistered(CoordinatorConnection connection) {
        synchronized (connection) {
            connection.notifyAll();
        }
    }

    /** PrivilegedDispatcher interface. */
    public Object dispatchPrivileged(int type, Object pid, Object props, Object p3, Object p4)
            throws Exception {
        // Entry point for the privileged update run from run(). Only pid and props are used.
        updated0((String) pid, (Dictionary) props);
        return null;

    }

    /** Runnable interface. */
    public void run() {
        // Drains the queue one entry at a time on a single worker. It ends when the queue is empty
        // or when the manager is stopping, so entries still queued at stop are not processed.
        for (PendingConfiguration pConfig; !this.stopping && (pConfig = getPendingConfiguration()) != null;) {
            switch (pConfig.operation) {
            case PendingConfiguration.OPERATION_UPDATE:
                try {
                    this.security.doPrivileged(this, 0, pConfig.pid, pConfig.props);
                } catch (Throwable t) {
                    this.log.error("Error while initing the coordinator connection with properties : " + pConfig.props,
                            t);
                }
                break;
            case PendingConfiguration.OPERATION_DELETE:
                deleted0(pConfig.pid);
                break;
            default: // NOOP
            }
        }
    }

    /**
     * Adds information about a new configuration in the list of the pending
     * configurations.
     * 
     * @param pConfig The configuration that is pending to be added.
     */
    private void addPendingConfiguration(PendingConfiguration pConfig) {
        // Configuration callbacks that arrive after unregisterManagedServiceFactory() are dropped
        // and never queued.
        if (this.stopping) { return; }
        synchronized (this.pendingConnections) {
            this.pendingConnections.add(pConfig);
            // A worker is started only when the queue goes from empty to one entry. While the
            // queue is non-empty, a running worker is expected to pick up later entries through
            // the loop in run().
            if (this.pendingConnections.size() == 1) {
                ThreadPoolManager thpool = this.tracker.getThreadPoolManager();
                if (thpool != null) {
                    thpool.execute(this, "Process ZigBee Configurations");
                } else {
                    this.pendingConnections.remove(pConfig);
                    this.log.warning("Cannot process configuration for pid " + pConfig.pid
                            + " : TheradPoolManager service is not available!", null);
                }
            }
        }
    }

    /**
     * Gets the next configuration in the list of the pending configurations.
     * The method always returns and removes the first element from the list.
     * 
     * @return The next pending configuration to be processed.
     */
    private PendingConfiguration getPendingConfiguration() {
        synchronized (this.pendingConnections) {
            return this.pendingConnections.isEmpty() ? null : (PendingConfiguration) this.pendingConnections.remove(0);
        }
    }

    /**
     * Handle a configuration update or a configuration delete that is pending
     * to be handled.
     */
    private class PendingConfiguration {

        /**
         * Constant for describing a pending configuration update.
         */
        public static final int OPERATION_UPDATE = 0;

        /**
         * Constant for describing a pending a configuration delete.
         */
        public static final int OPERATION_DELETE = 1;

        /**
         * The operation to be done with the configuration (update or delete).
         */
        protected int operation;

        /**
         * The pid of the configuration.
         */
        protected String pid;

        /**
         * The configuration's properties.
         */
        protected Dictionary props;

        /**
         * Creates a new instance of this class.
         * 
         * @param operation The operation to be done (update or delete) with the
         *            configuration represented by this object.
         * @param props The configuration's properties.
         * @param pid The pid of the configuration.
         */
        public PendingConfiguration(String pid, Dictionary props, int operation) {
            this.pid = pid;
            this.operation = operation;
            this.props = props;
        }
    }

    /**
     * Finds the coordinator connection associated with a specific pid.
     * 
     * @param pid The system or device pid assocaiated with the searched
     *            coordinator connection.
     * @return The coordinator connection assocaited with the specified pid of
     *         <code>null</code> if no connection corresponds to the given
     *         pid.
     */
    protected CoordinatorConnectionAccess getConnectionByPID(String pid) {
        synchronized (this.lock) {
            for (Iterator i = this.connections.iterator(); i.hasNext();) {
                CoordinatorConnectionAccess cc = (CoordinatorConnectionAccess) i.next();
                Dictionary ccProps = cc.getConnectionProperties();
                // A connection matches either its COMM pid or its PAN pid, so an update from
                // either half finds it.
                if (pid.equals(ccProps.get("panServicePid"))
                    || pid.equals(ccProps.get("commServicePid"))) { return cc; }
            }
            return null;
        }
    }

    /**
     * Removes the coordinator connection associated with a specific pid.
     * 
     * @param pid The system or device pid assocaiated with the coordinator
     *            connection.
     * @return The removed connection or <code>null</code> if no connection
     *         corresponds to the given pid.
     */
    protected CoordinatorConnectionAccess removeConnectionByPID(String pid) {
        synchronized (this.lock) {
            for (Iterator i = this.connections.iterator(); i.hasNext();) {
                CoordinatorConnectionAccess cc = (CoordinatorConnectionAccess) i.next();
                Dictionary ccProps = cc.getConnectionProperties();
                // Same match as getConnectionByPID(); only the first matching connection is
                // removed.
                if (pid.equals(ccProps.get("panServicePid")) || pid.equals(ccProps.get("commServicePid"))) {
                    i.remove();
                    return cc;
                }
            }
            return null;
        }
    }
}
