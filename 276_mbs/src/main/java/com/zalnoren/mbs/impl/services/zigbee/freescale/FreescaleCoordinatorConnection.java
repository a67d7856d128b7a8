/*
 * Connects the driver to one Freescale coordinator. The constructor builds the communicator, the
 * node discovery and transmit services and three message handlers, then registers the handlers as
 * packet listeners on the communicator and the ZDP and APSDE handlers as transmit helpers.
 * configurePANCoordinatorProperties runs a one-time setup through request methods on the util
 * handler. It sets the address mechanism, channel mask, link key and endpoint, optionally starts
 * the network, reads the firmware version and retries mode select. It then writes panId and
 * currentChannel back into the properties. setChannelMask turns a configured bitmask into the
 * coordinator's channel bitmap.
 */
package com.zalnoren.mbs.impl.services.zigbee.freescale;

import com.zalnoren.mbs.services.zigbee.Constants;
import com.zalnoren.mbs.services.zigbee.CoordinatorInterface;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionManager;
import com.zalnoren.mbs.services.zigbee.driver.NodeDiscoveryServiceAccess;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceAccess;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeEventsDispatcher;
import com.zalnoren.mbs.services.zigbee.driver.comm.CommCoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.List;

import org.osgi.framework.BundleContext;

public class FreescaleCoordinatorConnection extends CommCoordinatorConnection {
    
    // message handlers
    ZDPMessageHandler zdpFrameHandler;
    UtilMessageHandler utilFrameHandler;
    APSDEMessageHandler apsdeDataFrameHandler;
    ZDOStateManager zdoStateManager;
    
    /**
     * Set in a finally block, so the setup runs at most once per connection, even when it fails
     * partway.
     */
    private boolean initialSetupDone = false;
    
    /**
     * channelMask and linkKey hold the last values applied; the setup compares the properties with
     * them and skips a value that has not changed.
     */
    private Integer channelMask;
    private String linkKey;
    
    private final FreescaleCoordinatorInterface coordinatorInterface;
    
    public FreescaleCoordinatorConnection(Dictionary props, BundleContext bc,
                                          Log log, BasicTracker sTracker,
                                          CoordinatorConnectionManager ccManager,
                                          ZigBeeEventsDispatcher zigbeeEventsDispatcher,
                                          String fpid) throws ZigBeeException {
        
        // properties, log, zigbeeEventsDispatcher, communicator, nodeDiscoveryService and
        // transmitService are not declared in this class; they are inherited fields.
        properties = props;
        
        this.log = log;
        this.zigbeeEventsDispatcher = zigbeeEventsDispatcher;
        
        communicator = new FreescaleCommunicator(this, ccManager, sTracker, zigbeeEventsDispatcher, bc, log, fpid);
        
        // Uses the static Activator.backup. Activator.start creates it only while its bundle is
        // STARTING.
        nodeDiscoveryService = new NodeDiscoveryServiceAccess(this, sTracker,
                                                              zigbeeEventsDispatcher,
                                                              Activator.backup, bc, log);
        
        transmitService = new TransmitServiceAccess(this, sTracker, zigbeeEventsDispatcher, log, bc, true, 7);
        
        // handlers' initialization 
        utilFrameHandler = new UtilMessageHandler(communicator, sTracker, log);
        
        // The APSDE and ZDP handlers take transmitService, so it must exist before they are built;
        // zdoStateManager must exist before the ZDP handler.
        apsdeDataFrameHandler = new APSDEMessageHandler(transmitService, communicator, sTracker, log);
        
        zdoStateManager = new ZDOStateManager(log);
        
        zdpFrameHandler = new ZDPMessageHandler(transmitService, communicator, sTracker, zdoStateManager, log);
        
        coordinatorInterface = new FreescaleCoordinatorInterface(this, ccManager, sTracker, log);

        // add handlers to communicator 
        communicator.addPacketListener(utilFrameHandler);
        communicator.addPacketListener(zdpFrameHandler);
        communicator.addPacketListener(apsdeDataFrameHandler);
        
        // add zdp handler to sending service 
        transmitService.addTransmitServiceHelper(zdpFrameHandler);
        
        // add apsde handler to sending service 
        transmitService.addTransmitServiceHelper(apsdeDataFrameHandler);
    }

    /**
     * Each request goes through utilFrameHandler and blocks for its answer. A ZigBeeException from
     * most steps ends the setup. Failures of the channel mask and the endpoint step are only
     * logged.
     */
    protected void configurePANCoordinatorProperties(Dictionary properties) throws ZigBeeException {
        if(!initialSetupDone){
            try{
    
                // addressing setup
                byte [] value = utilFrameHandler.sendNLMEGetRequest(144, 0, 1, 0);//get mechanism
                
                // An empty reply skips the check. Any first byte other than 2 causes the attribute
                // to be set to 2.
                if(value.length > 0 && value[0] != 2){
                    if(log.getDebug()){
                        log.debug("Stochastic address allocation mechanism is not set, will set it", null);
                    }
                    utilFrameHandler.sendNLMESetRequest(144, 0, 1, 1, new byte[] {2});
                }
                
                // channel mask setup
                Integer pChannelMask = (Integer) properties.get("channelMask");
                // channelMask is stored only after setChannelMask returns, so a failed attempt
                // leaves it unchanged.
                if (pChannelMask != null && !pChannelMask.equals(channelMask)) {
                    try {
                        setChannelMask(pChannelMask.intValue(), false);
                        channelMask = pChannelMask;
                    } catch (Exception ex) {
                        log.error("Can't configure channel mask " + Integer.toBinaryString(pChannelMask.intValue()), ex);
                    }
                }
                
                // link key setup
                String pLinkKey = (String) properties.get("linkKey");
                // The key must be exactly 32 characters, read as 16 hex pairs; for example
                // "0A1B..." gives bytes 0x0A, 0x1B and so on. A non-hex pair makes parseInt throw,
                // which is not caught here.
                if (pLinkKey != null && pLinkKey.length() == 32 && !pLinkKey.equals(linkKey)) {
                    linkKey = pLinkKey;
                    byte[] linkKeyValue = new byte[16];
                    for (int i = 0; i < linkKeyValue.length; i++) {
                        linkKeyValue[i] = (byte) Integer.parseInt(String.valueOf(linkKey.charAt(i * 2)) + String.valueOf(linkKey.charAt(i * 2 + 1)), 16);
                    }
                    utilFrameHandler.sendAPSMESetRequest(232, (short)0, 1, linkKeyValue.length, linkKeyValue);
                }
                
                // configure endpoint properties
                try {
                    // Endpoint errors are logged so that the rest of the setup still runs.
                    configureEndpoint2(properties);
                } catch (Exception ex) {
                    log.error("Can't configure endpoint " + properties.get("zclDefaultSourceEndpoint"), ex);
                }
                
                Boolean sendZDPStartNwkEx = (Boolean) properties.get("sendZDPStartNwkEx");
                if (sendZDPStartNwkEx != null && sendZDPStartNwkEx.booleanValue()) {
                    // send ZDO Start Network Ex.Request
                    utilFrameHandler.sendZTCStartNwkEx(zdoStateManager);
                }

                //firmware revision setup
                value = utilFrameHandler.sendNLMEGetRequest(219, 0, 1, 0);
                
                // The two bytes are little-endian: {0x34, 0x12} gives 0x1234, stored as "4660".
                if(value.length >= 2){
                    properties.put("firmwareVersion",
                                   Integer.toString(((0xFF & value[1]) << 8) | (0xFF & value[0])));
                }
                
                // send ZTC-ModeSelect.Request to coordinator, retrying with a growing delay
                int totalRetries = 3;
                int currentRetries = 0;
                long timeout = 5000;
                ZigBeeException e = null;
                while (currentRetries < totalRetries) {
                    try {
                        utilFrameHandler.sendZTCModeSelectRequest();
                        e = null;
                    } catch (ZigBeeException zbe) {
                        e = zbe;
                        if(log.getDebug()){
                            log.debug("Error while ending ZTC-ModeSelect.Request to coordinator!", zbe);
                        }
                        try {
                            Thread.sleep(timeout);
                        } catch (InterruptedException ie) {
                            if(log.getDebug()){
                                log.debug("Error while waiting before retry for ZTC-ModeSelect.Request to coordinator!", ie);
                            }
                        }
                        timeout = timeout << 1; // multiple by two...
                        currentRetries ++;
                        continue;
                    }
                    // Reached only after a successful send; the catch branch uses continue
                    // instead.
                    break;
                }
                if (e != null) {
                    throw e;
                }
    
                // put PanId to properties, since it was set/generated
                properties.put("panId", ByteUtils.bytesToHexString(utilFrameHandler.sendZTCPANIdRequest()));
                properties.put("currentChannel", utilFrameHandler.sendZTCChannelRequest());
            }finally{
                initialSetupDone = true;
            }
        }
    }

    /**
     * Registers the configured default source endpoint on the coordinator. If the endpoint
     * is already registered, it is deregistered first.
     * 
     * @param properties - a dictionary containing the configuration properties
     * @throws Exception - if a communication error occurs
     */
    private void configureEndpoint2(Dictionary properties) throws Exception{
        // Without a zclDefaultSourceEndpoint property nothing is sent.
        Integer endpointProperty = (Integer) properties.get("zclDefaultSourceEndpoint");
        if (endpointProperty != null) {
            int endpoint = endpointProperty.intValue();
            // firstly check the already present endpoints. If the required endpoint is
            // present, it is deregistered
            int[] registeredEndpoints = utilFrameHandler.sendGetEndpointListRequest();
            // Only the first match is deregistered, then the loop stops.
            for (int i = 0; i < registeredEndpoints.length; i++) {
                if (registeredEndpoints[i] == endpoint) {
                    utilFrameHandler.sendZTCDeregisterEndpoint(endpoint);
                    break;
                }
            }
            
            Integer applicationProfileIdProperty = (Integer) properties.get("applicationProfileId");
            Integer applicationDeviceIdProperty = (Integer) properties.get("applicationDeviceId");
            Integer applicationDeviceVersionProperty = (Integer) properties.get("applicationDeviceVersion");
            // If any of the three application properties is missing, no register request is sent,
            // even if the endpoint was just deregistered.
            if (applicationProfileIdProperty != null && applicationDeviceIdProperty != null && applicationDeviceVersionProperty != null) {
                List outputClustersListProperty = (List) properties.get("outputClustersList");
                List inputClustersListProperty = (List) properties.get("inputClustersList");
                
                // A missing or empty list gives a null array rather than an empty one.
                int[] inClusters = (inputClustersListProperty != null && !inputClustersListProperty.isEmpty()) ? new int[inputClustersListProperty.size()] : null;
                if (inClusters != null) {
                    for (int i = 0; i < inClusters.length; i++) {
                        inClusters[i] = ((Number) inputClustersListProperty.get(i)).intValue();
                    }
                }
                int[] outClusters = (outputClustersListProperty != null && !outputClustersListProperty.isEmpty()) ? new int[outputClustersListProperty.size()] : null;
                if (outClusters != null) {
                    for (int i = 0; i < outClusters.length; i++) {
                        outClusters[i] = ((Number) outputClustersListProperty.get(i)).intValue();
                    }
                }
                
                // It is enough for one list property to exist. Two empty lists still lead to
                // registration, with both arrays null.
                if (outputClustersListProperty != null || inputClustersListProperty != null) {
                    utilFrameHandler.sendZTCRegisterEndpoint(endpoint, applicationProfileIdProperty.intValue(),
                                                          applicationDeviceIdProperty.intValue(), applicationDeviceVersionProperty.intValue(),
                                                          inClusters, outClusters,
                                                          1);
                }
            }
        }
    }

    /**
     * Set channel mask to the coordinator's controller
     * 
     * @param channelMaskConfig - a bitmask of channels; bit i selects channel i + 11
     * @param checkNetworkManager - whether to first check that the coordinator is the network manager
     * @throws Exception
     */
    public void setChannelMask(int channelMaskConfig, boolean checkNetworkManager) throws Exception {
        int channelMaskBitmap = 0;
        // Only config bits 0..25 are examined. Bit i moves to bit i + 11; for example, config 0x10
        // (bit 4) gives 1 << 15 = 0x8000.
        for (int i = 0; i < 26; i++) {
            int ch = 1 << i;
            if ((channelMaskConfig & ch) != 0) { // bit set
                ch = (1 << (i + 11));    //shift per 11
                channelMaskBitmap |= ch;        
            }
        }
        // A mask with none of those bits set sends nothing and only logs a warning.
        if (channelMaskBitmap == 0) {
            log.warning("Channel mask configuration is out of range: " + channelMaskConfig, null);
            return;
        }
        if (checkNetworkManager) {
            ZDPMessage request = new ZDPMessage(
                      162,
                      2,
                      Constants._16_BIT_COORDINATOR_ADDRESS,
                      null,
                      new byte[] {0, 0, 0, 0});

            // Blocks until the ZDP handler returns a response or null.
            ZDPMessage response = zdpFrameHandler.sendRequestBlocking(request);
            if (response == null) {
                throw new ZigBeeException(-2, "No ZDP-NodeDescriptor.Response from coordinator!");
            }
            byte [] recievedData = response.getData();
            // The server mask is taken little-endian from data bytes 15 and 16, so the response
            // data must be at least 17 bytes long.
            int serverMask = (recievedData[15] & 0xFF) | ((recievedData[16] & 0xFF) << 8);
            
            //check network manager bit in server mask
            boolean isNetworkManager = (serverMask & 0x40) != 0;
            // If bit 0x40 of the server mask is clear, the method returns without setting the
            // mask.
            if (!isNetworkManager) {
                log.warning("The coordinator is not Network Manager - serverMask: " + Integer.toBinaryString(serverMask), null);
                return;
            }
        }

        // The bitmap is packed least significant byte first: 0x8000 gives {0x00, 0x80, 0x00,
        // 0x00}.
        byte [] attrValue = new byte[]{
            (byte)(channelMaskBitmap & 0xFF),
            (byte)((channelMaskBitmap >> 8) & 0xFF),
            (byte)((channelMaskBitmap >> 16) & 0xFF),
            (byte)((channelMaskBitmap >> 24) & 0xFF)
        };
        
        short scanDuration = (short)0;
        utilFrameHandler.sendAPSMESetRequest(195,
            scanDuration, 1, attrValue.length, attrValue);
    }

    public CoordinatorInterface getCoordinatorInterface() {
        return coordinatorInterface;
    }

}
