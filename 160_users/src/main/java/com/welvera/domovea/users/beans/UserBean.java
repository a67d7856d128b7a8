/*
 * Carries one user's name, role, email, creator and a nested UserOptionalFieldsBean, all set once
 * by the constructor and then only read. With no setters, a bean's fields never change after
 * construction. The @Constructor list names the parameters in the order they are declared, so the
 * two must be kept in step if either changes.
 */
package com.welvera.domovea.users.beans;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;

public class UserBean {

    protected static final String PROPERTY_NAME = "name";
    protected static final String PROPERTY_ROLE = "role";
    protected static final String PROPERTY_EMAIL = "email";
    protected static final String PROPERTY_CREATED_BY = "createdBy";
    protected static final String PROPERTY_OPTIONAL_FIELDS = "optionalFields";

    private String name;
    private String role;
    private String email;
    private String createdBy;
    private UserOptionalFieldsBean optionalFields;

    @Constructor({PROPERTY_NAME, PROPERTY_ROLE, PROPERTY_EMAIL, PROPERTY_CREATED_BY, PROPERTY_OPTIONAL_FIELDS})
    public UserBean(String name, String role, String email, String createdBy, UserOptionalFieldsBean optionalFields)
    {
        super();
        this.name = name;
        this.role = role;
        this.email = email;
        this.createdBy = createdBy;
        // Keeps the reference to the passed optional-fields object rather than a copy, and accepts
        // null for it as for every other argument.
        this.optionalFields = optionalFields;
    }

    @Getter (PROPERTY_NAME)
    @Description ("User name")
    public String getName() {
        return this.name;
    }

    @Getter (PROPERTY_ROLE)
    @Description ("User role")
    public String getRole() {
        return this.role;
    }

    @Getter (PROPERTY_EMAIL)
    @Description ("User email")
    public String getEmail() {
        return this.email;
    }

    @Getter (PROPERTY_CREATED_BY)
    @Description ("User created by")
    public String getCreatedBy() {
        return this.createdBy;
    }

    @Getter (PROPERTY_OPTIONAL_FIELDS)
    @Description ("User optional fields")
    public UserOptionalFieldsBean getOptionalFields() {
        return this.optionalFields;
    }

}
