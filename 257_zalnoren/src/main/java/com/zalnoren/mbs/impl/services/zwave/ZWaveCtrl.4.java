package com.zalnoren.mbs.impl.services.zwave;
import com.zalnoren.mbs.impl.services.zwave.serialapi.InitData;
import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import java.io.IOException;

@LogSource
public class ZWaveCtrl implements ZWaveMessageStatistics {
	static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveCtrl.class);

	ZWave301Serial serial;

	// on other network flag
	public boolean onOtherNetwork;

	// Z-Wave controller library type
	public byte zWaveLibraryType;

	// Z-Wave controller node Id (the index of the virtual host device)
	public int myNodeId;

	/**
	 * List of registered Z-Wave devices mapped to their node identifier.
	 */
	final ZWaveDev[] devices = new ZWaveDev[232];

	// cached controllers SUC NodeId
	int SUCNodeId = 0;
	private boolean isSUC = false;

	// own interface implementation
	ZWaveController zWaveController = new ZWaveControllerImpl();

	// keeps the initialization loop running
	private volatile boolean active = false;

	// controls listeners and EventAdministrator delivery
	final EventsSender sender;

	// forces a network update on the next cycle of the initialization loop
	public boolean forceNetworkUpdate = false;

	final Object generalLock = new Object();

	// driver learn mode state
	private volatile int learnModeState = 0;

	volatile int ctrlState = 0;

	private int cleanupAllDelayedMessagesInterval = 300;

	public volatile int secureInclusionLastCommand = 0;

	// security wrapped controller
	private ZWaveController wrappedZWaveController;

	private boolean ownSecureInclusionSupportedGetInvoked = false;

	public ZWaveSerialAPI serialAPI;

	private InitData initData;

	private final ZWaveCtrlAppNIF appNIFNonSecured;

	private final ZWaveCtrlAppNIF appNIFSecured;

	private ZWaveCtrlAppNIF appNIFCurrent;

	private final Object initLock = new Object();

	public final NetworkMaintainer netMaintainer;

	public TimeCheck ownInclusionSecurityTimerCheck;

	/**
	 * Initialization
	 */
	private class InitializationRunnable extends ManagedRunnable {
		private InitializationRunnable() {
			super();
		}

		@Override
		public void execute() {
			int methodId = 141;
			synchronized (initLock) {
				if (!cancelled) {
					active = true;
					secondStageStartUp();
					ZWaveDev ctrlDev = devices[myNodeId];
					if (ctrlDev != null) {
						ctrlDev.storeDeviceInfo();
					}
					int seconds = 120;
					// force node update after 10 event cycles
					int deviceUpdateIterrations = 0;
					// Each outer pass sleeps one second per tick for 120 ticks, so a full network
					// pass runs about every two minutes unless forceNetworkUpdate cuts the wait
					// short by zeroing the counter.
					while (active) {
						if (cancelled) {
							logger.trace_error_new("ZWaveCtrl.java", 1440, methodId, new Exception("dump"), "Will stop waiting for forceNetworkUpdate - the Z-Wave Device initialization thread is stopped!", new Object[0]);
							break;
						}
						if (seconds > 0) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException iex) {
								// nothing
							}
							seconds--;
							if (forceNetworkUpdate) {
								seconds = 0;
							}
							// Called once per second, so with the 300 countdown the delayed
							// messages of all devices are cleaned about every five minutes.
							cleanupAllDelayedMessages();
							continue;
						} else {
							seconds = 120;
						}
						// The network is re-read only when InitData was handed in or an update was
						// forced; otherwise a non-SUC controller with a known SUC asks that SUC
						// for a network update instead.
						if ((initData != null) || (forceNetworkUpdate)) {
							try {
								sender.delay();
								if (logger.enabled) {
									logger.trace_debug_new("ZWaveCtrl.java", 1469, methodId, " before process version frame in while forceNetUp= %b", new Object[] { Boolean.valueOf(forceNetworkUpdate) });
								}
								if ((ownInclusionSecurityTimerCheck == null) || (ownInclusionSecurityTimerCheck != null && ownInclusionSecurityTimerCheck.passed())) {
									processInitData(initData);
								}
								// A controller with no paired devices and no known SUC makes
								// itself the SUC.
								if (!_hasPairedDevices() && SUCNodeId <= 0) {
									synchronized (generalLock) {
										_setSUCNode(myNodeId, true);
									}
								}
							} catch (Throwable t) {
								logger.trace_error_new("ZWaveCtrl.java", 1483, methodId, t, " problem with process init data", new Object[0]);
							} finally {
								sender.go();
								if (logger.enabled) {
									logger.trace_debug_new("ZWaveCtrl.java", 1486, methodId, "Send message that Ctrl_Info_Change", new Object[0]);
								}
								sender.fireEvent(9, ZWaveCtrl.this, zWaveController.getDevice(myNodeId));
							}
							initData = null;
						} else {
							if (!isSUC && SUCNodeId > 0) {
								try {
									int requestUpdateCallback = serialAPI.zwaveRequestNetworkUpdate();
									if ((requestUpdateCallback != -1)) {
										if (requestUpdateCallback == 0x0) {
											logger.trace_info_new("ZWaveCtrl.java", 1501, methodId, "Successful Request Network Update", new Object[0]);
										} else {
											logger.trace_warning_new("ZWaveCtrl.java", 1520, methodId, "Network update from SUC/SIS was unsuccessfull. This may leave as with outdated network information.", new Object[0]);
										}
									} else {
										logger.trace_warning_new("ZWaveCtrl.java", 1523, methodId, " Network update from SUC/SIS NOT started but we are not the SUC/SIS.!", new Object[0]);
									}
								} catch (IOException ioe) {
									logger.trace_warning_new("ZWaveCtrl.java", 1526, methodId, ioe, "Z-Wave network error while updating the network info.", new Object[0]);
								}
							}
						}
						// Only one node is checked per pass, and only every eleventh pass, so
						// interview completion walks the network slowly, about one node every 22
						// minutes at the 120-second cycle.
						if (deviceUpdateIterrations >= 10) {
							completeInterviewIfNeeded();
							deviceUpdateIterrations = 0;
						} else {
							deviceUpdateIterrations++;
						}
						// Cleared at the end of every pass, so a request raised during a pass is
						// consumed by that pass.
						forceNetworkUpdate = false;
					}
				} else {
					logger.trace_error_new("ZWaveCtrl.java", 1551, methodId, new Exception("dump"), "Will not perform initialization since the Initialization Thread is cancelled!", new Object[0]);
				}
			}
		}

		/**
		 * Runs once at start; while an own secure inclusion check is still pending it waits, then
		 * recurses until the check has passed or was dropped.
		 */
		void secondStageStartUp() {
			int methodId = 143;
			try {
				sender.delay();
				if (logger.enabled) {
					logger.trace_debug_new("ZWaveCtrl.java", 1561, methodId, " before first process version frame", new Object[0]);
				}
				if ((ownInclusionSecurityTimerCheck != null) && !ownInclusionSecurityTimerCheck.passed()) {
					// wait for the own inclusion security check to complete
					while (ownInclusionSecurityTimerCheck != null && !ownInclusionSecurityTimerCheck.passed()) {
						Util.waitFor(100, 10);
					}
					if (ownInclusionSecurityTimerCheck != null && ownInclusionSecurityTimerCheck.passed()) {
						ownInclusionSecurityTimerCheck = null;
						setSecureInclusionStatus(-2);
						secureInclusionLastCommand = 0;
					} else {
						int count = 0;
						// Waits up to 1000 rounds for the secure inclusion supported get to arrive
						// before trying again.
						while ((ownInclusionSecurityTimerCheck == null) && !ownSecureInclusionSupportedGetInvoked && count < 1000) {
							count++;
							Util.waitFor(100, 10);
						}
					}
					ownSecureInclusionSupportedGetInvoked = false; 
					secondStageStartUp();
				} else {
					sender.setProcessingInit(true);
					processInitData(initData);
					if (onOtherNetwork) {
						// adjusting the App NIF according to the security inclusion status
						appNIFCurrent = (getSecureInclusionStatus() == 0) ? appNIFCurrent = appNIFSecured : appNIFNonSecured;
						if (logger.enabled) {
							logger.trace_debug_new("ZWaveCtrl.java", 1569, methodId, "Setting App NIF according to the security inclusion status: %d , NIF: %s ", new Object[] { Integer.valueOf(getSecureInclusionStatus()), appNIFCurrent });
						}
						_setDefaultApplicationNodeInfo();
					}
					sender.setProcessingInit(false);
					if (!_hasPairedDevices() && SUCNodeId <= 0) {
						synchronized (generalLock) {
							_setSUCNode(myNodeId, true);
						}
					}
				}
			} catch (Throwable t) {
				logger.trace_error_new("ZWaveCtrl.java", 1600, methodId, t, " problem with process version frame", new Object[0]);
			} finally {
				// Whatever happened, init data is dropped and the network maintainer and event
				// sender are released, otherwise they would stay blocked.
				if (initData != null) {
					initData = null;
				}
				// let the network maintainer continue
				netMaintainer.canContinue = true;
				sender.setProcessingInit(false);
				sender.go();
			}
		}

		private void processInitData(InitData id) {
			int methodId = 142;
			processInitData(id, 1);
		}

		/**
		 * Fetches InitData when none is given; on an I/O error it recycles the serial port and
		 * retries, giving up and stopping the driver after 10 retries or on cancellation.
		 */
		private void processInitData(InitData id, int retryCount) {
			int methodId = 142;
			if (id == null) {
				try {
					id = serialAPI.getInitData();
				} catch (IOException ioe) {
					if (retryCount <= 10 && !cancelled) {
						logger.trace_warning_new("ZWaveCtrl.java", 1661, methodId, ioe, "Unable to get InitData from controller. This means the controller is acting strange recycling UART connection attempt: %d", new Object[] { Integer.valueOf(retryCount) });
						try {
							serial.recycleComPort();
							retryCount++;
							processInitData(null, retryCount);
						} catch (IOException e) {
							logger.trace_error_new("ZWaveCtrl.java", 1667, methodId, e, "COM port reopen failed!", new Object[0]);
							internalStop();
						}
					} else {
						if (cancelled) {
							logger.trace_error_new("ZWaveCtrl.java", 1656, methodId, new Exception("dump"), "Will not continue trying to initialize the controller data! The Z-Wave device initialization thread is cancelled!", new Object[0]);
						}
						logger.trace_error_new("ZWaveCtrl.java", 1658, methodId, ioe, "Unable to get InitData from controller. This means the controller is acting strange so the driver will disable it self.", new Object[0]);
						internalStop();
					}
					// reset flag
					if (learnModeState == 6) {
						learnModeState = 0;
						if (logger.enabled) {
							logger.trace_debug_new("ZWaveCtrl.java", 1675, methodId, "inexception:learnModeState = 0; was = %d", new Object[] { Integer.valueOf(learnModeState) });
						}
					}
					return;
				}
			}
			int x = 1;
			int emptyCounter = 0;
			// parse bitmap
			if ((id.frame[2] == 29)) {
				for (int i = 3; i < 32; i++) {
					if (cancelled) {
						logger.trace_error_new("ZWaveCtrl.java", 1697, methodId, new Exception("dump"), "Devices initialization in the Z-Wave network will be stopped - the Z-Wave Initialization Thread is stopped!", new Object[0]) ;
						break;
					}
					// j walks 1, 2, 4 .. 128, the eight bits of one byte; x advances once per bit
					// whether set or not.
					for (int j = 1; j <= 255; j <<= 1) {
						if (cancelled) {
							logger.trace_error_new("ZWaveCtrl.java", 1783, methodId, new Exception("dump"), "Devices initialization in the Z-Wave network will be stopped - the Z-Wave Initialization Thread is stopped!", new Object[0]) ;
							break;
						}
						if (((((id.frame[i]) & j)) == j)) {
							ZWaveDev dev = null;
							// The controller's own node is read only once, so a later pass never
							// replaces or drops its entry.
							if (x == myNodeId) {
								if (devices[x] == null) {
									dev = getNodeProtocolInfo(x);
								}
							} else {
								dev = getNodeProtocolInfo(x);
							}
							if (dev != null) {
								boolean isDeviceAdded = false;
								synchronized (devices) {
									if (devices[x] != null) {
										// A changed node is first reported as removed, then as
										// added, so listeners see the old and new versions
										// separately.
										if (!dev.equals(devices[x])) {
											if (myNodeId != dev.nodeId) {
												logger.trace_info_new("ZWaveCtrl.java", 1721, methodId, "node with id %d has changed from last update! OLD=\n %s \n NEW=\n %s", new Object[] { Integer.valueOf(x), devices[x], dev });
												sender.fireEvent(2, ZWaveCtrl.this, devices[x]);
												devices[x] = dev;
												isDeviceAdded = true;
											}
										}
									} else {
										logger.trace_info_new("ZWaveCtrl.java", 1735, methodId, "node with id %d registered.", new Object[] { Integer.valueOf(x) });
										devices[x] = dev;
										isDeviceAdded = true;
									}
								}
								if (isDeviceAdded) {
									sender.fireEvent(1, ZWaveCtrl.this, dev);
									try {
										dev.getCommandClassInfo();
									} catch (Throwable t) {
										logger.trace_error_new("ZWaveCtrl.java", 1757, methodId, t, "Error while processing command class info", new Object[0]);
									}
								}
								try {
									// Pause after each node query so the controller is not flooded
									// with protocol info requests.
									Thread.sleep(200L);
								} catch (InterruptedException iex) {
									// nothing
								}
							}
						} else {
							// A cleared bit removes a node still held; x is checked against 232
							// because the last bit maps to node 232, which is outside the array.
							if (x < 232 && devices[x] != null) {
								logger.trace_info_new("ZWaveCtrl.java", 1770, methodId, "node with id %d unregistered.", new Object[] { Integer.valueOf(x) });
								sender.fireEvent(2, ZWaveCtrl.this, devices[x]);
								devices[x].infoStorage.cleanStoredData();
								devices[x] = null;
							}
							emptyCounter++;
						}
						x++;
					}
				}
			} else {
				if (logger.enabled) {
					logger.trace_debug_new("ZWaveCtrl.java", 1789, methodId, "frame[2] != DEVICE_BITMASK_LENGHT %d expected %d found", new Object[] { Integer.valueOf(29), (Integer.valueOf((0xFF & id.frame[2])))  });
				}
			}
			if (learnModeState == 6) {
				if (logger.enabled) {
					logger.trace_debug_new("ZWaveCtrl.java", 1794, methodId, "methodleave:learnModeState = 0; was = %d ", new Object[] { Integer.valueOf(learnModeState) });
				}
				learnModeState = 0;
			}
			// All 232 bits cleared means the controller reports no nodes, not even itself.
			if (emptyCounter >= 232) {
				logger.trace_error_new("ZWaveCtrl.java", 1800, methodId, "!!!EMPTY DEVICE LIST!!!", new Object[0]);
				sender.fireEvent(12, ZWaveCtrl.this, new Object());
			}
			if (logger.enabled) {
				logger.trace_debug_new("ZWaveCtrl.java", 1805, methodId, "Will fire init end event", new Object[0]);
			}
			sender.fireEvent(10, ZWaveCtrl.this, new Object());
		}

	}

	private int nextNodeForInterviewCheck = 1;

	protected volatile boolean hasSchemeGetBeenReceived = false;

	/**
	 * Skips empty slots, wrapping from 231 back to 1; after two wraps it stops, so an empty table
	 * ends on a null slot.
	 */
	private void caclulateNextDeviceForInterviewCheck() {
		int methodId = 47;
		int loopCount = 0;
		while (devices[nextNodeForInterviewCheck] == null && loopCount < 2) {
			nextNodeForInterviewCheck++;
			if (nextNodeForInterviewCheck >= 232) {
				nextNodeForInterviewCheck = 1;
				loopCount++;
			}
		}
	}

	private void completeInterviewIfNeeded() {
		int methodId = 59;
		caclulateNextDeviceForInterviewCheck();
		int i = nextNodeForInterviewCheck;
		ZWaveDev dev = devices[i];
		nextNodeForInterviewCheck++;
		// Own node, sleeping nodes and a busy controller are skipped; a node whose failed state
		// cannot be read counts as failed.
		if ((dev != null) && (dev.nodeId != myNodeId) && !dev.isSleepingDevice && (ctrlState == 0)) {
			boolean isFailed;
			try {
				isFailed = _isFailedNode(dev.nodeId);
			} catch (IOException ioe) {
				isFailed = true;
			}
			if (!isFailed) {
				try {
					// Events 2061 and 2062 bracket the info update and the closing event is sent
					// even if the update throws.
					sender.fireEvent(2061, this, dev);
					dev.updateInfo(dev.basicType, dev.genericClass, dev.specificClass, (dev.nifClasses != null) ? dev.nifClasses : dev.classes, dev.controlled);
				} finally {
					sender.fireEvent(2062, this, dev);
				}
			}
		}
	}

	private void cleanupAllDelayedMessages() {
		int methodId = 54;
		if (cleanupAllDelayedMessagesInterval == 0) {
			if (logger.enabled) {
				logger.trace_debug_new("ZWaveCtrl.java", 1868, methodId, "Initiate cleanup for delayed message for all devices." , new Object[0]);
			}
			synchronized (devices) {
				for (int i = 0; i < devices.length; i++) {
					if (devices[i] != null) {
						devices[i].cleanupDelayedMessages();
					}
				}
			}
			cleanupAllDelayedMessagesInterval = 300;
		}
		cleanupAllDelayedMessagesInterval--;
	}

	public ZWaveController getWrappedZWaveController() {
		int methodId = 82;
		// The security wrapper is built on first use and reused afterwards.
		if (wrappedZWaveController == null) {
			wrappedZWaveController = Activator.securityWrap(ZWaveController.class, zWaveController);
		}
		return wrappedZWaveController;
	}

	public ZWaveController getZWaveControllerEx() {
		int methodId = 83;
		return zWaveController;
	}

	/**
	 * Add command payload to outgoing frame. Format of the Ctrl_ZW_SendData
	 * frame:
	 * 
	 * Header length: 2, SOF. | length:1, | Type nRequest:1, | CMD
	 * Ctrl_ZW_SendData:1, | CallbackID:1, | NodeID:1, | PayloadLen:1, | TXMask:1
	 * (+ TXoptions+TXoptLength): Payload from ADD_PAYLOAD: CmdClass:1, CmdId:1, param_1:1 .. param_len-1:1 | checksun:1.
	 * 
	 * @param msg
	 *            - the message Z-Wave message
	 * @param frame
	 *            - the frame.
	 */
	private void addMessagePayloadToFrame(ZWaveMessage msg, ZWaveDataFrame frame) {
		int methodId = 45;
		byte[] data = msg.getParameters();
		// Payload length counts command class and command id plus parameters, e.g. 3 parameters
		// give 5.
		frame.addPayload((data != null ? 2 + data.length : 2));
		frame.addPayload(msg.getCmdClass());
		frame.addPayload(msg.getCmdId());
		if (data != null) {
			frame.addPayload(data);
		}
		frame.addPayload(msg.getTXMask());
	}

	ZWaveDataFrame createZWaveDataFrame(ZWaveMessage msg) throws IOException {
		int methodId = 64;
		ZWaveDataFrame frame = null;
		// check message mode - singlecast, multicast or broadcast
		if (msg.isSinglecast()) {
			frame = createSinglecastFrameFormMessage(msg);
		} else if (msg.isMulticast()) {
			frame = createMulticastFrameFromMessage(msg);
		} else if (msg.isBroadcast()) {
			frame = createBroadcastFrameFromMessage(msg);
		} else {
			if (logger.enabled) {
				logger.trace_debug_new("ZWaveCtrl.java", 1929, methodId, "Do not know how to send message: %s", new Object[] { msg });
			}
			throw new IOException("unsupported message type");
		}
		return frame;
	}

	private ZWaveDataFrame createBroadcastFrameFromMessage(ZWaveMessage msg) {
		int methodId = 60;
		ZWaveDataFrame frame;
		// Library type 7 uses a different function id, 169, that also carries this controller's
		// node id as source before the destination.
		if (zWaveLibraryType == 7) {
			frame = ZWaveDataFrame.getFrame();
			frame.init(ZWaveCtrl.this, 169);
			frame.addPayload(getZWaveControllerEx().getNodeId());
		} else {
			frame = ZWaveDataFrame.getFrame();
			frame.init(ZWaveCtrl.this, 19);
		}
		// broadcast node id
		frame.addPayload(255);
		addMessagePayloadToFrame(msg, frame);
		// Transmit options appended after the payload and TX mask.
		frame.addPayload(3);
		return frame;
	}

}
