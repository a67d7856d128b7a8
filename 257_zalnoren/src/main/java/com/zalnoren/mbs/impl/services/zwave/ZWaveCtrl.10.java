package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.impl.services.zwave.commandclasses.AssociationInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiChannelAssociationInfo;
import com.zalnoren.mbs.services.zwave.NoACKIOException;
import com.zalnoren.mbs.services.zwave.ResponseToFollowListener;
import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevUtils;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCAssociation;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMultiChannelAssociation;
import com.zalnoren.mbs.services.zwave.util.Threads;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Class ZWaveCtrl represents the z-wave controller. It contains its own serial
 * API and network maintainer.
 * Main functions of the class: start/stop controller, include/exclude devices,
 * send messages etc. .
 *
 */
@LogSource
public class ZWaveCtrl implements ZWaveMessageStatistics {
	
	static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveCtrl.class);
	
	/**
	 * Implementation of ZWaveController interface.
	 */
	ZWaveController zWaveController = new ZWaveControllerImpl();

	/** Serial used for communication with controller */
	ZWave301Serial serial;
	
	volatile int addingState = 6;

	/**
	 * Message statistics.
	 */
    ZWaveMessageStatistics msgStatistics;
	/**
	 * Handler of the controller firmware update.
	 */
	private ZWaveCtrlFirmwareUpdateMDHandler fwUpdateHandler;
	private Threads.Task netLoadTask;

    /**
     * ZWave application status handler waits task timeout, if application busy
     */
    private final ZWaveCtrlAppStatusHandler appBusyHandler;
    
	/**
	 * ZWaveCtrlListener is listen for on status messages of controller - event
	 * group and status code. If listener is null we will ignore all controller
	 * status messages.
	 */
	public ZWaveCtrlListener listener;

	/** Targets of the message currently being sent. */
	ZWaveDevice[] contextTargets;

	/** ZWave serial API. */
	public ZWaveSerialAPI serialAPI;


	/**
	 * List of scheduled managed runnables
	 */
	private final List<ManagedRunnable> managedRunnables = new LinkedList<ManagedRunnable>();
	
	
	/**
	 * Flag marking whether the controller is active.
	 */
	private volatile boolean active = false;

    /**
     * Queue of ZWave messages waiting to be send
     */
    private final List queue = Collections.synchronizedList(new LinkedList());

    public byte[] networkKey;

    public final NetworkMaintainer netMaintainer;

    public void stop() {
        logger.trace_info_new("ZWaveCtrl.java", 4669, 124, "Stop controller", new Object[0]);
        // Adding and removing are cancelled before the maintainer stops and before active is
        // cleared, so no inclusion or exclusion outlives the controller.
        setZWCtrlStopped(true);
        addingState = 6;
        _cancelAddNode();
        setRemovingState(6);
        _cancelRemoveReplaceNode(false);
        netMaintainer.stop();
        
        if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 4678, 124, "Setting active = false", new Object[0]);
        active = false;
        
        if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 4680, 124, "Will start cancellation of currently active/scheduled for execution ManagedRunnable", new Object[0]);
        synchronized (this.managedRunnables) {
        	for (ManagedRunnable mr : this.managedRunnables) {
    			if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 4684, 124, "Will cancel ManagedRunnable %s ", new Object[] {mr});
        		mr.cancel();
        	}
			if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 4687, 124, "Finished cancellation of all available ManagedRunnbles", new Object[0]);
		}
        
        if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 4689, 124, "Will wait 5s untill all ManagedRunnables are stopped and cleared", new Object[0]);
        int i = 0, size = 0;
        // Polls up to 11 times, 500 ms apart (about 5 s in all), for cancelled runnables to remove
        // themselves from the list; an interrupt only shortens one wait and does not end the loop.
        do {
        	synchronized(this.managedRunnables) {
            	size = this.managedRunnables.size();
            }
			if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 4695, 124, "Current MangedRunnables count is %d", new Object[] {Integer.valueOf(size)});
            if(size > 0) {
				if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 4697, 124, "Pass %d  - waiting 500ms and recheck if all ManagedRunnables are cleared ", new Object[] {Integer.valueOf(i)});
            	try{
                	Thread.sleep(500);
				}catch(InterruptedException ie){
					if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 4701, 124, ie, "Error while waiting to clear all initialization threads... ", new Object[0]);
				}
            }
        } while(i++ < 10 && size > 0);
        // After the wait runs out the remaining entries are dropped by force and any threads
        // waiting on the list are woken, so shutdown continues even if some runnables never
        // finished.
        if(size > 0) {
			logger.trace_warning_new("ZWaveCtrl.java", 4707, 124, "Will wait no more! Not all init/reinit ManagedRunnables are cleared - this may affect the DB consistency!", new Object[0]);
        	synchronized(this.managedRunnables) {
        		this.managedRunnables.clear();
        		this.managedRunnables.notifyAll();
        	}
        }
        

        // clear the queue and release its waiters
        synchronized (this.queue) {
            // Waiters on the queue are released after clearing so no sender stays blocked once the
            // controller is stopped.
            this.queue.clear();
            this.queue.notifyAll();
        }

        try {
            // The network key is persisted on every stop; a write failure is only logged and does
            // not keep the serial port from being closed.
            DataSource.setNetworkKey(this.networkKey);
        } catch (IOException e) {
        	/** handled without terminating actions */
            if (logger.enabled)
                logger.trace_debug_new("ZWaveCtrl.java", 4722, 124, e, "Failed write networkKey in DB/alternative storage.", new Object[0]);
        }

    	if(this.netLoadTask != null) {
        	this.netLoadTask.cancel();
        	this.netLoadTask = null;
    	}

    	// The field is read once into a local so the null check and the cancel act on the same
    	// handler even if the field changes meanwhile.
    	ZWaveCtrlFirmwareUpdateMDHandler fwu = this.fwUpdateHandler;
    	if(fwu != null) {
    		fwu.cancelFirmwareUpdate();
    		this.fwUpdateHandler = null;
    	}
    	// The serial port is closed last, after every task that may still use it has been
    	// cancelled.
    	this.serial.close();
    }

	/**
	 * This method is called when something is wrong with the serial and
	 * controller stops itself. It will send event to the application that the
	 * controller was stopped.
	 *
	 */
	public void internalStop() {
		logger.trace_info_new("ZWaveCtrl.java", 4742, 105, "Something is wrong with connection to controller. Internal stop is done.", new Object[0]);
		// Assumes a listener is set; with no listener this throws NullPointerException.
		this.listener.forceStop(this);
	}

    public void _assignRoute(ZWaveDevice source, ZWaveDevice target) throws IOException {
        // Return routes can be assigned only when the source is a routing slave; otherwise the
        // call fails without touching the serial API.
        if(ZWaveDevUtils.isRoutingSlave(source)) {
            this.serialAPI.assignReturnRoute(source.getNodeID(), target.getNodeID());
        } else {
            throw new UnsupportedOperationException("Source device doesn't support routing.");
        }
    }

    /**
     * Note: target id could be the id of existent device or not.
     */
    public void _assignRoute(ZWaveDevice source, int target) throws IOException {
        if(ZWaveDevUtils.isRoutingSlave(source)) {
            this.serialAPI.assignReturnRoute(source.getNodeID(), target);
        } else {
            throw new UnsupportedOperationException("Source device doesn't support routing.");
        }
    }

    public void _createAssociation(ZWaveDevice source, int groupId, ZWaveDevice target, boolean secure) throws IOException {
        _createAssociation(source, groupId, target, secure, true);
    }
    
    /**
     * @param source Z-Wave source device
     * @param groupId the group specified
     * @param target Z-Wave target device
     * @param secure is source device communicate in secure mode
     * @param addToQueue - if source is sleep device and <code>addToQueue</code> is <code>true</code> a failed operation is queued for the device. Pass <code>false</code> when called from the queue.
     * @throws IOException
     */
    public void _createAssociation(ZWaveDevice source, int groupId, ZWaveDevice target, boolean secure, boolean addToQueue) throws IOException {
    	AssociationInfo ai;
        if(!secure) {
        	// Associations are set through endpoint 0 only; with secure set only the secure
        	// command class lookup is used.
        	ai = (AssociationInfo) source.getZWaveCommandClass(133, 0);
        } else {
        	ai = (AssociationInfo) source.getSecureZWaveCommandClass(133, 0);
        }
        if(ai != null) {
            // A null target gives a null array, which is passed on as is to setAssociation.
            ZWaveDevice[] targets = (target != null ? new ZWaveDevice[] { target } : null);
            try {
                ai.setAssociation(groupId, targets, true);
            } catch (NoACKIOException ioe) {
                // Only sleeping sources get a retry task, since they may be asleep when the
                // command is sent; the exception is rethrown in every case so the caller still
                // sees the failure.
                if(source.isSleepingDevice() && addToQueue){
                    ZWaveDev src = getDeviceImplById(source.getNodeID());
                    // A null target is stored as node id 0, the same marker the int variant uses
                    // for no target.
                    src.addAssociationTask(new AssociationTask(source,-1,groupId,target,target != null ? target.getNodeID() : 0,-1,secure,false,false));
                }
                throw ioe;
            }
        } else {
            throw new UnsupportedOperationException("Source device doesn't support " + (secure ? "secure " : "") + "associations.");
        }
    }

    public void _createAssociation(ZWaveDevice source, int groupId, int target, boolean secure) throws IOException {
        _createAssociation(source,groupId,target,secure,true);
    }
    
    public void _createAssociation(ZWaveDevice source, int groupId, int target, boolean secure, boolean addToQueue) throws IOException {
        AssociationInfo ai;
        if(!secure) {
        	ai = (AssociationInfo) source.getZWaveCommandClass(133, 0);
        } else {
        	ai = (AssociationInfo) source.getSecureZWaveCommandClass(133, 0);
        }
        if(ai != null) {
            // Node id 0 means no target and is passed on as a null array.
            int[] targets = (target != 0 ? new int[] { target } : null);
            logger.trace_info_new("ZWaveCtrl.java", 4861, 12, "ID is added (no device corresponding to the ID)", new Object[0]);
            try {
                ai.setAssociation(groupId, targets, true);
            } catch (NoACKIOException ioe) {
                if(source.isSleepingDevice() && addToQueue){
                    ZWaveDev src = getDeviceImplById(source.getNodeID());
                    src.addAssociationTask(new AssociationTask(source,-1,groupId,null,target,-1,secure,false,false));
                }
                throw ioe;
            }
        } else {
            throw new UnsupportedOperationException("Source device doesn't support " + (secure ? "secure " : "") + "associations.");
        }
    }

    public void _createAssociation(ZWaveDevice source, int srcEndpoint, int groupId, ZWaveDevice target, int tgtEndpoint, boolean secure) throws IOException {
        _createAssociation(source, srcEndpoint, groupId, target, tgtEndpoint, secure, true);
    }
    
    /**
     * @param source Z-Wave source device
     * @param srcEndpoint source device endpoint id
     * @param groupId the group specified
     * @param target Z-Wave target device
     * @param tgtEndpoint target device endpoint id
     * @param secure is source device communicate in secure mode
     * @param addToQueue - if source is sleep device and <code>addToQueue</code> is <code>true</code> a failed operation is queued for the device. Pass <code>false</code> when called from the queue.
     * @throws IOException
     */
    public void _createAssociation(ZWaveDevice source, int srcEndpoint, int groupId, ZWaveDevice target, int tgtEndpoint, boolean secure, boolean addToQueue) throws IOException {
    	MultiChannelAssociationInfo ai;
        if(!secure) {
            // The root (endpoint 0) command class is tried first; the source endpoint is used only
            // when the root does not have it.
            ai = (MultiChannelAssociationInfo) source.getZWaveCommandClass(142, 0);
            if(ai == null) {
               ai = (MultiChannelAssociationInfo) source.getZWaveCommandClass(142, srcEndpoint);
            }
        } else {
        	ai = (MultiChannelAssociationInfo) source.getSecureZWaveCommandClass(142, 0);
            if(ai == null) {
               ai = (MultiChannelAssociationInfo) source.getSecureZWaveCommandClass(142, srcEndpoint);
            }
        }
        if(ai != null) {
        	try {
        		// Always sent as an endpoint association, even for target endpoint 0; target must
        		// not be null here because its node id is read if the send fails.
        		ai.setAssociation(groupId, null, new ZWaveDevice[] {target}, new int[] {tgtEndpoint}, true);
        	} catch (NoACKIOException ioe) {
                if(source.isSleepingDevice() && addToQueue){
                    ZWaveDev src = getDeviceImplById(source.getNodeID());
                    src.addAssociationTask(new AssociationTask(source,srcEndpoint,groupId,target,target.getNodeID(),tgtEndpoint,secure,true,false));
                }
                throw ioe;
            }
        } else {
            throw new UnsupportedOperationException("Source device doesn't support " + (secure ? "secure " : "") + "associations.");
        }
    }
    
    public void _deleteRoute(ZWaveDevice source) throws IOException {
        if(ZWaveDevUtils.isRoutingSlave(source)) {
            this.serialAPI.deleteReturnRoute(source.getNodeID());
        } else {
            throw new UnsupportedOperationException("Source device doesn't support routing.");
        }
    }
    
    /**
     * This variant skips the routing slave check and sends the delete for any node id.
     */
    public void _deleteRoute(int sourceNodeId) throws IOException {
        this.serialAPI.deleteReturnRoute(sourceNodeId);
    }
    
    public void _removeAssociation(ZWaveDevice source, int groupId, ZWaveDevice target, boolean secure) throws IOException {
        _removeAssociation(source, groupId, target, secure, true);
    }
    
    /**
     * @param source Z-Wave source device
     * @param groupId the group specified
     * @param target Z-Wave target device
     * @param secure is source device communicate in secure mode
     * @param addToQueue - if source is sleep device and <code>addToQueue</code> is <code>true</code> a failed operation is queued for the device. Pass <code>false</code> when called from the queue.
     * @throws IOException
     */
    public void _removeAssociation(ZWaveDevice source, int groupId, ZWaveDevice target, boolean secure, boolean addToQueue) throws IOException {
    	AssociationInfo ai;
        if(!secure) {
        	ai = (AssociationInfo) source.getZWaveCommandClass(133, 0);
        } else {
        	ai = (AssociationInfo) source.getSecureZWaveCommandClass(133, 0);
        }
        if(ai != null) {
            ZWaveDevice[] targets = (target != null ? new ZWaveDevice[] { target } : null);
            try {
                // Unlike create, the last argument here is false.
                ai.removeAssociation(groupId, targets, false);
            } catch (NoACKIOException ioe) {
                if(source.isSleepingDevice() && addToQueue){
                    ZWaveDev src = getDeviceImplById(source.getNodeID());
                    src.addAssociationTask(new AssociationTask(source,-1,groupId,target,target != null ? target.getNodeID() : 0,-1,secure,false,true));
                    
                }
                throw ioe;
            }
        } else {
            throw new UnsupportedOperationException("Source device doesn't support " + (secure ? "secure " : "") + "associations.");
        }
    }
    
    public void _removeAssociation(ZWaveDevice source, int groupId, int target, boolean secure) throws IOException {
        _removeAssociation(source,groupId,target,secure,true);
    }
    
    public void _removeAssociation(ZWaveDevice source, int groupId, int target, boolean secure, boolean addToQueue) throws IOException {
        AssociationInfo ai;
        if(!secure) {
        	ai = (AssociationInfo) source.getZWaveCommandClass(133, 0);
        } else {
        	ai = (AssociationInfo) source.getSecureZWaveCommandClass(133, 0);
        }
        if(ai != null) {
            int[] targets = (target != 0 ? new int[] { target } : null);
            logger.trace_info_new("ZWaveCtrl.java", 5069, 27, "ID is removed (no device corresponding to the ID)", new Object[0]);
            try {
                ai.removeAssociation(groupId, targets, false);
            } catch (NoACKIOException ioe) {
                if(source.isSleepingDevice() && addToQueue){
                    ZWaveDev src = getDeviceImplById(source.getNodeID());
                    src.addAssociationTask(new AssociationTask(source,-1,groupId,null,target,-1,secure,false,true));
                    
                }
                throw ioe;
            }
        } else {
            throw new UnsupportedOperationException("Source device doesn't support " + (secure ? "secure " : "") + "associations.");
        }
    }
    
    public void _removeAssociation(ZWaveDevice source, int srcEndpoint, int groupId, ZWaveDevice target, int tgtEndpoint, boolean secure) throws IOException {
        _removeAssociation(source, srcEndpoint, groupId, target, tgtEndpoint, secure, true);
    }
    
    /**
     * @param source Z-Wave source device
     * @param srcEndpoint source device endpoint id
     * @param groupId the group specified
     * @param target Z-Wave target device
     * @param tgtEndpoint target device endpoint id
     * @param secure is source device communicate in secure mode
     * @param addToQueue - if source is sleep device and <code>addToQueue</code> is <code>true</code> a failed operation is queued for the device. Pass <code>false</code> when called from the queue.
     * @throws IOException
     */
    public void _removeAssociation(ZWaveDevice source, int srcEndpoint, int groupId, ZWaveDevice target, int tgtEndpoint, boolean secure, boolean addToQueue) throws IOException {
    	MultiChannelAssociationInfo ai;
        if(!secure) {
            ai = (MultiChannelAssociationInfo) source.getZWaveCommandClass(142, 0);
            if(ai == null) {
               ai = (MultiChannelAssociationInfo) source.getZWaveCommandClass(142, srcEndpoint);
            }
        } else {
        	ai = (MultiChannelAssociationInfo) source.getSecureZWaveCommandClass(142, 0);
            if(ai == null) {
               ai = (MultiChannelAssociationInfo) source.getSecureZWaveCommandClass(142, srcEndpoint);
            }
        }
        if(ai != null) {
        	try {
        		// Target endpoint 0 removes a plain node association; any other value removes the
        		// endpoint-specific one.
        		if(tgtEndpoint == 0) {
        			ai.removeAssociation(groupId, new ZWaveDevice[] {target}, null, null, true);
        		} else {
        			ai.removeAssociation(groupId, null, new ZWaveDevice[] {target}, new int[] {tgtEndpoint}, true);
        		}
        	} catch (NoACKIOException ioe) {
                if(source.isSleepingDevice() && addToQueue){
                    ZWaveDev src = getDeviceImplById(source.getNodeID());
                    // The final true marks the queued task as a removal, so a retry from the queue
                    // removes rather than creates.
                    src.addAssociationTask(new AssociationTask(source,srcEndpoint,groupId,target,target.getNodeID(),tgtEndpoint,secure,true,true));
                }
                throw ioe;
            }
        } else {
            throw new UnsupportedOperationException("Source device doesn't support " + (secure ? "secure " : "") + "associations.");
        }
    }

    public int[] _listAssociations(ZWaveDevice source, int groupId, boolean secure) throws IOException {
        AssociationInfo assoInfo;
        if(!secure) {
        	assoInfo = (AssociationInfo) source.getZWaveCommandClass(133, 0);
        } else {
        	assoInfo = (AssociationInfo) source.getSecureZWaveCommandClass(133, 0);
        }
        if(assoInfo != null){
            CCAssociation.AssociationReport assoReport = assoInfo.getAssociation(groupId);
            // Returns null when the device gave no report for the group.
            return (assoReport != null ? assoReport.nodeIds : null);
        } else {
            throw new UnsupportedOperationException("Source device doesn't support " + (secure ? "secure " : "") + "associations.");
        }
    }

    /**
     * Lists the multi channel associations of a group: row 0 holds the node ids,
     * row 1 the matching endpoints (0 for plain node associations).
     */
    public int[][] _listAssociations(ZWaveDevice source, int endpoint, int groupId, boolean secure) throws IOException {
        // Starts with two empty rows, so a group with no members yields empty arrays rather than
        // null.
        int[][] result = new int[][] {new int[0], new int[0]};
        MultiChannelAssociationInfo assoInfo;
        if(!secure) {
            // Unlike create and remove, only the given endpoint is looked up here, with no
            // fallback to the root.
            assoInfo = (MultiChannelAssociationInfo) source.getZWaveCommandClass(142, endpoint);
        } else {
        	assoInfo = (MultiChannelAssociationInfo) source.getSecureZWaveCommandClass(142, endpoint);
        }
        if(assoInfo != null){
            CCMultiChannelAssociation.AssociationReport assoReport = assoInfo.getMultiChannelAssociation(groupId);
            // The report is used without a null check; plain and multi channel node ids are
            // counted together.
            int nodesCount = (assoReport.nodeIds != null ? assoReport.nodeIds.length : 0) + (assoReport.mc_nodeIds != null ? assoReport.mc_nodeIds.length : 0);
            if(nodesCount > 0){
                result[0] = new int[nodesCount];
                result[1] = new int[nodesCount];
                int k = 0;
                int[][] allNodes = new int[][] { assoReport.nodeIds, assoReport.mc_nodeIds };
                for(int i = 0; i < allNodes.length; i++) {
                    int[] nodes = allNodes[i];
                    if(nodes != null) {
                        for(int j = 0; j < nodes.length; j++, k++) {
                            result[0][k] = nodes[j];
                            // Plain node ids come first with endpoint 0; multi channel ids follow,
                            // each paired with endPoints at the same index. For example, plain ids
                            // {2} and multi channel ids {5} with endpoints {3} give rows {2, 5}
                            // and {0, 3}.
                            result[1][k] = (i == 0 ? 0 : assoReport.endPoints[j]);
                        }
                    }
                }
            }
            return result;
        } else {
            throw new UnsupportedOperationException("Source device doesn't support " + (secure ? "secure " : "") + "muiltichannel/instance associations.");
        }
    }

    public void _sendWithResponse(ZWaveMessage zm, ZWaveMessage[] resp, long timeout) throws IOException {
    	_sendWithResponse(zm, resp, null, timeout);
    }
	public void _sendWithResponseToFollow(ZWaveMessage zm, ResponseToFollowListener r2fListener, long timeout) throws IOException {
		// A one-slot response array is used because the listener receives the follow-up frames;
		// only the first reply is stored.
		_sendWithResponse(zm, new ZWaveMessage[1], r2fListener, timeout);
    }
	private void _sendWithResponse(ZWaveMessage zm, ZWaveMessage[] resp, ResponseToFollowListener r2fListener, long timeout) throws IOException {
        ZWaveDataFrame frame = createZWaveDataFrame(zm);
        ZWaveDataFrame[] rs = new ZWaveDataFrame[resp.length];
        
        IOException ioe = null;
		try {
		    this.contextTargets = getContextTargets(zm);
            waitIfDifferentDevice(zm);
			// The exchange is tried at most twice: a second attempt happens only when the
			// app-status handler reports, from the first response frame and the attempt index,
			// that the exchange should be repeated; otherwise the loop ends after one pass.
			for (int attempt = 0; attempt < 2; attempt++) {
			    // Bit 0 of the TX mask selects the write that also waits for an ACK; with the bit
			    // clear only the response frames are awaited.
			    if((zm.getTXMask() & 1) == 1){
			        //REQ_ACK Request
			        if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5297, 35, " serial.writeWithResponseAndACK", new Object[0]);
			        
			        this.serial.writeWithResponseAndACK(frame, rs, r2fListener, timeout);
			        
			    } else {
			        if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5303, 35, " serial.writeWithResponse", new Object[0]);
			        this.serial.writeWithResponse(frame, rs, r2fListener, timeout);
			    }
			    /** 
			     * process E_STATUS_APP_BUSY in the same place as checking for timeout
			     */
			    if(!this.appBusyHandler.handleResponse(rs[0], attempt)) {
			    	break;
			    }
			}			
			
            if(msgStatistics != null){
                msgStatistics.messageSent(zm);
            }

		} catch (IOException e) {
		    // The failure is kept rather than rethrown here so that any responses already received
		    // are still converted and counted, and the auto-route option is updated, before the
		    // exception leaves the method.
		    ioe = e;
            if(msgStatistics != null){
                msgStatistics.messageFailed(zm);
                if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5324, 35, e, "Timeout while waiting for %d messages.", new Object[] {Integer.valueOf(resp.length)});
            }
        } finally {
            // Cleared in finally so a failed send never leaves stale targets for the next message.
            this.contextTargets = null;
		}
		// Responses are copied slot by slot; a slot that stayed null leaves the caller's array
		// entry untouched, so callers must check each entry for null.
		for (int i = 0; i < rs.length; i++) {
			if (rs[i] != null) {
				resp[i] = rs[i].createMessage();
				if(msgStatistics != null && resp[i] != null){
					msgStatistics.messageReceived(resp[i]);
				}
			} else {
				if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5338, 35, "resp contains null at index %d", new Object[] {Integer.valueOf(i)});
			}
		}
		
        // auto route response
        checkChangeAutoRouteTxOption(zm, ioe);
        
		// Rethrown only after the auto-route update, so a NoACK failure still turns auto route off
		// for the targets.
		if(ioe != null) {
		    throw ioe;
		}
    }


    private void checkChangeAutoRouteTxOption(ZWaveMessage zm, IOException ioe){
        // Auto route is turned off only when the target did not acknowledge; success or any other
        // IOException turns it back on.
        boolean enable = !(ioe instanceof NoACKIOException);
        if (zm.isSinglecast()) {
            _enableAutoRoute(zm.getTarget().getNodeID(), enable);
        } else {
            // For multicast or broadcast messages every resolved target gets the same setting.
            ZWaveDev[] targets = ((ZWaveControllerImpl)zWaveController)._getTargets(zm, false);
            for (int i = 0, len = targets.length; i < len; i++) {
                _enableAutoRoute(targets[i].nodeId, enable);
            }
        }
    }

    private void checkChangeAutoRouteTxOption(int nodeId, IOException ioe){
        boolean enable = !(ioe instanceof NoACKIOException);
        _enableAutoRoute(nodeId, enable);
    }

}
