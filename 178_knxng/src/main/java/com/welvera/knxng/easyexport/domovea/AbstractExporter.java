/*
 * Builds a MapX export of an installation in three steps. The device mapper turns products and
 * channels from the DAOs into devices keyed by an integer group key. The group mapper then turns
 * the locations, plus those devices, into groups. The MapX builder combines the installation id,
 * the groups, the devices and the platform software version into a byte array kept in
 * lastExportResult. The counters and the last file are instance state that export and clear reset,
 * so an instance holds only its latest export. setPlatformManager must be called before export,
 * because export reads the software version from the platform manager.
 */
package com.welvera.knxng.easyexport.domovea;

import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.knxng.domovea.mapping.DeviceMapper;
import com.welvera.knxng.domovea.mapping.GroupMapper;
import com.welvera.knxng.domovea.mapping.entity.Device;
import com.welvera.knxng.domovea.mapping.entity.Group;
import com.welvera.knxng.domovea.mapping.exception.DomoveaMappingException;
import com.welvera.knxng.services.easyexport.ExportMode;
import com.welvera.knxng.services.easyexport.ExportResult;
import com.welvera.knxng.services.easyexport.ExportStatus;
import com.welvera.knxng.services.easyexport.exception.EasyExportException;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.hg.osgi.fwk.services.platform.PlatformManager;
import com.hg.osgi.fwk.services.topology.LocationsService;
import com.hg.osgi.fwk.services.translation.Language;
import com.hg.osgi.fwk.services.translation.TranslationManager;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply only the export mode; the export pipeline, the counters and the last file live
 * here and are shared through protected fields.
 */
public abstract class AbstractExporter {

    /**
     * The logger.
     */
    Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The catalog service
     */
    CatalogService catalogService;

    /**
     * The product DAO.
     */
    ProductDAO productDAO;

    /**
     * The channels dao.
     */
    ChannelDAO channelDao;

    /**
     * The installation location.
     */
    LocationsService locationService;

    /**
     * The translation manager.
     */
    TranslationManager translationManager;

    /**
     * The last generated export result
     */
    protected byte[] lastExportResult;

    /**
     * Number of generated devices.
     */
    protected int nbGeneratedDevices = 0;

    /**
     * Number of generated groups.
     */
    protected int nbGeneratedGroups = 0;

    /**
     * Number of ignored channels.
     */
    protected int nbIgnoredChannels = 0;

    /**
     * The device mapper.
     */
    protected final DeviceMapper deviceMapper;

    /**
     * The group mapper
     */
    protected final GroupMapper groupMapper;

    /**
     * The MapX file builder.
     */
    protected final MapXFileBuilder mapXFileBuilder = new MapXFileBuilder();

    /**
     * Constructor.
     * 
     * @param catalogService
     *            The catalogService
     * 
     * @param productDAO
     *            the product dao.
     * @param channelDao
     *            The channel dao.
     */
    public AbstractExporter(CatalogService catalogService, ProductDAO productDAO, ChannelDAO channelDao,
            LocationsService locationsService, GroupMapper groupMapper, DeviceMapper deviceMapper) {
        this.deviceMapper = deviceMapper;
        this.groupMapper = groupMapper;
        this.catalogService = catalogService;
        this.productDAO = productDAO;
        this.channelDao = channelDao;
        this.locationService = locationsService;
    }

    /**
     * Export.
     * 
     * @param parameters
     *            The parameters.
     * @return The export result.
     * @throws EasyExportException
     */
    public ExportResult export(Long installationId, Map<String, String> parameters) throws EasyExportException {
        logger.debug(
                "AbstractExporter: Export request, nb of installationId:{0}, max number of devices:{1}, max number of groups:{2}.",
                new int[]{installationId.intValue()});

        // The result is created with status DONE before any mapping runs; if a mapping step
        // throws, the exception propagates and this result is never returned.
        ExportResult result = new DomoveaExportResult(DateTime.now(), ExportStatus.DONE, getExporterMode());
        // Resetting before conversion means a failed mapping leaves getLastExportFile returning
        // null and the counters at zero, not the values of an earlier export.
        lastExportResult = null;
        this.nbGeneratedDevices = 0;
        this.nbGeneratedGroups = 0;
        this.nbIgnoredChannels = 0;

        // Get the language.
        String lang = Language.EN.getStringValue();
        // With null parameters or no language entry, the value of Language.EN is used; the
        // language is passed only to the group mapper.
        if (parameters != null && parameters.containsKey("language")) {
            lang = parameters.get("language");
        }

        // Convert devices.
        logger.debug("AbstractExporter: Convert devices.");
        Map<Integer, List<Device>> devicesInGroups;
        try {
            // Devices come back grouped by an integer key, and the group mapper receives this same
            // map so it can attach the devices to its groups.
            devicesInGroups = this.deviceMapper.convert(this.productDAO.findAll(), this.channelDao.getChannels(null));
        } catch (DomoveaMappingException e) {
            // Both mapping stages wrap DomoveaMappingException in EasyExportException, so callers
            // handle a single exception type.
            throw new EasyExportException(e);
        }
        // The total is the sum over all lists. For keys 1 with 3 devices and 2 with 2 devices it
        // is 5, while devicesInGroups.size() in the next log line is the number of keys, 2.
        nbGeneratedDevices = computeDeviceNumber(devicesInGroups);

        logger.debug("AbstractExporter: Number of converted devices: {0}.", devicesInGroups.size());

        // Convert groups.
        logger.debug("AbstractExporter: Convert groups.");
        List<Group> groups;

        try {
            groups = this.groupMapper.convert(this.locationService.getLocations(), devicesInGroups, lang);
        } catch (DomoveaMappingException e) {
            throw new EasyExportException(e);
        }

        nbGeneratedGroups = groups.size();

        logger.debug("AbstractExporter: Number of converted groups: {0}.", groups.size());

        // Create MapX file
        logger.debug("AbstractExporter: Create MapX file.");
        // platformManager must already be set; the returned bytes become what getLastExportFile
        // returns and what subclasses send on.
        lastExportResult = this.mapXFileBuilder.createMapXFile(installationId, groups, devicesInGroups, platformManager
                .getSoftwareVersion().getSoftwareVersion());
        logger.debug("AbstractExporter: MapX file creation done.");

        return result;
    }

    /**
     * Counts the devices over all groups.
     * 
     * @param devicesInGroups
     *            The devices per group.
     * @return The total number of devices.
     */
    private int computeDeviceNumber(Map<Integer, List<Device>> devicesInGroups) {
        int res = 0;
        // An empty map yields 0.
        for (Map.Entry<Integer, List<Device>> group : devicesInGroups.entrySet()) {
            res += group.getValue().size();
        }
        return res;
    }

    public int getNbGeneratedDevices() {
        return nbGeneratedDevices;
    }

    public int getNbGeneratedGroups() {
        return nbGeneratedGroups;
    }

    public int getNbIgnoredChannels() {
        return nbIgnoredChannels;
    }

    /**
     * Returns the stored array itself, so a caller that changes it changes the kept export.
     */
    public byte[] getLastExportFile() {
        return lastExportResult;
    }

    /**
     * Resets the same state that export resets at its start, without producing a new file.
     */
    public void clear() {
        lastExportResult = null;
        nbGeneratedDevices = 0;
        nbGeneratedGroups = 0;
        nbIgnoredChannels = 0;
    }

    /**
     * Getter for the exporter mode
     * 
     * @return The exporter mode.
     */
    public abstract ExportMode getExporterMode();

    /**
     * @param platformManager
     *            the platformManager to set
     */
    public void setPlatformManager(PlatformManager platformManager) {
        this.platformManager = platformManager;
    }

    /**
     * Set only through setPlatformManager, and read by export when the MapX file is built.
     */
    private PlatformManager platformManager;

}
