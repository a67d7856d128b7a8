/*
 * Static helpers for the ZigBee driver: linear lookups of devices by network or IEEE address,
 * lowercase hex formatting of byte arrays, a one-line message description, choice of a source
 * endpoint for outgoing messages, and collection of the interface names that a class and its
 * supertypes implement.
 */
package com.zalnoren.mbs.services.zigbee.driver.util;

import com.zalnoren.mbs.services.zigbee.Constants;
import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionAccess;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class ZigBeeDriverUtils {

	private ZigBeeDriverUtils() {
		// private constructor
	}

	public static boolean exists(byte[] nwkAddress, byte[] ieeeAddress, List devices) {
		return getMatch(nwkAddress, ieeeAddress, devices) != null;
	}

	/**
	 * Returns the first device in list order whose network address or IEEE address matches; a null
	 * address argument is not compared, and if both are null the result is null.
	 */
	public static ZigBeeDevice getMatch(byte[] nwkAddress, byte[] ieeeAddress, List devices) {
		Iterator iter = devices.iterator();
		while (iter.hasNext()) {
			ZigBeeDevice device = (ZigBeeDevice)iter.next();
			if ((nwkAddress != null && ByteUtils.match(device.getNetworkAddress(), nwkAddress)) ||
					(ieeeAddress != null && ByteUtils.match(device.getIEEEAddress(), ieeeAddress))) {
				return device;
			}
		}
		return null;
	}

	public static ZigBeeDevice getDeviceByNWKAddress(byte[] nwkAddress, List devices) {
		// in some cases the nwkAddress can be null(for example when trying to get device from list that has not been initalized
		if (nwkAddress == null) {
			return null;
		}
		Iterator iter = devices.iterator();
		while (iter.hasNext()) {
			ZigBeeDevice device = (ZigBeeDevice)iter.next();
			if (ByteUtils.match(device.getNetworkAddress(), nwkAddress)) {
				return device;
			}
		}
		return null;
	}

	public static ZigBeeDevice getDeviceByIEEEAddress(byte[] ieeeAddress, List devices) {
		// in some cases the ieeeAddress can be null(for example when trying to get device from list that has not been initalized
		if (ieeeAddress == null) {
			return null;
		}
		Iterator iter = devices.iterator();
		while (iter.hasNext()) {
			ZigBeeDevice device = (ZigBeeDevice)iter.next();
			if (ByteUtils.match(device.getIEEEAddress(), ieeeAddress)) {
				return device;
			}
		}
		return null;
	}
	
	public static String bytesToString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xff turns a negative byte into 0..255 before formatting, e.g. {0x0A,
			// (byte)0xFF} gives "0aff"; an empty array gives an empty string.
			sb.append(to2DigitsHexString(0xff & bytes[i]));
		}
		return sb.toString();
	}

	private static String to2DigitsHexString(int i) {
		String s = Integer.toHexString(i);
		if (s.length() < 2) {
			s = '0' + s;
		}
		return s;
	}
	
	/**
	 * Builds a short text description of a ZigBeeMessage: address, endpoint, profile, cluster
	 * and, for ZCL frames, the command identifier.
	 * @param message the message to describe
	 * @param request true to use the destination endpoint, false to use the source endpoint
	 * @return the description text
	 */
	public static String getMeasurementMessage(ZigBeeMessage message, boolean request) {		
		byte[] address = message.getIEEEAddress();
		// Falls back to the network address only when the message has no IEEE address; the text
		// then starts with that address in lowercase hex.
		if (address == null) {
			address = message.getNetworkAddress();
		}	
		String text = bytesToString(address) + '#' + 
		(request ? message.getDestinationEndpoint() : message.getSourceEndpoint()) +
		" [0x" + ByteUtils.toHexString(message.getProfileId()) + "]" +
		"[0x" + ByteUtils.toHexString(message.getClusterId()) + "]";
		// check for ZCL and command identifier
		if (message.getFrame() instanceof ZCLFrame) {
			text = text + "[0x" + ByteUtils.toHexString(((ZCLFrame)message.getFrame()).getCommandIdentifier()) + "]";
		}
		return text;
	}
	
	public static String[] getCoordinatorConnectionInterfaces(CoordinatorConnectionAccess connection) {	
		List<String> inherited = new ArrayList<String>();
		// Uses the connection's runtime class, so interfaces added by subclasses are included.
		collectInheritedInterfaces(connection.getClass(), inherited);
		return inherited.toArray(new String[inherited.size()]);
	}
	
	public static void calculateSourceEndpoint(CoordinatorConnection connection, ZigBeeMessage zigBeeMessage) throws ZigBeeException {
		// Order of choice: a preset endpoint other than -1 is kept, ZDO frames use 0, then the
		// coordinator's lowest active endpoint with the message's profile, then the
		// zclDefaultSourceEndpoint property, then 0.
		if (zigBeeMessage.getSourceEndpoint() != -1) {
			return;
		} else if (zigBeeMessage.getFrame() instanceof ZDOFrame) {
			// ZDO frames are always sent from endpoint 0
			zigBeeMessage.setSourceEndpoint(0);
			return;
		}
		
		ZigBeeDevice coordinator = connection.getNodeDiscoveryService().getDeviceByNetworkAddress(Constants._16_BIT_COORDINATOR_ADDRESS);
		int sourceEndpoint = -1;
		if (coordinator != null) {
			sourceEndpoint = getMatchingEndpoint(zigBeeMessage.getProfileId(), coordinator);
		}
		
		if (sourceEndpoint == -1) {
			// If present, the property must hold an Integer; any other type makes the cast throw
			// ClassCastException.
			Integer sorceEP = (Integer)connection.getConnectionProperties().get("zclDefaultSourceEndpoint");
			sourceEndpoint = sorceEP != null ? sorceEP.intValue() : 0;
		}
		
		zigBeeMessage.setSourceEndpoint(sourceEndpoint);
	}

	public static int getMatchingEndpoint(int profileId, ZigBeeDevice zbDevice) {
		int [] activeEps = zbDevice.getActiveEndpoints();
		if (activeEps != null) {
			// Sorting puts the lowest matching endpoint first, so active endpoints {3, 1} that
			// both carry the requested profile return 1. The array returned by the device is
			// sorted in place, and each active endpoint needs a simple descriptor, or the profile
			// lookup throws NullPointerException.
			Arrays.sort(activeEps);
			for (int i=0; i<activeEps.length; i++) {
				SimpleDescriptor sd = zbDevice.getSimpleDescriptor(activeEps[i]);
				int aProfileId  = sd.getApplicationProfileId();
				if (profileId == aProfileId) {
					return activeEps[i];
				}
			}
		}
		return -1;
	}

	public static List getInheritedInterfaces(Class clazz) {
		List<String> inherited = new ArrayList<String>();
		collectInheritedInterfaces(clazz, inherited);
		return inherited;
	}
	
	private static void collectInheritedInterfaces(Class clazz, List inherited) {
		// Walks the superclass chain first, then each direct interface followed by its own
		// superinterfaces, depth first; an interface reached by two paths is added twice, since
		// the list is not checked for duplicates.
		if (!clazz.isInterface()) {
			Class sclazz = clazz.getSuperclass();
			if (sclazz != null) {
				collectInheritedInterfaces(sclazz, inherited);
			}
		}
		Class[] interfaces = clazz.getInterfaces();
		if(interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				inherited.add(interfaces[i].getName());
				collectInheritedInterfaces(interfaces[i], inherited);
			}
		}
	}
}
