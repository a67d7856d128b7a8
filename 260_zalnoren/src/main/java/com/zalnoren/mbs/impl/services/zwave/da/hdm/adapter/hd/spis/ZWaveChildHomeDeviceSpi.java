package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis;

import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.network.ZWaveDCSpiNetworkAccess;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

/**
 * Child spi of an aggregate device class spi, uniquely identified by the parent UID and a postfix.
 */
@LogSource
public class ZWaveChildHomeDeviceSpi extends ZWaveHomeDeviceSpiBase {
    
    private final static ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveChildHomeDeviceSpi.class);

    private static final String UID_CHILD_AGGREGATE_TEMPLATE = "%s#%s";
    
    private String uidPostfix;
    
    /**
     * The order matters. Properties come before the network access is created, and the DCO gets
     * init before initializeHDMDCO is called with it. Channel, instance and security are all taken
     * from the parent.
     */
    public ZWaveChildHomeDeviceSpi(final ZWaveDevice zwaveDev, final ZWaveHomeDeviceSpiBase parent, ZWaveDeviceClassSpi ccChildDevDCO, String uidPostfix, boolean inInit) throws Exception{
	super(zwaveDev, parent.hdaSpi, parent.dcDB, parent.zwNet, parent, parent.channel, parent.channel, parent.isSecure, inInit);
	this.uidPostfix = uidPostfix;	
	initializeDevicePropertiesChildInstance();
	ZWaveDCSpiNetworkAccess zWaveNetworkAccess = new ZWaveDCSpiNetworkAccess(hdaSpi, zwNet.controller, this, ccChildDevDCO);
	ccChildDevDCO.init(zWaveNetworkAccess.realNetAccess);
	initializeHDMDCO(zWaveNetworkAccess);
    }

    /**
     * This no-argument overload does nothing because the DCO is set up in the constructor.
     */
    public void initializeDeviceSpi(){
	//The DCO is already initialized in the constructor
    }
    
    @Override
    protected boolean doAddDCO(int commandClassId) throws IOException {
        // optional DC Spis are not supported in this case - skip
        return false;
    }

    protected void initializeInternallyProvidedDCSpis(boolean isUpdate) {
        // no internally provided DC Spis for child devices
    }
    
    
    @Override
    public void handleWakeUp() {
	// Wake-up is only forwarded when exactly one DCO exists. In every other case it is ignored.
	if(dcos != null && dcos.size() == 1){
	    dcos.get(0).processWakeUp();
	}
    }

    @Override
    protected void initializeDevicePropertiesPolling() {
	//no polling at all since the DCO is already initialized
    }

    protected void initializeSecureChildSpi() throws Exception {
	//no secure child for this device
    }

    @Override
    protected int[] getCommandClasses() {
        return null; //do nothing
    }

    @Override
    protected void performFullPoll() throws Exception {
        // Assumes dcos holds at least one DCO. Only the first one is polled.
        dcos.get(0).poll();
    }

    @Override
    public String getUID() {
        // The UID is the parent UID, then "#", then the postfix. Siblings need distinct postfixes
        // for their UIDs to differ.
        return String.format(UID_CHILD_AGGREGATE_TEMPLATE, getParentUID(), uidPostfix);
    }

    @Override
    public String getType() {
        return "Z-Wave Child Device";
    }

    @Override
    public boolean getDisableFullPoll() {
        return parent.disableFullPoll;
    }
    
    @Override
    protected void initializeDevicePropertiesChildInstance(){
	super.initializeDevicePropertiesChildInstance();
	// The postfix is also published as the zwave.cc.spec.type property.
	properties.put("zwave.cc.spec.type", this.uidPostfix);
    }
}
