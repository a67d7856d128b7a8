/*
 * Runs the shared MapX export, then posts the generated file over HTTP to the server named by the
 * ExportHost and ExportPort parameters. export checks the parameters, delegates to
 * AbstractExporter.export and, on a DONE result, calls sendConfiguration. sendConfiguration builds
 * the URL and hands the bytes to DomoveaServerHttpHelper. A server error code other than NO_ERROR
 * is translated to an ExportError and thrown as EasyExportException, so a normal return means the
 * send raised no error or was skipped because the status was not DONE.
 */
package com.welvera.knxng.easyexport.domovea;

import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.knxng.domovea.mapping.DeviceMapper;
import com.welvera.knxng.domovea.mapping.GroupMapper;
import com.welvera.knxng.services.easyexport.ExportError;
import com.welvera.knxng.services.easyexport.ExportMode;
import com.welvera.knxng.services.easyexport.ExportResult;
import com.welvera.knxng.services.easyexport.ExportStatus;
import com.welvera.knxng.services.easyexport.exception.EasyExportException;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.hg.osgi.fwk.services.topology.LocationsService;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.Map;

/**
 * Creates an exporter able to send the result to a Domovea Server.
 */
public class DomoveaServerExporter extends AbstractExporter {

    /**
     * The path prefix of the server API that SendConfiguration is appended to.
     */
    private static final String DOMOVEA_EXPORT_URL_SUFFIX = "/API/TXA100/";
    /**
     * The port used when ExportPort is missing or empty.
     */
    private static final int DEFAULT_HTTP = 2899;
    private static final String DOMOVEA_EXPORT_SENDCONFIGURATION = DOMOVEA_EXPORT_URL_SUFFIX + "SendConfiguration";

    private DomoveaServerHttpHelper httpHelper = new DomoveaServerHttpHelper();

    /**
     * Constructor
     * 
     * @param catalogService
     *            The catalog service.
     */
    public DomoveaServerExporter(CatalogService catalogService, ProductDAO productDAO, ChannelDAO channelDao,
            LocationsService locationsService, GroupMapper groupMapper, DeviceMapper deviceMapper) {
        super(catalogService, productDAO, channelDao, locationsService, groupMapper, deviceMapper);

    }

    @Override
    public ExportMode getExporterMode() {
        return ExportMode.DOMOVEASERVER;
    }

    @Override
    public ExportResult export(Long installationId, Map<String, String> parameters) throws EasyExportException {
        logger.debug("DomoveaServerExporter: Export call");
        ExportResult result = null;
        // Checked before exporting because the send step reads the host and port from this map; a
        // null map fails before any mapping work is done.
        if (parameters == null) {
            logger.error("DomoveaServerExporter: The parameters can not be null.");
            throw new InvalidParameterException("The parameters can not be null.");
        }

        // Export
        result = super.export(installationId, parameters);

        // Send file to domovea.
        if (result != null && result.getStatus() == ExportStatus.DONE) {
            logger.debug("DomoveaServerExporter: File Exported, process to sending of the file");
            // lastExportResult was filled by the super.export call just above.
            sendConfiguration(parameters.get("ExportHost"),
                    parameters.get("ExportPort"), lastExportResult);
            logger.debug("DomoveaServerExporter: file successfully sent");
        }
        return result;
    }

    /**
     * Sends the exported file to the domovea server.
     * 
     * @param hostname
     * @param port
     * @param exportFile
     * @throws EasyExportException
     */
    private void sendConfiguration(String hostname, String port, byte[] exportFile) throws EasyExportException {
        // InvalidParameterException is unchecked and is thrown as is, not wrapped in
        // EasyExportException.
        if (hostname == null || hostname.isEmpty()) {
            logger.error("DomoveaServerExporter: The hostname can not be null or empty.");
            throw new InvalidParameterException("The hostname can not be null or empty.");
        }

        if (exportFile == null || exportFile.length == 0) {
            logger.error("DomoveaServerExporter: The data file can not be null or empty");
            throw new InvalidParameterException("The data file can not be null or empty");
        }

        URL url = null;
        try {
            int portNumber = DEFAULT_HTTP;
            if (port != null && !port.isEmpty()) {
                portNumber = Integer.parseInt(port);
            }

            url = new URL("http", hostname, portNumber, DOMOVEA_EXPORT_SENDCONFIGURATION);

        } catch (NumberFormatException | MalformedURLException e) {
            logger.error("Invalid parameters during Export to Domovea operation", e);
            throw new EasyExportException("Invalid parameters during Export to Domovea operation ",
                    ExportError.UNKNOWNERROR);
        }

        // The helper itself turns IO failures into EasyExportException, so only server-reported
        // codes are checked here.
        DomoveaErrorCode error = httpHelper.sendRequest(url, exportFile);

        if (error != DomoveaErrorCode.NO_ERROR) {
            throw new EasyExportException("Error during sending of the configuration ", getExportErrorFromDomoveaError(error));
        }

    }

    private ExportError getExportErrorFromDomoveaError(DomoveaErrorCode error) {
        ExportError export;
        // Both XML errors become BAD_XML, ALREADY_PENDING keeps its meaning, and the other failure
        // codes collapse to UNKNOWNERROR. Only NO_ERROR reaches the default branch, and
        // sendConfiguration never passes it here.
        switch (error) {
        case ALREADY_PENDING:
            export = ExportError.ALREADY_PENDING;
            break;
        case BAD_XML_FORMAT:
        case UNKNOWN_XML_VERSION:
            export = ExportError.BAD_XML;
            break;
        case BAD_CONTRACT_ID:
        case ID_ALREADY_USED:
        case SEND_CONFIG_ERROR:
        case UNKNOWN_ERROR:
            export = ExportError.UNKNOWNERROR;
            break;
        default:
            export = ExportError.NONE;
            break;

        }
        return export;
    }

}
