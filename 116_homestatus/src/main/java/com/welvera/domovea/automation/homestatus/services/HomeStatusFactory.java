package com.welvera.domovea.automation.homestatus.services;

import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.homestatus.HomeStatus;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.welvera.domovea.utils.services.ResettableService;
import com.hg.osgi.fwk.utils.swagger.SwaggerReturnTypes;
import com.hg.osgi.fwk.utils.swagger.SwaggerUID;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Collection;
import java.util.List;

/**
 * Interface for factory able to create HomeStatus
 *
 */
@Item
@Name("Home Status Factory")
@Description("Home Status Factory")
@Version("1.0.0")
@SwaggerUID(value=HomeStatusFactory.HOME_STATUS_FACTORY_UID, prefixOperationId="homeStatusFactory")
public interface HomeStatusFactory extends ExtendedFunctionalItemFactory<HomeStatus>, ResettableService {

	/** Factory UID. */
	final String HOME_STATUS_FACTORY_UID = "fim:automation:HomeStatusFactory";

	/**
	 * Update the home status
	 *
	 * @param uid the item to be updated
	 * @param name the item name
	 * @param triggers the triggers
	 *
	 * @return the updated home status
	 */
	@Operation
	@Description("Update the home status.")
	public HomeStatus update(
			@Description("The home status uid to be updated.") String uid,
			@Description("The name to the home status.") String name,
			@Description("Triggers associated to the home status.") Collection<TriggerDescriptor> triggers);

	/**
	 * Get trigger types possible
	 * @return the possible trigger types
	 */
	@Operation
	@Description("Get trigger types possible.")
	@SwaggerReturnTypes({List.class, TriggerType.class})
	public List<TriggerType> getTriggerTypes();

	/**
	 * Get configuration metadata corresponding to a triggerType
	 *
	 * @param triggerType the trigger type
	 * @return the configuration metadata of the trigger type
	 */
	@Operation
	@Description("Get configuration metadata corresponding to a triggerType.")
	@SwaggerReturnTypes({List.class, String.class})
	public List<String> getConfigurationMetadataForTriggerType(
			@Description("Trigger type allowing.") TriggerType triggerType);
	
	/**
	 * Get the maximum number of {@code HomeStatus}
	 *
	 * @return the maximum number of {@code HomeStatus}
	 */
	public int getMaximumNumberHomeStatus();

	/**
	 * Get the maximum number of trigger descriptors in an
	 * {@code HomeStatus}'s trigger descriptor list
	 *
	 * @return the maximum number of trigger descriptors
	 */
	public int getMaximumNumberTriggerDescriptors();

	/**
	 * Return a registry of rules
	 *
	 * @return a registry of rules
	 */
	public HomeStatusRegistry getHomeStatusRegistry();
}
