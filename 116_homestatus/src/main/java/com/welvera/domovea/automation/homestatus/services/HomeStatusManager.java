package com.welvera.domovea.automation.homestatus.services;

import com.welvera.domovea.automation.commons.descriptor.ScheduledDateDescriptor;
import com.welvera.domovea.automation.homestatus.HomeStatus;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemManager;
import com.hg.osgi.fwk.utils.swagger.SwaggerReturnTypes;
import com.hg.osgi.fwk.utils.swagger.SwaggerUID;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;

/**
 *	interface for mbs service managing HomeStatus items
 */
@Item
@Name("Home Status Manager")
@Description("Manage home status")
@Version("1.0.0")
@SwaggerUID(value=HomeStatusManager.HOME_STATUS_MANAGER_UID, prefixOperationId="homeStatusManager")
public interface HomeStatusManager extends ExtendedFunctionalItemManager<HomeStatus> {
	/** Manager UID. */
	final String HOME_STATUS_MANAGER_UID = "fim:automation:HomeStatusManager";

	
	/** Property currentHomeStatus */
	@Property
	@Description("Determines the current home status.")
	final String PROPERTY_CURRENT_HOME_STATUS = "currentHomeStatus";

	/**
	 *	Getter for the current homeStatus
	 */
	@Getter("currentHomeStatus")
	public HomeStatus getCurrentHomeStatus();

	/**
	 * 	Set a {@code HomeStatus} as the current one.
	 * 
	 * @param uid the uid of the item to set.
	 */
	@Operation
	@Description("Set a home status as the current home status.")
	@Setter("currentHomeStatus")
	public void setCurrentHomeStatus(
			@Description("The UID of the item to set as current home status") String uid);

	/**
	 *	Getter for the current homeStatus UID
	 */
	@Operation
	@Description("Get the current home status UID")
	public String getCurrentHomeStatusUID();

	/**
	 * Gets all scheduled dates for all homeStatus,
	 * between begin and end dates.
	 * 
	 * @param beginDateYYYYMMDD begin date, of type YYYY-MM-DD
	 * @param endDateYYYYMMDD end date, of type YYYY-MM-DD
	 * 
	 * @return list of scheduled dates for all homeStatus, between begin and end dates
	 */
	@Operation
	@Description("Gets all scheduled dates for all home status,"
			+ " between begin and end dates.")
	@SwaggerReturnTypes({List.class, ScheduledDateDescriptor.class})
	List<ScheduledDateDescriptor> getScheduledDates(
			@Description("Begin date, of type YYYY-MM-DD.") String beginDateYYYYMMDD,
			@Description("End date, of type YYYY-MM-DD.") String endDateYYYYMMDD);
	
	/**
	 * Gets next scheduled dates for all homeStatus,
	 * limited to number occurences.
	 * 
	 * @param occurrencesToFind limiting the number of occurences
	 * 
	 * @return list of next scheduled dates for all homeStatus, limited to number occurences
	 */
	@Operation
	@Description("Gets next scheduled dates for all homeStatus,"
			+ " limited to number occurences.")
	@SwaggerReturnTypes({List.class, ScheduledDateDescriptor.class})
	List<ScheduledDateDescriptor> getNextScheduledDates(
			@Description("Number occurrences") int occurrencesToFind);
	
}
