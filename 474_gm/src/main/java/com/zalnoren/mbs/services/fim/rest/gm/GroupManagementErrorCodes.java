package com.zalnoren.mbs.services.fim.rest.gm;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Error codes share the 503xx range, grouped by tens: 50300 and 50360 are generic, 5030x cover
 * group CRUD, 5031x relationships, 5032x memberships and components, 5033x unsupported operations.
 * A new code should go in the block of its kind. Values must stay unique, since a client can only
 * tell errors apart by the number, and changing an existing value breaks clients that already
 * match on it.
 */
@ProviderType
public interface GroupManagementErrorCodes {

    // Group considered generic errors
    /** Error indicating that the Groups Management service is not available */
    public static final int GROUPS_MANAGEMENT_SERVICE_UNAVAILABLE = 50300;
    /** Error indicating that an error occurs during execution */
    public static final int GROUP_MANAGEMENT_ERROR = 50360;
    // -- End Group considered generic errors
    
    // Group CRUD errors
    /** Error indicating that a group with the given ID cannot be found */
    public static final int GROUP_NOT_FOUND = 50301;
    /** Error indicating that the group object is in an illegal state */
    public static final int ILLEGAL_GROUP_STATE = 50302;
    /** Error indicating that an illegal group identifier was used */
    public static final int ILLEGAL_GROUP_IDENTIFIER = 50303;
    /** Error indicating that an illegal group representation was used */
    public static final int ILLEGAL_GROUP_REPRESENTATION = 50304;
    /** Error indicating that an illegal group name was used */
    public static final int ILLEGAL_GROUP_NAME = 50305;
    /** Error indicating that an illegal group tag was used */
    public static final int ILLEGAL_GROUP_TAGS = 50306;
    /** Error indicating that an illegal group description was used */
    public static final int ILLEGAL_GROUP_DESCRIPTION = 50307;
    /** Error indicating that an illegal group attributes were used */
    public static final int ILLEGAL_GROUP_ATTRIBUTES = 50308;
    /** Error indicating that an illegal group parents collection was used */
    public static final int ILLEGAL_GROUP_PARENTS = 50309;
    // -- End Group CRUD errors
    
    // Group relations CRUD errors
    /** Error indicating that a group relationship with the given ID cannot be found */
    public static final int GROUP_RELATIONSHIP_NOT_FOUND = 50310;
    /** Error indicating that an illegal group relationship identifier was used */
    public static final int ILLEGAL_GROUP_RELATIONSHIP_IDENTIFIER = 50311;
    /** Error indicating that an illegal group relationship representation was used */
    public static final int ILLEGAL_GROUP_RELATIONSHIP_REPRESENTATION = 50312;
    // -- End Group relations CRUD errors

    // Group membership CRUD errors
    /** Error indicating that a group membership with the given group and component IDs cannot be found */
    public static final int GROUP_MEMBERSHIP_NOT_FOUND = 50320;
    /** Error indicating that an illegal group membership identifier was used */
    public static final int ILLEGAL_GROUP_MEMBERSHIP_IDENTIFIER = 50321;
    /** Error indicating that an illegal group membership representation was used */
    public static final int ILLEGAL_GROUP_MEMBERSHIP_REPRESENTATION = 50322;
    /** Error indicating that a component with the given ID cannot be found */
    public static final int COMPONENT_NOT_FOUND = 50323;
    /** Error indicating that an illegal component identifier was used */
    public static final int ILLEGAL_COMPONENT_IDENTIFIER = 50324;
    // -- End Group membership CRUD errors
    
    // Operation-related errors
    /** Error indicating that the resource does not support the REST operation */
    public static final int UNSUPPORTED_GROUP_OPERATION = 50330;
    // -- End Operation-related errors
    
}
