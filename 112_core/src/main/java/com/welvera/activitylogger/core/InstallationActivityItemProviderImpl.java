/*
 * Logs product discovery, reset, relearning and download events, coupler events, export events and
 * installation saves as activity items. Each item is tagged with the current installation id, or
 * "server" when none is set. On activation, log entries with numeric tags that match no persisted
 * installation are deleted. The component then registers itself as an EventHandler for the
 * installation-deleted topic, so removing an installation also removes its log entries through
 * doHandleEvent. Deactivation undoes that registration, and the bind/unbind pairs manage the three
 * injected services.
 */
package com.welvera.activitylogger.core;

import com.welvera.knxng.services.easyexport.ExportStatus;
import com.welvera.knxng.services.installation.InstallationManagerAdmin;
import com.welvera.knxng.services.installation.constants.InstallationManagerConstants;
import com.hg.osgi.fwk.activitylogger.ActivityItemProvider;
import com.hg.osgi.fwk.activitylogger.ActivityLoggerAdmin;
import com.hg.osgi.fwk.persistence.service.PersistenceService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

@Component
@Service(ActivityItemProvider.class)
public class InstallationActivityItemProviderImpl extends AbstractActivityItemProvider
		implements ActivityItemProvider {

	@Reference
	private InstallationManagerAdmin installationManagerAdmin;

	@Reference
	private PersistenceService persistenceService;

	@Reference
	private ActivityLoggerAdmin activityLoggerAdmin;
	/**
	 * Set by registerToInstallationDeletion during activate; it stays null if activation stops
	 * before that step.
	 */
	private ServiceRegistration registerService;

	public InstallationActivityItemProviderImpl() {
		super();
	}

	@Activate
	protected void activate(final BundleContext bc) {
		// Cleanup runs before the deletion listener is registered, so it relies on
		// activityLoggerAdmin and persistenceService already being bound.
		cleanProviderTags();
		registerToInstallationDeletion(bc);
	}

	private void registerToInstallationDeletion(BundleContext bc) {
		Dictionary<String, Object> dict = new Hashtable<String, Object>();
		// The event.topics property limits this registration to the installation-deleted topic, so
		// this object receives only those events through it.
		dict.put("event.topics", InstallationManagerConstants.TOPIC_DELETED);
		registerService = bc.registerService(EventHandler.class.getName(), this, dict);
	}

	@Deactivate
	protected void deactivate() {
		// The null check covers an activation that failed before registration, which would leave
		// no registration to undo.
		if (registerService != null) {
			registerService.unregister();
		}
	}

	private void cleanProviderTags() {
		// Tags that are installation keys are removed from the collection returned by getTags,
		// leaving orphans plus non-numeric tags such as "server"; isProviderTag then keeps only
		// the numeric ones. With tags {"3","7","server"} and installations {"3"}, only "7" is
		// deleted.
		Collection<String> tagsInDatabase = activityLoggerAdmin.getTags();
		Set<String> existingInstallations = persistenceService.getAllEntities("Installations")
				.keySet();
		tagsInDatabase.removeAll(existingInstallations);
		Collection<String> tagsToDelete = new ArrayList<String>();
		for (String tag : tagsInDatabase) {
			if (isProviderTag(tag)) {
				tagsToDelete.add(tag);
			}
		}
		activityLoggerAdmin.delete(tagsToDelete);
	}

	private boolean isProviderTag(String tag) {
		try {
			// A tag counts as this provider's when it parses as a long, matching the
			// String.valueOf form getTag produces from an installation id.
			Long.parseLong(tag);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Fixed-size list; only events whose topic equals one of these strings exactly are converted,
	 * because topicsWithFilter stays empty. Listed topics without a topicArguments entry, such as
	 * the DISCOVERY ones, produce items with no arguments.
	 */
	private static Collection<String> topics = Arrays.asList("com/welvera/knxng/services/product/ProductEvent/DISCOVERY/CANCELED",
	        "com/welvera/knxng/services/product/ProductEvent/DISCOVERY/FAILED",
	        "com/welvera/knxng/services/product/ProductEvent/DISCOVERY/FINISHED",
	        "com/welvera/knxng/services/product/ProductEvent/DISCOVERY/STARTED",
	        "com/welvera/knxng/services/product/ProductEvent/MASTERRESET/FAILED",
	        "com/welvera/knxng/services/product/ProductEvent/MASTERRESET/FINISHED",
	        "com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRFFINISHED",
	        "com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRF_NOPRODUCT_DISCOVEREDFAILED",
	        "com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRF_MORETHANONEPRODUCTDISCOVEREDFAILED",
	        "com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNTPFINISHED",
	        "com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/CANCELED",
	        "com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/FAILED",
	        "com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/FINISHED",
	        "com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/STARTED",
	        "com/welvera/knxng/services/product/ProductEvent/RELEARNING/CANCELED",
	        "com/welvera/knxng/services/product/ProductEvent/RELEARNING/FAILED",
	        "com/welvera/knxng/services/product/ProductEvent/RELEARNING/FINISHED",
	        "com/welvera/knxng/services/product/ProductEvent/RELEARNING/STARTED",
	        "com/welvera/knxng/services/product/ProductEvent/DOWNLOAD_INSTALLATION/STARTED",
	        "com/welvera/knxng/services/product/ProductEvent/DOWNLOAD_INSTALLATION/FINISHED",
	        "com/welvera/knxng/services/product/ProductEvent/ADDED",
	        "com/welvera/knxng/services/product/ProductEvent/BLACKLISTED",
	        "com/welvera/knxng/services/product/ProductEvent/DOWNLOAD",
	        "com/welvera/knxng/services/product/ProductEvent/REMOVED",
	        "com/welvera/knxng/services/product/ProductEvent/RESET",
	        "com/welvera/knxng/services/product/ProductEvent/RESTARTED",
	        "com/welvera/knxng/services/product/ProductEvent/REPLACE",
	        "com/welvera/knxng/services/product/ProductEvent/DUPLICATE",
	        "com/welvera/knxng/services/coupler/FOUND",
	        "com/welvera/knxng/services/coupler/TRANSLATIONS_LOADED",
	        "com/welvera/knxng/services/coupler/TRANSLATIONS_FAILED", "resetFactoryCouplerDone",
	        "resetFactoryCouplerFail", "couplerStatus", "com/welvera/services/export/ExportEvent/" + ExportStatus.RUNNING,
	        "com/welvera/services/export/ExportEvent/" + ExportStatus.FAILED,
	        "com/welvera/services/export/ExportEvent/" + ExportStatus.DONE,"com/welvera/saveinstallation/http/started",
	        "com/welvera/saveinstallation/http/finished","com/welvera/saveinstallation/usb/started",
	        "com/welvera/saveinstallation/usb/finished");

	/**
	 * Maps a topic to the event property names copied into an item. An entry matters only if its
	 * topic is also accepted, so the reportgenerator entry is used only if that topic is accepted
	 * too.
	 */
	private static Map<String, String[]> topicArguments = new HashMap<String, String[]>();
	private static final String[] PRODUCT_ARGS = { "product.name", "product.serialNumber" };
	/**
	 * For events that involve two products, giving the name and serial number of the source
	 * product and of the target product.
	 */
	private static final String[] PRODUCTS_ARGS = { "product.name.source",
	        "product.serialnumber.source", "product.name.target", "product.serialnumber.target" };
	static {
		topicArguments.put("com/welvera/knxng/services/product/ProductEvent/ADDED", PRODUCT_ARGS);
		topicArguments.put("com/welvera/knxng/services/product/ProductEvent/BLACKLISTED",
				PRODUCT_ARGS);
		topicArguments.put("com/welvera/knxng/services/product/ProductEvent/DOWNLOAD", PRODUCT_ARGS);
		topicArguments.put("com/welvera/knxng/services/product/ProductEvent/REMOVED", PRODUCT_ARGS);
		topicArguments.put("com/welvera/knxng/services/product/ProductEvent/RESET", PRODUCT_ARGS);
		topicArguments.put("com/welvera/knxng/services/product/ProductEvent/RESTARTED",
				PRODUCT_ARGS);
		topicArguments.put("com/welvera/knxng/services/product/ProductEvent/REPLACE", PRODUCTS_ARGS);
		topicArguments.put("com/welvera/knxng/services/product/ProductEvent/DUPLICATE",
				PRODUCTS_ARGS);
		topicArguments.put("couplerStatus", new String[] { "coupler.status.string" });
		topicArguments.put("com/welvera/services/export/ExportEvent/" + ExportStatus.RUNNING,
		        new String[] { "ExportModeName" });
		topicArguments.put("com/welvera/services/export/ExportEvent/" + ExportStatus.FAILED,
		        new String[] { "ExportModeName" });
		topicArguments.put("com/welvera/services/export/ExportEvent/" + ExportStatus.DONE,
		        new String[] { "ExportModeName" });
		topicArguments.put("com/hg/osgi/fwk/services/reportgenerator/event", new String[]{ "state" });
	}

	/**
	 * Nothing here adds entries, so isMyTopic matches nothing through this map.
	 */
	private static Map<String, String> topicsWithFilter = new HashMap<String, String>();

	@Override
	public Collection<String> getTopics() {
		return topics;
	}

	@Override
	protected Map<String, String[]> getTopicArguments() {
		return topicArguments;
	}

	@Override
	public Map<String, String> getTopicsWithFilter() {
		return topicsWithFilter;
	}

	@Override
	protected String getTag(Event event) {
		// A non-null id becomes its decimal string (for example 7 gives "7"), which makes the tag
		// numeric and subject to cleanProviderTags.
		return installationManagerAdmin.getCurrentInstallationId() != null ? String
				.valueOf(installationManagerAdmin.getCurrentInstallationId()) : "server";
	}

	public void doHandleEvent(Event event) {
		// Deletes the entries tagged with the deleted installation's "Id" property; an Id of 7
		// deletes tag "7", while a missing Id gives the string "null".
		activityLoggerAdmin.delete(Arrays.asList(String.valueOf(event.getProperty("Id"))));
	}

	protected void bindInstallationManagerAdmin(InstallationManagerAdmin installationManagerAdmin) {
		this.installationManagerAdmin = installationManagerAdmin;
	}

	protected void unbindInstallationManagerAdmin(InstallationManagerAdmin admin) {
		// Clears the field only if the departing service is the bound one, so a replacement bound
		// earlier is not wiped.
		if (this.installationManagerAdmin == admin) {
			this.installationManagerAdmin = null;
		}
	}

	protected void bindPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	protected void unbindPersistenceService(PersistenceService service) {
		// Same guard: only the currently bound persistence service is cleared.
		if (this.persistenceService == service) {
			this.persistenceService = null;
		}
	}

	protected void bindActivityLoggerAdmin(ActivityLoggerAdmin activityLoggerAdmin) {
		this.activityLoggerAdmin = activityLoggerAdmin;
	}

	protected void unbindActivityLoggerAdmin(ActivityLoggerAdmin admin) {
		// Same guard for the activity logger admin, which cleanup and doHandleEvent both use.
		if (this.activityLoggerAdmin == admin) {
			this.activityLoggerAdmin = null;
		}
	}

}
