package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.impl.services.zwave.serialapi.InitData;
import com.zalnoren.mbs.impl.services.zwave.serialapi.NodeProtocolInfoData;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

@LogSource
public class ZWaveCtrl implements ZWaveMessageStatistics {
	
	static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveCtrl.class);
	
	private boolean isInclusion;
	
	private boolean isSecondary;
	
	private boolean isRealPrimary;
	
	private boolean isSISPresent;
	
	public boolean onOtherNetwork;
	
	public int myNodeId;
	
	/**
	 * it is nodeID of the SUC/SIS in the network
	 */
	int SUCNodeId = 0; //TODO: constant with meaning...
	
	/**
	 * It is set if there is a SUC/SIS node in the network
	 */
	private boolean isSUCSIS = false;	
	
	private boolean isSUC = false;
	
	final EventsSender sender;
	
	ZWaveDeviceConfiguratorImpl devConfigurator;
	
	private volatile int learnModeState = 0;
	
	volatile int ctrlState = 0;
	
	final Object replaceLock = new Object();
	
	private volatile int replacingState = 4;
	
	final Object addingLock = new Object();
	
	volatile int addingState = 6;
	
	public ZWaveSerialAPI serialAPI;
	
	private InitData initData;
	
	/** lock for init */
	private final Object initLock = new Object();

	/**
	 * Check if some Network update request was made
	 */
	private void updateNetworkFromSUCSIS() throws IOException {
		// No network update is requested while learnModeState is 6.
		if (learnModeState == 6) {
			return;
		}		
		// A status of -1 means the update never started, 0 means it succeeded, and any other value
		// means it failed.
		int updateStatus = serialAPI.zwaveRequestNetworkUpdate();
		if (updateStatus != -1) {
			if (updateStatus == 0) {
				logger.trace_warning(" Network update from SUC/SIS completed successfully");
				// Dropping the cached init data after a successful update makes the next read
				// reload it from the controller.
				initData = null;
				return;
			} else {
				logger.trace_warning("[ZWaveCtrl][ZWaveCtrl] - Network update from SUC/SIS was unsuccessfull. This may leave as with outdated network information.");
			}
		} else {
			logger.trace_warning(" Network update from SUC/SIS NOT started but we are not the SUC/SIS.!");
		}
	}

	 /**
	  * Derives the role flags from the capability bit mask. Bit 1 means secondary, 2 on another
	  * network, 4 SIS present, 8 real primary, 0x10 SUC. For example a mask of 0x0C sets
	  * isSISPresent and isRealPrimary and leaves the rest false.
	  */
	 final void getControllerCapabilities() throws IOException {
		
		int ctrlCapMask = serialAPI.getControllerCapabilities();
		
		// A SUC/SIS counts only when a SUC node id is already known (above zero) and bit 4 is set,
		// so SUCNodeId must be assigned before this call.
		isSUCSIS = 	  ((SUCNodeId > 0) && ((ctrlCapMask & 4) == 4));
		
		logger.trace_debug("%s %s", isSUCSIS ? "" + SUCNodeId : "", isSUCSIS ? "node is  SIS node" : "There is no SIS node in the network");
		
		isSUC =  ((ctrlCapMask & 0x10) == 0x10);  
	
		logger.trace_debug(" %s", isSUC ? "the controller acts as a SIS node in this network" : "This controller is not the SIS node in the network");
		
		// Inclusion through the SUC/SIS applies only when that node is some other node, never this
		// controller itself.
		isInclusion = isSUCSIS && (SUCNodeId > 0) &&
					  SUCNodeId != myNodeId;
		
		isSecondary = ((ctrlCapMask & 1) == 1);
		
		isSISPresent =((ctrlCapMask & 4) == 4);
		
		isRealPrimary =((ctrlCapMask & 8) == 8);  
		
		onOtherNetwork =((ctrlCapMask & 2) == 2); 
				
	}

	/**
	 * Waits under the matching lock until the add/remove state machine is idle (4 for replace, 6
	 * for remove), then sends the stop command up to three times.
	 */
	final void _cancelRemoveReplaceNode(boolean isReplaceMode) {
		 logger.trace_debug("cancelRemoveNode with option isReplaceMode %b", isReplaceMode);
		Object  synchLock = (isReplaceMode) ? replaceLock : removeLock;
		synchronized (synchLock) {
			if (isReplaceMode) {
				logger.trace_debug("replacingState is %d ", replacingState);
				// The wait is timed at one second and interrupts are swallowed, so this loop ends
				// only when another thread sets replacingState back to 4.
				while (replacingState != 4) {
					try {
						synchLock.wait(1000);
					} catch (InterruptedException e) {
					}
				}
			} else {
				while (getRemovingState() != 6) {
					try {
						synchLock.wait(1000);
					} catch (InterruptedException e) {
					}
				}
			}
			// The mode goes back to normal and the mode event is fired even when all three stop
			// attempts throw.
			ctrlState = 0;
			logger.trace_info("Go into: Normal mode");
			
			int c=3;
			while (c-- > 0) {
				try {	   
					// The idle state is set and the cancel event fired only after the stop frame
					// was sent without an IOException.
					serialAPI.zwaveRemoveNodeFromNetwork(5, 0);
					if (isReplaceMode) {
						replacingState = 4;
						sender.fireEvent(2178, this, null);
					} else {
						setRemovingState(6);
					}
					break;
				} catch (IOException ioe) {
					logger.trace_debug(ioe, "failed");
				}
			}
			sender.fireEvent(2053, this, getModeProperties(ctrlState, 0, false));
		}	
	}

	private void _cancelAddNode() {
		_cancelAddNode(false);
	}
		
	private void _cancelAddNode(boolean ctrlShift) {
		_cancelAddNode(ctrlShift, true);	
	}
	
	
	/**
	 * Follows the same pattern as the remove cancel: wait for addingState 6, send the stop at most
	 * three times, then go back to normal mode only when changeMode is true.
	 */
	final void _cancelAddNode(boolean ctrlShift, boolean changeMode) {
		logger.trace_debug("cancelAddNode");
		synchronized (addingLock) {
			while (addingState != 6) {
				try {
					addingLock.wait(1000);
				} catch (InterruptedException e) {
				}
			}
			int c=3;
			while (c-- > 0) {
				try {	    			
					// A controller shift is stopped with the controller-change command, not the
					// add-node command.
					if (ctrlShift) {
						serialAPI.zwaveControllerChange(5, 0);
					} else {
						serialAPI.zwaveAddNodeToNetwork(5, 0);
					}
					addingState = 6;
					sender.fireEvent(2099, this, null);
					break;
				} catch (IOException ioe) {
					logger.trace_debug(ioe, "failed");
				}	   
			}
			if (changeMode) {
				ctrlState = 0;
				logger.trace_info("Go into: Normal mode");
				sender.fireEvent(2053, this, getModeProperties(ctrlState, 0, false));
			}
		}
	}
	
	
	
	private final Object removeLock = new Object();
	
	/**
	 * Returns null when the routing request fails with an IOException. speedVal is not used.
	 */
	byte[] _getRoutingInfo(int nodeID, 
						   boolean removeBadRoutesOpt, 
						   boolean removeNonrepsOpt, 
						   int speedVal) {
		logger.trace_debug("nodeId= %d ",nodeID);
		try {
			return serialAPI.zwaveGetRoutingInfo(nodeID, removeBadRoutesOpt, removeNonrepsOpt);	
		} catch(IOException ioe){
			logger.trace_error(ioe, "Problem when send frame to get protocol info.");
		}
		return null;
	}
	
	void _configDevice(int nodeId) {
		logger.trace_debug("configureDevice:%d ", nodeId );
		devConfigurator._configureDevice(nodeId);
	}

	void _removeDeviceConfig(int nodeId) {
		logger.trace_debug("remove config of node: %d", nodeId );
		devConfigurator._removeDeviceConfigurationState(nodeId);
	}
	
	/**
	 * Returns null when all five attempts fail. The pause after failure i is i seconds, so 1 + 2 +
	 * 3 + 4 + 5 = 15 seconds at most.
	 */
	ZWaveDev getNodeProtocolInfo(int nodeId) {
		ZWaveDev dev = null;
		NodeProtocolInfoData deviceInfoData = null;
		Throwable thr = null;
		// up to five attempts, waiting longer after each failure
		for (int i = 1; i < 6; i++) {
			try {	
				deviceInfoData = serialAPI.zwaveGetNodeProtocolInfo(nodeId);
				logger.trace_debug("deviceInfoData.basicType =  %d deviceInfoData.genericClass = %d ",deviceInfoData.basicType, deviceInfoData.genericClass);
				thr = null;
								
				logger.trace_debug("learnModeState=  %d ",learnModeState);
				// The flag passed to the device is true only while learnModeState is 6 and the
				// secure inclusion status is zero or above.
				dev = new ZWaveDev(this, sender, nodeId, deviceInfoData, learnModeState == 6 && getSecureInclusionStatus() >= 0);				
								
			} catch (Throwable t) {
				logger.trace_error(t,"Try:  %d  failed ", i);
				thr = t;
				Util.waitFor(i * 1000, 1000);
			}
			if (thr == null) {
				break;
			}
		}
		return dev;
	}

	/** set once the ZWaveCtrl instance is stopped */
	private boolean stopped = false;
	
	/**
	 * Checks if the current ZWaveCtrl instance is stopped and no further actions can be executed on it
	 * @return true if the instance is already stopped and no further operation may be executed
	 */
	private boolean isZWCtrlStopped() {
		logger.trace_debug("Checking if the ZWaveCtrl instance is stopped [stopped = %b]", stopped);
		return stopped;
	}
	
	/**
	 * For internal use !!!
	 * Changes the status of the current ZWaveCtrl instance
	 * @param isStopped - if true - than the connection with the receiver has been closed and no further operations are allowed.
	 */
	private void setZWCtrlStopped(boolean isStopped){
		logger.trace_debug("Current ZWaveCtrl instance [stopped = %b]", stopped);
		logger.trace_debug("Setting ZWaveCtrl instance [stopped = %b]", isStopped);
		stopped = isStopped;
	}
	
	private final List<ManagedRunnable> managedRunnables = new LinkedList<ManagedRunnable>();
	/**
	 * Used to add a ManagedRunnable into the list of runnables that are currently active
	 * @param runnable to be tracked by the current ZWaveCtrl instance
	 */
	private boolean addManagedRunnable(ManagedRunnable runnable){
		// The stopped check and the add share this lock, so once stopped is observed set no new
		// runnable is tracked.
		synchronized (managedRunnables) {
			logger.trace_debug("Trying to add a new ManagedRunnable %s for execution", runnable);
			if(isZWCtrlStopped()){
				logger.trace_warning("Cannot schedule runnable %s for execution - the Z-Wave Ctrl is not active!", runnable);
				return false;
			}
			managedRunnables.add(runnable);
			logger.trace_debug("Added ManagedRunnable %s for execution", runnable);
			return true;
		}
	}
	
	/**
	 * Used by a ManagedRunnable to remove itself from the list of currently active runnables
	 * @param runnable to be removed from the list of tracked by the ZWaveCtrl runnables
	 */
	private void removeManagedRunnable(ManagedRunnable runnable){
		synchronized(managedRunnables){
			managedRunnables.remove(runnable);
			logger.trace_debug("Removed ManagedRunnable %s from the threads list", runnable);
		}
	}
	
	/**
	 * Abstract superclass for the logic used to perform managed operations, the execution of which will be tracked by ZWaveCtrl.
	 */
	private abstract class ManagedRunnable implements Runnable{
		/** The current status of the runnable object */
		protected boolean cancelled = false;
		/** 
		 * Implements the logic to be executed in a managed runnable operation */
		protected abstract void execute();
		
		ManagedRunnable(){
			logger.trace_debug("Created ManagedRunnable %s", this);			
		}
		
		/**
		 * Used to cancel the execution of the current runnable
		 */
		public void cancel(){
			logger.trace_debug("Cancelling Managed runnable %s ", this);
			// Only sets the flag; execute implementations must check cancelled themselves for it
			// to have any effect.
			cancelled = true;
		}
		
		/**
		 * Calls the execute method of the current runnable and on finish removes itself from the
		 * list of the threads, tracked by ZWaveCtrl.
		 */
		public void run(){
			logger.trace_debug("Will try to call current execute() for ManagedRunnable %s", this);
			try{
				//execute the logic of the current managed runnable
				execute();
			}finally{
				//Regardless of the run() result - always remove from the list of currently tracked threads
				logger.trace_debug("MangedRunnable %s finished execution! Will try to remove it from the list of active threads", this);
				// Deregistration runs in finally so that a runnable whose execute throws is still
				// removed from the tracked list.
				removeManagedRunnable(this);
			}
		}
	}
}
