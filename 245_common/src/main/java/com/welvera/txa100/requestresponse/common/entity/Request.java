package com.welvera.txa100.requestresponse.common.entity;

import com.welvera.txa100.requestresponse.common.constants.ErrorMode;
import com.welvera.txa100.requestresponse.common.constants.MessageState;
import com.welvera.txa100.requestresponse.common.constants.OverrideMode;
import com.welvera.txa100.requestresponse.common.utils.EasyGroupFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * This class represents a Request.
 */
public class Request extends AbstractMessage {

	private static final long serialVersionUID = 4669506271412701060L;

	/**
	 * Priority of the request.
	 */
	protected final Integer priority;

	/**
	 * InnerRequests.
	 */
	private final List<Request> innerRequests = new ArrayList<>();

	/**
	 * {@link ErrorMode} attribute.
	 */
	private final ErrorMode errorMode;

	/**
	 * Group attribute.
	 */
	private final String group;

	/**
	 * Override mode attribute.
	 */
	private final OverrideMode overrideMode;

	/**
	 * Priority group attribute.
	 */
	private final Integer priorityGroup;

	/**
	 * Number of retry
	 */
	private final int retry;

	/**
	 * True to skip the actions related to configuration mode.
	 */
	private final boolean skipConfigurationMode;

	/**
	 * Whether the request is monitored.
	 */
	private boolean isMonitored;

	/**
	 * Constructor.
	 *
	 * @param newId                 id attribute.
	 * @param newPersist            persist attribute.
	 * @param newPriority           priority attribute.
	 * @param newInnerRequests      innerRequests attribute.
	 * @param newErrorMode          errorMode attribute.
	 * @param newGroup              group attribute.
	 * @param newOverrideMode       overrideMode attribute.
	 * @param newPriorityGroup      priorityGroup attribute.
	 * @param newRetry              retry attribute.
	 * @param newType               request type
	 * @param newState              request state
	 * @param creationDate          creation date
	 * @param skipDownloadableItem  skipDownloadableItem
	 * @param skipConfigurationMode true to create a request that will not alter the state of the configuration mode progress
	 */
	public Request(Long newId, boolean newPersist, Integer newPriority, List<Request> newInnerRequests, ErrorMode newErrorMode, String newGroup,
			OverrideMode newOverrideMode, Integer newPriorityGroup, int newRetry, String newType, MessageState newState, DateTime creationDate,
			boolean skipDownloadableItem, boolean skipConfigurationMode) {
		super(newId, newPersist);

		priority = newPriority;
		if (newInnerRequests != null) {
			this.innerRequests.addAll(newInnerRequests);
		}
		errorMode = newErrorMode;

		group = newGroup;

		overrideMode = newOverrideMode;

		priorityGroup = newPriorityGroup;

		retry = newRetry;

		type = newType;

		// State is assigned directly, not through setState, so previousState stays null on a new
		// request.
		logger.debug("{} request state set to {} by {}", newId, newState, Arrays.toString(Thread.currentThread().getStackTrace()));
		state = newState;
		// This overrides the DateTime.now() set by the super constructor, and may set it to null
		// if null is passed.
		this.creationDate = creationDate;
		this.skipDownloadableItem = skipDownloadableItem;
		this.skipConfigurationMode = skipConfigurationMode;
	}

	/**
	 * @return the priority attribute.
	 */
	public Integer getPriority() {
		return priority;
	}

	/**
	 * @return the inner requests.
	 */
	public List<Request> getInnerRequests() {
		return innerRequests;
	}

	/**
	 * @return the error mode attribute.
	 */
	public ErrorMode getErrorMode() {
		return errorMode;
	}

	/**
	 * @return the group attribute.
	 */
	public String getGroup() {
		return group;
	}

	/**
	 * @return priority group.
	 */
	public Integer getPriorityGroup() {
		return priorityGroup;
	}

	/**
	 * @return the retry attribute.
	 */
	public int getRetry() {
		return retry;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> attributesMap = super.toMap();
		attributesMap.put("priority", priority);
		attributesMap.put("retry", retry);
		attributesMap.put("group", group);
		attributesMap.put("priorityGroup", priorityGroup);
		// Throws NullPointerException if overrideMode is null; RequestBuilder defaults it to
		// BATCH.
		attributesMap.put("overridemode", overrideMode.name());
		attributesMap.put("skipConfigurationMode", skipConfigurationMode);
		Map<String, Object> innerRequestMap = null;
		// innerRequests is final and never null, so an empty map is always written here, never
		// null.
		if (innerRequests != null) {
			innerRequestMap = new HashMap<>();
			for (Request request : innerRequests) {
				// Children are keyed by their id as a string, so two inner requests with the same
				// id keep only the last one.
				innerRequestMap.put(String.valueOf(request.getId()), request.toMap());
			}
		}
		attributesMap.put("innerRequests", innerRequestMap);
		if (errorMode != null) {
			attributesMap.put("errorMode", errorMode.toString());
		}
		return attributesMap;
	}

	@Override
	public void fromMap(Map<String, Object> properties) {
		// Requests are immutable once built; they are rebuilt from their map with
		// RequestBuilder.buildFromMap.
		throw new UnsupportedOperationException("You should call the request builder instead.");
	}

	@Override
	public String getConfigurable() {
		return "Messages";
	}

	@Override
	public String getNodeName() {
		return String.valueOf(getId());
	}

	@Override
	public String toString() {
		return "Request [id= " + getId() + ", group=" + getGroup() + ", innerRequests=" + innerRequests + ", priority=" + priority + ", priorityGroup="
				+ priorityGroup + " request type=" + getType() + " request creationDate=" + getCreationDate() + " state= " + getState() + "]";
	}

	public OverrideMode getOverrideMode() {
		return overrideMode;
	}

	/**
	 * @return true if the request skip configuration mode, false otherwise.
	 */
	public boolean isSkipConfigurationMode() {
		return skipConfigurationMode;
	}

	/**
	 * Return the product ID.
	 *
	 * @return the product id.
	 */
	public Long getProductId() {
		// Returns null when the group holds no product id; a non-numeric id makes Long.valueOf
		// throw NumberFormatException.
		String productId = EasyGroupFormatter.getIdOf(group, "product");
		if (productId != null) {
			return Long.valueOf(productId);
		}
		return null;
	}

	public boolean isMonitored() {
		return isMonitored;
	}

	public void setMonitored(boolean isMonitored) {
		this.isMonitored = isMonitored;
	}
}
