/*
 * Backs up resource files into a zip archive and restores them from one. backup walks every
 * registered ResourceItem service that lacks the NotBackupable tag, resolves its file through
 * ResourceAdminUtils and the StorageService, and writes it recursively into one ZipOutputStream. A
 * shared list of entry names keeps any name from being written twice. restore accepts only data
 * version 1.0, clears the filesystem storage, then extracts the entries whose canonical path lies
 * under the filesystem resource folder. activate must run first; with no bundleContext no services
 * are found and the archive has no entries.
 */
package com.hg.osgi.fwk.management.resources.backup.service;

import com.hg.osgi.fwk.management.resources.enums.StorageType;
import com.hg.osgi.fwk.management.resources.services.ResourceItem;
import com.hg.osgi.fwk.management.resources.services.StorageService;
import com.hg.osgi.fwk.management.resources.utils.ResourceAdminUtils;
import com.zalnoren.mbs.services.backup.BackupProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backup / restore the resource files
 */
@Component(service = BackupProvider.class)
public class ResourcesBackupProvider implements BackupProvider {
	/**
	 * Version returned by getDataVersion and the only one restore accepts; any other version
	 * returns false before anything is cleared.
	 */
	public static final String DATA_VERSION_TEXT = "1.0";

	private static final String LOGGER_HEADER = "[Resources BackupProvider] ";

	/**
	 * A ResourceItem whose getTags() contains this value is left out of the backup.
	 */
	public static final String NO_BACKUP_TAG = "NotBackupable";
	
	@Reference
	StorageService storageService;
	
	/**
	 * Set in activate; while it is null, backupResources writes an archive with no entries.
	 */
	private BundleContext bundleContext;  
    
	/** The logger */
	private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Activate
    protected void activate(final ComponentContext cc) {
    	this.bundleContext = cc.getBundleContext();
    }
    
	@Override
	public void backup(OutputStream out) throws Exception {
		this.backupResources(out);
	}

	@Override
	public boolean restore(InputStream in, String dataVersion) throws Exception {
		logger.info("ResourcesBackupProvider.restore (check version {})", dataVersion);
		// The version is checked first because restoreResources erases the existing resources
		// before reading the archive.
		if(ResourcesBackupProvider.DATA_VERSION_TEXT.equals(dataVersion)) {
			return restoreResources(in);
		}
		return false;
	}

	@Override
	public String getDataVersion() {
		return ResourcesBackupProvider.DATA_VERSION_TEXT;
	}

	/**
	 * Backup the files of the registered {@link ResourceItem} services into a zip archive
	 * 
	 * @param out the stream the zip archive is written to
	 * @throws Exception
	 */
	private void backupResources(final OutputStream out) throws Exception {
		logger.info("ResourcesBackupProvider.backupResources ({})", out);
		// Shared across all resources and recursion levels, so when two resources map to the same
		// entry name only the first is written.
		List<String> zipEntryExisting = new ArrayList<>();
		final Collection<ServiceReference<ResourceItem>> serviceReferences = bundleContext != null ? 
			bundleContext.getServiceReferences(ResourceItem.class, null) : null;

		// Closing the ZipOutputStream finishes the archive and also closes the caller's out
		// stream.
		try (ZipOutputStream zout  = new ZipOutputStream(out)) { // try with resources implementation to auto-close streams...
			if(serviceReferences != null && !serviceReferences.isEmpty()) {

				for(final ServiceReference<ResourceItem> serviceRef : serviceReferences) {
					final ResourceItem resourceItem = bundleContext.getService(serviceRef);

					if(resourceItem != null && !resourceItem.getTags().contains(NO_BACKUP_TAG)) {
						logger.info("Backuping resource {}", resourceItem.getFileName());
						// A non-empty path becomes the entry name instead of the file's own name,
						// which gives the archive its folder layout.
						String parentDirectory = resourceItem.getPath();
						File resourceToBackup = ResourceAdminUtils.getResourceFile (resourceItem.getUID(), bundleContext, storageService);
						logger.info("Associated File exists ? {}", resourceToBackup != null && resourceToBackup.exists());

						addDirToZipArchive(zout, zipEntryExisting, resourceToBackup, parentDirectory);
					}
				}
			}
		}
	}

	/**
	 * Recurses into directories without writing entries for them; a directory with path "img" that
	 * holds a.png produces the single entry "img/a.png".
	 */
	private void addDirToZipArchive(ZipOutputStream zos, List<String> zipEntryExisting, File fileToZip,  String parentDirectoryName) throws Exception {
		logger.info("ResourcesBackupProvider.addDirToZipArchive ({})", zos, fileToZip, parentDirectoryName);
		if (fileToZip != null && fileToZip.exists()) {
			String zipEntryName = fileToZip.getName();
		
			// Folder structure
			if(parentDirectoryName != null && !parentDirectoryName.isEmpty())
				zipEntryName = parentDirectoryName;
			
			if (fileToZip.isDirectory() ) {
				logger.info(LOGGER_HEADER + "+" + zipEntryName);
				for (File file : fileToZip.listFiles()) {
					addDirToZipArchive(zos, zipEntryExisting, file, zipEntryName + "/" + file.getName());
				}
			} else {
				// A duplicate name is skipped silently, so its file is not archived.
				if(!zipEntryExisting.contains(zipEntryName)) {
					logger.info(LOGGER_HEADER + "   " + zipEntryName);
					byte[] buffer = new byte[2048];
					try (FileInputStream fis = new FileInputStream(fileToZip)) { // try with resources implementation to auto-close streams...
						zos.putNextEntry(new ZipEntry(zipEntryName));
						// The name is recorded only after the FileInputStream opened and
						// putNextEntry succeeded.
						zipEntryExisting.add(zipEntryName);
						int length;
						while ((length = fis.read(buffer)) > 0) {
							zos.write(buffer, 0, length);
						}
						zos.closeEntry();
					}
				}
			}
		}
	}
	
	private boolean restoreResources(final InputStream in) {
		logger.info("ResourcesBackupProvider.restoreResources ({})", in);
		// Before zip extraction erase previous resources
		logger.info("ResourcesBackupProvider.restoreResources, clear FILESYSTEM storage provider.");
		// The clear runs before the archive is read, so an IOException during extraction leaves
		// only the entries extracted before it.
		storageService.clearResources(StorageType.FILESYSTEM);
	
		try {
			// Entries are written only inside the resources folder
			String folder = storageService.getResourceFolder(StorageType.FILESYSTEM);
			// The trailing separator keeps a sibling folder such as "resources2" from passing the
			// prefix test for "resources".
			String root = folder != null ? new File(folder).getCanonicalPath() + File.separator : null;
			ZipEntry zipEntry;
			ZipInputStream zin = new ZipInputStream(in);
			while ((zipEntry = zin.getNextEntry()) != null) {
				
				String name = zipEntry.getName();
				long size = zipEntry.getSize();
				long compressedSize = zipEntry.getCompressedSize();
	            logger.info(LOGGER_HEADER + "name: %-20s | size: %6d | compressed size: %6d\n",name, size, compressedSize);
	
	            // The entry name is resolved relative to the process working directory; if its
	            // canonical path is outside root, or there is no folder, the entry is skipped.
	            File file = new File(name);
	            if (root == null || !file.getCanonicalPath().startsWith(root)) {
	                continue;
	            }
	            // Names ending in "/" are directory entries and only create folders.
	            if (name.endsWith("/")) {
	                mkDire(file);
	                continue;
	            }

	            createParent(file);
	            extractFile(file, zin);
			}
			return true;
		} catch (IOException e) {
			 logger.error(LOGGER_HEADER + "Exception raised during resource unzip!", e);
		}
		return false;
	}

	/**
	 * The boolean from mkdirs is ignored, so an existing directory causes no error.
	 */
	void mkDire(File file) {
		file.mkdirs();
	}

	/**
	 * Copies the current entry until read returns -1 at the end of the entry; IOExceptions are
	 * only logged, so restoreResources still returns true.
	 */
	private void extractFile(File file, ZipInputStream zin) {
		logger.info("ResourcesBackupProvider.extractFile ({})", file, zin);
		try(FileOutputStream fos = createFileOutputStream(file);){

            byte[] bytes = new byte[2048];
            int length;
            while ((length = zin.read(bytes)) >= 0) {
                fos.write(bytes, 0, length);
            }

        } catch (IOException e) {
        	 logger.error(LOGGER_HEADER + "Exception raised during resource unzip!", e);
        }
	}
	
	/**
	 * Overwrites any existing file at this path.
	 */
	FileOutputStream createFileOutputStream(File file) throws FileNotFoundException {
		return new FileOutputStream(file);
	}

    /**
     * Creates the missing parent folders so that extractFile can open the output file.
     */
    private void createParent(File file) {
		logger.info("ResourcesBackupProvider.createParent ({})", file);
		File parent = file.getParentFile();
        if (parent != null) {
        	mkDire(parent);
        }
    }


}
