/*
 * Implements the configuration tree's import and export hooks by handing binary data to BinUtils
 * and XML to XMLUtils, and packs one configuration tree into, or reads it back from, a zip entry.
 * On export, the root node's name picks the entry path and the format string picks the writer. I/O
 * failures on export become an error status rather than being thrown. On import, the caller's zip
 * stream, already positioned at an entry, is read as binary or XML. It also lazily supplies the
 * shared object factory.
 */
package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.mbs.services.configtree.CftError;
import com.zalnoren.mbs.services.configtree.CftException;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ImportExportUtil;
import com.zalnoren.mbs.services.configtree.ObjectFactory;
import com.zalnoren.mbs.services.configtree.Status;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.LoggerFactory;

public class ImportExportUtilImpl extends ImportExportUtil {
	/**
	 * Shared by every instance and created on the first getObjectFactoryImpl call.
	 */
	private static ObjectFactory objectFactory;
	private static org.slf4j.Logger logger = LoggerFactory.getLogger(ImportExportUtil.class);

	protected void exportBinaryImpl( String configurableType, ConfigNode configNode, DataOutput dout ) throws java.io.IOException {
		BinUtils.writeBin( configurableType, configNode, dout );
	}

	protected ConfigNode importBinaryImpl( DataInput din ) throws IOException {
		return BinUtils.readBin( din );
	}

	protected void exportXMLImpl( String configurableType, ConfigNode configNode, OutputStream out ) throws IOException, CftException {
		XMLUtils.toXML( configNode, out, configurableType );
	}

	protected ConfigNode importXMLImpl( String configurableType, InputStream io ) throws IOException, CftException {
		return XMLUtils.parseXML( io, configurableType );
	}

	public void writeBin( String configurableType, ConfigNode cn, DataOutput dout ) throws java.io.IOException {
		BinUtils.writeBin( configurableType, cn, dout );
	}

	public ConfigNode readBin( DataInput din ) throws IOException {
		return BinUtils.readBin( din );
	}


	public ConfigNode parseXML( InputStream io, String configurableType ) throws IOException, CftException {
		return XMLUtils.parseXML( io, configurableType );
	}

	public void toXML( ConfigNode root, OutputStream out, String configurableType ) throws IOException, CftException {
		XMLUtils.toXML( root, out, configurableType );
	}

	protected Status exportZipImpl( ConfigNode rootConfigNode, ZipOutputStream zos, String format ) throws CftException {
		Status status = null;
		String configType = rootConfigNode.getName(); 
		
		// The entry path is configuration/<root name>.<ext>; for example, a root named network
		// with format BIN becomes configuration/network.bin.
		String exportFile = new StringBuffer().append( "configuration" ).append("/")
				.append(configType).toString(); 

		if ("bin".equalsIgnoreCase( format )) {
			exportFile = exportFile + '.' + "bin";
		} else {
			exportFile = exportFile + '.' + "xml";
		}

		try {
			if ("bin".equalsIgnoreCase( format )) {
				// BIN
				zos.putNextEntry( new ZipEntry( exportFile ) ); //$NON-NLS-1$
				// The DataOutputStream is only flushed, never closed, because closing the wrapper
				// would also close zos and end the whole archive.
				ImportExportUtil.exportBinary( configType, rootConfigNode, new DataOutputStream( zos ) );
				zos.flush();

			} else if ("xml".equalsIgnoreCase( format )) {
				// XML
				zos.putNextEntry( new ZipEntry( exportFile ) ); //$NON-NLS-1$
				ImportExportUtil.exportXML( configType, rootConfigNode, zos);
				zos.flush();

			} else {
				// No entry has been opened at this point; the finally block still runs closeEntry,
				// and then this exception leaves the method without a status.
				throw new CftException( configType, null,
						"Unsupported format data: " + format + ". It can be: " + "bin" + " or " + "xml", null, null );  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$;
			}
		} catch(IOException e) {
			// Export failures are reported through the returned status, with code 0 and error 109,
			// not thrown to the caller.
			String msg = "Failed to export configurable [" + configType + "]. Reason: " + e.getMessage(); //$NON-NLS-1$ //$NON-NLS-2$
			logger.error(msg, e);
			CftError err = new CftError( msg, 109 );
			status = Status.createStatus( 0, configType );
			status.addError( err );
		} finally {
			// Closing the entry runs on every path; if it fails after an export error, the new
			// status replaces the earlier one, so only the close error is reported.
			try {
				zos.closeEntry();
			} catch (IOException e) {
				String msg = "The zip entry can not be closed"; //$NON-NLS-1$
				logger.error(msg, e);
				CftError err = new CftError( msg, 109 );
				status = Status.createStatus( 0, configType );
				status.addError( err );
			}
		}

		// Reaching here with no status means both the write and the close succeeded, which is
		// reported with code 1.
		if (status == null) {
			status = Status.createStatus( 1, configType );
		}

		return status;
	}

	/**
	 * Reads only the entry that zin currently points at, so the caller must have called
	 * getNextEntry first; the entry name is not checked, and configType is passed only to the XML
	 * reader.
	 */
	protected ConfigNode importZipImpl( String configType, ZipInputStream zin, String format ) throws IOException, CftException {
		ConfigNode configNode = null;
		
		// As on export, this comparison is case-insensitive. Every format other than "bin"
		// is read as XML.
		if ("bin".equalsIgnoreCase( format )) {
			InputStream in = new BufferedInputStream(zin);		
			configNode = ImportExportUtil.importBinary( new DataInputStream(
					  new BufferedInputStream(in)) );
		} else {
			InputStream in = new BufferedInputStream(zin);
			configNode = ImportExportUtil.importXML( new BufferedInputStream(in), configType );
		}
		return configNode;
	}
	
	/**
	 * Creates a CommonObjectFactory on the first call and returns that same instance afterwards.
	 */
	protected ObjectFactory getObjectFactoryImpl(){
		if(objectFactory == null){
			objectFactory = new CommonObjectFactory();
		}
		return objectFactory;
	}
}
