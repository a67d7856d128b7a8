package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis;

import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.DeviceClassDB;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.network.ZWaveNetwork;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi.Activator;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCWakeUp;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.utils.ZWaveHDMAdapterUtils;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.common.PropertyUtils;

import java.io.IOException;
import java.util.List;

@LogSource
public class ZWaveHomeDeviceSpi extends ZWaveHomeDeviceSpiBase {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveHomeDeviceSpi.class);
	/**
	 * Constructor meant to be used <strong>only</strong> by the drivers
	 * found on the network
	 * 
	 * @param zwaveDev
	 *            ZWaveDevice instance to be used by this HomeDeviceSpi instance
	 * @param hdaSpi
	 *            HomeDeviceAdminSpi instance to be used by this
	 *            HomeDeviceSpi instance
	 * @param dcDB
	 *            DeviceClassDB instance to be used by this HomeDeviceSpi
	 *            instance
	 * @param zwNet
	 *            ZWaveNetwork instance to be used by this
	 *            HomeDeviceSpi instance
	 * @param inInit
	 *            true if the device is <strong>already</strong> added to the
	 *            HDM (initialization or ZW_Serial API<br> initialization phase,
	 *            but not for example <strong>inclusion</strong> phase)
	 */
	public ZWaveHomeDeviceSpi(ZWaveDevice zwaveDev, HomeDeviceAdminSpi hdaSpi,
			DeviceClassDB dcDB, ZWaveNetwork zwNet, boolean inInit) {
		super(zwaveDev, hdaSpi, dcDB, zwNet, null, 0, 0, false, inInit);
		initializeDeviceSpi(inInit);
	}

	/**
	 * Initializes all the inner mappings of device properties and device
	 * classes.<br>
	 * <br>
	 * If an error happens in setting up the device, the system
	 * spis are still set up<br>
	 * and device data removed, and {@link #hasInitializationFailed} is set.<br>
	 * In all cases the initial read is done and the device is registered in the HDM.<br>
	 * <br>
	 * A failed initialization is retried on the device's next wake up
	 * (see {@link #handleWakeUp}).
	 * 
	 * @param inInit
	 */
	public void initializeDeviceSpi(boolean inInit) {
	  try {
		super.initializeDeviceSpi(inInit);
		// The flag is cleared on success so a later reinitialization after a wake up can mark the
		// device as healthy.
		hasInitializationFailed = false;
	  } catch (Exception e) {
	    if(logger.enabled){logger.trace_debug_new("ZWaveHomeDeviceSpi.java",63,5,e,"Could not initialize %s!",new Object[]{this});}
		hasInitializationFailed = true;
		// Partial data is cleared without notifying the HDM before falling back to system Spis
		// only.
		clearDeviceData(false);
		super.initializeSystemOnlyDeviceSpi(inInit);
	  }
		finally {
			// Runs after both success and failure, so the device is always read and registered in
			// the HDM.
			doInitialRead(inInit);
			registerDeviceInHDM();
		}
	}

	/**
	 * Registers this device and all its child device Spis in the HDM.
	 */
	protected void registerDeviceInHDM() {
	  if(logger.enabled){logger.trace_debug_new("ZWaveHomeDeviceSpi.java",79,8,"Registering %s in HDM.",new Object[]{this});}
		// Invalidating first makes homeDeviceAdded act on a fresh entry when the device is
		// registered again.
		hdaSpi.invalidateHomeDevice(this);
		hdaSpi.homeDeviceAdded(this);
		// getStatus is evaluated here, so the network registration records the status computed at
		// this moment.
		zwNet.registerDeviceInZWaveNetwork(this, dev, this.getStatus());

		// go through all secondary ZWaveDevice Spis (if any) and register them
		if(logger.enabled){logger.trace_debug_new("ZWaveHomeDeviceSpi.java",87,8,"Registering child device Spis of %s in HDM ",new Object[]{this});}
		List<ZWaveHomeDeviceSpiBase> allChildSpis = getAllZWaveChildHomeDeviceSpisAsList();
		// Child Spis register themselves recursively through the same method.
		for (ZWaveHomeDeviceSpiBase childSpi : allChildSpis)
			childSpi.registerDeviceInHDM();
	}

	/**
	 * Sends Wake Up No More Information to the device if it supports the
	 * Wake Up command class.
	 */
	protected void initialReadDone() {
		try {
			// will allow the node to go back to sleep
			CCWakeUp wu = (CCWakeUp) ZWaveHDMAdapterUtils.getCommandClassDeepSearch(132, dev, false, 0);
			if (wu != null) {
			  if(logger.enabled){logger.trace_debug_new("ZWaveHomeDeviceSpi.java",106,3,"sending wake up no more info - %s",new Object[]{this});}
				wu.sendWakeUpNoMoreInfo();
			}
		} catch (IOException ioe) {
		  if(logger.enabled){logger.trace_debug_new("ZWaveHomeDeviceSpi.java",110,3,ioe,"error sending wake up no more info - %s",new Object[]{this});}
		}
	}

	/**
	 * Only ever set to false in this class, so the offline branch runs only if something else sets
	 * it first.
	 */
	boolean firstStatusCalculation = false;
	/**
	 * Calculates the device's status as follows:
	 * <ul>
	 * <li>if the device is <strong>not</strong> a sleeping device and is
	 * recorded as failed by the controller - the current {@link #status}
	 * (set to offline on the first calculation)</li>
	 * 
	 * <li>if the initialization has failed and the device is not online - 0</li>
	 * 
	 * <li>otherwise online (2)</li>
	 * </ul>
	 */
	protected int calculateStatus() {
	  if(logger.enabled){logger.trace_debug_new("ZWaveHomeDeviceSpi.java",120,1,"calc status of device: %s",new Object[]{this.getUID()});}
		try {
			// Sleeping nodes are skipped because the controller may list them as failed simply
			// while they sleep.
			if (!dev.isSleepingDevice()
					&& zwNet.controller.isFailedNode(dev.getNodeID())) {
			  if(firstStatusCalculation){
			    status = 1;
			    if(logger.enabled){logger.trace_debug_new("ZWaveHomeDeviceSpi.java",125,1,"Set OFFLINE status for non-sleeping failed device.", new Object[0]);}
			  }
			  else{
			    if(logger.enabled){logger.trace_debug_new("ZWaveHomeDeviceSpi.java",127,1,"Return CURRENT status for non-sleeping failed device: %d", new Object[]{Integer.valueOf(this.status)});}
			  }
				// A failed non-sleeping node keeps its previous status instead of being moved to
				// online.
				return status;
			}
		} catch (IOException e) {
		  if(logger.enabled){logger.trace_debug_new("ZWaveHomeDeviceSpi.java",133,1,e,"There was an error communicating with the controller the device status is unreliable probably", new Object[0]);}
		}
		finally{
		  // The finally block also runs on the early return, so the first-calculation flag is
		  // cleared in every path.
		  if(firstStatusCalculation){
		    firstStatusCalculation = false;
		  }
		}
		// the device is treated "good" unless its initialization has failed
		if (status != 2 && hasInitializationFailed) {
			status = 0;
			return status;
		}
		if(logger.enabled){logger.trace_debug_new("ZWaveHomeDeviceSpi.java",145,1,"All needed information about the device is known return STATUS_ONLINE", new Object[0]);}
		status = 2;
		return status;
	}

	protected void initializeDevicePropertiesConfigured() {
		int devConfigurationState = zwNet.deviceConfigurator
				.getDeviceConfigurationState(this.dev.getNodeID());
		properties.put("zwave.device.configured", ""
				+ (devConfigurationState == 255));
		properties.put("zwave.device.configured.code", ""
				+ devConfigurationState);
	}

	/**
	 * Performs a full poll unless the device is Z-Wave Plus or full poll is
	 * disabled; otherwise performs a minimal poll.
	 */
	public void poll() throws Exception {
		// The full poll needs a non-Plus device and both the field and the framework property set
		// to allow it.
		if (!dev.isPlus() && !disableFullPoll
				&& !PropertyUtils.getBoolean(Activator.bundleContext, "mbs.zwave.adapter.disable.full_poll"))
			performFullPoll();
		else
		// should always just ping the device to make sure it is there
			minimalPoll();
	}

	/**
	 * Reinitializes the home device if its initialization has failed; if the
	 * device is then initialized, handles the wake up as usual.
	 */
	public void handleWakeUp() {
		// Reinitialization may clear hasInitializationFailed, so the flag is read again before the
		// normal wake up handling.
		if (hasInitializationFailed)
			reinitializeHomeDevice();
		if (!hasInitializationFailed)
			super.handleWakeUp();
	}

	public void minimalPoll() throws Exception {
		// a minimal singlecast message to check that the device responds
		this.zwNet.controller.post(ZWaveMessage.createSinglecastMessage(this.dev, 0, 0, 37, null));
	}
}
