/*
 * Deprecated permission granting actions on home devices picked by an OSGi filter over their
 * properties. A granting instance turns a filter string into a Filter and an action list into a
 * bit mask. A checking instance comes from the no-arg constructor plus setDeviceProperties. For
 * one device, implies answers yes or no; for an array, it fills a per-device result that later
 * calls only narrow and that getAccessibleDevices returns. The collection keeps copies in a linked
 * list and lets different members grant different devices.
 */
package com.zalnoren.mbs.services.hdm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

@Deprecated
public class HomeDevicePermission extends Permission {
	/**
	 * Represents all Home Devices.
	 */
	public static final String ALL = "*";
	/**
	 * Read action (Home Devices's properties).
	 */
	public static final String GET = "get";
	/**
	 * Home Device's changes.
	 */
	public static final String DEVICE = "device";
	/**
	 * Each of the three non-get actions also sets the get bit when parsed, so granting any of them
	 * grants get.
	 */
	public static final String DCO_SET = "dco.set";
	public static final String DCO_OPERATION = "dco.operation";
	
	/**
	 * MASK_FULL is the union of the four action bits and is the value ALL sets.
	 */
	private static final int NO_MASK = 0x0000;
	private static final int MASK_GET = 0x0001;
	private static final int MASK_DEVICE = 0x0002;
	private static final int MASK_DCO_SET = 0x0004;
	private static final int MASK_DCO_OPERATION = 0x0008;
	private static final int MASK_FULL = 0x000F;
	
	private Filter filter;
	private String actions;
	private int mask;
	private HomeDevicePermission next;
	private Dictionary<String,Object> deviceProperties;
	private Dictionary<String,Object>[] devicesProperties;
	private boolean[] accessibleDevices;
	private int notAccessibleDevices;
	
	/**
	 * @throws IllegalArgumentException
	 */
	public HomeDevicePermission(final String filter, final String actions) {
		super(filter);
		this.filter = setFilter(filter);
		this.mask = NO_MASK;
		if (actions != null) {
			this.actions = actions;
			// Actions are split on commas and spaces and lower-cased, so "GET, device" and "get
			// device" both parse.
			StringTokenizer tokens = new StringTokenizer(actions, ", ");
			while (tokens.hasMoreElements()) {
				String action = tokens.nextToken().trim().toLowerCase().intern();
				setMask(action);
			}
		}
		// Null, empty or separator-only actions leave the mask at 0 and are rejected; unknown
		// words have already thrown in setMask.
		if (mask == NO_MASK) {
			throw new IllegalArgumentException("Invalid actions " + actions); //$NON-NLS-1$
		}
	}
	
	/**
	 * Null, empty or "*" give a null filter, as does "[]". A bracketed UID list is rewritten, so
	 * "[a]" becomes "(UID=a)" and "[a,b]" becomes "(|(UID=a)(UID=b))". A backslash before a comma
	 * keeps the comma in the value, so "[x\,y,z]" becomes "(|(UID=x,y)(UID=z))". Other strings go
	 * to FrameworkUtil as they stand, and a syntax error becomes IllegalArgumentException with the
	 * original as cause.
	 */
	private static Filter setFilter(String strFilter) {
		if (strFilter != null && strFilter.length() != 0 && !ALL.equals(strFilter)) {
			int len = strFilter.length();
			if (len > 1 && strFilter.charAt(0) == '[' && strFilter.charAt(len - 1) == ']') {
				if (len == 2) {
					return null;
				}
				StringBuffer uidsFilter = new StringBuffer(len * 2);
				StringTokenizer tokens = new StringTokenizer(strFilter.substring(1, len - 1), ",");
				int devicesPatterns = 0;
				// While isEscapedComma is 1, the next token continues the open value instead of
				// starting a new term or counting a pattern.
				for (int isEscapedComma = 0; tokens.hasMoreElements();) {
					String token = (tokens.nextToken()).intern();
					if (isEscapedComma != 0) {
						isEscapedComma = appendAttrValue(uidsFilter, token) ? 1 : 0;
					} else {
						uidsFilter.append('(').append(HomeDevice.UID).append('=');
						isEscapedComma = appendAttrValue(uidsFilter, token) ? 1 : 0;
						devicesPatterns++;
					}
				}
				// The OR wrapper is needed only for two or more terms, because one term is already
				// a whole filter.
				strFilter = devicesPatterns > 1 ? uidsFilter.insert(0, "(|").append(')').toString() : uidsFilter.toString();
			}
			try {
				return FrameworkUtil.createFilter(strFilter);
			} catch (InvalidSyntaxException e) {
				IllegalArgumentException iae = new IllegalArgumentException("Invalid filter " + strFilter); //$NON-NLS-1$
				iae.initCause(e);
				throw iae;
			}
		}
		return null;
	}
	
	/**
	 * Leaves the term open, with the escaped comma in place of the backslash, and returns true when
	 * the token ends in a backslash, so the caller joins the next token into the same value.
	 */
	private static boolean appendAttrValue(StringBuffer buffer, String str) {
		boolean isEscapedComma = str.endsWith("\\");
		buffer.append(isEscapedComma ? str.substring(0, str.length() - 1) + ',' : str);
		if (!isEscapedComma) {
			buffer.append(')');
		}
		return isEscapedComma;
	}
	
	private void setMask(String action) {
		// Bits are only ORed in, so repeats are harmless. For example, "device, dco.set" gives
		// 0x1|0x2|0x4 = 0x7, and "*" anywhere yields 0xF.
		if (action.equals(ALL)) {
			mask = MASK_FULL;
		} else if (action.equals(GET)) {
			mask = (mask & MASK_GET) == 0 ? mask | MASK_GET : mask;
		} else if (action.equals(DEVICE)) {
			mask = (mask & MASK_GET) == 0 ? mask | MASK_GET : mask;
			mask = (mask & MASK_DEVICE) == 0 ? mask | MASK_DEVICE : mask;
		} else if (action.equals(DCO_SET)) {
			mask = (mask & MASK_GET) == 0 ? mask | MASK_GET : mask;
			mask = (mask & MASK_DCO_SET) == 0 ? mask | MASK_DCO_SET : mask;
		} else if (action.equals(DCO_OPERATION)) {
			mask = (mask & MASK_GET) == 0 ? mask | MASK_GET : mask;
			mask = (mask & MASK_DCO_OPERATION) == 0 ? mask | MASK_DCO_OPERATION : mask;
		} else {
			throw new IllegalArgumentException("Bad action: " + action); //$NON-NLS-1$
		}
	}
	
	/**
	 * Use only for checking permission with permission collections.
	 */
	public HomeDevicePermission() {
		super(""); // this name never checked
	}
	
	/**
	 * Copies all fields except next and the array-check state, so the collection can relink its
	 * copy without touching the caller's instance.
	 */
	private HomeDevicePermission(final HomeDevicePermission other) {
		super(other.getName());
		filter = other.filter;
		actions = other.actions;
		mask = other.mask;
		deviceProperties = other.deviceProperties;
		devicesProperties = other.devicesProperties;
	}
	
	/**
	 * Sets the properties of a single device to be checked for the given action.
	 */
	public void setDeviceProperties(Dictionary<String,Object> deviceProperties,String action){
		// The array field is left as it is, and implies uses this single device only while
		// devicesProperties is null.
		this.deviceProperties = deviceProperties;
		actions = action;
		mask = NO_MASK;
		// A null action is allowed only together with null properties, which clears the request.
		if (action != null) {
			setMask(action);
		} else if (deviceProperties != null) {
			throw new IllegalArgumentException("The action for specific deviceProperties must not be null");
		}
	}
	
	/**
	 * Sets the properties of several devices to be checked for the given action.
	 */
	public void setDeviceProperties(Dictionary<String,Object>[] properties,String action){
		devicesProperties = properties;
		mask = NO_MASK;
		// Clearing the result and its counter makes the next implies call start a fresh check
		// rather than narrow the last one.
		accessibleDevices = null;
		notAccessibleDevices = 0;
		if (properties == null) {
			actions = null;
		} else {
			actions = action;
			// With a null action the mask stays 0, so the action test in implies passes for any
			// holder and only the filters decide.
			if (action != null) {
				setMask(action);
			}
		}
	}
	
	/**
	 * Returns which of the devices set with the array variant of setDeviceProperties passed the check.
	 */
	public boolean[] getAccessibleDevices() {
		return accessibleDevices;
	}
	
	public int hashCode() {
		return mask;
	}
	
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (! (obj instanceof HomeDevicePermission)) {
			return false;
		}
		HomeDevicePermission permission = (HomeDevicePermission)obj;
		// If either side holds single-device properties, the two are unequal; array requests and
		// action text are not compared. Equal objects share a mask, which is what hashCode
		// returns.
		return permission.mask == mask && permission.deviceProperties == null && deviceProperties == null && (filter == null && permission.filter == null || filter != null && filter.equals(permission.filter));
	}
	
	public String getActions() {
		return actions;
	}
	
	public boolean implies(final Permission p) {
		if (! (p instanceof HomeDevicePermission)) {
			return false;
		}
		HomeDevicePermission permission = (HomeDevicePermission)p;
		
		// One device is granted when this mask covers every requested bit and the filter matches;
		// a request with no device properties is never granted.
		if (permission.devicesProperties == null) {
			return (mask & permission.mask) == permission.mask && permission.deviceProperties != null && matchFilter(permission.deviceProperties);
		} else {
			int n = permission.devicesProperties.length;
			// On the first array check, each device is marked and failures are counted. The result
			// is true if any device passes, so an empty array gives false.
			if (permission.accessibleDevices == null) {
				permission.accessibleDevices = new boolean[n];
				for (int i = 0; i < n; i++) {
					permission.accessibleDevices[i] = (mask & permission.mask) == permission.mask && matchFilter(permission.devicesProperties[i]);
					permission.notAccessibleDevices += permission.accessibleDevices[i] ? 0 : 1;
				}
				return permission.notAccessibleDevices != n;
			} else {
				// Later checks revisit only still-accessible devices and clear those this
				// permission misses, leaving the intersection. Example with three devices: a first
				// holder matching 0 and 2 leaves {true,false,true} with a count of 1. A second
				// holder matching only 1 clears both, the count reaches 3, and false is returned.
				for (int i = 0; i < n; i++) {
					if (permission.accessibleDevices[i] && ((mask & permission.mask) != permission.mask || !matchFilter(permission.devicesProperties[i]))) {
						permission.accessibleDevices[i] = false;
						if (++permission.notAccessibleDevices == n) {
							return false;
						}
					}
				}
				return true;
			}
		}
	}
	
	private boolean matchFilter(Dictionary<String,?> properties) {
		return filter == null || filter.matchCase(properties);
	}
	
	/**
	 * Gives "[uid]" for one device, "[uid1,uid2]" for an array, and otherwise the permission name,
	 * such as the filter string given to the constructor.
	 */
	private String getPropertiesString() {
		if (deviceProperties != null) {
			return '[' + (String)deviceProperties.get(HomeDevice.UID) + ']'; //$NON-NLS-1$
		} else if (devicesProperties != null) {
			int n = devicesProperties.length;
			StringBuffer buffer = new StringBuffer(n * 10);
			buffer.append('[');
			for (int i = 0; i < n; i++) {
				if (i > 0) {
					buffer.append(',');
				}
				buffer.append(devicesProperties[i].get(HomeDevice.UID));
			}
			buffer.append(']');
			return buffer.toString();
		} else {
			String permissionName = getName();
			if (permissionName != null) {
				return permissionName;
			}
			return ""; //$NON-NLS-1$
		}
	}
	
	/**
	 * For example, (com.zalnoren.mbs.services.hdm.HomeDevicePermission "*" "get,device"); the
	 * second quoted part is dropped when actions are null or empty.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append('(');
		sb.append(getClass().getName());
		sb.append(" \"");//$NON-NLS-1$
		sb.append(getPropertiesString());
		String actionsText = getActions();
		if (actionsText != null && actionsText.length() > 0) {
			sb.append("\" \"");
			sb.append(actionsText);
		}
		sb.append("\")"); //$NON-NLS-1$
		return sb.toString();
	}
	
	public PermissionCollection newPermissionCollection() {
		return new HDPermissionCollection();
	}
	
	/**
	 * Newest-first list linked through the next field of its own copy of each permission added.
	 */
	private static class HDPermissionCollection extends PermissionCollection {
		private HomeDevicePermission first;
		
		public void add(final Permission permission) {
			if (! (permission instanceof HomeDevicePermission)) {
				throw new IllegalArgumentException("Invalid Permission:" + permission); //$NON-NLS-1$
			}
			if (isReadOnly()) {
				throw new SecurityException("Attempt to add a Permission to a readonly PermissionCollection");
			}
			HomeDevicePermission hdPermission = new HomeDevicePermission((HomeDevicePermission)permission);
			hdPermission.next = first;
			first = hdPermission;
		}
		
		public Enumeration<Permission> elements() {
			return new HomeDevicePermissionEnum(first);
		}
		
		public boolean implies(final Permission p) {
			if (! (p instanceof HomeDevicePermission)) {
				return false;
			}
			HomeDevicePermission permission = (HomeDevicePermission)p;
			if (permission.devicesProperties == null) {
				for (HomeDevicePermission hdPermission = first; hdPermission != null; hdPermission = hdPermission.next) {
					if (hdPermission.implies(permission)) {
						return true;
					}
				}
				return false;
			}
			int n = permission.devicesProperties.length;
			if (permission.accessibleDevices == null) {
				permission.accessibleDevices = new boolean[n];
				for (int i = 0; i < n; i++) {
					permission.accessibleDevices[i] = true;
				}
				return setNotAccessibleDevices(permission, true, n);
			}
			return setNotAccessibleDevices(permission, false, n);
		}
		
		/**
		 * A device stays accessible if any one member's mask covers the request and that member's
		 * filter matches. Example: A (get, filter (UID=a)) and B (get,device, no filter) are asked
		 * for device on devices a and b. A's 0x1 lacks bit 0x2, but B covers both devices, so both
		 * stay accessible and true is returned.
		 */
		private boolean setNotAccessibleDevices(HomeDevicePermission permission, boolean skipCheckIsAccessible, int size) {
			for (int i = 0; i < size; i++) {
				if (skipCheckIsAccessible || permission.accessibleDevices[i]) {
					// The loop ends only by break or return. Reaching the end of the list without
					// a match strikes the device, and the method returns false once all devices
					// are struck.
					for (HomeDevicePermission hdPermission = first; true; hdPermission = hdPermission.next) {
						if (hdPermission == null) {
							permission.accessibleDevices[i] = false;
							if (++permission.notAccessibleDevices == size) {
								return false;
							}
							break;
						} else if ((hdPermission.mask & permission.mask) == permission.mask && hdPermission.matchFilter(permission.devicesProperties[i])) {
							break;
						}
					}
				}
			}
			return true;
		}
	}
	
	/**
	 * Yields the collection's copies, not the added instances, starting from the head captured by
	 * elements(); later additions are not seen.
	 */
	private static class HomeDevicePermissionEnum implements Enumeration<Permission> {
		private HomeDevicePermission permission;
		
		private HomeDevicePermissionEnum(HomeDevicePermission permission) {
			this.permission = permission;
		}
		
		public boolean hasMoreElements() {
			return permission != null;
		}
		
		public Permission nextElement() {
			HomeDevicePermission result = permission;
			if (result == null) {
				throw new NoSuchElementException();
			}
			permission = permission.next;
			return result;
		}
	}
}
