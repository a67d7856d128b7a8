/*
 * Export mode that returns the installation data as a file. It adds nothing to the shared export
 * behaviour of AbstractExporter except its mode, and it passes every service and mapper from the
 * constructor straight to that base class.
 */
package com.welvera.knxng.easyexport.domovea;

import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.knxng.domovea.mapping.DeviceMapper;
import com.welvera.knxng.domovea.mapping.GroupMapper;
import com.welvera.knxng.services.easyexport.ExportMode;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.hg.osgi.fwk.services.topology.LocationsService;

/**
 * This is the mechanism used to get the installation data to be exported as file.
 * 
 */
public class FileExporter extends AbstractExporter
{
    public FileExporter(final CatalogService catalogService, final ProductDAO productDAO, final ChannelDAO channelDao,
            final LocationsService locationsService, final GroupMapper groupMapper, final DeviceMapper deviceMapper)
    {
        super(catalogService, productDAO, channelDao, locationsService, groupMapper, deviceMapper);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExportMode getExporterMode()
    {
        // Reporting FILE is the only thing that sets this exporter apart from the USB exporter,
        // which has the same constructor and base class.
        return ExportMode.FILE;
    }
}
