package com.zalnoren.mbs.impl.services.zwave;
import com.zalnoren.mbs.services.zwave.NoACKIOException;
import com.zalnoren.mbs.services.zwave.ResponseListener;
import com.zalnoren.mbs.services.zwave.ResponseToFollowListener;
import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import java.io.IOException;
import java.io.InputStream;

@LogSource
public class ZWaveCtrl implements ZWaveMessageStatistics {
	final static ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveCtrl.class);

	public interface MessageEventSender {
		void fireMessageEvent(final ZWaveMessage msg);
	}

	private final String comPort;

	ZWaveMessageStatistics msgStatistics;

	private boolean isPrimary,
					isInclusion,
					isSecondary,
					isRealPrimary;

	private int radioFrequency,
				radioFrequencyBandwidth;

	private ZWaveCtrlFirmwareUpdateMDHandler fwUpdateHandler;

    public int myNodeId;

	final ZWaveDev devices[] = new ZWaveDev[232];

	/**
	 * Holds SUC node ID in NW.
	 */
    int SUCNodeId = 0;
    /**
     * Indicates if the SUC is also a SIS.
     */
    private boolean isSUCSIS = false;
    /**
     * Indicates if this controller is a SUC.
     */
    private boolean isSUC = false;

    ZWaveController zWaveController = new ZWaveControllerImpl();

    final EventsSender sender;

    final Object generalLock = new Object();

    // 0 = normal, 1 = adding, 2 = removing, 18 = replacing, 40 = network maintenance
    volatile int ctrlState = 0;

    final Object replaceLock = new Object();

    boolean replacingStillProcessingLastReplacedDevice = false;

    private final Object removeLock = new Object();

    final Object addingLock = new Object();

    ZWaveDevice[] contextTargets;

    public ZWaveSerialAPI serialAPI;

    private class ZWaveControllerImpl implements ZWaveController, MessageEventSender {

        @Override
        public boolean isPrimary() {
            return isPrimary;
        }

        public boolean isInclusion() {
            return isInclusion;
        }

        public boolean isSIS() {
            return isSUC && isSUCSIS;
        }

        @Override
        public int getSUCNode() {
            return SUCNodeId;
        }

        @Override
		public boolean isSUCSIS() {
			return isSUCSIS;
		}

		@Override
		public boolean isSUC() {
			return isSUC;
		}

		@Override
		public String getComPort() {
			return comPort;
		}

		@Override
		public void post(final ZWaveMessage zp) throws IOException {
			// Resolved before the null check below, so a null zp fails here with a
			// NullPointerException rather than the IllegalArgumentException thrown under the lock.
			ZWaveDev targets[] = _getTargets(zp);

			// contextTargets is a shared field set without holding generalLock, so two threads
			// posting at once can overwrite each other's value; the finally block always clears
			// it.
			try{
				contextTargets = getContextTargets(zp);

				final ZWaveDevice dev = zp.getTarget();
				// Sleeping targets are checked first, because checkIfWUNMITooSoon runs outside the
				// lock and can throw before the message is counted as posted.
				if (dev != null && dev.isSleepingDevice()) {
					checkIfWUNMITooSoon(dev.getNodeID());
				}

				// Every non-sleeping target is marked as posted before the send. If the send then
				// fails, the same targets are marked with the failure.
				_messagePosted(targets);
				try {
					synchronized(generalLock) {
                        checkControllerState();
						if (zp == null)
							throw new IllegalArgumentException("Invalid value for zm or resp parameters");

						_post(zp);
					}
				} catch(IOException ioe) {
					_messageFailed(targets, ioe);
					throw ioe;
				}
			}finally{
				contextTargets = null;
			}
		}


		@Override
		public void sendWithResponse(ZWaveMessage zm, ZWaveMessage resp[], long timeout) throws IOException {
			sendWithResponse(zm, resp, null, timeout);
		}

		@Override
		/**
		 * Sends message to device and waits for response.
		 *
		 * @param zm The message to send.
		 * @param r2fListener Response to follow listener
		 * @param timeout The amount of time in milliseconds for which to wait
		 * for response.
		 * @throws IOException if some I/O exception occurs.
		 */
		public void sendWithResponseToFollow(ZWaveMessage zm, ResponseToFollowListener r2fListener, long timeout) throws IOException {
			sendWithResponse(zm, new ZWaveMessage[1], r2fListener, timeout);
		}


		private void sendWithResponse(ZWaveMessage zm, ZWaveMessage resp[], ResponseToFollowListener r2fListener, long timeout) throws IOException {
			// zm is dereferenced here, so the zm == null check under the lock can never trigger; a
			// null zm fails first with a NullPointerException.
			final ZWaveDevice dev = zm.getTarget();
			if (dev != null && dev.isSleepingDevice()) {
				checkIfWUNMITooSoon(dev.getNodeID());
			}

			final ZWaveDev targets[] = _getTargets(zm);
			_messagePosted(targets);

			try {
				synchronized(generalLock) {

					checkControllerState();
					if (zm == null || resp == null || resp.length <= 0)
						throw new IllegalArgumentException("Invalid value for zm or resp parameters");

					// The timeout is adjusted only after the arguments pass validation, so an
					// invalid call is rejected before any timeout clamping.
					timeout = validateTimeOut(timeout, zm);

					_sendWithResponse(zm, resp, r2fListener, timeout);
				}
			} catch(IOException ioe) {
				_messageFailed(targets, ioe);

				if (msgStatistics != null)
					msgStatistics.messageFailed(zm);
				throw ioe;
			}
		}

		/**
		 * Clamps the timeout to the range 5000 to 120000 ms, then adds 10000 ms for FLiRS targets.
		 * For example, 2000 becomes 5000, 300000 becomes 120000, and 300000 sent to a FLiRS target
		 * becomes 130000.
		 */
		private long validateTimeOut(long timeout, ZWaveMessage zm) {
			if(timeout < 5000) {
                timeout = 5000;
            }

			// ignore too big timeouts

			if (timeout > 120000) {
                timeout = 120000;
            }

			// extra time for FLiRS targets
			if ((zm.getTarget()!=null) && zm.getTarget().isFliRS())
                timeout += 10000;

			return timeout;
		}

		/**
		 * Sets the send context.
		 */
		public void setSendContext(Object context) {
			_setSendContext(context);
		}

		/**
		 * Returns Z-Wave controller radio frequency value.
		 * @return Frequency value
		 */
		public int getRadioFrequency() {
            return radioFrequency;
		}

		/**
		 * Returns Z-Wave controller radio frequency bandwidth.
		 * @return Bandwidth value
		 */
		public int getRadioFrequencyBandwidth() {
            return radioFrequencyBandwidth;
		}

		/**
		 * Posts singlecast message to a sleeping device asynchronously, without blocking.
		 *
		 * @param zm The message to send.
		 * @param rl The listener that will be notified when operation is
		 * completed. Depending if exception occurred or not the exception
		 * argument will be null or will contain exception.
		 */
		public void post(final ZWaveMessage zm, final ResponseListener rl) {

			// Only the scheduling happens under generalLock. The worker thread calls post(zm),
			// which takes the lock again later, so the caller is never blocked by the send itself.
			synchronized(generalLock) {
				try{
					final ZWaveDevice d = zm.getTarget();

					contextTargets = getContextTargets(zm);


					// Only singlecast messages to a known sleeping device are accepted. Everything
					// else is rejected with IllegalArgumentException.
					if (zm.isSinglecast() && d != null && d.isSleepingDevice()) {

						Runnable run = new Runnable() {
							@Override
							public void run() {
								try {
									checkIfWUNMITooSoon(d.getNodeID());
									post(zm);
									rl.messageDelivered(zm, null, null);
								} catch (NoACKIOException naioe) {
									// If no ZWaveDev exists for this node id, dev is null and the
									// next line throws inside the worker thread.
									ZWaveDev dev = getDeviceImplById(d.getNodeID());
									dev.addDelayedMessage(zm, null, rl);
								} catch (IOException ioe) {
									rl.messageDelivered(zm, null, ioe);
								}
							}
						};

						Activator.threads.execute(run, "[Z-Wave] Initial Delayed POST thread");
					} else {
						throw new IllegalArgumentException("The message you are trying to post is invalid");
					}
				}
				finally{
					contextTargets = null;
				}
			}
		}

		public void sendWithResponse(ZWaveMessage zm, ZWaveMessage[] resp,
				ResponseListener rl) {
			synchronized(generalLock) {
				final ZWaveDevice d = zm.getTarget();
				// resp must hold at least one slot, and the target must be a single sleeping
				// device. These are the same rules as the asynchronous post.
				if (resp.length <= 0 || !zm.isSinglecast() || (d == null || !d.isSleepingDevice())) {
					throw new IllegalArgumentException("The message you are trying to post is invalid");
				}

				Runnable run = new Runnable() {
					@Override
					public void run() {
						try {
							checkIfWUNMITooSoon(d.getNodeID());
							// A fixed 7000 ms timeout is passed, which validateTimeOut keeps as it
							// is unless the target is FLiRS.
							sendWithResponse(zm, resp, 7000);
							rl.messageDelivered(zm, resp, null);
						} catch (NoACKIOException naioe) {
							ZWaveDev dev = getDeviceImplById(d.getNodeID());
							dev.addDelayedMessage(zm, resp, rl);
						} catch (IOException ioe) {
							rl.messageDelivered(zm, resp, ioe);
						}
					}
				};
				Activator.threads.execute(run, "[Z-Wave] Initial Delayed SEND thread");
			}
		}

		public void cancelMessage(ZWaveMessage zm) {
			// Assumes zm has a target; a multicast message with no target fails here with a
			// NullPointerException.
			ZWaveDev dev = getDeviceImplById(zm.getTarget().getNodeID());
			if (dev != null) {
                dev.removeDelayedMessage(zm);
            }
		}

        @Override
		public void removeAssociation(ZWaveDevice source, int groupId, ZWaveDevice target,
				boolean secure) throws IOException {
			synchronized(generalLock) {
				checkControllerState();
				_removeAssociation(source, groupId, target, secure);
			}
		}
        @Override
		public void removeAssociation(ZWaveDevice source, int groupId, int target,
				boolean secure) throws IOException {
			synchronized(generalLock) {
				checkControllerState();
				_removeAssociation(source, groupId, target, secure);
			}
		}

        @Override
		public void removeAssociation(ZWaveDevice source, int srcEndpoint, int groupId, ZWaveDevice target,
				int tgtEndpoint, boolean secure) throws IOException {
			synchronized(generalLock) {
				checkControllerState();
				_removeAssociation(source, srcEndpoint, groupId, target, tgtEndpoint, secure);
			}
		}

		public int[] listAssociations(ZWaveDevice source, int groupId,
				boolean secure) throws IOException {
			synchronized(generalLock) {
				checkControllerState();
				return _listAssociations(source, groupId, secure);
			}
		}

		public int[][] listAssociations(ZWaveDevice source, int endpoint, int groupId, boolean secure) throws IOException {
			synchronized(generalLock) {
				checkControllerState();
				return _listAssociations(source, endpoint, groupId, secure);
			}
		}

        @Override
		public void resetController() throws IOException {
            // The state is checked before the cancels. This way an add or remove that is in
            // progress is woken up before the reset takes generalLock.
            checkControllerState();
             /* add/remove might be running - cancel them
              * before resetting
              */
			cancelAddNode();
			cancelRemoveNode();
			synchronized(generalLock) {
				_resetController();
			}
		}

        @Override
		public void cancelAddNode() {
			synchronized(addingLock) {
				// notifyAll is sent only while ctrlState is 1 (adding). In any other state the
				// cancel does nothing.
				if (ctrlState == 1) {
					addingLock.notifyAll();
				}
			}
		}

        @Override
		public void cancelRemoveNode() {
			synchronized(removeLock) {
				// notifyAll is sent only while ctrlState is 2 (removing).
				if (ctrlState == 2) {
					removeLock.notifyAll();
				}
			}
		}

        @Override
		public void cancelReplaceNode() {

			synchronized(replaceLock) {
				// notifyAll is sent only while ctrlState is 18 (replacing).
				if (ctrlState == 18) {
					replaceLock.notifyAll();
				}
			}
		}

        @Override
		public void replaceFailedNode(long time, int nodeId,
				boolean forceSleepingReplace) throws Exception {
            // The flag is read once without a lock, so a replace that starts right after this read
            // is not blocked here.
            final boolean localStillProcessingLastReplacedDevice = replacingStillProcessingLastReplacedDevice;
            if (localStillProcessingLastReplacedDevice) {
                throw new IOException("The controller is still processing the last replaced node");
            }

            synchronized (generalLock) {
                checkControllerState();
                _replaceNode(time, nodeId, forceSleepingReplace);
			}
		}

        @Override
		public void removeFailedNode(int nodeId) throws IOException {
			synchronized(generalLock) {
				checkControllerState();
				_removeFailedNode(nodeId, null);
			}
		}

        @Override
		public ZWaveDevice getDevice(int nodeId) {
            // nodeId must be in the range 0 to 231, otherwise this throws
            // ArrayIndexOutOfBoundsException. A slot with no device returns null.
            ZWaveDev zwDev = devices[nodeId];
            return zwDev != null? zwDev.getZWaveDevice(): null;
		}

		private ZWaveDev[] _getTargets(ZWaveMessage zp) {
			return _getTargets(zp, true);
		}

		private ZWaveDev[] _getTargets(ZWaveMessage zp, boolean ignoreSleeping) {
			// A singlecast message uses its single target. For multicast, targets may be null, and
			// this returns an empty array.
			ZWaveDevice targets[] = zp.isSinglecast() ? new ZWaveDevice[] { zp.getTarget() }
											: zp.getTargets();
			ZWaveDev temp[];
	        // The result is aligned by index with targets. Skipped sleeping devices and unknown
	        // devices stay null, so callers must skip null entries.
	        if (targets != null)
            {
            	temp = new ZWaveDev[targets.length];

            	for(int i = 0; i < targets.length; i++) {

            		if (targets[i].isSleepingDevice() && ignoreSleeping) {
            			continue;
            		}

            		// A linear scan of all 232 slots is done for each target, matching on device
            		// equality rather than on node id.
            		for(int j = 0; j < devices.length; j++) {
            			if (devices[j] == null){
            				continue;
            			}

            			if (devices[j].getZWaveDevice().equals(targets[i])) {
            				temp[i] = devices[j];
            			}
            		}
            	}
            }
            else
                temp = new ZWaveDev[0];
	        return temp;
		}

		/**
		 * Marks each known target as having a posted message.
		 */
		private void _messagePosted(ZWaveDev targets[]) {
			for(int i = 0; i < targets.length; i++) {
				if (targets[i] != null){
					targets[i].messagePosted();
				}
			}
		}

		private void _messageFailed(ZWaveDev targets[], Throwable t) {
			for(int i = 0; i < targets.length; i++) {
				if (targets[i] != null){
					targets[i].saveFailure(t);
				}
			}
		}


        @Override
        public byte[] getRoutingInfo(int nodeId, boolean removeBadRoutesOpt,
                                     boolean removeNonrepsOpt, int speedVal) throws IOException {
            checkControllerState();
            return _getRoutingInfo(nodeId, removeBadRoutesOpt, removeNonrepsOpt, speedVal);
        }

        @Override
		public boolean removeNode(int nodeId, boolean secondRemoveAttempt) throws IOException {
			synchronized(generalLock) {
				checkControllerState();
				return _removeNode(nodeId, secondRemoveAttempt, null);
			}
		}

        /**
         * Sets SUC in the NW.
         *
         * @param nodeId the node to become SUC
         * @param isSIS whether the SUC should also be a SIS
         * @throws IOException if other devices are present in the network or the operation fails
         */
        @Override
        public void setSUCNode(int nodeId, boolean isSIS) throws IOException {
            synchronized (generalLock) {
                int devCount = 0;
                // Counting stops at 2, because only "exactly one device", meaning the controller
                // itself, matters.
                for (int i = 0; i < devices.length && devCount < 2; i++) {
                    if (devices[i] != null) devCount++;
                }
                if (devCount != 1) {
                    throw new IOException("Operation is available only if there are no devices present in network!");
                }
                checkControllerState();
                _setSUCNode(nodeId, isSIS);
                // Event 9 signals a role change, the same event that getRole fires when the role
                // changes.
                sender.fireEvent(9, ZWaveCtrl.this, zWaveController.getDevice(myNodeId));
            }
        }

		public void setLearnMode(int mode, int seconds) throws IOException {
            checkControllerState();
			synchronized(generalLock) {
				_setLearnMode(mode, seconds);
			}
		}

        @Override
		public void sendNodeInfoFrame() throws IOException {
	        checkControllerState();
			synchronized(generalLock) {
				_sendNIF();
			}
		}

        @Override
		public void setApplicationNodeInfo(int genericDeviceClass, int specificDeviceClass, int cmdClasses[], int cntClasses[]) throws IOException {
	        checkControllerState();

			synchronized(generalLock) {
				_setApplicationNodeInfo(genericDeviceClass, specificDeviceClass, cmdClasses, cntClasses, null, null);
			}
		}

        /**
         * Intentionally does nothing; the command class list is ignored.
         */
        public void setApplicationNodeInfo(int[] cmdClasses) throws IOException {
            // no-op
        }

        @Override
		public void startNetworkMaintenance() throws IOException {
			synchronized(generalLock) {
				checkControllerState();
				_startNetworkMaintenance();
			}
		}

        private void checkControllerState() throws IOException {
            // check if controller performs network maintenance
            if (ctrlState == 40) {
                throw new IOException("Network maintainace in progress all other operations are disabled");
            }
        }

		public void updateDeviceInfo(int deviceId) throws IOException {

			checkControllerState();
			// only in normal state
			if (ctrlState == 0) {

				ZWaveDev dev = getDeviceImplById(deviceId);
				// The controller's own node is never re-initialised.
				if (dev != null && dev.nodeId != myNodeId) {
					try {
						// Events 2061 and 2062 bracket the update. The finally block makes sure
						// 2062 is fired even if updateInfo throws.
						sender.fireEvent(2061, ZWaveCtrl.this, dev);
						dev.updateInfo(dev.basicType, dev.genericClass, dev.specificClass, 
								dev.nifClasses != null ? dev.nifClasses : dev.classes, 
								dev.controlled);
					} finally {
						sender.fireEvent(2062, ZWaveCtrl.this, dev);
					}
				} else {
					if (logger.enabled){
						logger.trace_debug_new("ZWaveCtrl.java", 6799, 209, "Trying to force device re-init for missing devId or controller: %d", new Object[]{deviceId});
					}
				}
			} else {
				if (logger.enabled){
					logger.trace_debug_new("ZWaveCtrl.java", 6802, 209, "Won't update device: %d, controller is in state: %d", new Object[]{deviceId, ctrlState});
				}
				throw new IOException("Controller not in state NORMAL. Won't force device update for node: " + deviceId);
			}
		}

		/**
		 * Performs firmware update for specified device.
		 *
		 * @param deviceId
		 * @param manufacturerId
		 * @param firmwareId
		 * @param fwStream
		 * @throws Exception if the update cannot be started
		 */
        @Override
		public void firmwareUpdate(int deviceId, int manufacturerId, int firmwareId, final InputStream fwStream) throws Exception {
			// A local copy is used so the null check and the error message see the same handler.
			// Only one firmware update can run at a time.
			ZWaveCtrlFirmwareUpdateMDHandler localVarFwUpdater = fwUpdateHandler;
			if (localVarFwUpdater == null) {
                try {
                    _firmwareUpdate(deviceId, manufacturerId, firmwareId, fwStream, new FirmwareUpdateListenerImpl(ZWaveCtrl.this, deviceId));
                } catch (Exception e) {
                    // Clears the handler on failure so that a later firmwareUpdate call is not
                    // refused as "in progress".
                    fwUpdateHandler = null;
                    throw e;
                }
			} else {
                throw new IllegalStateException("FirmwareUpdate in progress for device with nodeId: " + localVarFwUpdater.getNodeId());
            }
		}

        @Override
		public void cancelFirmwareUpdate(int deviceId) throws Exception {
			ZWaveCtrlFirmwareUpdateMDHandler fwu = fwUpdateHandler;
			// Cancels only when the running update belongs to deviceId; otherwise the call does
			// nothing.
			if (fwu != null && fwu.getNodeId() == deviceId) {
				fwu.cancelFirmwareUpdate();
				fwUpdateHandler = null;
			}
		}

        @Override
		public boolean isSecondary() {
			return isSecondary;
		}

        @Override
		public boolean isRealPrimary() {
			return isRealPrimary;
		}

		/**
		 * Refreshes SUC node ID and controller capabilities and returns the
		 * controller role; fires a role change event if the role changed.
		 */
        @Override
		public int getRole() {
			// The old role is computed before the SUC id and capabilities are refreshed, so that a
			// change can be detected.
			int oldRole = calcRole();
			synchronized(generalLock) {
				try {
					// Failures here are only logged, and SUCNodeId keeps its previous value.
					SUCNodeId = serialAPI.zwaveGetSucNodeId();
				} catch (Exception ex) {
					if (logger.enabled)
						logger.trace_debug_new("ZWaveCtrl.java", 6864, 176, ex, "CmdZWaveGetSucNodeId called: %d", new Object[]{SUCNodeId});
				}

				try {
					getControllerCapabilities();
				} catch (Exception ex) {
					if (logger.enabled)
						logger.trace_debug_new("ZWaveCtrl.java", 6869, 176, ex, "Capabilities update.", new Object[0]);
				}
			}

			int newRole = calcRole();
			if (oldRole != newRole) {
				if (logger.enabled)
					logger.trace_debug_new("ZWaveCtrl.java", 6876, 176, "New Ctrl Role: %d", new Object[]{newRole});
	        	sender.fireEvent(9, ZWaveCtrl.this, zWaveController.getDevice(myNodeId));
			}
			return newRole;
		}
    }

}
