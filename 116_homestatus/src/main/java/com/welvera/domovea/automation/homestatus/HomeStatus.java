package com.welvera.domovea.automation.homestatus;

import com.welvera.domovea.automation.commons.descriptor.ScheduledDateDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.homestatus.enums.HomeStatusState;
import com.welvera.domovea.utils.services.FunctionalItemWithFlags;
import com.hg.osgi.fwk.utils.swagger.SwaggerReturnTypes;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Collection;
import java.util.List;

/**
 * interface for Home status management
 *
 */
@Item
@Name("Home Status")
@Version("1.1.0")
public interface HomeStatus extends FunctionalItemWithFlags {

	/** Property state */
	@Property
	@Description("Determines the state of this home status.")
	final static String PROPERTY_STATE = "state";
	
	/** Property isRemovable */
	@Property
	@Description("Determines if this home status is removable or not.")
	final static String PROPERTY_IS_REMOVABLE = "isRemovable";

	/** Property sequencesToPlay */
	@Property
	@Description("Determines the set of sequences to play when this home status is defined as current.")
	final static String PROPERTY_SEQUENCES_TO_PLAY = "sequencesToPlay";
	
	/** Property triggers */
	@Property
	@Description("Determines the set of triggers defined for this home status.")
	final static String PROPERTY_TRIGGERS = "triggers";

	/** Property rules */
	@Property
	@Description("Determines the set of rules defined by all triggers in this home status.")
	final static String PROPERTY_RULES = "rules";
	
	/**
	 * @return the state of this home status
	 */
	@Getter("state")
	public HomeStatusState getState();
	
	/**
	 * @return if this home status is removable or not
	 */
	@Getter("isRemovable")
	public boolean getIsRemovable();

	/**
	 * Return a list of the UID of sequences to play when
	 * the current home status changes to this home status
	 * 
	 * @return the sequence UID to play
	 */
	@Getter("sequencesToPlay")
	@SwaggerReturnTypes({List.class, String.class})
	public List<String> getSequencesToPlay();

	/**
	 * Return a list of the triggers defined for this home status
	 * 
	 * @return the home status trigger descriptors
	 */
	@Getter("triggers")
	@SwaggerReturnTypes({Collection.class, TriggerDescriptor.class})
	Collection<TriggerDescriptor> getTriggers();

	/**
	 * Return the rules UIDs corresponding to these trigger descriptor
	 * 
	 * @return the list of UIDs rules corresponding
	 */
	@Getter("rules")
	@SwaggerReturnTypes({List.class, String.class})
	List<String> getRules();

	/**
	 * Add a UID sequence to play when this home status is enable.
	 * 
	 * @param sequenceUid the UID of the sequence
	 */
	@Operation
	@Description("Add a UID sequence to play when this home status is enable.")
	public void addSequenceToPlay(
			@Description("UID sequence to add.") String sequenceUid);

	/**
	 * Remove a UID sequence to play when this home status is enable.
	 * 
	 * @param sequenceUid the UID of the sequence
	 */
	@Operation
	@Description("Add a UID sequence to play when this home status is enable.")
	public void removeSequenceToPlay(
			@Description("UID sequence to remove.") String sequenceUid);
	
	/**
	 * Gets all scheduled dates for this homeStatus,
	 * between begin and end dates.
	 * 
	 * @param beginDateYYYYMMDD begin date, of type YYYY-MM-DD
	 * @param endDateYYYYMMDD end date, of type YYYY-MM-DD
	 * 
	 * @return list of scheduled dates for this homeStatus, between begin and end dates
	 */
	@Operation
	@Description("Gets all scheduled dates for this homeStatus,"
			+ " between begin and end dates.")
	@SwaggerReturnTypes({List.class, ScheduledDateDescriptor.class})
	List<ScheduledDateDescriptor> getScheduledDates(
			@Description("Begin date, of type YYYY-MM-DD.") String beginDateYYYYMMDD,
			@Description("End date, of type YYYY-MM-DD.") String endDateYYYYMMDD);

	/**
	 * Gets next scheduled dates for this homeStatus,
	 * limited to number occurences.
	 * 
	 * @param occurrencesToFind limiting the number of occurences
	 * 
	 * @return list of next scheduled dates for this homeStatus, limited to number occurences
	 */
	@Operation
	@Description("Gets next scheduled dates for this homeStatus,"
			+ " limited to number occurences.")
	@SwaggerReturnTypes({List.class, ScheduledDateDescriptor.class})
	List<ScheduledDateDescriptor> getNextScheduledDates(
			@Description("Number occurrences") int occurrencesToFind);
	
	/**
	 * Return true if this home status contains at least
	 * one trigger which has GPS coordinates
	 * 
	 * @return true if the trigger has at least one trigger which has GPS coordinates, false otherwise
	 */
	boolean hasGpsCoordinates();
}
