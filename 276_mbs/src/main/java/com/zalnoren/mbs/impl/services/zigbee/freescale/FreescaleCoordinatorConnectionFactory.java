/*
 * Creates one coordinator connection for each call, passing each new connection the bundle
 * context, log, events dispatcher and tracker that Activator passed in. setManager must be called
 * before createCoordinatorConnection; otherwise the connections receive a null manager. Activator
 * calls it right after building the manager.
 */
package com.zalnoren.mbs.impl.services.zigbee.freescale;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionAccess;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionFactory;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionManager;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeEventsDispatcher;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.util.ref.Log;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;

public class FreescaleCoordinatorConnectionFactory implements CoordinatorConnectionFactory {
    
    BundleContext bc;
    Log log;
    CoordinatorConnectionManager ccMan;
    ZigBeeEventsDispatcher driverEventsDispatcher;
    BasicTracker sTracker;
    
    public FreescaleCoordinatorConnectionFactory(BundleContext bc, Log log, 
                                                 ZigBeeEventsDispatcher driverEventsDispatcher, 
                                                 BasicTracker sTracker) {
        this.bc = bc;
        this.log = log;
        this.driverEventsDispatcher = driverEventsDispatcher;
        this.sTracker = sTracker;
    }
    
    public void setManager(CoordinatorConnectionManager ccMan){
        this.ccMan = ccMan;
    }

    public CoordinatorConnectionAccess createCoordinatorConnection(Dictionary properties) throws ZigBeeException {

        // Every connection gets the same fpid string, which is passed on to its
        // FreescaleCommunicator.
        return new FreescaleCoordinatorConnection(properties, bc, log, sTracker, ccMan, driverEventsDispatcher, "ZigBee Freescale");
    }
}
