package com.zalnoren.mbs.impl.services.useradmin;

import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.util.Dictionary;

import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;

/** 
 * Implements the {@link User} interface. The difference to its superclass
 * <b>RoleImpl</b> is that the user also has credentials, which are kept in the DB.<br>
 */

class UserImpl
	extends RoleImpl
	implements User
{
	/** The credentials of the user. */
	protected Properties creds;
	
	/**
	 * The constructor.
	 * 
	 * @param name
	 *            the user name.
	 * @param ua
	 *            the UserAdmin to which this user belongs.
	 */
	UserImpl(String name, UserAdminImpl ua)
	{
		this(name, Role.USER, ua);
	}
	
	UserImpl(String name, int type, UserAdminImpl ua)
	{
		super(name, type, ua);
	}
	
	/** 
	 * @see org.osgi.service.useradmin.User#getCredentials()
	 */
	public Dictionary getCredentials()
	{
		// Checked before any access, on every call.
		ua.hasValid();
		if (creds == null)
		{
			// Created on first access, with the permission action names used for writing and
			// reading credentials.
			creds = new Properties(ua, this, 3, "changeCredential", "getCredential"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (Activator.LOG_DEBUG)
		{
			ua.log.debug(NLS.fmt("[UserAdmin Core] User credentials obtained: Name: {0}", //$NON-NLS-1$
					name),
					null);
		}
		return creds;
	}
	
	/** 
	 * @see org.osgi.service.useradmin.User#hasCredential(java.lang.String, java.lang.Object)
	 */
	public boolean hasCredential(String key, Object value)
	{
		ua.hasValid();
		
		if (Activator.LOG_DEBUG)
		{
			ua.log.debug(NLS.fmt("[UserAdmin Core] User credential check: Name: {0}Cred: {1}", //$NON-NLS-1$
					name, 
					key),
					null);
		}
		
		if (key == null )
		{
			throw new NullPointerException("key is null"); //$NON-NLS-1$
		}
		
		if (value == null)
		{
			throw new NullPointerException("value is null"); //$NON-NLS-1$
		}
		
		// Only String and byte[] credential values are supported. Any other type never matches,
		// rather than causing an error.
		if (!(value instanceof String) && !(value instanceof byte[]))
		{
			return false;
		}
		
		// Credentials are created lazily by getCredentials(). Until then, or after an empty set
		// was dropped on save, no credential matches.
		if (creds == null) {
			return false;
		}
		try
		{
			Object obj = creds.get(key);
			// A String is compared with equals and a byte[] element by element. A stored value of
			// the other type raises ClassCastException and counts as no match.
			return obj == null
					? false
					: value instanceof String
							? obj.equals(value)
							: arraysEquals((byte[])obj, (byte[])value);				
		}
		catch (ClassCastException cce)
		{
			return false;
		}
	}
	
	protected void save()
	{
		super.save();
		// An empty credential set is stored as null, so it is saved as having no credentials.
		if (creds != null && creds.size() == 0) creds = null;
		Properties.save(name, creds, ua, false);
	}
	
	protected void load(DBNode roleNode)
	throws IOException
	{
		super.load(roleNode);
		creds = Properties.load(ua, this, false, roleNode);
		// After loading, plain users always get a credential set, and a property set seeded with
		// "username" when none was stored. Other role types keep whatever was loaded.
		if (type == Role.USER) {
			if (creds == null) creds = new Properties(ua, this, 3, "changeCredential", "getCredential"); //$NON-NLS-1$ //$NON-NLS-2$
			if (props == null) {
				props = new Properties(ua, this, 1, "changeProperty", null); //$NON-NLS-1$
				props.put("username", name); //$NON-NLS-1$
			}
		}
	}
	
	
	private boolean arraysEquals(byte[] array1, byte[] array2) {
		if (array1 == array2) {
			return true;
		}		if (array1 == null || array2 == null) {
			return false;
		}
		int length = array1.length;
		if (array2.length != length) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (array1[i] != array2[i]) {
				return false;
			}
		}
		return true;
	}
}
