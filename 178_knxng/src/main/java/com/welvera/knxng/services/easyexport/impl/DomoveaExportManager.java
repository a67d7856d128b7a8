/*
 * Runs Domovea exports of the current installation on demand and keeps the outcome of the latest
 * one for reports and file download. On activation it builds one exporter per export mode from the
 * injected services. export picks an exporter by the "ExportMode" parameter, moves the shared
 * status field from RUNNING to DONE or FAILED, posts a status event at each step and persists a
 * ConfigurationEntity describing the result. getReport and getExportFile read that stored entity
 * back, while clean and clearData wipe the exporter caches and the stored entity. Channel and
 * topology events flag the stored export as out of date.
 */
package com.welvera.knxng.services.easyexport.impl;

import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.knxng.domovea.mapping.DeviceMapper;
import com.welvera.knxng.domovea.mapping.GroupMapper;
import com.welvera.knxng.easyexport.domovea.AbstractExporter;
import com.welvera.knxng.easyexport.domovea.ConfigurationEntity;
import com.welvera.knxng.easyexport.domovea.DomoveaExportConfiguration;
import com.welvera.knxng.easyexport.domovea.DomoveaExportResult;
import com.welvera.knxng.easyexport.domovea.DomoveaServerExporter;
import com.welvera.knxng.easyexport.domovea.FileExporter;
import com.welvera.knxng.easyexport.domovea.UsbKeyExporter;
import com.welvera.knxng.services.easyexport.DomoveaExportReport;
import com.welvera.knxng.services.easyexport.ExportError;
import com.welvera.knxng.services.easyexport.ExportManager;
import com.welvera.knxng.services.easyexport.ExportMode;
import com.welvera.knxng.services.easyexport.ExportReport;
import com.welvera.knxng.services.easyexport.ExportResult;
import com.welvera.knxng.services.easyexport.ExportStatus;
import com.welvera.knxng.services.easyexport.exception.EasyExportException;
import com.welvera.knxng.services.installation.InstallationManagerAdmin;
import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.knx.communication.coupler.KnxCouplerService;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.hg.osgi.fwk.services.platform.PlatformManager;
import com.hg.osgi.fwk.services.topology.LocationsService;
import com.hg.osgi.fwk.services.usb.MassStoragePeripheral;
import com.hg.osgi.fwk.utils.date.DateTimeMapper;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The event.topics property subscribes this component to channel add, update and remove events and
 * to topology updates, all handled by doHandleEvent; fileextension is the only property
 * readParameters reads, so it is the one value a configuration change can alter.
 */
@Component(immediate = true, metatype = true, label = "Domovea Export Service")
@Service
@Properties(value = {
		@Property(name = "appname", description = "The name of the targeted software.", label = "appname", value = "Domovea", propertyPrivate = true),
		@Property(name = "version", description = "The export version number.", label = "version", value = "1.0.0.0", propertyPrivate = true),
		@Property(name = "fileextension", description = "The extension to use in case of an file export.", label = "fileextension", value = ".ezt"), // FILE EXTENSION
		@Property(name = "event.topics", value = {"com/welvera/knxng/services/channel/ChannelEvent/UPDATED",
															  "com/welvera/knxng/services/channel/ChannelEvent/ADDED",
															  "com/welvera/knxng/services/channel/ChannelEvent/REMOVED",
															  "com/hg/osgi/fwk/services/topology/UPDATED",}) })
public class DomoveaExportManager extends AbstractAsyncEventHandler implements ExportManager, EventHandler{

	Logger logger = LoggerFactory.getLogger(this.getClass());

	@Reference
	EventAdmin eventAdmin;
	@Reference
	CatalogService catalogService;
	@Reference
	ProductDAO productDAO;
	@Reference
	ChannelDAO channelDao;
	@Reference
	LocationsService locationsService;
	@Reference
	InstallationManagerAdmin installationManager;
	@Reference
	private GroupMapper groupMapper;
	@Reference
	private PersistenceService persistenceService;
	@Reference
	MassStoragePeripheral massStoragePeripheral;
	@Reference
	KnxCouplerService knxCouplerService;
	@Reference
	private PlatformManager platformManager;
	@Reference
	private DeviceMapper deviceMapper;
	
	// Suffix appended to the installation name to form the export file name, e.g. "Home" + ".ezt"
	// gives "Home.ezt"; readParameters replaces it only when the properties contain
	// "fileextension".
	private String fileExtension = ".ezt";
	
	// Persists and returns the ConfigurationEntity of the latest export; it is created in activate
	// and set to null in deactivate, so every method that uses it relies on the component being
	// active.
	private DomoveaExportConfiguration domoveaExportConfiguration;

	// One exporter per mode (FILE, DOMOVEASERVER, USB), filled in activate; export runs only for a
	// mode found here.
	private Map<ExportMode, AbstractExporter> exporters;

	// Shared by export, saveConfigurationAndFireEvent and clean; while it is RUNNING a new export
	// request is refused, and clean puts it back to IDLE.
	private ExportStatus currentExportStatus = ExportStatus.IDLE;

	/**
	 * Called on activation
	 */
	@Activate
	protected void activate(ComponentContext ctxt, final Map<String, Object> properties) {
		logger.debug("DomoveaExportManager: the component has been activated");
		
		// Read first so fileExtension is set before any export can be requested.
		readParameters(properties);
		
		// The persistence service is already bound here, because static mandatory references are
		// injected before activate runs.
		domoveaExportConfiguration = new DomoveaExportConfiguration(persistenceService);
		
		// The exporters receive the references held at this moment; a later bind method replaces
		// only the field in this class, not the value already passed to an exporter.
		exporters = new HashMap<ExportMode, AbstractExporter>();
		FileExporter fileExporter = new FileExporter(catalogService, productDAO, channelDao, locationsService, groupMapper, deviceMapper);
		fileExporter.setPlatformManager(platformManager);
		exporters.put(ExportMode.FILE, fileExporter);
		DomoveaServerExporter domoveaServerExporter = new DomoveaServerExporter(catalogService, productDAO, channelDao, locationsService, groupMapper, deviceMapper);
		domoveaServerExporter.setPlatformManager(platformManager);
		exporters.put(ExportMode.DOMOVEASERVER, domoveaServerExporter);
		UsbKeyExporter usbKeyExporter = new UsbKeyExporter(catalogService, productDAO, channelDao, locationsService, groupMapper, deviceMapper);
		// Only the USB exporter gets the mass storage peripheral; all three share the platform
		// manager and the same catalog, DAO, location and mapper services.
		usbKeyExporter.setMassStoragePeripheral(massStoragePeripheral);
		usbKeyExporter.setPlatformManager(platformManager);
		exporters.put(ExportMode.USB, usbKeyExporter);

	}

	@Modified
	protected void modified(final Map<String, Object> properties) {
		logger.debug("DomoveaExportManager: the component configuration has been updated");
		// Only the file extension is refreshed; exporters and the stored configuration stay as
		// built in activate.
		readParameters(properties);
	}

	@Deactivate
	protected void deactivate() {
		logger.debug("DomoveaExportManager: the component has been deactivated");

		// The null check lets deactivate run when exporters is already null without failing.
		if (exporters != null) {
			exporters.clear();
			exporters = null;
		}
		domoveaExportConfiguration = null;
	}

	@SuppressWarnings("boxing")
	private void readParameters(Map<String, Object> properties) {
		logger.debug("DomoveaExportManager: read component properties.");

		// A null map or one without the key leaves the current extension unchanged, so the ".ezt"
		// default survives activation without configuration; a value of another type than String
		// throws ClassCastException at the cast.
		if (properties != null) {
			if (properties.containsKey("fileextension")) {
				fileExtension = (String) properties.get("fileextension");
			}
		}
		
		logger.debug("DomoveaExportManager: Component properties: fileExtension:{}", fileExtension);
	}


	@SuppressWarnings("boxing")
	@Override
	public ExportResult export(Map<String, String> parameters) throws EasyExportException {
		logger.debug("DomoveaExportManager: export requested.");
		
		ConfigurationEntity configurationEntity = null;
		ExportResult exportResult = null;
		AbstractExporter exporter = null;
		DateTime lastExportStartDate = null;
		// FILE is used when parameters is null or has no "ExportMode" entry.
		ExportMode exportMode = ExportMode.FILE;
		
		Installation installation = installationManager.getCurrentInstallation();
		
		// A null installation and a running export both fall to the else branch, which returns a
		// FAILED result without touching the status or firing events.
		if (installation != null && currentExportStatus != ExportStatus.RUNNING) {
			String fileName = null;
			// With a null or empty installation name, fileName stays null, no "FileName" entry is
			// added, and the null is passed on to the result and the stored entity.
			if (installation.getName() != null && !installation.getName().isEmpty()) {
				fileName = installation.getName() + fileExtension;
				if (parameters != null) {
					// This writes into the caller's map, so both the exporter below and the caller
					// see the generated file name.
					parameters.put("FileName", fileName);
				}
			}
			// Export started.
			lastExportStartDate = DateTime.now();
			
			if(parameters != null){
				String requestMode = null;
				if( (requestMode = parameters.get("ExportMode")) != null){
					// Integer.parseInt throws NumberFormatException on a non-numeric value. This
					// happens before the status is set RUNNING, so the status is left as it was.
					exportMode = ExportMode.getEnum(Integer.parseInt(requestMode));
					logger.debug("DomoveaExportManager: export mode:{0}.", exportMode.getIntValue());
				}
			}
			// Mark the export as running.
			currentExportStatus = ExportStatus.RUNNING;
			
			// Posts the RUNNING event with the start date taken just above; the stored entity is
			// built with that same date, so the RUNNING and final events report one start.
			sendStatusEvent(lastExportStartDate, currentExportStatus, ExportError.NONE, exportMode);
			
			
			logger.debug("DomoveaExportManager: The export mode requested is {}, and the installation id is:{}.", exportMode, installation.getId());
	
			// A mode with no exporter skips the whole try block, so no entity is saved, no final
			// event is sent and null is returned.
			if(exporters.containsKey(exportMode)){
				exporter = exporters.get(exportMode);
				// The cast assumes the exporter returns a DomoveaExportResult; the counts and file
				// stored in the entity are read from the exporter after export returns, so they
				// describe this run, and a successful entity has error NONE and exportRequired
				// false.
				try {
					// Launch export.
					exportResult = exporter.export(installation.getId(), parameters);
					((DomoveaExportResult)exportResult).setFileName(fileName);
					// Mark the export run as done.
					currentExportStatus = ExportStatus.DONE;
					
					// After retrieving the results of the export is ok, create the configuration entity to save.
					configurationEntity = new ConfigurationEntity(lastExportStartDate, ExportStatus.DONE, ExportError.NONE,
							false, exporter.getNbGeneratedDevices(), exporter.getNbGeneratedGroups(),
							exporter.getNbIgnoredChannels(), exporter.getLastExportFile(), installation.getId().longValue(),
							exportMode,	fileName);
		
					logger.debug("DomoveaExportManager: The export was successfully done.");
				} catch (RuntimeException | EasyExportException e) {
					// On failure the stored entity records zero counts, an empty file and
					// exportRequired true, so getExportFile then returns an empty array and the
					// report shows an export is needed.
					logger.error("DomoveaExportManager: An error occured while trying to export data.", e);
		
					// Mark the export run as in error.
					currentExportStatus = ExportStatus.FAILED;
		
					// After the export fails, create the configuration entity to save
					// the error.
					configurationEntity = new ConfigurationEntity(lastExportStartDate, currentExportStatus,
							ExportError.UNKNOWNERROR, true, 0, 0, 0, new byte[0],
							installation.getId().longValue(), exportMode, fileName);
					// The finally block stores the FAILED entity and posts the FAILED event before
					// the exception leaves the method, so callers get both the event and the
					// exception.
					throw e;
				} finally {
					// Finally send the export status event (OK, Not OK, In Error), and save the entity.
					saveConfigurationAndFireEvent(configurationEntity, exportMode);
				}
			}
		} else {
			logger.debug("DomoveaExportManager: An export is already running.");
			// lastExportStartDate is still null here, since it is set only on the main branch, so
			// this result carries no date.
			exportResult = new DomoveaExportResult(lastExportStartDate, ExportStatus.FAILED, exportMode);
		}
		return exportResult;
	}

	/**
	 * Sends the export status event (OK, Not OK, In Error), and save the entity.
	 * 
	 * @param configurationEntity The export configuration entity.
	 */
	private void saveConfigurationAndFireEvent(ConfigurationEntity configurationEntity, ExportMode exportMode) {
		// Null only when export built no entity, in which case neither event nor storage happens;
		// the event uses currentExportStatus, which export has just set to DONE or FAILED to match
		// the entity, and it is posted before the entity is stored.
		if(configurationEntity != null){
			sendStatusEvent(configurationEntity.getDateTime(), currentExportStatus, configurationEntity.getError(), exportMode);
			domoveaExportConfiguration.storeConfiguration(configurationEntity);
		}
	}

	@Override
	public void clean() {
		
		// Same clearing as clearData, plus the status reset and a RESET event.
		for(AbstractExporter abstractExpoter : exporters.values()){
			abstractExpoter.clear();
		}

		domoveaExportConfiguration.clear();
		
		// Resetting to IDLE lets a new export start even if the status was RUNNING; the RESET
		// event below uses sendEvent, which delivers to handlers before clean returns, unlike the
		// postEvent used for status events.
		currentExportStatus = ExportStatus.IDLE;
		// Send status event
		eventAdmin.sendEvent(new Event("com/welvera/services/export/ExportEvent/RESET", new HashMap<String, Object>()));
	}

	@Override
	public ExportReport getReport() {
		logger.debug("DomoveaExportManager: Get Report");
		DomoveaExportReport report = null;
		
		// Null when the configuration holds no entity, and then the report returned is null too.
		ConfigurationEntity configurationEntity = domoveaExportConfiguration.getConfiguration();
		
		if(configurationEntity != null){
			report = new DomoveaExportReport(configurationEntity.getDateTime(), configurationEntity.getStatus(), 
					configurationEntity.getNbGeneratedDevices(), configurationEntity.getNbGeneratedGroups(),
					configurationEntity.getError(), configurationEntity.isExportRequired(), configurationEntity.getExportMode(), configurationEntity.getFileName());
		}
		return report;
	}

	@Override
	public byte[] getExportFile() {
		byte[] res = null;
		
		logger.debug("DomoveaExportManager: Get Export File");

		ConfigurationEntity configurationEntity = domoveaExportConfiguration.getConfiguration();
		
		// Without a stored entity an empty array is returned instead of null; after a failed
		// export the stored file is itself the empty array set in export.
		if(configurationEntity != null){
			res = configurationEntity.getExportFile(); 
		} else {
			res = new byte[0];
		}
		
		return res;
	}

	/**
	 * Sends an event to get the export status information.
	 * 
	 * @param dateTime The export start date.
	 * @param status The export current status.
	 * @param error The export eventual error.
	 */
    @SuppressWarnings("boxing")
	private void sendStatusEvent(DateTime dateTime, ExportStatus status, ExportError error, ExportMode exportMode) {
        logger.debug("DomoveaExportManager: Send status event");

        // Keys are added only for non-null arguments, and integer codes are stored rather than the
        // enums, e.g. a FAILED status with UNKNOWNERROR puts their getIntValue results under
        // "Status" and "Error".
        Map<String, Object> properties = new HashMap<>();

        if (dateTime != null) {
        	logger.debug("DomoveaExportManager: dateTime:{0}", DateTimeMapper.asString(dateTime));

        	properties.put("Date", DateTimeMapper.asString(dateTime));
        }

        if (status != null) {
        	logger.debug("DomoveaExportManager: status:{0}", status.getIntValue());

        	properties.put("Status", status.getIntValue());
            
        }

        if (error != null) {
        	logger.debug("DomoveaExportManager: error:{0}", error.getIntValue());

        	properties.put("Error", error.getIntValue());
        }

        if (exportMode != null) {
        	logger.debug("DomoveaExportManager: exportMode:{0}", exportMode.getIntValue());

        	properties.put("ExportMode", exportMode.getIntValue());
        	properties.put("ExportModeName", exportMode.getTranslationKey());
        }        
        // The topic ends with status.toString(), so each status gets its own topic; postEvent
        // delivers asynchronously, and a null status sends nothing.
        if(status != null){
        	eventAdmin.postEvent(new Event("com/welvera/services/export/ExportEvent/" + status.toString(), properties));
        }
    }

    @Override
    public void doHandleEvent(Event event) {
    	logger.debug("DomoveaExportManager: HandleEvent");
    	// The flag is set only once: while the stored entity already says an export is required,
    	// further events neither store nor send again, and a later successful export stores
    	// exportRequired false and re-arms it; with no stored entity nothing happens.
    	ConfigurationEntity configurationEntity = domoveaExportConfiguration.getConfiguration();
    	if(configurationEntity != null && !configurationEntity.isExportRequired()){
    		configurationEntity.setExportRequired(true);
    		domoveaExportConfiguration.storeConfiguration(configurationEntity);
    		// Sent synchronously with sendEvent, unlike the status events.
    		eventAdmin.sendEvent(new Event("com/welvera/services/export/ExportEvent/EXPORTREQUIRED", new HashMap<String, Object>()));
    	}
    } 

	@Override
	public void clearData() {
		// Unlike clean, this leaves currentExportStatus unchanged and sends no RESET event.
		logger.debug("DomoveaExportInstallationSwitcher: ClearData");		
		// Clean the export manager cache data. 		
		for (AbstractExporter abstractExpoter : exporters.values()) {
			abstractExpoter.clear();
		}
		// Clean the export manager report.
		domoveaExportConfiguration.clear();
	}
	
	// Bind and unbind
    protected void bindEventAdmin(EventAdmin eventAdmin) {
    	this.eventAdmin = eventAdmin;    	
    }
    // Each unbind clears the field only if it still holds the instance being removed, so a
    // replacement bound before the old one is unbound is kept.
    protected void unbindEventAdmin(EventAdmin eventAdmin) {
    	if(this.eventAdmin == eventAdmin){
    		this.eventAdmin = null;
    	}
    }

    protected void bindCatalogService(CatalogService catalogService) {
    	this.catalogService = catalogService;    	
    }
    protected void unbindCatalogService(CatalogService catalogService) {
    	if(this.catalogService == catalogService){
    		this.catalogService = null;
    	}
    }

    protected void bindProductDAO(ProductDAO dao) {
    	this.productDAO = dao;    	
    }
    protected void unbindProductDAO(ProductDAO dao) {
    	if(this.productDAO == dao){
    		this.productDAO = null;
    	}
    }

    protected void bindChannelDao(ChannelDAO dao) {
    	this.channelDao = dao;    	
    }
    protected void unbindChannelDao(ChannelDAO dao) {
    	if(this.channelDao == dao){
    		this.channelDao = null;
    	}
    }

    protected void bindLocationsService(LocationsService service) {
    	this.locationsService = service;    	
    }
    protected void unbindLocationsService(LocationsService service) {
    	if(this.locationsService == service){
    		this.locationsService = null;
    	}
    }
    
    protected void bindInstallationManager(InstallationManagerAdmin service) {
    	this.installationManager = service;    	
    }
    protected void unbindInstallationManager(InstallationManagerAdmin service) {
    	if(this.installationManager == service){
    		this.installationManager = null;
    	}
    }
    protected void bindGroupMapper(GroupMapper mapper) {
    	this.groupMapper = mapper;    	
    }
    protected void unbindGroupMapper(GroupMapper mapper) {
    	if(this.groupMapper == mapper){
    		this.groupMapper = null;
    	}
    }
    
    protected void bindPersistenceService(PersistenceService persistenceService) {
    	this.persistenceService = persistenceService;    	
    }
    protected void unbindPersistenceService(PersistenceService persistenceService) {
    	if(this.persistenceService == persistenceService){
    		this.persistenceService = null;
    	}
    }
    
    // The peripheral reaches only the USB exporter, and only the one held when activate ran.
    protected void bindMassStoragePeripheral(MassStoragePeripheral massStoragePeripheral) {
    	this.massStoragePeripheral = massStoragePeripheral;    	
    }
    protected void unbindMassStoragePeripheral(MassStoragePeripheral massStoragePeripheral) {
    	if(this.massStoragePeripheral == massStoragePeripheral){
    		this.massStoragePeripheral = null;
    	}
    }
    
    protected void bindKnxCouplerService(KnxCouplerService knxCouplerService) {
    	this.knxCouplerService = knxCouplerService;    	
    }
    protected void unbindKnxCouplerService(KnxCouplerService knxCouplerService) {
    	if(this.knxCouplerService == knxCouplerService){
    		this.knxCouplerService = null;
    	}
    }
    
    // The platform manager is handed to all three exporters in activate; rebinding here does not
    // update them.
    protected void bindPlatformManager(PlatformManager platformManager) {
        this.platformManager = platformManager;
    }

    protected void unbindPlatformManager(PlatformManager platformManager) {
        if (this.platformManager == platformManager) {
            this.platformManager = null;
        }
    }
    protected void bindDeviceMapper(DeviceMapper deviceMapper) {
    	this.deviceMapper = deviceMapper;
    }
    
    // Same identity check as the other unbind methods, so a newer mapper is not cleared by the old
    // one's unbind.
    protected void unbindDeviceMapper(DeviceMapper mapper) {
    	if(deviceMapper == mapper){
    		deviceMapper = null;
    	}
    }
    
}
