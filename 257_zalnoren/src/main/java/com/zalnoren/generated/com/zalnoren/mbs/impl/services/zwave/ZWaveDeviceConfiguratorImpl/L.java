/*
 * Gives each of 26 names a distinct int, 0 through 25 with no gaps, in one flat class with no
 * nested types, state or logic. Values rise in character-code order of the names. Since these are
 * compile-time constants copied into the classes that read them, renumbering takes effect only
 * where those classes are recompiled.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.ZWaveDeviceConfiguratorImpl;

public class L {
	public static final int ZWaveDeviceConfiguratorImpl = 0;
	/**
	 * _configureDevice takes 1, before every lowercase name, because '_' (0x5F) sorts after
	 * uppercase 'Z' (0x5A) but before 'a' (0x61).
	 */
	public static final int _configureDevice = 1;
	public static final int _configureDeviceForPrimary = 2;
	public static final int _configureDeviceForSecondary = 3;
	public static final int _removeDeviceConfigurationState = 4;
	public static final int calcRetryAfterTimeStamp = 5;
	public static final int checkRetryAfterTimeStamp = 6;
	public static final int cleanUp = 7;
	public static final int configureCCAssociation = 8;
	public static final int configureCCConfiguration = 9;
	public static final int configureCCCustom = 10;
	public static final int configureCCWakeUp = 11;
	public static final int configureDevice = 12;
	public static final int doConfig = 13;
	public static final int getDeviceAssociationState = 14;
	public static final int getDeviceConfigurationState = 15;
	public static final int isManufacturerSpecificInfoAvailableOrNotSupported = 16;
	public static final int isThereCCDuplication = 17;
	public static final int readStoredNetworkDevicesConfigStates = 18;
	public static final int removeAllDeviceConfigurationStates = 19;
	public static final int removeDeviceConfigurationState = 20;
	public static final int resetAllDeviceConfigurationStates = 21;
	public static final int resetDeviceConfigurationState = 22;
	public static final int setAssociations = 23;
	public static final int setMCAssociations = 24;
	/**
	 * 25 is the last value, so a new name in this class would take 26.
	 */
	public static final int writeNetworkDevicesConfigStates = 25;
}
