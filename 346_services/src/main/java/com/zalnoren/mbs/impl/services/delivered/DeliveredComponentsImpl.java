package com.zalnoren.mbs.impl.services.delivered;

import com.zalnoren.mbs.impl.services.deploymentadmin.DeploymentActivator;
import com.zalnoren.mbs.impl.services.deploymentadmin.PrivilegedRunnerEx;
import com.zalnoren.mbs.services.deploymentadmin.DeliveredComponent;
import com.zalnoren.mbs.services.deploymentadmin.DeliveredComponentsService;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.deploymentadmin.DeploymentException;

/**
 * Contains the implementation of the <code>DeliveredComponentsService</code>.
 * It provides methods for reading and removing delivered components located in
 * the directory "delivered". If property "org.osgi.impl.service.deploymentadmin.deliveredarea"
 * is specified, the property's value is used for the name of the delivered components directory.
 * <br/>
 * 
 */
public class DeliveredComponentsImpl implements DeliveredComponentsService, PrivilegedRunnerEx.Dispatcher {
	/**
	 * Contains the property name of the directory where the delivered components are stored.
	 */
	public static String DELIVERED_DIRECTORY_PROPERTY = "org.osgi.impl.service.deploymentadmin.deliveredarea";
	
	/**
	 * Indicates the maximum length of a descriptor file supported
	 */
	public static int MAX_DESCRIPTOR_LENGTH = 10000;
	

	/**
	 * Command codes passed through PrivilegedRunnerEx back into dispatchPrivileged; each value
	 * must match a case there, or the call falls through and returns null.
	 */
	private static final int CMD_GET_DELIVERED_COMPONENT             = 0;
	private static final int CMD_LIST_DELIVERED_COMPONENTS           = 1;
	private static final int CMD_REMOVE_DELIVERED_COMPONENT          = 2; 

    private BundleContext bc = null;
    
    private ServiceRegistration sReg;

    /**
     * Constructor.
     * @param bc BundleContext to be used in this deliveredComponentsService.
     */	
    public DeliveredComponentsImpl(BundleContext bc) {
        this.bc = bc;
    }

    /**
     * Returns a DeliveredComponent object referring to the delivered component with the specified id.
     * Delivered components may have their own naming scheme for ids.
     *
     * @param id The id of the delivered component to be found.
     * @return A <code>DeliveredComponent</code> object referring to the delivered component with the specified id.
     * Returns <code>null</code> if no delivered component with the specified id exists in the delivered component storage.
     */
	public DeliveredComponent getDeliveredComponent(String id) {
		// With a security manager the lookup runs through PrivilegedRunnerEx so the file access is
		// done under this bundle's permissions. Without one it dispatches directly. Runtime
		// exceptions, including the IllegalArgumentException for a null id, propagate; checked
		// ones are only logged and the method returns null.
		if (DeploymentActivator.security) {
			try {
				return (DeliveredComponent)PrivilegedRunnerEx.
						doPrivileged(DeliveredComponentsImpl.this, null, CMD_GET_DELIVERED_COMPONENT, id, null, null, null);
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception ex) {
				if (DeploymentActivator.LOG_DEBUG) DeploymentActivator.debug(ex.getLocalizedMessage(), ex);
			}
		} else {
			try {
				return (DeliveredComponent) dispatchPrivileged(CMD_GET_DELIVERED_COMPONENT, id, null, null, null);
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception ex) {
				if (DeploymentActivator.LOG_DEBUG) DeploymentActivator.debug(ex.getLocalizedMessage(), ex);
			}
		}
		
		return null;
	}

	/**
	 * Returns a DeliveredComponent object referring to the delivered component with the specified id.
	 * The id is compared ignoring case.
	 *
	 * @param id The id of the delivered component to be found.
	 * @return A <code>DeliveredComponent</code> object referring to the delivered component with the specified id.
	 * Returns <code>null</code> if no delivered component with the specified id exists in the delivered component storage.
	 */
	public DeliveredComponent getDeliveredComponent0(String id) {
	    // A null id is rejected here rather than passed into equalsIgnoreCase, where it would
	    // simply never match.
	    if (id == null) {
	        throw new IllegalArgumentException("Delivered Component id must not be null!");
	    }
		
		// Extract all the files and their corresponding delivered components from
		// the path. This is done with a call to a method specific for reading
		// the delivered components from a path.
		String path = getPathToDelivered();
		// The directory is read again on every call, so there is no cache to keep in step with
		// files added or deleted on disk.
		DeliveredComponent[] deliveredComp = readDeliveredComponents(path);
				
		for (int i = 0; i < deliveredComp.length; i++) {
			// Ids of delivered components are absolute file paths, so two files differing only in
			// letter case cannot both be found; the first one listed wins.
			if ( deliveredComp[i].getId().equalsIgnoreCase(id) ) {
				return deliveredComp[i];
			}
		}

		return null;
	}

	/**
	 * Returns a DeliveredComponent object for each delivered component file in the directory "delivered".
	 * Each file (individual or within a jar file) can contain elements referring to different delivered components.
	 * 
	 * @return An array of <code>DeliveredComponent</code> objects referring to the set of delivered components that are
	 * in the "delivered" directory. Also returns an empty array if the delivered area is empty
	 * - contains no files or only unrecognized ones.
	 */
	public DeliveredComponent[] listDeliveredComponents() {
		// A checked exception inside the dispatch is only logged, so this method can return null
		// even though listDeliveredComponents0 itself never does.
		if (DeploymentActivator.security) {
			try {
				return (DeliveredComponent[]) PrivilegedRunnerEx.doPrivileged(DeliveredComponentsImpl.this, null, 
						CMD_LIST_DELIVERED_COMPONENTS, null, null, null, null);
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception ex) {
				if (DeploymentActivator.LOG_DEBUG) DeploymentActivator.debug(ex.getLocalizedMessage(), ex);
			}
		} else {
			try {
				return (DeliveredComponent[]) dispatchPrivileged(CMD_LIST_DELIVERED_COMPONENTS, null, null, null, null);
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception ex) {
				if (DeploymentActivator.LOG_DEBUG) DeploymentActivator.debug(ex.getLocalizedMessage(), ex);
			}
		}
		
		return null;
	}

	/**
	 * Returns a DeliveredComponent object for each delivered component file in the directory "delivered".
	 * Each file (individual or within a jar file) can contain elements referring to different delivered components.
	 * 
	 * @return An array of <code>DeliveredComponent</code> objects referring to the set of delivered components that are
	 * in the "delivered" directory. Also returns an empty array if the delivered area is empty
	 * - contains no files or only unrecognized ones.
	 */
	public DeliveredComponent[] listDeliveredComponents0() {
		// Extract all the files and their corresponding delivered components from
		// the path. This is done with a call to a method specific for reading
		// the delivered components from a path.
		String path = getPathToDelivered();
		DeliveredComponent[] deliveredComp = readDeliveredComponents(path);

		// No files in the delivered directory or the delivered directory is empty.
		if ( deliveredComp == null )
			return new DeliveredComponent[0];

		return deliveredComp;
	}

	 /**
	  * Removes a delivered component from the storage.
	  * 
	  * @param delivereComponentId The id of the delivered component to be removed from the storage.
	  * @throws DeploymentException @see removeDeliveredComponent(...) method in <code>DeliveredComponentsService</code>.
	  */
	public void removeDeliveredComponent(String delivereComponentId) throws DeploymentException {
		// DeploymentException is rethrown as is so callers see the real failure code. Any other
		// checked exception is only logged, and the removal then looks successful to the caller.
		if (DeploymentActivator.security) {
			try {
				 PrivilegedRunnerEx.doPrivileged(DeliveredComponentsImpl.this, null, 
						CMD_REMOVE_DELIVERED_COMPONENT, delivereComponentId, null, null, null);
			} catch (DeploymentException de) {
				throw de;
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception ex) {
				if (DeploymentActivator.LOG_DEBUG) DeploymentActivator.debug(ex.getLocalizedMessage(), ex);
			}
		} else {
			try {
				dispatchPrivileged(CMD_REMOVE_DELIVERED_COMPONENT, delivereComponentId, null, null, null);
			} catch (DeploymentException de) {
				throw de;
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception ex) {
				if (DeploymentActivator.LOG_DEBUG) DeploymentActivator.debug(ex.getLocalizedMessage(), ex);
			}
		}
	}

	/**
	 * Removes a delivered component from the storage.
	 * 
	 * @param delivereComponentId The id of the delivered component to be removed from the storage.
	 * @throws DeploymentException @see removeDeliveredComponent(...) method in <code>DeliveredComponentsService</code>.
	 */
	public void removeDeliveredComponent0(String delivereComponentId) throws DeploymentException {
		// Resolve the file.
		File fileToDelete = new File(delivereComponentId);
		
		// The id is taken as a file path. Only a file whose parent resolves inside the delivered
		// area may be deleted, which keeps ids such as "../x" from reaching files elsewhere.
		boolean inDeliveredArea;
		try {
			inDeliveredArea = isInDeliveredArea(fileToDelete);
		} catch (IOException e) {
			throw new DeploymentException(DeploymentException.CODE_OTHER_ERROR, NLS.fmt("Cannot delete delivered component: {0}", delivereComponentId), e);
		}
		
		// Both a path outside the area and a failed delete, for example of a missing file, report
		// the same error.
		if (!inDeliveredArea || !fileToDelete.delete()) {
			throw new DeploymentException(DeploymentException.CODE_OTHER_ERROR, NLS.fmt("Cannot delete delivered component: {0}", delivereComponentId));
		}
	}

	/**
	 * Checks whether the given file is located within the delivered components directory.
	 * 
	 * @param file The file to check
	 * @return <code>true</code> if the file lies within the delivered components directory
	 * @throws IOException if a path cannot be resolved
	 */
	private boolean isInDeliveredArea(File file) throws IOException {
		String name = file.getName();
		File parent = file.getAbsoluteFile().getParentFile();
		// An empty name, "." or ".." would make the parent check meaningless, so such paths are
		// refused outright.
		if (parent == null || name.length() == 0 || ".".equals(name) || "..".equals(name)) {
			return false;
		}
		// Canonical paths resolve symbolic links and ".." segments before the comparison.
		String basePath = new File(getPathToDelivered()).getCanonicalPath();
		String parentPath = parent.getCanonicalPath();
		// The trailing separator stops a sibling directory such as "delivered2" from matching the
		// prefix "delivered".
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return parentPath.equals(basePath) || parentPath.startsWith(basePrefix);
	}

	/**
	 * 
	 * @return Reference to the directory in which delivered components are supposed to be located
	 */
	private String getPathToDelivered() {
		// The property is read from the activator's static context, not this object's bc, so it
		// fails if the activator has already stopped and cleared it.
		String path = DeploymentActivator.bc.getProperty(DELIVERED_DIRECTORY_PROPERTY);
		if (path == null) {
			// With the property unset, the default resolves against the process working directory,
			// e.g. "./delivered".
			path = "." + File.separatorChar + "delivered";
		}

		return path;
	} // End of method getPathToDelivered().

	/**
	 * Reads the contents of a file and returns them as a string
	 * 
	 * @param file The file whose contents need to be read
	 * @return The contents of the file as a string, or <code>null</code> if reading fails
	 * @throws DeploymentException
	 */
	private String readDDFile(File file) throws DeploymentException {
		// The size is taken once before reading. A file that shrinks meanwhile leaves zero bytes
		// at the end of the buffer; growth past this size is not read.
		int length = (int) file.length();
		byte[] arr = new byte[length];
		FileInputStream fios = null;

        try {
            fios = new FileInputStream(file);
            int offset = 0;
            // read may return fewer bytes than asked, so it loops until the buffer is full or end
            // of stream is reached.
            while (offset < length) {
                int numRead = fios.read(arr, offset, length - offset);
                if (numRead < 0) {
                    break;
                }
                offset += numRead;
            }
            // The bytes are decoded with the platform default charset.
            return new String(arr);
        } catch (Exception e) {
            if (DeploymentActivator.LOG_DEBUG) DeploymentActivator.debug("Error reading descriptor file!", e);
        } finally {
            try {
                // If opening the stream failed, fios is still null here; the resulting exception
                // is caught and only logged.
                fios.close();
            } catch (Exception ex) {
                if (DeploymentActivator.LOG_DEBUG) DeploymentActivator.debug("Error closing stream",ex);
            }
        }

        return null;
	} // End of method readDDFile().

	/**
	 * Method for reading the delivered components from a path.
	 * 
	 * @param path to the delivered components
	 * @return the delivered components or an empty array if there are no such
	 */
	public DeliveredComponent[] readDeliveredComponents(String path) {
		// list() returns null when the path does not exist or is not a directory; both cases give
		// an empty array.
		String[] fileNames = new File(path).list();
		if ((fileNames == null) || (fileNames.length == 0)) {
			return new DeliveredComponent[0];
		}

		File[] files = new File[fileNames.length];
		for (int i = 0; i < files.length; i++) {
			files[i] = new File(path, fileNames[i]);
		}
		
		Vector jarFilesV = new Vector(); // this vector will contain files whose 
		// full file name ends with "jar" or "dp"
		
		Vector ddFilesV = new Vector(); // this vector will contain files whose 
		// full file name ends with "jad", "xml" or "dd"
		
		Vector dComponents = new Vector(); // contains the DeliveredComponent 
		// objects that will be finally returned
		
		DeliveredComponent tmpDComp = null; // a temporary object
		
		int currentIndex; // the index of the final "."
		String currentFileName;
		String currentFileExtension;
		String jarFileAbsolutePath;
		String ddFileAbsolutePath;
		
		// This branch cannot be reached because the empty case has already returned above.
		if (files.length == 0) {
			
			if (DeploymentActivator.LOG_DEBUG) DeploymentActivator.debug(NLS.fmt("No files in directory {0}", path), null);
			
			return null;
		} // if no files in the dir or it is empty
		
		// all files from the directory should be processed according to their 
		// mime-type as defined by the corresponding extension:
		for (int i = 0; i < files.length; i++) {
			
			// ignore subdirectories
			if (!files[i].isFile()) {
				continue;
			}
			
			currentFileName = files[i].getName();
			currentIndex = currentFileName.lastIndexOf('.');
			
			// Names without a dot, or ending with one such as "a.", have no usable extension and
			// are skipped.
			if ( (currentIndex == -1) || (currentIndex == (currentFileName.length() - 1)) ) {
				// the file has no extension -> go to the next one
				continue;
			}
			
			// extract the current extension:
			currentFileExtension = currentFileName.substring(currentIndex + 1).toLowerCase();
			
			// Extensions are lower-cased first, so "X.JAR" counts as a jar. Files with any other
			// extension are ignored.
			if ("dp".equals(currentFileExtension)) {
				jarFilesV.add(files[i]);
			} else if ("jar".equals(currentFileExtension)) {
				jarFilesV.add(files[i]);
			} else if ("dd".equals(currentFileExtension)) {
				ddFilesV.add(files[i]);
			} else if ("xml".equals(currentFileExtension)) {
				ddFilesV.add(files[i]);
			} else if ("jad".equals(currentFileExtension)) {
				ddFilesV.add(files[i]);
			}
		} // scanning the files
		
		
		// go through all the jar files and create delivered components for them:
		for (int i = 0; i < jarFilesV.size(); i++) {
			
			// Archives get no descriptor text; their absolute path serves as both id and location.
			jarFileAbsolutePath = ((File)jarFilesV.get(i)).getAbsolutePath();

			tmpDComp = new DeliveredComponent(null, jarFileAbsolutePath, jarFileAbsolutePath);
			
			dComponents.add(tmpDComp);
		} // for i (all jar files)

		// go through all the descriptor files and create delivered components for them:
		for (int i = 0; i < ddFilesV.size(); i++) {
			
			File ddFile = (File)ddFilesV.get(i);
			
			try {
				// An unreadable descriptor is skipped silently. An exception from the
				// DeliveredComponent constructor is logged at error level, and the remaining files
				// are still processed.
				String dDescriptor = readDDFile(ddFile);
				if (dDescriptor == null)
					continue;
				ddFileAbsolutePath = ddFile.getAbsolutePath();
				// create delivered component for the current descriptor file:
				tmpDComp = new DeliveredComponent(dDescriptor, ddFileAbsolutePath, ddFileAbsolutePath);
				
				dComponents.add(tmpDComp);
			} catch (Exception ex) {
				DeploymentActivator.error("Cannot recognize descriptor", ex);				
			}
			
		} // for i (all DD files)
		
		// now construct and return the DeliveredComponent[] array of all delivered
		// components found in the directory:
		DeliveredComponent[] deliveredComp =  new DeliveredComponent[dComponents.size()];
		dComponents.toArray(deliveredComp);
		return deliveredComp;
	} // End of method readDeliveredComponents().

	
	/**
	 * Opens the delivered components implementation and registers the delivered components service
	 */
	public void open() {
		// The service is registered under this object's own bc, and close() undoes it.
		sReg = bc.registerService(DeliveredComponentsService.class.getName(), this, null);
	}
	
	/**
	 * Closes the delivered components implementation and unregisters the delivered components service
	 */
	public void close() {
		if (sReg != null) {
			sReg.unregister();
			sReg = null;
		}
	}

	/**
	 * The single entry point for every command, whether called through PrivilegedRunnerEx or
	 * directly. Unknown codes return null.
	 */
	public Object dispatchPrivileged(int type, Object first, Object second,
			Object third, Object fourth) throws Exception {
		switch (type) {
		case CMD_GET_DELIVERED_COMPONENT:
			return getDeliveredComponent0((String) first);
		case CMD_LIST_DELIVERED_COMPONENTS:
			return listDeliveredComponents0();
		case CMD_REMOVE_DELIVERED_COMPONENT:
			removeDeliveredComponent0((String) first);
			return null;
		}
		return null;
	}	
}
