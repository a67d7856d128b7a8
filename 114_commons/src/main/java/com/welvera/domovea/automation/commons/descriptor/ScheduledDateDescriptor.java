package com.welvera.domovea.automation.commons.descriptor;

import com.welvera.domovea.system.datetime.util.DateTimeUtil;
import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Ignore;

import org.joda.time.DateTime;

/**
 * Used to store datetime and associated descriptor.
 */
public class ScheduledDateDescriptor {

	/**
	 * Unique identifier.
	 */
	private final String uid;

	/**
	 * Type of automation.
	 */
	private final String automationType;
	
	/**
	 * Datetime of schedule.
	 */
	private final DateTime dateTime;

	/**
	 * Descriptor of trigger task.
	 */
	private final TriggerDescriptor triggerDescriptor;

	/**
	 * Constructor.
	 * @param uid unique identifier of trigger
	 * @param automationType type of automation
	 * @param dateTime datetime of schedule
	 * @param triggerDescriptor trigger descriptor 
	 */
	public ScheduledDateDescriptor(String uid, String automationType, DateTime dateTime, TriggerDescriptor triggerDescriptor) {
		super();
		this.uid = uid;
		this.automationType = automationType;
		// The uid and automation type may be null, as the two-argument constructor passes null for
		// both; only the date and trigger are required.
		if (dateTime == null) {
			throw new IllegalArgumentException("'dateTime' can not be null.");
		}
		this.dateTime = dateTime;
		if (triggerDescriptor == null) {
			throw new IllegalArgumentException("'triggerDescriptor' can not be null.");
		}
		this.triggerDescriptor = triggerDescriptor;
	}

	/**
	 * Constructor for fim.
	 * @param uid unique identifier of trigger
	 * @param automationType type of automation
	 * @param dateTime datetime of schedule
	 * @param triggerDescriptor trigger descriptor 
	 */
	@Constructor({ "uid", "automationType", "dateTime", "triggerDescriptor" })
	public ScheduledDateDescriptor(String uid, String automationType, String  dateTime, TriggerDescriptor triggerDescriptor) {
		// A null string is passed on as null so the main constructor reports the missing date
		// instead of the parser failing.
		this(uid, automationType, (dateTime != null ? DateTimeUtil.getDateTime("YYYY-MM-dd'T'HH:mm:ssZZ", dateTime) : null), triggerDescriptor);
	}

	/**
	 * Constructor.
	 * @param dateTime datetime of schedule
	 * @param descriptor trigger descriptor 
	 */
	public ScheduledDateDescriptor(DateTime dateTime, TriggerDescriptor descriptor) {
		this(null, null, dateTime, descriptor);
	}

	/**
	 * Return associated UID.
	 * @return {@link String}
	 */
	@Description("associated UID.")
	public String getUid() {
		return this.uid;
	}

	/**
	 * Return associated automation type.
	 * @return {@link String}
	 */
	@Description("associated automation type.")
	public String getAutomationType() {
		return this.automationType;
	}

	/**
	 * Return associated datetime.
	 * @return {@link String}
	 */
	@Description("associated datetime.")
	public String getDateTime() {
		// Formatted with the same pattern the string constructor parses, so the value can
		// round-trip through that constructor.
		return DateTimeUtil.getDateTimeAsString(dateTime.getMillis(), "YYYY-MM-dd'T'HH:mm:ssZZ");
	}

	/**
	 * Return associated datetime.
	 * @return {@link DateTime}
	 */
	@Description("associated datetime.")
	@Ignore
	public DateTime getDateTimeAsObject() {
		// Marked Ignore so only the string form of the date is exposed through the annotated
		// getters.
		return this.dateTime;
	}

	/**
	 * Return descriptor of trigger associated.
	 * @return {@link TriggerDescriptor}
	 */
	@Description("Trigger descriptor associated")
	public TriggerDescriptor getTriggerDescriptor() {
		return this.triggerDescriptor;
	}
}
