/*
 * Keeps a map from each registered Configurable service's "configurable_type" property to its
 * ServiceReference, and uses it to move configuration trees in and out of those services as whole
 * zip archives or single XML/bin streams. A ServiceTracker fills and empties the map through the
 * synchronized addingService and removedService callbacks. Each public operation first takes a
 * copy of the map from getRefMap, looks up the reference by type, and fetches the service only
 * after checking its import/export support property. Failures are returned as Status objects
 * carrying CftError codes rather than thrown.
 */
package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.mbs.services.configtree.CftError;
import com.zalnoren.mbs.services.configtree.CftException;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.mbs.services.configtree.ConfigUtils;
import com.zalnoren.mbs.services.configtree.Configurable;
import com.zalnoren.mbs.services.configtree.ImportExportUtil;
import com.zalnoren.mbs.services.configtree.MemoryConfigurable;
import com.zalnoren.mbs.services.configtree.Status;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * ConfigTreeAdmin service implementation.
 * 
 */
public class ConfigTreeAdminImpl implements ConfigTreeAdmin,
		ServiceTrackerCustomizer {

	/** The debug level used */
	public static final int LOG_LEVEL = 3;

	/**
	 * Matches only Configurable services that carry a "configurable_type" property with any value.
	 */
	private final static String SERVICE_FILTER = "(&(objectClass="
			+ Configurable.class.getName() + ")("
			+ "configurable_type" + "=*))";

	private BundleContext bc = null;

	private ServiceTracker cftServiceTracker;

	/**
	 * contains entries: type - ServiceReference to Configurable service for
	 * type
	 */
	private final Map typeToConfigurableRef;

	/**
	 * Constructs the admin.
	 * 
	 * @param bc
	 *            The bundle context to use.
	 */
	public ConfigTreeAdminImpl(BundleContext bc) {
		this.bc = bc;
		// The map must exist before the tracker is opened, because open() calls addingService for
		// services already registered, and that callback gives up on a null map.
		this.typeToConfigurableRef = new HashMap();

		// listen Configurable services appearance / disappearance
		try {
			this.cftServiceTracker = new ServiceTracker(bc, bc
					.createFilter(SERVICE_FILTER), this);
			this.cftServiceTracker.open();
		} catch (InvalidSyntaxException e) {
			// On a bad filter the tracker field stays null, and release checks for that before
			// closing it.
			Logger.error(LOG_LEVEL, "The filter cannot be parsed!", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.configtree.ConfigTreeAdmin#release()
	 */
	public synchronized void release() {
		Map typeToConfigurableRef = this.typeToConfigurableRef;
		if (typeToConfigurableRef == null) {
			return;
		}

		// The tracker is null here if the filter failed to parse in the constructor.
		if (cftServiceTracker != null) {
			cftServiceTracker.close();
		}
		for (Iterator iterator = typeToConfigurableRef.values().iterator(); iterator
				.hasNext();) {
			ServiceReference ref = (ServiceReference) iterator.next();
			bc.ungetService(ref);
		}
		// Emptying the shared map means later lookups through getRefMap find no types.
		typeToConfigurableRef.clear();
		typeToConfigurableRef = null;

		bc = null;
	}

	/**
	 * Returns a sorted copy of the currently registered types, e.g. keys {"net","app"} become
	 * ["app","net"].
	 */
	public String[] getConfigurableTypes() {
		Map typeToConfigurableRef = getRefMap();
		if (typeToConfigurableRef == null) {
			return null;
		}

		String[] types = null;
		Set keys = typeToConfigurableRef.keySet();
		types = (String[]) keys.toArray(new String[keys.size()]);
		Arrays.sort(types);
		return types;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalnoren.mbs.services.configtree.ConfigTreeAdmin#exportZip(java.
	 * util.zip.ZipOutputStream, java.lang.String[], java.lang.String)
	 */
	public Status[] exportZip(ZipOutputStream zos, String[] configurableTypes,
			String format) {
		Map typeToConfigurableRef = getRefMap();
		if (typeToConfigurableRef == null) {
			return null;
		}

		List statusList = new ArrayList();
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.info(LOG_LEVEL, "Start project export...");
		}
		String[] configTypes;
		if (configurableTypes == null) {
			// With no types given, exports every registered type whose reference permits export (a
			// missing property counts as permitted). An explicit list is used as given, so types
			// with no service still get a status.
			configTypes = getConfigTypes(false, true, typeToConfigurableRef);
		} else {
			configTypes = configurableTypes;
		}

		if (configTypes.length == 0 && Logger.isDebugOn(LOG_LEVEL)) {
			Logger.info(LOG_LEVEL, "No Configurables to export.");
		}

		// A directory entry "configuration/" is written before any Configurable is exported.
		String exportFile = "configuration" + "/";

		try {
			zos.putNextEntry(new ZipEntry(exportFile));
			for (int i = 0; i < configTypes.length; i++) {
				String cftType = configTypes[i];
				ServiceReference ref = (ServiceReference) typeToConfigurableRef
						.get(cftType);
				// Returns null when export is not supported, when no reference exists, or when
				// fetching the service fails.
				Configurable conf = getConfigurable0(ref, false, true);
				if (conf != null) {
					try {
						ConfigNode rootConfCn = conf.getConfig();
						// A Configurable with no configuration still produces output: an empty
						// node named after its type.
						if (rootConfCn == null) {
							rootConfCn = new ConfigNode();
						}
						// The root is renamed to the service's own type so the exported data is
						// filed under that type.
						rootConfCn.setName(conf.getType());

						statusList.add(ImportExportUtil.exportZip(rootConfCn,
								zos, format));
					} catch (CftException e) {
						CftError err = new CftError(e, 109);
						Status status = Status.createStatus(
								0, cftType);
						status.addError(err);
						statusList.add(status);
					} catch (Throwable t) {
						CftError err = new CftError(t.getMessage(),
								109);
						Status status = Status.createStatus(0,
								cftType);
						status.addError(err);
						statusList.add(status);
					}
				} else {
					// A present reference that declares export unsupported gets code 103; a
					// missing reference, or a service that could not be fetched, gets code 104.
					if (ref != null
							&& !isSupport(ref, "export_supported")) {
						CftError err = new CftError(
								"The Configurable (type = " + cftType
										+ ") does not support export operation!",
								103);
						Status status = Status.createStatus(
								2, cftType);
						status.addError(err);
						statusList.add(status);
					} else {
						CftError err = new CftError(
								"The Configurable (type = " + cftType
										+ ")is not available",
								104);
						Status status = Status.createStatus(
								0, cftType);
						status.addError(err);
						statusList.add(status);
					}
				}
			}
		} catch (Throwable e) {
			// A failure outside the per-type handling, such as in putNextEntry, ends the loop and
			// adds one status with no type.
			Logger.error(LOG_LEVEL, e.getMessage(), e);
			statusList.add(Status.createStatus(0, null));
		} finally {
			try {
				// Runs on failure too, so the last open entry is closed before the statuses are
				// returned.
				zos.closeEntry();
			} catch (IOException e) {
				String msg = "The zip entry can not be closed";
				Logger.error(LOG_LEVEL, msg, e);
			}
		}
		return ConfigUtils.convertToStatusArray(statusList);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalnoren.mbs.services.configtree.ConfigTreeAdmin#importZip(java.util
	 * .zip.ZipInputStream, java.lang.String[], java.lang.String)
	 */
	public Status[] importZip(ZipInputStream zin, String[] configurableTypes,
			String format) {
		Map typeToConfigurableRef = getRefMap();
		if (typeToConfigurableRef == null) {
			return null;
		}

		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.info(LOG_LEVEL, "Start project import...");
		}
		List statusList = new ArrayList(10);
		Collection listOfImportTypes = null;
		// A null list means import every type found. The set copy deduplicates the requested types
		// and lets found types be removed without touching the caller's array.
		if (configurableTypes != null) {
			listOfImportTypes = new HashSet();
			listOfImportTypes.addAll(Arrays.asList(configurableTypes));
		}
		ZipEntry zipEntry = null;

		String configurableType = null;

		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.info(LOG_LEVEL, "Start project extract...");
		}

		try {
			zipEntry = zin.getNextEntry();
			// An archive with no entries at all returns a single 108 status at once;
			// configurableType is still null here.
			if (zipEntry == null) {
				String msg = "Invalid Zip";
				CftError err = new CftError(msg,
						108);
				Status status = Status.createStatus(0,
						configurableType);
				status.addError(err);
				statusList.add(status);

				Logger.error(LOG_LEVEL, msg);
				return (Status[]) statusList.toArray(new Status[statusList
						.size()]);
			}

			// A do-while is used because the first entry was already read to check for an empty
			// archive.
			do {
				try {
					String zipEntryName = zipEntry.getName();
					if (zipEntry.isDirectory()) {
						// A continue inside this do-while jumps to the loop condition, which reads
						// the next entry; the finally block closes the current entry first.
						continue;
					}

					// The word may appear anywhere in the entry name, not only as a prefix.
					if (zipEntryName.indexOf("configuration") == -1) {
						continue;
					}

					String[] configParam = ConfigUtils
							.parseConfigPath(zipEntryName);
					if (configParam == null) {
						String msg = "Bad configuration directory structure for: "
								+ zipEntryName;
						CftError err = new CftError(msg,
								106);
						// configurableType still holds the type of the previous entry, or null, so
						// this status carries that value.
						Status status = Status.createStatus(
								0, configurableType);
						status.addError(err);
						statusList.add(status);

						Logger.error(LOG_LEVEL, msg);
						continue;
					}

					// The first element of the parsed path is the type; entries for types that
					// were not requested are skipped.
					configurableType = configParam[0];
					if (listOfImportTypes != null) {
						if (!listOfImportTypes.contains(configurableType)) {
							continue;
						}
					}

					try {
						ServiceReference ref = (ServiceReference) typeToConfigurableRef
								.get(configurableType);
						Configurable cft = getConfigurable0(ref, true, false);

						Status status;
						if (cft != null) {
							// Reads the node from zin at the current entry; the Status returned by
							// setConfig is recorded unchanged.
							ConfigNode rootCN = ImportExportUtil.importZip(
									configurableType, zin, format);
							status = cft.setConfig(rootCN);
						} else {
							int stat;
							int errorCode;
							String msg;
							if (ref != null
									&& !isSupport(ref,
											"import_supported")) {
								msg = "Import is not supported: "
										+ configurableType;
								stat = 2;
								errorCode = 102;
							} else {
								msg = "Invalid config type: "
										+ configurableType;
								stat = 0;
								errorCode = 104;
							}

							CftError err = new CftError(msg, errorCode);

							status = Status.createStatus(stat, configurableType);
							status.addError(err);
						}
						statusList.add(status);
						if (listOfImportTypes != null) {
							// The type is removed only on this path, so a type whose import threw
							// stays in the set and is later also reported with code 105.
							listOfImportTypes.remove(configurableType);
						}
					} catch (CftException e) {
						CftError err = new CftError(e, 109);
						Status status = Status.createStatus(
								0, configurableType);
						status.addError(err);
						statusList.add(status);
						Logger.error(LOG_LEVEL, e.getMessage());
					} catch (Throwable e) {
						String msg = "Invalid content: " + zipEntryName;

						CftError err = new CftError(msg,
								109);
						err.setThrowable(e);

						Status status = Status.createStatus(
								0, configurableType);
						status.addError(err);
						statusList.add(status);

						Logger.error(LOG_LEVEL, msg, e);
					}
				} finally {
					// Closes every entry, including skipped ones, before the next getNextEntry
					// call.
					zin.closeEntry();
				}
			} while ((zipEntry = zin.getNextEntry()) != null);

			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.info(LOG_LEVEL, "Finished project extract.");
			}
		} catch (Throwable e) {
			// An error while reading entries ends the whole loop; the status uses the last type
			// seen.
			String msg = e.getMessage();

			CftError err = new CftError(msg, 109);
			Status status = Status.createStatus(0,
					configurableType);
			status.addError(err);
			statusList.add(status);

			Logger.error(LOG_LEVEL, msg);
		}

		// Requested types never met in the archive each get a 105 status, e.g. a request for
		// {"a","b"} with only "a" in the zip reports "b".
		if (listOfImportTypes != null && !listOfImportTypes.isEmpty()) {
			for (Iterator iterator = listOfImportTypes.iterator(); iterator
					.hasNext();) {
				String type = (String) iterator.next();

				String msg = "Zip doesn't contain specified Configurable type: "
						+ type;
				CftError err = new CftError(msg,
						105);
				Status status = Status.createStatus(0, type);
				status.addError(err);
				statusList.add(status);

				Logger.error(LOG_LEVEL, msg);
			}
		}

		Status[] arr = convertToErrArray(statusList);
		return arr;
	}

	/**
	 * No import or export check is made here; any registered type whose service can be fetched is
	 * returned.
	 */
	public Configurable getConfigurable(String type) {
		Map typeToConfigurableRef = getRefMap();
		if (typeToConfigurableRef == null) {
			return null;
		}
		return getConfigurable0((ServiceReference) typeToConfigurableRef
				.get(type), false, false);
	}

	/**
	 * With both flags false any non-null reference qualifies. Exceptions are logged and turned
	 * into a null result, which callers treat like a missing service.
	 */
	private Configurable getConfigurable0(ServiceReference ref,
			boolean checkImportSupported, boolean checkExportSupported) {
		try {
			if (ref != null && isSupport(ref, checkImportSupported,
					checkExportSupported)) {
				return (Configurable) Activator.SECURITY_UTIL.getService(ref,
						bc);
			}
		} catch (Exception e) {
			Logger.error(LOG_LEVEL, "Failed to get Configurable service.", e);
		}

		return null;
	}

	/**
	 * Combines the requested checks, e.g. import=true and export=false reads only
	 * "import_supported". Both false always yields true.
	 */
	private static boolean isSupport(ServiceReference ref,
			boolean checkImportSupported, boolean checkExportSupported) {
		// by default support all operations
		boolean isSupport = true;

		if (checkImportSupported) {
			isSupport = isSupport(ref, "import_supported");
		}

		if (checkExportSupported) {
			isSupport = isSupport
					&& isSupport(ref, "export_supported");
		}

		return isSupport;
	}

	/**
	 * Accepts only the two support property names; an absent property means the operation is
	 * supported.
	 */
	private static boolean isSupport(ServiceReference ref, String what) {
		if (ref == null) {
			throw new IllegalArgumentException("Undefied service reference");
		}

		if (!"export_supported".equals(what)
				&& !"import_supported".equals(what)) {
			throw new IllegalArgumentException(
					"Unsupported configurable operation: " + what);
		}

		Boolean b = (Boolean) ref.getProperty(what);
		return b == null ? true : b.booleanValue();
	}

	/**
	 * The result follows the map's iteration order and is not sorted.
	 */
	private static String[] getConfigTypes(boolean isImportSupported,
			boolean isExportSupported, Map typeToConfigurableRef) {
		ArrayList al = new ArrayList();
		for (Iterator iterator = typeToConfigurableRef.values().iterator(); iterator
				.hasNext();) {
			ServiceReference ref = (ServiceReference) iterator.next();
			if (isSupport(ref, isImportSupported, isExportSupported)) {
				al.add(ref.getProperty("configurable_type"));
			}
		}

		return (String[]) al.toArray(new String[al.size()]);
	}

	/**
	 * Returns null for a null list, otherwise an array of the same statuses in list order.
	 */
	public static Status[] convertToErrArray(List list) {
		Status[] arr = null;
		if (list != null) {
			arr = new Status[list.size()];
			list.toArray(arr);
		}
		return arr;
	}

	/**
	 * A null path means the Configurable's whole root node.
	 */
	public Status exportConfig(String configurableType, OutputStream out,
			String format) {
		return exportConfig(configurableType, out, format, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalnoren.mbs.services.configtree.ConfigTreeAdmin#exportConfig(java
	 * .lang.String, java.io.OutputStream, java.lang.String, java.lang.String[])
	 */
	public Status exportConfig(String configurableType, OutputStream out,
			String format, String[] path) {
		// When no map is available, a single 109 status is returned instead of null, unlike the
		// zip methods.
		Map typeToConfigurableRef = getRefMap();
		if (typeToConfigurableRef == null) {
			String msg = "ConfigtTreeAdmin was stopped!";
			CftError err = new CftError(msg, 109);
			Status status = Status.createStatus(0,
					configurableType);
			status.addError(err);
			return status;
		}

		if (configurableType == null) {
			Status status = Status.createStatus(0, null);
			CftError err = new CftError(
					"The ConfigType is not available! The path is null or empty. "
							+ "The first element of path MUST contain ConfigType",
					106);
			status.addError(err);
			return status;
		}

		ServiceReference ref = (ServiceReference) typeToConfigurableRef
				.get(configurableType);
		// Only export support is checked; a missing property counts as supported.
		Configurable configurable = getConfigurable0(ref, false, true);
		if (configurable == null) {
			Status status;
			if (ref != null
					&& !isSupport(ref, "export_supported")) {
				CftError err = new CftError("The Configurable (type = "
						+ configurableType + ") does not support export operation!",
						103);
				status = Status.createStatus(2,
								configurableType);
				status.addError(err);
			} else {
				String msg = "No such configurable: " + configurableType;
				CftError err = new CftError(msg, 104);
				status = Status.createStatus(0,
								configurableType);
				status.addError(err);
			}
			return status;
		}

		// Label used in the returned statuses and passed to the XML/bin writers.
		String pathToNode = configurableType + ConfigUtils.pathToString(path);
		try {
			// Only a MemoryConfigurable honours the path; any other Configurable exports its whole
			// root and ignores path.
			ConfigNode exportedNode = (configurable instanceof MemoryConfigurable)?
					// if MemoryConfigurable
					((MemoryConfigurable)configurable).getConfig(path): // get config node by path
					// else
					configurable.getConfig(); // get config node for Configurable root
			// A missing node gives a status of 1 with no error, and nothing is written.
			if (exportedNode == null) {
				Status status = Status.createStatus(1, pathToNode);
				return status;
			}

			if (exportedNode.getName() == null) {
				exportedNode.setName(configurableType);
			}

			// The buffer is flushed but not closed, so the caller's stream stays open.
			BufferedOutputStream bout = new BufferedOutputStream(out);
			// now export to XML or BIN
			if ("xml".equals(format)) {
				XMLUtils.toXML(exportedNode, bout, pathToNode);
			} else if ("bin".equals(format)) {
				BinUtils.toBinFile(pathToNode, exportedNode, bout);
			} else {
				String msg = "Unsupported Configurable type. It can be: xml or bin";
				CftError err = new CftError(msg, 107);
				Status status = Status.createStatus(0, pathToNode);
				status.addError(err);
				return status;
			}
			bout.flush();

			Logger.debug(LOG_LEVEL, "Exported.");
			Status status = Status.createStatus(1, pathToNode);
			return status;
		} catch (CftException e) {
			Logger.error(LOG_LEVEL, null, e);

			CftError err = new CftError(e, 109);
			Status status = Status.createStatus(0, pathToNode);
			status.addError(err);
			return status;
		} catch (Throwable e) {
			Logger.error(LOG_LEVEL, null, e);

			CftError err = new CftError(e.getMessage(), 109);
			err.setThrowable(e);
			Status status = Status.createStatus(
				0, pathToNode);
			status.addError(err);
			return status;
		}
	}

	/**
	 * A null path means the Configurable's root node.
	 */
	public Status importConfig(String configurableType, InputStream io, String format) {
		return importConfig(configurableType, io, format, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalnoren.mbs.services.configtree.ConfigTreeAdmin#importConfig(java
	 * .lang.String, java.io.InputStream, java.lang.String, java.lang.String[])
	 */
	public Status importConfig(String configurableType, InputStream io,
			String format, String[] path) {
		Status status = null;
		ConfigNode cn = null;

		Map typeToConfigurableRef = getRefMap();
		if (typeToConfigurableRef == null) {
			String msg = "ConfigtTreeAdmin was stopped!";
			CftError err = new CftError(msg, 109);
			status = Status.createStatus(0,
					configurableType);
			status.addError(err);
			return status;
		}

		// Built before the type is looked up; a null type gives a "null" prefix and is reported as
		// "No such configurable: null".
		String pathToNode = configurableType + ConfigUtils.pathToString(path);
		try {
			ServiceReference ref = (ServiceReference) typeToConfigurableRef
					.get(configurableType);
			// Only import support is checked; a missing property counts as supported.
			Configurable configurable = getConfigurable0(ref, true, false);
			if (configurable == null) {
				if (ref != null && !isSupport(ref, "import_supported")) {
					CftError err = new CftError("The Configurable (type = "
							+ configurableType + ") does not support import operation!",
							102);
					status = Status.createStatus(2,
									configurableType);
					status.addError(err);
				} else {
					String msg = "No such configurable: " + configurableType;
					CftError err = new CftError(msg, 104);
					status = Status.createStatus(0, configurableType);
					status.addError(err);
				}
				return status;
			}

			// The wrapper is not closed, so the caller keeps ownership of the input stream.
			BufferedInputStream bio = new BufferedInputStream(io);
			// Any format other than "xml" or "bin" is reported as an unsupported format and
			// nothing is passed to setConfig.
			if ("xml".equals(format)) {
				cn = XMLUtils.fromXML(pathToNode, bio);
			} else if ("bin".equals(format)) {
				cn = BinUtils.fromBin(bio);
			} else {
				String msg = "Unsupported Configurable type. It can be: xml or bin";
				CftError err = new CftError(msg, 107);
				status = Status.createStatus(0, pathToNode);
				status.addError(err);
				return status;
			}
			
			// now set config in Configurable
			return (configurable instanceof MemoryConfigurable)?
					((MemoryConfigurable)configurable).setConfig(path, cn): // if MemoryConfigurable
					configurable.setConfig(cn); // else

		} catch (CftException e) {
			Logger.error(LOG_LEVEL, null, e);

			CftError err = new CftError(e, 109);
			status = Status.createStatus(0, pathToNode);
			status.addError(err);
			return status;
		} catch (Throwable e) {
			Logger.error(LOG_LEVEL, null, e);
			
			CftError err = new CftError("Invalid content", 109);
			err.setThrowable(e);
			status = Status.createStatus(0, pathToNode);
			status.addError(err);
			return status;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org
	 * .osgi.framework.ServiceReference)
	 */
	public synchronized Object addingService(ServiceReference reference) {
		// The reference is returned even without a type so the tracker keeps it; a later service
		// with an existing type replaces the earlier reference in the map.
		Map typeToConfigurableRef = this.typeToConfigurableRef;
		if (typeToConfigurableRef == null) {
			return null;
		}

		String type = (String) reference
				.getProperty("configurable_type");

		if (type != null) {
			typeToConfigurableRef.put(type, reference);
			return reference;
		}
		return reference;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org
	 * .osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void modifiedService(ServiceReference reference, Object service) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org
	 * .osgi.framework.ServiceReference, java.lang.Object)
	 */
	public synchronized void removedService(ServiceReference reference,
			Object service) {
		Map typeToConfigurableRef = this.typeToConfigurableRef;
		if (typeToConfigurableRef == null) {
			return;
		}
		
		// Removal is by type key alone, so if two services shared a type, removing either one
		// drops that single entry.
		typeToConfigurableRef
				.remove(reference.getProperty("configurable_type"));
	}

	/**
	 * Public operations work on this copy, so they can iterate without holding the lock while
	 * tracker callbacks change the real map.
	 */
	private synchronized Map getRefMap() {
		if (typeToConfigurableRef != null) {
			return new HashMap(typeToConfigurableRef);
		}
		return null;
	}
}
