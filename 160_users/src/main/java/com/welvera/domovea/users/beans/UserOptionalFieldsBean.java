/*
 * Groups the secondary attributes of a user: display name, parent, description, enabled and remote
 * flags, phone, address and password. Every value is fixed by the constructor and exposed through
 * an annotated getter, with no setters, so an instance does not change after it is built. Each
 * PROPERTY_ constant ties one constructor parameter, through the @Constructor list, to the getter
 * that reads it back.
 */
package com.welvera.domovea.users.beans;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;

public class UserOptionalFieldsBean {

    protected static final String PROPERTY_DISPLAYNAME = "displayName";
    protected static final String PROPERTY_PARENT = "parent";
    protected static final String PROPERTY_DESCRIPTION = "description";
    /**
     * The two flag properties are named isEnabled and isRemote, the same as their fields, while
     * their getters are getIsEnabled and getIsRemote.
     */
    protected static final String PROPERTY_ENABLED = "isEnabled";
    protected static final String PROPERTY_REMOTE = "isRemote";
    protected static final String PROPERTY_PHONE = "phone";
    protected static final String PROPERTY_ADDRESS = "address";
    protected static final String PROPERTY_PASSWORD = "password";

    private String displayName;
    private String parent;
    private String description;
    private boolean isEnabled;
    private boolean isRemote;
    private String phone;
    private String address;
    private String password;

    /**
     * The names in this list follow the parameter order exactly, so adding or reordering a
     * parameter means editing both together. The two flags are primitives and cannot be null,
     * while any String argument may be.
     */
    @Constructor({PROPERTY_DISPLAYNAME, PROPERTY_PARENT, PROPERTY_DESCRIPTION, PROPERTY_ENABLED, PROPERTY_REMOTE, PROPERTY_PHONE, PROPERTY_ADDRESS, PROPERTY_PASSWORD})
    public UserOptionalFieldsBean(String displayName, String parent, String description, final boolean isEnabled, final boolean isRemote, String phone, String address, String password)
    {
        super();
        this.displayName = displayName;
        this.parent = parent;
        this.description = description;
        this.isEnabled = isEnabled;
        this.isRemote = isRemote;
        this.phone = phone;
        this.address = address;
        this.password = password;
    }

    @Getter (PROPERTY_DISPLAYNAME)
    @Description ("User diplayed name")
    public String getDisplayName() {
        return this.displayName;
    }

    @Getter (PROPERTY_PARENT)
    @Description ("User parent")
    public String getParent() {
        return this.parent;
    }

    @Getter (PROPERTY_DESCRIPTION)
    @Description ("User description")
    public String getDescription() {
        return this.description;
    }

    @Getter (PROPERTY_PHONE)
    @Description ("User phone number")
    public String getPhone() {
        return this.phone;
    }

    @Getter (PROPERTY_ADDRESS)
    @Description ("User address")
    public String getAddress() {
        return this.address;
    }

    @Getter (PROPERTY_PASSWORD)
    @Description ("User password")
    public String getPassword() {
        // Returns the password exactly as it was passed to the constructor.
        return this.password;
    }

    @Getter ( PROPERTY_ENABLED )
    @Description ("Is user enabled")
    public boolean getIsEnabled() {
        return isEnabled;
    }

    @Getter ( PROPERTY_REMOTE )
    @Description ("Is user remote")
    public boolean getIsRemote() {
        return isRemote;
    }

}
