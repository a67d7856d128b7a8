package com.zalnoren.mbs.impl.services.useradmin;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.useradmin.Authorization;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.service.useradmin.UserAdminPermission;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Secure implementation of org.osgi.service.useradmin.UserAdmin.
 * @see org.osgi.service.useradmin.UserAdmin
 * 
 */
public class UserAdminImpl implements UserAdmin, PrivilegedDispatcher {
    boolean INVALID = false;

    final static String USERADMIN_ROLES_ROOT = "USERADMIN_ROLES_ROOT";
    final static String USERNAME = "username";
    final static String ADMINISTRATION_GROUP = "administration";
    final static String ANONYMOUS_USER = "anonymous";
    final static String USER_ANYONE = "user.anyone";
    
    static UserAdminPermission adminPermission = null;

    /**
     * Manager for the work with the UserAdminListener objects.
     */
    ListenersManager lm;
    
    Log log;
    
    /**
     * The roles table. Inside it are the roles objects, mapped to their names. The roles
     * objects are from one of the inherited from the role object classes. 
     */
    HashMap roles;
    
    /**
     * Removed roles whose DB nodes could not be deleted.
     */
    private ArrayList deleted;
    
    private GroupImpl administration;
    private User anonymous;
        
    BundleContext bc;
    DB db;
    DBManager dbMan;
    
    static Object synch = new Object();
    
    boolean closed = false;
    private final static String USERADMIN_CUSTOM_DB_NAME = "useradmin";

    ServiceTracker dbTracker;
    
    private final static int LOAD = 1;
    private final static int GET_DB = 2;
    
    UserAdminImpl(BundleContext bc, Log log) {
        // Activator.time records startup ticks at fixed indices while the service is being built.
        if (Activator.startup) Activator.time[2] = Time.getTick();
        this.log = log;
        this.bc = bc;

        deleted = null;
        dbTracker = new ServiceTracker(bc, DBManager.class.getName(), null);
        dbTracker.open();
        
        // load must run before the put below, because load0 creates the roles map.
        load();
        if (Activator.startup) Activator.time[3] = Time.getTick();
        
        // user.anyone is always added in memory but never saved here, and removeRole refuses to
        // remove it.
        roles.put(USER_ANYONE, new RoleImpl(USER_ANYONE, Role.ROLE, this));
        if (Activator.startup) Activator.time[4] = Time.getTick();

        if (Activator.LOG_DEBUG) log.debug("[UserAdmin Core] Construction complete.", null);
    }

    ListenersManager getLm() {
        synchronized (synch) {
            if (lm == null) {
                lm = new ListenersManager(bc, log); 
            } 
            return lm;
        }
    }

    /**
     * Creates new role with the specified name, type and no properties.
     * The caller must have the admin permission; if the role is created the
     * listeners are notified.
     * If a role with this name already exists null is returned.
     * @param name name of the new role object
     * @param type type of the new role object. It must be Role.USER or Role.GROUP
     * @return newly created role
     * @throws SecurityException if the caller does not have the admin permission.
     * @throws IllegalArgumentException if the type or the name is invalid 
     * @throws NullPointerException if the name is null
     * @see org.osgi.service.useradmin.UserAdmin#createRole(java.lang.String, int)
     */
    public Role createRole(String name, int type) {
        hasValid(); 
                
        // permissions check
        if (Activator.security) AccessController.checkPermission(adminPermission);
                
        RoleImpl newRole = null;
        // checkName returns true when the name is free; an existing name skips creation and null
        // is returned.
        if (checkNameAndType(name, type)) {
            synchronized(synch) {

                // create new object inherited from Role object
                if (type == Role.USER) {
                      newRole = new UserImpl(name, this);
                } else if (type == Role.GROUP) {
                      newRole = new GroupImpl(name, this);
                } else {
                    // Role.ROLE passes checkNameAndType but cannot be created here, so it is
                    // rejected at this point.
                    throw new IllegalArgumentException("invalid type for role");    
                }
        
                // put in hashtable
                roles.put(name, newRole);
                save(newRole);
                
            }
            // broadcasts listeners about new role creation
            getLm().broadcastEvent(newRole, 1);
        }
        if (Activator.LOG_DEBUG) log.debug(NLS.fmt("[UserAdmin Core] Role created: {0}[{1}]", name, Integer.toString(type)), null);

        return newRole;        
    }
    
    /**
     * Creates an authorization object for the given user.
     * @param user the user, or null for the anonymous user
     * @return the authorization object
     */
    public Authorization getAuthorization(User user) {
        hasValid();
        
        if (Activator.LOG_DEBUG) log.debug(NLS.fmt("[UserAdmin Core] Authorization object created: {0}", user==null?ANONYMOUS_USER : user.getName()), null);

        return new AuthorizationImpl(user, this);        
    }
    
    /**
     * Returns the role with the given name.
     * @param name the role name
     * @return the role, or null if there is none
     */
    public Role getRole(String name) {
        hasValid();
        
        // cannot do any check
        Role result = null;
        
        synchronized (synch) {
            // perform check
            if (!checkName(name)) {
                // The name is looked up only when checkName reports it is taken; a null or blank
                // name throws instead.
                result = (Role)roles.get(name);
                if (Activator.LOG_DEBUG) log.debug(NLS.fmt("[UserAdmin Core] Role found: {0}", name), null);
            }
        }

        return result;
    }
    
    /**
     * Returns the roles whose properties match the filter, or all roles if the filter is null.
     * @param filt the filter string
     * @return the matching roles
     * @throws InvalidSyntaxException if the filter is invalid
     */
    public Role[] getRoles(String filt) throws InvalidSyntaxException {
        hasValid();
        
        // cannot do any check
        Role[] result = null;
        
        if (Activator.LOG_DEBUG)
            log.debug(NLS.fmt("[UserAdmin Core] Roles list requested: {0}", filt), null);

        synchronized(synch) {
            Iterator iter = roles.values().iterator();

            if (filt == null) {
                // prepare return table                
                result = new Role[roles.size()];
                int i = 0;
                while(iter.hasNext()) {
                    result[i++] = (Role)iter.next();
                }
            } else {
                // create filter
                Filter filter = bc.createFilter(filt);
                ArrayList list = new ArrayList(roles.size());
        
                // select fitting elements
                while(iter.hasNext()) {
                    RoleImpl current = (RoleImpl)iter.next();
                    // Roles whose properties were never created cannot match any filter and are
                    // left out.
                    if (current.props != null && filter.match(current.props)) {
                        list.add(current);
                    }
                }
                
                // prepare return table
                result = new Role[list.size()];
                list.toArray(result);
            }
        }

        if (Activator.LOG_DEBUG)
            log.debug(NLS.fmt("[UserAdmin Core] Returning roles list: {0}", Integer.toString(result.length)), null);

        return result;
    }
    
    /**
     * Returns the only user with the given property value.
     * @param key the property key
     * @param value the property value
     * @return the user, or null if none or more than one match
     */
    public User getUser(String key, String value) {
        hasValid();
        
        // cannot do any check
        User user = null;
        boolean found = false;

        if (Activator.LOG_DEBUG)
            log.debug(NLS.fmt("[UserAdmin Core] User requested: {0}->{1}", key, value), null);

        synchronized (synch) {
            Iterator iter = roles.values().iterator();

            while(iter.hasNext()) {
                RoleImpl curr = (RoleImpl)iter.next();

                if (curr instanceof UserImpl) {
                    Dictionary props = curr.props;
                    if (props == null) {
                        continue;
                    }
                    Object val = props.get(key);
                    if (val != null && val instanceof String && val.equals(value)) {
                        // A second match ends the search with null, since the result must be
                        // unique.
                        if (found) {
                            return null;  // 2 Users found
                        }
                        found = true;
                        user = (User)curr;
                        if (Activator.LOG_DEBUG) log.debug("[UserAdmin Core] User found.", null);
                    }
                }
            }
        }

        return user;
        
    }

    /**
     * Removes the role with the specified name. 
     * @param name name of the role to remove.
     * @return true if the role is removed successfully.
     * @see org.osgi.service.useradmin.UserAdmin#removeRole(java.lang.String)
     */
    public boolean removeRole(String name) {
        hasValid();
        
        // permission check
        if (Activator.security) AccessController.checkPermission(adminPermission);

        if (Activator.LOG_DEBUG)
            log.debug(NLS.fmt("[UserAdmin Core] Role removal requested: {0}", name), null);

        // check the arguments
        if (checkName(name)) {
            if (Activator.LOG_DEBUG) log.debug("[UserAdmin Core] Role removal requested: Not found", null);
            return false;
        }

        if (name.equals(USER_ANYONE)) return false; // it is always present

        if (!Activator.allowAdministratorDeletion) {
            if (name.equals(ANONYMOUS_USER)) {
                return false;
            } else if (name.equals(ADMINISTRATION_GROUP)) {
                return false;
            } else if (administration == null) {
                administration = (GroupImpl)getRole(ADMINISTRATION_GROUP);
            }

            if (administration != null) {
                // A role that is the only one left in the administration group is kept, so that
                // group never loses its last member through removal.
                if (administration.haveOnly(name)) {
                    return false;
                }
            }
        } 
        
        RoleImpl removed = null;

        synchronized (synch) {
            // remove from hashtable
            removed = (RoleImpl)roles.remove(name);
            
            // remove all users and groups references to it
            Iterator iter = roles.values().iterator();
            while (iter.hasNext()) {
                ((RoleImpl)iter.next()).removeReference(removed);
            }

            // remove it from DB
            if (!delete(removed)) {
                if (deleted == null) {
                    deleted = new ArrayList(1);
                }
                deleted.add(removed);
            }
            if (Activator.LOG_DEBUG) log.debug(NLS.fmt("[UserAdmin Core] {0} has been removed", removed), null);
        }
        // broadcasts to all listeners about this removal
        getLm().broadcastEvent(removed, 4);

        return true;
    }

    private boolean checkName(String name) {
        if (name == null) {
            throw new NullPointerException("name is null");
        }

        if (name.trim().length() == 0) {
            throw new IllegalArgumentException("bad name");
        }
        
        synchronized (synch) {
            if (roles.containsKey(name)) {
                return false;
            } else {
                return true;
            }
        }
    }
    
    private boolean checkNameAndType(String name, int type) {
        if (type != Role.USER && type != Role.GROUP && type != Role.ROLE) {
            throw new IllegalArgumentException("bad type");    
        }

        return checkName(name);
    }

    protected void save(RoleImpl role) {
        role.save();

        if (Activator.LOG_DEBUG) log.debug("[UserAdmin Core] Role found.", null);
    }
    
    protected boolean delete(RoleImpl role) {
        return deleteNode(new String[] { USERADMIN_ROLES_ROOT, role.getName() });
    }
    
    boolean setValue(String[] name, Object obj, byte type) {
        DB db = getDB();
        if (db == null) {
            return false;
        }

        try {
            db.setValue(name, obj, type);
        } catch(IOException ioe) {
            return false;
        }

        return true;
    }

    boolean setValue(String[] name, int val) {
        DB db = getDB();
        if (db == null) {
            return false;
        }
        
        try {
            db.setValue(name, val);
        } catch(IOException ioe) {
            return false;
        }

        return true;
    }
    
    boolean deleteNode(String[] name) {
        DB db = getDB();
        if (db == null) {
            return false;
        }

        try {
            try {
                db.lock();
                DBNode toDelete = db.getNode(name);
                // Only an existing node is deleted; a missing node still counts as success.
                if (toDelete.isValid()) {
                    toDelete.delete();
                }
                if (Activator.LOG_DEBUG) log.debug("[UserAdmin Core] Construction complete.", null);
            } catch(IOException ioe) {
                if (Activator.LOG_DEBUG) log.debug("[UserAdmin Core] Construction complete.", ioe);
                return false;
            }
        } finally {
            db.unlock();
        }

        return true;
    }
    
    DB getDB() {
        try {
            return (DB)Activator.securityUtil.doPrivileged(this, GET_DB, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    private DB getDB0() {
        DB db = null;
        // The tracker is queried outside the lock; the cached DB is reused only while the same
        // DBManager is still present.
        DBManager dbMan = (DBManager)dbTracker.getService(); 
        synchronized (synch) {
            if (closed) {
                return null;
            } else if (dbMan == null) {
                this.dbMan = null;
                this.db = null;
            } else if (dbMan == this.dbMan && this.db != null) {
                db = this.db;
            }
        }
        if (db == null) {
            if (dbMan == null) {
                log.warning("[UserAdmin Core] DB Service is not available!", null);
                return null;
            }
            try {
                db = Activator.storeDBinDataRootDir? dbMan.getCustomDB(USERADMIN_CUSTOM_DB_NAME, Activator.bc.getDataFile(USERADMIN_CUSTOM_DB_NAME), Activator.dbCritical) :
                         Activator.externDir == null? dbMan.getCustomDB(USERADMIN_CUSTOM_DB_NAME, Activator.dbCritical) :
                             dbMan.getCustomDB(USERADMIN_CUSTOM_DB_NAME, Activator.externDir, Activator.dbCritical);
            } catch (Throwable t) {
                log.error("[UserAdmin Core] Could not get custom DB!", t);
            }
            // The state is checked again under the lock, because close may have run while the DB
            // was being opened; in that case the DB is released.
            synchronized (synch) {
                if (closed || db == null) {
                    try {
                        dbMan.ungetCustomDB(USERADMIN_CUSTOM_DB_NAME);
                    } catch (Throwable t) {
                        log.error("Error closing DB", t);
                    }
                    this.dbMan = null;
                    this.db = null;
                    return null;
                }
                this.db = db;
                this.dbMan = dbMan;
            }
        }
        return db;
    }

    void close() {
        dbTracker.close();
        DBManager dbMan = null;
        synchronized (synch) {
            closed = true;
            dbMan = this.dbMan;
        }
        if (dbMan != null) {
            try {
                dbMan.ungetCustomDB(USERADMIN_CUSTOM_DB_NAME);
            } catch (Throwable ioExc) {
                log.error("Error closing DB", ioExc);
            }
        }
    }

    /**
     * Loads the roles from the DB in a privileged block.
     */
    void load() {
        try {
            Activator.securityUtil.doPrivileged(this, LOAD, null);
        } catch (Exception e) {
            log.error("Error loading useradmin storage", e);
        }
    }
    
    private void load0() {
        roles = new HashMap(15);

        DB db = getDB();
        if (db == null) {
            return;
        }
        
        if (Activator.LOG_DEBUG) {
            log.debug("[UserAdmin Core] Load roles from DB.", null);
        }

        try {
            db.lock();
            // get users from DB
            DBNode rolesRoot = db.getNode(new String[] { USERADMIN_ROLES_ROOT });
            if (!rolesRoot.isValid()) {
                return;
            }
    
            DBNode roleNode = rolesRoot.firstChild();
            DBNode typeNode = null;
            
            if (roleNode != null) {
                do {
                    typeNode = roleNode.find("type");
                    // An unknown type value leaves role null, and the load call below would fail
                    // with a NullPointerException.
                    int type = typeNode.getIntValue();

                    RoleImpl role = null;
                    String roleName = roleNode.getName();
                    switch (type) {
                        case Role.ROLE:
                            role = new RoleImpl(roleName, type, this);
                            break;
                        case Role.USER:
                            role = new UserImpl(roleName, this);
                            break;
                        case Role.GROUP:
                            role = new GroupImpl(roleName, this);
                            break;
                    }

                    role.load(roleNode);

                    roles.put(roleName, role);
                    if (Activator.LOG_DEBUG) {
                        log.debug(NLS.fmt("[UserAdmin Core] Loaded role: {0}", role.toString()), null);
                    }
                    roleNode = roleNode.next();
                } while(roleNode != null);
            }
            
            administration = (GroupImpl)roles.get(ADMINISTRATION_GROUP);
            anonymous = (UserImpl)roles.get(ANONYMOUS_USER);
        } catch(IOException ioe) {
            log.error(NLS.fmt("[UserAdmin Core] DB file is corrupted. PROBABLE REASON: {0}", ioe.getMessage()), ioe);
            // A corrupted DB leaves the roles map empty, so nothing works on partial data.
            if (roles != null) {
                roles.clear();
            }
            return;
        } finally {
            db.unlock();
        }
    }

    void hasValid() {
        if (INVALID) {
            throw new IllegalStateException("This object is no longer valid! You must get UserAdmin Service again!");
        }
    }

    User getAnonymousUser() {
        if (anonymous != null) {
            return anonymous;
        }
        
        anonymous = (UserImpl)getRole(UserAdminImpl.ANONYMOUS_USER);
        if (anonymous == null) {
            // The anonymous user is created on first need, with its username property set to its
            // own name.
            anonymous = (User)createRole(UserAdminImpl.ANONYMOUS_USER, Role.USER);
            Dictionary dict = anonymous.getProperties();
            dict.put(UserAdminImpl.USERNAME, UserAdminImpl.ANONYMOUS_USER);
        }
        return anonymous;
    }

    public Object dispatchPrivileged(int type, Object first, Object second, Object third, Object fourth) throws Exception {
        switch (type) {
        case LOAD:
            load0();
            break;
        case GET_DB:
            return getDB0();
        }
        return null;
    }
}
