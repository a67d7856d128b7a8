package com.zalnoren.mbs.impl.services.useradmin;

import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.security.AccessController;

import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.UserAdminPermission;

/**
 * Secure dictionary holding the properties or the credentials of a role.
 */
class Properties extends ExternalizableDictionary {

    /**
     * Authentication and authorization action required on change of the properties/credentials
     */
    protected String changeAction = null;

    /**
     * Authorization action required on obtaining of the properties/credentials value
     */
    protected String getAction = null;

    /**
     * UserAdmin object
     */
    protected UserAdminImpl ua;

    /**
     * Role object
     */
    protected Role role;

    /**
     * Is the secure data saved in the database
     */
    protected boolean saved;

    /**
     * Skip the security check
     */
    boolean skipSecurity = false;

    /**
     * Constructor
     * @param ua UserAdmin object
     * @param changeAction Authentication and authorization action required on change of the properties/credentials
     * @param getAction Authorization action required on obtaining of the properties/credentials value
     */
    Properties(UserAdminImpl ua, Role role, int size, String changeAction, String getAction) {
        // A load factor of 1.0 with the small initial sizes used by callers keeps the table
        // compact for the few entries a role usually has.
        super(size, (float)1.0);
        this.role = role;
        this.ua = ua;
        saved = false;
        this.changeAction = changeAction;
        this.getAction = getAction;
    }

    /**
     * Returns the value to which the specified key is mapped in this dictionary.
     * If the value is byte[] a clone of it is returned.
     * @param key a key in the dictionary.
     * @return the value to which the key is mapped in this dictionary;
     * null if the key is not mapped to any value in this dictionary.
     * @throws NullPointerException if the key is null.
     * @throws IllegalArgumentException if the key is not a String.
     * @throws SecurityException if there is a security manager,
     * and the caller does not have the permission which implies
     * UserAdminPermission(key, changeAction) or UserAdminPermission(key, getAction).
     */
    public Object get(Object key) {
        // Every access first checks that the UserAdmin instance is still valid, so a stale
        // reference fails with IllegalStateException.
        ua.hasValid();
        
        if (key == null) {
            throw new NullPointerException("key is null");
        }
        
        if (!(key instanceof String)) {
            throw new IllegalArgumentException("bad key instance");

        }
        // check permission
        checkPerms((String)key);
        
        Object result = super.get(key);

        // Byte arrays are copied so a caller cannot change stored credentials by writing into the
        // returned array.
        if (result instanceof byte[]) {
            byte[] tmp = new byte[((byte[])result).length];
            System.arraycopy((byte[])result, 0, tmp, 0, tmp.length);
            result = tmp;
        }

        return result;
    }

    /**
     * Checks whether the caller has permission which implies
     * UserAdminPermission(key, changeAction), or failing that
     * UserAdminPermission(key, getAction), and throws the SecurityException
     * otherwise.
     * @throws SecurityException if there is a security manager,
     * and the caller does not have the required permission.
     */
    void checkPerms(String key) {
        // Holding the change permission is enough to read; only when that check fails is the get
        // permission tried instead.
        if (Activator.security) {
            try {
                AccessController.checkPermission(new UserAdminPermission(key, changeAction));
            } catch (SecurityException se) {
                // With no get action (the properties case) a failed change check is swallowed, so
                // reading properties needs no permission.
                if (getAction != null) {
                    AccessController.checkPermission(new UserAdminPermission(key, getAction));
                }
            }
        }
    }
    
    /**
     * Puts the specified value to which the specified key is mapped in this dictionary.
     * The key must be String instance. 
     * The value must be byte[] or String instance. Neither the key nor the value can be null.
     * Before the operation a check of the caller to have the permission which 
     * implies UserAdminPermission(key, changeAction) is made and if there
     * is no such, a SecurityException is thrown.
     * After the put operation the dictionary is saved, a role changed event is
     * broadcast and the method returns the 
     * previous value associated with key, or null if there was no mapping for key.
     * @param key the hashtable key.
     * @param value the value.
     * @return the previous value of the specified key in this dictionary,
     * or null if it did not have one.
     * @exception IllegalArgumentException if the key or value
     * is of an invalid type.
     * @exception NullPointerException if the key or value
     * is null.
     * @exception SecurityException if there is a security manager,
     * and the caller does not have the permission which implies
     * UserAdminPermission(key, changeAction).
     */
    public Object put(Object key, Object value) {
        ua.hasValid();
        
        if (key == null || value == null) {
            throw new NullPointerException("key or value is null");
        }
        
        // Only String keys with String or byte[] values are accepted, matching the UserAdmin
        // dictionary rules.
        if ((!(key instanceof String) || (!(value instanceof byte[]) && !(value instanceof String)))) {
            throw new IllegalArgumentException("bad parameters instance");
        }
        
        // check permissions
        if (Activator.security && !skipSecurity) {
            AccessController.checkPermission(new UserAdminPermission((String)key, changeAction));
        }

        Object result = super.put(key, value);

        // Clearing saved forces the following save to write the changed dictionary instead of
        // returning early.
        saved = false;
    
        // save and broadcast event
        save(role.getName(), this, ua, getAction == null);
        // Event type 2 is sent after every successful change, so listeners see the role as
        // changed.
        ua.getLm().broadcastEvent(role, 2);
        
        return result;
    }
    
    /**
     * Removes the key (and its corresponding value) from this
     * dictionary. This method does nothing if the key is not present
     * in this dictionary. Before the operation a check of the caller
     * to have the permission which implies  
     * UserAdminPermission(key, changeAction) is made and
     * if there is no such, a SecurityException is thrown.
     * After the remove operation the dictionary is saved, a role changed event is
     * broadcast and the method returns the
     * value to which the key had been mapped in this dictionary,
     * or null if the key did not have a mapping.
     * @param key the key that needs to be removed.
     * @return the value to which the key had been mapped in this dictionary,
     * or null if the key did not have a mapping.
     * @throws NullPointerException if key is null.
     * @throws IllegalArgumentException if the key is not a String.
     * @throws SecurityException if there is a security manager,
     * and the caller does not have the permission which implies
     * UserAdminPermission(key, changeAction).
     */
    public Object remove(Object key) {
        ua.hasValid();

        if (key == null) {
            throw new NullPointerException("key is null");
        }
        if (!(key instanceof String)) {
            throw new IllegalArgumentException("bad key instance");
        }

        // check permissions
        if (Activator.security) AccessController.checkPermission(new UserAdminPermission((String)key, changeAction));

        Object result = super.remove(key);
        
        saved = false;
    
        // save and broadcast event
        save(role.getName(), this, ua, getAction == null);
        ua.getLm().broadcastEvent(role, 2);
        
        return result;
    }
    
    /**
     * Saves the properties set/credentials in the database.
     * @param ua UserAdmin object implementation.
     * @param pub is this a properties set or private credentials.
     */
    static void save(String name, Properties props, UserAdminImpl ua, boolean pub) {
        // A dictionary that is already saved is not written again; a null dictionary falls through
        // to deleting the stored node.
        if (props != null && props.saved) {
            return;
        }
        if (Activator.LOG_DEBUG) {
            ua.log.debug(NLS.fmt("[UserAdmin Core] Props/Creds save: {0}{1}", name, pub?" props":" creds"), null);
        }
        
        // The last path element is " props" or " creds", the same names load looks up under the
        // role node.
        String[] key = new String[] {UserAdminImpl.USERADMIN_ROLES_ROOT, name, pub?" props":" creds"};

        if (props != null) {
            // saved reflects whether the DB write succeeded, so a failed write is retried on the
            // next save.
            props.saved = ua.setValue(key, props, (byte)0x14);
        } else {
            // delete
            ua.deleteNode(key);
        }
    }
    
    /**
     * Loads the properties set/credentials from the database.
     * @param ua UserAdmin object implementation.
     * @param pub is this a properties set or private credentials.
     * @param roleNode DB representation of the role which properties need to be loaded.
     * @return properties set/credentials hashtable.
     * @throws IOException when an i/o error occurs.
     */
    static Properties load(UserAdminImpl ua, RoleImpl role, boolean pub, DBNode roleNode) throws IOException {
        if (Activator.LOG_DEBUG) {
            ua.log.debug(NLS.fmt("[UserAdmin Core] Props/Creds load: {0}{1}", role.getName(), pub?" props":" creds"), null);
        }

        DBNode propsNode = roleNode.find(pub?" props":" creds");

        Properties hash = null;

        if (propsNode != null) {
            // Credentials also carry the getCredential action, which makes getAction non-null and
            // marks them as private when saved.
            hash = (pub?new Properties(ua, role, 3, "changeProperty", null):new Properties(ua, role, 3, "changeCredential", "getCredential"));
            // Security is skipped while the DB fills the dictionary, and turned back on right
            // after, so later puts are checked again.
            hash.skipSecurity = true;
            propsNode.getValue(hash);
            hash.skipSecurity = false;
        }

        return hash;
    }


}
