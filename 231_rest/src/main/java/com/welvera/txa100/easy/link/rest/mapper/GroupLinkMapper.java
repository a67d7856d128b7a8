/*
 * Converts between GroupLink entities and their REST DTOs in both directions. Going out, ids
 * become strings, the creation date becomes an ISO-8601 string and the state becomes its integer
 * value, and links with no entries are dropped from lists. Coming in, string channel ids are
 * parsed back to longs and the links are gathered into a set.
 */
package com.welvera.txa100.easy.link.rest.mapper;

import com.welvera.easy.link.model.GroupLink;
import com.welvera.txa100.easy.link.rest.dto.GroupLinkDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Mapper between GroupLink and GroupLinkDTO objects for rest services
 * 
 * 
 */
public class GroupLinkMapper {

	public GroupLinkDTO groupLinkToGroupLinkDTO(GroupLink groupLink) {
		// Returning null for a link with no entries lets groupLinksToGroupLinkDTOs skip it. A null
		// state leaves linkState unset.
		if (groupLink == null || groupLink.getLinks().isEmpty()) {
			return null;
		}
		GroupLinkDTO result = new GroupLinkDTO();

		// dateTime() prints the date and the time with milliseconds and the zone offset.
		DateTimeFormatter dateTimeMapper = ISODateTimeFormat.dateTime();
		result.setCreationDate(dateTimeMapper.print(groupLink.getCreationDate()));
		result.setId(String.valueOf(groupLink.getId()));
		result.setInputChannels(convertToListString(groupLink
				.getInputChannelIds()));
		result.setOutputChannels(convertToListString(groupLink
				.getOutputChannelIds()));
		if (groupLink.getState() != null) {
			result.setLinkState(groupLink.getState().getIntValue());
		}
		return result;
	}

	public List<GroupLinkDTO> groupLinksToGroupLinkDTOs(
			Collection<GroupLink> groupLinks) {
		List<GroupLinkDTO> result = new ArrayList<GroupLinkDTO>();
		if (groupLinks != null) {
			for (GroupLink gl : groupLinks) {

				GroupLinkDTO dto = groupLinkToGroupLinkDTO(gl);
				if (dto != null) {
					result.add(dto);
				}
			}
		}
		return result;
	}

	public GroupLink groupLinkDTOToGroupLink(GroupLinkDTO groupLinkDTO) {
		List<Long> outputChannels = convertToListLong(groupLinkDTO
				.getOutputChannels());
		List<Long> inputChannels = convertToListLong(groupLinkDTO
				.getInputChannels());

		// The first input channel id, parsed a second time, becomes the constructor's first
		// argument, so an empty input list throws NoSuchElementException. The DTO's id, creation
		// date and state are not carried over.
		return new GroupLink(Long.valueOf(groupLinkDTO.getInputChannels()
				.iterator().next()), inputChannels, outputChannels);
	}

	public Collection<GroupLink> groupLinkDTOsToGroupLinks(
			List<GroupLinkDTO> groupLinkDTOs) {
		Set<GroupLink> result = new HashSet<GroupLink>();
		if (groupLinkDTOs != null) {
			for (GroupLinkDTO glDTO : groupLinkDTOs) {
				result.add(groupLinkDTOToGroupLink(glDTO));
			}
		}
		return result;
	}

	private List<String> convertToListString(Collection<Long> source) {
		List<String> result = new ArrayList<String>();
		for (Long val : source) {
			result.add(String.valueOf(val));
		}
		return result;
	}

	/**
	 * Each string is parsed with Long.valueOf, so ["12", "7"] becomes [12, 7]. A non-numeric entry
	 * throws NumberFormatException.
	 */
	private List<Long> convertToListLong(Collection<String> source) {
		List<Long> result = new ArrayList<Long>();
		for (String val : source) {
			result.add(Long.valueOf(val));
		}
		return result;
	}
}
