/*
 * Static helpers that turn the catalogue's auto-link declarations for a channel's functions into
 * group addresses keyed by datapoint id, and that read auto-link addresses back from a datapoint.
 * Building walks functions, then their datapoints, then each datapoint's links. A link with a
 * parameter condition contributes only when a channel parameter matches it by name and string
 * value. Every address becomes a GroupAddress typed AUTO_LINK, merged into one set per datapoint
 * id.
 */
package com.welvera.txa100.easy.link.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.model.TypeGroupAddress;
import com.welvera.easy.services.catalog.Addresses;
import com.welvera.easy.services.catalog.AutoLinks;
import com.welvera.easy.services.catalog.DatapointOfChannel;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AutoLinksUtils {

	private AutoLinksUtils() {
		// Hiding public constructor
	}

	public static Map<Integer, Set<GroupAddress>> buildAutoLinksDescription(Channel c,
	        List<FunctionOfChannel> functionsOfChannel) {
		Map<Integer, Set<GroupAddress>> autolinksDescription = new HashMap<>();

		// This early return hands back a modifiable empty HashMap, while the normal path returns
		// an unmodifiable view.
		if (CollectionUtils.isNullOrEmpty(functionsOfChannel)) {
			return autolinksDescription;
		}

		/*
		 * Building the autolinks description
		 */
		for (FunctionOfChannel foc : functionsOfChannel) {
			// Functions without a datapoint list are skipped.
			if (foc.getDatapoints() != null && foc.getDatapoints().getDatapoint() != null) {
				addGroupAddressToMap(c, foc, autolinksDescription);
			}
		}
		return Collections.unmodifiableMap(autolinksDescription);
	}

	private static void addGroupAddressToMap(Channel c, FunctionOfChannel foc,
	        Map<Integer, Set<GroupAddress>> autolinksDescription) {
		for (DatapointOfChannel dp : foc.getDatapoints().getDatapoint()) {
			// Datapoints without auto links get no entry at all, rather than an empty set.
			if (dp.getAutoLinks() != null && !CollectionUtils.isNullOrEmpty(dp.getAutoLinks().getLink())) {
				addGroupAddressToMap(c, autolinksDescription, dp);
			}
		}
	}

	private static void addGroupAddressToMap(Channel c, Map<Integer, Set<GroupAddress>> autolinksDescription,
	        DatapointOfChannel dp) {
		for (AutoLinks.Link l : dp.getAutoLinks().getLink()) {
			if (canWriteAutoLinkAddress(c, l)) {
				// Reuses the existing set, so several links of one datapoint, or the same id under
				// several functions, accumulate; duplicate addresses collapse by GroupAddress
				// equality.
				Set<GroupAddress> groupAddressesSet = autolinksDescription.get(dp.getId());
				if (groupAddressesSet == null) {
					groupAddressesSet = new HashSet<>();
				}
				groupAddressesSet.addAll(buildGroupAddressesSet(l.getAddresses().getAddress()));
				autolinksDescription.put(dp.getId(), groupAddressesSet);
			}
		}
	}

	private static Set<GroupAddress> buildGroupAddressesSet(List<Addresses.Address> listOfAddresses) {
		Set<GroupAddress> setOfGroupAddresses = new HashSet<>();
		for (Addresses.Address a : listOfAddresses) {
			setOfGroupAddresses.add(new GroupAddress(a.getValue(), TypeGroupAddress.AUTO_LINK));
		}
		return setOfGroupAddresses;
	}

	private static boolean canWriteAutoLinkAddress(Channel c, AutoLinks.Link l) {
		// A condition applies only when both name and value are set; otherwise the link is written
		// unconditionally. Example: a link requiring "mode" = "2" passes for a parameter named
		// mode whose value's toString() is "2".
		if (l.getParameterName() != null && l.getParameterValue() != null) {
			for (Parameter param : c.getParameterList()) {
				if (param.getName().equals(l.getParameterName())
				        && param.getValue().toString().equals(l.getParameterValue())) {
					return true;
				}
			}
			// Name and value were given but no parameter matched, so the link is dropped.
			return false;
		}
		return true;
	}

	public static boolean datapointHasAutoLinkGroupAddress(DataPoint datapoint) {
		// Stops at the first AUTO_LINK address; an empty address set gives false.
		for (GroupAddress gp : datapoint.getAddressSet()) {
			if (TypeGroupAddress.AUTO_LINK.equals(gp.getType())) {
				return true;
			}
		}
		return false;
	}

	public static Set<GroupAddress> extractAutoLinkGroupAddresses(DataPoint datapoint) {
		Set<GroupAddress> autoLinkGroupAddress = new HashSet<>();
		// Collects every AUTO_LINK address into a new set, which is empty when there are none.
		for (GroupAddress g : datapoint.getAddressSet()) {
			if (TypeGroupAddress.AUTO_LINK.equals(g.getType())) {
				autoLinkGroupAddress.add(g);
			}
		}
		return autoLinkGroupAddress;
	}
}
