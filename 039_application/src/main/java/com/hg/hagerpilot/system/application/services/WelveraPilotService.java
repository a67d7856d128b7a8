/*
 * Fim functional-item contract for the application's overall state. It publishes read-only
 * properties for the lifecycle status, remote manager and feature flags, last reset time and
 * available languages. It also declares reset and factory-reset requests, each paired with a
 * synchronous variant. Every property constant is bound to its getter by name through @Getter.
 */
package com.hg.hagerpilot.system.application.services;

import com.hg.hagerpilot.system.application.enums.WelveraPilotStatus;
import com.hg.osgi.fwk.utils.swagger.SwaggerUID;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;

@Item
@Name("WelveraPilot Service")
@Description("Service to obtain various information from the WelveraPilot application, such as status, installation type.")
@Version("1.1.0")
@SwaggerUID(value = WelveraPilotService.HAGERPILOT_SERVICE_UID, prefixOperationId = "WelveraPilotService")
public interface WelveraPilotService extends FunctionalItem {
	String HAGERPILOT_SERVICE_UID = "fim:system:WelveraPilotService";

	@Property(access = "RE")
	@Description("Determines if the remote manager is online or not.")
	String PROPERTY_REMOTE_MANAGER_ONLINE = "remoteManagerOnline";

	@Property(access = "RE")
	@Description("Determines if domovea is enabled or not.")
	String PROPERTY_DOMOVEA_ENABLED = "domoveaEnabled";

	@Property(access = "RE")
	@Description("Determines if domovea is ready or not.")
	String PROPERTY_DOMOVEA_READY = "domoveaReady";

	@Property(access = "RE")
	@Description("Determines if txa100 is enabled or not.")
	String PROPERTY_TXA100_ENABLED = "txa100Enabled";

	@Property(access = "RE")
	@Description("Determines the status.")
	String PROPERTY_STATUS = "status";

	@Property(access = "RE")
	@Description("Determines the last reset timestamp.")
	String PROPERTY_LAST_RESET_TIMESTAMP = "lastResetTimestamp";

	@Property(access = "RE")
	@Description("Determines available languages.")
	String PROPERTY_AVAILABLE_LANGUAGES = "availableLanguages";

	@Getter(PROPERTY_STATUS)
	WelveraPilotStatus getStatus();

	/**
	 * Unlike the getters, this setter carries no fim annotation. The status property still reports
	 * whatever value was last set here.
	 */
	void setStatus(WelveraPilotStatus status);

	@Getter(PROPERTY_REMOTE_MANAGER_ONLINE)
	boolean getRemoteManagerOnline();

	@Getter(PROPERTY_DOMOVEA_ENABLED)
	boolean getDomoveaEnabled();

	@Getter(PROPERTY_DOMOVEA_READY)
	boolean getDomoveaReady();

	@Getter(PROPERTY_TXA100_ENABLED)
	boolean getTxa100Enabled();

	/**
	 * Boxed Long, so the timestamp can be null where no reset value is available.
	 */
	@Getter(PROPERTY_LAST_RESET_TIMESTAMP)
	Long getLastResetTimestamp();

	@Getter(PROPERTY_AVAILABLE_LANGUAGES)
	List<String> getAvailableLanguages();

	@Operation
	@Description("Request to do a reset factory.")
	void resetFactory();

	@Description("Request to do a reset factory, synchronously.")
	void resetFactorySync();

	@Operation
	@Description("Reset all items in all categories.")
	void reset();

	@Description("Reset synchronously all items in all categories.")
	void resetSync();
}
