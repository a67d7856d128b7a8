package com.zalnoren.syncml.common;

import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.syncml.common.elements.SyncML;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.event.Event;

/**
 * This class is used for different SyncML events sending via the Event
 * Distribution Service.
 * 
 */
public class SyncMLEvent extends Event {
	/** 
	 * EVT_ERROR    - Error type.
	 */
	public static final int EVT_ERROR              = 1; 

	/** 
	 * EVT_WARNING   - Warning type.
	 */
	public static final int EVT_WARNING            = 2; 

	/** 
	 * EVT_INFORMATION  - Info type.
	 */
	public static final int EVT_INFORMATION        = 3; 

	/** 
	 * EVT_REFRESH  - Refresh type.
	 */
	public static final int EVT_REFRESH            = 4; 

	/** 
	 * EVT_COMPLETE  - Complete type.
	 */
	public static final int EVT_COMPLETE           = 5; 

	/** 
	 * ERROR_DEV_ID_NOT_AVAILABLE - Error if Device ID is not available
	 */
	public static final int ERROR_DEV_ID_NOT_AVAILABLE = 1;

	/** 
	 * ERROR_DMT_ADMIN_SERVICE_NOT_AVAILABLE - DMTAdmin Service is not available
	 */
	public static final int ERROR_DMT_ADMIN_SERVICE_NOT_AVAILABLE = 2;

	/**
	 *  ERROR_AUTHENTIFICATION_FAILURE - Authentification failed code
	 */
	public static final int ERROR_AUTHENTIFICATION_FAILURE = 3;

	/** 
	 * ERROR_UNKNOWN_ERROR          - Unknown error
	 */
	public static final int ERROR_UNKNOWN_ERROR = 4;

	/**
	 * EVT_MSG_EXCHANGE_STARTED    - The message exchange has started.
	 */
	public static final int EVT_MSG_EXCHANGE_STARTED    = 30;

	/**
	 * EVT_MSG_EXCHANGE_COMPLETED   - The message exchange has completed.
	 */
	public static final int EVT_MSG_EXCHANGE_COMPLETED  = 31;

	/** 
	 * EVT_SESSION_STARTED  - A session with the SyncML server has started.
	 */
	public static final int EVT_SESSION_STARTED  = 32;

	/** 
	 * EVT_SESSION_COMPLETED - A session with the SyncML server has completed.
	 */
	public static final int EVT_SESSION_COMPLETED= 33;

	/** 
	 * EVT_SESSION_ABORTED  -  A session with the SyncML server has been aborted.
	 */
	public static final int EVT_SESSION_ABORTED  = 34;

	/** 
	 * EVT_SESSION_FINISHED  - A session with the SyncML server has finished.
	 */
	public static final int EVT_SESSION_FINISHED = 35;

	/**
	 * EVT_SESSION_DISCONNECTED  - A session with the SyncML server has been disconnected.
	 */
	public static final int EVT_SESSION_DISCONNECTED = 36;

	/**
	 * Maps each event ID to its event admin topic and is filled once in the static block below.
	 * The constructors that take an event ID look up their topic here, so an ID with no entry (for
	 * example an ERROR_ code such as 4) yields a null topic.
	 */
	public static Hashtable<Integer, String> topics = new Hashtable<Integer, String>(14);

	public static final String TOPIC_EVT_ERROR = "com/zalnoren/syncml/common/SyncMLEvent/EVT_ERROR";
	public static final String TOPIC_EVT_WARNING = "com/zalnoren/syncml/common/SyncMLEvent/EVT_WARNING";
	public static final String TOPIC_EVT_INFORMATION = "com/zalnoren/syncml/common/SyncMLEvent/EVT_INFORMATION";
	public static final String TOPIC_EVT_REFRESH = "com/zalnoren/syncml/common/SyncMLEvent/EVT_REFRESH";
	public static final String TOPIC_EVT_COMPLETE = "com/zalnoren/syncml/common/SyncMLEvent/EVT_COMPLETE";
	public static final String TOPIC_EVT_MSG_EXCHANGE_STARTED = "com/zalnoren/syncml/common/SyncMLEvent/EVT_MSG_EXCHANGE_STARTED";
	public static final String TOPIC_EVT_MSG_EXCHANGE_COMPLETED = "com/zalnoren/syncml/common/SyncMLEvent/EVT_MSG_EXCHANGE_COMPLETED";
	public static final String TOPIC_EVT_SESSION_STARTED = "com/zalnoren/syncml/common/SyncMLEvent/EVT_SESSION_STARTED";
	public static final String TOPIC_EVT_SESSION_COMPLETED = "com/zalnoren/syncml/common/SyncMLEvent/EVT_SESSION_COMPLETED";
	public static final String TOPIC_EVT_SESSION_ABORTED = "com/zalnoren/syncml/common/SyncMLEvent/EVT_SESSION_ABORTED";
	public static final String TOPIC_EVT_SESSION_FINISHED = "com/zalnoren/syncml/common/SyncMLEvent/EVT_SESSION_FINISHED";
	public static final String TOPIC_EVT_SESSION_DISCONNECTED = "com/zalnoren/syncml/common/SyncMLEvent/EVT_SESSION_DISCONNECTED";

	static {
		// Each EVT_ constant needs an entry here. An event ID left out produces a null topic when
		// the event is built.
		topics.put(new Integer(EVT_ERROR), TOPIC_EVT_ERROR);
		topics.put(new Integer(EVT_WARNING), TOPIC_EVT_WARNING);
		topics.put(new Integer(EVT_INFORMATION), TOPIC_EVT_INFORMATION);
		topics.put(new Integer(EVT_REFRESH), TOPIC_EVT_REFRESH);
		topics.put(new Integer(EVT_COMPLETE), TOPIC_EVT_COMPLETE);
		topics.put(new Integer(EVT_MSG_EXCHANGE_STARTED), TOPIC_EVT_MSG_EXCHANGE_STARTED);
		topics.put(new Integer(EVT_MSG_EXCHANGE_COMPLETED), TOPIC_EVT_MSG_EXCHANGE_COMPLETED);
		topics.put(new Integer(EVT_SESSION_STARTED), TOPIC_EVT_SESSION_STARTED);
		topics.put(new Integer(EVT_SESSION_COMPLETED), TOPIC_EVT_SESSION_COMPLETED);
		topics.put(new Integer(EVT_SESSION_ABORTED), TOPIC_EVT_SESSION_ABORTED);
		topics.put(new Integer(EVT_SESSION_FINISHED), TOPIC_EVT_SESSION_FINISHED);
		topics.put(new Integer(EVT_SESSION_DISCONNECTED), TOPIC_EVT_SESSION_DISCONNECTED);
	}

	/** 
	 * Creates instance of <code>SyncMLEvent</code>
	 * 
	 * @param topic topic of the event
	 * @param properties properties of the event
	 */
	public SyncMLEvent(String topic, Dictionary properties) {
		super(topic, properties);
	}

	/**
	 * 
	 * Initialisation of an Event with the transfer of the Source and eventID during event creation
	 * 
	 * @param source    event source
	 * @param eventID   event ID 
	 */
	public SyncMLEvent(Object source, int eventID) {
		// There is no type, so an empty string is stored under "Type" and the sub type is set to
		// 0.
		this(topics.get(new Integer(eventID)), prepare(source, eventID, "", 0));
	}

	/**
	 * 
	 * @param source   event source
	 * @param eventID  event ID
	 * @param type     event type
	 */
	public SyncMLEvent(Object source, int eventID, String type) {
		// The sub type defaults to 0.
		this(topics.get(new Integer(eventID)), prepare(source, eventID, type, 0));
	}

	/**
	 * 
	 * @param source   event source
	 * @param eventID  event ID
	 * @param subType  event sub type
	 * @param type     event type
	 */
	public SyncMLEvent(Object source, int eventID, int subType, String type) {
		this(topics.get(new Integer(eventID)), prepare(source, eventID, type, subType));
	}

	/**
	 * 
	 * @param source   event source
	 * @param data     SyncML message, not stored in the event
	 * @param eventID  event ID
	 * @param tid      event type
	 */
	public SyncMLEvent(Object source, SyncML data, int eventID, String tid) {
		// The SyncML message is accepted but not put into the properties, so listeners never see
		// it.
		this(topics.get(new Integer(eventID)), prepare(source, eventID, tid, 0));
	}

	/**
	 * Builds the property set every ID-based constructor shares. The keys "source", "Type", "id"
	 * and "subType" are what getSource and getEventID read back, so renaming a key here breaks
	 * those getters.
	 */
	private static Dictionary prepare(Object source, int eventID, String tid, int subType) {
		Dictionary eventProps = new EventProperties(5, 1.0F);
		eventProps.put("source", source);
		eventProps.put("Type", tid);
		eventProps.put("id", new Integer(eventID));
		eventProps.put("subType", new Integer(subType));
		return eventProps;
	}

	/**
	 * Returns string representation of event ID and source information if such exists. 
	 * 
	 * @return string value of the event 
	 */
	public String toString() {
		// The value starts with the numeric ID, so ID 32 with no source prints just "32".
		String s = String.valueOf(getEventID());
		if(getSource() == null) {
			return s;
		}
		return s +  '\n' + getSource().toString(); 
	}

	/**
	 *  Returns event ID.
	 *
	 * @return eventID id of the SyncML event.
	 */
	public int getEventID() {
		// Relies on prepare having stored an Integer under "id". An event built through the
		// topic-and-Dictionary constructor without that key fails here instead of returning a
		// default.
		return ((Integer) getProperty("id")).intValue();
	}

	/**
	 * Returns event source.
	 * 
	 * @return source source of the event.
	 */
	public Object getSource() {
		// Returns null when no source was stored.
		return getProperty("source");
	}

}
