/*
 * Creates installations from project descriptors, runs project imports one at a time on a
 * background thread, and publishes import progress and the current project name as functional item
 * properties. importProject queues importProjectCallback on the single pool thread. That callback
 * may reset synchronisation, sets the pilot status to IMPORTING, clears the progress state and
 * lets importResource pick an import path from the lower-cased file extension; the status always
 * returns to ACTIVE afterwards. importProgress and importInError are written by the import thread
 * and also by handleEvent, which copies progress reported by the Domovea V1 and ETS import
 * managers and rechecks the project name when an installation opens or closes. Property changes
 * are dropped until activate has run, because superPropertyChanged needs the inherited
 * bundleContext.
 */
package com.hg.hagerpilot.system.application.services.impl;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.welvera.domovea.migration.service.ImportDomoveaV1Service;
import com.welvera.domovea.migration.service.ImportEtsService;
import com.welvera.knxng.services.installation.FileUploader;
import com.welvera.knxng.services.installation.InstallationManagerAdmin;
import com.welvera.knxng.services.installation.entity.Address;
import com.welvera.knxng.services.installation.entity.Customer;
import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.knxng.services.installation.exception.InstallationException;
import com.hg.hagerpilot.backup.exceptions.BackupServiceException;
import com.hg.hagerpilot.backup.services.BackupService;
import com.hg.hagerpilot.system.application.enums.WelveraPilotStatus;
import com.hg.hagerpilot.system.application.exceptions.ProjectException;
import com.hg.hagerpilot.system.application.objects.AddressDescriptor;
import com.hg.hagerpilot.system.application.objects.CustomerDescriptor;
import com.hg.hagerpilot.system.application.objects.ProgressStep;
import com.hg.hagerpilot.system.application.objects.ProjectDescriptor;
import com.hg.hagerpilot.system.application.services.WelveraPilotService;
import com.hg.hagerpilot.system.application.services.ProjectService;
import com.hg.hagerpilot.system.application.utils.FIUtils;
import com.hg.hagerpilot.system.application.utils.LdapFilterUtils;
import com.hg.osgi.fwk.management.resources.services.ResourceAdminService;
import com.hg.osgi.fwk.management.resources.services.ResourceItem;
import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * No service interface is declared to the component runtime; activate registers the object itself
 * as a functional item and as an EventHandler.
 */
@Component(service = {})
public class ProjectServiceImpl extends AbstractFunctionalItem implements ProjectService, EventHandler {

	// Set to true when an import fails and reset to false when each import starts; it is stamped
	// onto every progress step rebuilt from the list or from manager events.
	private boolean importInError = false;

	// Progress steps published as the "importProgress" property. The error and refresh paths
	// replace the whole list, while the TXA100 path adds one step and then changes it in place.
	private List<ProgressStep> importProgress = new ArrayList<>();

	private static final int MINIMUM_POOL_SIZE = 0;
	private static final int MAXIMUM_POOL_SIZE = 1;
	private static final long KEEP_ALIVE_TIME = 60L;

	// With a core size of 0, a maximum of 1 and an unbounded queue, at most one worker thread
	// exists, so imports run one after another in submission order. The idle thread ends after 60
	// seconds.
	private ExecutorService threadPool = new ThreadPoolExecutor(MINIMUM_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
			new ThreadFactoryBuilder().setNameFormat("Thread for ProjectService - %d").build());

	// Index, weight and label of the single progress step created for a TXA100 import.
	public static final int IMPORT_TXA100_INDEX = 10;
	public static final int IMPORT_TXA100_WEIGHT = 300;
	public static final String IMPORT_TXA100_LABEL = "SERVER.IMPORT.TXA100.IMPORTTXA100.LABEL";

	// Each extension is compared with the lower-cased file name, so ".TXA" and ".txa" match alike.
	private static final String FILE_TXA100_EXTENSION_1 = ".txa"; //$NON-NLS-1$

	private static final String FILE_TXA100_EXTENSION_2 = ".txh"; //$NON-NLS-1$

	private static final String FILE_DOMOVEAV1_EXTENSION = ".ddb"; //$NON-NLS-1$

	private static final String FILE_DOMOVEAV2_EXTENSION = ".hbox"; //$NON-NLS-1$

	private static final String FILE_ETS_KNXPROJ_EXTENSION = ".knxproj"; //$NON-NLS-1$

    private static final String FILE_ETS_ESF_EXTENSION = ".esf"; //$NON-NLS-1$

    // The EventHandler registration; null means the handler is not registered, which lets
    // registerEventHandler avoid registering twice.
    private ServiceRegistration<?> serviceRegistration;

    // Name last read by getProjectName; verifyProjectNameChanged uses it as the old value when
    // checking for a change.
    private String projectName;

	private Logger logger = LoggerFactory.getLogger(ProjectServiceImpl.class);

	@Reference
	FunctionalItemAdminSpi fiAdmin;

	@Reference
	ResourceAdminService resourceAdminService;

	@Reference
	InstallationManagerAdmin installationManagerAdmin;

	@Reference
	FileUploader fileUploaderTxa100;

	@Reference
	ImportDomoveaV1Service importDomoveaV1Service;

	@Reference
	BackupService backupService;

	@Reference
	ImportEtsService importEtsService;

	@Reference
	WelveraPilotService welveraPilotService;


	public ProjectServiceImpl() {
		super("fim:system:ProjectService"); //$NON-NLS-1$
	}

	// The handler registration below uses the inherited bundleContext field, so it comes after
	// super.register.
	@Activate
	protected void activate(ComponentContext cc) {
		logger.info("ProjectService implementation activating."); //$NON-NLS-1$

		super.register(cc.getBundleContext(), fiAdmin);

		registerEventHandler();

		logger.info("ProjectService implementation activated."); //$NON-NLS-1$
	}

	private void registerEventHandler() {
		if (serviceRegistration == null) {
			Dictionary<String, Object> propertiesForServiceRegistration = new Hashtable<>();
			propertiesForServiceRegistration.put(EventConstants.EVENT_TOPIC, getTopics());
			propertiesForServiceRegistration.put(EventConstants.EVENT_FILTER, getFilter());
			// The topic list admits three topics, and the filter narrows them further. Only OPENED
			// and CLOSED events, or events whose uid is one of the two import managers and whose
			// property.name is importProgress, reach handleEvent.
			serviceRegistration = bundleContext.registerService(EventHandler.class, this,
					propertiesForServiceRegistration);
		}
	}

	private Collection<String> getTopics() {
		Collection<String> topics = new ArrayList<String>();
		topics.add("com/welvera/knxng/services/installation/InstallationEvent/OPENED"); //$NON-NLS-1$
		topics.add("com/welvera/knxng/services/installation/InstallationEvent/CLOSED"); //$NON-NLS-1$
		topics.add("com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED"); //$NON-NLS-1$

		return topics;
	}

	// The filter ORs four conditions: the two installation topics plus two AND pairs, each
	// matching an import manager uid with the importProgress property.
	private String getFilter() {
		Collection<String> conditions = new ArrayList<String>();

		conditions.addAll(getFilterConditionsTxa100());
		conditions.addAll(getFilterConditionsDomovea());

		return LdapFilterUtils.stringWithOperatorOr(conditions);
	}

	private Collection<String> getFilterConditionsTxa100() {
		Collection<String> conditions = new ArrayList<String>();

		conditions.add(LdapFilterUtils.stringEqual(EventConstants.EVENT_TOPIC, "com/welvera/knxng/services/installation/InstallationEvent/OPENED")); //$NON-NLS-1$
		conditions.add(LdapFilterUtils.stringEqual(EventConstants.EVENT_TOPIC, "com/welvera/knxng/services/installation/InstallationEvent/CLOSED")); //$NON-NLS-1$

		return conditions;
	}

	private Collection<String> getFilterConditionsDomovea() {
		Collection<String> conditions = new ArrayList<String>();

		conditions.add(getFilterImportDomoveaServiceProgressStep());
		conditions.add(getFilterImportEtsServiceProgressStep());

		return conditions;
	}

	private String getFilterImportDomoveaServiceProgressStep() {
		Collection<String> conditions = new ArrayList<String>();

		conditions.add(LdapFilterUtils.stringEqual("uid", "fim:import:domoveaV1:manager")); //$NON-NLS-1$ //$NON-NLS-2$
		conditions.add(LdapFilterUtils.stringEqual("property.name", "importProgress")); //$NON-NLS-1$ //$NON-NLS-2$

		return LdapFilterUtils.stringWithOperatorAnd(conditions);
	}

	private String getFilterImportEtsServiceProgressStep() {
		Collection<String> conditions = new ArrayList<String>();

		conditions.add(LdapFilterUtils.stringEqual("uid", "fim:import:ETS:manager")); //$NON-NLS-1$ //$NON-NLS-2$
		conditions.add(LdapFilterUtils.stringEqual("property.name", "importProgress")); //$NON-NLS-1$ //$NON-NLS-2$

		return LdapFilterUtils.stringWithOperatorAnd(conditions);
	}

	@Deactivate
	protected void deactivate() {
		logger.info("ProjectService implementation deactivating."); //$NON-NLS-1$

		// The event handler is removed before the functional item is unregistered, and the
		// reference is cleared so that a later activate can register again.
		if (serviceRegistration != null) {
			serviceRegistration.unregister();
			serviceRegistration = null;
		}

		unregister();

		logger.info("ProjectService implementation deactivated."); //$NON-NLS-1$
	}

    /**
     * {@inheritDoc}
     */
    public String getProjectName() {
        // Returns null when there is no installation manager or no current installation. Each call
        // also overwrites the cached projectName, and verifyProjectNameChanged depends on that.
        Installation currentInstallation = null;

        if (installationManagerAdmin != null) {
            currentInstallation = installationManagerAdmin.getCurrentInstallation();
        }

        projectName = null != currentInstallation ? currentInstallation.getName() : null;

        return projectName;
    }

    // Returns the new installation's id after opening that installation. It returns null if
    // addInstallation gives back null, and an InstallationException is wrapped in a
    // ProjectException. A null descriptor fails inside convert.
    public Long create(ProjectDescriptor project) {
		Long identifier = null;
		Installation installation = convert(project);

		try {

			installation = installationManagerAdmin.addInstallation(installation);
			if (installation != null) {
				openInstallationTxa100(installation.getId());
				identifier = installation.getId();
			}

		} catch (InstallationException e) {
			throw new ProjectException("Problem during creation project", e); //$NON-NLS-1$
		}

		return identifier;
	}

	private void openInstallationTxa100(String identifier) throws InstallationException {
		// A null or empty identifier is skipped without error. Text such as "42" opens
		// installation 42, and non-numeric text raises a ProjectException.
		if (identifier != null && !identifier.isEmpty()) {
			try {
				Long id = Long.parseLong(identifier);
				openInstallationTxa100(id);
			} catch (NumberFormatException e) {
				throw new ProjectException("Identifier is not a installation identifier.", e); //$NON-NLS-1$
			}
		}
	}

	private void openInstallationTxa100(Long identifier) throws InstallationException {
		if (identifier != null) {
			// An id that matches no installation is ignored rather than reported.
			Installation installation = installationManagerAdmin.getInstallationById(identifier);
			if (installation != null) {
				installationManagerAdmin.open(installation.getId());
			}
		}
	}

	private Installation convert(ProjectDescriptor project) {
		Installation installation = new Installation();
		installation.setName(project.getName());
		installation.setProjectNumber(project.getProjectNumber());
		installation.setDescription(project.getDescription());
		// The customer and its address may be absent; a null descriptor at either level leaves
		// that field null on the result.
		installation.setCustomer(convert(project.getCustomer()));
		return installation;
	}

	private Customer convert(CustomerDescriptor customerDescriptor) {
		Customer customer = null;
		if (customerDescriptor != null) {
			customer = new Customer();
			customer.setName(customerDescriptor.getName());
			customer.setEmail(customerDescriptor.getEmail());
			customer.setPhoneNumber(customerDescriptor.getPhoneNumber());
			customer.setAddress(convert(customerDescriptor.getAddress()));
		}
		return customer;
	}

	private Address convert(AddressDescriptor addressDescriptor) {
		Address address = null;
		if (addressDescriptor != null) {
			address = new Address();
			address.setFirst(addressDescriptor.getFirst());
			address.setSecond(addressDescriptor.getSecond());
			address.setPostalCode(addressDescriptor.getPostalCode());
			address.setCity(addressDescriptor.getCity());
			address.setCountry(addressDescriptor.getCountry());
		}
		return address;
	}

	public void importProject(final String uidResource) {
		// Returns at once. The import runs later on the pool's only thread, behind any import
		// already queued.
		threadPool.submit(() -> this.importProjectCallback(uidResource));
	}

	void importProjectCallback(String uidResource) {
		// Reset the synchronisation, except when an hbox is imported.
		if (welveraPilotService.getTxa100Enabled() || welveraPilotService.getDomoveaEnabled()) {
			// For each resource that is not a .hbox file, synchronisation is reset before the
			// status change and the clearing of progress state below.
			FIUtils.withServiceByUid(uidResource, ResourceItem.class, bundleContext, item -> reset(item));
		}

		welveraPilotService.setStatus(WelveraPilotStatus.IMPORTING);
		// Clearing the error flag and the progress list stops a previous import's failure or steps
		// from showing in this one.
		importInError = false;
		importProgress.clear();

		FIUtils.withServiceByUid(uidResource, ResourceItem.class, bundleContext, item -> importResource(item));
	}

	private void reset(ResourceItem item) {
		String fileName = item.getFileName();
		// A missing file name becomes an empty string, which does not end with .hbox, so
		// synchronisation is reset.
		fileName = fileName != null ? fileName.toLowerCase() : ""; //$NON-NLS-1$

		if (!fileName.endsWith(FILE_DOMOVEAV2_EXTENSION)) {
			welveraPilotService.resetSync();
		}
	}

	// Chooses the import path from the lower-cased name, so "Plan.TXH" becomes "plan.txh" and goes
	// to the TXA100 path. A name matching no known extension imports nothing, but the status still
	// returns to ACTIVE.
	private void importResource(ResourceItem item) {
		try {
			String fileName = item.getFileName();
			fileName = fileName != null ? fileName.toLowerCase() : ""; //$NON-NLS-1$

			// The file is resolved for every type, but only the TXA100 and domovea V2 paths use
			// it.
			File fileResource = asResourceFile(item.getUID());

			if ((fileName.endsWith(FILE_TXA100_EXTENSION_1))
					|| (fileName.endsWith(FILE_TXA100_EXTENSION_2))) {
				importProjectTxa100(item, fileResource);
			} else if (fileName.endsWith(FILE_DOMOVEAV1_EXTENSION)) {
				importProjectDomoveaV1(item.getUID());
			} else if (fileName.endsWith(FILE_ETS_KNXPROJ_EXTENSION)) {
				importProjectKnxProj(item.getUID());
			} else if (fileName.endsWith(FILE_ETS_ESF_EXTENSION)) {
                importProjectESF(item.getUID());
            } else if (fileName.endsWith(FILE_DOMOVEAV2_EXTENSION)) {
				importProjectDomoveaV2(item, fileResource);
			}

		} catch (RuntimeException e) {
			String message = "Import failed";
			logger.error(message, e);

			// Before the wrapped exception is rethrown, the published progress is marked as failed
			// so that listeners see which step broke.
			setCurrendProgressStepInError();

			throw new ProjectException(message, e);
		} finally {
			welveraPilotService.setStatus(WelveraPilotStatus.ACTIVE);
		}
	}

	// Rebuilds every current step from a snapshot, carrying the error flag now set to true. It
	// then replaces the list and publishes it with no old value.
	private void setCurrendProgressStepInError() {
		importInError = true;

		List<ProgressStep> newProgress = new ArrayList<>();
		List<ProgressStep> oldProgress = new ArrayList<>(importProgress);

		for (ProgressStep progressStep: oldProgress) {
			newProgress.add(new ProgressStep(
					progressStep.getId(),
					progressStep.getLabel(),
					progressStep.getWeight(),
					progressStep.getStepMax(),
					progressStep.getStep(),
					progressStep.getIsInProgress(),
					importInError,
					progressStep.getIsCompleted()));
		}
		importProgress = new ArrayList<>(newProgress);
		superPropertyChanged("importProgress", importProgress, null, false); //$NON-NLS-1$
	}

	private void importProjectTxa100(ResourceItem item, File file) {
		String fileName = item.getFileName();
		// The step is added before the file check, so a null file still leaves an unstarted step
		// in the published list.
		ProgressStep ps = new ProgressStep(Integer.valueOf(IMPORT_TXA100_INDEX), IMPORT_TXA100_LABEL, Integer.valueOf(IMPORT_TXA100_WEIGHT));
		importProgress.add(ps);

		Path tmpFilePath = null;

		if(file != null) {
    		try(InputStream fileContent = new FileInputStream(file)){
    			ps.setIsInProgress(true);
				superPropertyChanged("importProgress", importProgress, null, false); //$NON-NLS-1$

    			// The step count is 4: 1 after the temporary copy is written, 2 after upload, 3
    			// after the installation is opened, and 4 after cleanup. Each change is published
    			// at once.
    			ps.setStepMax(4);
				superPropertyChanged("importProgress", importProgress, null, false); //$NON-NLS-1$

                tmpFilePath = fileUploaderTxa100.writeInstallationFileToTmp(fileContent);

    			ps.setStep(1);
				superPropertyChanged("importProgress", importProgress, null, false); //$NON-NLS-1$

				// The upload result is the installation identifier as text;
				// openInstallationTxa100(String) parses it.
				String identifier = fileUploaderTxa100.upload(tmpFilePath, fileName);

				ps.setStep(2);
				superPropertyChanged("importProgress", importProgress, null, false); //$NON-NLS-1$

				openInstallationTxa100(identifier);

				ps.setStep(3);
				superPropertyChanged("importProgress", importProgress, null, false); //$NON-NLS-1$

    		} catch (IOException e) {
    			throw new ProjectException("Problem during the import TXA100 whit the file " + fileName + ".", e); //$NON-NLS-1$ //$NON-NLS-2$
    		} catch (InstallationException e) {
    			throw new ProjectException("Problem during the import TXA100.", e); //$NON-NLS-1$
    		} finally {
    			// Cleanup runs on success and on failure, so the step still ends at 4 and
    			// completed; the error flag is set afterwards by importResource.
    			finalizeImportProjectTxa100(ps, tmpFilePath);
    		}
		} else {
			throw new ProjectException(String.format("Problem during the import TXA100 whit the file %s.", fileName), null); //$NON-NLS-1$
		}
	}

	private void finalizeImportProjectTxa100(ProgressStep ps, Path tmpFilePath) {
		try {
			fileUploaderTxa100.removeTemporaryInstallationFile(tmpFilePath);

			ps.setStep(4);
			superPropertyChanged("importProgress", importProgress, null, false); //$NON-NLS-1$

			ps.setIsInProgress(false);
			superPropertyChanged("importProgress", importProgress, null, false); //$NON-NLS-1$

			ps.setIsCompleted(true);
			superPropertyChanged("importProgress", importProgress, null, false); //$NON-NLS-1$

		} catch (InstallationException e) {
			throw new ProjectException("Problem during the finalisation of TXA100 import.", e); //$NON-NLS-1$
		}
	}

	// Domovea V1 and ETS imports build no progress steps here. Their managers report
	// importProgress property events, and refreshProgressStep copies those into this service's
	// list.
	private void importProjectDomoveaV1(String uidResource) {
		importDomoveaV1Service.importDomoveaV1Sync(uidResource, true,  true, true, true, true);
	}

	private void importProjectKnxProj(String uidResource) {
		importEtsService.importKnxProjFile(uidResource, true);
	}

	private void importProjectESF(String uidResource) {
        importEtsService.importEsfFile(uidResource, true);
    }

	private void importProjectDomoveaV2(ResourceItem item, File file) {

		// A null item or file is logged as an empty string, and no restore is attempted when the
		// item is null.
		logger.info(String.format("Import to do for resource %s (filename : %s).", //$NON-NLS-1$
				item != null ? item.getUID() : "", //$NON-NLS-1$
				(file != null ? file.getName() : ""))); //$NON-NLS-1$

		// A restore failure is rethrown, so importResource marks the progress in error.
		try {
			if (item != null) {
				backupService.restoreResourceBackup(item.getUID());
			}
		} catch (BackupServiceException e) {
			logger.error("Restore backup domovea V2 failed.", e); //$NON-NLS-1$
			throw new ProjectException("Restore backup domovea V2 failed.", e); //$NON-NLS-1$
		}
	}

	private File asResourceFile(String uid) {
		// A null or empty uid gives null, which makes the TXA100 path fail with a
		// ProjectException.
		if ((uid != null) && !("".equals(uid))) { //$NON-NLS-1$
			return resourceAdminService.getResourceFile(uid);
		}
		return null;
	}

	void verifyProjectNameChanged() {
		String oldValue = this.projectName;

		// Publishes when no name was cached, even if the new name is also null, or when the name
		// differs. For example, a cached "A" and a current "B" publish "B" with old value "A". The
		// first getProjectName call also refreshes the cache.
		if(oldValue == null || !oldValue.equals(getProjectName())){
			superPropertyChanged("projectName", getProjectName(), oldValue, true); //$NON-NLS-1$
		}
	}

	/**
	 * @param event
	 *            the event that occurred.
	 * @see EventHandler#handleEvent(Event)
	 */
	public void handleEvent(Event event) {
		String topic = event.getTopic();

		if ("com/welvera/knxng/services/installation/InstallationEvent/OPENED".equals(topic) //$NON-NLS-1$
				|| "com/welvera/knxng/services/installation/InstallationEvent/CLOSED".equals(topic)) { //$NON-NLS-1$

			verifyProjectNameChanged();

		} else if("com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED" //$NON-NLS-1$
				.equals(topic)) {

			// Only progress events that carry a new value are copied; other property changes from
			// the filtered managers are ignored.
			if (event.containsProperty("property.name") //$NON-NLS-1$
			        && "importProgress".equals(event.getProperty("property.name")) //$NON-NLS-1$ //$NON-NLS-2$
			        && event.containsProperty("property.value.new")) { //$NON-NLS-1$
				refreshProgressStep(event.getProperty("property.value.new")); //$NON-NLS-1$
			}

		}
	}

	// Synchronized so that overlapping manager events do not interleave their rebuilds. A value
	// that is not a collection changes and publishes nothing. Elements that are not migration
	// ProgressStep beans are dropped, so a collection without any publishes an empty list. Each
	// copied step takes the local importInError flag.
	synchronized void refreshProgressStep(Object newValue) {
		List<ProgressStep> newProgress = new ArrayList<>();

		if (newValue instanceof Collection<?>) {
			for(Object obj : ((Collection<?>)newValue)) {
				if(obj instanceof com.welvera.domovea.migration.bean.ProgressStep) {
					com.welvera.domovea.migration.bean.ProgressStep progressStep = (com.welvera.domovea.migration.bean.ProgressStep) obj;
					newProgress.add(new ProgressStep(
							progressStep.getId(),
							progressStep.getLabel(),
							progressStep.getWeight(),
							progressStep.getStepMax(),
							progressStep.getStep(),
							progressStep.getIsInProgress(),
							importInError,
							progressStep.getIsCompleted()));
				}
			}

			importProgress = new ArrayList<>(newProgress);

			superPropertyChanged("importProgress", importProgress, null, false); //$NON-NLS-1$
		}

	}

	public List<ProgressStep> getImportProgress() {
		// Callers get a copy of the list, but the ProgressStep objects in it are the same ones the
		// import updates.
		return new ArrayList<>(importProgress);
	}

	<T> void superPropertyChanged(String property, T newValue, T oldValue, boolean checkPropertyReadAccess) {
		// While bundleContext is null, before activation or without a context, property changes
		// are dropped without error.
		if (bundleContext!=null) { propertyChanged(property, newValue, oldValue, checkPropertyReadAccess); }
	}
}
