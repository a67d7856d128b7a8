package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.impl.services.zwave.serialapi.CapabilitiesCommandData;
import com.zalnoren.mbs.impl.services.zwave.serialapi.RemoveFailedNodeData;
import com.zalnoren.mbs.services.zwave.NoACKIOException;
import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.provisioning.ProvisioningEntry;
import com.zalnoren.mbs.services.zwave.util.Threads;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import java.io.IOException;
import java.io.PrintStream;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

@LogSource
public class ZWaveCtrl implements ZWaveMessageStatistics {

	// Trace & Debug
	final static ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveCtrl.class);

	// Optional controller id; "homeId-myNodeId" is used when it is not set
	private final String controllerId;

	/**
	 * The Serial API version of the controller.
	 */
	public int zwaveSerialApiVersion;

	private int chipVersion;

	/**
	 * This device version string
	 */
	public String controllerVersionString;

	/**
	 * The home id used by the network - the network that includes this device and the devices paired to it.
	 */
	int homeId;

	public int myNodeId;

	/**
	 * The container for all devices in the network.
	 * It's indexed by deviceID
	 */
	final ZWaveDev devices[] = new ZWaveDev[232];


	/**
	 * A bitset used for managing flags for autoroute tx options for all devices.
	 */
	final BitSet autoRouteTxOptionsDevicesFlags = new BitSet(232);

	ZWaveController zWaveController = new ZWaveControllerImpl();
	
	final EventsSender sender;

	/**
	 * Provides an interface for reading & writing configuration parameters for a ZWave device.
	 * Used to obtain all implementations of the configuration parameters that are defined for a certain Z-Wave device.
	 */
	ZWaveDeviceConfiguratorImpl devConfigurator;

	public boolean forceNetworkUpdate = false;

	/** Shared variables for all adding/removing/replacing operations must be protected with this lock */
	final Object generalLock = new Object();

	/** Guards the replace operation */
	final Object replaceLock = new Object();

	private volatile int replacingState = 4;

	boolean replacingStillProcessingLastReplacedDevice = false;

	boolean addingStillProcessingLastAddedDevice = false;

	private final Boolean TX_OPTION_AUTO_ROUTE_ALWAYS_ENABLED;

	public ZWaveSerialAPI serialAPI;


	/**
	 * flag for replace device option
	 */
	private boolean haveDeviceBeenReplaced = false;
	private int new_dev_nodeId = 0;

	/**
	 * This ctrl state.
	 * Are we adding or removing a device?
	 */
	volatile int ctrlState = 0;


	/**
	 * Source of the current time.
	 */
	public TimeSource timeSource;

	public static interface MessageEventSender {
		void fireMessageEvent(ZWaveMessage message);
	}

	private class ZWaveControllerImpl implements ZWaveController, MessageEventSender  {


		public void setTxOptionAutoRoute(int nodeId, boolean enable){
			// A non-null TX_OPTION_AUTO_ROUTE_ALWAYS_ENABLED freezes the per-node flags, so set
			// and clear calls are ignored.
			if (TX_OPTION_AUTO_ROUTE_ALWAYS_ENABLED == null){
				if (enable){
					autoRouteTxOptionsDevicesFlags.set(nodeId);
				}else{
					autoRouteTxOptionsDevicesFlags.clear(nodeId);
				}		
			}
		}

		public boolean getTxOptionAutoRoute(int nodeId){
			return ZWaveCtrl.this.autoRouteTxOptionsDevicesFlags.get(nodeId);
		}

		public void fireMessageEvent(ZWaveMessage message) {
			if (message != null) {
				// Messages of command class 152 with command 64 take the secure-message path; all
				// others go to the application handler.
				if (message.getCmdClass() == 152 && message.getCmdId() == 64) {
					handleIncommingSecureMessage(message);
				} else {
					handleApplicationCommandHandler(message);					
				}
			}
		}

		public boolean isFailedNode(int nodeId) throws IOException {
			synchronized (generalLock) {
				checkControllerState();
				return ZWaveCtrl.this._isFailedNode(nodeId);
			}

		}

		public int getControllerState() {
			return ZWaveCtrl.this.ctrlState;
		}

		public void forceNetworkUpdate() {
			ZWaveCtrl.this.forceNetworkUpdate = true;
		}

		public int getNodeId() {
			return ZWaveCtrl.this.myNodeId;
		}

		public void allowRemoveNode(long timeout) throws IOException {
			allowRemoveNode(timeout, 129);
		}		

		public void allowRemoveNode(long timeout, int modeOptions) throws IOException {	
			synchronized (generalLock) {
				checkControllerState();
				ZWaveCtrl.this._allowRemoveNode(timeout, modeOptions); 
			}    	
		}

		public void allowAddNode(long timeout) throws IOException {
			allowAddNode(timeout, 193);
		}
		public void allowAddNode(long timeout, int modeOptions) throws IOException {

			// Read outside generalLock, so this is an early rejection, not a strict guarantee.
			if (addingStillProcessingLastAddedDevice) {
				throw new IOException("The controller is still processing the last added node");
			}    	
			synchronized (generalLock) {
				checkControllerState();
				ZWaveCtrl.this._allowAddNode(timeout, modeOptions); 	
			}

		}

		public void setProvisioningEntry(ProvisioningEntry provisioningEntry) throws IOException {
		} 

		public void deleteProvisioningEntry(byte[] dsk, boolean all) throws IOException {
		}

		public ProvisioningEntry getProvisioningEntry(byte[] dsk) throws IOException {
			return null;
		}

		public Set<ProvisioningEntry> getProvisioningEntries() throws IOException {
			return null;
		}

		public void allowAddNode(long timeout, int modeOptions, Map<String, String> properties)
				throws IOException {
		}    	


		public void allowControllerShift(long timeout) throws IOException {
			allowControllerShift(timeout, 192);
		}		
		
		public void allowControllerShift(long timeout, int modeOptions) throws IOException {    	
			logger.trace_info_new("ZWaveCtrl.java", 6011, 149, "Controller Shift started", new Object[0]);
			// Checked before the lock, unlike the other operations; a SIS controller refuses the
			// shift.
			checkControllerState();
			if (isSIS()) {
				throw new IOException("Controller is SIS. Controller Shift not possible.");
			} else {
				// allow shift of the controllers
				synchronized (generalLock) {
					ZWaveCtrl.this._allowAddNode(timeout, modeOptions, true);
				}
			}

		}    	

		/**
		 * {@inheritDoc} 
		 */
		public void assignReturnRoute(ZWaveDevice zwdev, ZWaveDevice dest) throws IOException {
			synchronized (generalLock) {
				checkControllerState();
				_assignRoute(zwdev, dest);
			}	
		}

		/**
		 * {@inheritDoc}
		 */
		public void createAssociation(ZWaveDevice zwDev, int groupingId, ZWaveDevice dest, boolean changeLifeline) throws IOException {
			synchronized (generalLock) {
				checkControllerState();
				_createAssociation(zwDev, groupingId, dest, changeLifeline);
			}			
		}	

		public void createAssociation(ZWaveDevice zwDev, int groupingId, int nodeId, boolean changeLifeline) throws IOException {
			synchronized (generalLock) {
				checkControllerState();
				_createAssociation(zwDev, groupingId, nodeId, changeLifeline);
			}			
		}	

		/**
		 * {@inheritDoc} 
		 */
		public void assignReturnRoute(ZWaveDevice zwdev, int dest) throws IOException {
			synchronized (generalLock) {
				checkControllerState();
				_assignRoute(zwdev, dest);
			}			
		}		    	


		public void createAssociation(ZWaveDevice zwDev, int sourceEndpoint, int groupingId, ZWaveDevice zwDev2, int destinationEndpoint, boolean changeLifeline) throws IOException {
			synchronized (generalLock) {
				checkControllerState();
				_createAssociation(zwDev, sourceEndpoint, groupingId, zwDev2, destinationEndpoint, changeLifeline);
			}			
		}

		/**
		 * {@inheritDoc}
		 */
		public void deleteReturnRoute(ZWaveDevice zwdev) throws IOException {            	
			synchronized (generalLock) {
				checkControllerState();
				_deleteRoute(zwdev);
			}			
		}

		public ZWaveDevice[] getDevices() throws IOException {
			// Locks on the array itself, not generalLock, so listing does not wait for add/remove
			// operations.
			synchronized (devices) {			  
				Vector v = new Vector(10);

				for (int i = 0; i < devices.length; i++) {
					ZWaveDev dev = ZWaveCtrl.this.devices[i];
					if (dev != null) {
						v.addElement(ZWaveCtrl.this.devices[i].getZWaveDevice());
					}
				}

				ZWaveDevice[] devs = new ZWaveDevice[v.size()];
				v.copyInto(devs);

				return devs;
			}
		}

		public int getHouseId() {
			return ZWaveCtrl.this.homeId;
		}

		public int getChipVersion() {
			return ZWaveCtrl.this.chipVersion;
		}

		public int getZWaveVersion() {
			return ZWaveCtrl.this.zwaveSerialApiVersion;
		}

		public String getControllerVersionString() {
			return ZWaveCtrl.this.controllerVersionString;
		}


	}

	private long lastMessageTime;
	/**
	 * Used for blocking commands for different devices if during some
	 * time a command for this device is already sent.
	 * Value 0 means not used.
	 */
	private long WAIT_BETWEEN_MESSAGES_FOR_DIFFERENT_DEVICES = 0;

	private int oldTarget;




	/**
	 * Waits before a message to a device other than the previous target
	 * if the last message was sent too recently.
	 * 
	 * @param zm
	 */
	private void waitIfDifferentDevice(ZWaveMessage zm) {
		// A zero pause disables the check, and then neither the target nor the time is tracked.
		if (WAIT_BETWEEN_MESSAGES_FOR_DIFFERENT_DEVICES > 0){
			ZWaveDevice dev = zm.getTarget();
			long time = timeSource.getTime();
			// Messages without a target are tracked as node 0.
			int target = (dev != null) ? dev.getNodeID() : 0;
			if (target != oldTarget){
				// The pause sleeps the full interval, not just the time left, and an interrupt
				// simply ends the sleep early.
				if ((time - lastMessageTime) < WAIT_BETWEEN_MESSAGES_FOR_DIFFERENT_DEVICES)
					try { Thread.sleep(WAIT_BETWEEN_MESSAGES_FOR_DIFFERENT_DEVICES);} catch (InterruptedException e) {}
			}
			oldTarget = target;
			lastMessageTime = timeSource.getTime();
		}
	}





	/**
	 * Used internally so this class can get a device impl by id
	 * Just be carefull with this method as it's an accessor for an array element
	 *
	 * @param nodeId device id
	 * @return the device with the given nodeId
	 */
	public ZWaveDevice getDeviceById(int nodeId) {
		ZWaveDevice dev = null;
		ZWaveDev devimpl = null;
		// Index 0 and ids past the array are treated as unknown rather than throwing.
		if (nodeId > 0 && nodeId < devices.length) {
			devimpl = devices[nodeId];
		}

		if (devimpl != null) {
			dev =  devimpl.getZWaveDevice();
		} else{
			if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5413, 73, new Throwable(),
					"Unknown node with id %d was requested.", new Object[] { Integer.valueOf(nodeId) });
		}
		return dev;

	}

	int _getDeviceCount() {
		int count = 0;
		// Node ids run from 1 to 231; slot 0 is never used.
		for (int i = 1; i < 232; i++) {
			if (devices[i] != null) {
				count++;
			}
		}
		return count;
	}

	// True when more than one device (the controller included) is known
	private boolean _hasPairedDevices() {
		int count = 0;
		// Counting stops at two because only "more than one" matters.
		for (int i = 1; i < 232 && count < 2; i++) {
			if (devices[i] != null) {
				count++;
			}
		}
		return count > 1;
	}


	/**
	 * Prints a list of all devices to the given stream
	 */
	public void listDevices(PrintStream pStream, boolean printAllDescrData) {
		if (pStream != null) {
			if (printAllDescrData) {
				for (int i = 1; i < devices.length; i++) {	    		
					ZWaveDev devimpl = devices[i];
					if (devimpl != null) {
						pStream.println(devimpl.zwdev.toDescriptiveString());
					}
				}
			} else {
				for (int i = 1; i < devices.length; i++) {	    		
					ZWaveDev devimpl = devices[i];
					if (devimpl != null) {
						pStream.println(devimpl.zwdev.toString());
					}  
				}	    			
			}
		}
	}

	/**
	 * Used internally so this class can get a device impl by id
	 * Just be carefull with this method as it's an accessor for an array element
	 */
	public ZWaveDev getDeviceImplById(int nodeId) {
		ZWaveDev devimpl = null;
		if (nodeId > 0 && nodeId < devices.length) {
			devimpl = devices[nodeId];
		}

		if (devimpl == null) {
			if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5482, 74, new Throwable(),
					"Unknown node with id %d was requested.", new Object[] { Integer.valueOf(nodeId) });
		}
		return devimpl;
	}

	void _replaceFailedNode(final long timeout, int nodeId) throws Exception {
		if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5493, 31, "Initiate replace node", new Object[0]);
		// A pending remove/replace (state 2) or add (state 1) is cancelled first, and the
		// one-second pause gives the controller time to leave that mode before the replace request
		// is sent.
		if (ctrlState == 2) {
			_cancelRemoveReplaceNode(false);
			try {			
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				logger.trace_error_new("ZWaveCtrl.java", 5500, 31, ie, "The current thread is interrupted", new Object[0]);
			}            		
		} else if (ctrlState == 1) {
			_cancelAddNode();
			try {			
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				logger.trace_error_new("ZWaveCtrl.java", 5508, 31, ie, "The current thread is interrupted", new Object[0]);
			}
		}

		// Two parallel guards apply under replaceLock: the "still processing" flag rejects a new
		// request with an exception, while a replacingState other than 4 only logs and returns.
		synchronized(replaceLock){        	
			if (replacingStillProcessingLastReplacedDevice) {
				throw new IOException("The controller is still processing the last replaced device. Retry later");
			}     

			if (replacingState != 4){
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5518, 31, "Controller is already in REPLACING mode %d", 
						new Object[] { Integer.valueOf(replacingState) });
				return;            	
			}
			try {
				// Set before the serial call so a second caller is rejected even while this
				// request waits; the timer task scheduled in the finally block runs for every
				// outcome, including the thrown status errors.
				replacingStillProcessingLastReplacedDevice = true;
				/* Signal other threads using this class that a node is being replaced */

				int replaceProcessStatus = serialAPI.zwaveReplaceFailedNode(nodeId);
				switch (replaceProcessStatus) 
				{
					case 0: 
						// The node id is remembered here so the replace completion can be matched
						// to the device that was failing.
						ctrlState = 18;
						new_dev_nodeId = nodeId;
						logger.trace_info_new("ZWaveCtrl.java", 5534, 31, "Go into: Replace mode", new Object[0]);
						if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5535, 31, 
								"Node with id %d is ready to be replaced", new Object[] { Integer.valueOf(nodeId) });
						// The filter for these event codes is dropped so the 2177 event is
						// delivered, then restored before the mode-change event is sent.
						sender.removeFilter(128, 135);
						sender.fireEvent(2177, this, null);
						sender.addFilter(128, 135);
						sender.fireEvent(2053, this, getModeProperties(ctrlState, 0, false));
						// The inclusion event is block until the node is added or removed or the timeout is passed
						try {
							// Blocks while holding replaceLock; wait releases the lock, so another
							// thread can set haveDeviceBeenReplaced and notify. An interrupt or
							// the timeout ends the wait the same way.
							replaceLock.wait(timeout);
						} catch (InterruptedException ie) {
							logger.trace_error_new("ZWaveCtrl.java", 5552, 31, ie, "The current thread is interrupted", new Object[0]);
						}

						if (haveDeviceBeenReplaced) {	            				
							if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5556, 31, "A device has been replaced", new Object[0]);
							try {
								// The filter is lifted while the replaced device is finished so
								// its events go out, and it is restored on both the success and
								// failure paths.
								sender.removeFilter(128, 135);
								Util.waitFor(1000, 250);

								finishReplaceNode();	    				
								sender.addFilter(128, 135);			
							} catch (Throwable t) {
								sender.fireEvent(2182, this, null);
								sender.addFilter(128, 135);
								logger.trace_error_new("ZWaveCtrl.java", 5573, 31, "problem: ", new Object[] { t });	    				
							}		    		
							haveDeviceBeenReplaced = false;

						} else {
							// Without a replacement within the timeout, the state returns to 4 so
							// a later replace is accepted.
							replacingState = 4;
						}
						break;
					case 2: 
						// Each nonzero status is a distinct refusal by the controller, reported as
						// an IOException; the caller in _replaceNode only logs it.
						throw new IOException("This controller cannot replace nodes form the network - is not a primary/inclusion/SIS controller.");
					case 8: 
						throw new IOException("No such node.");
					case 16: 
						throw new IOException("Controller is busy try again later.");
					case 32: 
						throw new IOException("Controller is busy try again later or check if the node responds to a NOP - it may no longer be failing.");
					default:
						throw new IOException("Replace aborted due to unkown reasons.");
				}
			} finally {
				Threads threads = Activator.threads;
				Threads.Task r = new ZWaveCtrlClosure7(this, threads);
				Activator.threads.addTimer(r, 500);
			}
		}
	}    	

	void _removeFailedNode(int nodeId, String cause) throws IOException {
		IOException ioe = null;
		RemoveFailedNodeData removeFailedNodeData = null;
		try {
			removeFailedNodeData = serialAPI.zwaveRemoveFailedNode(nodeId);
		} catch (IOException e) {
			ioe = e;
		}
		// A null result means the serial call threw, so that exception is rethrown; an exception
		// thrown in the switch below leaves devices unchanged.
		if (removeFailedNodeData != null) {
			switch (removeFailedNodeData.nodeRemovalState) {
				case 0:
					// A status of -1 marks a removal that never reported back, which is treated as
					// a timeout.
					if (removeFailedNodeData.status != -1) {

						switch (removeFailedNodeData.status) {
							case 0:
								throw new IOException("Node with id " + nodeId + " is responsive. Remove aborted.");
							case 1:
								ZWaveDev dev = devices[nodeId];
								if (dev != null) {
									logger.trace_info_new("ZWaveCtrl.java", 5640, 29, 
											"Node with id %d unregistered.", new Object[] { Integer.valueOf(nodeId) });
									if (cause == null) {
										// Without a cause the device itself is the event payload;
										// with one, a map carries the device and the cause under
										// fixed keys.
										sender.fireEvent(2, this, dev);
									} else {
										Map<String, Object> removeDevProps = new HashMap<String, Object>();
										removeDevProps.put("mbs.zwave.device", dev);
										removeDevProps.put("mbs.zwave.remove.device.cause", cause);
										sender.fireEvent(2, this, removeDevProps);
									}
									// Stored data is cleaned before the slot is cleared, so the
									// device object is still reachable while its storage is wiped.
									dev.infoStorage.cleanStoredData();
									devices[nodeId] = null;
								}
								break;
							case 2:
								throw new IOException("Node with id " + nodeId + 
										" was not removed. Controller could not complete the remove process.");
							default:
								throw new IOException("Unknown remove failed node status " + removeFailedNodeData.status);
						}

					} else {
						throw new IOException("Remove operation time out.");	        				            		
					}
					break;
				case 2:
					throw new IOException("This controller cannot exclude nodes form the network.");
				case 8:
					throw new IOException("No such node.");
				case 16:
					throw new IOException("Controller is busy try again later.");
				case 32:
					throw new IOException("Controller is busy try again later.");
				default:
					throw new IOException("Remove aborted due to unkown reasons.");
			}	
		} else {
			throw ioe;
		}

	}

	private boolean _isFailedNode(int nodeId) throws IOException {
		return serialAPI.zwaveIsFailedNode(nodeId);
	}

	private boolean _removeNode(int nodeId, boolean forceRemoveSleepingNode, String cause) throws IOException {
		if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5717, 30, "nodeId= %d", new Object[] { Integer.valueOf(nodeId) });
		// The removal is only attempted when the node is reported failed; otherwise false is
		// returned and nothing is sent.
		boolean result = _checkRemoveReplaceNode(nodeId, forceRemoveSleepingNode);
		if (result) {
			_removeFailedNode(nodeId, cause);
		}
		
		return result;
	}

	/**
	 * The failing check runs on the caller's thread and throws at once, while the replace itself
	 * runs asynchronously under generalLock, so its errors are only logged.
	 */
	private void _replaceNode(final long timeout, final int nodeId, boolean forceSleepingReplace) throws Exception {
		if (_checkRemoveReplaceNode(nodeId, forceSleepingReplace)) {
			
			
			Runnable r = new Runnable() {
				public void run() {
					synchronized (generalLock) {
						try {
							ZWaveCtrl.this._replaceFailedNode(timeout, nodeId);
						} catch (Exception e) {
							if (logger.enabled) {
								logger.trace_debug_new("ZWaveCtrl.java", 5746, 32, e, "Exception while trying to replace node.", new Object[0]);
							}
						}	
					}
					
				}
			};
			Activator.threads.execute(r ,"[ZWaveCtrl] Replace Node Runnable");
		} else {
			throw new Exception("Replace aborted - the selected device is not failing!");
		}
	}

	private boolean _checkRemoveReplaceNode(int nodeId, boolean forceSleepingNode) throws IOException {
		if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5763, 9, "nodeId= %d", new Object[] { Integer.valueOf(nodeId) });
		boolean result = false;
		// The controller's own node id is refused outright rather than checked for failure.
		if (nodeId != myNodeId) {
			ZWaveDevice device = getDeviceById(nodeId);
			if (device != null) {
				result = _isFailedNode(nodeId);
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5771, 9, "isFailedNode: %b", new Object[] { Boolean.valueOf(result)});
				// A sleeping node may look healthy only because it never answered; posting a
				// message and asking again gives a second verdict.
				if (!result && forceSleepingNode) {
					if (device.isSleepingDevice()) {
						isNodeConnectable(device);
						result = _isFailedNode(nodeId);
						if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5776, 9, 
								"2nd attempt, isFailedNode: %b", new Object[] { Boolean.valueOf(result)});
					}
				}
			}
			return result;
		} else {
			throw new IOException("Cannot execute operation! The node id " + nodeId + " is the controller's one!");
		}
	}

	/**
	 * Only a missing ACK counts as unreachable; any other IOException still counts as reachable.
	 * The caller ignores the result and re-queries the failed status instead.
	 */
	private boolean isNodeConnectable(ZWaveDevice zwDevice) {
		boolean isReceivedAcknowledged = false;
		try {
			ZWaveMessage msg = ZWaveMessage.createSinglecastMessage(zwDevice, 0, 0, 37, null);
			zWaveController.post(msg);
			isReceivedAcknowledged = true;				
		} catch (NoACKIOException ioe) {
			if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5815, 106, "ACKNOWLEDGE NOT RECEIVED!", new Object[0]);
		} catch (IOException e) {
			isReceivedAcknowledged = true;
		}
		return isReceivedAcknowledged;
	}

	void createVirtualDevice(ZWaveDevice dev) {

	}

	public String getControllerId() {
		// With no explicit id and no node id yet, null is returned; e.g. home id 5 and node 1 give
		// "5-1".
		return (this.controllerId != null) ? this.controllerId  : ( (myNodeId != 0) ? (homeId + "-" + myNodeId) : null);
	}

	public ZWaveDeviceConfiguratorImpl getZWaveDeviceConfiguratorImpl() {
		return devConfigurator;
	}

	public CapabilitiesCommandData getSerialAPICapabilities(){
		return serialAPI.capabilities;
	}

}
