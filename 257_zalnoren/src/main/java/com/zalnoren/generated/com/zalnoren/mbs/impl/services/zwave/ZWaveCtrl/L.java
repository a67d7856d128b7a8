/*
 * Gives every listed name a distinct int index. The first chain sits on L and later chains sit on
 * inner classes, with each constant defined as its predecessor plus one. The top-level chain
 * starts at ZWaveCtrl = 0, puts underscore-prefixed names ahead of the rest and ends at wunmiSent
 * = 127. Each inner class seeds its first constant from the last constant of the class just above
 * it, so the whole type covers 0 to 214 with no gaps or repeats. Nothing is computed at run time;
 * the classes only hold constants.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;

/**
 * Every field is a constant variable, so the compiler copies its value into each class that reads
 * it, and an edit here reaches those readers only once they are recompiled. Inserting a name
 * mid-chain shifts every later value. For example, a name added after _post (25) would move
 * _reinitDevice from 26 to 27, push wunmiSent to 128 and raise every inner-class value by one.
 */
public class L {
	/**
	 * Anchor of the whole numbering: every other value in L and its inner classes is derived from
	 * this 0 through the chains.
	 */
	public static final int ZWaveCtrl = 0;
	public static final int _allowAddNode = ZWaveCtrl + 1;
	public static final int _allowRemoveNode = _allowAddNode + 1;
	public static final int _appNIF = _allowRemoveNode + 1;
	public static final int _assignRoute = _appNIF + 1;
	public static final int _calculateChecksum = _assignRoute + 1;
	public static final int _cancelAddNode = _calculateChecksum + 1;
	public static final int _cancelRemoveReplaceNode = _cancelAddNode + 1;
	public static final int _checkNotifyForCancelledFirmwareUpdate = _cancelRemoveReplaceNode + 1;
	public static final int _checkRemoveReplaceNode = _checkNotifyForCancelledFirmwareUpdate + 1;
	public static final int _cleanLocalImageFile = _checkRemoveReplaceNode + 1;
	public static final int _configDevice = _cleanLocalImageFile + 1;
	public static final int _createAssociation = _configDevice + 1;
	public static final int _deleteRoute = _createAssociation + 1;
	public static final int _enableAutoRoute = _deleteRoute + 1;
	public static final int _enableSUCNode = _enableAutoRoute + 1;
	public static final int _fillFirmwareMD = _enableSUCNode + 1;
	public static final int _firmwareUpdate = _fillFirmwareMD + 1;
	public static final int _getCtrlAppNIF = _firmwareUpdate + 1;
	public static final int _getDeviceCount = _getCtrlAppNIF + 1;
	public static final int _getRoutingInfo = _getDeviceCount + 1;
	public static final int _hasPairedDevices = _getRoutingInfo + 1;
	public static final int _isFailedNode = _hasPairedDevices + 1;
	public static final int _isFirmwareUpdateRunning = _isFailedNode + 1;
	public static final int _listAssociations = _isFirmwareUpdateRunning + 1;
	/**
	 * Sits at 25. ZWaveControllerImpl.post further down has a similar name but its own value, 193,
	 * so the two never collide.
	 */
	public static final int _post = _listAssociations + 1;
	public static final int _reinitDevice = _post + 1;
	public static final int _removeAssociation = _reinitDevice + 1;
	public static final int _removeDeviceConfig = _removeAssociation + 1;
	public static final int _removeFailedNode = _removeDeviceConfig + 1;
	public static final int _removeNode = _removeFailedNode + 1;
	public static final int _replaceFailedNode = _removeNode + 1;
	public static final int _replaceNode = _replaceFailedNode + 1;
	public static final int _resetController = _replaceNode + 1;
	public static final int _sendNIF = _resetController + 1;
	public static final int _sendWithResponse = _sendNIF + 1;
	public static final int _sendWithResponseToFollow = _sendWithResponse + 1;
	public static final int _setApplicationNodeInfo = _sendWithResponseToFollow + 1;
	public static final int _setDefaultApplicationNodeInfo = _setApplicationNodeInfo + 1;
	public static final int _setLearnMode = _setDefaultApplicationNodeInfo + 1;
	public static final int _setSUCNode = _setLearnMode + 1;
	public static final int _setSendContext = _setSUCNode + 1;
	public static final int _startNetworkMaintenance = _setSendContext + 1;
	public static final int _streamToLocalImageFile = _startNetworkMaintenance + 1;
	/**
	 * First name without the underscore prefix, at 44, one past _streamToLocalImageFile at 43.
	 * From here the names follow character-code order, as _setSUCNode before _setSendContext
	 * already showed for the underscored block.
	 */
	public static final int addManagedRunnable = _streamToLocalImageFile + 1;
	public static final int addMessagePayloadToFrame = addManagedRunnable + 1;
	public static final int addNetLoadTask = addMessagePayloadToFrame + 1;
	public static final int caclulateNextDeviceForInterviewCheck = addNetLoadTask + 1;
	public static final int calcRole = caclulateNextDeviceForInterviewCheck + 1;
	public static final int checkChangeAutoRouteTxOption = calcRole + 1;
	public static final int checkExpectedReport = checkChangeAutoRouteTxOption + 1;
	public static final int checkIfWUNMITooSoon = checkExpectedReport + 1;
	public static final int checkLastBroadcastWakeUp = checkIfWUNMITooSoon + 1;
	public static final int checkLastWakeUpTooSoon = checkLastBroadcastWakeUp + 1;
	public static final int cleanupAllDelayedMessages = checkLastWakeUpTooSoon + 1;
	public static final int clearCurrentlyAddedDeviceInfo = cleanupAllDelayedMessages + 1;
	public static final int clearLastBroadcastWakeUp = clearCurrentlyAddedDeviceInfo + 1;
	public static final int clearLastWakeUp = clearLastBroadcastWakeUp + 1;
	public static final int clearWunmiSent = clearLastWakeUp + 1;
	public static final int completeInterviewIfNeeded = clearWunmiSent + 1;
	public static final int createBroadcastFrameFromMessage = completeInterviewIfNeeded + 1;
	public static final int createMulticastFrameFromMessage = createBroadcastFrameFromMessage + 1;
	public static final int createSinglecastFrameFormMessage = createMulticastFrameFromMessage + 1;
	public static final int createVirtualDevice = createSinglecastFrameFormMessage + 1;
	public static final int createZWaveDataFrame = createVirtualDevice + 1;
	public static final int doInit = createZWaveDataFrame + 1;
	public static final int exclusiveExec = doInit + 1;
	public static final int finishAddNode = exclusiveExec + 1;
	public static final int finishReplaceNode = finishAddNode + 1;
	public static final int forceCapabilitiesUpdate = finishReplaceNode + 1;
	public static final int getContextTargets = forceCapabilitiesUpdate + 1;
	public static final int getControllerCapabilities = getContextTargets + 1;
	public static final int getControllerId = getControllerCapabilities + 1;
	public static final int getDeviceById = getControllerId + 1;
	public static final int getDeviceImplById = getDeviceById + 1;
	public static final int getModeProperties = getDeviceImplById + 1;
	public static final int getNetworkKey = getModeProperties + 1;
	public static final int getNodeProtocolInfo = getNetworkKey + 1;
	public static final int getRadioFrequencyInfo = getNodeProtocolInfo + 1;
	public static final int getRemovingState = getRadioFrequencyInfo + 1;
	public static final int getSecureInclusionStatus = getRemovingState + 1;
	public static final int getSerialAPICapabilities = getSecureInclusionStatus + 1;
	public static final int getWrappedZWaveController = getSerialAPICapabilities + 1;
	public static final int getZWaveControllerEx = getWrappedZWaveController + 1;
	public static final int getZWaveDeviceConfiguratorImpl = getZWaveControllerEx + 1;
	public static final int handleAddNode = getZWaveDeviceConfiguratorImpl + 1;
	public static final int handleApplicationCommandHandler = handleAddNode + 1;
	public static final int handleApplicationCommandHandlerBridge = handleApplicationCommandHandler + 1;
	/**
	 * Value 88, placed after handleApplicationCommandHandlerBridge because '_' has a higher
	 * character code than uppercase letters.
	 */
	public static final int handleApplicationCommandHandler_NEW = handleApplicationCommandHandlerBridge + 1;
	public static final int handleApplicationControllerUpdate = handleApplicationCommandHandler_NEW + 1;
	public static final int handleControllerReplication = handleApplicationControllerUpdate + 1;
	public static final int handleDeviceResetLocally = handleControllerReplication + 1;
	public static final int handleIncommingCRC16EncapMessage = handleDeviceResetLocally + 1;
	public static final int handleIncommingSecureMessage = handleIncommingCRC16EncapMessage + 1;
	public static final int handleLearnMode = handleIncommingSecureMessage + 1;
	public static final int handleLocally = handleLearnMode + 1;
	public static final int handleMultichannelReport = handleLocally + 1;
	public static final int handleRemoveNode = handleMultichannelReport + 1;
	public static final int handleReplaceFailedNode = handleRemoveNode + 1;
	public static final int handleRequestNodeNeighborUpdate = handleReplaceFailedNode + 1;
	public static final int handleUnsolicitedUpdateStateNodeInfoReceived = handleRequestNodeNeighborUpdate + 1;
	public static final int handleUpdateStateAddDone = handleUnsolicitedUpdateStateNodeInfoReceived + 1;
	public static final int handleUpdateStateDeleteDone = handleUpdateStateAddDone + 1;
	public static final int handleUpdateStateSucId = handleUpdateStateDeleteDone + 1;
	public static final int handleZWavePlusInfo = handleUpdateStateSucId + 1;
	public static final int internalStop = handleZWavePlusInfo + 1;
	public static final int isNodeConnectable = internalStop + 1;
	public static final int isZWCtrlStopped = isNodeConnectable + 1;
	public static final int listDevices = isZWCtrlStopped + 1;
	public static final int messageFailed = listDevices + 1;
	public static final int messageReceived = messageFailed + 1;
	public static final int messageSent = messageReceived + 1;
	public static final int processAppcliationCommandMessages_NEW = messageSent + 1;
	public static final int readOrGenerateNetworkKey = processAppcliationCommandMessages_NEW + 1;
	public static final int receivedData = readOrGenerateNetworkKey + 1;
	public static final int removeManagedRunnable = receivedData + 1;
	public static final int requestNodeNeighborUpdate = removeManagedRunnable + 1;
	public static final int setControllerState = requestNodeNeighborUpdate + 1;
	public static final int setLastBroadcastWakeUp = setControllerState + 1;
	public static final int setLastWakeUp = setLastBroadcastWakeUp + 1;
	public static final int setRemovingState = setLastWakeUp + 1;
	public static final int setSecureInclusionStatus = setRemovingState + 1;
	public static final int setZWCtrlStopped = setSecureInclusionStatus + 1;
	public static final int specialPreInit = setZWCtrlStopped + 1;
	public static final int stop = specialPreInit + 1;
	public static final int updateNetworkFromSUCSIS = stop + 1;
	public static final int waitIfDifferentDevice = updateNetworkFromSUCSIS + 1;
	/**
	 * Last top-level constant, 127. ApplicationCommandHandlerQueueProcessor continues from it at
	 * 128, which keeps every inner-class value above the top-level range.
	 */
	public static final int wunmiSent = waitIfDifferentDevice + 1;

	/**
	 * Inner class that holds only the constants 128 and 129. Its seed is the outer wunmiSent, and
	 * the next class chains off its run.
	 */
	public class ApplicationCommandHandlerQueueProcessor {
		public static final int ApplicationCommandHandlerQueueProcessor = wunmiSent + 1;
		public static final int run = ApplicationCommandHandlerQueueProcessor + 1;
	}

	public class LearnModeReinitRunnable {
		/**
		 * Seeds from ApplicationCommandHandlerQueueProcessor.run (129), giving 130 and 131. The
		 * qualified name is needed because several inner classes declare a field called run or
		 * execute.
		 */
		public static final int LearnModeReinitRunnable = ApplicationCommandHandlerQueueProcessor.run + 1;
		public static final int execute = LearnModeReinitRunnable + 1;
	}

	public class FrameProcessingRunnable {
		public static final int FrameProcessingRunnable = LearnModeReinitRunnable.execute + 1;
		/**
		 * This run is 133, not 129: fields with the same simple name get different values in each
		 * class, so readers must qualify them, as in FrameProcessingRunnable.run.
		 */
		public static final int run = FrameProcessingRunnable + 1;
	}

	public class ReinitRunnable {
		public static final int ReinitRunnable = FrameProcessingRunnable.run + 1;
		public static final int execute = ReinitRunnable + 1;
	}

	public class ResetReinitRunnable {
		/**
		 * ResetReinitRunnable takes 136 and its execute takes 137, one past ReinitRunnable.execute
		 * at 135.
		 */
		public static final int ResetReinitRunnable = ReinitRunnable.execute + 1;
		public static final int execute = ResetReinitRunnable + 1;
	}

	public class BackSinkImpl {
		/**
		 * Chains from ResetReinitRunnable.execute (137), the class just above, giving 138 and 139.
		 * Seeding from an earlier class such as ReinitRunnable.execute (135) would make
		 * BackSinkImpl 136, the same value as ResetReinitRunnable.
		 */
		public static final int BackSinkImpl = ResetReinitRunnable.execute + 1;
		public static final int processMessage = BackSinkImpl + 1;
	}

	public class InitializationRunnable {
		/**
		 * Four constants, 140 to 143.
		 */
		public static final int InitializationRunnable = BackSinkImpl.processMessage + 1;
		public static final int execute = InitializationRunnable + 1;
		public static final int processInitData = execute + 1;
		/**
		 * secondStageStartUp is 143 and seeds ZWaveControllerImpl, so a name appended to this
		 * class must become that seed or the next block would overlap it.
		 */
		public static final int secondStageStartUp = processInitData + 1;
	}

	public class ZWaveControllerImpl {
		/**
		 * Largest block: 67 constants, from 144 for ZWaveControllerImpl up to 210 for
		 * validateTimeOut.
		 */
		public static final int ZWaveControllerImpl = InitializationRunnable.secondStageStartUp + 1;
		public static final int _getTargets = ZWaveControllerImpl + 1;
		public static final int _messageFailed = _getTargets + 1;
		public static final int _messagePosted = _messageFailed + 1;
		public static final int allowAddNode = _messagePosted + 1;
		public static final int allowControllerShift = allowAddNode + 1;
		public static final int allowRemoveNode = allowControllerShift + 1;
		public static final int assignReturnRoute = allowRemoveNode + 1;
		public static final int cancelAddNode = assignReturnRoute + 1;
		public static final int cancelFirmwareUpdate = cancelAddNode + 1;
		public static final int cancelMessage = cancelFirmwareUpdate + 1;
		public static final int cancelRemoveNode = cancelMessage + 1;
		public static final int cancelReplaceNode = cancelRemoveNode + 1;
		public static final int checkControllerState = cancelReplaceNode + 1;
		public static final int createAssociation = checkControllerState + 1;
		public static final int deleteProvisioningEntry = createAssociation + 1;
		public static final int deleteReturnRoute = deleteProvisioningEntry + 1;
		public static final int fireMessageEvent = deleteReturnRoute + 1;
		public static final int firmwareUpdate = fireMessageEvent + 1;
		public static final int forceNetworkUpdate = firmwareUpdate + 1;
		public static final int getChipVersion = forceNetworkUpdate + 1;
		public static final int getComPort = getChipVersion + 1;
		public static final int getControllerState = getComPort + 1;
		public static final int getControllerVersionString = getControllerState + 1;
		public static final int getDevice = getControllerVersionString + 1;
		public static final int getDevices = getDevice + 1;
		public static final int getHouseId = getDevices + 1;
		public static final int getNodeId = getHouseId + 1;
		public static final int getProvisioningEntries = getNodeId + 1;
		public static final int getProvisioningEntry = getProvisioningEntries + 1;
		public static final int getRadioFrequency = getProvisioningEntry + 1;
		public static final int getRadioFrequencyBandwidth = getRadioFrequency + 1;
		public static final int getRole = getRadioFrequencyBandwidth + 1;
		public static final int getRoutingInfo = getRole + 1;
		public static final int getSUCNode = getRoutingInfo + 1;
		public static final int getTxOptionAutoRoute = getSUCNode + 1;
		public static final int getZWaveVersion = getTxOptionAutoRoute + 1;
		public static final int isFailedNode = getZWaveVersion + 1;
		public static final int isInclusion = isFailedNode + 1;
		public static final int isOnOtherNetwork = isInclusion + 1;
		public static final int isPrimary = isOnOtherNetwork + 1;
		public static final int isRealPrimary = isPrimary + 1;
		public static final int isRemovableReplaceableNode = isRealPrimary + 1;
		public static final int isSIS = isRemovableReplaceableNode + 1;
		public static final int isSUC = isSIS + 1;
		public static final int isSUCPresent = isSUC + 1;
		public static final int isSUCSIS = isSUCPresent + 1;
		public static final int isSecondary = isSUCSIS + 1;
		public static final int listAssociations = isSecondary + 1;
		/**
		 * post is 193, that is 144 plus its offset of 49 in this chain.
		 */
		public static final int post = listAssociations + 1;
		public static final int removeAssociation = post + 1;
		public static final int removeFailedNode = removeAssociation + 1;
		public static final int removeNode = removeFailedNode + 1;
		public static final int replaceFailedNode = removeNode + 1;
		public static final int resetController = replaceFailedNode + 1;
		public static final int sendNodeInfoFrame = resetController + 1;
		public static final int sendWithResponse = sendNodeInfoFrame + 1;
		public static final int sendWithResponseToFollow = sendWithResponse + 1;
		public static final int setApplicationNodeInfo = sendWithResponseToFollow + 1;
		public static final int setLearnMode = setApplicationNodeInfo + 1;
		public static final int setProvisioningEntry = setLearnMode + 1;
		public static final int setSUCNode = setProvisioningEntry + 1;
		public static final int setSendContext = setSUCNode + 1;
		public static final int setTxOptionAutoRoute = setSendContext + 1;
		public static final int startNetworkMaintenance = setTxOptionAutoRoute + 1;
		public static final int updateDeviceInfo = startNetworkMaintenance + 1;
		/**
		 * Last of the 67 at 210. A name appended after it must become ManagedRunnable's seed,
		 * otherwise ManagedRunnable would share that name's value.
		 */
		public static final int validateTimeOut = updateDeviceInfo + 1;
	}

	public class ManagedRunnable {
		/**
		 * Final block, chained from validateTimeOut (210): ManagedRunnable is 211, cancel 212,
		 * execute 213 and run 214, the highest value in L.
		 */
		public static final int ManagedRunnable = ZWaveControllerImpl.validateTimeOut + 1;
		public static final int cancel = ManagedRunnable + 1;
		public static final int execute = cancel + 1;
		public static final int run = execute + 1;
	}
}
