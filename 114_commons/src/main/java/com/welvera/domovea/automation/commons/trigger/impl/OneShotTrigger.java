/*
 * Schedules a single run on one configured date by reusing the periodic trigger machinery. The
 * constructor rewrites the descriptor so that startDate and endDate both equal the "date" value,
 * which gives the base class a one-day validity window. Each buildScheduledDates override then
 * returns either that one date or nothing.
 */
package com.welvera.domovea.automation.commons.trigger.impl;

import com.welvera.domovea.automation.commons.descriptor.ScheduledDateDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.system.datetime.util.CalendarUtil;
import com.welvera.domovea.system.datetime.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public class OneShotTrigger extends AbstractPeriodicTrigger {

	public OneShotTrigger(TriggerDescriptor descriptor, AutomationRegistry registry, String automationUID) {
		super(getDescriptorCorresponding(descriptor), TriggerType.ONE_SHOT, registry, automationUID);
	}

	// Adapt the construction of super
	private static final TriggerDescriptor getDescriptorCorresponding(TriggerDescriptor descriptor) {
		// A null descriptor is passed to super as null. Otherwise a new descriptor with the same
		// id and type carries the rewritten configuration.
		return (descriptor != null) ? new TriggerDescriptor(descriptor.getId(), descriptor.getType(),
				getConfigurationCorresponding(descriptor.getConfiguration())) : null;
	}

	/*
	 * date corresponds to startDate and endDate
	 */
	private static final Map<String, String> getConfigurationCorresponding(Map<String, String> configuration) {
		final Map<String, String> newConfiguration = new HashMap<String, String>();

		// A null configuration yields an empty map. Otherwise every original key is copied into a
		// new map, and startDate and endDate are set to date, replacing any values given for them.
		if (configuration != null) {
			newConfiguration.putAll(configuration);

			String date = getDate(configuration, OneShotTrigger.class, "date");
			newConfiguration.put("startDate", date);
			newConfiguration.put("endDate", date);
		}
		return newConfiguration;
	}

	public static final List<String> getConfigurationMetadata() {
		List<String> configurationMetadata = new ArrayList<String>();

		configurationMetadata.add("timeProgramMode");
		configurationMetadata.add("time");
		configurationMetadata.add("offset");
		configurationMetadata.add("sunPosition");
		configurationMetadata.add("longitude");
		configurationMetadata.add("latitude");

		// Only date is accepted beyond the time-program keys; startDate and endDate are derived
		// from it rather than configured.
		configurationMetadata.add("date");

		return configurationMetadata;
	}

	@Override
	protected List<ScheduledDateDescriptor> buildScheduledDates(DateTime begin, DateTime end) {
		final List<ScheduledDateDescriptor> result = new ArrayList<ScheduledDateDescriptor>();

		DateTime dateSelected = getDateTime("YYYY-MM-dd",
				getDate(descriptor.getConfiguration(), OneShotTrigger.class, "date"));

		// The date is listed only when CalendarUtil.between places it within begin and end, using
		// calendars in the default locale. The result therefore holds zero or one entry.
		if (CalendarUtil.between(begin.toCalendar(Locale.getDefault()), dateSelected.toCalendar(Locale.getDefault()),
				end.toCalendar(Locale.getDefault()))) {
			ScheduledDateDescriptor date = new ScheduledDateDescriptor(dateSelected, descriptor);
			result.add(date);
		}

		return result;
	}

	@Override
	protected Set<String> getTagsAssociated() {
		Set<String> tags = new HashSet<String>();

		// The only tag is the simple class name.
		tags.add(OneShotTrigger.class.getSimpleName());

		return tags;
	}

	@Override
	protected List<ScheduledDateDescriptor> buildScheduledDates(int numberOccurrences) {
		final List<ScheduledDateDescriptor> result = new ArrayList<ScheduledDateDescriptor>();

		DateTime dateSelected = getDateTime("YYYY-MM-dd",
				getDate(descriptor.getConfiguration(), OneShotTrigger.class, "date"));

		// Returns at most one date: the configured date when it is not before today's midnight, so
		// a date equal to today still counts.
		if (DateTimeUtil.getNow().withTime(0, 0, 0, 0).compareTo(dateSelected) <= 0) {
			ScheduledDateDescriptor date = new ScheduledDateDescriptor(dateSelected, descriptor);
			result.add(date);
		}

		return result;
	}
}
