package com.zalnoren.mbs.services.configtree;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@Deprecated
/**
  * The class <code>ImportExportUtil</code> is just a collection of static util
  * methods for import/export purposes.
  * 
  */

public abstract class ImportExportUtil{

    /**
     * There is a single global implementation. Whichever subclass is constructed last replaces the
     * one before it.
     */
    protected static ImportExportUtil impl;

    /**
     * Constructing any subclass installs it as the implementation, without synchronization. The
     * static helpers work only after that has happened.
     */
    protected ImportExportUtil(){
        impl = this;
                                          }

    protected abstract void exportBinaryImpl(String configurableType, ConfigNode cn, DataOutput dout) throws IOException;

    protected abstract ConfigNode importBinaryImpl(DataInput din) throws IOException;

    protected abstract void exportXMLImpl(String configurableType, ConfigNode configNode, OutputStream out) throws IOException, CftException;

    protected abstract ConfigNode importXMLImpl(String configType, InputStream io) throws IOException, CftException;

    protected abstract Status exportZipImpl(ConfigNode rootConfigNode, ZipOutputStream zos, String format) throws CftException;

    protected abstract ConfigNode importZipImpl(String configType, ZipInputStream zin, String format) throws IOException, CftException;

    protected abstract ObjectFactory getObjectFactoryImpl();

    /**
     * Fails with an unchecked exception instead of letting a NullPointerException surface from the
     * delegating calls. It always returns true when it returns at all.
     */
    private static boolean assertImpl(){
        if(impl == null){
            throw new RuntimeException("Implementation class of ImportExportUtil is not installed!");
                                                                                                    }
        return true;
    }

    /**
      * Performs Binary export.
      * 
     * 
      * @param cn
      *            the configuration starting node.
      * @param dout
      *            <code>DataOutput</code> representing target stream the
      *            export to be performed to.
      */
    protected static void exportBinary(String configurableType, ConfigNode cn, DataOutput dout) throws IOException{
        assertImpl();
        impl.exportBinaryImpl(configurableType, cn, dout);

                                  }

    /**
      * Performs Binary import.
      * 
     * 
      * @param din
      *            <code>DataInput</code> representing source stream the
      *            import to be performed from.
      * @return the root <code>ConfigNode</code> with imported
      * configuration.
      */
    protected static ConfigNode importBinary(DataInput din) throws IOException{
        assertImpl();
        return impl.importBinaryImpl(din);

                                     }

    /**
      * Performs XML export.
      * 
     * 
      * @param configNode
      *            represents the configuration starting node.
      * @param out
      *            <code>OutputStream</code> to which the export will be
      *            performed
      * 
      */
    protected static void exportXML(String configurableType, ConfigNode configNode, OutputStream out) throws IOException, CftException{
        assertImpl();
        impl.exportXMLImpl(configurableType, configNode, out);

                                                                                                       }

    /**
      * Performs XML import.
      * 
     * 
      * @param io
      *            <code>InputStream</code> from where the import must be
      *            performed.
      * @return the root <code>ConfigNode</code> with imported
      * configuration.
      */
    protected static ConfigNode importXML(InputStream io, String configType) throws IOException, CftException{
        assertImpl();
        return impl.importXMLImpl(configType, io);

                                                                                    }

    /**
      * Exports the whole configuration tree to the given
      * <code>ZipOutputStream</code> in the requested format. The
      * con-figurables configurations are stored in directory <b>configuration</b>
      * and file <b>ConfigurableType.format</b>, where <b>format</b> is specified
    * format parameter.
      * 
     * 
      * @param rootConfigNode
      * @param zos
      *            the <code>ZipOutputStream</code> to be used for export
      * @param format
      *            the required export format. It can be
     * <code>"bin"</code>, or <code>"xml"</code>
      *            for XML.
      * @return Status the operation status.
      * @throws CftException
      *             if the export fails.
      */
    public static Status exportZip(ConfigNode rootConfigNode, ZipOutputStream zos, String format) throws CftException{
        assertImpl();

        return impl.exportZipImpl(rootConfigNode, zos, format);

                                                                                                                       }

    /**
      * Imports configurations from given
      * <code>ZipInputStream</code> in the requested format. The zip has
      * specific structure: The configurables configurations are stored in
      * directory <b>configuration</b> and file
      * <b>ConfigurableType.format</b>, where <b>format</b> is specified
      * format parameter.
      * 
     * 
      * @param zin
      *            the <code>ZipInputStream</code> used for import
      * @param format
      *            the format of the required import. It can be
     * <code>"bin"</code> for binary or <code>"xml"</code>
      *            for xml.
      * @return ConfigNode representing the root node of the configurable.
      * @throws CftException
      *             if errors occur.
      * @throws IOException
      */
    public static ConfigNode importZip(String configType, ZipInputStream zin, String format) throws IOException, CftException{
        assertImpl();
        return impl.importZipImpl(configType, zin, format);
                                                                                                                }

    /**
      * Gets the <code>ObjectFactory</code> provided by the installed
      * implementation.
      * 
     * 
      * @return ObjectFactory
      */
    public static ObjectFactory getObjectFactory(){
        // ConfigUtils calls this directly in its print and parse helpers, so those helpers also
        // fail when no implementation is installed.
        assertImpl();
        return impl.getObjectFactoryImpl();
    }
}
