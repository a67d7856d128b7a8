/*
 * Turns mapped groups and devices into the bytes of a UTF-8 Map-X XML document. createMapXFile
 * merges the per-group device lists into one list. It builds a HouseConfiguration that holds the
 * contract id, a fixed version, the devices and the groups. It then marshals that object with
 * JAXB, after a hand-written XML declaration and a comment that carries the software version. The
 * JAXB marshaller is created on the first successful call and kept in the instance for later
 * calls, so the context is built at most once per builder.
 */
package com.welvera.knxng.easyexport.domovea;

import com.welvera.knxng.domovea.mapping.entity.Device;
import com.welvera.knxng.domovea.mapping.entity.Devices;
import com.welvera.knxng.domovea.mapping.entity.Group;
import com.welvera.knxng.domovea.mapping.entity.Groups;
import com.welvera.knxng.domovea.mapping.entity.HouseConfiguration;
import com.welvera.knxng.domovea.mapping.entity.ObjectFactory;
import com.welvera.knxng.services.easyexport.exception.EasyExportException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the Map-X xml export file.
 * 
 */
public class MapXFileBuilder
{

    // Logger
    Logger logger = LoggerFactory.getLogger(MapXFileBuilder.class);

    /**
     * Used both for the marshaller's encoding property and for the writer, so the bytes match the
     * declared encoding.
     */
    private static final String XML_ENCODING = "UTF-8";

    private final ObjectFactory objectFactory = new ObjectFactory();

    /**
     * Stays null until initializeJaxBMarshaller succeeds. If that fails, the next call tries to
     * create it again.
     */
    private Marshaller marshaller;

    /**
     * Creates the Map-X xml content for the given groups and devices.
     */
    public byte[] createMapXFile(final long contractId, final List<Group> groups,
            final Map<Integer, List<Device>> devicesInGroups,
            final String softwareVersion) throws EasyExportException
    {
        logger.debug("MapXFileBuilder: create MapX xml.");

        // Collect the devices of all groups into a single list
        List<Device> devices = new ArrayList<>();
        // A null map gives an empty Devices element. Lists are appended in the map's iteration
        // order, and a device listed under two groups is added twice.
        if (devicesInGroups != null)
        {
            for (final List<Device> deviceList : devicesInGroups.values())
            {
                devices.addAll(deviceList);
            }
        }
        // Create the house configuration with all available data.
        HouseConfiguration hConfig = this.createHouseConfiguration(contractId, groups, devices);

        byte[] export = new byte[0];
        // Runs before the try block so that a failure to create the JAXB context comes out as its
        // own EasyExportException, not through the catch clauses below.
        this.initializeJaxBMarshaller();
        try (ByteArrayOutputStream output = new ByteArrayOutputStream())
        {
            final OutputStreamWriter writer = new OutputStreamWriter(output, XML_ENCODING);

            // Adding xml header information
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
            // A null softwareVersion is written as the text null by string concatenation.
            writer.write("<!-- TXA100_Version = " + softwareVersion + " -->\n");
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.valueOf(true));
            // In fragment mode the marshaller leaves out its own XML declaration, so the one
            // written by hand above is the only one in the output.
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.valueOf(true));

            // Marshalling xml
            marshaller.marshal(hConfig, writer);
            // Closing flushes the writer's buffered bytes into the byte stream. Reading the stream
            // before this could return a truncated document.
            writer.close();

            export = output.toByteArray();

        }
        catch (final IOException e)
        {
            logger.error("MapXFileBuilder: an error occured while trying to marshal Jaxb object.", e);
            // Encoding or write failures are logged and wrapped, so callers only ever handle
            // EasyExportException from this method.
            throw new EasyExportException("MapXFileBuilder: an error occured while trying to marshal Jaxb object.", e);
        }
        catch (final JAXBException e)
        {
            logger.error("MapXFileBuilder: an error occured while trying to create Map-X file.", e);
            throw new EasyExportException("MapXFileBuilder: an error occured while trying to create Map-X file.", e);
        }
        return export;
    }

    private void initializeJaxBMarshaller() throws EasyExportException
    {
        if (this.marshaller == null)
        {
            try
            {
                // The context covers the whole entity package and is loaded through
                // ObjectFactory's class loader, so the entity classes are resolved by the loader
                // that holds them.
                final JAXBContext jaxbContext = JAXBContext.newInstance(
                        "com.welvera.knxng.domovea.mapping.entity", ObjectFactory.class.getClassLoader());
                this.marshaller = jaxbContext.createMarshaller();
                // This is the standard key behind Marshaller.JAXB_ENCODING. It is set once here,
                // while the formatting and fragment properties are set on every call.
                this.marshaller.setProperty("jaxb.encoding", XML_ENCODING);
            }
            catch (final JAXBException e)
            {
                logger.error("MapXFileBuilder: an error occured while trying to create JaxB marshaller.", e);
                throw new EasyExportException(
                        "MapXFileBuilder: an error occured while trying to create JaxB marshaller.", e);
            }
        }
    }

    /**
     * Both containers are always set, so null devices or groups give empty Devices or Groups
     * elements rather than missing ones.
     */
    private HouseConfiguration createHouseConfiguration(final long contractId, final List<Group> groups,
            final List<Device> devices)
    {
        HouseConfiguration hConfig = this.objectFactory.createHouseConfiguration();
        hConfig.setContractID(contractId);
        hConfig.setVersion("1.0.0.0");

        Devices devicesObj = this.objectFactory.createDevices();
        if (devices != null)
        {
            for (final Device device : devices)
            {
                devicesObj.getDevice().add(device);
            }
        }
        hConfig.setDevices(devicesObj);

        Groups groupsObj = this.objectFactory.createGroups();
        if (groupsObj != null && groups != null)
        {
            for (final Group group : groups)
            {
                groupsObj.getGroup().add(group);
            }
        }
        hConfig.setGroups(groupsObj);

        return hConfig;
    }
}
