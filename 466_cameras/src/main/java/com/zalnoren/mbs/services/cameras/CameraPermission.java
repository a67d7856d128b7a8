package com.zalnoren.mbs.services.cameras;

import java.security.Permission;
import java.util.StringTokenizer;

/**
 * Represents cameras security permission. Camera IDs are used as names in the permission. Actions are not used.
 * Multiple camera IDs can be presented in the permission if they are separated by ",". 
 * 
 */
public class CameraPermission extends Permission {
	private static final long serialVersionUID = 1L;
	private static final String WILDCARD = "*";
	/**
	 * Shared marker returned for any wildcard name; implies tests it by identity, so a separately
	 * built array holding "*" would not count.
	 */
	private static final String[] ALL_CAMERAS = { WILDCARD };
	/**
	 * Comma separated camera ids.
	 */
	String addresses;
	/**
	 * Array version of the <code>addresses</code>
	 */
	private final String[] addressesArray;
	/**
	 * Action (ignored for this implementation)
	 */
	private final String actions;


	/**
	 * Constructor. 
	 * @param addresses Comma separated list of camera ids.
	 * If the permission should be granted for all cameras, the addresses can be set as "*".
	 * @param actions Any string, as the action is ignored for this implementation.
	 */
	public CameraPermission(String addresses, String actions) {
		super(addresses);

		// Null or empty names are rejected, but a name of only commas or spaces passes and yields
		// no IDs.
		if (addresses == null || addresses.length() == 0) {
			throw new IllegalArgumentException("Name is mandatory");
		}
		this.actions = actions;
		this.addresses = addresses;
		this.addressesArray = toArray(addresses);
	}

	/**
	 * Implements {@link Permission#implies(Permission)}.
	 * @param permission Permission to compare.
	 * Only {@link CameraPermission}s are compared.
	 * @return true if the current permission implies the argument permission
	 */
	public boolean implies(Permission permission) {
		if (!(permission instanceof CameraPermission)) {
			return false;
		}
		CameraPermission cp = (CameraPermission) permission;

		// Holds only for the shared ALL_CAMERAS array that toArray returns.
		if (addressesArray == ALL_CAMERAS) {
			return true;
		} else if (cp.addressesArray == ALL_CAMERAS) {
			return false;
		}
		// else compare requested names
		for (int i = 0; i < cp.addressesArray.length; i++) {
			// Every requested ID must appear here, so "a,b" implies "b" but not "b,c". An empty
			// request passes.
			boolean matched = false;
			for (int j = 0; j < addressesArray.length; j++) {
				if (cp.addressesArray[i].equals(addressesArray[j])) {
					matched = true;
					break;
				}
			}
			if (!matched) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Implements {@link Permission#equals(Object)}.
	 * @param permission Permission to compare
	 * Only {@link CameraPermission}s are compared
	 * @return true if the argument permission is equals to the current one
	 */
	public boolean equals(Object permission) {
		if (!(permission instanceof CameraPermission)) {
			return false;
		}
		CameraPermission cp = (CameraPermission) permission;
		// Checks that each ID of either permission is also in the other; order does not matter.
		return CameraPermission.equals(addressesArray, cp.addressesArray)
				&& CameraPermission.equals(cp.addressesArray, addressesArray);
	}

	/**
	 * Implements {@link Permission#hashCode()}.
	 * @return hash code value for this object
	 */
	public int hashCode() {
		// XOR of the ID hashes, so the ID order does not change the result.
		int hashCode = 0;
		// A repeated ID is hashed once, as equals ignores repetitions.
		for (int i = 0; i < addressesArray.length; i++) {
			if (java.util.Arrays.asList(addressesArray).indexOf(addressesArray[i]) == i) {
				hashCode ^= addressesArray[i].hashCode();
			}
		}
		return hashCode;
	}

	/**
	 * Implements {@link Permission#getActions()}. Actions are ignored in the implementation.
	 * @return Actions set to satisfy the constructor. 
	 */
	public String getActions() {
		return this.actions;
	}


	/**
	 * Check if arrays containing camera IDs are equal.
	 * @param arr1 array with all the camera IDs included in first parameter
	 * @param arr2 array with all the camera IDs included in second parameter
	 * @return boolean which represent result for the check
	 */
	private static boolean equals(String[] arr1, String[] arr2) {
		if (arr1 == arr2) {
			return true;
		}
		if ((arr1 == null && arr2 != null) || (arr2 == null && arr1 != null)) {
			return false;
		}
		boolean fullMatch = true;
		for (int i = 0; i < arr1.length; i++) {
			boolean localMatch = false;
			for (int j = 0; j < arr2.length; j++) {
				if (arr2[j].equals(arr1[i])) {
					localMatch = true;
					break;
				}
			}
			if (!localMatch) {
				fullMatch = false;
				break;
			}
		}
		return fullMatch;
	}

	/**
	 * Create arrays of strings from the input name.
	 * @param arr String which contain all camera ids separated by ","
	 * @return array of strings which contain all cameras ids included in first parameter
	 */
	private static String[] toArray(String arr) {
		String[] result = null;

		if (arr != null) {
			// IDs split on commas and spaces, then lowercased and interned, so "Cam1, cam2" yields
			// {"cam1", "cam2"}.
			StringTokenizer tokens = new StringTokenizer(arr, ", ");
			int i = 0;
			boolean all = false;

			result = new String[tokens.countTokens()];
			while (tokens.hasMoreElements()) {
				String token = tokens.nextToken().trim().toLowerCase().intern();
				// A "*" anywhere returns ALL_CAMERAS and drops the other IDs.
				if (WILDCARD.equals(token)) {
					all = true;
					break;
				}
				result[i++] = token;
			}
			if (all) {
				return CameraPermission.ALL_CAMERAS;
			}
		}
		return result;
	}
}
