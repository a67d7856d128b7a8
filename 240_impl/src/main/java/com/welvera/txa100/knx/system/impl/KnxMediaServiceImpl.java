/*
 * Manages the KNX data link as an OSGi component. It connects or disconnects the link according to
 * a persisted user choice and the front switch state. It lights the traffic LED and posts
 * connected or disconnected events when the link changes. Requests go either straight to the data
 * link or through the request-response service, and each path first tries a reconnect when the
 * link is down. While connected, a KnxBoardMonitor registered on the timer service pings the board
 * and drops or restores the link. userConnectionState, isDatalinkConnected and knxBoardMonitor are
 * shared by all of these paths.
 */
package com.welvera.txa100.knx.system.impl;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;
import com.welvera.txa100.knx.system.KnxMediaService;
import com.welvera.txa100.knx.system.KnxMediaServiceException;
import com.welvera.txa100.knx.system.Txa100RequestResponseService;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.services.inputsoutputs.FrontSwitchState;
import com.hg.osgi.fwk.services.inputsoutputs.InputsOutputsManager;
import com.hg.osgi.fwk.services.inputsoutputs.Led;
import com.hg.osgi.fwk.services.inputsoutputs.LedColor;
import com.hg.osgi.fwk.services.inputsoutputs.LedFunction;
import com.hg.osgi.fwk.services.inputsoutputs.LedState;
import com.hg.osgi.fwk.services.inputsoutputs.exception.InputOutputException;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerApp.P2PConnectedService;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.util.timer.Timer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of services to acces on KNX media
 *
 */
@Component(metatype = true)
@Service
@Properties({
        // General properties
        @Property(label = "KNX timeout (MS)", description = "KNX Timeout for Request Response in MS", name = "knxtimeout",
                intValue = 5000),
        @Property(label = "Timer delay.", description = "Delay used by the timer to check if we have received a ping frame from the knx board (s).",
                name = "knxdelaytimer", intValue = 10),
        @Property(name = "event.topics",
                value = { "com/zalnoren/mbs/services/knx/layerData/ConnectEvent",
                        "com/zalnoren/mbs/services/knx/layerData/DisconnectEvent",
                        "com/welvera/osgi/fw/services/inputsoutputsmanager/FrontSwitchEvent/STATE_CHANGED" }) })
public class KnxMediaServiceImpl extends AbstractAsyncEventHandler implements KnxMediaService, EventHandler {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private static final String ERROR_WHILE_SENDING_REQUEST_ON_REQUEST_RESPONSE_SERVICE = "Error while sending request on RequestResponseService";

    @Reference
    private EventAdmin eventAdmin;

    @Reference
    private InputsOutputsManager inputManager;

    @Reference
    private DataLink dataLink;

    @Reference
    private Timer timerService;

    @Reference
    private PersistenceService persistenceService;

    @Reference
    private Txa100RequestResponseService requestResponseService;

    private IndividualAddress physicalAddress;

    // Defaults to true and is replaced only by a non-null persisted value or by
    // setKnxConnectionState. Nothing shown assigns null, so unboxing it is always defined.
    private Boolean userConnectionState = true;

    // Maximum delay without activity with the knx board. Over this delay a request is sent to the board and, if it fails, the datalink is stopped.
    // It is set by default to 10 seconds.
    private int knxPingTimerDelay = 10000;

    // Created lazily by setUpKnxMonitor and set back to null by setDownKnxMonitor. Successful
    // request-response exchanges report activity to it.
    private KnxBoardMonitor knxBoardMonitor;

    private boolean enableMonitoring = true;

    // Stays null until the first connect, disconnect, reset, isConnected call or link event sets
    // it.
    private Boolean isDatalinkConnected = null;

    private P2PConnectedService p2pConnectedService;

    // The order matters. The user state, the ping delay and the monitoring flag must all be set
    // before checkDataLinkStateOnStartUp, because connect and setUpKnxMonitor read them.
    @Activate
    protected void activate(ComponentContext ctxt, Map<String, Object> properties) {
        setUserConnectionState();
        this.physicalAddress = new IndividualAddress(this.dataLink.getIndividualAddress());
        readComponentProperties(properties);
        // An existing service is kept and only a missing one is created.
        if (p2pConnectedService == null) {
            p2pConnectedService = new P2PConnectedService(this.dataLink);
        }
        setEnableMonitoring(ctxt);
        checkDataLinkStateOnStartUp();
    }

    /**
     * Set the enableMonitoring state in reading it from the framework properties.
     *
     * @param ctxt
     *            {@link ComponentContext} to use
     */
    private void setEnableMonitoring(ComponentContext ctxt) {
        String knxMonitorBoard = ctxt.getBundleContext().getProperty("welvera.knxboard.monitor");
        // An absent or empty property enables monitoring. Otherwise Boolean.parseBoolean decides,
        // so "TRUE" enables it, while "false" or "yes" disables it.
        enableMonitoring = (knxMonitorBoard == null || knxMonitorBoard.isEmpty()) || Boolean.parseBoolean(knxMonitorBoard);
    }

    // Check the persistence to know if the user want to connect the datalink. It is used on the component start to know in which state the datalink must be.
    private void setUserConnectionState() {
        // try to get configuration from persistence
        KnxUserConfiguration knxConfigurationFromPersistence = readConfigurationFromPersistence();
        // With no stored entity or a null state, the default of true stays in force.
        if (knxConfigurationFromPersistence != null && knxConfigurationFromPersistence.getConnectionState() != null) {
            userConnectionState = knxConfigurationFromPersistence.getConnectionState();
        }
    }

    @Modified
    protected void modified(Map<String, Object> properties) {
        int oldKnxPingTimerDelay = knxPingTimerDelay;
        readComponentProperties(properties);
        // The monitor is reinstalled only when the user wants a connection and the delay changed.
        // setUpKnxMonitor reuses an existing KnxBoardMonitor, which keeps the delay it was built
        // with, so only the timer registration sees the new value.
        if (userConnectionState && oldKnxPingTimerDelay != knxPingTimerDelay) {
            setUpKnxMonitor();
        }
    }

    @Deactivate
    protected void deactivate() {
        try {
            // disconnect also removes the monitor timer, so the link is not reconnected after
            // deactivation. A failure is only logged.
            disconnect();
        } catch (KnxMediaServiceException e) {
            logger.error("KnxMediaService: an error occured while trying to disconnect the KNX connection after component deactivation.", e);
        }
    }

    /**
     * Check the datalink state on start up.
     */
    private void checkDataLinkStateOnStartUp() {
        logger.debug("KnxMediaServiceImpl: check datalink state on startup.");
        // Check if the data link is already connected.
        if (dataLink.isConnected()) {
            logger.debug("KnxMediaServiceImpl: the datalink is connected.");
            // If it is connected and the user want it do be.
            if (userConnectionState && inputManager.getFrontSwitchState() == FrontSwitchState.ONLINE) {
                logger.debug("KnxMediaServiceImpl: the datalink is supposed to be connected, update the led state.");
                // Update the led.
                onKnxStateChanged(true);
                // Start the board monitoring.
                setUpKnxMonitor();
            } else {
                // In this else statement this means that the user does not want to connect the datalink but this one is connected. This case is weird and can
                // occur just when the component restart and during the set up phase.
                logger.debug("KnxMediaServiceImpl: the datalink is NOT supposed to be connected, disconnect it.");
                try {
                    // This calls the data link directly, not disconnect(), so the monitor and
                    // isDatalinkConnected are left untouched.
                    dataLink.disconnect();
                } catch (IOException | InterruptedException e) {
                    logger.error("KnxMediaService: The disconnection on start up failed", e);
                }
            }
        }
        // Here this means that the data link was disconnected.
        else {
            logger.debug("KnxMediaServiceImpl: the datalink is not connected, connect it.");
            try {
                // connect itself checks the user choice and the switch, so a forbidden connection
                // ends here without an error.
                connect();
            } catch (KnxMediaServiceException e) {
                logger.error("KnxMediaService: The connection on start up failed", e);
            }
        }
    }

    private KnxUserConfiguration readConfigurationFromPersistence() {
        KnxUserConfiguration knxConfig = null;
        try {
            Map<String, Map<String, Object>> config = persistenceService.getEntity(KnxUserConfiguration.PLATFORM_CONFIGURABLE,
                    KnxUserConfiguration.PLATFORM_CONFIGURABLE_NODE);
            // A missing node yields null, as does a PersistenceException below. The caller then
            // keeps its default.
            if (config != null && config.containsKey(KnxUserConfiguration.PLATFORM_CONFIGURABLE_NODE)) {
                knxConfig = new KnxUserConfiguration();
                knxConfig.fromMap(config.get(KnxUserConfiguration.PLATFORM_CONFIGURABLE_NODE));
            }
        } catch (PersistenceException e) {
            logger.debug("KnxMediaService: Impossible to get the knx user configuration from peristence.", e);
        }
        return knxConfig;
    }

    private void readComponentProperties(Map<String, Object> properties) {
        Object timerDelay = properties.get("knxdelaytimer");
        if (timerDelay instanceof Integer) {
            // The property is given in seconds and stored in milliseconds, e.g. 10 becomes 10000.
            // An absent or non-Integer value falls back to 10000.
            knxPingTimerDelay = ((Integer) timerDelay).intValue() * 1000;
        } else {
            // Set the default value
            knxPingTimerDelay = 10000;
        }
    }

    @Override
    public void connect() throws KnxMediaServiceException {
        logger.debug("KnxMediaService: connect KNX");
        // Both conditions must hold. Otherwise the method returns quietly with no exception and
        // leaves isDatalinkConnected unchanged.
        if (userConnectionState && inputManager.getFrontSwitchState() == FrontSwitchState.ONLINE) {
            try {
                this.dataLink.connect();
                isDatalinkConnected = true;
            } catch (RuntimeException | IOException | InterruptedException e) {
                isDatalinkConnected = false;
                throw new KnxMediaServiceException("Could not connect to the datalink", e, KnxCommunicationExceptionCode.ERROR_MEDIA);
            } finally {
                // The monitor is set up even when connecting failed. Its timer calls connect on
                // the data link while the link is down, so it keeps retrying.
                setUpKnxMonitor();
            }
        } else {
            logger.debug("KnxMediaService: KNX connection not allowed by User ");
        }
    }

    @Override
    public void disconnect() throws KnxMediaServiceException {
        // The monitor is removed first so that its timer cannot reconnect the link being shut
        // down.
        setDownKnxMonitor();
        logger.debug("KnxMediaService: disconnect KNX");
        try {
            this.dataLink.disconnect();
        } catch (IOException | InterruptedException e) {
            throw new KnxMediaServiceException("Could not disconnect to the datalink", e, KnxCommunicationExceptionCode.ERROR_MEDIA);
        } finally {
            // The flag is cleared even when the data link's disconnect threw.
            isDatalinkConnected = false;
        }
    }

    @Override
    public boolean isConnected() {
        // Refreshes the cached flag from the data link on every call, so callers such as
        // reconnectWhenMediaDisconnected can read it right after.
        isDatalinkConnected = this.dataLink.isConnected();
        return isDatalinkConnected;
    }

    /**
     * Reconnect the datalink only if user wants to be connected
     * 
     * @return true is the datalink was reconnected.
     * @throws KnxMediaServiceException
     */
    private boolean reconnectWhenMediaDisconnected() throws KnxMediaServiceException {
        boolean reconnected = false;
        if (!isConnected()) {
            connect();
            // isConnected has just set the flag to false. connect leaves it false when not allowed
            // and sets it true only on success; a failure throws instead. So this returns true
            // only for a real reconnect.
            reconnected = isDatalinkConnected;
        }
        return reconnected;
    }

    @Override
    public void setKnxConnectionState(boolean connection) throws KnxMediaServiceException {
        logger.debug("Change the knx connection state. new state={0}", connection);
        try {
            // Change the user connection information
            if (userConnectionState.booleanValue() != connection) {
                this.userConnectionState = connection;
                if (userConnectionState) {
                    connect();
                } else {
                    disconnect();
                }
                // The new state is stored only after connect or disconnect returned. If either
                // throws, the in-memory choice is already changed but the persisted one is not.
                storeConfigurationProperties();
            }
        } catch (KnxMediaServiceException e) {
            logger.error("KnxMediaService: an error occured while trying to change the connection state .", e);
            throw e;
        }
    }

    @Override
    public void reset() throws KnxMediaServiceException {
        try {
            this.dataLink.reset();
            // A reset that returns normally is taken to leave the link connected.
            isDatalinkConnected = true;
        } catch (IOException | InterruptedException e) {
            isDatalinkConnected = false;
            throw new KnxMediaServiceException("Could not reset datalink", e, KnxCommunicationExceptionCode.ERROR_MEDIA);
        }
    }

    @Override
    public IndividualAddress getPhysicalAddress() {
        return this.physicalAddress;
    }

    @Override
    public L_Data_cEMI dataRequestOnResquestResponseService(L_Data_cEMI frame) throws KnxMediaServiceException {
        // A timeout of 0 makes the service use its own default timeout.
        return dataRequestOnResquestResponseService(frame, 0L);
    }

    @Override
    public boolean dataRequestOnDataLink(L_Data_cEMI request) throws KnxMediaServiceException {
        return sendDataRequestOnDataLink(request);
    }

    @Override
    public boolean rawDataRequestOnDataLink(L_Data_cEMI request) throws KnxMediaServiceException {
        return sendDataRequestOnDataLink(request);
    }

    private boolean sendDataRequestOnDataLink(L_Data_cEMI request) throws KnxMediaServiceException {
        // A null request returns false without any exception.
        if (request == null) {
            logger.error("Impossible to send the request, the request parameter is null.");
            return false;
        }
        if (!isConnected()) {
            // A down link that cannot be reconnected, for example when the user or the switch
            // forbids it, gives false rather than an exception.
            if (!reconnectWhenMediaDisconnected()) {
                return false;
            }
        }
        try {
            // The data link's own boolean result is returned. IllegalStateException is wrapped
            // like the I/O failures.
            return dataLink.dataRequest(request);
        } catch (IOException | InterruptedException | IllegalStateException e) {
            throw new KnxMediaServiceException("Error while sending message on DataLink", e, KnxCommunicationExceptionCode.ERROR_MEDIA);
        }
    }

    @Override
    public L_Data_cEMI dataRequestOnResquestResponseService(L_Data_cEMI frame, long timeout) throws KnxMediaServiceException {
        L_Data_cEMI dataRequest = null;

        if (!isConnected()) {
            // User wants to be connected
            if (!reconnectWhenMediaDisconnected()) {
                // Null here is returned without contacting the request-response service.
                return null;
            }
        }
        try {
            // Only a positive timeout is passed on. Zero or a negative value selects the service's
            // single-argument call.
            if (timeout > 0) {
                dataRequest = (L_Data_cEMI) requestResponseService.dataRequest(frame, timeout);
            } else {
                dataRequest = (L_Data_cEMI) requestResponseService.dataRequest(frame);
            }
            if (knxBoardMonitor != null) {
                // A completed exchange counts as board activity. With a 10000 ms delay, a reply at
                // time t means that a timer check at t+4000 sees 4000 ≤ 10000 and sends no ping.
                knxBoardMonitor.connectionIsAlive();
            }
            return dataRequest;
        } catch (RequestResponseException | IllegalStateException e) {
            throw new KnxMediaServiceException(ERROR_WHILE_SENDING_REQUEST_ON_REQUEST_RESPONSE_SERVICE, e, KnxCommunicationExceptionCode.ERROR_MEDIA);
        }

    }

    @Override
    public void doHandleEvent(Event event) {
        // The cases must match the event.topics property declared on the component, since only
        // those topics are delivered. Link events update the flag and LED but do not touch the
        // monitor.
        switch (event.getTopic()) {
        case "com/zalnoren/mbs/services/knx/layerData/ConnectEvent":
            isDatalinkConnected = true;
            onKnxStateChanged(true);
            break;
        case "com/zalnoren/mbs/services/knx/layerData/DisconnectEvent":
            isDatalinkConnected = false;
            onKnxStateChanged(false);
            break;
        case "com/welvera/osgi/fw/services/inputsoutputsmanager/FrontSwitchEvent/STATE_CHANGED":
            processFrontSwitchEvent(event);
            break;
        default:
            logger.debug("KnxMediaService:  Unknown event received:{0}.", event.getTopic());
        }
    }

    /**
     * Process a front switch event. Connect or disconnect the knx media in function the front switch state.
     *
     * @param event
     *            Front switch event received
     */
    private void processFrontSwitchEvent(Event event) {
        // The assert runs only when assertions are enabled.
        assert (event != null) : "The event parameter can not be null";
        Object state = event.getProperty("state");
        if (state instanceof String) {
            try {
                // The "state" property is compared with the enum names. Any other string is
                // ignored, and a non-string value is logged.
                if (((String) state).equals(FrontSwitchState.ONLINE.toString())) {
                    connect();
                } else if (((String) state).equals(FrontSwitchState.OFFLINE.toString())) {
                    disconnect();
                }
            } catch (KnxMediaServiceException e) {
                logger.error("KnxMediaService: an error occured while trying to connect or disconnect the knx media.", e);
            }
        } else {
            logger.error("The front switch event parameter was null, or it was not a string. {0}", state);
        }
    }

    /**
     * Post an event on topic
     *
     * @param topic
     *            topic to use
     */
    private void postEvent(String topic) {
        // The event carries no properties, so subscribers learn the new state from the topic
        // alone.
        Event event = new Event(topic, new HashMap<String, Object>());
        this.eventAdmin.postEvent(event);
    }

    /**
     * Store the KNX configuration properties into persistence.
     *
     * @throws KnxMediaServiceException
     */
    private void storeConfigurationProperties() throws KnxMediaServiceException {
        logger.debug("Update configuration properties userConnectionState={}.", userConnectionState);
        // Create the configuration and stored.
        KnxUserConfiguration knxUserConfiguration = new KnxUserConfiguration(userConnectionState);
        try {
            this.persistenceService.addOrUpdateEntity(knxUserConfiguration);
        } catch (PersistenceException e) {
            logger.error("KnxMediaService: An error occured while trying to update configuration properties into persistence.", e);
            // The error is thrown with PERSISTENCE_ERROR so that setKnxConnectionState reports it
            // to its caller.
            throw new KnxMediaServiceException("KnxMediaService: An error occured while trying to update configuration properties into persistence.", e,
                    KnxCommunicationExceptionCode.PERSISTENCE_ERROR);
        }
    }

    /**
     * @return the p2pConnectedService
     */
    @Override
    public P2PConnectedService getP2pConnectedService() {
        return p2pConnectedService;
    }

    /**
     * Update the knx led state.
     *
     * @param connect
     *            <code>true</code> if the bus have been connected and <code>false</code>if the bus have been disconnected.
     */
    private void onKnxStateChanged(boolean connect) {
        // Update the Knx led and post the event only if the led exists.
        Led knxLed = inputManager.getLedByFunction(LedFunction.TRAFFIC);
        // With no traffic LED, no connected or disconnected event is posted either.
        if (knxLed != null) {
            if (connect) {
                // The colour is set only when connecting. Switching off keeps the last colour and
                // changes only the state.
                knxLed.setColor(LedColor.GREEN);
            }
            knxLed.setState(connect ? LedState.ON : LedState.OFF);
            try {
                inputManager.setLed(knxLed);
            } catch (InputOutputException e) {
                logger.error("KnxMediaService: an error occured while trying to change knx led state.", e);
            }
            // The event is posted even when setLed failed.
            postEvent(connect ? "com/welvera/knxng/services/media/connected" : "com/welvera/knxng/services/media/disconnected");
        }
    }

    /**
     * Set up the knx monitor that check if the knx board is not in failure mode.
     */
    private void setUpKnxMonitor() {
        // Check if we need to activate the monitoring, if enableMonitoring is <code>true</code> the monitoring is enable, otherwise this functionality is
        // disable.
        if (enableMonitoring) {
            // Reusing an existing monitor keeps its last-activity time and the delay it was built
            // with.
            if (knxBoardMonitor == null) {
                // this monitor will send a request to the board if there is no-activity during the delay defined by the knxPingTimerDelay variable.
                knxBoardMonitor = new KnxBoardMonitor(dataLink, knxPingTimerDelay);
            }
            // This registration runs on every call to setUpKnxMonitor, including each connect, not
            // only the first.
            timerService.addNotifyListener(knxBoardMonitor, 5, 1, knxPingTimerDelay, 1);
        }
    }

    /**
     * Remove the timer which cyclically test the knx connection.
     */
    private void setDownKnxMonitor() {
        // The null check makes repeated disconnects harmless. Clearing the field makes the next
        // setup build a monitor with the current delay.
        if (knxBoardMonitor != null) {
            timerService.removeListener(knxBoardMonitor, 1);
            knxBoardMonitor = null;
        }
    }

    @Override
    public boolean checkKnxBusState() {
        // If the data link is not connected, try to connect to the bus
        if (!isConnected()) {
            try {
                // connect may return without connecting when the user or the switch forbids it.
                // The final isConnected then reports false.
                connect();
            } catch (KnxMediaServiceException e) {
                logger.error("We could not connect to the knx bus.", e);
                // We are not able to connect to the bus a system failure is needed!
                return false;
            }
        }
        // Reports the live link state, not the result of connect.
        return isConnected();
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin admin) {
        // The field is cleared only when it still holds the departing service, so a replacement
        // bound first is not wiped out.
        if (this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }

    protected void bindInputManager(InputsOutputsManager inputManager) {
        this.inputManager = inputManager;
    }

    protected void unbindInputManager(InputsOutputsManager manager) {
        if (this.inputManager == manager) {
            this.inputManager = null;
        }
    }

    protected void bindDataLink(DataLink dataLink) {
        this.dataLink = dataLink;
    }

    protected void unbindDataLink(DataLink link) {
        if (this.dataLink == link) {
            this.dataLink = null;
        }
    }

    protected void bindTimerService(Timer timerService) {
        this.timerService = timerService;
    }

    protected void unbindTimerService(Timer timer) {
        if (this.timerService == timer) {
            this.timerService = null;
        }
    }

    protected void bindPersistenceService(PersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }

    protected void unbindPersistenceService(PersistenceService service) {
        if (this.persistenceService == service) {
            this.persistenceService = null;
        }
    }

    protected void bindRequestResponseService(Txa100RequestResponseService requestResponseService) {
        this.requestResponseService = requestResponseService;
    }

    // Same identity check as the other unbind methods.
    protected void unbindRequestResponseService(Txa100RequestResponseService service) {
        if (this.requestResponseService == service) {
            this.requestResponseService = null;
        }
    }

}
