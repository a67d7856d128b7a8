package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.impl.services.zwave.serialapi.NodeInfoData;
import com.zalnoren.mbs.services.zwave.util.Threads;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@LogSource
public class ZWaveCtrl implements ZWaveMessageStatistics {

	static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveCtrl.class);
		
	private boolean isSISPresent;
	private final static String REINIT_THREAD_ID = "ZWave Controller reinit after successful cntroller shift.";
	
	/**
	 * Indexed directly by node id (devices[nodeId]); ids come from one unsigned payload byte
	 * masked with 0xFF, so an id above 231 would not fit this array.
	 */
	final ZWaveDev[] devices = new ZWaveDev[232];
	
	private volatile boolean active = false;
	
	final EventsSender sender;
	
	public boolean forceNetworkUpdate = false;
	
	// 0 if we are not in learn mode, otherwise the last learn mode status received
	private volatile int learnModeState = 0;
	private final Object learnLock = new Object();
	
	private volatile int resetState = 0; // 0 nothing is going on
	private final Object resetLock = new Object();
	
	// 0 when ctrl not in use
	// 2 - in remove mode
	volatile int ctrlState = 0;
	
	// replacing in progress
	final Object replaceLock = new Object();
	// 3 - ZW_FAILED_NODE_REPLACE
	// 4 - ZW_FAILED_NODE_REPLACE_DONE
	// 5 - replacing was not successful
	private volatile int replacingState = 4;
	
	private final Object removeLock = new Object();		
	
	// adding in progress
	final Object addingLock = new Object();	
	// 3 - adding slave or controller
	// 6 - adding done or failed
	volatile int addingState = 6;
	
	private volatile boolean holdIncommingMessages;
	
	public ZWaveSerialAPI serialAPI;
	
	private final Object handleApplicationCommandHandlerLock = new Object();
	
	// All frames received from the controller are processed in one thread
	private final List queue = Collections.synchronizedList(new LinkedList());
	
	/**
	 * Drains the frame queue on one thread so handlers see controller frames in arrival order; an
	 * exception in one frame is logged and does not stop the loop.
	 */
	class ApplicationCommandHandlerQueueProcessor implements Runnable {
		@Override
		public void run() {
			int ____method_id = 129;
			active = true;
			
			while (active) {
				// Removes from the synchronized list outside the monitor; this is sound only while
				// this runnable is the sole consumer, so that size() > 0 still holds at remove(0).
				while (queue.size() > 0) {
					ZWaveDataFrame frame = (ZWaveDataFrame) queue.remove(0);
					try {
						handleLocally(frame);
					}
					catch (Throwable e) {
						logger.trace_error_new("ZWaveCtrl.java", 2586, 129, e, "Error processing incoming application command handler frame: %s", new Object[]{frame});
					}
				}
				// The emptiness check is repeated under the monitor so a frame queued between the
				// drain loop and wait() is not missed; the one-second timeout also bounds the
				// delay if a notify comes before the wait.
				synchronized (queue) {
					if (queue.size() == 0) {
						try {
							queue.wait(1000L);
						}
						catch (InterruptedException e) {
							if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2594, 129, e, "Received Thread interrupt will exit", new Object[0]);
						}
					}
				}
			}
		}
	}

	/**
	 * Only frames with at least three payload bytes and first byte 5 are handled; data[1] is the
	 * status byte.
	 */
	void handleLearnMode(ZWaveDataFrame frame) {
	    int ____method_id = 94;

        byte[] data = frame.getPayload();		
		
        if (data != null && data.length > 2) {
			switch (data[0]) {
				case 5:
					int status = data[1] & 0xFF;

					switch(status) {
						case 1:
							learnModeState = status;
							break;
						case 6:
							learnModeState = status;
							// Incoming messages are held from here on, and waiters on learnLock
							// are woken for status 6 and 7 only; status 1 just records the state.
							holdIncommingMessages = true; 
							synchronized (learnLock) {
								learnLock.notify();
							}
							break;
						case 7:
							learnModeState = status;
							synchronized (learnLock) {
								learnLock.notify();
							}
							break;
						default: 
							if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2632, 94, " unknown LEARN_MODE_ message received %s", new Object[]{Util.toHexString(data)});
							break;
					}
					switch(data[1]) {

					}
					// Logs the raw status even when it matched no known case above.
					int value = data[1] & 0xff;

					if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2641, 94, "learnModeState = %d", new Object[]{Integer.valueOf(value)});
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Routes a controller frame by its command code; the return value reports whether the frame
	 * was consumed so it is not passed on.
	 */
	private boolean handleLocally(ZWaveDataFrame frame) {
	    int ____method_id = 95;

        boolean stopSending = false;
		
		switch (frame.ctrlCmd) {
			case 72:
				stopSending = handleRequestNodeNeighborUpdate(frame);
				break;
			case 4:
			case 168:
				// Application command frames are handled only in these controller states; in any
				// other state they are dropped and counted as consumed.
				if (ctrlState == 0
					|| ctrlState == 40
					|| ctrlState == 1
					|| ctrlState == 20) {
					if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2666, 95, " CmdApplicationCommandHandler received", new Object[0]);
					// Serializes command handling against any other caller that takes the same
					// lock.
					synchronized (handleApplicationCommandHandlerLock) {
						stopSending = handleApplicationCommandHandler(frame);							
					}
				} else {
					//prevent this kind of msgs, cause of unexpected moments as removing and adding					
					logger.trace_warning_new("ZWaveCtrl.java", 2671, 95, new Exception(), "Dropping incoming ApplicationCommandHandler frame since we are in adding, removing, learn or replace mode %s", new Object[]{frame});
					stopSending = true;
				}
				break;
			case 73:
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2655, 95, " CmdApplicationControllerUpdate received", new Object[0]);
				handleApplicationControllerUpdate(frame);
				stopSending = true;
				break;
			case 80:
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2677, 95, " CmdZWaveSetLearnMode received", new Object[0]);
				handleLearnMode(frame);
				stopSending = true;
				break;
			case 74:
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2683, 95, "CmdZWaveAddNodeToNetwork message received", new Object[0]);
				handleAddNode(frame);
				stopSending = true;
				break;
			case 77:				
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2689, 95, "CmdZWaveControllerChange message received", new Object[0]);
				handleAddNode(frame, true);
				stopSending = true;
				break;					
			case 75:
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2696, 95, "CmdZWaveRemoveNodeFromNetwork message received", new Object[0]);
				handleRemoveNode(frame);
				stopSending = true;
				break;
			case 99:
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2717, 95, "CmdZWaveReplaceFailedNode message received", new Object[0]);
				handleReplaceFailedNode(frame);
				stopSending = true;
				break;
			case 66:
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2703, 95, "CmdZWaveSetDefault received", new Object[0]);
				// Wakes whoever waits on resetLock and clears resetState before the frame is
				// handled further.
				synchronized(resetLock) {
					resetState = 0;
					resetLock.notify();
				}
				stopSending = handleRequestNodeNeighborUpdate(frame);
				break;
			default: 
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2722, 95, " Frame with control command %d has been ignored.", new Object[]{Integer.valueOf(frame.ctrlCmd)});
				break;
		}
		return stopSending;
	}
	
	private boolean haveDeviceBeenReplaced = false;
	
	/**
	 * Lock order is devices, then replaceLock, the same order as the add and remove handlers,
	 * which keeps them from deadlocking against each other.
	 */
	private void handleReplaceFailedNode(ZWaveDataFrame frame) {

		int ____method_id = 98;

        synchronized(devices) {
			synchronized (replaceLock) {

				// The filter is removed for the duration of the status handling and always added
				// back at the end; an exception thrown in between would leave it removed.
				sender.removeFilter(128, 0x87);

				byte[] f = frame.getPayload();
				// Status 0 is treated the same as 5, as a failed replace; other codes change no
				// state.
				int r = f[1] & 0xff;
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2741, 98, "Replace node message with status %d", new Object[]{Integer.valueOf(r)});

				switch(r) {
					case 3:
						replacingState = 3;
						if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2745, 98, "received ZW_FAILED_NODE_REPLACE", new Object[0]);
						break;
					case 4:
						replacingState = 4;
						haveDeviceBeenReplaced = true;
						_cancelRemoveReplaceNode(true);
						if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2751, 98, "received ZW_FAILED_NODE_REPLACE_DONE", new Object[0]);
						// Waiters are woken only after replacingState is final, so they read the
						// outcome they were woken for.
						replaceLock.notifyAll();
						break;
					case 0:
					case 5:
						if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2756, 98, " was not successful.", new Object[0]);
						replacingState = 5;
						replaceLock.notifyAll();
						sender.fireEvent(2182, this, null);
						_cancelRemoveReplaceNode(true);
						break;
				}

				sender.addFilter(128, 0x87);
			}

		}
	}
	
	/**
	 * Statuses 3 and 4 drop the node from devices and delete its stored data; 6 and 7 end remove
	 * mode, and 7 also logs a warning.
	 */
	private void handleRemoveNode(ZWaveDataFrame frame) {
		int ____method_id = 97;

        synchronized(devices) {
	
			synchronized (removeLock) {	
				byte[] f = frame.getPayload();
				int r = f[1] & 0xff;
	
				switch(r) {
					case 3:
					case 4:
						if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2784, 97, "processing REMOVE_NODE_STATUS_REMOVING_SLAVE or REMOVE_NODE_STATUS_REMOVING_CONTROLLER", new Object[0]);
						
						// An unknown node id is skipped silently, but the removing state still
						// advances.
						int nodeId = f[2] & 0xff;
						ZWaveDev dev = getDeviceImplById(nodeId);
						if(dev != null) {
							if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2792, 97, "removing device %s", new Object[]{dev});
							logger.trace_info_new("ZWaveCtrl.java", 2793, 97, "node with id %d unregistered.", new Object[]{nodeId});
	
							// The removal event is fired before the slot is cleared, so listeners
							// still get the device object.
							sender.fireEvent(2, this, dev);
							dev.infoStorage.cleanStoredData();

							devices[nodeId] = null;
						}
						
						if (ctrlState == 2) {
							setRemovingState(3);
						}
						break;
					case 6:
					case 7:
						if (r == 7) {
							logger.trace_warning_new("ZWaveCtrl.java", 2807, 97, " was not successful", new Object[0]);
						}
						setRemovingState(6);
						removeLock.notifyAll();
						
						// After remove mode ends, capabilities are refreshed five seconds later.
						forceCapabilitiesUpdate(5000L);
					break;
				}
			}
		}
	}

	private int new_dev_nodeId = 0;
	private int new_dev_basicType = 0;
	private int new_dev_genericClass;
	private int new_dev_specificClass;
	private int new_dev_classes[] = null;
	private int new_dev_controlled[] = null;
	private boolean haveNewDeviceBeenAdded;
	public final NetworkMaintainer netMaintainer;
	
	private void handleAddNode(ZWaveDataFrame frame) {
		int ____method_id = 85;
		handleAddNode(frame, false);
	}
	
	private final Object _fwUpdateLock = new Object();
	private final File dataFile;
	
	/**
	 * Status 3/4 records the new node's id and class data in the new_dev_ fields; status 5/6
	 * finishes the add; 7 reports failure. ctrlShift is true for controller-change frames.
	 */
	private void handleAddNode(ZWaveDataFrame frame, boolean ctrlShift) {
	    int ____method_id = 85;

        synchronized(devices) {
			synchronized (addingLock) {
	
				sender.removeFilter(48, 0x40);

				byte[] f = frame.getPayload();
				int r = f[1] & 0xff;
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2868, 85, "Add node message with status %d", new Object[]{Integer.valueOf(r)});

				switch(r) {
					case 3:
					case 4:
						addingState = 3;
						new_dev_nodeId = f[2] & 0xff;
						if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2874, 85, "received ADD_NODE_STATUS_ADDING_SLAVE or ADD_NODE_STATUS_ADDING_CONTROLLER for node id %d", new Object[]{Integer.valueOf(new_dev_nodeId)});
						// f[3] is the length of the node info that follows. With len = 5, bytes
						// 4..6 hold the basic, generic and specific types and 2 class bytes start
						// at index 7 (len - 3).
						int len = f[3] & 0xff;
						// initializeNodeInformation
						if(len >= 3) {
							new_dev_basicType = f[4] & 0xff;
							new_dev_genericClass = f[5] & 0xff;
							new_dev_specificClass = f[6] & 0xff;

							// Cleared first so a node reporting fewer than three info bytes does
							// not inherit class lists from an earlier add.
							new_dev_classes = null;
							new_dev_controlled = null;

							if(len >= 3) {
								new_dev_classes = Util.parseNodeClassInformation(f, 7, len - 3, true);
								new_dev_controlled = Util.parseNodeControlledClassInformation(f, 7, len - 3);
							}
						}
						break;
					case 5:
					case 6:
						addingState = 6;
						if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2900, 85, "received ADD_NODE_STATUS_DONE for node id %d", new Object[]{Integer.valueOf(new_dev_nodeId)});
	
						_cancelAddNode(ctrlShift, false);
	
						ZWaveDev dev = getDeviceImplById(new_dev_nodeId);
						// The assignment records whether the id was unused; an id already in
						// devices only fires event 2100 and no new device is made.
						if (haveNewDeviceBeenAdded = (dev == null)) {
							// A new node with basic type 2 is made SUC/SIS when none is present; a
							// failure there is logged only at debug and the capabilities update is
							// still scheduled.
							if (new_dev_basicType == 2 && isSISPresent == false) {
								try{
									_setSUCNode(new_dev_nodeId, true);
								}
								catch(IOException e) {
									if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2912, 85, "Exception trying to set SIS to added controller nodeid: %d", new Object[]{Integer.valueOf(new_dev_nodeId)});
								}
								
								forceCapabilitiesUpdate(15000L);
							}
						}
						else {							
							sender.fireEvent(2100, this, dev);
							if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2922, 85, " device with such nodeId already exist: %d", new Object[]{Integer.valueOf(new_dev_nodeId)});
						}
						
						addingLock.notifyAll();
						break;
					case 7:
						logger.trace_warning_new("ZWaveCtrl.java", 2929, 85, " was not successful.", new Object[0]);
						addingState = 6;

						addingLock.notifyAll();
						sender.fireEvent(2110, this, null);
						_cancelAddNode(ctrlShift);
						break;
				}
				// Added back after every status, paired with the removal at the start of this
				// block.
				sender.addFilter(48, 0x40);
			}
		}
	}
	
	// schedules a capabilities update after the given delay
	private void forceCapabilitiesUpdate(long delay) {
		final int ____method_id = 69;

		// The closure gets the same delay, so it can use it again when it runs.
		Threads threads = Activator.threads;
        threads.addTimer(new ZWaveCtrlClosure4(this, threads, delay), delay);
	}

	
	/**
	 * Reads the new_dev_ fields set by the add handler, so these must still hold the node in
	 * question; they are reset afterwards by clearCurrentlyAddedDeviceInfo.
	 */
	private void finishAddNode(boolean ctrlShift) {
		final int ____method_id = 67;

		if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2983, 67, "Adding new device creating new ZWaveDev instance", new Object[0]);
		ZWaveDev dev = getNodeProtocolInfo(new_dev_nodeId);	

		try {
			// Closes add mode on the controller before registering the device; a failure here is
			// ignored.
			serialAPI.zwaveAddNodeToNetwork(5, 6);
		} catch (IOException e) {}
		
		if(dev != null) {
			synchronized(devices) {
				logger.trace_info_new("ZWaveCtrl.java", 2995, 67, "node with id %d registered.", new Object[]{dev.nodeId});
				devices[new_dev_nodeId] = dev;
				
				sender.fireEvent(2101, this, dev);
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 3001, 67, "node %d id now available", new Object[]{Integer.valueOf(new_dev_nodeId)});
				// Events queued between delay() and go() are held back until the device is fully
				// set up.
				sender.delay();
				sender.fireEvent(1, this, dev);
				
				// Auto-route is turned off again in finally only if this call turned it on.
				boolean enabled = _enableAutoRoute(dev.nodeId, true);
				
				try {
					sender.fireEvent(2061, this, dev);
					if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 3015, 67, " before update info for %d", new Object[]{Integer.valueOf(new_dev_nodeId)}); 			
					dev.updateInfo(new_dev_basicType, new_dev_genericClass, new_dev_specificClass, new_dev_classes, new_dev_controlled);
					sender.fireEvent(2109, this, dev);
				} catch (Throwable t) {
					sender.fireEvent(2110, this, null);
					logger.trace_error_new("ZWaveCtrl.java", 3029, 67, t, " problem with update info for %d", new Object[]{Integer.valueOf(new_dev_nodeId)}); 
				}
				finally {
					if (enabled) _enableAutoRoute(dev.nodeId, false);
					sender.fireEvent(2062, this, dev);
				}
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 3039, 67, " Clearing all cached data for the new device", new Object[0]);
				clearCurrentlyAddedDeviceInfo();
				sender.go();
			}

		} else {
			logger.trace_warning_new("ZWaveCtrl.java", 3044, 67, " getNodeProtocolInfo for node %d failed! Force network update!", new Object[]{Integer.valueOf(new_dev_nodeId)}); 
			forceNetworkUpdate = true;
		}
		
		// After a controller shift, reinit runs on its own thread five seconds later, but only if
		// a managed runnable can still be added while the controller is running.
		if(ctrlShift) {
			ReinitRunnable reinitRunnable = new ReinitRunnable();
			if(addManagedRunnable(reinitRunnable)) {
				Activator.threads.execute(reinitRunnable, REINIT_THREAD_ID, 5000L);
			}
			else {
				logger.trace_warning_new("ZWaveCtrl.java", 3055, 67, "Will not start post-reset initialization thread - the ZWaveCtrl is stopped!", new Object[0]);
			}
		}
	}

	private void clearCurrentlyAddedDeviceInfo() {
		int ____method_id = 55;
		// -1 marks no device in progress; unlike 0, it is not a slot a frame can report.
		new_dev_nodeId = -1;
		new_dev_basicType = -1;
		new_dev_genericClass = -1;
		new_dev_specificClass = -1;
		new_dev_classes = null;
		new_dev_controlled = null;
	}

	/**
	 * Keeps the old device for its events but puts a fresh protocol-info device in the slot. It
	 * assumes devices[new_dev_nodeId] is non-null; a null slot throws.
	 */
	private void finishReplaceNode() {
		final int ____method_id = 68;

		if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 3075, 68, "Replacing existing node will use the old ZWaveDev instance", new Object[0]);
		
		ZWaveDev replacedDev = devices[new_dev_nodeId];
		replacedDev.infoStorage.cleanStoredData();
		
		if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 3079, 68, "Cleared stored data for ZWaveDev being replaced successfully.", new Object[0]);
		
		ZWaveDev replacementDev = getNodeProtocolInfo(new_dev_nodeId);
		
		if(replacementDev != null) {
			synchronized(devices) {
				
				logger.trace_info_new("ZWaveCtrl.java", 3085, 68, "node with id %d registered.", new Object[]{replacedDev.nodeId});
				devices[new_dev_nodeId] = replacementDev;
				
				sender.fireEvent(2180, this, replacedDev);
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 3092, 68, " node %d id now available", new Object[]{Integer.valueOf(new_dev_nodeId)});
				sender.delay();			
				sender.fireEvent(11, this, replacedDev);
				
				boolean enabled = _enableAutoRoute(replacementDev.nodeId, true);
				
				try {
					if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 3102, 68, "Requesting node information for replacement device with id: %d", new Object[]{Integer.valueOf(new_dev_nodeId)});
					NodeInfoData ni = serialAPI.requestNodeInfo(new_dev_nodeId, 7000L);
					if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 3106, 68, "SUCCESS", new Object[0]);

					// The types come from the protocol info; only the class lists come from the
					// node info reply, which waits up to 7 seconds.
					new_dev_basicType = replacementDev.basicType;
					new_dev_genericClass = replacementDev.genericClass;
					new_dev_specificClass = replacementDev.specificClass;
					new_dev_classes = ni.classes;
					new_dev_controlled = ni.controlled;
					replacementDev.hasAlreadyBeenIncludedInTheSecureNetwork = false;
				} catch(Throwable t) {
					logger.trace_error_new("ZWaveCtrl.java", 3115, 68, t, "Error while requesting node info for replacement device with id: %d", new Object[]{Integer.valueOf(new_dev_nodeId)});
					replacementDev.infoStorage.cleanStoredData();
					sender.fireEvent(2182, this, null);
					forceNetworkUpdate = true;
					
					// The early return must still call go() to release the events held back by
					// delay().
					sender.go();
					return;
				}
				
				try {
					sender.fireEvent(2061, this, replacedDev);
					if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 3130, 68, " before update info for %d", new Object[]{Integer.valueOf(new_dev_nodeId)}); 
				
					replacementDev.updateInfo(new_dev_basicType, new_dev_genericClass, new_dev_specificClass, new_dev_classes, new_dev_controlled);
					
					sender.fireEvent(2181, this, replacedDev);
				} catch (Throwable t) {
					sender.fireEvent(2182, this, null);
					logger.trace_error_new("ZWaveCtrl.java", 3145, 68, t, " problem with update info for %d", new Object[]{Integer.valueOf(new_dev_nodeId)}); 
				}
				finally {
					if (enabled) _enableAutoRoute(replacementDev.nodeId, false);
					sender.fireEvent(2062, this, replacedDev);
				}
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 3155, 68, " Clearing all cached data for the new device!", new Object[0]);
				clearCurrentlyAddedDeviceInfo();
				sender.go();
				return;
			}
		}
		
		if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 3160, 68, " getNodeProtocolInfo for node %d failed! Force network update!", new Object[]{Integer.valueOf(new_dev_nodeId)});
		forceNetworkUpdate = true;
	}
}
