package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zwave.da.items.data.OverrideState;
import com.zalnoren.mbs.services.zwave.da.items.data.SwitchPoint;

import java.io.IOException;
import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Provides support for the Z-Wave Climate Control Schedule Command Class.
 */
@Item
@Name("Z-Wave Climate Control Schedule")
@Version("1.0.1")
@Description("Provides support for the Z-Wave Climate Control Schedule Command Class.")
@ProviderType
public interface ClimateControlSchedule extends FunctionalItem {

	/**
	 * Defines the change counter property.
	 */
	@Property(access = "RE")
	@Description("Counter that is incremented each time a climate schedule is changed on the device that serves as a schedule provider.")
	String PROPERTY_CHANGE_COUNTER = "changeCounter";

	/**
	 * Defines the current schedule override state property.
	 */
	@Property(access = "RWE")
	@Description("Property for the climate control schedule override state")
	String PROPERTY_OVERRIDE = "override";

	/**
	 * Retrieves the schedule set on the controller for the specified weekday.
	 *
	 * @param day The day of the week for which the schedule is requested.
	 * @return The requested daily schedule as a collection of SwitchPoints.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 * @see #setOverride(OverrideState) for more details about the Override property
	 */
	@Operation
	@Description("Retrieves the schedule for the given day.")
	List<SwitchPoint> getDaySchedule(@Description("The day of the week which to return the schedule for.") Weekday day) throws IOException;

	/**
	 * Sets the device schedule for the specified weekday.
	 *
	 * @param day The day of the week for which the schedule is changed.
	 * @param switchPoints The new timed SwitchPonts describing the schedule to be set on the device.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 * @see #setOverride(OverrideState) for more details about the Override property
	 */
	@Operation
	@Description("Changes the schedule for given day of the week.")
	void setDaySchedule(@Description("The day of the week which to change the schedule for.") Weekday day,
						@Description("The new SwitchPoints for the new schedule.") SwitchPoint... switchPoints) throws IOException;

	/**
	 * Set a temporary schedule override on the device.
	 *
	 * The Schedule change counter of the schedule-processing device is incremented
	 * if the Schedule Override Type is set on timed override state.
	 * The override type is applied for #PROPERTY_OVERRIDE read operation. In case of non-timed override
	 * #PROPERTY_CHANGE_COUNTER increment does not occur.
	 *
	 * @param overrideState The desired override state.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	void setOverride(OverrideState overrideState) throws IOException;

	/**
	 * Read the temporary schedule override on the device.
	 * The current state of the schedule override feature is represented by the override state
	 * which can be of two types:
	 * <ul>
	 *     <li>Non-timed override state - returned when the override type is hard or soft override.</li>
	 *     <li>Timed-override state - returned when the override type is temporary override with specified timeout.</li>
	 * </ul>
	 *
	 * @return The current override state of the override feature in the controller device.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	OverrideState getOverride() throws IOException;

	/**
	 * Reads the Schedule Change Counter maintained by the device being the a schedule provider.
	 *
	 * @return The change counter of the schedule-processing device.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	int getChangeCounter() throws IOException;

}
