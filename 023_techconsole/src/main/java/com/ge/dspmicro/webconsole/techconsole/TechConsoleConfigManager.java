/*
 * OSGi component that manages configuration files in a fixed set of folders under a root
 * directory, toggles a shared console-enabled flag, pushes the folders to cloud endpoints and can
 * stop the framework. activate reads the component properties through loadDictionary, which needs
 * ConfigurationAdmin already bound, and then initCloudClient builds an upload client for each
 * bound factory whose URL is set. Folder paths pass through buildPath, which accepts only
 * configured folder names inside ROOT_FOLDER, and file names pass through resolveFile, which keeps
 * them inside that folder. Uploads and deletes notify the registered change listeners, and the
 * isPushingConfigs flag keeps pushes from overlapping.
 */
package com.ge.dspmicro.webconsole.techconsole;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Configurable;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.config.ConfigFileChangeType;
import com.ge.dspmicro.device.api.config.ConfigsPushException;
import com.ge.dspmicro.device.api.config.ConfigurationReadyCallbackException;
import com.ge.dspmicro.device.api.config.ICloudClient;
import com.ge.dspmicro.device.api.config.IConfigFileChangedListener;
import com.ge.dspmicro.device.api.config.IConfigurationsReadyCallback;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.webconsole.techconsole.model.FileInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.FileItem;
import org.apache.tika.Tika;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = TechConsoleConfigManager.SERVICE_PID, provide = { ITechConsoleConfigManager.class,
		ICloudClient.class }, designate = TechConsoleConfigManager.TechConsoleConfiguration.class, configurationPolicy = ConfigurationPolicy.require)
public class TechConsoleConfigManager implements ITechConsoleConfigManager, ICloudClient {

	// Base directory for folder resolution and zipping: the predix.home.dir system property when
	// set, otherwise the JVM working directory.
	static String ROOT_FOLDER = System.getProperty("predix.home.dir") == null ? System.getProperty("user.dir")
			: System.getProperty("predix.home.dir");

	protected static final String SERVICE_PID = "com.ge.dspmicro.webconsole.techconsole";

	protected static final String PROPKEY_WEBCONSOLE_DISABLED = SERVICE_PID + ".console.disabled";

	// The value is a pipe-separated list of folder names relative to ROOT_FOLDER, for example
	// "config | debug".
	public static final String KEY_FOLDERS = SERVICE_PID + ".folders";
	public static final String KEY_PREDIX_CLOUD_URL = SERVICE_PID + ".predix.cloud.upload.url";
	public static final String KEY_ADDITIONAL_UPLOAD_URL = SERVICE_PID + ".additional.upload.url";
	public static final String KEY_DEVICEID = SERVICE_PID + ".deviceid";

	// Substrings accepted in a Tika-detected type: "text/plain" matches "text" and
	// "application/xml" matches "xml", while "application/octet-stream" matches neither.
	private static final String[] VALID_CONTENT_TYPES = new String[] { "text", "xml" };

	static Logger _logger = LoggerFactory.getLogger(TechConsoleConfigManager.class);
	private static TechConsoleResources _resources = TechConsoleResources.getInstance();

	private ConfigurationAdmin configAdmin;

	private TechConsoleConfiguration techConsoleConfig;
	// Only these exact names are accepted by buildPath; the list comes from Arrays.asList and so
	// has a fixed size.
	private List<String> folders;
	private boolean webConsoleEnabled;
	// True when the mbs.server.jar system property matched the mbsa.jar pattern at activation.
	private boolean mbsaStatus;
	private String predixCloudUrl;
	private String extraUploadUrl;
	private String deviceId;
	private Tika tika = new Tika();

	private ComponentContext componentCtx;

	// Predix cloud https client
	private IPredixCloudHttpClientFactory predixCloudHttpClientFactory;
	private IHttpClientFactory httpClientFactory;
	private CloudConfigManagementClient predixCloudClient;
	private CloudConfigManagementClient extraUploadCloudClient;
	private IConfigurationsReadyCallback configReadyCallback;
	// Created anew in activate and set only while pushConfigFoldersToCloud is running, so a second
	// push attempted meanwhile is rejected.
	private AtomicBoolean isPushingConfigs;

	// Filled and emptied by the bind and unbind methods of the multiple-cardinality listener
	// reference.
	private List<IConfigFileChangedListener> configFileChangedListeners = new ArrayList<>();

	// Anchored at both ends and needs a leading word character, so a name starting with "." or "/"
	// cannot match.
	public static final Pattern UPLOAD_FOLDER_NAME_PATTERN = Pattern
			.compile("^[\\w]+(?:([\\w\\s-/]*)([\\w-]+)|([\\w-]*))$");
	// Unlike the folder pattern it allows dots and has no end anchor, so with find() only a valid
	// prefix is needed.
	public static final Pattern UPLOAD_FILE_NAME_PATTERN = Pattern
			.compile("^[\\w]+(?:([\\w\\s\\.-]*)([\\w-]+)|([\\w-]*))");
	// Staging directory under the same root: uploads are written here and type-checked before
	// being moved into their target folder.
	public static final String TMP_FOLDER = (System.getProperty("predix.home.dir") == null
			? System.getProperty("user.dir")
			: System.getProperty("predix.home.dir")) + File.separator + "osgi" + File.separator + "bin" + File.separator
			+ "vms" + File.separator + "jdk" + File.separator + "storage" + File.separator + "tmp";

	@Activate
	public void activate(ComponentContext ctx) {
		Dictionary<?, ?> props = ctx.getProperties();
		this.componentCtx = ctx;
		// Reset on each activation, before anything can start a push.
		isPushingConfigs = new AtomicBoolean(false);
		// Reads configAdmin, so the ConfigurationAdmin reference must be bound before this point;
		// declarative services binds mandatory references before calling activate.
		loadDictionary(props);
		// Must follow loadDictionary because it reads the URLs that loadDictionary sets.
		initCloudClient();
		if (_logger.isDebugEnabled())
			_logger.debug("Techconsole service started.");
	}

	@Deactivate
	public void deactivate(ComponentContext ctx) {
		if (_logger.isDebugEnabled())
			_logger.debug("Techconsole service deactivated.");
	}

	// Returns null when the key is absent or its value is not a String.
	private String getStringProperty(Dictionary<?, ?> props, String key) {
		Object strValue = props.get(key);
		if (strValue instanceof String) {
			return (String) strValue;
		}
		return null;
	}

	private void loadDictionary(Dictionary<?, ?> props) {

		// Typed view of the properties; URLs not present fall back to the "" defaults declared in
		// TechConsoleConfiguration.
		techConsoleConfig = Configurable.createConfigurable(TechConsoleConfiguration.class, props);

		String foldersPropValue = getStringProperty(props, KEY_FOLDERS);
		if (foldersPropValue != null) {
			// split string of list of folder names
			String folderNames[] = foldersPropValue.split("\\s*\\|\\s*");
			this.folders = Arrays.asList(folderNames);
		} else {
			// An empty list rather than null, so contains() in buildPath and the isEmpty check in
			// the push need no null guard.
			this.folders = Arrays.asList();
		}

		predixCloudUrl = techConsoleConfig.predixCloudUrl();
		extraUploadUrl = techConsoleConfig.extraUploadUrl();

		// May stay null; pushConfigFoldersToCloud refuses to push without a device id.
		deviceId = getStringProperty(props, KEY_DEVICEID);

		try {
			// read the console enabled flag through configuration admin
			Configuration config = configAdmin.getConfiguration("com.ge.dspmicro.device.techconsole");

			if (config != null) {
				
				Dictionary<String, Object> configProps =  config.getProperties(); 
				// When the configuration has no properties or no entry for the key, the console
				// counts as enabled.
				Object property = configProps == null ? null : configProps.get("com.ge.dspmicro.device.techconsole.console.enabled");
				if(property != null) {
					webConsoleEnabled = Boolean
							.parseBoolean(configProps.get("com.ge.dspmicro.device.techconsole.console.enabled").toString());
				} else {
					webConsoleEnabled = true;
				}
			} else {
				webConsoleEnabled = true;
			}
		} catch (IOException e) {
			// A ConfigurationAdmin failure is wrapped and thrown, which aborts activation.
			throw TechConsoleUtil.createException(_logger, "TechConsole.config.update.failed", e);
		}
		
		String mbsProp = System.getProperty("mbs.server.jar");
		boolean found = false;
		if (mbsProp != null) {
			// The dot is unescaped and matches any character, so for example "/opt/lib/mbsa.jar"
			// and "mbsaXjar" both match.
			Matcher match = Pattern.compile("mbsa.jar").matcher(mbsProp);
			found = match.find();
		}
		mbsaStatus = found;
	}

	public List<String> listFolders() {
		// Returns a copy, so callers get a list they can change without touching the configured
		// folders.
		return new ArrayList<String>(this.folders);
	}

	public List<FileInfo> listFiles(String folder) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("loading files for folder: " + folder);
		}

		List<FileInfo> files = new ArrayList<FileInfo>();
		DirectoryStream<Path> stream = null;
		try {
			// null here means the folder is not configured or resolves outside ROOT_FOLDER.
			Path folderPath = buildPath(folder);
			if (folderPath == null) {
				throw TechConsoleUtil.createException(_logger, "TechConsole.config.loadfiles.invalid.folder.error", null,
						folder == null ? "" : folder);
			}
			stream = Files.newDirectoryStream(folderPath, "*");
			for (Path entry : stream) {
				// Only regular, non-hidden top-level files are listed; subdirectories are not
				// descended into.
				if (!Files.isHidden(entry) && !Files.isDirectory(entry)) {
					FileInfo fileInfo = new FileInfo();
					fileInfo.setFileName(entry.getFileName().toString());
					File file = entry.toFile();
					fileInfo.setBytes(file.length());
					fileInfo.setTimestamp(file.lastModified());
					files.add(fileInfo);
				}
			}
		} catch (IOException e) {
			// A configured folder that does not exist yet yields an empty list rather than an
			// error.
			if (!(e instanceof NoSuchFileException)) {
				throw TechConsoleUtil.createException(_logger, "TechConsole.config.loadfiles.error", e, folder);
			}
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}

		return files;
	}

	@Override
	public boolean setWebconsoleDisabled(boolean flag) {
		// The in-memory flag changes first, so getWebconsoleDisabled reflects the request even
		// when nothing is written below.
		this.webConsoleEnabled = !flag;

		try {
			Configuration config = configAdmin.getConfiguration("com.ge.dspmicro.device.techconsole");

			if (config != null) {
				Dictionary<String, Object> configProps = config.getProperties();
				if (configProps == null)
					configProps = new Hashtable<String, Object>();
				Object oldValue = configProps.get("com.ge.dspmicro.device.techconsole.console.enabled");
				// A missing stored value counts as false, so the first
				// setWebconsoleDisabled(false) compares false with true and writes true.
				boolean oldFlag = false;
				if (oldValue != null) {
					oldFlag = Boolean.parseBoolean(oldValue.toString());
				}

				// Nothing is written and false is returned when the stored value already equals
				// the requested state.
				if (oldFlag == webConsoleEnabled) {
					return false;
				}

				configProps.put("com.ge.dspmicro.device.techconsole.console.enabled", webConsoleEnabled);
				// Persists the flag in ConfigurationAdmin, which delivers the updated properties
				// to whatever is registered for that PID.
				config.update(configProps);
				_logger.info(_resources.getString("TechConsole.config.update.success ", webConsoleEnabled));
				return true;
			}
		} catch (IOException e) {
			throw TechConsoleUtil.createException(_logger, "TechConsole.config.update.failed", e);
		}
		// Reached only when getConfiguration returned null.
		return false;
	}

	@Override
	public boolean getWebconsoleDisabled() {
		return !this.webConsoleEnabled;
	}

	public boolean isConfigReadyCallbackSet() {
		return this.configReadyCallback != null;
	}

	public String getPredixCloudServiceUrl() {
		if (this.predixCloudClient != null) {
			return this.predixCloudClient.getRestServerUrl();
		}
		return null;
	}

	public String getExtraUploadServiceUrl() {
		if (this.extraUploadCloudClient != null) {
			return this.extraUploadCloudClient.getRestServerUrl();
		}
		return null;
	}

	@Reference
	public void setConfigAdmin(final ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}

	public void unsetConfigAdmin(final ConfigurationAdmin configAdmin) {
		this.configAdmin = null;
	}

	// Writes the upload to a temp file, checks its detected content type, then moves it into the
	// target folder and notifies listeners; any failure removes the temp file and surfaces as a
	// FileConfigException.
	public FileInfo uploadFile(final String destDir, final String fileName, final FileItem fileItem) {
		File tmpFile = null;
		InputStream typeCheckStream = null;
		try {
			Path destFolder = buildPath(destDir);
			if (destFolder == null) {
				throw TechConsoleUtil.createFileConfigException(_logger, fileItem.getName(), "TechConsole.config.upload.invalid.dir.error",
						null, destDir);
			}

			// Rejects names that escape the folder before anything is written to disk.
			File destFile = resolveFile(destFolder, fileName);

			File tmpFolder = new File(TMP_FOLDER);
			tmpFolder.mkdirs();
			// Checked before the move, because afterwards the file always exists; this picks
			// REPLACED or ADDED.
			boolean destFileExists = destFile.exists();
			// createTempFile needs a prefix of at least three characters, so a file name such as
			// "ab" throws IllegalArgumentException, which the catch turns into an upload error.
			tmpFile = File.createTempFile(fileName, null, tmpFolder);
			fileItem.write(tmpFile);

			// Tika inspects the file, and because the temp name ends in the default ".tmp" suffix
			// the result rests mainly on content.
			String contentType = tika.detect(tmpFile);

			if (contentType == null || !validateContentType(contentType)) {
				throw TechConsoleUtil.createFileConfigException(_logger, fileItem.getName(),
						"TechConsole.config.upload.unsupported.file.type.error", null, fileName,
						contentType == null ? "Unknown ContentType" : contentType);
			}

			// Target folders are created on demand, matching listFiles, which treats a missing
			// folder as empty.
			if (!destFolder.toFile().exists()) {
				destFolder.toFile().mkdirs();
			}

			// REPLACE_EXISTING lets an upload overwrite a file of the same name.
			Files.move(tmpFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			ConfigFileChangeType changeType = destFileExists ? ConfigFileChangeType.REPLACED
					: ConfigFileChangeType.ADDED;
			notifyFileChanges(destDir, fileName, changeType);

			FileInfo uploadedFile = new FileInfo();
			uploadedFile.setFileName(fileName);
			// Size comes from the uploaded item and the timestamp is the current time, not the
			// file's modification time.
			uploadedFile.setBytes(fileItem.getSize());
			uploadedFile.setTimestamp(new Date().getTime());
			_logger.info(_resources.getString("TechConsole.config.uploaded", destDir, fileName));
			return uploadedFile;
		} catch (Exception e) {
			// After a successful move nothing remains at the temp path, so this delete only
			// matters when the move has not happened.
			if (tmpFile != null) {
				tmpFile.delete();
			}
			// Errors already shaped for the caller pass through unchanged; anything else is
			// wrapped with its message.
			if (e instanceof FileConfigException) {
				throw (FileConfigException) e;
			} else {
				throw TechConsoleUtil.createFileConfigException(_logger, fileItem.getName(), "TechConsole.config.upload.error", e,
						fileName, e.getMessage());
			}
		} finally {
			if (typeCheckStream != null) {
				try {
					typeCheckStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	// Checks the folder and name, records the file's details, deletes it and notifies listeners
	// with DELETED.
	public FileInfo deleteFile(final String folder, final String file) {
		try {
			Path folderPath = buildPath(folder);
			if (folderPath == null) {
				throw TechConsoleUtil.createFileConfigException(_logger, file, "TechConsole.config.delete.file.invalid.folder.error", null, file, folder == null ? "" : folder);
			}
			File fileToDelete = resolveFile(folderPath, file);
			if (!fileToDelete.exists()) {
				throw TechConsoleUtil.createFileConfigException(_logger, file, "TechConsole.config.delete.file.not.found.error", null, file);
			}

			// Captured before the delete, since the length of a deleted file reads as 0.
			FileInfo deletedFile = new FileInfo();
			deletedFile.setFileName(file);
			deletedFile.setBytes(fileToDelete.length());
			deletedFile.setTimestamp(new Date().getTime());

			fileToDelete.delete();
			notifyFileChanges(folder, file, ConfigFileChangeType.DELETED);
			_logger.info(_resources.getString("TechConsole.config.deleted", folder, file));
			return deletedFile;
		} catch (IOException e) {
			throw TechConsoleUtil.createFileConfigException(_logger, file, "TechConsole.config.delete.file.error", null, file, e.getMessage());
		}
	}

	// Listeners are called in order on the caller's thread; an exception from one is logged and
	// ends the loop, so the remaining listeners are not told.
	private void notifyFileChanges(final String folder, final String file, final ConfigFileChangeType changeType) {
		try {
			for (IConfigFileChangedListener listener : configFileChangedListeners) {
				listener.configFileChanged(folder, file, changeType);
			}
		} catch (Exception ex) {
			_logger.error(_resources.getString("TechConsole.config.change.notify.error"), ex);
		}
	}

	// Called only from activate, so each client exists only if its factory was bound and its URL
	// was non-empty at activation; a factory bound later creates no client.
	private void initCloudClient() {
		try {
			if (predixCloudHttpClientFactory != null && predixCloudUrl != null && !predixCloudUrl.isEmpty()) {
				IHttpClient predixCloudHttpClient = predixCloudHttpClientFactory.createPredixCloudHttpClient();
				this.predixCloudClient = new CloudConfigManagementClient(predixCloudHttpClient, predixCloudUrl);
				if (_logger.isDebugEnabled()) {
					_logger.debug("Set Predix cloud HTTP Client");
				}
			}

			if (httpClientFactory != null && extraUploadUrl != null && !extraUploadUrl.isEmpty()) {
				IHttpClient httpClient = httpClientFactory.createHttpClient();
				this.extraUploadCloudClient = new CloudConfigManagementClient(httpClient, extraUploadUrl);
				if (_logger.isDebugEnabled()) {
					_logger.debug("Set additional upload HTTP Client");
				}
			}
		} catch (ConfigurationException e) {
			_logger.error(
					_resources.getString("TechConsole.config.predix.cloud.http.client.create.error", e.getMessage()), e);
		}
	}

	// Any substring match counts: "application/xhtml+xml" passes through "xml", while
	// "application/json" fails.
	private boolean validateContentType(final String contentType) {
		boolean valid = false;
		for (String validContentType : VALID_CONTENT_TYPES) {
			if (contentType.contains(validContentType)) {
				valid = true;
			}
		}
		return valid;
	}

	// With base /root/config, "../x" normalizes to /root/x, which does not start with the base and
	// is rejected; "" or "." resolves to the base itself and is rejected too.
	private File resolveFile(final Path folder, final String name) throws IOException {
		Path base = folder.toAbsolutePath().normalize();
		Path target = base.resolve(name).normalize();
		if (target.equals(base) || !target.startsWith(base)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target.toFile();
	}

	// Returns null for names not configured, and for configured names whose canonical path falls
	// outside ROOT_FOLDER, such as "../etc".
	private Path buildPath(String path) throws IOException {
		if (path == null || !folders.contains(path)) {
			return null;
		}
		Path resolvedPath = Paths.get(ROOT_FOLDER).resolve(path);

		/*
		 * guard against path redirection, e.g. something like: debug/../../../ or
		 * ../../something
		 */
		String fullPath = resolvedPath.toFile().getCanonicalPath();
		String osgiRoot = Paths.get(ROOT_FOLDER).toFile().getCanonicalPath();
		if (fullPath.startsWith(osgiRoot)) {
			return resolvedPath;
		}
		return null;
	}

	@Override
	public boolean getMbsaStatus() {
		return mbsaStatus;
	}

	/**
	 * Restarts the container by stopping the system bundle from a background
	 * thread after a short delay.
	 * 
	 * @return true, once the restart was issued
	 */
	public boolean restartContainer() {

		// componentCtx is set in activate, so this needs an activated component.
		BundleContext bundleContext = this.componentCtx.getBundleContext();

		// Bundle id 0 is the OSGi system bundle, and stopping it shuts down the framework.
		final Bundle systemBundle = bundleContext.getBundle(0);

		_logger.info("In restartContainer():..... Stopping the System Bundle!");

		// The stop runs on its own thread after a 2-second sleep, so this method returns true
		// before the framework goes down.
		Thread t = new Thread("Stopper") {
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ie) {
					// don't care...
				}
				_logger.info("In restartContainer():..... Shutting down server now!");

				try {
					systemBundle.stop();
				} catch (BundleException be) {
					_logger.warn("Problem stopping or restarting the Framework", be);
				}
			}
		};

		t.start();

		return true;
	}

	@Override
	public String pushConfigFoldersToCloud() {
		// Preconditions are checked in order: folders configured, device id non-blank, then at
		// least one upload client.
		if (folders == null || folders.isEmpty()) {
			throw TechConsoleUtil.createException(_logger, "TechConsole.config.push.no.config.folders.error", null);
		}
		if (deviceId == null || deviceId.trim().length() == 0) {
			throw TechConsoleUtil.createException(_logger, "TechConsole.config.push.no.deviceid.error", null);
		}

		if (predixCloudClient == null && extraUploadCloudClient == null) {
			throw TechConsoleUtil.createException(_logger, "TechConsole.config.upload.client.missing.error", null);
		}

		// Only the caller that flips the flag from false to true proceeds; a concurrent caller
		// gets the in-progress error.
		if (isPushingConfigs.compareAndSet(false, true)) {
			try {
				// Without a callback the push runs synchronously; with one, the folder names are
				// handed to the callback and an in-progress message is returned.
				if (configReadyCallback == null) {
					pushConfigFolders();
					if (predixCloudClient != null && extraUploadCloudClient != null) {
						return _resources.getString("TechConsole.config.push.successful.both",
								predixCloudClient.getRestServerUrl(), extraUploadCloudClient.getRestServerUrl());
					}
					// The check above ensures that at least one client is non-null when this line
					// is reached.
					return _resources.getString("TechConsole.config.push.successful",
							predixCloudClient != null ? predixCloudClient.getRestServerUrl() : extraUploadCloudClient.getRestServerUrl());
				} else {
					configReadyCallback.configurationsReady(folders.toArray(new String[0]));
					return _resources.getString("TechConsole.config.push.inprogress");
				}
			} catch (ConfigsPushException e) {
				throw new TechConsoleException(e.getMessage(), e);
			} catch (ConfigurationReadyCallbackException e) {
				throw new TechConsoleException(e.getMessage(), e);
			} finally {
				// Clears the flag on every outcome, including as soon as the callback returns.
				isPushingConfigs.compareAndSet(true, false);
			}
		} else {
			throw TechConsoleUtil.createException(_logger, "TechConsole.config.push.inprogress.error", null);
		}
	}

	// Zips the configured folders under ROOT_FOLDER into configs.zip, pushes it to the Predix
	// client and then the extra client if present, and deletes the zip afterwards.
	public void pushConfigFolders() throws ConfigsPushException {
		Path zipConfigs = null;
		try {
			zipConfigs = TechConsoleUtil.zipConfigs(ROOT_FOLDER, folders, "configs.zip");
			if (predixCloudClient != null) {
				predixCloudClient.pushZipConfig(deviceId, zipConfigs, "configs.zip");
				_logger.info(_resources.getString("TechConsole.config.pushed", "configs.zip", predixCloudClient.getRestServerUrl()));
			}
			if (extraUploadCloudClient != null) {
				extraUploadCloudClient.pushZipConfig(deviceId, zipConfigs, "configs.zip");
				_logger.info(_resources.getString("TechConsole.config.pushed", "configs.zip", extraUploadCloudClient.getRestServerUrl()));
			}
		} catch (IOException | InterruptedException | URISyntaxException e) {
			// Missing-file errors carry the exception message; other failures use the message key
			// without arguments.
			if (e instanceof FileNotFoundException || e instanceof NoSuchFileException) {
				// IO Exception
				String errMsg = _resources.getString("TechConsole.config.push.missing.file.error", e.getMessage());
				_logger.error(errMsg, e);
				throw new ConfigsPushException(errMsg, e);
			}
			String errMsg = _resources.getString("TechConsole.config.push.missing.file.error");
			_logger.error(errMsg);
			throw new ConfigsPushException(errMsg, e);
		} finally {
			// The zip is removed whether or not the push succeeded.
			if (zipConfigs != null && Files.exists(zipConfigs)) {
				try {
					Files.delete(zipConfigs);
				} catch (IOException ioex) {
					_logger.error("Failed to delete " + zipConfigs, ioex);
				}
			}
		}
	}

	@Reference(type = '*')
	public void addConfigFileChangedListener(final IConfigFileChangedListener listener) {
		this.configFileChangedListeners.add(listener);
	}

	public void removeConfigFileChangedListener(final IConfigFileChangedListener listener) {
		this.configFileChangedListeners.remove(listener);
	}
	
	// Optional reference; while it is bound, pushConfigFoldersToCloud delegates to it instead of
	// uploading.
	@Reference(type = '?')
	public void setConfigReadyCallback(IConfigurationsReadyCallback callback) {
		this.configReadyCallback = callback;
	}

	public void unsetConfigReadyCallback(IConfigurationsReadyCallback callback) {
		this.configReadyCallback = null;
	}
	
	@Reference(type = '?')
	public void setPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory httpClientFactory) {
		this.predixCloudHttpClientFactory = httpClientFactory;
	}
	
	// Acts only when the departing factory is the bound one: its HTTP client is released and the
	// cloud client dropped, so getPredixCloudServiceUrl then returns null.
	public void unsetPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory clientFactory) {
		if (clientFactory == predixCloudHttpClientFactory) {
			if (predixCloudClient != null) {
				predixCloudHttpClientFactory.deleteHttpClient(predixCloudClient.getHttpClient());
				predixCloudClient = null;
			}
			predixCloudHttpClientFactory = null;
		}
	}

	@Reference(type = '?')
	public void setHttpClientFactory(IHttpClientFactory httpClientFactory) {
		this.httpClientFactory = httpClientFactory;
	}

	// Same as the Predix factory unbind, for the additional upload client.
	public void unsetHttpClientFactory(IHttpClientFactory factory) {
		if (factory == httpClientFactory) {
			if (extraUploadCloudClient != null) {
				httpClientFactory.deleteHttpClient(extraUploadCloudClient.getHttpClient());
				extraUploadCloudClient = null;
			}
			httpClientFactory = null;
		}
	}

	// Metatype definition read through Configurable in loadDictionary; both URLs are optional and
	// default to "".
	@Meta.OCD(name = "%component.name")
	interface TechConsoleConfiguration {
		@Meta.AD(id = KEY_PREDIX_CLOUD_URL, name = "%predixcloudurl.name", description = "%predixcloudurl.description", required = false, deflt = "")
		String predixCloudUrl();

		@Meta.AD(id = KEY_ADDITIONAL_UPLOAD_URL, name = "%extrauploadurl.name", description = "%extrauploadurl.description", required = false, deflt = "")
		String extraUploadUrl();
	}
}
