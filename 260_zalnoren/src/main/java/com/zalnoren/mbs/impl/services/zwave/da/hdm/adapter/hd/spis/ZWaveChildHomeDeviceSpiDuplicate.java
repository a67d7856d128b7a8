/*
 * Wraps one device class SPI, handed over by a parent, as a separate child device whose UID is the
 * parent UID, "#", and a postfix. The constructor stores the postfix before writing it into the
 * properties, then stores the SPI and initializes it through a network access built for this
 * device. An aggregate SPI spawns one ZWaveChildHomeDeviceSpi per child instance, and the group is
 * registered in cmdClassChildDevs under the aggregate. Any other SPI goes through
 * initializeHDMDCO. A device that rejects the SPI as unsupported is only logged, so construction
 * still completes.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis;

import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.network.ZWaveDCSpiNetworkAccess;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveAggregateDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

/**
 * Child spi for a duplicate device class spi, uniquely identified by the parent UID and a postfix.
 */
@LogSource
public class ZWaveChildHomeDeviceSpiDuplicate extends ZWaveHomeDeviceSpiBase {
    
    private final static ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveChildHomeDeviceSpiDuplicate.class);

    private static final String UID_CHILD_AGGREGATE_TEMPLATE = "%s#%s";

    private String uidPostfix;
    private ZWaveDeviceClassSpi zwDCSpi;

    public ZWaveChildHomeDeviceSpiDuplicate(final ZWaveDevice zwaveDev, final ZWaveHomeDeviceSpiBase parent,
	    ZWaveDeviceClassSpi ccChildDevDCO, String uidPostfix, boolean inInit) throws Exception{
	super(zwaveDev, parent.hdaSpi, parent.dcDB, parent.zwNet, parent, parent.channel, parent.channel, parent.isSecure, inInit);
	// Must be set before initializeDevicePropertiesChildInstance, which copies it into the
	// "zwave.cc.spec.type" property.
	this.uidPostfix = uidPostfix;	
	initializeDevicePropertiesChildInstance();
	// Must be assigned before initializeDeviceSpi, which reads it; initializing first would
	// dereference null.
	this.zwDCSpi = ccChildDevDCO;
	initializeDeviceSpi(inInit);
    }

    @Override
    public void initializeDeviceSpi(boolean inInit) throws Exception {
	// initialize the DCO and, for aggregates, create a child device per child instance
	try{
	    ZWaveDCSpiNetworkAccess zwNetAccess = new ZWaveDCSpiNetworkAccess(hdaSpi, zwNet.controller, this, zwDCSpi);
	    zwDCSpi.init(zwNetAccess.realNetAccess);

	    if(zwDCSpi instanceof ZWaveAggregateDeviceClassSpi){
		ZWaveAggregateDeviceClassSpi aggregateDCO = (ZWaveAggregateDeviceClassSpi) zwDCSpi;
		// Created lazily, and existing entries for other aggregates stay in place.
		if(cmdClassChildDevs == null){
		    cmdClassChildDevs = new HashMap<>();
		}
		Set<? extends ZWaveDeviceClassSpi> aggregateDCOChildren = aggregateDCO.getChildInstances();
		// A null child set is reported as insufficient information. An empty set just yields an
		// empty vector that is still registered.
		if(aggregateDCOChildren == null){
		    throw new ZWaveInsufficientInformationException(zwDCSpi, zwNetAccess.realNetAccess, null, "Initialization error!",  new Object[0]);
		}
		Vector<ZWaveChildHomeDeviceSpi> cmdClassChildren = new Vector<ZWaveChildHomeDeviceSpi>(aggregateDCOChildren.size());
		for(ZWaveDeviceClassSpi aggregateChildDCO : aggregateDCOChildren){
		    String uidPostfix = aggregateDCO.getUIDPostfix(aggregateChildDCO);
		    // Each child takes this duplicate as its parent and its postfix from the aggregate.
		    // Its constructor initializes the child SPI itself.
		    ZWaveChildHomeDeviceSpi cmdChildDev = new ZWaveChildHomeDeviceSpi(dev, this, aggregateChildDCO, uidPostfix, inInit);
		    cmdClassChildren.add(cmdChildDev);
		}
		cmdClassChildDevs.put((ZWaveAggregateDeviceClassSpi) zwDCSpi, cmdClassChildren);
	    }
	    else{
		initializeHDMDCO(zwNetAccess);
	    }
	}
	catch(ZWaveUnsupportedDeviceException ude){
	    // Nothing is rethrown here, so the duplicate exists without a working DCO or children.
	    if(logger.enabled)
		logger.trace_debug(8, ude, "The device %s does not support %s. No instance will be created!", dev, zwDCSpi);
	}
    }
    
    /**
     * Duplicates add no optional DC SPIs, so every command class is refused.
     */
    @Override
    protected boolean doAddDCO(int commandClassId) throws IOException {
        // optional DC Spis are not supported in this case - skip
        return false;
    }

    protected void initializeInternallyProvidedDCSpis(boolean isUpdate) {
        // no internally provided DC Spis for duplicate child devices
    }

    @Override
    protected void initializeDevicePropertiesPolling() {
	//no polling properties for duplicate child devices
    }

    @Override
    public boolean getDisableFullPoll() {
	return parent.disableFullPoll;
    }

    protected void initializeSecureChildSpi() throws Exception {
	//no secure child for duplicate devices
    }

    @Override
    protected int[] getCommandClasses() {
	// The command classes come from the wrapped SPI rather than from the device.
	return null; //do nothing
    }

    @Override
    public String getUID() {
        // For parent UID P and postfix "x", the result is "P#x".
        return String.format(UID_CHILD_AGGREGATE_TEMPLATE, getParentUID(), uidPostfix);
    }

    @Override
    public String getType() {
        return "Z-Wave Child Device";
    }
    
    @Override
    protected void initializeDevicePropertiesChildInstance(){
	super.initializeDevicePropertiesChildInstance();
	properties.put("zwave.cc.spec.type", this.uidPostfix);
    }
}
