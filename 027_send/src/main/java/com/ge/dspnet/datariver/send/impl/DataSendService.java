/*
 * Exposes a configured data river sender as an OSGi component and forwards every send, session,
 * transfer and name or ID query to one DataSendImpl that it owns. At activation, checkConfigs
 * makes sure the river UUID property holds a valid UUID, generating and persisting one through
 * ConfigurationAdmin if needed, and only then initialises DataSendImpl with the resulting
 * string-valued properties. Bound services flow into that same delegate: status callbacks and the
 * endpoint config go to DataSendImpl, while the entity factory is held here until activation.
 * Later configuration changes are not applied; modified only logs an error when something other
 * than the river UUID differs.
 */
package com.ge.dspnet.datariver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspnet.datariver.common.api.IDataRiverStatusCallback;
import com.ge.dspnet.datariver.common.util.DataRiverConfig;
import com.ge.dspnet.datariver.common.util.DataRiverConfigManager;
import com.ge.dspnet.datariver.common.util.DataRiverException;
import com.ge.dspnet.datariver.common.util.DataRiverRequest;
import com.ge.dspnet.datariver.send.api.IDataSend;
import com.ge.dspnet.umf.config.api.IUmfconfig;
import com.ge.dspnet.umf.core.api.IEndpointConfig;
import com.ge.dspnet.umf.core.api.IEntityFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSGi service that hands send requests over to a {@link DataSendImpl}.
 */
@Component(name = "com.ge.dspnet.datariver.send", designateFactory = DataSendConfig.class, provide = { IDataSend.class,
        IRiverSend.class }, configurationPolicy = ConfigurationPolicy.require)
public class DataSendService implements IDataSend, IRiverSend {

    // Prefix for every configuration key read here, so the UUID key is PID + ".river.uuid"; it is
    // also passed to DataSendImpl.init and DataRiverConfigManager.
    private static final String PID = "com.ge.dspnet.datariver.send";

    private static Logger _logger = LoggerFactory.getLogger(DataSendService.class);
    private static DataRiverResources _resources = DataRiverResources.getInstance();
    // Bound through setEntityFactory and handed to DataSendImpl only at activation, so a factory
    // bound later does not reach the delegate.
    private IEntityFactory factory;

    // Used only by checkConfigs, to write a newly generated river UUID back into the stored
    // configuration.
    private ConfigurationAdmin configAdmin;
    // Created with the component and never replaced, so callbacks bound before activation are
    // already registered on it.
    private DataSendImpl dataSend = new DataSendImpl();
    // Holds only the route named "Sender Data River Route"; getValidateRoute returns null until
    // such a route is bound.
    private IValidateRoute dataRiverSenderRoute;

    // checkConfigs must run before init so that DataSendImpl starts with a parseable river UUID.
    @Activate
    public void activate(ComponentContext ctx) {

        // Get the configs, check and set if necessary if the riverUUid is null or not a uuid
        Hashtable<String, Object> configProperties = checkConfigs(ctx.getProperties());
        // initialize DataSendImpl with the configs
        dataSend.init(configProperties, PID, dataSend, factory, true);

        if (_logger.isDebugEnabled()) {
            _logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Started");
        }
    }

    @Deactivate
    public void deactivate(ComponentContext ctx) {
        dataSend.destroy();

        if (_logger.isDebugEnabled()) {
            _logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Stopped");
        }
    }

    // The new properties are never applied to the running sender; a change to the river UUID alone
    // passes without a log entry, and any other change is only reported as an error.
    @Modified
    public void modified(ComponentContext ctx) {
        if (!isUuidOnlyChange(ctx.getProperties())) {
            _logger.error(_resources.getString("DataSendService.configurations.modified", ctx.getBundleContext()
                    .getBundle().getSymbolicName()));
        }
    }

    // Compares the ';'-separated string forms of the current and new configs segment by segment; a
    // differing segment that contains "River UUID" is tolerated, while any other difference
    // returns false at once.
    private boolean isUuidOnlyChange(Dictionary<String, Object> properties) {
        Hashtable<String, Object> configTable = getWritableProperties(properties);
        Object configUUID = properties.get(PID + ".river.uuid");
        DataRiverConfig configs = dataSend.getConfigManager().getDataRiverConfig();
        if (configUUID == null) {
            configTable.put(PID + ".river.uuid", configs.getRiverUuid().toString());
        }
        DataRiverConfigManager modifiedConfigManager = new DataRiverConfigManager(PID);
        modifiedConfigManager.setDataRiverConfig(properties);
        DataRiverConfig newConfigs = modifiedConfigManager.getDataRiverConfig();
        String[] configArray = configs.toString().split(";");
        String[] newConfigArray = newConfigs.toString().split(";");
        boolean onlyUuidChanged = true;
        // Iterates over the segment count of the current config and compares each segment with the
        // same index in the new one.
        for (int ii = 0; ii < configArray.length; ii++) {
            if (!configArray[ii].equals(newConfigArray[ii]) && !configArray[ii].contains("River UUID")) {
                onlyUuidChanged = false;
                break;
            }
        }
        return onlyUuidChanged;
    }

    @Reference(type = '*')
    public void addRiverStatusCallback(IRiverStatusCallback dataRiverStatusCallback) {
        dataSend.addRiverStatusCallback(dataRiverStatusCallback);
    }

    public void removeRiverStatusCallback(IRiverStatusCallback dataRiverStatusCallback) {
        dataSend.removeRiverStatusCallback(dataRiverStatusCallback);
    }

    @Deprecated
    @Reference(type = '*')
    public void addDataRiverStatusCallback(IDataRiverStatusCallback dataRiverStatusCallback) {
        dataSend.addDataRiverStatusCallback(dataRiverStatusCallback);
    }

    @Deprecated
    public void removeDataRiverStatusCallback(IDataRiverStatusCallback dataRiverStatusCallback) {
        dataSend.removeDataRiverStatusCallback(dataRiverStatusCallback);
    }

    // Routes with any other name are ignored, and removing one of them leaves the stored route
    // untouched.
    @Reference(type = '*')
    public void addValidateRoute(IValidateRoute validateRoute) {
        if ("Sender Data River Route".equals(validateRoute.getRouteName())) {
            dataRiverSenderRoute = validateRoute;
        }
    }

    public void removeValidateRoute(IValidateRoute validateRoute) {
        if ("Sender Data River Route".equals(validateRoute.getRouteName())) {
            dataRiverSenderRoute = null;
        }
    }

    @Reference
    public void setEntityFactory(IEntityFactory factory) {
        this.factory = factory;
    }

    public void unsetEntityFactory(IEntityFactory factory) {
        this.factory = null;
    }

    @Reference
    public void setUmfconfig(IUmfconfig umfConfig) {
        // A null service clears the endpoint config on the delegate rather than failing.
        IEndpointConfig endpointConfig = umfConfig == null ? null : umfConfig.getEndpointConfig();
        dataSend.setEndpointConfig(endpointConfig);
    }

    public void unsetUmfconfig() {
        dataSend.setEndpointConfig(null);
    }

    @Reference
    public void setConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    public void unsetConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = null;
    }

    @Override
    public UUID send(DataRiverRequest request) {
        return dataSend.send(request);
    }

    @Override
    public RiverSession createSession() {

        return dataSend.createSession();
    }

    @Override
    public String getDataRiverName() {
        return dataSend.getDataRiverName();
    }

    @Override
    public UUID getDataRiverUuid() {
        return dataSend.getDataRiverUuid();
    }

    // Returns a string-valued copy of the properties; when the UUID is valid it is returned
    // unchanged, otherwise a random UUID replaces it in both the copy and the persisted
    // configuration. Reading or updating the configuration fails with a DataRiverException.
    private Hashtable<String, Object> checkConfigs(Dictionary<String, Object> props) {
        Hashtable<String, Object> configProperties = getWritableProperties(props);

        String propKey = PID + ".river.uuid";
        String riverStringUuid = (String) configProperties.get(propKey);
        // Catching Throwable covers both a missing key (null reaches UUID.fromString) and a
        // malformed string.
        try {
            // check if it is a uuid
            UUID.fromString(riverStringUuid);
            return configProperties;
        } catch (Throwable e) {
        }

        // here reached in case there's a null uuid and/or the uuid is not a uuid

        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("DataSendService.bad.uuid"));
        }
        // The component's service.pid selects which stored configuration instance receives the new
        // UUID.
        String service_pid = (String) props.get("service.pid");
        Configuration config = null;

        // Retrieve the existing configuration
        try {
            config = configAdmin.getConfiguration(service_pid);
        } catch (IOException e1) {
            String msg = _resources.getString("DataSendService.configs.read.fail");
            _logger.error(msg, e1);
            throw new DataRiverException(msg, e1);
        }

        // With no configuration object, the copy returned below keeps the missing or invalid UUID.
        if (config != null) {
            // generate a new uuid and put it into the properties
            riverStringUuid = UUID.randomUUID().toString();

            // update configAdmin
            Dictionary<String, Object> configProps = config.getProperties();
            configProps.put(propKey, riverStringUuid);
            configProperties.put(propKey, riverStringUuid);
            try {
                // update to the configadmin
                config.update(configProps);
            } catch (IOException e1) {
                String msg = _resources.getString("DataSendService.configs.update.failed");
                _logger.error(msg, e1);
                throw new DataRiverException(msg, e1);
            }
        }
        return configProperties;
    }

    // Keys with null values are dropped and every other value is replaced by its toString form, so
    // callers receive only non-null strings.
    private Hashtable<String, Object> getWritableProperties(Dictionary<String, Object> configs) {
        Hashtable<String, Object> configProperties = new Hashtable<String, Object>();
        Enumeration<String> en = configs.keys();
        while (en.hasMoreElements()) {
            String key = en.nextElement();
            if (configs.get(key) != null) {
                configProperties.put(key, configs.get(key).toString());
            }
        }
        return configProperties;
    }

    @Override
    public UUID getRiverId() {
        return dataSend.getRiverId();
    }

    @Override
    public String getRiverName() {
        return dataSend.getRiverName();
    }

    @Override
    public IValidateRoute getValidateRoute() {
        return dataRiverSenderRoute;
    }

    @Override
    public UUID transfer(InputStream data, Map<String, String> properties) {
        return dataSend.transfer(data, properties);
    }

}
