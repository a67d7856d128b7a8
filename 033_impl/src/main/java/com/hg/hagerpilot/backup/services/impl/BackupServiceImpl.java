/*
 * Takes system backups, stores each one as a file-backed resource item and restores a chosen item
 * back into the system. Backup and handover points run a backup through backupAdminExt, poll until
 * it ends, copy the resulting file into a configured directory under a timestamped name, and
 * register a ResourceItem tagged with the point's tag and NO_BACKUP_TAG. Every other item with
 * that tag is then removed, so one point per tag is meant to survive. Restores look the item up by
 * UID and stream its file into backupAdmin. A running flag blocks overlapping restores, and
 * framework backup and restore events also update it. One second after activation, a timer scan
 * registers untracked files in both directories and prunes older items.
 */
package com.hg.hagerpilot.backup.services.impl;

import com.google.common.io.Files;
import com.hg.hagerpilot.backup.configuration.BackupServiceConfig;
import com.hg.hagerpilot.backup.descriptors.BackupDescriptor;
import com.hg.hagerpilot.backup.exceptions.BackupServiceException;
import com.hg.hagerpilot.backup.services.BackupService;
import com.hg.hagerpilot.system.application.utils.FIUtils;
import com.hg.hagerpilot.system.application.utils.LdapFilterUtils;
import com.hg.osgi.fwk.management.backup.exceptions.BackupAdminExtException;
import com.hg.osgi.fwk.management.backup.services.BackupAdminExt;
import com.hg.osgi.fwk.management.resources.enums.ResourceType;
import com.hg.osgi.fwk.management.resources.enums.StorageType;
import com.hg.osgi.fwk.management.resources.services.ResourceAdminService;
import com.hg.osgi.fwk.management.resources.services.ResourceItem;
import com.hg.osgi.fwk.utils.events.AbstractEventHandlerProxy;
import com.zalnoren.mbs.services.backup.BackupAdmin;
import com.zalnoren.mbs.services.backup.BackupAdminException;
import com.zalnoren.mbs.services.backup.BackupStatus;
import com.zalnoren.mbs.services.backup.MultiBackupStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = BackupService.class, name = "BackupServiceImpl")
@Designate(ocd = BackupServiceConfig.class)
public class BackupServiceImpl extends AbstractEventHandlerProxy implements BackupService {
	
    /**
     * Shared by every instance of the component; activate only schedules one-shot tasks on it.
     */
    private static final Timer timer = new Timer();
    /**
     * Added to every resource item this class creates, and to any existing tagged item the scan
     * finds that lacks it.
     */
    static final String NO_BACKUP_TAG = "NotBackupable";
    
    /**
     * Non-null only between registerEventHandler and unregisterEventHandler, which is how activate
     * tells that an earlier registration is still live.
     */
    private ServiceRegistration<?> serviceRegistrationForBackupEvents;         
    private BundleContext bundleContext;
    private BackupServiceConfig componentConfig;
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Set under the instance lock by restoreResourceBackup and cleared on every exit from
     * restoreOperation. doHandleEvent also flips it without the lock, so a RESTORE_STARTED event
     * blocks new restores until a finished event arrives.
     */
    private boolean isRestoreRunning = false;
    /**
     * Changed only by doHandleEvent; backup(int) does not read it and asks backupAdminExt whether
     * a backup is running.
     */
    private boolean isBackupRunning = false;
    /**
     * Last thread started by launchRestoreInThread, kept so a later launch can interrupt it if it
     * is still alive.
     */
    private Thread restoreThread;
    
   	private ResourceAdminService resourceAdminService;
    private BackupAdminExt backupAdminExt;
    private BackupAdmin backupAdmin;

    
    	
	/**
	 * Mandatory static references, injected before activate runs; no method here checks
	 * backupAdminExt or backupAdmin for null.
	 */
	@Reference
	protected void setBackupAdminExt(BackupAdminExt backupAdminExt) {
	    this.backupAdminExt = backupAdminExt;
	}
	
	@Reference
	protected void setBackupAdmin(BackupAdmin backupAdmin) { 
			this.backupAdmin = backupAdmin;
	}
	
	@Reference
	protected void setResourceAdminService(ResourceAdminService resourceAdminService) {
	  this.resourceAdminService = resourceAdminService;
	}

	
    /**
     * Stores the context and config that every later operation reads, makes sure only one event
     * handler registration exists, then queues the startup scan.
     */
    @Activate
    public void activate(final BundleContext bundleContext, final BackupServiceConfig config) {
    	logger.debug("BackupServiceImpl activating");
        this.bundleContext = bundleContext;
        this.componentConfig = config;
        if(serviceRegistrationForBackupEvents != null) {
        	unregisterEventHandler();
        }
        
        registerEventHandler(bundleContext);
        
        // The scan runs once, 1000 ms later, on the shared timer thread. RuntimeException is
        // caught as well because an uncaught exception in a TimerTask ends the java.util.Timer
        // thread and makes the shared timer unusable for later activations.
        timer.schedule(new TimerTask() {
        	@Override
			public void run() {
				try {
					scanOperation();
				} catch (BackupServiceException | RuntimeException e) {
					logger.error("Scan resources existing failed.", e);
				}
			}
        }, 1000);
                
        logger.debug("BackupServiceImpl activated");
	}

    /**
     * Later calls read the new values, and so does a pending startup scan, since it reads
     * componentConfig only when it runs.
     */
    @Modified
    public void modified(BackupServiceConfig config) {
        this.componentConfig = config;
        logger.debug("BackupServiceImpl modified.");
    }

    /**
     * Afterwards componentConfig and bundleContext are null, so backup, scan and restore calls
     * need a new activate.
     */
    @Deactivate
    protected void deactivate() {
        this.unregisterEventHandler();
        componentConfig = null;
        bundleContext = null;
    }
    

	/**
	 * Uses the restore-point level; the result is null when a backup was already running at the
	 * time of the call.
	 */
	@Override
	public String backup() throws BackupServiceException {
		return this.backup(componentConfig.backupLevelRestorePoint());
	}
	
	/**
	 * Do a backup of the system
	 * with the specified level
	 * 
	 * @param level : the level of the backup 
	 * @throws BackupServiceException
	 */
	private String backup(int level) throws BackupServiceException{
		
		// Stays null when backupAdminExt already reports a running backup, so callers get null
		// rather than an exception in that case.
		String filePath = null;
		
		if(!backupAdminExt.isBackupRunning()) {
			Map<String, Object> parameters = new HashMap<>();
		
			parameters.put("level", level);
			
			String message = "An error occured while trying to do the backup.";
			
			try {
				backupAdminExt.backup(parameters);
				
				// Blocks the caller, checking every 500 ms; a backup lasting 3 s loops about six
				// times. An interrupt during sleep becomes a BackupServiceException.
				while (backupAdminExt.isBackupRunning()) {
				    Thread.sleep(500);
				}
		
				// A missing or empty path after the backup ends counts as a failure, even though
				// backupAdminExt raised no exception.
				filePath = backupAdminExt.getLastBackup();
				if (filePath == null || filePath.isEmpty()) {
					logger.error(message);
					throw new BackupServiceException(message);
				}
		
			} catch (InterruptedException | BackupAdminExtException ex) {
				logger.error(message, ex);
				throw new BackupServiceException(message, ex);
			}
		}
		return filePath;
	}
	
	/**
	 * Cleanup keeps only the new item among the restore-tagged resources. A null item, from a
	 * running backup or an absent resourceAdminService, skips cleanup silently.
	 */
	@Override
	public void updateRestorePoint() throws BackupServiceException {
		ResourceItem item = this.createBackupPoint(componentConfig.backupLevelRestorePoint(),
										   componentConfig.tagRestorePoint(),
										   componentConfig.directoryPathRestorePoint(),
										   componentConfig.formatFilenameRestorePoint(), 
										   componentConfig.defaultNameRestorePoint());
		if(item != null) {
			this.cleanBackupPoints(item, componentConfig.tagRestorePoint());
		}
	}

	/**
	 * Backup, copy and registration run in that order. A null path from backup(level) returns null
	 * without touching the directory. The file made by createBackupFile is empty until the Guava
	 * copy overwrites it with the backup contents.
	 */
	private ResourceItem createBackupPoint(int level,
							   String tagToAssociate, 
							   String pathDirectory,
							   String formatFilename, 
							   String defaultNameToAssociate) throws BackupServiceException {
		ResourceItem result = null;
		String filePath = this.backup(level);
		if(filePath != null && !filePath.isEmpty()) {
			File backupFile = new File(filePath);
			// With format "rp_%d.bak" and a current epoch time of 1000 ms, the copy goes to
			// rp_1000.bak in pathDirectory. Passing true accepts a file that already has that
			// name.
			Path pathResourceBackupFile = this.createBackupFile(pathDirectory, formatFilename, true);
			File copiedFile = new File(pathResourceBackupFile.toString());
			try {
				Files.copy(backupFile, copiedFile);
			} catch (IOException ex) {
				throw new BackupServiceException("Not possible to copy backup file to resource file.", ex);
			} 

    		result = this.createResource(defaultNameToAssociate, tagToAssociate, copiedFile);
		}
		return result;
	}

	/**
	 * Removes every resource carrying the tag except the one whose UID matches resourceLastPoint.
	 * A null resourceLastPoint removes nothing and only logs; an absent resourceAdminService also
	 * skips removal.
	 */
	private void cleanBackupPoints(ResourceItem resourceLastPoint, String tagAssociated) 
			throws BackupServiceException {
		logger.info("Clean backup points " + tagAssociated + " starting.");
		if(resourceLastPoint != null) {
			try {
				FIUtils.forEachServiceByFilter(LdapFilterUtils.stringEqual("tags", tagAssociated),
												ResourceItem.class, 
												this.bundleContext, 
												item -> {
													if(!item.getUID().equals(resourceLastPoint.getUID()) 
															&& resourceAdminService != null) {
														// A removed item that shares the kept item's path
														// has its path cleared first, so the item being
														// removed no longer refers to the file the kept item
														// uses.
														if(resourceLastPoint.getPath() != null && resourceLastPoint.getPath().equals(item.getPath())) {
															String message = String.format("Resource %s has same path as last %s resource.", 
																			item.getUID(), tagAssociated);
															logger.warn(message); 
															item.setPath(null);
														}
														String msg = String.format("Resource %s will be remove by scan operation.", item.getUID());
														logger.info(msg);
														resourceAdminService.remove(item.getUID());
													}
												}
				);
			} catch (InvalidSyntaxException e) {
				throw new BackupServiceException("Clean old restore points failed.", e);
			}
		}
		logger.info("Clean backup points " + tagAssociated + " finished.");
	}

	/**
	 * Registers the file as a resource tagged with the given tag and NO_BACKUP_TAG, or returns
	 * null when no resourceAdminService is bound.
	 */
	private ResourceItem createResource(String defaultNameToAssociate,
										String tagToAssociate, 
										File resourceFile) {
		Set<String> tags = new HashSet<>();
		tags.add(tagToAssociate); 
		tags.add(NO_BACKUP_TAG);
		Map<String, Object> metadata = new HashMap<>();
		metadata.put("path", resourceFile.getAbsolutePath());
		metadata.put("tags", tags);
		metadata.put("itemName", defaultNameToAssociate);
		metadata.put("fileName", resourceFile.getName());
		
	    Path filePath = resourceFile.toPath();
	    BasicFileAttributes attr = null;
	    try {
	        attr = java.nio.file.Files.readAttributes(filePath, BasicFileAttributes.class);
	    } catch (IOException e) {
			logger.error("Not possible to have file attributes.", e);
	    }
	    
	    // Uses the creation time when attributes can be read; otherwise falls back to
	    // File.lastModified, which yields 0 for a file that cannot be found.
	    long timestamp = attr != null ? attr.creationTime().toMillis() : resourceFile.lastModified();
		metadata.put("itemTimestamp", Long.valueOf(timestamp));
		metadata.put("resourceType", ResourceType.OTHER);
		metadata.put("storageType",  StorageType.FILESYSTEM);
		
		return this.resourceAdminService != null ? this.resourceAdminService.create(ResourceItem.class.getName(), metadata) : null;
	}
	
  /**
   * Create an empty backup file, named from the given format and the current time,
   * in the specified folder
   */
	private Path createBackupFile(String backupFolder, String formatFilename, boolean overwrite) throws BackupServiceException {
	  // The result of mkdirs is ignored; if the folder still cannot be made, createFile throws
	  // IOException, which becomes a BackupServiceException.
	  Path pathBackupFolder = Paths.get(backupFolder);
	  try {
	    if(!java.nio.file.Files.isDirectory(pathBackupFolder)) {
	      File dir = pathBackupFolder.toFile();
	      dir.mkdirs();
	    }
	    Path backupPath = Paths.get(backupFolder, 
	                                String.format(formatFilename, Long.valueOf(Instant.now().toEpochMilli())));
	    // An existing file is reused as-is when overwrite is true and is rejected when it is
	    // false; the rejection carries a null cause.
	    if(!java.nio.file.Files.exists(backupPath)) {
	      java.nio.file.Files.createFile(backupPath);
	    } else if(!overwrite) {
	      logger.error("Same backup file already exists!");
	      throw new BackupServiceException("Invalid backup filename: file already exists.", null);
	    }
	    return backupPath.normalize();
	  } catch(IOException e) {
	    throw new BackupServiceException("IOException raised while creating new file. ", e);
	  }
	}
	
	/**
	 * Unlike updateRestorePoint, a null item here is reported as an exception, so restore points
	 * are deleted only after a handover point exists.
	 */
	@Override
	public void createHandoverPoint() throws BackupServiceException {
		ResourceItem item = this.createBackupPoint(componentConfig.backupLevelHandoverPoint(),
				   componentConfig.tagHandoverPoint(),
				   componentConfig.directoryPathHandoverPoint(),
				   componentConfig.formatFilenameHandoverPoint(), 
				   componentConfig.defaultNameHandoverPoint());
		if(item != null) {
			this.cleanBackupPoints(item, componentConfig.tagHandoverPoint());
		} else {
			throw new BackupServiceException("Handover point not created: a backup is already running.");
		}
		// Runs after the handover point is made and cleaned. The restore points go only once a
		// handover point replaces them.
		this.deleteAllRestorePoints();
	}
	
	/**
	 * Returns at most two descriptors, the first restore point and the first handover point, each
	 * limited to one.
	 */
	@Override
	public List<BackupDescriptor> getBackups() throws BackupServiceException {
		logger.debug("Get all backups");	
		List<BackupDescriptor> backupFiles = new ArrayList<>();
		backupFiles.addAll(this.getBackupDescriptors(componentConfig.tagRestorePoint(), 1));
		backupFiles.addAll(this.getBackupDescriptors(componentConfig.tagHandoverPoint(), 1));
		return backupFiles;
	}
	
	/**
	 * Collects descriptors for tagged items whose file still exists on disk, triggers a pruning
	 * scan when there are too many, and returns the top numberOccurrences entries after sorting.
	 */
	private List<BackupDescriptor> getBackupDescriptors(String tagAssociate, int numberOccurrences) throws BackupServiceException {
		logger.debug("Get backup descriptors corresponding to " + tagAssociate + ".");
		List<BackupDescriptor> backupFiles = new ArrayList<>();
		try {
			FIUtils.forEachServiceByFilter(LdapFilterUtils.stringEqual("tags", tagAssociate),
											ResourceItem.class, 
											this.bundleContext, 
											item -> {
												// Builds a File from the item's path, so an item
												// whose path has been cleared would fail here rather
												// than being skipped.
												File f = new File(item.getPath());
												if (f.exists()) {
													backupFiles.add(new BackupDescriptor(item.getUID(), item.getItemName(), item.getFileName(),
																						 item.getTags(),	item.getItemTimestamp()));
												}
											});
		} catch (InvalidSyntaxException e) {
			throw new BackupServiceException("Get available backup files failed.", e);
		}
		
		// With numberOccurrences 1 and two restore items, scanRestorePoint prunes the older one.
		// The list returned by this call is still built from the two items found before pruning. A
		// tag matching neither configured tag triggers no scan.
		if(backupFiles.size() > numberOccurrences) {
			if(componentConfig.tagHandoverPoint().equals(tagAssociate)) {
				this.scanHandoverPoint();
			} else if (componentConfig.tagRestorePoint().equals(tagAssociate)) {
				this.scanRestorePoint();
			}
		}
		
		// The comparator puts item1 first whenever its timestamp is strictly greater; otherwise it
		// orders the two by descending UID. limit then keeps the leading entries.
		return backupFiles.stream()
							.sorted((item1, item2) -> item1.getTimestamp() <= item2.getTimestamp()
			                                  ? (item1.getUidResource().compareTo(item2.getUidResource()) * -1)
			                                  : -1)
			                .limit(numberOccurrences)
			                .collect(Collectors.toList());
	}
	
	
	/**
	 * Always runs the restore on a new thread, so this returns before the restore finishes and
	 * failures are only logged.
	 */
	@Override
	public void restoreResourceBackup(String uidResource) throws BackupServiceException {
		this.restoreResourceBackup(uidResource, true);
	}
	
	/**
	 * Checking and setting the flag in one synchronized block lets only one of two concurrent
	 * callers proceed; the other returns without an error. With createThread false the restore
	 * runs in the caller and its exceptions reach it.
	 */
	void restoreResourceBackup(String uidResource, boolean createThread) throws BackupServiceException {
		logger.debug("BackupService a backup is restoring.");
		synchronized (this) {
			if(isRestoreRunning) {
				logger.warn("BackupService is already restoring a backup, nothing to do.");
				return;
			}
			isRestoreRunning = true;
		}
		if(createThread) {
			this.launchRestoreInThread(uidResource);
		} else {
			this.restoreOperation(uidResource);
		}
	}
	
	/**
	 * Interrupts a previous restore thread that is still alive before replacing the reference,
	 * then starts the new one named BackupThread.
	 */
	void launchRestoreInThread(String uidResource) {
		this.stopRestoreThreadIfNecessary();
		this.restoreThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					restoreOperation(uidResource);
				} catch (BackupServiceException e) {
					logger.error("Restore backup failed in a thread.", e);
				}
			}
		}, "BackupThread");
		this.restoreThread.start();
	}
	
	/**
	 * interrupt only signals the thread; this does not wait for it to stop.
	 */
	private void stopRestoreThreadIfNecessary() {
		if(this.restoreThread != null && this.restoreThread.isAlive()) {
			this.restoreThread.interrupt();
		}
	}

	/**
	 * Resolves the UID to a file path through the service registry, streams that file into
	 * backupAdmin and checks the per-entry statuses. isRestoreRunning is cleared on every exit
	 * path.
	 */
	void restoreOperation(String uidResource) throws BackupServiceException {
		logger.debug("Restore resource backup : " + uidResource);
		Path backupFile = null;
		try {
			backupFile = FIUtils.runServiceByFilter(LdapFilterUtils.stringEqual("uid", uidResource),
											 ResourceItem.class, 
											 this.bundleContext, 
											 item -> Paths.get(item.getPath()));
		} catch (InvalidSyntaxException e1) {
			logger.error("BackupService didn't found input path!");
			synchronized (this) { isRestoreRunning = false; }
			throw new BackupServiceException("Invalid backup : Path not found.", e1);
		}
		
		// No resource with this UID means nothing to restore; the running flag is cleared here and
		// on the path above, as the finally below does not cover them.
		if(backupFile == null) {
			logger.error("BackupService didn't found input file!");
			synchronized (this) { isRestoreRunning = false; }
			throw new BackupServiceException("Invalid backup filemane: file not found.");
		}
		
		try (InputStream stream = java.nio.file.Files.newInputStream(backupFile)) {
			final MultiBackupStatus status = this.backupAdmin.restore(stream, true);
			this.checkStatus(status);
		} catch (final IOException | BackupAdminException e) {
			logger.error("BackupService restoreBackup failed with an exception raised!", e);
			throw new BackupServiceException("Backup restore failed.", e);
		} finally {
			synchronized (this) {
				logger.debug("BackupService the restore has been done.");
				isRestoreRunning = false;
			}
		}
	}

	/**
	 * Fails on a null status or on the first entry with a non-zero code, carrying that entry's
	 * cause. For codes [0, 2], the second entry throws.
	 */
	private void checkStatus(MultiBackupStatus status) throws BackupServiceException {
		if(null == status) {
			throw new BackupServiceException("Backup restore failed because not status.");
		}
		
		for (int i = 0; i < status.getList().length; i++) {
			BackupStatus bs = status.getList()[i];
			if (bs.getStatus() != 0) {
				Exception cause = bs.getCause();
				throw new BackupServiceException("Backup restore failed.", cause);
			}
		}
	}
	

	private void unregisterEventHandler() {
		if(this.serviceRegistrationForBackupEvents != null) {
			this.serviceRegistrationForBackupEvents.unregister();
			this.serviceRegistrationForBackupEvents = null;
		}
	}
	
	/**
	 * Registers this object for six framework topics: backup started and finished, and restore
	 * started and finished, each with OK and ERROR variants. The topic property holds the whole
	 * collection.
	 */
	private void registerEventHandler(BundleContext bc) {
		Collection<String> topics = new ArrayList<>();
		topics.add("org/osgi/framework/FrameworkEvent/BACKUP_STARTED");
		topics.add("org/osgi/framework/FrameworkEvent/BACKUP_FINISHED_OK");
		topics.add("org/osgi/framework/FrameworkEvent/BACKUP_FINISHED_ERROR");
		topics.add("org/osgi/framework/FrameworkEvent/RESTORE_STARTED");
		topics.add("org/osgi/framework/FrameworkEvent/RESTORE_FINISHED_OK");
		topics.add("org/osgi/framework/FrameworkEvent/RESTORE_FINISHED_ERROR");
		
		Dictionary dict = new Hashtable();
		dict.put(EventConstants.EVENT_TOPIC, topics);
		this.serviceRegistrationForBackupEvents = bc.registerService(EventHandler.class.getName(), this, dict);
	}	
	
	/**
	 * Mirrors the framework's backup and restore lifecycle into the two flags; topics outside
	 * those six are ignored.
	 */
	@Override
	public void doHandleEvent(Event event) {
		if ("org/osgi/framework/FrameworkEvent/BACKUP_STARTED".equals(event.getTopic())) {
			if(!isBackupRunning) {
				isBackupRunning = true;
			}
		} else if ("org/osgi/framework/FrameworkEvent/BACKUP_FINISHED_OK".equals(event.getTopic()) 
					|| "org/osgi/framework/FrameworkEvent/BACKUP_FINISHED_ERROR".equals(event.getTopic())) {
			if(isBackupRunning) {
				isBackupRunning = false;
			}
		} else if ("org/osgi/framework/FrameworkEvent/RESTORE_STARTED".equals(event.getTopic())) {
			if(!isRestoreRunning) {
				isRestoreRunning = true;
			}
		} else if ("org/osgi/framework/FrameworkEvent/RESTORE_FINISHED_OK".equals(event.getTopic()) 
					|| "org/osgi/framework/FrameworkEvent/RESTORE_FINISHED_ERROR".equals(event.getTopic())) {
			if(isRestoreRunning) {
				isRestoreRunning = false;
			}
		}
	}
	
	/**
	 * Reflects only framework events, not backups started through backup(int) before any event
	 * arrives.
	 */
	@Override
	public boolean isBackupRunning() {
		return isBackupRunning;
	}

	@Override
	public boolean isRestoreRunning() {
		return isRestoreRunning;
	}

	/**
	 * Restore points are scanned first. An IOException from walking that directory throws before
	 * the handover directory is scanned, while per-file failures are only logged.
	 */
	void scanOperation() throws BackupServiceException {
		logger.info("Scan operation starting.");
		this.scanRestorePoint();
		this.scanHandoverPoint();
		logger.info("Scan operation finished.");
	}

	private void scanRestorePoint() throws BackupServiceException  {
		logger.info("Scan restore point starting.");
		try {
			this.scan(this.componentConfig.directoryPathRestorePoint(),
					this.componentConfig.defaultNameRestorePoint(), 
					this.componentConfig.tagRestorePoint());
		} catch (IOException e) {
			throw new BackupServiceException("Scan restore point failed.", e);
		}
		logger.info("Scan restore point finished.");
	}

	private void scanHandoverPoint() throws BackupServiceException {
		logger.info("Scan handover point starting.");
		try {
			this.scan(this.componentConfig.directoryPathHandoverPoint(), 
					this.componentConfig.defaultNameHandoverPoint(), 
					this.componentConfig.tagHandoverPoint());
		} catch (IOException e) {
			throw new BackupServiceException("Scan handover point failed.", e);
		}
		logger.info("Scan handover point finished.");
	}
	
	/**
	 * Does nothing for a missing directory. The walk includes the directory itself and subfolders,
	 * which the per-file scan skips. Reverse order visits d/b.bak, then d/a.bak, then d.
	 */
	private void scan(String directory, 
						String defaultNameToAssociate, 
						String tagAssociated) throws IOException {
		if(java.nio.file.Files.exists(Paths.get(directory))) {
			try (Stream<Path> stream =  java.nio.file.Files.walk(Paths.get(directory))) {
				stream
					  .sorted(Comparator.reverseOrder())
					  .map(Path::toFile)
					  .forEach(file -> {
							try {
								this.scan(defaultNameToAssociate, tagAssociated, file);
							} catch (InvalidSyntaxException | BackupServiceException e) {
								// Errors are logged per file so one bad file does not stop the
								// rest of the walk.
								String message = String.format("Scan of %1$s failed.", directory);
								logger.error(message, e);
							}
					  });
			}
		}
	}
	
	/**
	 * For one file: tags a matching item by file name, or creates a resource when none matches,
	 * then keeps only the newest tagged item. Cleanup runs after every file, so after a full walk
	 * one item per tag remains.
	 */
	private void scan(String defaultNameToAssociate, String tagAssociated, File file) 
			throws BackupServiceException, InvalidSyntaxException {
		logger.info("Scan " + defaultNameToAssociate + " with tag " + tagAssociated + " starting.");
		if(file != null && file.isFile()) {
			AtomicBoolean exist = new AtomicBoolean(false);
			FIUtils.forEachServiceByFilter(LdapFilterUtils.stringEqual("tags", tagAssociated),
											ResourceItem.class, 
											this.bundleContext, 
											item -> {
												if(file.getName().equals(item.getFileName())) {
													logger.info("File " + file.getName() + " existed.");
													exist.set(true);
													Set<String> tags = item.getTags();
													// Items with null tags are left untouched. The tag
													// set is copied before the extra tag is added, and
													// the copy is written back with setTags.
													if(tags != null && !tags.contains(NO_BACKUP_TAG)) {
														Set<String> newTags = new HashSet<>(tags);
														newTags.add(NO_BACKUP_TAG);
														item.setTags(newTags);
													}
												}
											}
			);
			if(!exist.get()) {
				logger.info("File " + file.getName() + " has no resource corresponding.");
				this.createResource(defaultNameToAssociate, tagAssociated, file);
			}

			AtomicReference<ResourceItem> lastPoint = new AtomicReference<>(null);
			// Starting at Long.MIN_VALUE lets any timestamp win. The strict comparison keeps the
			// first item seen among equal timestamps; with timestamps 100 and 200, the 200 item is
			// kept.
			AtomicLong timestampLastPoint = new AtomicLong(Long.MIN_VALUE);
			FIUtils.forEachServiceByFilter(LdapFilterUtils.stringEqual("tags", tagAssociated),
											ResourceItem.class, 
											this.bundleContext, 
											item -> {
												if(item.getItemTimestamp() > timestampLastPoint.get()) {
													lastPoint.set(item);
													timestampLastPoint.set(item.getItemTimestamp());
												}
											}
			);
			this.cleanBackupPoints(lastPoint.get(), tagAssociated);
		}
	}
	

	
	/**
	 * Removes every restore-tagged item with no exception kept; with no resourceAdminService
	 * bound, nothing is removed.
	 */
	private void deleteAllRestorePoints() throws BackupServiceException {
		logger.info("Delete all restore points starting.");
		try {
			FIUtils.forEachServiceByFilter(LdapFilterUtils.stringEqual("tags", this.componentConfig.tagRestorePoint()),
											ResourceItem.class, 
											this.bundleContext, 
											item -> {
												if(resourceAdminService != null) {
													resourceAdminService.remove(item.getUID());
												}
											}
			);
		} catch (InvalidSyntaxException e) {
			throw new BackupServiceException("Delete all restore points failed.", e);
		}
		logger.info("Delete all restore points finished.");
	}
}
