/*
 * Stores incoming streams as files under a configurable root folder, and resolves or deletes them
 * by path. Activation and later configuration changes both go through applyConfig, which sets the
 * shared rootPath. storeResource builds a path from rootPath, the resource type's folder, a random
 * five-character prefix and the file name, checks that the path stays inside the type folder,
 * creates missing folders and copies the stream. The returned path string is what getResource and
 * removeResource take later, while clearResources deletes the whole root.
 */
package com.hg.osgi.fwk.management.resources.services.impl;

import com.hg.osgi.fwk.management.resources.config.StorageProviderConfig;
import com.hg.osgi.fwk.management.resources.enums.ResourceType;
import com.hg.osgi.fwk.management.resources.services.ResourceStorageProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = ResourceStorageProvider.class, property = "storageType=FILESYSTEM")
@Designate(ocd = StorageProviderConfig.class)
public class FileSystemStorageProvider implements ResourceStorageProvider {
	
	protected Logger logger = LoggerFactory.getLogger(getClass());

	private String rootPath;

	@Activate
	protected void activate(ComponentContext cc, StorageProviderConfig config) {
		applyConfig(config);
	}

	@Modified
	protected void modified(StorageProviderConfig config) {
		applyConfig(config);
	}

	/**
	 * A null config or a null folder leaves rootPath unchanged, and the log line is written only
	 * when the value actually changes.
	 */
	private void applyConfig(StorageProviderConfig config) {
		if (config != null) {
			String newBackupFolder = config.resourcesFolder();
			if (newBackupFolder != null && !newBackupFolder.equals(rootPath)) {
				rootPath = newBackupFolder;
				logger.info("FileSystemStorageProvider new value for resourcesFolder : {}", rootPath);
			}
		}
	}

	@Override
	public File getResource(String path) {
		logger.info("FileSystemStorage.getResource ({})", path);
		Path mediaPath = Paths.get(path);
		return mediaPath.toFile();
	}

	/**
	 * Does anything only when the path is missing. It creates all missing folders; if that is
	 * refused with a SecurityException, it walks upward through givePhysicalFolder and then tries
	 * to make the path writable, logging a warning when that fails.
	 */
	private void checkAndSetAccess(String path) {
		if (!Files.exists(FileSystems.getDefault().getPath(path))) {
			File folder = new File(path);
			try {
				mkdirs(folder);
			} catch (SecurityException e) {
				logger.info("Impossible to create folder. Now get the physical parent and set access.", e);
				Path p = FileSystems.getDefault().getPath(path);
				givePhysicalFolder(path, p);

				File f = p.toFile();
				if (!f.setWritable(true)) {
					logger.warn("File is not writable!");
				}
			}
		}
	}

	void mkdirs(File folder) {
		logger.info("FileSystemStorage.mkdirs ({})", folder);
		folder.mkdirs();
	}

	/**
	 * Recurses with the parent folder's name for as long as the path does not exist, checked
	 * without following symbolic links.
	 */
	private void givePhysicalFolder(String path, Path pat) {
		if (fileNotExist(pat)) {
			File f = new File(path);
			String newPath = getParentFilename(f);
			givePhysicalFolder(newPath, FileSystems.getDefault().getPath(newPath));
		}
	}

	String getParentFilename(File folder) {
		return folder.getParentFile().getName();
	}

	boolean fileNotExist(Path pat) {
		return Files.notExists(pat, LinkOption.NOFOLLOW_LINKS);
	}

	@Override
	public String storeResource(InputStream file, ResourceType type, String fileName) {
		if (file != null && type != null && fileName != null) {
			logger.info("FileSystemStorage.storeResource ({})", file, type, fileName);

			//get the path to store
			String resourcesFolder = rootPath + File.separator + type.getType();

			//get the access rights
			checkAndSetAccess(rootPath);

			// generate uuid for the path url
			String filePath = resourcesFolder + File.separator + UUID.randomUUID().toString().substring(0, 5) + "--" + fileName;

			if (!isInsideFolder(filePath, resourcesFolder)) {
				logger.error("FileSystemStorage.storeResource: file name {} points outside of the resources folder", fileName);
				return null;
			}

			if (Files.notExists(FileSystems.getDefault().getPath(resourcesFolder), LinkOption.NOFOLLOW_LINKS)) {
				File f = new File(resourcesFolder);
				mkdirs(f);
			}

			try {
				Path path = FileSystems.getDefault().getPath(filePath);
				fileCopy(file, path);
				return filePath;
			} catch (IOException ie) {
				logger.error("Problem encountered while storing a resource : ", ie);
			}
		}

		return null;
	}
	
	/**
	 * Both paths are made absolute and normalized before comparing, so '..' parts are resolved
	 * first. With folder ./resources/img, the name ../../../etc gives img/3f9a1--../../../etc,
	 * which normalizes to resources/etc and is rejected; the name /.. normalizes back to the
	 * folder itself, which is rejected too.
	 */
	private boolean isInsideFolder(String filePath, String folder) {
		Path base = Paths.get(folder).toAbsolutePath().normalize();
		Path target = Paths.get(filePath).toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}

	/**
	 * Overwrites any file already at the path; the stream is read to its end but is not closed
	 * here.
	 */
	void fileCopy(InputStream file, Path path) throws IOException {
		Files.copy(file, path, StandardCopyOption.REPLACE_EXISTING);
	}	

	@Override
	public void removeResource(String arg) throws IOException {
		if (arg != null) {
			logger.info("FileSystemStorage.removeResource ({})", arg);
			Files.deleteIfExists(FileSystems.getDefault().getPath(arg));
		}
	}

	@Override
	public String getResourceFolder() {
		return rootPath;
	}

	@Override
	public void clearResources() {
		try {
			FileUtils.deleteDirectory(new File(rootPath));
		} catch (IOException e) {
			logger.error("FileSystemStorage.clearResources: error while trying to remove resource folder: " + rootPath, e);
		}
	}

}
