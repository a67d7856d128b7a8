/*
 * Deprecated all-or-nothing permission. The constructor ignores its filter and actions, so every
 * instance has an empty name and empty actions, and equals and implies accept any instance of the
 * class. Its collection keeps a newest-first list linked through the private next field. The
 * collection implies a request of this type whenever any stored entry does, which under these
 * rules means whenever the list is non-empty. The enumeration walks the same links.
 */
package com.zalnoren.mbs.services.hdm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.NoSuchElementException;

@Deprecated
public class HomeDeviceAdminPermission extends Permission {
	private HomeDeviceAdminPermission next;
    
    public HomeDeviceAdminPermission(String filter, String actions){
        super(""); //$NON-NLS-1$
    }

    /**
     * A constant hash fits equals, which treats all instances as equal.
     */
    public int hashCode(){
        return 0;
    }

    public boolean equals(Object obj){
        return obj instanceof HomeDeviceAdminPermission;
    }
    
    public String getActions(){
        return ""; //$NON-NLS-1$
    }
    
	public boolean implies(Permission p){
        return p instanceof HomeDeviceAdminPermission;
    }

    public PermissionCollection newPermissionCollection(){
        return new HDAPermissionCollection();
    }
    
    /**
     * Singly linked list threaded through the next field, newest first. Each collection links its
     * own instance, so a permission added to several collections keeps each list intact.
     */
    private class HDAPermissionCollection extends PermissionCollection {
    	private HomeDeviceAdminPermission first;
    	public void add(Permission permission){
    		
    		if( ! (permission instanceof HomeDeviceAdminPermission) ){
            	throw new IllegalArgumentException("Invalid Permission:" + permission); //$NON-NLS-1$
            }
    		
    		// After PermissionCollection.setReadOnly is called, every later add fails here.
    		if (isReadOnly()) {
    			throw new SecurityException("Attempt to add a Permission to a readonly PermissionCollection");
    		}
    		
    		// The argument itself is not stored; since all instances behave alike, a fresh one
    		// serves in its place.
    		HomeDeviceAdminPermission hdaPermission = new HomeDeviceAdminPermission(null, null);
			hdaPermission.next = first;
            first = hdaPermission;
		}
		
		
		public Enumeration<Permission> elements(){
			return new HomeDeviceAdminPermissionEnum(first);
		}


		public boolean implies(Permission permission) {
			if( ! (permission instanceof HomeDeviceAdminPermission) ){
				return false;
			}
			
			for(HomeDeviceAdminPermission hdaPermission = first; hdaPermission != null; hdaPermission = hdaPermission.next)
				if(hdaPermission.implies(permission))
					return true;
			
			return false;
		}
    }
    
    private class HomeDeviceAdminPermissionEnum implements Enumeration<Permission>{
    	/**
    	 * Starts at the head captured when elements() runs; entries added later are linked before
    	 * it and are not seen.
    	 */
    	private HomeDeviceAdminPermissionEnum(HomeDeviceAdminPermission first){
    		permission = first;
    	}
    	
    	private HomeDeviceAdminPermission permission;
    	
		public boolean hasMoreElements(){
			return permission != null;
		}

		public Permission nextElement(){
			HomeDeviceAdminPermission result = permission;
			if(result == null){
				throw new NoSuchElementException();
			}
			
			permission = permission.next;
			return result;
		}
    	
    }
}
