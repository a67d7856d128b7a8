/*
 * Gives each of 44 names a distinct int, 0 through 43, in a single class with no nested types,
 * state or methods. The class-named constant takes 0, and the other names follow in character-code
 * order, where uppercase sorts before lowercase. Because the fields are compile-time constants,
 * Java inlines them into the classes that read them, so any renumbering takes effect only after
 * those classes are recompiled.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.ZWaveSerialAPI;

public class L {
	public static final int ZWaveSerialAPI = 0;
	public static final int assignDeleteReturnRoute = 1;
	public static final int assignReturnRoute = 2;
	public static final int capabilitiesCommand = 3;
	public static final int checkExpectedCommandId = 4;
	public static final int checkSupported = 5;
	public static final int deleteReturnRoute = 6;
	public static final int getControllerCapabilities = 7;
	public static final int getInitData = 8;
	public static final int getRadioFrequency = 9;
	public static final int getRadioFrequencyBandwidth = 10;
	public static final int getZWaveVersion = 11;
	public static final int isSupported = 12;
	public static final int memoryGetId = 13;
	public static final int postApiCall = 14;
	public static final int postApiCallWithSupportedCheck = 15;
	public static final int requestNodeInfo = 16;
	/**
	 * sendApiCall takes 17 and sendApiCallIgnorePartialResponseError takes 18 because the shorter
	 * name is a prefix of the longer one.
	 */
	public static final int sendApiCall = 17;
	public static final int sendApiCallIgnorePartialResponseError = 18;
	public static final int sendCmdNVRGetValue = 19;
	public static final int softReset = 20;
	/**
	 * This takes 21, ahead of zwaveAddNodeToNetwork at 22, because at the third character 'P'
	 * (0x50) sorts before 'a' (0x61).
	 */
	public static final int zwPlusCCMustBeFirstInTheList = 21;
	public static final int zwaveAddNodeToNetwork = 22;
	public static final int zwaveApplicationNodeInformation = 23;
	public static final int zwaveControllerChange = 24;
	public static final int zwaveEnableSUCNode = 25;
	public static final int zwaveExploreRequestInclusion = 26;
	public static final int zwaveGetNodeProtocolInfo = 27;
	public static final int zwaveGetRoutingInfo = 28;
	public static final int zwaveGetSucNodeId = 29;
	public static final int zwaveIsFailedNode = 30;
	public static final int zwaveRemoveFailedNode = 31;
	public static final int zwaveRemoveNodeFromNetwork = 32;
	public static final int zwaveReplaceFailedNode = 33;
	public static final int zwaveReplicationReceiveComplete = 34;
	public static final int zwaveRequestNetworkUpdate = 35;
	public static final int zwaveRequestNodeNeighborUpdate = 36;
	public static final int zwaveRfPowerLevelGet = 37;
	public static final int zwaveRfPowerLevelSet = 38;
	public static final int zwaveSendNodeInformation = 39;
	public static final int zwaveSendTestFrame = 40;
	public static final int zwaveSetDefault = 41;
	public static final int zwaveSetLearnMode = 42;
	/**
	 * 43 is the last value, so a new name here would take 44.
	 */
	public static final int zwaveSetSucNodeId = 43;
}
