/*
 * Linux platform manager run as an OSGi component. Each activation or configuration change reads
 * the component properties, then registers this object as an event handler so file-system and
 * power-down events trigger a sync, and then starts or stops watchdog feeding. While feeding is
 * on, the shared timer calls timer() every period and the current time is written to the watchdog
 * device; stopping closes the device and hands the watchdog back. Other methods rewrite the hosts
 * file on a hostname change, read the serial number and BSP version, and return the framework log
 * file or a zip of several log locations built in memory. Most of these rely on bundleContext and
 * the properties set during activation, so activate must run first.
 */
package com.hg.osgi.fwk.services.platform.impl;

import com.google.common.io.Files;
import com.hg.osgi.fwk.file.services.watchservice.WatchService;
import com.hg.osgi.fwk.services.platform.WatchdogState;
import com.hg.osgi.fwk.services.platform.exception.PlatformException;
import com.hg.osgi.fwk.services.platform.impl.util.PlatformPathLinux;
import com.hg.osgi.fwk.services.platform.impl.util.ProcessParserLinux;
import com.hg.osgi.fwk.services.platform.system.configuration.SystemConfigurationDAOService;
import com.hg.osgi.fwk.services.power.PowerEvents;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = "com.hg.osgi.fwk.services.platform.PlatformManager.pid", description = "com.hg.osgi.fwk.services.platform.PlatformManager.pid", metatype = true)
@Properties(value = {
        @Property(label = "Watchdog Monitoring", description = "Property that indicate if application should manage the system watchdog", name = "watchdogenabled", boolValue = true),
        @Property(label = "Watchdog Machic Char", description = "Property that indicate if we should write watchdog magic character", name = "watchdogmagicchar", boolValue = false),
        @Property(label = "Watchdog Monitoring Period", description = "Property that indicate the period of the timer monitoring the watchdog", name = "watchdogperiod", longValue = 15000L),
        @Property(label = "The framework logs file.", description = "The path to the framework logs file.", name = "frameworklogs", value = PlatformManagerImpl.DEFAULT_LOGS_FILE_PATH),
        @Property(label = "The logs files.", description = "All the files to add to the logs archives, it can be folders or file paths.", name = "archivelogs", value = {
                "/root/data/logs", "/root/app/mbsa/bin/logs",
                "/data/var/log/update", "/var/log/kern.log" }),
        @Property(label = "Sync file system", description = "True the file system is sync if there is a power fail, False otherwise.", name = "syncfile", boolValue = true)})
@Service
public class PlatformManagerImpl extends AbstractPlatformManager implements TimerListener {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    protected static final String DEFAULT_LOGS_FILE_PATH = "/root/data/logs/logs.txt";
    protected static final String[] DEFAULT_LOGS_ARCHIVE_PATH = {
            "/root/data/logs", "/root/app/mbsa/bin/logs",
            "/data/var/log/update", "/var/log/kern.log"};
	// Written to the watchdog device just before it is closed, and only when the watchdogmagicchar
	// property is true.
	private static final char MAGIC_CHAR = 'V';
	public static final String FILE_SYSTEM_EVENT_TOPIC_PREFIX = "com/welvera/osgi/fw/services/FileSystemEvent/";

	@Reference
	WatchService watchService;

	@Reference
	EventAdmin eventAdmin;
	
	@Reference
	Timer timerService;

	@Reference
	SystemConfigurationDAOService systemConfigurationDAOService;

	BundleContext bundleContext;
	ServiceRegistration syncEventRegistration;
	// Cached serial number; it stays null or empty until a lookup succeeds, so a failed read is
	// retried on the next call.
	String serialNumber = null;

	private boolean watchdogMonitorEnabled;

	private boolean watchdogMagicCharEnabled;

	private long watchdogMonitorPeriod;
	
	private String frameworkLogsFile;
	
	private String[] archivePaths;
	
	// Open writer on the watchdog device, or null when feeding is off or the device file was not
	// found; every tick checks for null before writing.
	private FileWriter watchdogWriter;
	
	// Starts true and keeps its last value when the syncfile property is absent, unlike the other
	// settings, which fall back to fixed defaults.
	private boolean isSyncEnabled = true;

	// The Linux path and process helpers set here are what the later casts to PlatformPathLinux
	// rely on.
	public PlatformManagerImpl() {
		super();
		platformPaths = new PlatformPathLinux();
		processParser = new ProcessParserLinux();
	}

	@Activate
	@Modified
	public void activate(ComponentContext ctxt, Map<String, Object> map) {
		logger.debug("INIT PlatformManager");

		// Properties are read first because the sync flag, the watchdog settings and the archive
		// paths used by the later steps all come from them.
		readComponentProperties(map);

		if (ctxt != null) {
			bundleContext = ctxt.getBundleContext();

			registerSyncEventHandler(bundleContext);
			registerEventHandler(bundleContext);

			initOSVersion(bundleContext);

			// Watchdog monitoring
			if (watchdogMonitorEnabled) {
				startWatchdogMonitoring();
			} else {
				stopWatchdogMonitoring();
			}

			// Runs after initOSVersion and overwrites the OS version with the BSP version file's
			// first line, or with the framework's OS version property when that file is missing or
			// unreadable.
			versions.setOsVersion(getBspVersion());
		} else {
			throw new IllegalArgumentException("Component Context is null");
		}
	}
	
	// Registers this component for every topic under the file-system prefix and for the exact
	// power-down topic. Does nothing when sync is disabled.
	private void registerSyncEventHandler(BundleContext bc) {

		if (isSyncEnabled) {
			Dictionary<String, Object> dict = new Hashtable<String, Object>();

			dict.put(EventConstants.EVENT_TOPIC,
					new String[] { FILE_SYSTEM_EVENT_TOPIC_PREFIX + "*",
							"com/welvera/osgi/fw/services/powermanager/PowerEvent/"
									+ PowerEvents.DOWN });

			// Removes the registration left by an earlier activation, so a @Modified call does not
			// add a second handler for the same topics.
			if (syncEventRegistration != null) {
				syncEventRegistration.unregister();
			}
			syncEventRegistration = bc.registerService(
					EventHandler.class.getName(), this, dict);
		}
	}

	@Deactivate
	public void deactivate() {
		logger.debug("Deactivate PlatformManager");

		// Stopping also closes the device and sets the watchdog state back to START, so the
		// watchdog is not left without a feeder after deactivation.
		if (watchdogMonitorEnabled) {
			stopWatchdogMonitoring();
		}

		if (syncEventRegistration != null) {
			syncEventRegistration.unregister();
			syncEventRegistration = null;
		}

		unRegisterEventHandler();
	}

	/**
	 * Read the properties inject by the framework
	 * 
	 * @param map
	 */
	private void readComponentProperties(Map<String, Object> map) {

		Object enabled = map.get("watchdogenabled");

		if (enabled instanceof Boolean) {
			watchdogMonitorEnabled = (Boolean) enabled;
		} else {
			// default
			watchdogMonitorEnabled = true;
		}

		logger.debug("watchdog monitor enabled " + watchdogMonitorEnabled);

		Object magiccharEnabled = map.get("watchdogmagicchar");

		if (magiccharEnabled instanceof Boolean) {
			watchdogMagicCharEnabled = (Boolean) magiccharEnabled;
		} else {
			// default
			watchdogMagicCharEnabled = false;
		}

		logger.debug("watchdog magic char enabled " + watchdogMagicCharEnabled);

		Object period = map.get("watchdogperiod");

		if (period instanceof Long) {
			watchdogMonitorPeriod = (Long) period;
		} else {
			// default
			watchdogMonitorPeriod = 15000L;
		}
		
		logger.debug("watchdog monitor period " + watchdogMonitorPeriod);

		Object frameworkLogs = map.get("frameworklogs");
		if(frameworkLogs instanceof String){
			frameworkLogsFile = (String)frameworkLogs;
		}else{
			frameworkLogsFile = DEFAULT_LOGS_FILE_PATH;
		}
		
		logger.debug("framework logs file " + frameworkLogsFile);

		Object archive = map.get("archivelogs");
		// A single String, rather than a String array, is not accepted here, and the four default
		// archive locations are used instead.
		if(archive instanceof String[]){
			archivePaths = (String[])archive;
		}else {
			archivePaths = DEFAULT_LOGS_ARCHIVE_PATH;
		}
		
		Object sync = map.get("syncfile");
        if (sync instanceof Boolean) {
            isSyncEnabled = (Boolean) sync;
        }
        
		logger.debug("sync enabled: {}.", isSyncEnabled);
	}

	private void startWatchdogMonitoring() {
		logger.debug("start timer with period " + watchdogMonitorPeriod);

		// Registers this object as a periodic listener with watchdogMonitorPeriod as the period;
		// each notification arrives in timer(int).
		timerService.addNotifyListener(this, 10,
				1, watchdogMonitorPeriod, 0);

		logger.debug("stop watchdog deamon");
		try {
			// Sets the watchdog state to STOP and then opens the device. stopWatchdogMonitoring
			// undoes these steps in reverse order: it closes the device and then sets the state to
			// START.
			setWatchdogState(WatchdogState.STOP, 0L);
			openWatchdogFile();
		} catch (PlatformException e) {
			logger.error("PlatformManagerImpl: Error while starting Watchdog deamon", e);
		}
	}

	private void stopWatchdogMonitoring() {
		
		logger.debug("start watchdog deamon");
		logger.debug("stop watchdog timer");

		// The listener is removed before the device is closed, so no further tick writes to the
		// writer while it is being closed.
		timerService.removeListener(this, 0);
		try {
			closeWatchdogFile();
			setWatchdogState(WatchdogState.START, 0L);
		} catch (PlatformException e) {
			logger.error("PlatformManagerImpl: Error while stopping Watchdog deamon", e);
		}
	}
	
	@Override
	protected EventAdmin getEventAdmin(){
		return this.eventAdmin;
	}
	
	@Override
	protected SystemConfigurationDAOService getSystemConfigurationDAOService(){
		return this.systemConfigurationDAOService;
	}

	@Override
	protected void writeAdditionalHostnameProperties(String oldHostName,
			String newHostName) throws PlatformException {
		// The backup is kept in the same directory as the hosts file, and it is copied before the
		// file is truncated.
		Path hostsFilePath = Paths.get(platformPaths.getHostnamePath(), platformPaths.getHostsFile());
		Path backupHostsFilePath = Paths.get(platformPaths.getHostnamePath(), "hosts.backup");
		
		File hostsFile = hostsFilePath.toFile();
		File backupHostsFile = backupHostsFilePath.toFile();
		
		// Checked up front so an unwritable file fails before the backup is made or the contents
		// are truncated.
		if(!hostsFile.exists() || !hostsFile.canWrite()){
			throw new PlatformException("The hosts file does no exist or cannot be written to:" + hostsFilePath);
		}
		
		// Each line from the hosts file passes through HostnameLineProcessor, which gets both the
		// old and the new host name. The lines are rewritten in file order and duplicates are
		// removed.
		Set<String> lines = new TreeSet<String>();
		
		try{
			lines = Files.readLines(hostsFile, Charset.defaultCharset(), new HostnameLineProcessor(oldHostName, newHostName));
			Files.copy(hostsFile, backupHostsFile);
		}catch(IOException e){
			throw new PlatformException("Exception while reading hosts file and backuping it.", e);
		}
		
    	// From here the original contents exist only in the backup. If writing fails, the
    	// exception is thrown before the delete below, so the backup file stays on disk.
    	deleteFileContents(hostsFile);
    	
    	writeValuesToHostsFile(hostsFile, lines);
    	
    	if(!backupHostsFile.delete()){
    		logger.warn("Could not delete the backup file: " + backupHostsFilePath);
    	}
    }
	
	// Opening a PrintWriter on the file truncates it to zero length, so the try block is empty on
	// purpose.
	private void deleteFileContents(File hostsFile) throws PlatformException {
		try(PrintWriter pw = new PrintWriter(hostsFile)){
			//All contents are deleted, nothing to write.
		}catch(FileNotFoundException e){
			throw new PlatformException("The hosts file could not be emptied. " + hostsFile.getAbsolutePath(), e);
		}
	}
	
	// PrintWriter does not throw on write failures; checkError flushes the writer and reports
	// whether any write failed, and that result is turned into a PlatformException.
	private void writeValuesToHostsFile(File hostsFile, Set<String> lines) throws PlatformException{
		try(PrintWriter pw = new PrintWriter(hostsFile)){
			for (String line : lines) {
				pw.write(line + System.lineSeparator());
			}
			if(pw.checkError()){
				throw new PlatformException("The hosts file cannot be written to:" + hostsFile.getAbsolutePath());
			}
		}catch(FileNotFoundException e){
			throw new PlatformException("The hosts file could not be found at " + hostsFile.getAbsolutePath(), e);
		}
	}

	
	// Reads the first line of the serial number file under the proc folder when that file exists,
	// and otherwise falls back to a framework property. Requires activate to have set
	// bundleContext.
	public String getSerialNumber() {
		// cache serial number
		if (serialNumber == null || serialNumber.isEmpty()) {

			PlatformPathLinux paths = (PlatformPathLinux) platformPaths;

			File serialNumberFile = new File(paths.getProcFolder()
					+ paths.getSerialNumberFile());
			if (serialNumberFile.exists()) {
				try {
					serialNumber = fileUtils.getFirstLine(
							paths.getProcFolder(),
							paths.getSerialNumberFile());
				} catch (IOException e) {
					logger.error("Platform manager an error occured while trying to get serial number", e);
				}
			} else {
				serialNumber = bundleContext
						.getProperty(paths.getSerialNumberProperty());
			}
		}

		return serialNumber;
	}

	/*
	 * reload watchdog monitor
	 */
	private void reloadWatchdog() {
		logger.debug("Reload watchdog file ");
		if(watchdogWriter != null){
			try {
				// Write the current time to the watchdog file
				watchdogWriter.write(DateTime.now().toString());
				watchdogWriter.flush();
			} catch (IOException e) {
				logger.error("Error while reloading Watchdog file", e);
			}
		}
	}
	
	/*
	 * Tries to open connection to watchdog file
	 */
	private void openWatchdogFile() throws PlatformException {
		closeWatchdogFile();
		PlatformPathLinux paths = (PlatformPathLinux) platformPaths;
		String devWatchdog = paths.getDevWatchdog();
		logger.debug("Attempting to open watchdog file :" + devWatchdog);
		File watchdogFile = new File(devWatchdog);

		if (watchdogFile.exists()) {
			try {
				watchdogWriter = new FileWriter(watchdogFile);
			} catch (IOException e) {
				logger.debug("Error while opening watchdog file", e);
				throw new PlatformException("PlatformManager: Error while opening watchdog file", e);
			}
		} else {
			logger.debug("Watchdog file doesn't exists");
		}
	}
	
	/*
	 * Tries to close connection to watchdog file
	 */
	private void closeWatchdogFile() throws PlatformException {
		logger.debug("Attempting to close watchdog file");

		if(watchdogWriter != null){
			try {
				// Write the magic character before closing when enabled
				if(watchdogMagicCharEnabled) {
					watchdogWriter.write(MAGIC_CHAR);
				}
				watchdogWriter.close();
				watchdogWriter = null;
			} catch (IOException e) {
				logger.debug("Error while closing watchdog file", e);
				throw new PlatformException("PlatformManager: Error while closing watchdog file", e);
			}
		}
	}

	// Not cached: the file is read again on each call, and an IOException falls through to the
	// framework OS version property.
	protected String getBspVersion() {
		PlatformPathLinux paths = (PlatformPathLinux) platformPaths;

		File bspVersionFile = new File(paths.getProcFolder()
				+ paths.getBspVersionFile());
		if (bspVersionFile.exists()) {
			try {
				return fileUtils.getFirstLine(
						paths.getProcFolder(),
						paths.getBspVersionFile());
			} catch (IOException e) {
				logger.error("Platform manager an error occured while trying to get bsp version", e);
			}
		}
		
		// default implementation
		return bundleContext.getProperty(Constants.FRAMEWORK_OS_VERSION);
	}
	
	// The id is ignored, since this component registers only one timer listener.
	public void timer(int id) {
		logger.debug("Watchdog Monitor Timer");
		reloadWatchdog();
	}

	// Returns an empty array both when no log file is configured and when the file does not exist;
	// otherwise the whole file is read into memory.
	public byte[] getFrameworkLogs() throws PlatformException{
		//The framework logs properties must exist.
		if(this.frameworkLogsFile == null){
			return new byte[0];
		}
		
		Path logsFile = FileSystems.getDefault().getPath(this.frameworkLogsFile);
		
		if(!java.nio.file.Files.exists(logsFile)){
			logger.debug("PlatformManager: The logs file doesn't exist, file path:{}.", this.frameworkLogsFile);
			return new byte[0];
		}
		
		try {
			return java.nio.file.Files.readAllBytes(logsFile);
		} catch (IOException e) {
			logger.error("PlatformManager: The framework logs read operation failed.", e);
			throw new PlatformException("PlatformManager: The framework logs read operation failed.", e);
		}
	}
	
	// deleteIfExists makes a missing file a no-op rather than an error.
	public void deleteFrameworkLogs() throws PlatformException{
		logger.debug("PlatformManager: Delete the framework logs file.");
		
		if(this.frameworkLogsFile != null){
			Path logsFile = FileSystems.getDefault().getPath(this.frameworkLogsFile);
			try {
				java.nio.file.Files.deleteIfExists(logsFile);
			} catch (IOException e) {
				logger.error("PlatformManager: The framework logs delete operation failed.", e);
				throw new PlatformException("PlatformManager: The framework logs delete operation failed.", e);
			}
		}
	}
	
	public byte[] getLogsArchive() throws PlatformException{
		byte[] res = new byte[0];
		try(ByteArrayOutputStream memoryStream = new ByteArrayOutputStream()){
			// The zip stream is closed before toByteArray so the zip's central directory is
			// written; bytes taken earlier would be an incomplete archive.
			try(ZipOutputStream zip = new ZipOutputStream(memoryStream)){
				populateZipFile(zip);
			}
			
			res = memoryStream.toByteArray();
		}catch(IOException e){
			logger.error("PlatformManager: getLogsArchive failed.", e);
			throw new PlatformException("PlatformManager: getLogsArchive failed.", e);
		}
		
		return res;
	}

	// A sync runs for any topic that starts with the file-system prefix, or that exactly matches
	// the power-down topic; all other events and a null event are ignored.
	public  void doHandleEvent(Event event) {
		if ((event != null)
				&& (event.getTopic().startsWith(FILE_SYSTEM_EVENT_TOPIC_PREFIX) || event
						.getTopic()
						.equals("com/welvera/osgi/fw/services/powermanager/PowerEvent/"
								+ PowerEvents.DOWN))) {
			syncFileSystem();
		}
	}
	
	/**
	 * Populate the ZipOutputStream using the configured archive paths.
	 * @param zip the ZipOutputStream
	 * @throws IOException an exception occurs with an IO operation.
	 */
	private void populateZipFile(ZipOutputStream zip) throws IOException{
		// Directories add their direct regular files only, with no recursion; any other path is
		// added as a single file at the archive root.
		for(String archivePath : this.archivePaths){
			Path archPath = FileSystems.getDefault().getPath(archivePath);
			if(java.nio.file.Files.isDirectory(archPath)){
				addDirectoryToZip(archPath, zip);
			}else{
				addFileToZip(null, archPath, zip);
			}
		}
	}
	
	/**
	 * Add the files of a directory into the Zip.
	 * The folder name is used a entry file name prefix.
	 * @param archPath the directory path
	 * @param zip the ZipOutputStream
	 * @throws IOException an exception occurs with an IO operation.
	 */
	private void addDirectoryToZip(Path archPath, ZipOutputStream zip) throws IOException{
		
		// The entry prefix is the parent and directory names. For example, /root/data/logs gives
		// entries such as data/logs/logs.txt, while /var/log/kern.log alone becomes kern.log.
		String folderName = archPath.getFileName().toString();
		String parentName = null;
		if(archPath.getParent() != null){
			parentName = archPath.getParent().getFileName().toString();
		}
		
		String folder = parentName == null ? folderName : parentName + '/' + folderName;
		
		try(DirectoryStream<Path> stream = java.nio.file.Files.newDirectoryStream(archPath)){
			for(Path file : stream){
				// Subdirectories and other non-regular entries are skipped.
				if(java.nio.file.Files.isRegularFile(file)){
					addFileToZip(folder, file, zip);
				}
			}
		}
	}
	
	/**
	 * Add a file to the ZipOutputStream
	 * @param folder the entry folder (can be null)
	 * @param filePath the file path
	 * @param zip the ZipOutputStream
	 */
	private void addFileToZip(String folder, Path filePath, ZipOutputStream zip){
		
		// Configured paths that do not exist are skipped without logging, so a missing location
		// just leaves the archive smaller.
		if(!java.nio.file.Files.exists(filePath)){
			return;
		}
			
		String fileName = filePath.getFileName().toString();
		
		// Failures are logged per file and not rethrown, so one unreadable file or a duplicate
		// entry name does not abort the whole archive. ZipOutputStream rejects a duplicate name
		// with a ZipException, which is an IOException.
		try{
			zip.putNextEntry(new ZipEntry(folder == null ? fileName : folder + '/' + fileName));
			zip.write(java.nio.file.Files.readAllBytes(filePath));
			zip.closeEntry();
		}catch(IOException e){
			logger.error(String.format("PlatformManager: an error occured while trying to add a file into the zip. folder=%s, filePath=%s.", folder, filePath), e);
		}
	}
	
	/**
	 * Call sync to flush cached writes to persistent storage.
	 */
	private void syncFileSystem() {
		logger.debug("PowerManager: call the sync command.");
		try {
			// Runs the sync executable through the shell using the configured paths; a false
			// result is only logged, and no retry is made.
			boolean result = processParser.exec(
					platformPaths.getSyncPath(),
					platformPaths.getSyncExec(),
					platformPaths.getShellCommand(),
					platformPaths.getShellOption());
	
			if (!result) {
				logger.error("SyncFileSystem : Error while executing sync ");
			} 
	
		} catch (IOException e) {
			logger.error("SyncFileSystem : Error while synch filesystem", e);
		}
	}

	protected void bindWatchService(WatchService watchService) {
		this.watchService = watchService;
	}

	// Each unbind clears the field only if it still holds the service being removed, so an unbind
	// that arrives after a replacement has been bound does not null out the new service.
	protected void unbindWatchService(WatchService service) {
		if(watchService == service){
			watchService = null;
		}
	}
	
	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin admin) {
		if(eventAdmin == admin){
			eventAdmin = null;
		}
	}
	
	protected void bindTimerService(Timer timerService) {
		this.timerService = timerService;
	}

	protected void unbindTimerService(Timer timer) {
		if(timerService == timer){
			timerService = null;
		}
	}
	
	protected void bindSystemConfigurationDAOService(
			SystemConfigurationDAOService systemConfigurationDAOService) {
		this.systemConfigurationDAOService = systemConfigurationDAOService;
	}

	protected void unbindSystemConfigurationDAOService(
			SystemConfigurationDAOService service) {
		if(systemConfigurationDAOService == service){
			systemConfigurationDAOService = null;
		}
	}
}
