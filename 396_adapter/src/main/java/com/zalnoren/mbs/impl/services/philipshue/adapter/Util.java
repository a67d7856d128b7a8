/*
 * Static helpers for the adapter: MD5 hashing, clamped linear range mapping, and building and
 * parsing the colon-separated UIDs that link bridge lights and groups to device UIDs.
 */
package com.zalnoren.mbs.impl.services.philipshue.adapter;

import com.zalnoren.mbs.services.philipshue.PhilipsHueBridge;
import com.zalnoren.mbs.services.philipshue.PhilipsHueGroup;
import com.zalnoren.mbs.services.philipshue.da.items.GroupInfo;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

public class Util {

	public static final String GROUP_UID_SUFIX = ":Group:";

	public static final String FI_DEVICE_PREFIX = "da:device:";

	public static final String FI_PREFIX_HUE = FI_DEVICE_PREFIX + ProtocolProperties.PROTOCOL_NAME + ":";

	 /**
	  * Returns the MD5 digest as lowercase hex without leading zeros, so it can be shorter than 32
	  * digits. If MD5 is unavailable, the input itself is returned.
	  */
	 public static String calcMD5(String pass) {
		 try {
		 MessageDigest m = MessageDigest.getInstance("MD5");
		 byte[] data = pass.getBytes();
		 m.update(data,0,data.length);
		 BigInteger i = new BigInteger(1,m.digest());
		 return i.toString(16);
		 } catch (NoSuchAlgorithmException e) {
		 e.printStackTrace();
		 return pass;
		 }
	 }

	/**
	 * Clamps value to the range fromMin to fromMax, then maps it linearly onto toMin to toMax. For
	 * example, convert(0,100,0,254,33) gives 83.82.
	 */
	public static Number convert(Number fromMin, Number fromMax, Number toMin, Number toMax, Number value) {
		float input = value.floatValue();
		if (input < fromMin.floatValue())
			input = fromMin.floatValue();
		if (input > fromMax.floatValue())
			input = fromMax.floatValue();

		float fromRange = fromMax.floatValue() - fromMin.floatValue();
		float toRange = toMax.floatValue() - toMin.floatValue();

		Number output = (toRange * (input - fromMin.floatValue())) / fromRange + toMin.floatValue();

		// Only results strictly inside the target range are rounded to three decimals by
		// formatting and parsing. The parse returns a Long for whole numbers (50 of 100 mapped to
		// 0 to 254 gives 127), while results at the ends stay as the raw float.
		if (output.floatValue() > toMin.floatValue() && output.floatValue() < toMax.floatValue()) {
			DecimalFormat df = new DecimalFormat("#.###");
			try {
				output = df.parse(df.format(output));
			} catch (ParseException e) {
			}
		}
		return output;
	}

	public static GroupInfo toGroupInfo(PhilipsHueBridge driverBridge, PhilipsHueGroup driverGroup) {
		Set<String> hdmDeviceUIDs = new HashSet<String>();
		// The hash of the bridge MAC forms the middle part of every device and group UID.
		String bridgeAdapterSpiUID = Util.calcMD5(driverBridge.getMacAddress());
		for (String driverId : driverGroup.getLightIds()) {
			hdmDeviceUIDs.add(Util.FI_DEVICE_PREFIX + ProtocolProperties.PROTOCOL_NAME + ":" + bridgeAdapterSpiUID
					+ ":" + driverId);
		}
		// The group UID is the prefix, the hash, ":Group:" and the group id.
		return new GroupInfo(Util.FI_DEVICE_PREFIX + ProtocolProperties.PROTOCOL_NAME + ":" + bridgeAdapterSpiUID
				+ Util.GROUP_UID_SUFIX + driverGroup.getId(), driverGroup.getName(), hdmDeviceUIDs);
	}

	public static String fromHDMUIDtoDriverId(String hdmDeviceUID) {
		// Takes the text after the last colon, so "da:device:PhilipsHue:h:3" gives "3". It returns
		// null when there is no colon, the colon is first, or the colon is last.
		int pos = hdmDeviceUID.lastIndexOf(':');
		if (pos > 0 && pos + 1 < hdmDeviceUID.length()) {
			return hdmDeviceUID.substring(pos + 1);
		} else {
			return null;
		}
	}

	public static boolean isValidUID(String uid) {
		return uid.startsWith(FI_PREFIX_HUE);
	}

	public static String removeHDMPrefix(String uid) {
		if (uid.startsWith(FI_PREFIX_HUE)) {
			return uid.substring(FI_PREFIX_HUE.length());
		}
		return uid;
	}

	public static Set<String> toDriverDeviceId(String... hdmDeviceUID) {
		Set<String> result = new HashSet<String>();
		for (String _hdmDeviceUID : hdmDeviceUID) {
			// A UID that cannot be parsed adds null to the set.
			result.add(fromHDMUIDtoDriverId(_hdmDeviceUID));
		}
		return result;
	}

	/**
	 * Null-safe equality: two nulls are equal, and null never equals a non-null string.
	 */
	public static boolean isEqualStr(String a, String b) {
		if (a == null) {
			if (b != null)
				return false;
		} else if (!a.equals(b))
			return false;
		return true;
	}
}
