package com.zalnoren.mbs.services.configtree;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The <code>ConfigTreeAdmin</code> provides an interface for import/export of
 * configurations.
 * Through the <code>ConfigTreeAdmin</code> all registered Configurables can
 * be exported to XML or bin format or imported in a Configurable's representation
 * in the configuration tree.
 * The translation from the objects to a specific format and the other way around
 * is performed by the Configurables.
 *
 */
@Deprecated
public interface ConfigTreeAdmin {

    /**
     * the configuration tree subfolder name, that holds the folder names for Configurables.
     */
    public static final String CONFIGURATIONS_DIR = "configuration";

    /**
     * Defines the name of the binary configuration format.
     */
    public static final String BIN = "bin";
    /**
     * Defines the name of the XML configuration format.
     */
    public static final String XML = "xml";
    /**
     * this method retrive info about all registered Configurables.
     * @return the types of registered Configurables or empty array if no Configurable registered.
     */
    public String[] getConfigurableTypes();

    /**
     * This method retrive registered Configurable by it's type.
     *
     * @param type -- type of demanded Configurable.
     * @return retrived Configurable or null if demanded Configurable not found.
     */
    public Configurable getConfigurable(String type);


    /**
     * Retrive the content from {@link InputStream}
     * and build the object that represents it. Use this method
     * to import the entire configuration of one Configurable
     * only.
     *
     * @param formatName - the format type in which the configuration is
     * contained. Should return <code>Status.FAILED</code> if the format
     * is not supported.
     * @param configurableType - the type of a Configurable that should
     * accept the objects returned after parsing the input stream content
     * @param in - the stream which holds all the properties of the ConfigNode
     * where the necessary Configurable is also held as a node.
     * @return Status object or null if something went wrong.
     */
    public Status importConfig(String configurableType, InputStream in, String formatName);

    /**
     * Retrive the content from {@link InputStream}
     * and build the object that represents it. Use this method
     * to import a specific ConfigNode stored in the appropriate
     * Configurable only.
     *
     * @param formatName - the format type in which the configuration is
     * contained.
     * @param configurableType - the type of a Configurable that should
     * accept the objects returned after parsing the input stream content
     * @param in - the stream which holds all the properties of the ConfigNode
     * where the necessary Configurable is also held as a node.
     * @param path - an optional parameter holding the paths of the ConfigNode-s
     * to be imported in the appropriate Configurable node. For instance: full
     * paths to ConfigNode-s in the Configurable node
     * "configuration/scheduler" can have the following structure:
     * +configuration
     * <br>+scheduler
     * <br> |- some node name1
     * <br> |- some node name2
     * <br> |- some node name3
     * In this example if the optional parameter is null, all the node's children
     * and attributes are imported. Otherwise they are TAKEN INTO ACCOUNT ONLY
     * if present in the array.
     * In the sample above if the array holds:
     * arr[0] = "some node name1"
     * arr[1] = "some node name2"
     * then the resudent objects will be represented with:
     * +configuration
     * <br>+scheduler
     * <br> |- some node name1
     * <br> |- some node name2
     * If the paths in the array are null or not resolavble - after consuming all of them,
     * zero or more ConfigNode-s are imported.

     * @return Status object or null if something went wrong.
     */
    public Status importConfig(String configurableType, InputStream in, String formatName, String[] path);


    /**
     * Store the information held in the Configurable's content into
     * OutputStream using the selected type of formatting. Use this method
     * to export the entire configuration of one Configurable
     * only.
     *
     * @param formatName - the format type in which the configuration should be
     * stored.
     * @param configurableType - Configurable type.
     * @param out - the stream which holds all the bytes from the appropriate Configurable node.
     * @return Status object or null if something went wrong.
     */
    public Status exportConfig(String configurableType, OutputStream out, String formatName);

    /**
     * Store the information held in a specific ConfigNode in the appropriate
     * Configurable into OutputStream using the selected type of formatting.
     * Use this method to export else than the entire configuration of one Configurable
     * only.
     *
     * @param formatName - the format type in which the configuration should be
     * stored.
     * @param configurableType - Configurable type.
     * @param out - the stream which holds all the bytes from the appropriate Configurable node.
     * @param paths - an array of String paths to ConfigNode-s held as children
     * in the Configurable node taken out as root for the resudent child ConfigNode-s representation structure.
     * Double occurance of the same path are omited. Path invalid described are omited also. At least one
     * valid path should be presented in order to get bytes from the ConfigNode's hanging under the Configurable ConfigNode.
     *
     * @return Status object or null if no valid pathes are located.
     */
    public Status exportConfig(String configurableType, OutputStream out, String formatName, String[] paths);

    /**
     * Retrives the stored configuration from given ZipInputStream
     * and use Configurables to set the configuration data.
     *
     * @param types - types for configurables that should be used for import.
     * If <code>null</code> import to all configurables.
     * @param format - the format of the stored configurations
     * @param in - the ZipInputStream from which the data sould be extracted
     */
    public Status[] importZip(ZipInputStream in, String types[], String format );

    /**
     * Produces a {@link Status} object for each exported configuration.
     * The status is refering the configuration object export operation.
     *
     * Exports all configurations into zip output stream.
     *
     * @param out - the ZipOutput stream in which will be placed the configurations
     * @param types - types of Configurables which will be stored. If <code>null</code>
     * all configurations will be stored to the zip
     * @param format - format for the export.
     */
    public Status[] exportZip(ZipOutputStream out, String[] types, String format);
}
