/*
 * Entity for a group link: an id, creation and modification dates, sets of input and output
 * channel ids, its links and a state. toMap turns it into a nested map keyed by LinkConstants
 * labels, with channel ids and link ids as string keys. fromMap validates such a map with
 * GroupLinkPropertiesValidator, then fills this object from it. The sets are backed by
 * ConcurrentHashMap and returned directly, so callers change them in place.
 */
package com.welvera.easy.link.model;

import com.welvera.easy.link.constants.LinkConstants;
import com.welvera.easy.services.link.filtering.ResourceFilterLink;
import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.validation.ValidationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupLink implements MappableEntity {

	private static final Logger LOGGER = LoggerFactory.getLogger(GroupLink.class);
	private Long id;
	private DateTime creationDate;
	private DateTime modificationDate;
	private Set<Long> inputChannels;
	private Set<Long> outputChannels;
	/**
	 * getLinks returns this set itself, and callers add to and remove from it directly.
	 */
	private Set<Link> links = Collections.newSetFromMap(new ConcurrentHashMap<>());
	private LinkState state;

	public GroupLink() {
		// The default id is the high 64 bits of a random UUID. The other constructors overwrite it
		// only when they are given a non-null id.
		this.id = UUID.randomUUID().getMostSignificantBits();
		this.inputChannels = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
		this.outputChannels = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
		creationDate = new DateTime();
		this.state = LinkState.INIT;
	}

	public GroupLink(Long id) {
		this();
		if (id != null) {
			this.id = id;
		}
	}

	/**
	 * A null id keeps the random id. A non-numeric string makes Long.valueOf throw
	 * NumberFormatException.
	 */
	public GroupLink(String id) {
		this();
		if (id != null) {
			this.id = Long.valueOf(id);
		}
	}

	public GroupLink(Long id, Collection<Long> inputChannels, Collection<Long> outputChannels) {
		this();
		// Both lists are checked before anything else, and a null list throws ValidationException.
		if ((inputChannels == null) || (outputChannels == null)) {
			throw new ValidationException("ChannelList", "At least one channels list is null");
		}
		if (id != null) {
			this.id = id;
		}

		// The sets made by this() are replaced by new concurrent sets holding copies of the given
		// ids.
		this.inputChannels = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
		this.inputChannels.addAll(inputChannels);
		this.outputChannels = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
		this.outputChannels.addAll(outputChannels);
	}

	public DateTime getCreationDate() {
		return creationDate;
	}

	public Long getId() {
		return id;
	}

	public Collection<Long> getInputChannelIds() {
		return inputChannels;
	}

	public DateTime getModifcationDate() {
		return modificationDate;
	}

	public void setModificationDate(DateTime modificationDate) {
		this.modificationDate = modificationDate;
	}

	public Collection<Long> getOutputChannelIds() {
		return outputChannels;
	}

	public Collection<Link> getLinks() {
		return links;
	}

	/**
	 * Filters through ResourceFilterLink and copies the result into a new list, so changing the
	 * list leaves the links set alone.
	 */
	public List<Link> getLinksWithFilter(Map<String, Object> filter) {
		return new ArrayList<>(new ResourceFilterLink().filter(getLinks(), filter));
	}

	public LinkState getState() {
		return state;
	}

	public void setState(LinkState state) {
		this.state = state;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof GroupLink)) {
			return false;
		}
		GroupLink other = (GroupLink) obj;
		// The id and the creation date are left out of the comparison. Two group links with
		// different ids but the same channels, links, modification date and state are equal.
		// hashCode uses the same five fields, so the hash changes whenever any of them is mutated.
		boolean equals = Objects.equals(outputChannels, other.outputChannels) && Objects.equals(inputChannels, other.inputChannels);
		equals &= Objects.equals(links, other.links);
		equals &= Objects.equals(modificationDate, other.modificationDate);
		equals &= Objects.equals(state, other.state);
		return equals;
	}

	@Override
	public int hashCode() {
		return Objects.hash(outputChannels, inputChannels, links, modificationDate, state);
	}

	@Override
	public Map<String, Object> toMap() {
		// Dates are written as DateTime strings, and the modification date is left out when null.
		// The state is written by its name, and the id is not written.
		Map<String, Object> map = new HashMap<>();
		map.put(LinkConstants.GROUP_LINK_CREATION_DATE_LABEL.getValue(), creationDate.toString());
		if (modificationDate != null) {
			map.put(LinkConstants.GROUP_LINK_MODIFICATION_DATE_LABEL.getValue(), modificationDate.toString());
		}
		map.put(LinkConstants.GROUP_LINK_INPUT_CHANNELS_LABEL.getValue(), getMapFromLongSet(inputChannels));
		map.put(LinkConstants.GROUP_LINK_OUTPUT_CHANNELS_LABEL.getValue(), getMapFromLongSet(outputChannels));
		map.put(LinkConstants.GROUP_LINK_LINKS_LABEL.getValue(), getLinksMap());
		map.put(LinkConstants.GROUP_LINK_STATE_LABEL.getValue(), state.toString());
		return map;
	}

	private Map<String, Object> getMapFromLongSet(Collection<Long> set) {
		Map<String, Object> longMap = new HashMap<>();
		for (Long channelId : set) {
			// Only the keys matter, and fromMap reads them back. For example, inputs {5, 7} become
			// {"5": {}, "7": {}}.
			longMap.put(channelId.toString(), new HashMap<String, Object>());
		}

		return longMap;
	}

	private Map<String, Object> getLinksMap() {
		Map<String, Object> linksMap = new HashMap<>();
		for (Link link : this.links) {
			// Each link is keyed by its id string, and its value is that link's own toMap result.
			linksMap.put(link.getId().toString(), link.toMap());
		}

		return linksMap;
	}

	@Override
	public void fromMap(Map<String, Object> properties) throws PersistenceException {

		// If validation fails, the error is logged and the method returns with this object left
		// unchanged.
		try {
			new GroupLinkPropertiesValidator().validate(properties);
		} catch (ValidationException ex) {
			LOGGER.error("Group Link not created from the following properties: {}", properties, ex);
			return;
		}

		String date = (String) properties.get(LinkConstants.GROUP_LINK_CREATION_DATE_LABEL.getValue());

		if (date != null) {
			creationDate = DateTime.parse(date);
		}

		date = (String) properties.get(LinkConstants.GROUP_LINK_MODIFICATION_DATE_LABEL.getValue());

		if (date != null) {
			modificationDate = DateTime.parse(date);
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> inputChannelsMap = (Map<String, Object>) properties.get(LinkConstants.GROUP_LINK_INPUT_CHANNELS_LABEL.getValue());

		if (inputChannelsMap != null) {

			// Parsed ids are added to the current set, so fromMap merges with any channels already
			// present instead of replacing them.
			for (String key : inputChannelsMap.keySet()) {
				inputChannels.add(Long.parseLong(key));
			}
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> outputChannelsMap = (Map<String, Object>) properties.get(LinkConstants.GROUP_LINK_OUTPUT_CHANNELS_LABEL.getValue());

		if (outputChannelsMap != null) {

			for (String key : outputChannelsMap.keySet()) {
				outputChannels.add(Long.parseLong(key));
			}
		}

		@SuppressWarnings("unchecked")
		Map<String, Map<String, Object>> linksMap = (Map<String, Map<String, Object>>) properties.get(LinkConstants.GROUP_LINK_LINKS_LABEL.getValue());

		if (linksMap != null) {

			// A new Link is built from each value map; the entry key is not used.
			for (Entry<String, Map<String, Object>> key : linksMap.entrySet()) {
				Link link = new Link();
				link.fromMap(key.getValue());
				links.add(link);
			}
		}

		String stateObj = (String) (properties.get(LinkConstants.GROUP_LINK_STATE_LABEL.getValue()));

		if (stateObj != null) {
			// LinkState.valueOf needs the exact constant name, which toMap writes with
			// state.toString().
			this.state = LinkState.valueOf(stateObj);
		}

	}

	/**
	 * Input ids come first, then output ids. An id found in both sets appears twice.
	 */
	public List<Long> getAllChannelIds() {
		List<Long> channelIds = new ArrayList<>();
		channelIds.addAll(getInputChannelIds());
		channelIds.addAll(getOutputChannelIds());
		return channelIds;
	}

	public String getConfigurable() {
		return "GroupLinks";
	}

	public String getNodeName() {
		return this.id.toString();
	}

	@Override
	public String toString() {
		return "GroupLink [id=" + id + ", creationDate=" + creationDate + ", modificationDate=" + modificationDate + ", inputChannels=" + inputChannels + ", outputChannels=" + outputChannels + ", links="
			+ links + ", state=" + state + "]";
	}

	/**
	 * Returns whichever id the concurrent set's iterator yields first, or null when the set is
	 * null or empty.
	 */
	public Long getInputChannelId() {
		if (!CollectionUtils.isNullOrEmpty(inputChannels)) {
			return inputChannels.iterator().next();
		}
		return null;
	}

}
