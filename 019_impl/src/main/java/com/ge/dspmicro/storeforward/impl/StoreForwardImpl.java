package com.ge.dspmicro.storeforward.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.storeforward.api.ForwardStatus;
import com.ge.dspmicro.storeforward.api.IForwardCallback;
import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.IStoreForward;
import com.ge.dspmicro.storeforward.api.PersistenceObject;
import com.ge.dspmicro.storeforward.api.StoreForwardException;
import com.ge.dspmicro.storeforward.impl.util.StoreForwardResources;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IPongNotification;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.ParameterDescription;
import com.ge.dspmicro.validateroute.api.PingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.jdbc.DataSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StoreForwardImpl provides all the necessary methods to add, poll and remove the data that is stored
 * in the database.
 */
@Component(
        name = "com.ge.dspmicro.storeforward",
        provide = {IStoreForward.class, IValidateRoute.class},
        designateFactory = StoreForwardImpl.Configuration.class,
        configurationPolicy = ConfigurationPolicy.require
        )
public class StoreForwardImpl implements IStoreForward, IValidateRoute {

    static Logger _logger = LoggerFactory.getLogger(StoreForwardImpl.class);
    static StoreForwardResources _resources = StoreForwardResources.getInstance();

    private UUID id = UUID.randomUUID();
    StoreForwardConfig storeforwardConfig;

    // The store directory lives under predix.home.dir, falling back to user.dir when that property
    // is unset.
    private static final String STOREFORWARD_DIRECTORY = ((System.getProperty("predix.home.dir") == null) ? System.getProperty("user.dir") : System.getProperty("predix.home.dir")) + File.separator + "appdata" + File.separator + "storeforward" + File.separator;
    private static String DEFAULT_DB_NAME = "datastore";
    private static String DEFAULT_DB_USER = "datastore";

    private ISecurityUtils securityUtils;
    private ConfigurationAdmin configurationAdmin;
    private DataSourceFactory dataSourceFactory;
    private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
    ForwardThread forwardThread;
    DataSemaphore dataSemaphore;
    DataSemaphore forwardThreadSemaphore = new DataSemaphore(0);

    H2Persistence h2Persistence;

    IForwardCallback forwardCallback;

    static String KEY_PING_ID = "pingId";

    @Activate
    public void activate(final ComponentContext ctx) {
        storeforwardConfig = new StoreForwardConfig(ctx.getProperties());
        String servicePid = (String)ctx.getProperties().get("service.pid");

        securityUtils.bindConfigurationToBundle(servicePid, ctx.getBundleContext().getBundle().getLocation());

        char chars[] = securityUtils.getDecryptedConfigProperty(servicePid, "com.ge.dspmicro.storeforward.databasePassword");
        if ((chars == null) || (chars.length == 0)) {
            //If the password is specified in the factory config
            String password = (String) ctx.getProperties().get("com.ge.dspmicro.storeforward.databasePassword");
            if ((password != null) && (!password.isEmpty())) {
                // A plain-text password taken from the factory config is encrypted in place, so
                // the next activation finds it through getDecryptedConfigProperty.
                securityUtils.encryptConfigProperty(servicePid, "com.ge.dspmicro.storeforward.databasePassword");
                storeforwardConfig.setDatabasePassword(password);
            } else {
                //Check if the database file [componentname].mv.db exists. The database file contains the data that 
                //has to be forwarded and cannot be decrypted without the original password set for the component.
                String filename = getDefaultDatabase() + ".mv.db";
                File databaseFile = new File(filename);
                if (databaseFile.exists()) {
                    //Keep the database file but rename it to [componentname][timestamp].mv.db as a backup
                    SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy_HHmmss");
                    String dateString = format.format(Calendar.getInstance().getTime());
                    String newFilename = getDefaultDatabase() + dateString + ".mv.db";
                    File newFile = new File(newFilename);
                    databaseFile.renameTo(newFile);
                    String msg = _resources.getString("StoreForwardImpl.rename.existing.database.file", newFilename, storeforwardConfig.getName());
                    _logger.warn(msg);
                }
                // A fresh random UUID becomes the password, so any database file that was not
                // renamed above could not be opened with it.
                storeforwardConfig.setDatabasePassword(UUID.randomUUID().toString());
                // Try to update the database password
                try {
                    org.osgi.service.cm.Configuration conf = configurationAdmin.getConfiguration(servicePid);
                    Dictionary<String, Object> props = conf.getProperties();
                    props.put("com.ge.dspmicro.storeforward.databasePassword", storeforwardConfig.getDatabasePassword());
                    conf.update(props);
                    securityUtils.encryptConfigProperty(servicePid, "com.ge.dspmicro.storeforward.databasePassword");
                } catch (IOException e) {
                    String msg = _resources.getString("StoreForwardImpl.failed.to.update.database.password", storeforwardConfig.getName());
                    _logger.error(msg, e);
                    throw new StoreForwardException(msg, e);
                }
                // When a new password is written, activation stops here and never creates the
                // database. Updating the configuration is expected to lead to a new activation,
                // which then takes the branch that reads the encrypted password.
                return;
            }
        } else {
            storeforwardConfig.setDatabasePassword(String.valueOf(chars));
        }
        createDatabase();
        int datastoreCount = h2Persistence.count();
        if (_logger.isDebugEnabled()) {
            _logger.debug("Initial rows in the datastore: " + datastoreCount);
        }
        // Permits start at the stored row count so rows left from an earlier run are forwarded
        // straight away, without waiting for a new add().
        dataSemaphore = new DataSemaphore(datastoreCount);
        forwardThread = new ForwardThread();
        forwardThread.start();
        // Delayed watchdog runs are dropped once the scheduler shuts down.
        scheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        // This runs every 10 seconds as a watchdog that restarts the ForwardThread if it has died,
        // for example from an uncaught exception in h2Persistence.
        scheduler.scheduleAtFixedRate(new ForkThread(), 0, 10, TimeUnit.SECONDS);
        if (_logger.isDebugEnabled())
            _logger.debug("StoreForward service started.");
    }

    @Deactivate
    public void deactivate(final ComponentContext ctx) {

        // shutdownNow stops the ForkThread watchdog first, so it cannot restart the ForwardThread
        // while that thread is being stopped.
        scheduler.shutdownNow();
        if (forwardThread != null) {
            forwardThread.stopExecution();
        }
        if (_logger.isDebugEnabled())
            _logger.debug("StoreForward service deactivated.");

    }

    /**
     * Returns the unique identifier for this StoreForward instance.
     * It is an UUID.
     * @return the UUID of this instance
     */
    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return (storeforwardConfig != null) ? storeforwardConfig.getName() : null;
    }

    /**
     * Sets the callback for forwarding the data. The method forward(IPersistable) will be invoked
     * for every row as long as {@link ForwardStatus} is {@link ForwardStatus#SUCCESSFUL} or
     * {@link ForwardStatus#FAILED_BUT_DELETE}.
     * <p>Once the forward callback unregisters (<code>null</code> is registered), the
     * data will continue to be inserted in the database. However the method forward(IPersistable)
     * will not be invoked until a callback is registered.
     * 
     * @param forwardCallback
     *            callback to use for forwarding the data.
     */
    @Override
    public void setForwardCallback(IForwardCallback forwardCallback) {
        if (forwardCallback == null) {
            this.forwardCallback = null;
            // This drains every permit so the ForwardThread blocks on its next missing-callback
            // check and does not spin. The forward loop itself only checks for a callback at the
            // start of each pass.
            if (forwardThreadSemaphore.availablePermits() > 0) {
                forwardThreadSemaphore.reducePermits(forwardThreadSemaphore.availablePermits());
            }
            _logger.info(_resources.getString("StoreForwardImpl.unset.forward.callback", getName()));
        } else {
            this.forwardCallback = forwardCallback;
            // Permits are kept at no more than one, so repeated set calls cannot stack up wake-ups
            // for the ForwardThread.
            if (forwardThreadSemaphore.availablePermits() == 0) {
                forwardThreadSemaphore.release();
            }
            _logger.info(_resources.getString("StoreForwardImpl.set.forward.callback", getName()));
        }
    }

    @Reference(target = "(" + DataSourceFactory.OSGI_JDBC_DRIVER_CLASS + "=org.h2.Driver)")
    public void setDataSourceFactory(DataSourceFactory dataSourceFactoryService) {
        this.dataSourceFactory = dataSourceFactoryService;
    }

    public void unsetDataSourceFactory(DataSourceFactory dataSourceFactoryService) {
        this.dataSourceFactory = null;
    }

    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils) {
        this.securityUtils = securityUtils;
    }

    @Reference
    public void setConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configurationAdmin = configAdmin;
    }

    public void unsetConfigAdmin(ConfigurationAdmin configAdmin) {
        if (this.configurationAdmin == configAdmin) {
            this.configurationAdmin = null;
        }
    }

    /**
     * Adds data to the back of the datastore. Once the data is stored, a semaphore is
     * incremented so the ForwardThread wakes up and forwards without delay.
     * 
     * @param data
     *            data to store
     */
    @Override
    public void add(IPersistable data) {
        // The row is written first, so by the time the ForwardThread wakes it can see the data.
        h2Persistence.write(data);
        dataSemaphore.release();
    }

    /**
     * Retrieves and removes the head of the Datastore. Literally, invokes {@link #peek()} and
     * if something was returned (data is on the datastore) removes it using
     * {@link #remove(long)}.
     * 
     * @return head of the Datastore, or null if Datastore is empty
     * 
     */
    @Override
    public IPersistable poll() {
        IPersistable result = peek();
        if (result != null) {
            // Remove if something was returned
            remove(result.getPersitenceId());
        }
        return result;
    }

    /**
     * Retrieves, but does not remove, the head of the Datastore. Literally, invokes {@link #peek(int)}
     * of 1 row and if a row was returned, returns it.
     * 
     * @return head of the Datastore, or null if Datastore is empty
     * 
     */
    @Override
    public IPersistable peek() {
        List<IPersistable> data = peek(1);
        if ((data != null) && (!data.isEmpty())) {
            return data.get(0);
        } else {
            return null;
        }
    }

    /**
     * Retrieves without removing all the rows sequentially in the order they were stored.
     * <p>The total rows returned are limited by the parameter <code>maxCount</code>. It is
     * up to the caller to read enough rows or until the list returned is empty.
     * 
     * @param maxCount
     *            maximum rows of data to return
     * 
     * @return List of IPersistable stored
     * 
     */
    @Override
    public List<IPersistable> peek(int maxCount) {
        return h2Persistence.read(maxCount);
    }

    /**
     * Total number of rows in the database
     * 
     * @return total number of rows in the database
     * 
     */
    @Override
    public int count() {
        return h2Persistence.count();
    }

    /**
     * Removes row from the database based on the persistence id. Reduces the semaphore based
     * on the number of rows deleted.
     * 
     * @param persistenceId
     *            persistence id provided by {@link IPersistable#getPersitenceId()}
     * @return number of rows deleted
     * 
     */
    @Override
    public int remove(long persistenceId) {
        // Permits drop only by rows actually deleted, so a second removal of the same id leaves
        // the count unchanged.
        int rows = h2Persistence.remove(persistenceId);
        if (rows > 0) {
            // DataSemaphore.reducePermits can push the count below zero if rows were removed
            // faster than permits were given out; acquire() then blocks until adds bring it back
            // above zero.
            dataSemaphore.reducePermits(rows);
        }
        return rows;
    }

    /**
     * Removes all rows from the database. Reduces the semaphore based on the number of
     * rows deleted.
     * 
     * @return number of rows deleted
     * 
     */
    @Override
    public int removeAll() {
        int rows = h2Persistence.removeAll();
        if (rows > 0) {
            dataSemaphore.reducePermits(rows);
        }
        return rows;
    }

    @Override
    public IValidateRoute getValidateRoute() {
        return this;
    }

    @Override
    public UUID getRouteId() {
        return getId();
    }

    @Override
    public String getRouteName() {
        return getName() + " Route";
    }

    /**
     * Ping message to the IValidateRoute interface
     * 
     * @param pingMessage
     */
    @Override
    public void ping(IPingMessage pingMessage) {

        final String storeHopName = "STOREFORWARD_STORE";
        final String forwardHopName = "STOREFORWARD_FORWARD";

        // Write data
        PersistenceObject pingObj = new PersistenceObject();
        Map<String, String> properties = new HashMap<String, String>();
        properties.put(KEY_PING_ID, pingMessage.getPingId().toString());
        pingObj.setProperties(properties);
        // An empty stream is enough, since only the ping id property matters.
        pingObj.setData(new ByteArrayInputStream(new byte[0]));
        long persistenceId;
        try {
            // Throwable is caught so that any failure while writing ends up as a FAILED pong for
            // the store hop and does not reach the caller of ping.
            persistenceId = h2Persistence.write(pingObj);
        } catch (Throwable e) {
            String msg = _resources.getString("StoreForwardImpl.pong.failed_to_write_database", getName());
            pingMessage.pong(storeHopName, PongMessage.PongStatus.FAILED, msg);
            return;
        }

        // A persistence id of -1 from write() is treated as a failed write.
        if (persistenceId == -1) {
            String msg = _resources.getString("StoreForwardImpl.pong.failed_to_write_database", getName());
            pingMessage.pong(storeHopName, PongMessage.PongStatus.FAILED, msg);
        } else {
            dataSemaphore.release();
            // if we are here, we successfully wrote to the database, pong that we reached the store hop
            String msg = _resources.getString("StoreForwardImpl.pong.success_to_write_database", getName());
            pingMessage.pong(storeHopName, PongMessage.PongStatus.COMPLETED, msg);

            // check for missing forward callback
            if (forwardCallback == null) {
                msg = _resources.getString("StoreForwardImpl.pong.missing_forward_callback", getName());
                pingMessage.pong(forwardHopName, PongMessage.PongStatus.FAILED, msg);
            } else {
                // if we reach here, ask the callback to handle it, and let it pong
                forwardCallback.forward(pingMessage);
            }
        }
    }

    /**
     * Returns an empty list of ParameterDescriptions.
     * 
     * @return empty list
     */
    @Override
    public List<ParameterDescription> getParameterDescriptions() {
        return new ArrayList<ParameterDescription>();
    }

    @Override
    public IPingMessage createPingMessage(Map<String, java.lang.Object> parameters, IPongNotification pong) {
        return new PingMessage(parameters, pong);
    }

    private void createDatabase() {
        // This replaces a static field, so every instance in the same class loader sees the name
        // set by the most recent activation.
        DEFAULT_DB_NAME = getDefaultDatabase();
        Properties properties = new Properties();
        properties.put("user", DEFAULT_DB_USER);
        properties.put("password", storeforwardConfig.getDatabasePassword());
        // DB_CLOSE_DELAY=-1 keeps the H2 database open while no connection is held; the MVStore
        // lets the ForwardThread and callers of add() reach it at the same time.
        properties.put("databaseName", DEFAULT_DB_NAME + ";MV_STORE=TRUE;DB_CLOSE_DELAY=-1");
        h2Persistence = new H2Persistence(dataSourceFactory, properties);
    }

    private String getDefaultDatabase() {
        // Everything outside ASCII letters and digits is stripped, so "My Store-1" becomes
        // "MyStore1". Two names that differ only in those characters end up sharing one database
        // file.
        return STOREFORWARD_DIRECTORY + storeforwardConfig.getName().replaceAll("[^a-zA-Z0-9]", "");
    }

    private class ForwardThread extends Thread {
        /**
         * This flag is not volatile, so stopping relies on interrupt() to end blocking waits.
         */
        private boolean active = true;

        public ForwardThread() {
        }

        public void stopExecution() {
            active = false;
            interrupt();
        }

        @Override
        public void run() {

            while (active) {
                if (forwardCallback == null) {
                    String msg = _resources.getString("ForwardThread.missing.forward.callback", StoreForwardImpl.this.getName());
                    _logger.info(msg);
                    try {
                        // The thread blocks here until setForwardCallback gives a non-null
                        // callback and releases a permit.
                        forwardThreadSemaphore.acquire();
                    } catch (InterruptedException e) {
                        // Ignored, we keep looping
                        continue;
                    }
                }
                try {
                    dataSemaphore.acquire();
                } catch (InterruptedException e) {
                    // Ignored, we keep looping
                    continue;
                }
                // The permit is only borrowed as a wake-up signal and is given back at once, so
                // the permit count keeps matching the row count; remove() is what lowers it.
                dataSemaphore.release();
                int count = h2Persistence.count();
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Available data in database: " + count + " Permits: " + dataSemaphore.availablePermits());
                }
                boolean failed = false;
                // The row count is read once per pass, so rows added during the pass are picked up
                // on the next pass. Ping rows count toward this total too.
                for (int i = 0; i < count; i++) {
                    IPersistable data = peek();
                    if (data != null) {
                        // Ignore items that are Ping Messages
                        if ((data.getProperties() != null) && (data.getProperties().get(KEY_PING_ID) != null)) {
                            remove(data.getPersitenceId());
                            continue;
                        }

                        ForwardStatus forwardResult;
                        try {
                            // forwardCallback is read again here, not held in a local, so a
                            // concurrent set to null during the pass throws a
                            // NullPointerException. That exception is caught just below and
                            // treated as a failure.
                            forwardResult = forwardCallback.forward(data);
                        } catch (Throwable e) {
                            //Swallow any exception generated from the user callback
                            String msg = _resources.getString("ForwardThread.unexpected.exception", StoreForwardImpl.this.getName());
                            _logger.error(msg, e);
                            failed = true;
                            // A callback exception or a FAILED result stops the pass with the row
                            // still at the head, so order is kept and the same row is retried
                            // after the sleep.
                            break;
                        }
                        if (forwardResult == ForwardStatus.FAILED) {
                            String msg = _resources.getString("ForwardThread.failed.to.forward.data", data.getPersitenceId(), StoreForwardImpl.this.getName());
                            _logger.error(msg);
                            failed = true;
                            break;
                        } else if (forwardResult == ForwardStatus.FAILED_BUT_DELETE) {
                            String msg = _resources.getString("ForwardThread.failed.and.delete.data", data.getPersitenceId(), StoreForwardImpl.this.getName());
                            _logger.info(msg);
                            remove(data.getPersitenceId());
                        } else if (forwardResult == ForwardStatus.SUCCESSFUL) {
                            remove(data.getPersitenceId());
                        }
                    }
                }
                if (_logger.isDebugEnabled()) {
                    _logger.debug("End forwarding " + count + " rows at " + Calendar.getInstance().getTimeInMillis());
                }
                if (failed) {
                    //Sleep for the configured interval before retrying.
                    try {
                        // The interval is configured in seconds, so the default of 10 means a
                        // 10000 ms sleep. An interrupt only ends the sleep early.
                        Thread.sleep(storeforwardConfig.getForwardInterval() * 1000);
                    } catch (InterruptedException e) {
                        //Ignored
                    }
                }
            }
        }
    }

    private class ForkThread extends Thread {
        public ForkThread() {
        }

        @Override
        public void run() {
            if ((forwardThread == null) || (!forwardThread.isAlive())) {
                String msg = _resources.getString("ForkThread.restart.forward.thread", StoreForwardImpl.this.getName());
                _logger.info(msg);
                // The replacement thread takes the place of the dead one in the field, so
                // stopExecution in deactivate reaches the current thread.
                forwardThread = new ForwardThread();
                forwardThread.start();
            }
            return;
        }
    }
    /**
     * Semaphore that exposes {@link #reducePermits(int)} so the permits can be lowered
     * when rows are removed from the Datastore.
     */
    private class DataSemaphore extends Semaphore {

        private static final long serialVersionUID = 1L;

        public DataSemaphore(int permits) {
            super(permits);
        }

        @Override
        public void reducePermits(int reduction) {
            super.reducePermits(reduction);
        }
    }

    @Meta.OCD(name = "%component.name", factory = true)
    interface Configuration {
        @Meta.AD(id = "com.ge.dspmicro.storeforward.name",
                name = "%name.name",
                description = "%name.description",
                deflt = "",
                required = true)
        String name();

        @Meta.AD(id = "com.ge.dspmicro.storeforward.description",
            name = "%description.name",
            description = "%description.description",
            deflt = "",
            required = false)
        String description();

        @Meta.AD(id = "com.ge.dspmicro.storeforward.forwardInterval",
                name = "%forwardInterval.name",
                description = "%forwardInterval.description",
                deflt = "10",
                required = false)
        int forwardInterval();
    }
}
