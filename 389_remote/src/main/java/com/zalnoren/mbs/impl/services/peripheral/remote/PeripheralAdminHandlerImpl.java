/*
 * Exposes PeripheralAdmin peripheral operations to remote callers as plain maps and strings.
 * Listing can add a clause to the caller's LDAP-style filter that leaves out peripherals that are
 * not associated, then converts the results to maps through PeripheralRemoteUtils and sorts them
 * by name. Single lookups fail loudly on a bad UID, while add, remove, associate and the
 * string-keyed actions are passed through to the admin.
 */
package com.zalnoren.mbs.impl.services.peripheral.remote;

import com.zalnoren.mbs.services.peripheral.Peripheral;
import com.zalnoren.mbs.services.peripheral.PeripheralAdmin;
import com.zalnoren.mbs.services.peripheral.PeripheralDescriptor;
import com.zalnoren.mbs.services.peripheral.remote.PeripheralAdminHandler;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

public class PeripheralAdminHandlerImpl implements PeripheralAdminHandler {
	
	public PeripheralAdmin periphAdmin;
	private static final String PERIPHERAL_HIDE_NOT_ASSOCIATED = "peripheral.hide.notAssociated";
	private static final String PERIPHERAL_STATUS = "peripheral.status";
	
	public PeripheralAdminHandlerImpl(PeripheralAdmin periphAdmin){
		this.periphAdmin = periphAdmin;
	}

	public Map[] getPeripherals(String filter) {
		// A blank or all-whitespace filter becomes null, so the admin is asked for every
		// peripheral.
		if(filter != null){
			filter = filter.trim();
			filter = filter.length() == 0 ? null : filter; 
		}
		String filterString = filter;
		boolean hideNotAssociated = false;
		// If the property cannot be read, the exception is swallowed and hiding stays off.
		try {
			hideNotAssociated = Activator.getSecurityUtil().getBooleanProperty(PERIPHERAL_HIDE_NOT_ASSOCIATED);
		} catch (Exception e) {
		}
		if(hideNotAssociated){
			if(filterString != null){
				// Example: filter "(a=b)" becomes "(&(a=b)(!(peripheral.status=S)))", with S being
				// Peripheral.STATUS_NOT_ASSOCIATED; with no filter, only the negated clause is
				// used.
				filterString = "(&" + filterString + "(!(" + PERIPHERAL_STATUS + '=' + Peripheral.STATUS_NOT_ASSOCIATED + ")))";
			} else {
				filterString = "(!(" + PERIPHERAL_STATUS + '=' + Peripheral.STATUS_NOT_ASSOCIATED + "))";
			}
		}
		Peripheral[] peripherals = periphAdmin.getPeripherals(filterString);
		if (peripherals == null) {
			return null;
		}
		Map[] peripheralsInfo = PeripheralRemoteUtils.getPeripheralsInfo(periphAdmin, peripherals);
		
		// Orders by the "Name" entry; a map without a name sorts before any named one, and two
		// unnamed maps compare equal.
		Arrays.sort(peripheralsInfo, new Comparator(){
			public int compare(Object arg0, Object arg1) {
				String name0 = (String)((Map)arg0).get(PeripheralRemoteConstants.PROPERTY_NAME);
				String name1 = (String)((Map)arg1).get(PeripheralRemoteConstants.PROPERTY_NAME);
				
				if (name0 == null) {
					return name1 != null ? -1 : 0;
				} else {
					 if (name1 == null) {
						 return 1;
					 } else {
						 return name0.compareTo(name1);
					 }										
				}
				
			}
		});
		return peripheralsInfo;
		
	}

	/**
	 * Trims the UID before the lookup, and throws IllegalArgumentException for a null or unknown
	 * UID, so callers never get a null map back.
	 */
	private Map getPeripheralInfo(String uid) {
		if (uid == null) {
			throw new IllegalArgumentException("Null UID");
		}
		uid = uid.trim();
		
		Peripheral peripheral = periphAdmin.getPeripheral(uid);
		if (peripheral == null) {
			throw new IllegalArgumentException("Incorrect UID " + uid);
		}
		Map peripheralInfo = PeripheralRemoteUtils.getPeripheralInfo(periphAdmin, peripheral);
		return peripheralInfo;		
	}
	
	public Map getPeripheral(String uid) {
		Map peripheral = this.getPeripheralInfo(uid);	
		return peripheral;
	}

	public void addPeripheral(String nativeID, Map properties, Object peer) {
		if(periphAdmin != null){
			periphAdmin.addPeripheral(nativeID, properties, peer);
		}
	}

	public void removePeripheral(String nativeID) {
		if(periphAdmin != null){
			periphAdmin.removePeripheral(nativeID);
		}
	}
	
	private static void enablePeripheral(Peripheral per) {
		if (per != null) {
			per.setEnabled(true);
		}
	}
	
	private static void disablePeripheral(Peripheral per) {
		if (per != null) {
			per.setEnabled(false);
		} 
	}
	
	/**
	 * The result is always an empty string.
	 */
	public String assocPeripheral(String perUID, String descrUID) {

		Peripheral per = periphAdmin.getPeripheral(perUID);
		PeripheralDescriptor descr = periphAdmin.getDescriptor(descrUID);
		periphAdmin.associatePeripheral(per, descr);
		return "";
	}


	/**
	 * Recognises "uninstall", "enable" and "disable"; any other action does nothing, and the
	 * result is always an empty string.
	 */
	public String actionPeripheral(String uid, String action) {
		if ("uninstall".equals(action)) {
			Peripheral per = periphAdmin.getPeripheral(uid);
			// The key is the same string as
			// PeripheralRemoteConstants.PROPERTY_PERIPHERAL_OBSERVER_ID.
			Object oid = per.getProperties().get("peripheral.observerID");
			if (null == oid) {
				//peripherals reported by an observer are not removed here
				this.removePeripheral(uid);
			}
		} else if ("enable".equals(action)) {
			Peripheral per = periphAdmin.getPeripheral(uid);
			enablePeripheral(per);
		} else if ("disable".equals(action)) {
			Peripheral per = periphAdmin.getPeripheral(uid);
			disablePeripheral(per);
		} 
		return "";
	}
}
