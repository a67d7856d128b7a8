/*
 * Holds the decoded information of one Z-Wave node: the listening capability and FLiRS flags, the
 * security level and granted keys, the three device class values and the command class list. The
 * constructor only copies its arguments. Every field except commandClasses is final, so that list
 * is the only part that can be replaced after construction.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import java.util.Set;

/**
 * A class which holds information about the node security, device classes and CC list
 */
public class NodeInfo {
	/** A mask for extracting the listening bit of the nodeInfo capability field */
	public static final int NIF_LISTENING_MASK = 1 << 7;
	/** A mask for extracting the nodeInfo protocol specific field */
	public static final int NIF_PROTOCOL_SPECIFIC_PART_MASK = 0x7F;

	/**
	 * Masks for the two FLiRS wake-up rates, in the bits just below the listening bit;
	 * is1000msFLiRS and is250msFLiRS are passed in rather than derived here from capability.
	 */
	public static final int FLIR_1000MS_SUPPORT_MASK = 1 << 6;
	public static final int FLIR_250MS_SUPPORT_MASK = 1 << 5;

	public final int capability;
	public final boolean is1000msFLiRS;
	public final boolean is250msFLiRS;
	public final int security;
	public final boolean isSleepingDevice;
	/**
	 * The set is kept by reference, so later changes to the caller's set show here too.
	 */
	public final Set<CCSecurity2.SecurityClass> grantedKeys;

	public final int basicDeviceClass;
	public final int genericDeviceClass;
	public final int specificDeviceClass;

	public CommandClasses commandClasses;

	public NodeInfo(int capability, boolean is1000msFLiRS, boolean is250msFLiRS, int security,
			boolean isSleepingDevice, Set<CCSecurity2.SecurityClass> grantedKeys, int basicDeviceClass,
			int genericDeviceClass, int specificDeviceClass, CommandClasses commandClasses) {
		super();
		this.capability = capability;
		this.is1000msFLiRS = is1000msFLiRS;
		this.is250msFLiRS = is250msFLiRS;
		this.security = security;
		this.isSleepingDevice = isSleepingDevice;
		this.grantedKeys = grantedKeys;
		this.basicDeviceClass = basicDeviceClass;
		this.genericDeviceClass = genericDeviceClass;
		this.specificDeviceClass = specificDeviceClass;
		this.commandClasses = commandClasses;
	}

	@java.lang.Override
	public String toString() {
		return "NodeInfo{" +
				"capability=" + capability +
				", is1000msFLiRS=" + is1000msFLiRS +
				", is250msFLiRS=" + is250msFLiRS +
				", security=" + security +
				", isSleepingDevice=" + isSleepingDevice +
				", grantedKeys=" + grantedKeys +
				", basicDeviceClass=" + basicDeviceClass +
				", genericDeviceClass=" + genericDeviceClass +
				", specificDeviceClass=" + specificDeviceClass +
				", commandClasses=" + commandClasses +
				'}';
	}



}
