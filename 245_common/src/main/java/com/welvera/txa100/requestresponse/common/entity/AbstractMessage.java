package com.welvera.txa100.requestresponse.common.entity;

import com.welvera.txa100.requestresponse.common.constants.MessageState;
import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the parent class for {@link Request} and {@link Response}.
 * it gives all common attributes and logic to a request or a response.
 */
public abstract class AbstractMessage implements MappableEntity {
	/**
	 * Created with getClass(), so log lines carry the concrete subclass name rather than
	 * AbstractMessage.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Unique id of the message.
	 */
	private final Long id;

	/**
	 * Creation date of the message.
	 */
	protected DateTime creationDate;

	/**
	 * Additional properties for the message.
	 */
	private final Map<String, Object> properties = new HashMap<>();

	/**
	 *  Message type identifier.
	 */
	protected String type;

	/**
	 * Message state.
	 */
	protected MessageState state;

	/**
	 * PreviousState of the message.
	 */
	protected MessageState previousState;
	/**
	 * Defines if the message is persisted.
	 */
	final boolean persist;

	/**
	 * This property allows to a message to not be linked with any {@link DownloadableItem} whatever its destination.
	 */
	protected boolean skipDownloadableItem = false;

	/**
	 * Constructor
	 *
	 * @param id unique id of the message.
	 * @param persist true if the message must be persisted.
	 */
	public AbstractMessage(Long id, boolean persist) {
		this.id = id;
		this.persist = persist;
		this.creationDate = DateTime.now();
	}

	/**
	 * Returns the unique id.
	 */
	public Long getId() {
		return id;
	}

	/**
	 * Returns the creation date.
	 */
	public DateTime getCreationDate() {
		return creationDate;
	}

	/**
	 * Returns the additional properties.
	 */
	public Map<String, Object> getProperties() {
		return properties;
	}

	/**
	 * Returns property for the given propertyName, null if there is not defined property for the given propertyName.
	 * @param propertyName it to retrieve, must be not null.
	 * @return value of the property, can be null.
	 */
	public Object getProperty(String propertyName) {
		return properties.get(propertyName);
	}

	/**
	 * Overrides the properties map.
	 * @param properties the new properties, can be null.
	 */
	public void setProperties(Map<String, Object> properties) {
		// The owned map is cleared and refilled, never replaced, so a reference taken from
		// getProperties() stays valid; passing null leaves it empty.
		this.properties.clear();
		if(properties != null) {
			this.properties.putAll(properties);
		}
	}

	/**
	 * Returns the type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Fixe the type.
	 * @param type the type to set.
	 */
	protected void setType(String type) {
		this.type = type;
	}

	/**
	 * Returns the state.
	 */
	public MessageState getState() {
		return state;
	}

	/**
	 * Sets the state and keeps the current one as previous state.
	 * @param state the state to set.
	 */
	public void setState(MessageState state) {
		// The old state is kept before overwriting, so calling this twice with the same value
		// makes previousState equal to state.
		this.previousState = this.state;
		logger.debug("{} request state set to {} from {} by {}", id, state, previousState, Arrays.toString(Thread.currentThread().getStackTrace()));
		this.state = state;
	}

	/**
	 * Returns the previous state.
	 */
	public MessageState getPreviousState() {
		return previousState;
	}

	/**
	 * Dates and states are written as strings; fromMap and RequestBuilder.buildFromMap parse them
	 * back with DateTime.parse and MessageState.valueOf.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> toMap() {
		Map<String, Object> attributesMap = new HashMap<String, Object>();
		if(getCreationDate() != null) {
			attributesMap.put("creationDate", getCreationDate().toString());
		}
		attributesMap.put("properties", getProperties());
		attributesMap.put("type", getType());
		if(getState() != null) {
			attributesMap.put("state", getState().toString());
		}
		attributesMap.put("persist", isPersist());
		// The key is "skipItemCreation", not the field name; readers must use this same key.
		attributesMap.put("skipItemCreation", isSkipDownloadableItem());
		return attributesMap;
	}

	@Override
	public void fromMap(Map<String, Object> properties)
			throws PersistenceException {
		// Absent keys keep the current values, except "type", which is always overwritten, even
		// with null.
		if(properties.get("creationDate") != null) {
			this.creationDate = DateTime.parse((String) properties.get("creationDate"));
		}
		// This expects a "properties" entry; a null value makes putAll throw. Entries are merged
		// into the existing map, not replaced.
		this.properties.putAll((Map<String, Object>) properties.get("properties"));
		this.type = (String) properties.get("type");
		if(properties.get("state") != null) {
			String messageState = (String) properties.get("state");
			logger.debug("{} request state set to {} by {}", id, state, Arrays.toString(Thread.currentThread().getStackTrace()));
			this.state = MessageState.valueOf(messageState);
		}
		if(properties.get("skipItemCreation") != null) {
			// A non-Boolean value here throws ClassCastException during unboxing.
			this.skipDownloadableItem = (boolean) properties.get("skipItemCreation");
		}
	}

	public boolean isValidProperties(Map<String, Object> propertiesToValidate) {
		if(propertiesToValidate != null){
			return true;
		}
		return false;
	}

	/**
	 * Adds a property into the property map.
	 *
	 * @param key of the property.
	 * @param value of the property.
	 */
	public final void putProperty(String key, Object value){
		this.properties.put(key, value);
	}

	/**
	 * Puts all properties into the request properties.
	 *
	 * @param props properties.
	 */
	public void putProperties(Map<String, Object> props){
		this.properties.putAll(props);
	}

	/**
	 * Returns true if the processed message is a request.
	 */
	public boolean isRequest() {
		// Throws NullPointerException when "typeMessage" is not set; RequestBuilder and Response
		// both set it.
		String typeMessage = (String) properties.get("typeMessage");
		return typeMessage.equals("request");
	}

	/**
	 * Returns true if the message must be persisted.
	 */
	public boolean isPersist() {
		return persist;
	}

	/**
	 * Identity is the id alone, so two messages with the same id are equal whatever their state or
	 * type.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(this.id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj){
			return true;
		}
		if (obj == null){
			return false;
		}
		if (!(obj instanceof AbstractMessage)){
			return false;
		}
		AbstractMessage other = (AbstractMessage) obj;
		return Objects.equals(id, other.id);
	}

	/**
	 * This property allows to a message to not be linked with any {@link DownloadableItem} whatever its destination.
	 *
	 * @return true if the message is not linked to any {@link DownloadableItem}.
	 */
	public boolean isSkipDownloadableItem() {
		return skipDownloadableItem;
	}

}
