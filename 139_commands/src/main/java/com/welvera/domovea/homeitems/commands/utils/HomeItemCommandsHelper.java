package com.welvera.domovea.homeitems.commands.utils;

import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.domovea.helper.service.MeasureDescriptor;
import com.welvera.domovea.helper.service.SequenceDescriptor;
import com.welvera.domovea.measures.services.MeasureItem;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.services.FunctionalItemWithName;
import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Helper for homeItem commands
 *
 */
public class HomeItemCommandsHelper {

	private HomeItemCommandsHelper() {
		// nothing to init
	}

	/**
	 * 
	 * @param <T>
	 *            the type to apply
	 * @param newValue
	 *            the value to copy
	 * @return the copied value
	 */
	public static <T> T copyItemNameToName(T newValue) {
		// Any object that is not a FunctionalItemWithName, including null, comes back unchanged;
		// otherwise its name is overwritten with its item name.
		if ((newValue != null) && (newValue instanceof FunctionalItemWithName)) {
			final FunctionalItemWithName fiwn = (FunctionalItemWithName) newValue;
			fiwn.setName(fiwn.getItemName());
		}

		return newValue;
	}

	/**
	 * 
	 * @param newTags
	 *            the tags to add
	 * @param fi
	 *            the concerned functionalItem
	 */
	public static void addTagsToFunctionItem(String[] newTags, FunctionalItem fi) {
		if ((fi != null) && (newTags != null)) {
			// Existing tags are merged into a set built from the new ones, so duplicates collapse
			// and tag order is not kept; a null or empty old set leaves only the new tags.
			final Set<String> tags = new HashSet<>(Arrays.asList(newTags));
			final Set<String> oldTags = fi.getTags();

			if ((oldTags != null) && (!oldTags.isEmpty())) {
				tags.addAll(oldTags);
			}

			fi.setTags(tags);
		}
	}

	/**
	 * 
	 * @param sequenceDescriptor
	 *            the sequence descriptor to convert
	 * @param bundleContext
	 *            the bundleContext to use
	 * @return the properties from the sequenceDescriptor
	 */
	public static Map<String, Object> sequenceDescriptorToProperties(SequenceDescriptor sequenceDescriptor,
			BundleContext bundleContext) {
		Map<String, Object> properties = null;
		final Map<String, String> uids = new HashMap<>();

		// The name-to-UID map is filled from every registered FunctionalItemWithName before the
		// null check, so the service scan runs even when there is no descriptor; if two items
		// share an item name, the last one visited wins.
		FIUtils.forEachServiceByClass(FunctionalItemWithName.class, bundleContext, (service) -> {
			final FunctionalItemWithName fiwn = service;
			uids.put(fiwn.getItemName(), fiwn.getUID());
		});

		// A null descriptor yields a null map, not an empty one.
		if (sequenceDescriptor != null) {
			properties = new HashMap<>();
			properties.put("itemName", sequenceDescriptor.getItemName());
			properties.put("triggers", sequenceDescriptor.getTriggersWithUids(uids));
			properties.put("conditions", sequenceDescriptor.getConditionsWithUids(uids));
			properties.put("actions", sequenceDescriptor.getActionsWithUids(uids));
		}

		return properties;
	}

	/**
	 * 
	 * @param measureDescriptor
	 *            the measureDescriptor to convert
	 * @param bundleContext
	 *            the bundleContext to use
	 * @return all properties from the measureDescriptor
	 * @throws InvalidSyntaxException
	 *             when the service filter got an error
	 */
	public static Map<String, String> measureDescriptorToProperties(MeasureDescriptor measureDescriptor,
			BundleContext bundleContext)
			throws InvalidSyntaxException {
		Map<String, String> properties = null;

		if (measureDescriptor != null) {
			final String deviceUid = getUidFromName(measureDescriptor.getDeviceName(), CommonDeviceFunctional.class,
					bundleContext);

			// Without a matching device UID the whole result is null, so a measure is never
			// described without its device.
			if (deviceUid != null) {
				properties = new HashMap<>();
				properties.put("itemName", measureDescriptor.getName());
				properties.put("measureType", measureDescriptor.getType());
				properties.put("deviceUid", deviceUid);

				final String subscriptionUid = getUidFromName(measureDescriptor.getSubscriptionName(), MeasureItem.class,
						bundleContext);

				// The subscription is optional: when no MeasureItem matches its name, the key is
				// simply left out.
				if (subscriptionUid != null) {
					properties.put("subscriptionUid", subscriptionUid);
				}
			}
		}

		return properties;
	}

	/**
	 * 
	 * @param name
	 *            the name to search
	 * @param clazz
	 *            the class to search
	 * @param bundleContext
	 *            the bundleContext to use
	 * @return the corresponding Uid
	 * @throws InvalidSyntaxException
	 *             when the ldapFilter got an error
	 */
	public static <T> String getUidFromName(String name, Class<T> clazz,
			BundleContext bundleContext)
			throws InvalidSyntaxException {

		final String filter = LdapFilterUtils.stringEqual("name", name);

		// Services that are not FunctionalItem instances give a null UID, whatever class was asked
		// for.
		return FIUtils.runServiceByFilter(filter, clazz, bundleContext, (fi) -> {
			if (fi instanceof FunctionalItem) {
				return ((FunctionalItem) fi).getUID();
			}

			return null;
		});
	}

}
