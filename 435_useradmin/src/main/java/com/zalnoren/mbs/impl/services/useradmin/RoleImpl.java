package com.zalnoren.mbs.impl.services.useradmin;

import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;

import org.osgi.service.useradmin.Role;

/**
 * Implementation of org.osgi.service.useradmin.Role.
 * @see org.osgi.service.useradmin.Role
 * 
 */
class RoleImpl implements Role, Externalizable {

    /**
     * Name of the role object.
     */
    protected String name;

    /**
     * Type of the role object. Value is one of Role.USER, Role.GROUP or Role.ROLE.
     */
    protected int type;

    /**
     * Properties of the role; null until they are requested or loaded.
     */
    protected Properties props;

    /**
     * Reference to the object of user admin implementation that created this one.
     */
    protected UserAdminImpl ua;

    /**
     * Is the secure data saved in the database
     */
    protected boolean saved;

    /**
     * Constructor.
     * @param name name of the object.
     * @param type type of object.
     * @param ua reference to the UserAdmin object implementation.
     */
    RoleImpl(String name, int type, UserAdminImpl ua) {
        this.name = name;
        this.type = type;
        this.ua = ua;
        saved = false;
    }

    /**
     * Returns the name of the Role. 
     * @return the name of the role.
     */
    public String getName() {
        ua.hasValid();

        return name;
    }

    /**
     * Returns the dictionary of the role object properties, creating an empty
     * one if there are no properties yet.
     * @return the role object properties dictionary.
     */
    public Dictionary getProperties() {
        ua.hasValid();

        if (props == null) {
            // Properties are created lazily with no get action, so reading them never needs a
            // permission beyond the change check.
            props = new Properties(ua, this, 3, "changeProperty", null);
        }

        if (Activator.LOG_DEBUG) ua.log.debug(NLS.fmt("[UserAdmin Core] Role properties obtained: {0}", name), null);

        return props;
    }

    /**
     * Returns the type of the role object. Security check is not made.
     * @return the type of the role. Possible values are:
     * Role.USER, Role.GROUP or Role.ROLE.
     */
    public int getType() {
        ua.hasValid();

        return type;
    }

    /**
     * Returns a string representation of the role object for easy
     * debug purpose.
     * @return a string representation of the role object.
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return "Role[name:" + name + 
               ",type:" + ((type == Role.GROUP)? "GROUP":((type == Role.USER)? "USER":"ROLE")) + "]";
    }

    /**
     * Save implementation specific information.
     */
    protected void save() {
        if (!saved) {
            // The type is written only until one write succeeds; a failed write leaves saved false
            // so the next save retries.
            saved = ua.setValue(new String[] {UserAdminImpl.USERADMIN_ROLES_ROOT, name, "type"}, type);
        }
        // An empty dictionary is dropped, so the save below deletes the stored properties node
        // rather than storing an empty one.
        if (props != null && props.size() == 0) {
            props = null;
        }

        Properties.save(name, props, ua, true);
    }

    /**
     * Load implementation specific information.
     * @param roleNode the node of the role object inside the DB.
     * @throws IOException when an i/o error occurs.
     */
    protected void load(DBNode roleNode) throws IOException {
        props = Properties.load(ua, this, true, roleNode);
    }

    /**
     * Removes references (if exist) to the specified role object.
     * @param role the role object to remove.
     * @return 0, as a plain role holds no references to other roles.
     */
    protected int removeReference(Role role) {
        return 0;
    }


    public void writeObject(OutputStream os) throws Exception {
        DataOutputStream dos = new DataOutputStream(os);
        
        // Only a group flag and the name are written; readObject restores nothing.
        dos.writeBoolean(type == Role.GROUP);
        dos.writeUTF(name);
    }
    
    public void readObject(InputStream is) throws Exception
    {
        // nothing is read back
    }

    
}
