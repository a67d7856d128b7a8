/*
 * Exports the installation through the shared exporter logic, then writes the resulting bytes to a
 * file on a USB mass storage device. The peripheral comes in through its setter and must be set
 * before an export reaches the copy step. export first checks that the parameters hold a non-empty
 * FileName, so an invalid request fails before any export work starts. It then delegates to the
 * base export and copies the content only when the result status is DONE.
 */
package com.welvera.knxng.easyexport.domovea;

import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.knxng.domovea.mapping.DeviceMapper;
import com.welvera.knxng.domovea.mapping.GroupMapper;
import com.welvera.knxng.services.easyexport.ExportMode;
import com.welvera.knxng.services.easyexport.ExportResult;
import com.welvera.knxng.services.easyexport.ExportStatus;
import com.welvera.knxng.services.easyexport.exception.EasyExportException;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.hg.osgi.fwk.services.topology.LocationsService;
import com.hg.osgi.fwk.services.usb.MassStoragePeripheral;
import com.hg.osgi.fwk.services.usb.exception.MassStoragePeripheralException;

import java.security.InvalidParameterException;
import java.util.Map;

/**
 * This is the mechanism used to export the installation to a USB key.
 * 
 */
public class UsbKeyExporter extends AbstractExporter
{

    /**
     * Injected through setMassStoragePeripheral and null until then. saveExportFile calls it
     * without a check.
     */
    private MassStoragePeripheral massStoragePeripheral;

    public UsbKeyExporter(final CatalogService catalogService, final ProductDAO productDAO, final ChannelDAO channelDao,
            final LocationsService locationsService, final GroupMapper groupMapper, final DeviceMapper deviceMapper)
    {
        super(catalogService, productDAO, channelDao, locationsService, groupMapper, deviceMapper);
    }

    /**
     * @param massStoragePeripheral
     *            the massStoragePeripheral to set
     */
    public void setMassStoragePeripheral(final MassStoragePeripheral massStoragePeripheral)
    {
        this.massStoragePeripheral = massStoragePeripheral;
    }

    /**
     * @return the massStoragePeripheral
     */
    public MassStoragePeripheral getMassStoragePeripheral()
    {
        return this.massStoragePeripheral;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExportMode getExporterMode()
    {
        return ExportMode.USB;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExportResult export(final Long installationId, final Map<String, String> parameters)
            throws EasyExportException
    {
        logger.debug("UsbKeyExporter: Export call");

        ExportResult result = null;

        // InvalidParameterException is unchecked, so both checks escape as runtime exceptions
        // rather than as the declared EasyExportException.
        if (parameters == null)
        {
            logger.error("UsbKeyExporter: The parameters can not be null.");
            throw new InvalidParameterException("The parameters can not be null.");
        }

        String fileName = parameters.get("FileName");
        if (fileName == null || fileName.isEmpty())
        {
            logger.error("UsbKeyExporter: the destination file name has to be specified.");
            throw new InvalidParameterException(
                    "UsbKeyExporter: the destination file name has to be specified.");
        }

        // Call super export method to fill the lastExportResult property
        result = super.export(installationId, parameters);

        // A null result or any other status is returned unchanged, and nothing is written to the
        // key.
        if (result != null && result.getStatus() == ExportStatus.DONE)
        {
            logger.debug("UsbKeyExporter: File Exported, process to copy file on usb key.");

            // lastExportResult holds the byte content left by the base export. It is written under
            // the caller's FileName value as given.
            this.saveExportFile(this.lastExportResult, fileName);
            logger.debug("UsbKeyExporter: file successfully copied");

        }

        return result;
    }

    private void saveExportFile(final byte[] fileContent, final String fileName)
            throws EasyExportException
    {
        try
        {
            // A write failure is raised as EasyExportException, so the caller gets no result even
            // though the export itself completed.
            this.massStoragePeripheral.write(fileName, null, fileContent);
        }
        catch (final MassStoragePeripheralException e)
        {
            logger.error("UsbKeyExporter: can't save export data to usb key.", e);
            throw new EasyExportException("UsbKeyExporter: can't save export data to usb key.", e);
        }
    }
}
