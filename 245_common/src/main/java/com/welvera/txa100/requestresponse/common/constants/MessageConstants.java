package com.welvera.txa100.requestresponse.common.constants;

/**
 * Keys, event topics and queue properties for the request/response message system.
 */
public class MessageConstants {

	
	private MessageConstants() {}
	
	/*
	 * CONSUMER_FINISHED_TOPIC
	 */
	public static final String CONSUMER_FINISHED_TOPIC = "CONSUMER_FINISHED_TOPIC";

	/*
	 * CONSUMER
	 */
	public static final String CONSUMER = "CONSUMER";

	/* ************************************ */
	/*														*/
	/*	Configurations and naming				*/
	/*														*/
	/* ************************************ */
	
	/**
	 * Configurable.
	 */
	public static final String MESSAGE_CONFIGURABLE_TYPE = "Messages";
	
	/**
	 * Request.
	 */
	public static final String REQUEST = "request";
	/**
	 * Response.
	 */
	public static final String RESPONSE = "response";

	/**
	 * Priority.
	 */
	public static final String REQUEST_PRIORITY = "priority";
	
	/**
	 * Retry.
	 */
	public static final String REQUEST_RETRY = "retry";
	
	/**
	 * GA.
	 */
	public static final String REQUEST_GROUP = "group";
	
	/**
	 * ErrorMode.
	 */
	public static final String REQUEST_ERROR_MODE = "errorMode";
	
	/**
	 * PriorityGroup.
	 */
	public static final String REQUEST_PRIORITY_GROUP = "priorityGroup";

	/* ************************************ */
	/*														*/
	/*	Request / Response class keys					*/
	/*														*/
	/* ************************************ */


	/**
	 * Message ID.
	 */
	public static final String MESSAGE_ID = "id";

	/**
	 * Message creation date.
	 */
	public static final String MESSAGE_CREATION_DATE = "creationDate";
	
	/**
	 * Message properties.
	 */
	public static final String MESSAGE_PROPERTIES = "properties";
	
	/**
	 * Message cached ID.
	 */
	public static final String MESSAGE_CACHED_ID = "cachedid";

	
	/**
	 * Message type.
	 */
	public static final String MESSAGE_TYPE = "type";
	
	/**
	 * Message state.
	 */
	public static final String MESSAGE_STATE = "state";
	
	/**
	 * type message.
	 */
	public static final String MESSAGE_TYPE_MESSAGE = "typeMessage";
	
	/**
	 * Message persist flag.
	 */
	public static final String MESSAGE_PERSIST = "persist";

	/**
	 * inner requests.
	 */
	public static final String REQUEST_INNER_REQUESTS = "innerRequests";

	/**
	 * Response request ID.
	 */
	public static final String RESPONSE_REQUEST_ID = "requestId";
	
	/**
	 * Response error source.
	 */
	public static final String RESPONSE_ERROR_SOURCE = "errorSource";
	
	/**
	 * Response error source media layer.
	 */
	public static final String RESPONSE_ERROR_MEDIA = "ERROR_MEDIA";
	
	/**
	 * Response error source device.
	 */
	public static final String RESPONSE_ERROR_PRODUCT = "ERROR_PRODUCT";
	
	/**
	 * Response inner responses.
	 */
	public static final String RESPONSE_INNER_RESPONSES = "innerResponses";
	
	/**
	 * Response properties.
	 */
	public static final String RESPONSE_PROPERTIES = "responseProperties";
	
	/**
	 * SKIP ITEM CREATION.
	 */
	public static final String SKIP_ITEM_CREATION = "skipItemCreation";
	
	/**
	 * Request group contains a channel indicator.
	 */
	public static final String REQUEST_GROUP_CONTAINS_CHANNEL = "group_contains_channel";
	
	/**
	 * Request group contains a product only indicator.
	 */
	public static final String REQUEST_GROUP_CONTAINS_PRODUCT_ONLY = "group_contains_product_only";

	/**
	 * Request group contains a product and linked indicator.
	 */
	public static final String REQUEST_GROUP_CONTAINS_PRODUCT_AND_LINKED = "group_contains_product_and_linked";

	/**
	 * Request type.
	 */
	public static final String REQUEST_TYPE = "request_type";

	/**
	 * Indicates that a request should not automatically retry if an error occured.
	 */
	public static final String REQUEST_CANCELED_DUE_TO_ERROR = "request_cancel_on_error";
	
	/**
	 * state is not query .
	 */
	public static final String STATE_IS_NOT = "stateIsNot";

	/**
	 * Request types query.
	 */
	public static final String REQUEST_TYPES = "requestTypes";
	
	/**
	 * Request retry delay.
	 */
	public static final String RETRY_REQUEST_DELAY = "retry_request_delay";
	
	/**
	 * Request retry delay value.
	 */
	public static final Long RETRY_REQUEST_DELAY_VALUE = 5000l;
	
	/**
	 * Event param : supportedRequests.
	 */
	public static final String SUPPORTED_REQUESTS = "supportedRequests";
	
	/**
	 * Event param : requestErrorMode.
	 */
	public static final String EVENT_PARAM_REQUEST_ERROR_MODE = "requestErrorMode";
	/**
	 * Message queue Management access.
	 */
	private static final String REQUEST_EVENT_TOPIC_PREFIX = "com/welvera/knxng/services/requestEvent/";

	/**
	 * Every request lifecycle topic takes the form prefix + "Request/" + STATE, for example
	 * ".../requestEvent/Request/CREATED". Subscribers that match on the prefix depend on this
	 * layout.
	 */
	private static final String REQUEST_TOPIC_PREFIX = REQUEST_EVENT_TOPIC_PREFIX + "Request/";
	
	public static final String REQUEST_CREATED_TOPIC = REQUEST_TOPIC_PREFIX + "CREATED";
	public static final String REQUEST_FINISHED_TOPIC = REQUEST_TOPIC_PREFIX + "FINISHED";
	public static final String REQUEST_NOT_PROCESSED_TOPIC = REQUEST_TOPIC_PREFIX + "NOT_PROCESSED";
	public static final String REQUEST_ERROR_TOPIC = REQUEST_TOPIC_PREFIX + "ERROR";
	public static final String REQUEST_ERROR_HANDLE_TOPIC = REQUEST_TOPIC_PREFIX + "ERROR_HANDLE";
	public static final String REQUEST_STARTED_TOPIC = REQUEST_TOPIC_PREFIX + "STARTED";
	public static final String REQUEST_DELETED_TOPIC = REQUEST_TOPIC_PREFIX + "DELETED";
	public static final String REQUEST_END_TOPIC = REQUEST_TOPIC_PREFIX + "END";
	
	/**
	 * Sibling of the Request branch under the same event prefix.
	 */
	private static final String FLUSH_TOPIC_PREFIX = REQUEST_EVENT_TOPIC_PREFIX + "Flush/";

	public static final String FLUSH_FINISHED_TOPIC = FLUSH_TOPIC_PREFIX + "FINISHED";
	
	/**
	 * Different root ("requestResponse") from the event topics, and it has no trailing slash, so
	 * the suffixes below add the "/" themselves.
	 */
	private static final String RUNNING_STATE_TOPIC_PREFIX = "com/welvera/knxng/services/requestResponse/runningState";
	
	public static final String RUNNING_STATE_PAUSE_TOPIC = RUNNING_STATE_TOPIC_PREFIX + "/pause";
	public static final String RUNNING_STATE_RESUMING_TOPIC = RUNNING_STATE_TOPIC_PREFIX + "/resume";
	
	
	/**
	 * Queue properties maxQueue.
	 */
	public static final String PROPERTY_LABEL_MAX_QUEUE = "maxQueue";
	/**
	 * Label, description and name together describe one configurable property. The name is the key
	 * that is looked up.
	 */
	public static final String PROPERTY_DESC_MAX_QUEUE = "Number of elements in queue";
	public static final String PROPERTY_NAME_MAX_QUEUE = "maxQueue";
	
	/**
	 * Queue properties mode.
	 */
	public static final String PROPERTY_LABEL_MODE = "ProcessMode";
	public static final String PROPERTY_DESC_MODE = "Mode of processing";
	public static final String PROPERTY_NAME_MODE = "ProcessMode";
	/**
	 * Each mode has a NAME, which is upper case and matches OverrideMode constant names for DIRECT
	 * and BATCH, and a VALUE, which is the display text.
	 */
	public static final String PROPERTY_MODE_DIRECT_NAME = "DIRECT";
	public static final String PROPERTY_MODE_DIRECT_VALUE = "Direct";
	public static final String PROPERTY_MODE_BATCH_NAME = "BATCH";
	public static final String PROPERTY_MODE_BATCH_VALUE = "Batch";
	public static final String PROPERTY_MODE_CYCLIC_NAME = "CYCLIC";
	public static final String PROPERTY_MODE_CYCLIC_VALUE = "Cyclic";
	

	/**
	 * Queue properties cyclic.
	 */
	public static final String PROPERTY_LABEL_CYCLIC_TIMER = "CyclicTimer";
	/**
	 * Timer value in milliseconds.
	 */
	public static final String PROPERTY_DESC_CYCLIC_TIMER = "Time between flush in millis";
	public static final String PROPERTY_NAME_CYCLIC_TIMER = "CyclicTimer";
	
	/**
	 * Request override mode key
	 */
	public static final String REQUEST_OVERRIDEMODE = "overridemode";
	
	/**
	 * Request skip configuration mode key
	 */
	public static final String REQUEST_SKIP_CONFIGURATION_MODE = "skipConfigurationMode";
	
	/**
	 * Request Ignore mode key
	 */
	public static final String REQUEST_IGNORE_MODE = "IgnoreMode";
	
	/**
	 * Request monitored key
	 */
	public static final String MONITORED = "monitored";
}
