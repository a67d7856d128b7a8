/*
 * Declares the admin service for tariff-scheduled items, published under the UID constant below
 * with operation ids prefixed tariffScheduledAdmin. Three annotated operations let a client store
 * triggers against a tariff uid. They also let a client list the available trigger types and the
 * configuration metadata each type expects. Two unannotated accessors return the trigger limit and
 * the registry. It also inherits the contracts of ExtendedFunctionalItemAdmin, typed to
 * TariffScheduled, and of ResettableService.
 */
package com.welvera.domovea.automation.tariffscheduled.services;

import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.tariffscheduled.TariffScheduled;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemAdmin;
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

import org.osgi.framework.InvalidSyntaxException;

@Item
@Name("Tariff Scheduled Admin")
@Description("Tariff Scheduled Admin")
@Version("1.1.0")
@SwaggerUID(value = TariffScheduledAdmin.TARIFF_SCHEDULED_ADMIN_UID, prefixOperationId = "tariffScheduledAdmin")
public interface TariffScheduledAdmin extends ExtendedFunctionalItemAdmin<TariffScheduled>, ResettableService {
	/**
	 * Referenced by SwaggerUID above, so this value is the UID under which the admin is described.
	 */
	public static final String TARIFF_SCHEDULED_ADMIN_UID = "fim:automation:TariffScheduledAdmin";

	/**
	 * Callers must handle InvalidSyntaxException, the OSGi exception for a malformed filter
	 * string.
	 */
	@Operation
	@Description("set or update the tariffScheduled.")
	public String set( @Description("The tariff uid to be updated.") String tariffUid, @Description("Triggers associated to the tariff.") Collection< TriggerDescriptor > triggers)         
			throws InvalidSyntaxException;

	@Operation
	@Description("Get trigger types possible.")
	@SwaggerReturnTypes({ List.class ,TriggerType.class })
	public List<TriggerType> getTriggerTypes();

	@Operation
	@Description("Get configuration metadata corresponding to a triggerType.")
	@SwaggerReturnTypes({ List.class ,String.class })
	public List<String> getConfigurationMetadataForTriggerType( @Description("Trigger type allowing.") TriggerType triggerType);



	/**
	 * Like getTariffScheduledRegistry, it has no Operation annotation, unlike the three methods
	 * above.
	 */
	public int getMaximumNumberTriggerDescriptors();



	public TariffScheduledRegistry getTariffScheduledRegistry();
}
