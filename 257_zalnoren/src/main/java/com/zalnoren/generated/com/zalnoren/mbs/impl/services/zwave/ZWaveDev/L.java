/*
 * Gives each of 93 names a distinct int, 0 through 92 with no gaps, split between the top level
 * and three inner classes. A name that appears twice, such as toString, equals or storeDeviceInfo,
 * gets a separate value in each class: 52 and 90, 20 and 92, 50 and 59. Within each class the
 * values rise in case-sensitive character-code order of the names, and the constant named after
 * the class takes the lowest number. There is no state, logic or call order. Every field is a
 * compile-time constant, so Java copies the value into each class that reads it, and a changed
 * number only reaches those classes once they are recompiled.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.ZWaveDev;

public class L {
	/**
	 * The top level covers 0 through 54, and 55 to 92 already belong to the inner classes. A new
	 * name must therefore use 93 or higher, or it will share a value with an existing constant.
	 */
	public static final int ZWaveDev = 0;
	public static final int addAssociationTask = 1;
	public static final int addDelayedMessage = 2;
	public static final int checkAddEndpointCCsInSupported = 3;
	public static final int checkAddSecureCCVersion = 4;
	public static final int classesEqualsIgnoreCCBasic = 5;
	public static final int cleanupDelayedMessages = 6;
	public static final int createClassInfoProviders = 7;
	public static final int createEndpointInfos = 8;
	public static final int createMainChannelInfos = 9;
	public static final int createNonMultiChannelInfos = 10;
	public static final int ctt_workaround_basicTypes_matches = 11;
	public static final int doExclusiveSecureInclusion = 12;
	public static final int doInstancesFillCache = 13;
	public static final int doReadVersions = 14;
	public static final int doSecureInclusion = 15;
	public static final int doVersionsFillCache = 16;
	/**
	 * This gets 17 and ensurezwCCsSize gets 18 because names compare by character code. At the
	 * first difference, 'S' (0x53) sorts before 's' (0x73).
	 */
	public static final int ensurezwCCSize = 17;
	public static final int ensurezwCCsSize = 18;
	public static final int ensurezwSecureCCsSize = 19;
	public static final int equals = 20;
	public static final int fillInfosCache = 21;
	public static final int getBuggyCmdsInfo = 22;
	/**
	 * getCIPForCC takes 23, one below getCIPForCC_OLD at 24, because a name that is a prefix of
	 * another sorts first.
	 */
	public static final int getCIPForCC = 23;
	public static final int getCIPForCC_OLD = 24;
	public static final int getCommandClassInfo = 25;
	public static final int getQuallityStatistics = 26;
	public static final int getZWaveDevice = 27;
	public static final int hasClass = 28;
	public static final int hasSecureClass = 29;
	public static final int hashCode = 30;
	public static final int isMultiChannel = 31;
	public static final int isSecureMultiChannel = 32;
	public static final int messagePosted = 33;
	public static final int readFullDeviceInfo = 34;
	public static final int removeDelayedMessage = 35;
	public static final int resetCIPFailedCounters = 36;
	public static final int resetFailedCounters = 37;
	public static final int rfdiCheckAddEndpointCCsInSupported = 38;
	public static final int rfdiProcessManufacturerSpecific = 39;
	public static final int rfdiProcessMultiChannel = 40;
	public static final int rfdiProcessSecureClasses = 41;
	public static final int rfdiProcessSecureVersion = 42;
	public static final int rfdiProcessSecureVersionForNonSecureCC = 43;
	public static final int rfdiProcessSecurity = 44;
	public static final int rfdiProcessVersion = 45;
	public static final int rfdiRequestNodeInfo = 46;
	public static final int rfdiTrySecureCommunication = 47;
	public static final int run = 48;
	public static final int saveFailure = 49;
	public static final int storeDeviceInfo = 50;
	public static final int storeDeviceInfoInt = 51;
	public static final int toString = 52;
	public static final int updateInfo = 53;
	public static final int wakeEventReceived = 54;

	/**
	 * This is an inner, not static, class, yet it may hold these fields because they are
	 * compile-time constants. They are read as L.ZWaveDeviceImpl.getNodeID with no instance. The
	 * class covers 61 through 90.
	 */
	public class ZWaveDeviceImpl {
		public static final int ZWaveDeviceImpl = 61;
		public static final int canControlCommandClass = 62;
		public static final int canSecureControlCommandClass = 63;
		public static final int copyArray = 64;
		public static final int getBasicType = 65;
		public static final int getCommandClasses = 66;
		public static final int getConnectionStatistics = 67;
		public static final int getControlledCommandClasses = 68;
		public static final int getDataVersion = 69;
		public static final int getGenericClass = 70;
		public static final int getNodeID = 71;
		public static final int getSecureClasses = 72;
		public static final int getSecureControlledCommandClasses = 73;
		public static final int getSecureInclusionStatus = 74;
		public static final int getSecureZWaveCommandClass = 75;
		public static final int getSecureZWaveCommandClassSpecial = 76;
		public static final int getSecurityLevel = 77;
		public static final int getSpecificClass = 78;
		public static final int getVersion = 79;
		public static final int getZWaveCommandClass = 80;
		public static final int getZWaveCommandClassInDepth = 81;
		public static final int getZWaveCommandClassSpecial = 82;
		public static final int isAllInfoAvailable = 83;
		public static final int isFliRS = 84;
		public static final int isPlus = 85;
		public static final int isSleepingDevice = 86;
		public static final int supportsCommandClass = 87;
		public static final int supportsSecureCommandClass = 88;
		public static final int toDescriptiveString = 89;
		public static final int toString = 90;
	}

	/**
	 * The two highest values in the file, 91 and 92, are here, even though DataStore is declared
	 * after this class and numbered lower.
	 */
	public class DelayedMessage {
		public static final int DelayedMessage = 91;
		public static final int equals = 92;
	}

	/**
	 * This class is declared last but numbered 55 through 60, directly after the top-level 54.
	 */
	public class DataStore {
		public static final int DataStore = 55;
		public static final int cleanStoredData = 56;
		public static final int readObject = 57;
		public static final int readStoredDeviceInfo = 58;
		public static final int storeDeviceInfo = 59;
		public static final int writeObject = 60;
	}
}
