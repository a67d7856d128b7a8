package com.zalnoren.mbs.services.eventadmin;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * This permission can be used to restrict the ability to publish 
and/or subscribe to events with specific properties.
 */
@SuppressWarnings("unchecked")
public final class EventPropertiesPermission extends Permission {
	
    /**
     * The mask of the permission actions.
     */
    private int mask;
    /**
     * The filter.
     */
    private Filter filter;
    /**
     * Set only by the map constructor, which leaves filter null; filter-based instances keep this
     * null, so exactly one of the two is non-null unless the filter string is "*".
     */
    private transient Map<String, ?> properties;
    
    private static final long serialVersionUID = -5585810767363095781L;
    public final static String PUBLISH = "publish";
    public final static String SUBSCRIBE = "subscribe";
    
    /**
     * Publish action mask.
     */
    private static final int ACTION_PUBLISH = 0x0001;
    /**
     * Subscribe action mask.
     */
    private static final int ACTION_SUBSCRIBE = 0x0002;
    
    private static final String DELIM = ",";
    /**
     * The actions of the permission.
     */
    private String actions = null;
    
    /**
     * Creates new EventPropertiesPermission object.
     * 
     * @param filterString The filter string.
     * @param actions The actions string.
     * 
     * @throws IllegalArgumentException If filter is incorrect or action string
     * is incorrect.
     */
    public EventPropertiesPermission(final String filterString, final String actions) {
    	super(filterString);
    	
    	this.actions = actions;
    	// Parsing actions before the filter means a bad action string is reported even when the
    	// filter is also invalid.
    	this.mask = initActions(actions);
    	this.filter = parseFilter(filterString);
    }
    
    /**
     * Creates new EventPropertiesPermission object.
     * 
     * @param properties The properties.
     * @param actions The actions string.
     * 
     * @throws IllegalArgumentException If action string is incorrect.
     */
    public EventPropertiesPermission(final Map<String, ?> properties, final String actions) {
    	// The name is empty because this form carries concrete event properties, not a filter to
    	// match against.
    	super("");
    	
    	this.properties = new HashMap<String, Object>(properties);;
    	this.actions = actions;
    	this.mask = initActions(actions);
    }
    
    /**
     * Parses action string.
     * 
     * @param actionString The action string.
     * @throws IllegalArgumentException If action string is incorrect.
     */
    private int initActions(final String actionString) {
    	// A null action string gives mask 0, and such a permission neither implies nor is implied
    	// by any other.
    	if(actionString == null) {
    		return 0;
    	}
    	
    	int mask = 0;
		// Tokens are trimmed and matched case-insensitively, so " Publish , SUBSCRIBE" yields mask
		// 3; an empty token between two commas is skipped by the tokenizer.
		StringTokenizer st = new StringTokenizer(actionString,DELIM, false);
		while (st.hasMoreTokens()) {
			final String actionId = st.nextToken().trim(); 
			if(PUBLISH.equalsIgnoreCase(actionId)) {
				mask |= ACTION_PUBLISH;
				
			} else if(SUBSCRIBE.equalsIgnoreCase(actionId)) {
				mask |= ACTION_SUBSCRIBE;
				
			} else {
				throw new IllegalArgumentException("Incorrect permission format: " + actionString);
			}
		}
		
		return mask;
    }
    
    /**
     * Parses filter string.
     * 
     * @param FilterString The filter string.
     * @throws IllegalArgumentException If filter is incorrect.
     */
    private static Filter parseFilter(String FilterString) {
    	// A lone "*" becomes a null filter, which implies() treats as matching any properties.
    	FilterString = FilterString.trim();    	
		if(FilterString.length() == 1 && FilterString.charAt(0) == '*') {
    		return null;    		
    	}
		try {
			return FrameworkUtil.createFilter(FilterString);
		} catch (InvalidSyntaxException ise) {
			final IllegalArgumentException iae = new IllegalArgumentException("Invalid filter: " + FilterString);
			iae.initCause(ise);
			
			throw iae;
		}
    }

    /* (non-Javadoc)
     * @see java.security.Permission#implies(java.security.Permission)
     */
    public boolean implies(final Permission permission) {
    	
    	if(permission instanceof EventPropertiesPermission) {
    		final EventPropertiesPermission other = (EventPropertiesPermission)permission;
    		
    		// Every requested action must be held: a "publish" permission does not imply one asking
    		// for "publish,subscribe" (1 & 3 != 3).
    		if(other.mask > 0 && (this.mask & other.mask) == other.mask) {
    			// filter is null if the filter string is "*"
    			if(this.filter == null) {
    				return true;
    			}
    			
    			// Only a permission built from a property map can be implied by a real filter; a
    			// filter-based permission is never implied here unless this filter is "*".
    			if(other.properties != null) {
    				return this.filter.matches(other.properties);
    			}    			
    		}   		
    	}
    	
    	return false;
    }
    
    /* (non-Javadoc)
     * @see java.security.Permission#equals(java.lang.Object)
     */
    public boolean equals(final Object obj) {
    	if((obj instanceof EventPropertiesPermission) &&
    			(this.mask == ((EventPropertiesPermission)obj).mask)) {
    		
    		final EventPropertiesPermission other = (EventPropertiesPermission)obj;
        	
        	// Property-based and filter-based instances never compare equal, because one side has
        	// properties and the other has null.
        	if(this.properties != null) {
        		return this.properties.equals(other.properties);
        		
        	} else {
            	return this.filter != null ? this.filter.equals(other.filter) : other.filter == null;
        	}
        	
    	}
    	return false;
    }
    
    /* (non-Javadoc)
     * @see java.security.Permission#hashCode()
     */
    public int hashCode() {
    	
    	if(properties != null) {
    		// Same fields as equals(), so equal permissions share a hash; actions text is ignored,
    		// so "publish" and "PUBLISH" hash alike.
    		return (101 * properties.hashCode()) + (97 * mask);
    		
    	} else {
        	return (101 * (filter != null ? filter.hashCode() : 0)) + (97 * mask);
    	}
    }

    /* (non-Javadoc)
     * @see java.security.Permission#getActions()
     */
    public String getActions() {
    	return actions;
    }
     
    public PermissionCollection newPermissionCollection(){
    	return new EventPropertiesPermissionCollection();
    }
    
    /**
     * Class for EventPropertiesPermission collection.
     */
    private static class EventPropertiesPermissionCollection extends PermissionCollection{
    	private static final long serialVersionUID = -306692063729617186L;
    
    	private List<EventPropertiesPermission> perms = new ArrayList<EventPropertiesPermission>();
    	
        @Override
        public void add(Permission permission){
        	
        	if(isReadOnly()) {
        		throw new SecurityException("Attempt to add a Permission to a readonly PermissionCollection");
        	}
        	
        	// Other permission types are silently ignored rather than rejected.
        	if(permission instanceof EventPropertiesPermission) {
        		perms.add((EventPropertiesPermission)permission);
        	}
        }

        @Override
        public boolean implies(Permission permission){

        	if(permission instanceof EventPropertiesPermission) {
        		for(EventPropertiesPermission perm : perms){
                    if(perm.implies(permission)){
                        return true;
                    }
                }
        	}
        	
            return false;
        }

        @Override
        public Enumeration<Permission> elements(){
        	// Enumerates a copy, so adds after this call do not affect the returned enumeration.
        	return Collections.enumeration(new ArrayList<Permission>(perms));
        }
    }
}
