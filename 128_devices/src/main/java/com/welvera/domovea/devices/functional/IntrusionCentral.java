/*
 * Extends the alarm contract for an intrusion central, with string constants naming its properties
 * and each getter or setter tied to one of them through the same constant. The alarm zones array
 * is the only property with both a getter and a setter. The remaining properties are status flags,
 * one an enum and the rest Boolean, and they are read only. Zones are armed or disarmed through
 * four operations that take a 0-based index from 0 to 7, with or without an alarm code, and each
 * answers with a CodeStatus. Eight boolean accessors report each zone's active flag separately.
 */
package com.welvera.domovea.devices.functional;

import com.welvera.domovea.devices.enums.IsArmedAggregateStateEnum;
import com.welvera.domovea.devices.objects.AlarmZone;
import com.welvera.domovea.devices.objects.CodeStatus;
import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Attributes;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * The interface for IntrusionCentral devices.
 */
@Item
@Name("Intrusion central")
@Version("1.0.3")
@Description("Intrusion central device, able to detect many kind of home intrusions")
public interface IntrusionCentral extends Alarm {
	/** Defines the property alarmZones */
	@Property(access = "RWE")
	@Attributes({@Attribute(name = "device-domain-bean", value = "status"),
			@Attribute(name = "device-config-bean", value = "name,isActive"),
			@Attribute(name = "device-impact-configuration", value = "true"),
			@Attribute(name = "device-check-read-only-bean", value = "isActive")})
	@Description("An array containing zones status. True means that the zone is armed.")
	public static final String PROPERTY_ALARM_ZONES = "alarmZones";

	/** Defines the property isArmedAggregate */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("True value represents that the alarm area device is armed, otherwise it is disarmed.")
	public static final String PROPERTY_IS_ARMED_AGGREGATE = "isArmedAggregate";

	/** Defines the property isProtectedEntrance */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("True means entrance is protected, false if not protected.")
	public static final String PROPERTY_IS_PROTECTED_ENTRANCE = "isProtectedEntrance";

	/** Defines the property isAnomalyDetected */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("True means anomaly is detected, false otherwise")
	public static final String PROPERTY_IS_ANOMALY_DETECTED = "isAnomalyDetected";

	/** Defines the property isDiscretePrealarmRaised */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("True if discrete prealarm is raised, false otherwise")
	public static final String PROPERTY_IS_DISCRETE_PREALARM_RAISED = "isDiscretePrealarmRaised";

	/** Defines the property isIntrusionConfirmed */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("True when intrusion is confirmed, false otherwise")
	public static final String PROPERTY_IS_INTRUSION_CONFIRMED = "isIntrusionConfirmed";

	/** Defines the property isAlertRaised */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("True when alert is raised, false otherwise")
	public static final String PROPERTY_IS_ALERT_RAISED = "isAlertRaised";

	/** Defines the property isSilentAlertRaised */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("True when silent alert is raised, false otherwise")
	public static final String PROPERTY_IS_SILENT_ALERT_RAISED = "isSilentAlertRaised";

	/** Defines the property isFireAlarmRaised */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("True when fire alarm is raised, false otherwise")
	public static final String PROPERTY_IS_FIRE_ALARM_RAISED = "isFireAlarmRaised";

	/** Defines the property isTechnicalAlarmRaised */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("True when technical alarm is raised, false otherwise")
	public static final String PROPERTY_IS_TECHNICAL_ALARM_RAISED = "isTechnicalAlarmRaised";

	/**
	 * Returns the whole zone array; the arm and disarm operations address one entry of it by
	 * index, which their param-type-0 attribute marks as array-index, and they accept indexes 0 to
	 * 7.
	 */
	@Getter(PROPERTY_ALARM_ZONES)
	public AlarmZone[] getAlarmZones();

	/**
	 * Unlike the other status getters this returns IsArmedAggregateStateEnum rather than a
	 * Boolean, so callers compare against the enum's constants instead of testing true or false.
	 */
	@Getter(PROPERTY_IS_ARMED_AGGREGATE)
	public IsArmedAggregateStateEnum getIsArmedAggregate();

	/**
	 * Write side of PROPERTY_ALARM_ZONES; it takes the array as a whole, whereas the arm and
	 * disarm operations act on a single index.
	 */
	@Setter(PROPERTY_ALARM_ZONES)
	public void setAlarmZones(AlarmZone[] zones);

	/**
	 * Alert, silent alert, prealarm, intrusion, fire, anomaly and technical flags are each a
	 * separate read-only property; none of these getters has a setter, and the boxed Boolean type
	 * permits null.
	 */
	@Getter(PROPERTY_IS_ALERT_RAISED)
	public Boolean getIsAlertRaised();

	@Getter(PROPERTY_IS_SILENT_ALERT_RAISED)
	public Boolean getIsSilentAlertRaised();

	/**
	 * Reports whether the entrance is protected, a state kept apart from the per-zone flags and
	 * the aggregate armed state.
	 */
	@Getter(PROPERTY_IS_PROTECTED_ENTRANCE)
	public Boolean getIsProtectedEntrance();

	@Getter(PROPERTY_IS_DISCRETE_PREALARM_RAISED)
	public Boolean getIsDiscretePrealarmRaised();

	/**
	 * Intrusion confirmation is its own property, read independently of the discrete prealarm flag
	 * above it.
	 */
	@Getter(PROPERTY_IS_INTRUSION_CONFIRMED)
	public Boolean getIsIntrusionConfirmed();

	@Getter(PROPERTY_IS_FIRE_ALARM_RAISED)
	public Boolean getIsFireAlarmRaised();

	@Getter(PROPERTY_IS_ANOMALY_DETECTED)
	public Boolean getIsAnomalyDetected();

	@Getter(PROPERTY_IS_TECHNICAL_ALARM_RAISED)
	public Boolean getIsTechnicalAlarmRaised();

	/** Defined the operation armZoneWithoutCode */
	@Operation
	@Attributes({@Attribute(name = "device-domain", value = "true"),
			@Attribute(name = "param-type-0", value = "array-index")})
	@Description("Arms the specified zone.")
	public CodeStatus armZoneWithoutCode(
			@Description("Zone index to arm (0-based) [0-7].") @Numeric(min = "0", max = "7", step = "1") int zoneIndex);

	/** Defined the operation armZone */
	@Operation
	@Attribute(name = "param-type-0", value = "array-index")
	@Description("Arms the specified zone.")
	public CodeStatus armZone(
			@Description("Zone index to arm (0-based) [0-7].") @Numeric(min = "0", max = "7", step = "1") int zoneIndex,
			@Description("Alarm code.") String alarmCode);

	/** Defined the operation disarmZoneWithoutCode */
	@Operation
	@Attributes({@Attribute(name = "device-domain", value = "true"),
			@Attribute(name = "param-type-0", value = "array-index")})
	@Description("Disarms the specified zone.")
	public CodeStatus disarmZoneWithoutCode(
			@Description("Zone index to disarm (0-based) [0-7].") @Numeric(min = "0", max = "7", step = "1") int zoneIndex);

	/** Defined the operation disarmZone */
	@Operation
	@Attribute(name = "param-type-0", value = "array-index")
	@Description("Disarms the specified zone.")
	public CodeStatus disarmZone(
			@Description("Zone index to disarm (0-based) [0-7].") @Numeric(min = "0", max = "7", step = "1") int zoneIndex,
			@Description("Alarm code.") String alarmCode);
	
	/**
	 * Accessors are numbered 1 to 8 while the zone operations take indexes 0 to 7; both cover
	 * eight positions, and any pairing of the two numberings is left to the implementing class.
	 */
	boolean isAlarmZone1Active();
	boolean isAlarmZone2Active();
	boolean isAlarmZone3Active();
	boolean isAlarmZone4Active();
	boolean isAlarmZone5Active();
	boolean isAlarmZone6Active();
	boolean isAlarmZone7Active();
	boolean isAlarmZone8Active();
}
