/*
 * Builds string maps that describe a home item group and its member items, nests them into a tree
 * by following each group's linked Group service, and renders that tree as indented text.
 * getAllInfos is the entry point: it stores the group's own properties under "Info", then adds the
 * non-group items and the subgroups. For subgroups, getSubGroupsInfos calls back into getAllInfos,
 * so the map repeats at every level. stringWithAllInfos walks the same shape through the keys
 * "Info", "fimHomeItemsGroupItemsInfos" and "fimHomeItemsGroupSubGroupsInfos", so the key names
 * written by the builders and read by the renderers must stay in step.
 */
package com.welvera.domovea.homeitems.utils;

import com.welvera.domovea.homeitems.HomeItem;
import com.welvera.domovea.homeitems.HomeItemExcludable;
import com.welvera.domovea.homeitems.HomeItemGroup;
import com.welvera.domovea.homeitems.HomeItemLight;
import com.welvera.domovea.homeitems.HomeItemShutter;
import com.welvera.domovea.homeitems.impl.HomeItemGroupImpl;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.enums.FunctionalItemTypeEnum;
import com.zalnoren.mbs.services.fim.groups.Group;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;

public class HomeItemInfos
{
	public static final String STRING_UNKNOWN = "UNKNOWN";
	/**
	 * Appended to a group's light or shutter state when that state is not known, so the group
	 * still shows its on/off or open/closed value with a mark; single items show STRING_UNKNOWN
	 * instead.
	 */
	public static final String STRING_ALERT = " /!\\";

	public static final String STRING_LIGHT_ON = "ON";
	public static final String STRING_LIGHT_OFF = "OFF";

	public static final String STRING_SHUTTER_OPENED = "OPENED";
	public static final String STRING_SHUTTER_CLOSED = "CLOSED";



	/**
	 * Only static helpers live here, so instantiation is blocked.
	 */
	private HomeItemInfos()
	{}



	/**
	 * Aggregate the main properties of a HomeItemGroup
	 * 
	 * @param hig
	 * @return map of properties
	 */
	public static Map<String, String> getGroupInfos(final HomeItemGroupImpl hig)
	{
		// A null group yields this empty map, and stringWithGroupInfos then renders nothing for
		// it.
		Map<String, String> infos = new HashMap<String, String>();

		if (hig != null)
		{
			infos.put("uid", hig.getUID());
			infos.put("itemName", hig.getItemName());
			// Numbers are stored as decimal strings, e.g. topology level 2 becomes "2", so every
			// value fits a Map<String, String>.
			infos.put("topologyLevel", Integer.toString(hig.getTopologyLevel()));
			infos.put("fimHomeItemsGroupSubLevelCount", Integer.toString(hig.getSubLevelCount()));
			infos.put("fimHomeItemsGroupVersion", Integer.toString(hig.getContentVersion()));

			// The "isOn" key exists only for groups with lights; the renderers test that key for
			// null to decide whether to print a Light section. For example, a group that is on
			// with an unknown state stores "ON" followed by STRING_ALERT.
			if (hig.getHasLights())
			{
				String state = hig.getIsOn() ? STRING_LIGHT_ON : STRING_LIGHT_OFF;

				if (!hig.getIsLightStateKnown())
				{
					state += STRING_ALERT;
				}

				infos.put("isOn", state);
			}

			if (hig.getHasShutters())
			{
				String state = hig.getIsClosed() ? STRING_SHUTTER_CLOSED : STRING_SHUTTER_OPENED;

				if (!hig.getIsShutterStateKnown())
				{
					state += STRING_ALERT;
				}

				infos.put("isClosed", state);
			}
		}

		return infos;
	}



	/**
	 * @param items
	 * @return Aggregate the main properties of HomeItemService
	 */
	public static Set<Map<String, String>> getItemsInfos(final Set<HomeItem> items)
	{
		// Maps with identical content are stored once, and the set's iteration order, and so the
		// printed order, is not fixed.
		Set<Map<String, String>> itemInfosList = new HashSet<Map<String, String>>();

		if (items != null && !items.isEmpty())
		{
			for (HomeItem item : items)
			{
				Map<String, String> itemInfos = new HashMap<String, String>();
				itemInfos.put("uid", item.getUID());
				itemInfos.put("itemName", item.getItemName());
				// The runtime class name is stored, so this reports the implementation class
				// rather than the declared HomeItem type.
				itemInfos.put("objectClass", item.getClass().getName());

				// Only excludable items get "isExcluded"; stringWithItemsInfos prints an Excluded
				// line only when this key is present.
				if (item instanceof HomeItemExcludable)
					itemInfos.put("isExcluded", Boolean.toString(((HomeItemExcludable) item).getIsExcluded()));

				addLightInfos(item, itemInfos);
				addShutterInfos(item, itemInfos);

				itemInfosList.add(itemInfos);
			}
		}

		return itemInfosList;
	}



	/**
	 * Unlike a group, an item with an unknown light state gets STRING_UNKNOWN instead of a marked
	 * ON/OFF value.
	 */
	private static void addLightInfos(HomeItem item, Map<String, String> itemInfos)
	{
		if (item instanceof HomeItemLight)
		{
			if (((HomeItemLight) item).getIsLightStateKnown())
				itemInfos.put("isOn", ((HomeItemLight) item).getIsOn() ? STRING_LIGHT_ON : STRING_LIGHT_OFF);
			else
				itemInfos.put("isOn", STRING_UNKNOWN);
		}
	}



	/**
	 * Same rule as addLightInfos: an unknown shutter state replaces OPENED/CLOSED with
	 * STRING_UNKNOWN.
	 */
	private static void addShutterInfos(HomeItem item, Map<String, String> itemInfos)
	{
		if (item instanceof HomeItemShutter)
		{
			if (((HomeItemShutter) item).getIsShutterStateKnown())
				itemInfos.put("isClosed", ((HomeItemShutter) item).getIsClosed() ? STRING_SHUTTER_CLOSED : STRING_SHUTTER_OPENED);
			else
				itemInfos.put("isClosed", STRING_UNKNOWN);
		}
	}



	/**
	 * @param higs
	 * @param bundleContext
	 * @return Aggregate the main properties of HomeItemGroup recursively
	 */
	public static Set<Map<String, Object>> getSubGroupsInfos(final Set<HomeItemGroup> higs, final BundleContext bundleContext)
	{
		// Empty maps, which come from null groups or groups that are not HomeItemGroupImpl, are
		// dropped rather than stored.
		Set<Map<String, Object>> subGroupInfosList = new HashSet<Map<String, Object>>();

		if (higs != null && !higs.isEmpty())
		{
			for (HomeItemGroup hig : higs)
			{
				Map<String, Object> infos = getAllInfos(hig, bundleContext);

				if (!infos.isEmpty())
					subGroupInfosList.add(infos);
			}
		}

		return subGroupInfosList;
	}



	/**
	 * @param hig
	 * @param bundleContext
	 * @return aggregate the main properties of HomeItemGroup and its components/subgroups
	 */
	public static Map<String, Object> getAllInfos(final HomeItemGroup hig, final BundleContext bundleContext)
	{
		Map<String, Object> infos = new HashMap<String, Object>();

		// Only HomeItemGroupImpl instances are described; any other HomeItemGroup, or null, yields
		// an empty map.
		if (hig != null && hig instanceof HomeItemGroupImpl)
		{
			infos.put("Info", HomeItemInfos.getGroupInfos((HomeItemGroupImpl) hig));

			// Items and subgroups are added only from inside this callback, so the infos map is
			// shared with it. The bundleContext is passed down so that each nested subgroup can
			// resolve its own Group service.
			FIUtils.withServiceByUid(hig.getLinkedFunctionalItemUid(), Group.class, bundleContext, (s) -> {
				Group group = s;
				addItemsInfos(group, infos);
				addSubgroupsInfos(group, infos, bundleContext);
			} );
		}

		return infos;
	}



	private static void addItemsInfos(final Group group, Map<String, Object> infos)
	{
		try
		{
			// Members whose functionalItemType is GROUP are excluded here so they are not listed
			// as plain items; they arrive through addSubgroupsInfos instead.
			String filter = LdapFilterUtils.stringNotEqual("functionalItemType", FunctionalItemTypeEnum.GROUP.toString());
			Set<Map<String, String>> itemInfosList = getItemsInfos(group.filterItemsByType(HomeItem.class, filter));

			if (!itemInfosList.isEmpty())
				infos.put("fimHomeItemsGroupItemsInfos", itemInfosList);

		} catch (IllegalArgumentException e)
		{
			// The exception is rewrapped with this method's name to show which lookup failed, and
			// the original is kept as the cause.
			throw new IllegalArgumentException("addItemsInfos error", e);
		}
	}



	private static void addSubgroupsInfos(final Group group, Map<String, Object> infos, final BundleContext bundleContext)
	{
		try
		{
			// Both keys are added only when non-empty, so the renderers must treat a missing key
			// as null.
			Set<Map<String, Object>> subGroupInfos = getSubGroupsInfos(group.filterItemsByType(HomeItemGroup.class, null), bundleContext);

			if (!subGroupInfos.isEmpty())
				infos.put("fimHomeItemsGroupSubGroupsInfos", subGroupInfos);

		} catch (IllegalArgumentException e)
		{
			throw new IllegalArgumentException("addSubgroupsInfos error", e);
		}
	}



	/**
	 * @param infos
	 * @param prefix
	 * @return A string representation of group main properties
	 */
	public static String stringWithGroupInfos(final Map<String, String> infos, final String prefix)
	{
		StringBuilder stringBuilder = new StringBuilder();

		if (infos != null && !infos.isEmpty())
		{
			if (prefix != null)
				stringBuilder.append(prefix);

			stringBuilder.append("(");
			// Worked example: prefix "\t", level 1, name "Kitchen", uid "g1", sublevel count 2,
			// version 5 and light ON render as "\t(1) Kitchen - g1 [Level= 2]   [Version=
			// 5]\t{Light=ON}" plus a newline. A missing key appends "null".
			stringBuilder.append(infos.get("topologyLevel"));
			stringBuilder.append(")");
			stringBuilder.append(" ");
			stringBuilder.append(infos.get("itemName"));
			stringBuilder.append(" ");
			stringBuilder.append("- ");
			stringBuilder.append(infos.get("uid"));
			stringBuilder.append(" ");
			stringBuilder.append("[Level= ");
			stringBuilder.append(infos.get("fimHomeItemsGroupSubLevelCount"));
			stringBuilder.append("]");
			stringBuilder.append("   [Version= ");
			stringBuilder.append(infos.get("fimHomeItemsGroupVersion"));
			stringBuilder.append("]");

			String state = infos.get("isOn");
			if (state != null)
			{
				stringBuilder.append("\t{Light=");
				stringBuilder.append(state);
				stringBuilder.append("}");
			}

			state = infos.get("isClosed");
			if (state != null)
			{
				stringBuilder.append("\t{Shutter=");
				stringBuilder.append(state);
				stringBuilder.append("}");
			}

			stringBuilder.append("\n");
		}

		return stringBuilder.toString();
	}



	/**
	 * @param itemsInfos
	 * @param prefix
	 * @return A string representation of items main properties
	 */
	public static String stringWithItemsInfos(final Set<Map<String, String>> itemsInfos, final String prefix)
	{
		// A null prefix becomes empty so the text "null" is never printed before each line.
		final String nonNullPrefix = prefix == null ? "" : prefix;
		StringBuilder stringBuilder = new StringBuilder();

		if (itemsInfos != null && !itemsInfos.isEmpty())
		{
			for (Map<String, String> infos : itemsInfos)
			{
				stringBuilder.append(nonNullPrefix);
				stringBuilder.append("--- ");
				stringBuilder.append(infos.get("uid"));
				stringBuilder.append(" ");

				// Each item produces a "--- uid" line with optional light and shutter states, then
				// Excluded, Name and Type lines, each indented by the prefix plus a tab.
				String state = infos.get("isOn");
				if (state != null)
				{
					stringBuilder.append("\t{");
					stringBuilder.append(state);
					stringBuilder.append("}");
				}

				state = infos.get("isClosed");
				if (state != null)
				{
					stringBuilder.append("\t{");
					stringBuilder.append(state);
					stringBuilder.append("}");
				}

				stringBuilder.append("\n");

				String exclusion = infos.get("isExcluded");
				if (exclusion != null)
				{
					stringBuilder.append(nonNullPrefix);
					stringBuilder.append("\tExcluded= '");
					stringBuilder.append(exclusion);
					stringBuilder.append("'" + "\n");
				}

				stringBuilder.append(nonNullPrefix);
				stringBuilder.append("\tName= '");
				stringBuilder.append(infos.get("itemName"));
				stringBuilder.append("'" + "\n");

				stringBuilder.append(nonNullPrefix);
				stringBuilder.append("\tType= '");
				stringBuilder.append(infos.get("objectClass"));
				stringBuilder.append("'" + "\n");
			}
		}

		return stringBuilder.toString();
	}



	/**
	 * @param allInfos
	 * @param prefix
	 * @return aggregate the main properties of HomeItemGroup and its components/subgroups
	 *         recursively
	 */
	@SuppressWarnings("unchecked")
	public static String stringWithAllInfos(final Map<String, Object> allInfos, final String prefix)
	{
		final String nonNullPrefix = prefix == null ? "" : prefix;

		StringBuilder stringBuilder = new StringBuilder();

		if (allInfos != null && !allInfos.isEmpty())
		{
			// These unchecked casts rely on the map shape that getAllInfos builds; only the raw
			// Map or Set type is checked here, so a wrong element type would fail later when its
			// values are used.
			Map<String, String> groupInfos = (Map<String, String>) allInfos.get("Info");
			stringBuilder.append(HomeItemInfos.stringWithGroupInfos(groupInfos, nonNullPrefix));

			/* HomeItemService info */
			Set<Map<String, String>> itemsInfos = (Set<Map<String, String>>) allInfos.get("fimHomeItemsGroupItemsInfos");
			// Items are indented one tab deeper than their group, and each recursive subgroup call
			// adds a further tab, so content at depth n is indented by n tabs beyond the caller's
			// prefix.
			stringBuilder.append(HomeItemInfos.stringWithItemsInfos(itemsInfos, nonNullPrefix + '\t'));

			/* SubGroups info */
			Set<Map<String, Object>> subGroupsInfos = (Set<Map<String, Object>>) allInfos.get("fimHomeItemsGroupSubGroupsInfos");

			if (subGroupsInfos != null && !subGroupsInfos.isEmpty())
			{
				for (Map<String, Object> infos : subGroupsInfos)
					stringBuilder.append(HomeItemInfos.stringWithAllInfos(infos, nonNullPrefix + '\t'));
			}
		}

		return stringBuilder.toString();
	}
}
