package com.zalnoren.util.dmt;

import java.util.Date;

import org.osgi.service.dmt.DmtData;
import org.osgi.service.dmt.DmtException;
import org.osgi.service.dmt.spi.ReadableDataSession;

/**
 * Abstract implementation of {@link ReadableDataSession} interface.
 * <p>
 * The implementations of each method means:<br>
 * If the DataExchange The Properties or the operations, specified as
 * NOT supported in getFlags() must throw a DmtException with the code FEATURE_NOT_SUPPORTED.<br>
 * All <code>setNode&lt;Property&gt;()</code> method must not be executed by DMT Admin 
 * when the Transaction phase is called.<br>  
  */
public abstract class AbstractReadSession implements ReadableDataSession {
	/**
	 * Used for the exception code when Methods or properties are not supported.
	 */  
	final static String UNSUPPORTED_REASON = "The property or the operation is not supported by this plug-in"; //$NON-NLS-1$

	/**
	 * Implementation of this method must not throw Exceptions.
	 * <p>
	 * If the implementation needs to validate the corresponding node its validation should be done in commit().
	 */  
	public void nodeChanged(String[] nodePath) throws DmtException {
	}

	/**
	 * Size is taken from the node value, so subclasses only have to implement getNodeValue.
	 */
	public int getNodeSize(String[] nodePath) throws DmtException {
	    DmtData data = getNodeValue(nodePath);
        // A missing value is reported as DATA_STORE_FAILURE rather than as a size of zero.
        if (data == null) {
            throw new DmtException(nodePath, DmtException.DATA_STORE_FAILURE, "Null data", null); //$NON-NLS-1$
        }
		return data.getSize();
	}

	/**
	 * Implementation of this method just throws 
	 * {@link DmtException#FEATURE_NOT_SUPPORTED FEATURE_NOT_SUPPORTED} DmtException.
	 * The {@link DataPlugin DataPlugin} that uses the timestamp should override this implementation.
	 * <p>
     * @throws DmtException with code {@link DmtException#FEATURE_NOT_SUPPORTED}
	 */  
	public Date getNodeTimestamp(String[] nodePath) throws DmtException {
		// Subclasses that keep timestamps override this; every other plug-in reports
		// FEATURE_NOT_SUPPORTED for the requested path.
		throw new DmtException(nodePath, DmtException.FEATURE_NOT_SUPPORTED, UNSUPPORTED_REASON, null);
	}
	
	/**
	 * Implementation of this method just throws FEATURE_NOT_SUPPORTED DmtException.
	 * The {@link DataPlugin DataPlugin} that uses the title should override this implementation.
     *
	 * @throws DmtException with code {@link DmtException#FEATURE_NOT_SUPPORTED}
	 */  
	public String getNodeTitle(String[] nodePath) throws DmtException {
		// Titles are optional, so the default reports FEATURE_NOT_SUPPORTED instead of returning
		// null.
		throw new DmtException(nodePath, DmtException.FEATURE_NOT_SUPPORTED, UNSUPPORTED_REASON, null);
	}

	/**
	 * The default implementation of the method.<br>
	 * Returns the constant "text/plain", if the node is leaf, or <code>null</code> otherwise.
	 */  
	public String getNodeType(String[] nodePath) throws DmtException {
		// Every leaf gets "text/plain" and interior nodes get null, whatever the value format is.
		return isLeafNode(nodePath) ? "text/plain" : null; //$NON-NLS-1$
	}

	/**
	 * Implementation of this method just throws 
	 * {@link DmtException#FEATURE_NOT_SUPPORTED FEATURE_NOT_SUPPORTED} DmtException.
	 * <p>
     * @throws DmtException with code {@link DmtException#FEATURE_NOT_SUPPORTED}
	 */  
	public int getNodeVersion(String[] nodePath) throws DmtException {
		// Versions are optional; plug-ins that keep them override this method.
		throw new DmtException(nodePath, DmtException.FEATURE_NOT_SUPPORTED, UNSUPPORTED_REASON, null);
	}

}
