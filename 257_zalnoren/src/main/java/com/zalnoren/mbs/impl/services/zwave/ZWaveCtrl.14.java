package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.zwave.MessageBackSink;
import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.Threads;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.common.PropertyUtils;
import java.io.IOException;
import java.util.Arrays;

@LogSource
public class ZWaveCtrl implements ZWaveMessageStatistics {

	/**
	 * This interface represents a sender of message events.
	 */
	public static interface MessageEventSender {
		
		/**
		 * Fires an event for the given message.
		 * @param msg - the message to send
		 */
		void fireMessageEvent(ZWaveMessage msg); 
	}

	/**
	 * Logger instance.
	 */
    static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveCtrl.class);

	/*
	 * Object used as lock for implementing locking algorithms.
	 */
    final Object generalLock = new Object();

	/*
	 * Event sender used for controller purposes.
	 */
	final EventsSender sender;
	
	/**
	 * Volatile so reads from other threads see the latest value without holding a lock.
	 */
	private volatile int removingState = 6;
	private ZWaveCtrlAppNIF appNIFCurrent;
	private       ZWaveCtrlFirmwareUpdateMDHandler  fwUpdateHandler;

	ZWaveController zWaveController = new ZWaveControllerImpl();

	public int myNodeId;


	/**
	 * Null arrays and -1 device classes fall back to the values held in appNIFCurrent; supported
	 * command classes must resolve to non-null or IOException is thrown before anything is sent.
	 */
	void _setApplicationNodeInfo( int genericDeviceClass, int specificDeviceClass, int[] cmdClasses, int[] cntClasses, int[] secureCmdClasses, int[] secureCntClasses) throws IOException {
		if (cmdClasses == null) {
			cmdClasses = appNIFCurrent.classes;
		}
		if (cmdClasses == null) {
			throw new IOException("[ZWaveCtrl][setApplicationNodeInfo] Supported command classes shouldn't be null!");
		}
		if (genericDeviceClass == -1) {
			genericDeviceClass = appNIFCurrent.genericClass;
		}
		if (specificDeviceClass == -1) {
			specificDeviceClass = appNIFCurrent.specificClass;
		}
		if (cntClasses == null) {
			cntClasses = appNIFCurrent.controlled;
		}
		if (secureCmdClasses == null) {
			secureCmdClasses = appNIFCurrent.secureClasses;
		}
		if (secureCntClasses == null) {
			secureCntClasses = appNIFCurrent.secureControlled;
		}
		// Length is cmdClasses plus, when any controlled classes exist, one separator slot and the
		// controlled list; e.g. 4 supported and 2 controlled give 4 + 2 + 1 = 7.
		int[] allClasses = new int[cmdClasses.length + ((cntClasses!=null && cntClasses.length > 0)?(cntClasses.length + 1):0)];
		System.arraycopy(cmdClasses, 0, allClasses, 0, cmdClasses.length);
		if (cntClasses != null && cntClasses.length > 0) {
			// The 0xEF marker separates supported classes from controlled ones in the list passed
			// to _appNIF, so it is only written when a controlled part follows.
			allClasses[cmdClasses.length] = 0x0ef;
			System.arraycopy(cntClasses, 0, allClasses, cmdClasses.length + 1, cntClasses.length);
		}
		_appNIF( genericDeviceClass, specificDeviceClass, allClasses );
		// The local device entry is only updated after _appNIF returns, so a failing _appNIF
		// leaves the stored class lists unchanged.
		ZWaveDev deviceImplById = getDeviceImplById(myNodeId);
		if (deviceImplById != null) {
			// Arrays taken from the call are sorted in place and stored on this controller's own
			// device entry, so callers see their arrays reordered afterwards; an array that is
			// already the stored one is left untouched.
			if (deviceImplById.classes != cmdClasses) {
				Arrays.sort(cmdClasses);
				deviceImplById.classes = cmdClasses;
			}
			if (deviceImplById.controlled != cntClasses) {
				if (cntClasses != null) {
					Arrays.sort(cntClasses);
				}
				deviceImplById.controlled = cntClasses;
			}
			if (deviceImplById.secureClasses != secureCmdClasses) {
				if (secureCmdClasses != null) {
					Arrays.sort(secureCmdClasses);
				}
				deviceImplById.secureClasses = secureCmdClasses;
			}
			if (deviceImplById.secureControlled != secureCntClasses) {
				if (secureCntClasses != null) {
					Arrays.sort(secureCntClasses);
				}
				deviceImplById.secureControlled = secureCntClasses;
			}
		}
	}

	public final NetworkMaintainer netMaintainer;
	public void _startNetworkMaintenance() {
		if (netMaintainer != null)
			netMaintainer.updateNetwork();
	}

    /**
     * Runs the task on the calling thread while holding generalLock, so it cannot overlap other
     * code synchronized on that lock.
     */
    public void exclusiveExec(Runnable exclusiveRunnable) {
      	synchronized (generalLock) {
      		exclusiveRunnable.run();
  		}
    }

	/*
	 * number of all messages sent.
	 */
	long msgSentCounter = 0;

    public void messageSent(ZWaveMessage msg) {
    	msgSentCounter++;
    	// Sent and failed counts go to every target of the message, so a message to several nodes
    	// increments each of them once; null entries are skipped.
    	ZWaveDev targets[] = ((ZWaveControllerImpl)zWaveController)._getTargets(msg,false);
    	if (targets != null) {
    		int len = targets.length;
    		for (int i = 0; i < len; i++)
    			if (targets[i] != null)
    				targets[i].msgSentCounter++;
    	}
	}

    /*
	 * number of device received messages.
	 */
	long msgReceivedCounter = 0;

    public void messageReceived(ZWaveMessage msg) {
    	msgReceivedCounter++;
    	ZWaveDevice source = msg.getSource();
    	// A message with no source is counted against this controller's own node.
    	ZWaveDev dev = getDeviceImplById(source != null ? source.getNodeID() : myNodeId);
    	if (dev != null)
    		dev.msgReceivedCounter++;
	}

	/*
	 * number of failed messages.
	 */
	long msgFailedCounter = 0;

    public void messageFailed(ZWaveMessage msg) {
    	msgFailedCounter++;
    	ZWaveDev targets[] = ((ZWaveControllerImpl)zWaveController)._getTargets(msg,false);
    	if (targets != null) {
    		int len = targets.length;
    		for (int i = 0; i < len; i++)
    			if (targets[i] != null)
    				targets[i].msgFailedCounter++;
    	}
	}

	/**
	 * Property that disables the network load event generation.
	 */
	static final String ZWAVE_NET_LOAD_DISABLED = "mbs.zwave.net.load.event.disabled";

	/**
	 * Interval of sampling the statistic of sent messages and generating network load event.
	 * The property "mbs.zwave.net.load.sample.minutes" is set in minutes. The default value is 5 min.
	 */
	static final long STAT_SAMPLE_INTERVAL = PropertyUtils.getLong(null, "mbs.zwave.net.load.sample.minutes", 5) * 60 * 1000;
	/**
	 * Whole minutes derived from STAT_SAMPLE_INTERVAL; with the default of 5 this is 300000 /
	 * 60000 = 5.
	 */
	static final Long STAT_SAMPLE_INTERVAL_MINUTES = new Long(STAT_SAMPLE_INTERVAL/60000);
	
	private Threads.Task netLoadTask;
	public TimeCheck ownInclusionSecurityTimerCheck;
	
	/**
	 * Does nothing when the disable property is true; otherwise the task first runs after 1 ms and
	 * then every STAT_SAMPLE_INTERVAL ms.
	 */
	private void addNetLoadTask() {
		if (PropertyUtils.getBoolean(null, ZWAVE_NET_LOAD_DISABLED)) {
			return;
		}
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveCtrl.java", 7610, 46, "Creating network load event task ", new Object[0]);
		}

		netLoadTask = new ZWaveCtrlClosure11(this, Activator.threads);

		Activator.threads.addTimer(netLoadTask, 1, STAT_SAMPLE_INTERVAL);
		
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveCtrl.java", 7708, 46, "Created network load event periodic task, sample period: %d ms", new Object[]{new Long(STAT_SAMPLE_INTERVAL)}); //NOI18N
		}
	}
	
	// checks whether a firmware update is running for the given node
	public boolean _isFirmwareUpdateRunning(int nodeId){
		// Reads the field once into a local so the null check and getNodeId use the same handler
		// even if the field is replaced concurrently.
		ZWaveCtrlFirmwareUpdateMDHandler handler = fwUpdateHandler;
		return handler != null && handler.getNodeId() == nodeId;
	}
	
	// BACK SINK
	
	private class BackSinkImpl implements MessageBackSink {

    	public void processMessage(ZWaveMessage msg) {
    		if (msg != null) {
    			// Command class 0x98 with command 0x40 is routed to secure-message handling
    			// instead of being fired as event 17.
    			if (msg.getCmdClass() == 0x98 && msg.getCmdId() == 0x40) {
    				handleIncommingSecureMessage(msg);

    			} else {
    				sender.fireEvent(17, ZWaveCtrl.this, msg, msg.getSourceChannel(), false);
    			}
    		}
		}
		
    }


	/**
	 * Retrieves the value of the removingState.
	 *
	 * @return Returns the value of the removingState.
	 */
	final int getRemovingState() {
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveCtrl.java", 7727, 79, "Getting removingState %d", new Object[]{new Integer(removingState)});
		}
		return removingState;
	}

	/**
	 * Sets the value of the removingState.
	 *
	 * @param removingState The value of the removingState to set
	 */
	private void setRemovingState(int removingState) {
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveCtrl.java", 7738, 120, "Setting removingState: %d", new Object[]{new Integer(removingState)});
		}
		this.removingState = removingState;
	}


}
