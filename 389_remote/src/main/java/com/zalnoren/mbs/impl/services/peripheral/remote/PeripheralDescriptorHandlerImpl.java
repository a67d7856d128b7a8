/*
 * Exposes PeripheralAdmin descriptor operations to remote callers. Maps coming in are turned into
 * descriptors, and descriptors going out are turned into maps, both through PeripheralRemoteUtils.
 * The listing is sorted by UID. Driver actions arrive as strings and are sent either to the admin
 * (enable, disable) or to the descriptor's DriverInfo (start, stop, install, uninstall, update).
 */
package com.zalnoren.mbs.impl.services.peripheral.remote;

import com.zalnoren.mbs.services.peripheral.DriverInfo;
import com.zalnoren.mbs.services.peripheral.Peripheral;
import com.zalnoren.mbs.services.peripheral.PeripheralAdmin;
import com.zalnoren.mbs.services.peripheral.PeripheralDescriptor;
import com.zalnoren.mbs.services.peripheral.remote.PeripheralDescriptorAdminHandler;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

public class PeripheralDescriptorHandlerImpl implements PeripheralDescriptorAdminHandler {

	private final PeripheralAdmin perAdmin;
	
	public PeripheralDescriptorHandlerImpl(PeripheralAdmin perAdmin){
		this.perAdmin = perAdmin;
	}

	public void addDescriptor(Map element) {
		// A null map is rejected before any conversion is attempted.
		if (element == null) {
			throw new IllegalArgumentException("Null peripheral descriptor.");
		}
		PeripheralDescriptor periphDescr = PeripheralRemoteUtils.createPeripheralDescriptor(element);
		perAdmin.addDescriptor(periphDescr);
	}

	public Boolean removeDescriptor(String id) {
		// Wraps the primitive result in a Boolean object for the remote reply.
		return perAdmin.removeDescriptor(id) ? Boolean.TRUE : Boolean.FALSE;
	}
	
	public Map getDescriptor(String id) {
		PeripheralDescriptor periphDescr = perAdmin.getDescriptor(id);
		if (periphDescr == null) {
			return null;
		}
		Map periphDescrInfo = PeripheralRemoteUtils.getPeripheralDescriptorInfo(perAdmin, periphDescr);
		return periphDescrInfo;
	}

	/**
	 * If either the peripheral or the descriptor is not found, the method returns silently and
	 * nothing changes.
	 */
	public void setPeripheralDescriptor(String uid, String descriptorID) {
		Peripheral peripheral = perAdmin.getPeripheral(uid);
		if (peripheral == null) {
			return;
		}
		
		PeripheralDescriptor descriptor = perAdmin.getDescriptor(descriptorID);
		if (descriptor == null) {
			return;
		}
		
		peripheral.setDescriptor(descriptor);
	}

	public void setDescriptors(Map[] newDescriptors) {
		
		// A null array is ignored, and the current descriptors are left as they are.
		if (newDescriptors == null) {
			return;
		}
		
		PeripheralDescriptor[] descriptors = PeripheralRemoteUtils.createPeripheralDescriptors(newDescriptors);		
		perAdmin.setDescriptors(descriptors);
	}	
	
	public Map[] getDescriptors() {
		PeripheralDescriptor[] descriptors = perAdmin.getDescriptors();
		Map[] descrInfo = PeripheralRemoteUtils.getPeripheralDescriptorsInfo(perAdmin, descriptors);
		// Orders by the "UID" entry; a map without a UID sorts first, and two such maps compare
		// equal.
		Arrays.sort(descrInfo, new Comparator(){
			public int compare(Object arg0, Object arg1) {
				String name0 = (String)((Map)arg0).get(PeripheralRemoteConstants.PROPERTY_UID);
				String name1 = (String)((Map)arg1).get(PeripheralRemoteConstants.PROPERTY_UID);
				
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
		return descrInfo;
	}	
	
	/**
	 * Enable and disable go through the admin by descriptor UID rather than through the descriptor
	 * object itself.
	 */
	private void enableDescriptor(PeripheralDescriptor pd) {
		if (pd != null) {
			perAdmin.setDescriptorEnabled(pd.getUID(), true);
		}
	}
	
	private void disableDescriptor(PeripheralDescriptor pd) {
		if (pd != null) {
			perAdmin.setDescriptorEnabled(pd.getUID(), false);
		} 
	}	
	
	
	/**
	 * Returns "" on success, for an unknown descriptor, or when there is no DriverInfo; if an
	 * action throws, it returns the exception's message instead, which can be null.
	 */
	public String actionDriver(String descriptorUID, String action) {
		
		String result = "";
		PeripheralDescriptor pd = perAdmin.getDescriptor(descriptorUID);
		if (null == pd) {
			return result;
		}
		
		try {
			// Enable and disable are applied before the DriverInfo check, so they take effect even
			// for descriptors that have no driver info.
			if ("enable".equals(action)) {
				enableDescriptor(pd);
			} else if ("disable".equals(action)) {
				disableDescriptor(pd);
			}
			
			DriverInfo di = pd.getDriverInfo();
			if (null == di) {
				return result;
			}
			
			if ("start".equals(action)) {				
			 	di.start();
			} else if ("stop".equals(action)) {
			 	di.stop();
			} else if ("install".equals(action)) {
			 	di.install();
			} else if ("uninstall".equals(action)) {
			 	di.uninstall();
			} else if ("update".equals(action)) {
			 	di.update();
			}   
		} catch(Exception e) {
			result = e.getMessage();
		}
		
		return result;		
	}

}
