package com.ge.dspmicro.websocketriver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.websocketriver.send.api.ITokenGetter;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;
import com.ge.dspmicro.websocketriver.send.api.IWebsocketSend;
import com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.websocket.WebSocketContainer;

import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of IWebsocketSend.  This component will update the service.pid with the UUID identifying this 
 * websocket instance.
 *
 */
@SuppressWarnings("deprecation")
@Component (
        immediate = true,
        name = "com.ge.dspmicro.websocketriver.send",
        provide = {IWebsocketSend.class, IRiverSend.class},
        designateFactory = WebSocketSendImpl.WebSocketRiverConfiguration.class,
        configurationPolicy = ConfigurationPolicy.require)
public class WebSocketSendImpl implements IWebsocketSend, IRiverSend {

    private IWebSocketRiverConfig wsRiverConfig;
    private ConfigurationAdmin configAdmin;
    // Guarded by its own monitor, because dynamic multiple references can bind or unbind while
    // requests are running.
    private Set<IRiverStatusCallback> callbacks = new HashSet<IRiverStatusCallback>();
    private WebSocketRiverRequestManager manager;
    private WebSocketContainer clientContainer;
    private IValidateRoute validateRoute;
    private ITokenGetter tokenGetter;
    
    private static Object validateRouteLock = new Object();
    private static WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();
    private static Logger _logger = LoggerFactory.getLogger(WebSocketSendImpl.class);


    /**
     * Activate the service
     *
     * This method reads the provided configuration data and, if no river id is set yet, generates one and
     * persists it into the configuration of the service.pid.
     *
     * @param ctx component context
     */
    @Activate
    public void activate(ComponentContext ctx) {
        Dictionary<String,Object> origDictionary = ctx.getProperties();

        if (origDictionary != null) {
            // Create a new Hashtable & add Strings to it so we don't have to deal with Dictionary's verbose API
            Hashtable<String,Object> riverProps = new Hashtable<String,Object>();
            Enumeration<String> en = origDictionary.keys();
            while (en.hasMoreElements()) {
                String key = en.nextElement();
                // Every value is stored as its toString(), so the String casts below hold even for
                // non-string properties such as numeric service ids.
                riverProps.put(key, origDictionary.get(key).toString());
            }

            // If the existing river ID is null or empty then generate a new one and persist it
            String riverIdStr = (String)riverProps.get("com.ge.dspmicro.websocketriver.send.river.uuid");
            // After persisting, Configuration Admin redelivers the configuration with the id set,
            // so on the next activation this branch is skipped and the id stays stable.
            if ((riverIdStr == null) || (riverIdStr.length() == 0)) {
                String riverInstancePid = (String)riverProps.get(Constants.SERVICE_PID);
                UUID newRiverId = generateAndPersistRiverId(riverInstancePid);

                // The new id goes into the local copy as well, so the config built below carries
                // it without waiting for the redelivered configuration.
                riverProps.put("com.ge.dspmicro.websocketriver.send.river.uuid", newRiverId.toString());
            }

            try{
                wsRiverConfig = new WebSocketRiverConfigImpl(riverProps);
            } catch (ConfigurationException ce){
                // ConfigurationException is checked, so it is wrapped to fail activation through
                // the unchecked RiverException.
                throw new RiverException(ce);
            }

            // The ping service is set up before the manager is created. If the configuration is
            // rejected, activation stops and this sender is never added to it.
            registerPingService(ctx);

            // The manager receives the same callbacks set, so callbacks bound later are seen by
            // it; any access must synchronize on that set, as the bind methods do.
            manager = new WebSocketRiverRequestManager(wsRiverConfig, callbacks, 
                    new PredixTimeSeriesServiceRequestFormatter(),
                    clientContainer, tokenGetter);
        } else {
            String msg = _resources.getString("WebSocketSendImpl.config.read.fail");
            throw new RiverException(msg);
        }
    }

    private void registerPingService(ComponentContext ctx) {
        // The lock is static so that concurrent activations of several factory instances cannot
        // each find no ping service and both register one; all instances share a single
        // WebSocketRiverPing.
        synchronized(validateRouteLock) {
            boolean pingServiceAvailable = false;
            try {
                ServiceReference<IValidateRoute>[] pingServices = (ServiceReference<IValidateRoute>[])  ctx.getBundleContext().
                        getAllServiceReferences(IValidateRoute.class.getName(), null);
                if (pingServices != null) {
                    for (ServiceReference<IValidateRoute> route : pingServices) {
                        IValidateRoute service = ctx.getBundleContext().getService(route);
                        // A route whose component failed to activate gives no service. This route name
                        // is also matched in deactivate and addValidateRoute, and any service using it is
                        // cast to WebSocketRiverPing, so no other IValidateRoute may register under this name.
                        if (service != null && service.getRouteName().equals("WebSocket River Route")) {
                            ((WebSocketRiverPing) service).addIWebsocketSend(this);
                            pingServiceAvailable = true;
                            break;
                        }
                    }
                }
                if (!pingServiceAvailable) {
                    WebSocketRiverPing pingService = new WebSocketRiverPing();
                    pingService.addIWebsocketSend(this);
                    // The same ping instance is also published as a status callback, so it is
                    // bound through addRiverStatusCallback of every sender, including this one.
                    ctx.getBundleContext().registerService(IValidateRoute.class, pingService, null);
                    ctx.getBundleContext().registerService(IRiverStatusCallback.class, pingService, null);
                }
            } catch (InvalidSyntaxException e) {
            }
        }
    }

    /**
     * Deactivate the service, stopping the request manager and removing this sender from the ping service
     *
     * @param ctx component context
     */
    @Deactivate
    public void deactivate(ComponentContext ctx) {
        // The manager is null if activation did not get far enough to create it.
        if (manager != null){
            manager.stop();
        }

        // The ping service itself stays registered; only this sender is removed from it.
        try {
            ServiceReference<IValidateRoute>[] pingServices = (ServiceReference<IValidateRoute>[])  ctx.getBundleContext().
                    getAllServiceReferences(IValidateRoute.class.getName(), null);
            if (pingServices != null) {
                for (ServiceReference<IValidateRoute> route : pingServices) {
                    IValidateRoute service = ctx.getBundleContext().getService(route);
                    if (service != null && service.getRouteName().equals("WebSocket River Route")) {
                        ((WebSocketRiverPing) service).removeIWebsocketSend(this);
                        break;
                    }
                }
            }
        } catch (InvalidSyntaxException e) {
        }
    }

    /**
     * Adds a callback to the set of Callbacks.
     * 
     * @param callback
     */
    @Reference(type='*')
    public void addRiverStatusCallback(IRiverStatusCallback callback){
        if (_logger.isDebugEnabled()){
            _logger.debug(_resources.getString("WebSocketSendImpl.callback.added"));
        }
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }
    
    /**
     * Remove a callback from the set of Callbacks.
     * 
     * @param callback
     */
    public void removeRiverStatusCallback(IRiverStatusCallback callback){
        if (_logger.isDebugEnabled()){
            _logger.debug(_resources.getString("WebSocketSendImpl.callback.removed"));
        }
        synchronized (callbacks){
            callbacks.remove(callback);
        }
    }
    
    /**
     * Add a validate route callback implementation 
     * 
     * @param route
     */
    @Reference(type='*')
    public void addValidateRoute(IValidateRoute route){
        // Only the route with this name is tracked, and the last one bound replaces any earlier
        // one.
        if ("WebSocket River Route".equals(route.getRouteName())){
            validateRoute = route;
        }
    }
    
    /**
     * Remove the validate route callback.
     * 
     * @param route
     */
    public void removeValidateRoute(IValidateRoute route){
        if ("WebSocket River Route".equals(route.getRouteName())){
            validateRoute = null;
        }
    }
    
    public UUID getRiverId() {
        // This is valid only after activate; before that wsRiverConfig is null.
        return wsRiverConfig.getRiverId();
    }

    @Override
    public String getRiverName() {
        return wsRiverConfig.getName();
    }
    
    public IValidateRoute getValidateRoute() {
        return validateRoute;
    }

    public UUID transfer(InputStream data, Map<String, String> properties) {
        WebSocketRiverRequest request = new WebSocketRiverRequest();
        request.setRiverName(this.getRiverName());
        request.setData(data);
        // This goes through send, so the URL check and the deadline apply the same way as for
        // direct requests.
        return this.send(request);
    }
    
    @Override
    public UUID send(WebSocketRiverRequest request) {
        // The URL is checked per send rather than at activation, so a configuration with the empty
        // default URL activates, but every send throws.
        if (wsRiverConfig.getDestinationUrl() == null || wsRiverConfig.getDestinationUrl().isEmpty()){
            throw new RiverException(_resources.getString("WebSocketRiverSendImpl.no_url_configured",
                wsRiverConfig.getRiverId()));
        }
        
        // A fresh id is generated for each request and returned to the caller to identify this
        // transfer.
        UUID transferId = UUID.randomUUID();
        
        // The timeout becomes an absolute deadline in epoch milliseconds; with the default 10000
        // and a current time of 1,000,000, the deadline is 1,010,000.
        request.setTimeout(new Date().getTime() + wsRiverConfig.getTimeout());
        manager.addRequest(transferId, request);
        
        return transferId;
    }

    /**
     * A Utility method used to generate a new river id and persist it into the service's configuration
     * @param riverInstancePid - the current riverInstance pid
     *
     * @return the generated river id
     */
    private UUID generateAndPersistRiverId(String riverInstancePid) {
        Configuration config;
        UUID newRiverId = UUID.randomUUID();
        try {
            // configAdmin is a mandatory static reference, so it is bound before activate calls
            // this.
            config = configAdmin.getConfiguration(riverInstancePid);
        } catch (IOException e) {
            String msg = _resources.getString("WebSocketSendImpl.config.read.fail");
            throw new RiverException(msg, e);
        }

        if(config != null){
            Dictionary<String,Object> configProps = config.getProperties();
            configProps.put("com.ge.dspmicro.websocketriver.send.river.uuid", newRiverId.toString());

            try {
                config.update(configProps);
            } catch (IOException e) {
                String msg = _resources.getString("WebSocketRiverSendImpl.config.update.failed");
                throw new RiverException(msg, e);
            }
        }
        // The id is returned even when no configuration was found to store it in.
        return newRiverId;
    }

    /**
     * Set the configuration admin service.  This implementation will use this to update the service.pid when the
     * river component requires a service based UUID
     *
     * @param configAdmin the configAdmin to set
     */
    @Reference
    public void setConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    /**
     * @param configAdmin the configAdmin to unset
     */
    public void unsetConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = null;
    }
    
    /**
     * Set the web socket provider used for client operations
     * 
     * @param container the container 
     */
    @Reference
    public void setWebSocketContainer(WebSocketContainer container){
        // The manager keeps the container passed at activation, so a later change here does not
        // reach an existing manager.
        this.clientContainer = container;
    }
    
    /**
     * Unset the web socket provider used for client operations
     * 
     * @param container the container to unset
     */
    public void unsetWebSocketContainer(WebSocketContainer container){
        this.clientContainer = null;
    }
    
    /**
     * Bind the ITokenGetter implementation to the WebSocketSendImpl
     * 
     * @param getter
     */
    @Reference
    public void setTokenGetter(ITokenGetter getter){
        this.tokenGetter = getter;
    }
    
    /**
     * unbind the ITokenGetter instance references by The WebSocketSendImpl
     * 
     * @param getter
     */
    public void unsetTokenGetter(ITokenGetter getter){
        this.tokenGetter = null;
    }


    /**
     * Private interface that represents what is supposed to be retrieved from the WebSocketRiverSend config.
     */
    @Meta.OCD(name = "%websocketRiverSend.name")
    interface WebSocketRiverConfiguration {
        /**
         * The human readable name of the river implementation
         */
        @Meta.AD(name = "%riverName.name",
            description = "%riverName.description", 
            id = "com.ge.dspmicro.websocketriver.send.river.name", 
            required= true, 
            deflt = "")
        public String riverName();

        /**
         * The URL that incoming data should be sent to
         */
        @Meta.AD(name = "%destinationUrl.name",
            description = "%destinationUrl.description", 
            id = "com.ge.dspmicro.websocketriver.send.destination.url", 
            required= true, 
            deflt = "")
        public String destinationUrl();

        /**
         * The zone header name
         */
        @Meta.AD(name = "%zoneHeaderName.name",
            description = "%zoneHeaderName.description", 
            id = "com.ge.dspmicro.websocketriver.send.header.zone.name", 
            required= true, 
            deflt = "X-Predix-Zone-Id")
        public String username();

        /**
         * The zone header value
         */
        @Meta.AD(name = "%zoneHeaderValue.name",
            description = "%zoneHeaderValue.description", 
            id = "com.ge.dspmicro.websocketriver.send.header.zone.value", 
            required= true, 
            deflt = "")
        public String secretKey();
        
        /**
         * The request timeout.
         */
        @Meta.AD(name = "%timeout.name",
                description = "%timeout.description", 
                id = "com.ge.dspmicro.websocketriver.send.timeout", 
                required= true, 
                deflt = "10000")
        public String timeout();
    }
}
