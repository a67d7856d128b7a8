package com.zalnoren.util.dmt;

import org.osgi.service.dmt.DmtException;
import org.osgi.service.dmt.spi.ReadWriteDataSession;

/**
 * Abstract implementation of {@link ReadWriteDataSession ReadWriteDataSession} interface.
 * <p>
 * The implementations of each method means:<br>
 * If the DataExchange The Properties or the operations, specified as
 * NOT supported in getFlags() must throw a DmtException with the code FEATURE_NOT_SUPPORTED.<br>
 * All <code>setNode&lt;Property&gt;()</code> method must not be executed by DMT Admin 
 * when the Transaction phase is called.<br>  
 */
public abstract class AbstractWriteSession extends AbstractReadSession implements ReadWriteDataSession {
	
	/**
	 * Implementation of this method just throws 
	 * {@link DmtException#FEATURE_NOT_SUPPORTED FEATURE_NOT_SUPPORTED} DmtException.
	 * <p> 
	 * @throws DmtException with code {@link DmtException#FEATURE_NOT_SUPPORTED}
	 */
	public void copy(String[] nodePath, String[] newNodePath, boolean recursive) throws DmtException {
		// The exception carries the source path, not newNodePath, so callers see which node the
		// copy was attempted on.
		throw new DmtException(nodePath, DmtException.FEATURE_NOT_SUPPORTED, UNSUPPORTED_REASON, null);
	}

	/**
	 * Implementation of this method just throws FEATURE_NOT_SUPPORTED DmtException.
	 * <p> 
	 * @throws DmtException with code {@link DmtException#FEATURE_NOT_SUPPORTED}
	 */
	public void renameNode(String[] nodePath, String newName) throws DmtException {
		// Renaming is unsupported by default; the exception names the node path, not newName.
		throw new DmtException(nodePath, DmtException.FEATURE_NOT_SUPPORTED, UNSUPPORTED_REASON, null);
	}

	/**
	 * Implementation of this method just throws 
	 * {@link DmtException#FEATURE_NOT_SUPPORTED FEATURE_NOT_SUPPORTED} DmtException.
	 * The {@link DataPlugin DataPlugin} that uses the title should override this implementation.
     *
	 * @throws DmtException with code {@link DmtException#FEATURE_NOT_SUPPORTED}
	 */  
	public void setNodeTitle(String[] nodePath, String title) throws DmtException {
		// Plug-ins that override getNodeTitle to return titles are expected to override this
		// setter too.
		throw new DmtException(nodePath, DmtException.FEATURE_NOT_SUPPORTED, UNSUPPORTED_REASON, null);
	}

	/**
	 * Implementation of this method just throws 
	 * {@link DmtException#FEATURE_NOT_SUPPORTED FEATURE_NOT_SUPPORTED} DmtException.
	 * The {@link DataPlugin DataPlugin} that uses the type should override this implementation.
     *
	 * @throws DmtException with code {@link DmtException#FEATURE_NOT_SUPPORTED}
	 */  
	public void setNodeType(String[] nodePath, String type) throws DmtException {
		// Plug-ins that keep their own MIME types override this; getNodeType alone still reports
		// "text/plain" for leaves.
		throw new DmtException(nodePath, DmtException.FEATURE_NOT_SUPPORTED, UNSUPPORTED_REASON, null);
	}

}
