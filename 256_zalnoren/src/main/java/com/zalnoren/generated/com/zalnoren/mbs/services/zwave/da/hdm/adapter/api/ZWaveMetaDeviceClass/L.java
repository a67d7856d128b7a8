/*
 * Assigns each member name of ZWaveMetaDeviceClass a fixed int index. The class name itself takes
 * 0 and the member names follow in alphabetical order up to 20. Overloaded methods share one
 * index: the three getAfterSet overloads all map to 8, so an index identifies a name, not a
 * signature. The class holds only constants and has no behavior or state.
 */
package com.zalnoren.generated.com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;

public class L {

	/**
	 * Index 0 belongs to the class name, so member indices start at 1. Inserting a new name in
	 * alphabetical order shifts every later value up by one.
	 */
	public static final int ZWaveMetaDeviceClass                                        =  0;
	public static final int createIllegalArgumentException                               =  1;
	public static final int createUnsupportedOperationException                         =  2;
	public static final int createZWaveDeviceSpiException                               =  3;
	public static final int createZWaveInsufficientInformationException                  =  4;
	public static final int createZWaveUnsupportedDeviceException                       =  5;
	public static final int dispose                                                     =  6;
	public static final int doGetAfterSet                                               =  7;
	public static final int getAfterSet                                                 =  8;
	public static final int getAttributes                                               =  9;
	public static final int getCommandClass                                             = 10;
	public static final int getItemMetadata                                             = 11;
	public static final int getMessageListenerChannels                                  = 12;
	public static final int getName                                                     = 13;
	public static final int getObjectClass                                              = 14;
	public static final int getTags                                                     = 15;
	public static final int getUID                                                      = 16;
	public static final int getUIDPostfix                                               = 17;
	public static final int init                                                        = 18;
	public static final int setName                                                     = 19;
	public static final int setTags                                                     = 20;

}
