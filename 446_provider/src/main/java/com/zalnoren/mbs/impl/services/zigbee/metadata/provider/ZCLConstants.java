package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

/**
 * Holds the constants used in the Zigbee bundle metadata storage.
 * 
 */
public interface ZCLConstants {
    /**
     * XML encoding.
     */
    String ENCODING = "UTF-8";
    
    /**
     * Tag name of the metadata related information.
     */
	String TAG_METADATA = "zigbee-metadata";

	/**
     * Tag name of the metadata clusters related information.
     */
    String TAG_CLUSTERS = "clusters";

    /**
     * Tag name of the metadata profiles related information.
     */
    String TAG_PROFILE = "profile";

    /**
     * Tag name of the metadata devices related information.
     */
    String TAG_DEVICES = "devices";

    /**
     * Tag name of the metadata cluster related information.
     */
    String TAG_CLUSTER = "cluster";

    /**
     * Tag name of the metadata device related information.
     */
    String TAG_DEVICE = "device";

    /**
     * Tag name of the metadata description related information.
     */
    String TAG_DESCRIPTION = "description";

    /**
     * Tag name of the metadata default value related information.
     */
    String TAG_DEFAULT_VALUE = "default-value";

    /**
     * Tag name of the metadata minimum value related information.
     */
    String TAG_MIN_VALUE = "min-value";

    /**
     * Tag name of the metadata maximum value related information.
     */
    String TAG_MAX_VALUE = "max-value";

    /**
     * Tag name of the metadata access related information.
     */
    String TAG_ACCESS = "access";

    /**
     * Tag name of the metadata enumeration related information.
     */
    String TAG_ENUMERATION = "enumeration";

    /**
     * Tag name of the metadata enumeration pair key-value related information.
     */
    String TAG_ENUMERATION_PAIR = "pair";

    /**
     * Tag name of the metadata bitmap related information.
     */
    String TAG_BITMAP = "bitmap";

    /**
     * Tag name of the metadata bitmap field related information.
     */
    String TAG_BITMAP_FIELD = "field";

    /**
     * Tag name of the metadata scene table related information.
     */
    String TAG_CLUSTER_SCENE_TABLE_EXT = "scene-table-extensions";

    /**
     * Tag name of the metadata server roles related information.
     */
    String TAG_CLUSTER_SERVER = "server";

    /**
     * Tag name of the metadata client roles related information.
     */
    String TAG_CLUSTER_CLIENT = "client";

    /**
     * Tag name of the metadata collection of attributes related information.
     */
    String TAG_CLUSTER_ATTRIBUTES = "attributes";

    /**
     * Tag name of the metadata received commands related information.
     */
    String TAG_CLUSTER_RECEIVED_COMMANDS = "received-commands";

    /**
     * Tag name of the metadata attribute related description related information.
     */
    String TAG_CLUSTER_ATTRIBUTE = "attribute";

    /**
     * Tag name of the metadata attribute related description related information.
     */
    String TAG_CLUSTER_ATTRIBUTE_ENTRY = "attribute-entry";

    /**
     * Tag name of the metadata command related description related information.
     */
    String TAG_CLUSTER_COMMAND = "command";

    /**
     * Tag name of the metadata parameter list related information.
     */
    String TAG_PARAMETER_LIST = "parameter-list";

    /**
     * Tag name of the metadata parameter record related information.
     */
    String TAG_PARAMETER_RECORD = "parameter-record";

    /**
     * Tag name of the metadata parameter entry related information.
     */
    String TAG_PARAMETER_ENTRY = "parameter-entry";

    /**
     * Tag name of the metadata parameter bytes related information.
     */
    String TAG_PARAMETER_BYTES = "parameter-bytes";

    /**
     * Tag name of the metadata description unknown parameter related information.
     */
    String TAG_PARAMETER_UNKNOWN = "parameter-unknown";

    /**
     * Tag name of the metadata dependencies related information.
     */
    String TAG_DEPENDENCY = "dependency";

    /**
     * Tag name of the metadata dependency entry related information.
     */
    String TAG_DEPENDENCY_ENTRY = "dependency-entry";

    /**
     * Tag name of the metadata dependencies conjunction related information.
     */
    String TAG_DEPENDENCY_AND = "and";

    /**
     * Tag name of the metadata dependencies disjunction related information.
     */
    String TAG_DEPENDENCY_OR = "or";

    /**
     * Tag name of the metadata dependencies negation related information.
     */
    String TAG_DEPENDENCY_NOT = "not";

    /**
     * Tag name of the metadata server clusters related information.
     * [Group of tags]
     */
    String TAG_SERVER_CLUSTERS = "server-clusters";

    /**
     * Tag name of the metadata client clusters related information.
     * [Group of tags]
     */
    String TAG_CLIENT_CLUSTERS = "client-clusters";

    /**
     * Tag name of the metadata profile specific clusters related information.
     * [Group of tags]
     */
    String TAG_PROFILE_CLUSTERS = "profile-clusters";

    /**
     * Tag name of the metadata profile specific cluster information.
     */
    String TAG_PROFILE_CLUSTER = "cluster";

    /**
     * Identifier attribute name.
     */
    String ATTR_ID = "id";

    /**
     * Version attribute name.
     */
    String ATTR_VERSION = "version";

    /**
     * Name attribute name.
     */
    String ATTR_NAME = "name";

    /**
     * Hierarchy attribute name.
     */
    String ATTR_HIERARCHY = "hierarchy";

    /**
     * Cluster revision attribute name.
     */
    String ATTR_CLUSTER_REVISION = "cluster-revision";

    /**
     * Base cluster identifier attribute name.
     */
    String ATTR_BASE_CLUSTER_ID = "base-cluster-id";

    /**
     * Inherit revision attribute name.
     */
    String ATTR_INHERITS_REV = "inherits-rev";

    /**
     * Type attribute name.
     */
    String ATTR_TYPE = "type";

    /**
     * Profile identifier attribute name.
     */
    String ATTR_PROFILE_ID = "profile-id";

    /**
     * Domain attribute name.
     */
    String ATTR_DOMAIN = "domain";

    /**
     * Optional attribute name.
     */
    String ATTR_OPTIONAL = "optional";

    /**
     * Removed attribute name.
     */
    String ATTR_REMOVED = "removed";

    /**
     * Publicity type name.
     */
    String ATTR_PUBLICITY = "publicity";

    /**
     * Manufacturer code attribute name.
     */
    String ATTR_MANUFACTURER_CODE = "manufacturer-code";

    /**
     * Revision attribute name.
     */
    String ATTR_REVISION = "revision";

    /**
     * Enumeration key attribute name.
     */
    String ATTR_ENUMERATION_KEY = "key";

    /**
     * Enumeration value attribute name.
     */
    String ATTR_ENUMERATION_VALUE = "value";

    /**
     * Size attribute name.
     */
    String ATTR_SIZE = "size";

    /**
     * Value attribute name.
     */
    String ATTR_VALUE = "value";

    /**
     * Bits attribute name.
     */
    String ATTR_BITS = "bits";

	/**
	 * The description schema version attribute name.
	 */
	String ATTR_SCHEMA_VERSION = "schema-version";

    /**
     * The generated command id of a command.
     */
    String ATTR_GENERATED_COMMAND_ID = "generated-command-id";

    /**
     * Presence dependency type.
     */
    String DEPENDENCY_TYPE_PRESENCE = "presence";

    /**
     * Data type dependency type.
     */
    String DEPENDENCY_TYPE_DATATYPE = "datatype";

    /**
     * Data size dependency type.
     */
    String DEPENDENCY_TYPE_DATASIZE = "datasize";

    /**
     * Simple value type.
     */
    String VALUE_TYPE_SIMPLE = "simple";

    /**
     * Container value type.
     */
    String VALUE_TYPE_CONTAINER = "container";

    /**
     * Analog value type.
     */
    String VALUE_TYPE_ANALOG = "analog";

    /**
     * Discrete value type.
     */
    String VALUE_TYPE_DISCRETE = "discrete";

    /**
     * Default response type.
     */
    String VALUE_DEFAULT_RESPONSE = "default";

     /**
     * None response type.
     */
    String VALUE_NONE_RESPONSE = "none";
    /**
     * The  default response command id.
     */
	int DEFAULT_RESPONSE_CMD = 0x0b;

    

    /**
     * Public publicity type
     */
    String PUBLICITY_TYPE_PUBLIC = "public";

    /**
     * Private publicity type
     */
    String PUBLICITY_TYPE_PRIVATE = "private";
}
