package com.welvera.txa100.requestresponse.common.entity;

import com.welvera.txa100.requestresponse.common.constants.ErrorMode;
import com.welvera.txa100.requestresponse.common.constants.MessageState;
import com.welvera.txa100.requestresponse.common.constants.OverrideMode;
import com.welvera.txa100.requestresponse.common.exception.InvalidRequestParameterException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * The builder's fields are copied into each built Request, except innerRequests and the properties
 * map. Those are shared by reference, so later changes to them affect requests already built.
 */
public class RequestBuilder {

	protected Long id;
	protected DateTime creationDate;
	protected Map<String, Object> properties;
	protected String type;
	protected MessageState state;
	private Integer priority;
	private List<Request> innerRequests;
	private ErrorMode errorMode;
	private String group;
	private OverrideMode overrideMode;
	private Integer priorityGroup;
	private int retry;
	private boolean skipConfigurationMode;
	protected boolean persist;
	protected boolean skipDownloadableItem;
	private boolean isMonitored;

	/**
	 * @deprecated it must be replaced to "SkipDownloadableItem" or "persist" calls by default before build it because the default is "persist=true" that is not accepted => use RequestBuilder(String type) instead.
	 */
	@Deprecated
	public RequestBuilder(){
		initValues();
	}

	/**
	 * Constructor
	 */
	public RequestBuilder(String requestType){
		this.type = requestType;
		initValues();
	}

	/**
	 * With these defaults, persist is true and skipDownloadableItem is false, a combination that
	 * validateRequest accepts.
	 */
	private void initValues(){
		this.overrideMode = OverrideMode.BATCH;
		this.properties = new HashMap<>();
		this.innerRequests = new ArrayList<>();
		// isRequest() reads this key, so requests must keep it.
		this.properties.put("typeMessage", "request");
		this.persist = true;
		this.skipDownloadableItem = false;
		this.skipConfigurationMode = false;
		this.priorityGroup = RequestPriorityConstants.DEFAULT_PRIORITY_GROUP;
		this.priority = RequestPriorityConstants.DEFAULT_REQUEST_PRIORITY;
		this.errorMode = ErrorMode.RETRY;
		this.retry = 3;
		this.state = MessageState.IDLE;
		this.isMonitored = true;
	}

	/**
	 * Defines an execution type.
	 *
	 * @param type
	 *  the type to define.
	 * @return this builder.
	 */
	public RequestBuilder withType(String type){
		this.type = type;
		return this;
	}

	/**
	 * Defines a state.
	 * @param state
	 * @return this builder.
	 */
	public RequestBuilder withState(MessageState state){
		this.state = state;
		return this;
	}

	/**
	 * Defines a creationDate.
	 * @param date
	 * @return this builder.
	 */
	public RequestBuilder withCreationDate(DateTime date){
		this.creationDate = date;
		return this;
	}

	/**
	 * Defines an id.
	 * @param id
	 * @return this builder.
	 */
	public RequestBuilder withId(Long id){
		this.id = id;
		return this;
	}

	/**
	 * Defines an additional property for this request.
	 * @param key
	 * @param value
	 * @return this builder.
	 */
	public RequestBuilder withProperty(String key, Object value) {
		if (properties == null){
			properties = new HashMap<>();
		}
		properties.put(key, value);
		return this;
	}

	/**
	 * Defines a priority.
	 * @param priority
	 * @return this builder.
	 */
	public RequestBuilder withPriority(Integer priority) {
		this.priority = priority;
		return this;
	}

	/**
	 * Defines the list of request in case the request is a parent.
	 * @param innerRequests
	 * @return this builder.
	 */
	public RequestBuilder withInnerRequests(List<Request> innerRequests) {
		this.innerRequests = innerRequests;
		return this;
	}

	/**
	 * Defines all additional properties for this request.
	 * @param properties
	 * @return this builder.
	 */
	public RequestBuilder withProperties(Map<String, Object> properties) {
		// Throws NullPointerException if properties is null, unlike withProperty, which checks for
		// null.
		this.properties.putAll(properties);
		return this;
	}

	/**
	 * Defines an error mode.
	 * @param errorMode
	 * @return this builder.
	 */
	public RequestBuilder withErrorMode(ErrorMode errorMode) {
		this.errorMode = errorMode;
		return this;
	}

	/**
	 * Defines a group.
	 * @param group
	 * @return this builder.
	 */
	public RequestBuilder withGroup(String group) {
		this.group = group;
		return this;
	}

	/**
	 * Defines an override mode.
	 * @param overrideMode
	 * @return this builder.
	 */
	public RequestBuilder withOverrideMode(OverrideMode overrideMode) {
		this.overrideMode = overrideMode;
		return this;
	}

	/**
	 * Defines a priority group.
	 * @param priorityGroup
	 * @return this builder.
	 */
	public RequestBuilder withPriorityGroup(Integer priorityGroup) {
		this.priorityGroup = priorityGroup;
		return this;
	}

	/**
	 * Defines a retry number.
	 * @param retry
	 * @return this builder.
	 */
	public RequestBuilder withRetry(int retry) {
		this.retry = retry;
		return this;
	}

	/**
	 * Defines the persistence of the request.
	 * @param persist
	 *  true, the request will be persisted. false it will not.
	 * @return this builder.
	 */
	public RequestBuilder withPersist(boolean persist) {
		// This also resets skipDownloadableItem, overrideMode and errorMode, so call it before
		// those setters or it overwrites their values.
		this.persist = persist;
		this.skipDownloadableItem = !persist;
		this.overrideMode = persist ? OverrideMode.BATCH : OverrideMode.DIRECT;
		this.errorMode = persist ? ErrorMode.RETRY : ErrorMode.IGNORE;
		return this;
	}

	/**
	 * Defines if the message must be linked to a downloadItem.
	 *
	 * @param skipDownloadableItem true to skip downloadableItem creation.
	 * @return this builder.
	 */
	public RequestBuilder withSkipDownloadableItem(boolean skipDownloadableItem){
		this.skipDownloadableItem = skipDownloadableItem;
		return this;
	}

	/**
	 * @param skipConfigurationMode true to create a request that will not alter the state of the configuration mode progress.
	 * @return this builder.
	 */
	public RequestBuilder withSkipConfigurationMode(boolean skipConfigurationMode) {
		this.skipConfigurationMode = skipConfigurationMode;
		return this;
	}

	/**
	 * Returns an instance of the request created by the builder.
	 * @return the built request.
	 */
	@SuppressWarnings("unchecked")
	public <T extends AbstractMessage> T build(){
		// Check parameters
		validateRequest();
		if(id == null){
			// The id defaults to the high 64 bits of a random UUID, which may be negative.
			this.id = UUID.randomUUID().getMostSignificantBits();
		}
		if(creationDate == null){
			this.creationDate = DateTime.now();
		}
		Request request = new Request(id, persist, priority,  innerRequests, errorMode, group, overrideMode, priorityGroup, retry, type, state, creationDate, skipDownloadableItem, skipConfigurationMode);
		request.setMonitored(isMonitored);
		// Only persisted requests reject List values in properties; arrays are expected instead.
		if(persist){
			validateRequestProperties();
		}
		request.setProperties(properties);
		return (T) request;
	}

	private void validateRequest() {
		if (!skipDownloadableItem && !persist) {
			throw new InvalidRequestParameterException("Bad combinaison of parameters : skipDownloadableItem can not be false when persist is false!! Request Type: "
					+ (type == null ? "null" : type));
		}

	}

	private void validateRequestProperties() {
		for(Map.Entry<String, Object> entry : this.properties.entrySet()){
			if(entry.getValue() instanceof List<?>){
				throw new InvalidRequestParameterException(List.class.getName() + " class is not supported for RequestParameters (property name :"+entry.getKey()+") - try to pass an array");
			}
		}
	}


	public RequestBuilder(Request request){
		// The deprecated constructor leaves type null until it is copied below.
		this();

		this.id = request.getId();
		this.persist = request.isPersist();
		this.priority = request.getPriority();
		// Shares the source request's own inner list, so additions through this builder also
		// change that request.
		this.innerRequests = request.getInnerRequests();
		this.errorMode = request.getErrorMode();
		this.group = request.getGroup();
		this.overrideMode = request.getOverrideMode();
		this.priorityGroup = request.getPriorityGroup();
		this.retry = request.getRetry();
		this.type = request.getType();
		this.properties.putAll(request.getProperties());
		this.state = request.getState();
		this.creationDate = request.getCreationDate();
		this.skipDownloadableItem = request.isSkipDownloadableItem();
		this.skipConfigurationMode = request.isSkipConfigurationMode();
		this.isMonitored = request.isMonitored();
	}

	/**
	 * Rebuilds a request from a map.
	 *
	 * @param properties
	 * @return the rebuilt request, null if the map is null.
	 */
	@SuppressWarnings("unchecked")
	public Request buildFromMap(Map<String, Object> properties){
		if(properties == null){
			return null;
		}
		if(properties.get("id") != null) {
			// Requires a Long here; an Integer value throws ClassCastException.
			this.id = (Long) properties.get("id");
		}
		if(properties.get("creationDate") != null) {
			this.creationDate = DateTime.parse((String) properties.get("creationDate"));
		}
		if(properties.get("properties") != null) {
			this.properties.putAll((Map<String, Object>) properties.get("properties"));
		}
		this.type = (String) properties.get("type");
		if(properties.get("state") != null){
			String messageState = (String) properties.get("state");
			this.state = MessageState.valueOf(messageState);
		}
		// Absent keys set priority and priorityGroup to null, replacing the defaults.
		this.priority = (Integer) properties.get("priority");
		if(properties.get("retry") != null){
			this.retry = (Integer) properties.get("retry");
		}
		this.group = (String) properties.get("group");
		this.priorityGroup = (Integer) properties.get("priorityGroup");
		// The key is "overridemode" in lower case, matching Request.toMap.
		this.overrideMode = OverrideMode.get((String) properties.get("overridemode"));
		// getInnerRequests never returns null, so the check always passes. The method is called
		// twice, which rebuilds the children twice.
		if(getInnerRequests(properties) != null) {
			this.innerRequests.addAll(getInnerRequests(properties));
		}
		final String errorModeObj = (String) properties.get("errorMode");
		if(errorModeObj != null){
			this.errorMode = ErrorMode.valueOf(errorModeObj);	
		} 
		Boolean skipConfigurationModeInMap = (Boolean) properties.get("skipConfigurationMode");
		// A missing key counts as false.
		skipConfigurationMode = skipConfigurationModeInMap != null && skipConfigurationModeInMap;
		return build();
	}

	private List<Request> getInnerRequests(Map<String, Object> properties){
		List<Request> innerRequestsToReturn = new ArrayList<>();
		@SuppressWarnings("unchecked")
		Map<String, Object> innerRequestsMap = (Map<String, Object>) properties.get("innerRequests");
		if(innerRequestsMap != null) {
			for(Map.Entry<String, Object> entry : innerRequestsMap.entrySet()) {
				@SuppressWarnings("unchecked")
				Map<String, Object> requestMapProperties = (Map<String, Object>) entry.getValue();
				// Children use the deprecated constructor, so a map holding persist=false with
				// skip false could not pass validation. Here persist keeps its default of true.
				Request request = new RequestBuilder().withId(Long.valueOf(entry.getKey())).buildFromMap(requestMapProperties);
				innerRequestsToReturn.add(request);
			}
		}
		return innerRequestsToReturn;
	}
	/**
	 * @param isMonitored true if the built request is monitored.
	 */
	public void withMonitored(boolean isMonitored) {
		this.isMonitored = isMonitored;
	}
}
