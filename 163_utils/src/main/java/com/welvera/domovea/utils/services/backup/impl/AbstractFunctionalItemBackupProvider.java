package com.welvera.domovea.utils.services.backup.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvera.domovea.utils.beans.FunctionalItemBackup;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemManager;
import com.welvera.domovea.utils.services.FunctionalItemWithName;
import com.welvera.domovea.utils.services.backup.FunctionalItemBackupProvider;
import com.zalnoren.mbs.services.backup.BackupUtil;
import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//**********************************************************************************************************************
/**
 * Abstract class representing a functional item backup that is being handled by
 * this extended functional item admin.
 * 
 * In this abstract class, the concrete backup of the functional items
 * (creation of the backup and restore) will be implemented.
 * 
 * But is doesn't know what's the list of functional items to backup, the class
 * of each item... so this information will be provided by the concrete
 * implementations. 
 * 
 * All errors raised are specifically caught, logged in ERROR and not thrown to
 * the FIM framework in order to partially manage the error and make the process
 * continue.
 *
 * @param <T>
 *                FunctionalItem to be handled
 * 
 *                @see FunctionalItemBackupProvider<T>
 */
//**********************************************************************************************************************
public abstract class AbstractFunctionalItemBackupProvider<T extends FunctionalItem>
		implements FunctionalItemBackupProvider<T> {

	/** Set a header for all messages logged (DEBUG, WARNING, ERROR) */
	private static final String LOG_HEADER = "{}\t{}\t";

	//*****************************************************************************************************************
	/**
	 * Extension of the files to be written into the backup zip
	 */
	//*****************************************************************************************************************
	protected static final String EXTENSION_FILENAME_BACKUP = ".txt";

	//*****************************************************************************************************************
	/**
	 * Base directory for files to backup and restore.
	 */
	//*****************************************************************************************************************
	protected static final String BASE_DIRECTORY_FOR_FILES_TEMPORARY = ".";

	/** Logger */
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * @return the management factory for the functional items to
	 *         backup
	 */
	protected abstract ExtendedFunctionalItemFactory<T> getFactory();

	/**
	 * @return the management manager for the functional items to
	 *         backup
	 */
	protected abstract ExtendedFunctionalItemManager<T> getManager();

	/**
	 * @return the filename for this functional item backup provider
	 */
	protected abstract String getFilename();

	//*****************************************************************************************************************
	/**
	 * Backup all the functional items handled by this extended functional item
	 * admin.
	 * 
	 * Take all functional items from the extended manager and create a content
	 * for a file through those functional items, write the file to the
	 * base directory and finally create a backup zip that contains all
	 * the files to backup.
	 * 
	 * @see #getFiles()
	 */
	//*****************************************************************************************************************
	@Override
	public void backup(final OutputStream out) {
		// Each call writes one temporary file per provider into the working directory, packs it
		// into the stream, then deletes it. That happens even when packing fails, so the working
		// directory keeps no stale content.
		logDebug("Backup starting...");
		final List<File> files = getFiles();

		// A failure to write to the backup stream is only logged. The caller gets no signal, and
		// the files are still deleted below.
		try {
			BackupUtil.addFiles(new File(BASE_DIRECTORY_FOR_FILES_TEMPORARY), files, out);
		} catch (IOException ex) {
			logError("There was an error copying files.", ex);
		}

		// Deletion runs after the files are added because BackupUtil reads them from disk. A
		// failed delete is only a warning, and the next backup overwrites the same filename.
		for (File file : files) {
			// Remove the temporary files once they have been added to the backup
			if (file.delete()) {
				logDebug("File {} is deleted.", file.getName());
			} else {
				logWarn("File {} is not deleted.", file.getName());
			}
		}
		logDebug("Backup finished...");
	}

	//*****************************************************************************************************************
	/**
	 * Get all the files to backup. 
	 * 
	 * Get the specific file from the concrete
	 * implementation the return the list.
	 * 
	 * @return the files to put in the backup
	 */
	//*****************************************************************************************************************
	private List<File> getFiles() {
		// The list always holds exactly one entry, the file named by getFilename(). It is returned
		// even when creating or writing that file failed.
		final List<File> result = new ArrayList<File>();

		result.add(getFile());

		return result;
	}

	//*****************************************************************************************************************
	/**
	 * Get the file to backup.
	 * 
	 * In this method, we get the filename from the child classes by calling the
	 * concrete implementation of the backup provider in order to know what's
	 * the name of the file we will use.
	 * 
	 * @return the file corresponding to this backup provider
	 */
	//*****************************************************************************************************************
	private File getFile() {
		final String filename = getFilename();
		// The name is resolved against the process working directory, the same "." that backup and
		// restore hand to BackupUtil. The two must stay in agreement, or the file is written in
		// one place and packed or extracted in another.
		File result = new File(filename);

		// An existing file still counts as created. FileWriter truncates it, so leftover content
		// from an earlier run is replaced, not appended.
		boolean fileCreated = false;
		try {
			// atomically creates the new file named by this abstract pathname if and only
			// if a file with this name does not yet exist
			if (result.createNewFile()) {
				logDebug("File {} is created.", filename);
			} else {
				logDebug("File {} already exists.", filename);
			}
			fileCreated = true;
		} catch (IOException ex) {
			logError("There was an error creating the file {}.", filename, ex);
		}

		if (fileCreated) {
			// The whole JSON array goes out without line breaks. restoreFile depends on this,
			// because it reads only the first line.
			try (final FileWriter writer = new FileWriter(result);) {
				// Get the content of all items to be put in the file
				writer.write(getContent());
			} catch (IOException ex) {
				logError("There was an error writing content into the file {}.", filename, ex);
			}
		}

		return result;
	}

	//*****************************************************************************************************************
	/**
	 * Get the content of all the functional items to put in the file
	 * 
	 * @return the content of the file to create
	 */
	//*****************************************************************************************************************
	private String getContent() {
		// With no manager or no items the content is the empty string, not "[]". On restore,
		// readLine on such a file returns null, so no items are restored and the factory is not
		// cleaned.
		final StringBuilder result = getContentForItems(getAllItemsToBackup());

		return result.toString();
	}

	//*****************************************************************************************************************
	/**
	 * Get all the functional items to backup.
	 * 
	 * @return the functional items to backup
	 */
	//*****************************************************************************************************************
	protected List<T> getAllItemsToBackup() {
		List<T> result = new ArrayList<T>();

		final ExtendedFunctionalItemManager<T> manager = getManager();
		if (manager != null) {
			// The copy keeps the list independent of whatever collection the manager returns.
			result = new ArrayList<T>(manager.getAllItems());
		}

		return result;
	}

	//*****************************************************************************************************************
	/**
	 * Create the content of the file for the list of functional items given.
	 * The content will contain a list of functional items representation.
	 * 
	 * Here, we create one serialized representation of the functional item for
	 * each functional item in parameter
	 * 
	 * @param items
	 *           List of functional item
	 * @return the content for the list of functional items
	 * 
	 * @see #getContentForItem(T)
	 */
	//*****************************************************************************************************************
	private StringBuilder getContentForItems(List<T> items) {
		final StringBuilder result = new StringBuilder();

		// The result has the form [json1,json2]. Null items add an empty string, which can leave
		// stray commas, for example "[,{...}]".
		if (items != null && !items.isEmpty()) {
			result.append("[");

			for (T item : items) {
				// Length is greater than 1 once something follows the opening bracket, so the
				// first element gets no leading comma.
				if (result.length() > 1) {
					result.append(",");
				}
				result.append(getContentForItem(item));
			}
			result.append("]");
		}

		logDebug("Content : {}", result.toString());
		return result;
	}

	//*****************************************************************************************************************
	/**
	 * Create the content of the file for the given functional item. The content
	 * will contain a serialized representation of the functional item.
	 * 
	 * @param item
	 *           functional item
	 * @return the content for the functional item
	 * 
	 * @see #getAllProperties(T)
	 */
	//*****************************************************************************************************************
	private String getContentForItem(T item) {
		final StringBuilder result = new StringBuilder();

		if (item != null) {
			// Gson omits null fields by default. Items that are not FunctionalItemWithName are
			// therefore serialised without creation properties.
			final Gson gson = new Gson();
			result.append(gson.toJson(getAllProperties(item)));
			logDebug("Content for item {} : {}", item.getUID(), result.toString());
		}

		return result.toString();
	}

	//***************************************************************************************************************
	/**
	 * Get all properties of the functional item (UID, object class and
	 * properties to backup)
	 * 
	 * @param item
	 *           the functional item
	 *           
	 * @return all the properties for the functional item
	 * 
	 * @see FunctionalItem#getUID()
	 * @see #getObjectClass(FunctionalItem)
	 * @see #getPropertiesToBackup(T)
	 */
	//***************************************************************************************************************
	private FunctionalItemBackup getAllProperties(final T item) {
		FunctionalItemBackup result = null;

		if (item != null) {
			// The UID, the object class and the properties are the three values that restoreItems
			// later passes back to the factory.
			result = new FunctionalItemBackup(item.getUID(), getObjectClass(item), getPropertiesToBackup(item));
		}

		return result;
	}

	//*****************************************************************************************************************
	/**
	 * Get the object class of the functional item: the name of the first
	 * interface implemented by its class, or the class name if it implements
	 * none. That object class can be used to create a functional item with the
	 * right properties.
	 * 
	 * @param item
	 *           the functional item.
	 *           
	 * @return the object class of the functional item.
	 */
	//*****************************************************************************************************************
	private String getObjectClass(final FunctionalItem item) {
		String result = null;

		if (item != null) {
			// getInterfaces lists only the interfaces declared directly on the runtime class, in
			// declaration order. Reordering the implements clause of an item class changes the
			// stored object class, and the factory restores by that name.
			final Class<? extends FunctionalItem> clazz = item.getClass();
			if (clazz != null) {
				final Class<?>[] interfaces = clazz.getInterfaces();
				
				// getInterfaces never returns null, so the length test alone decides the fallback
				// to the class name.
				if (interfaces != null && interfaces.length > 0) {
					result = interfaces[0].getName();
				} else {
					result = clazz.getName();
				}
			}
		}

		return result;
	}

	//*****************************************************************************************************************
	/**
	 * Get all properties of a functional item that should be kept for backup
	 * 
	 * @param item
	 *           the functional item
	 *           
	 * @return the properties to backup for the functional item, or null if the
	 *         item is not a {@link FunctionalItemWithName}
	 */
	//*****************************************************************************************************************
	private Map<String, Object> getPropertiesToBackup(final T item) {
		Map<String, Object> result = null;

		if (item instanceof FunctionalItemWithName) {
			result = ((FunctionalItemWithName)item).getPropertiesToBackup();
		}

		return result;
	}

	//*****************************************************************************************************************
	/**
	 * 
	 * Restore all the functional items handled by this extended functional item
	 * admin manager
	 *
	 *
	 * @see #getFilename()
	 * @see BackupUtil#extractFiles(File, List, InputStream)
	 */
	//*****************************************************************************************************************
	@Override
	public boolean restore(final InputStream in, final String dataVersion) {
		boolean result = false;

		// Restore depends on extracting the same getFilename() that backup wrote. A subclass whose
		// name changes between versions will find no file in older backups.
		logDebug("Restore starting..." + dataVersion);

		if (in != null) {
			final List<String> filenames = new ArrayList<String>();
			filenames.add(getFilename());

			// An extraction failure is only logged. restoreFile then reads whatever file of that
			// name already sits in the working directory, or fails to open it and logs again.
			try {
				BackupUtil.extractFiles(new File(BASE_DIRECTORY_FOR_FILES_TEMPORARY), filenames, in);
			} catch (IOException ex) {
				logError("There was an error extracting files.", ex);
			}

			for (String filename : filenames) {
				restoreFile(filename);
			}

			// true is returned whenever a stream was given, even if extraction or parsing failed.
			// false only means the stream was null.
			result = true;
		}

		logDebug("Restore finished...");

		return result;
	}

	//*****************************************************************************************************************
	/**
	 * Restore a specific file in order to retrieve a content from the backup
	 * and refresh the factory of this extended functional item admin
	 * implementation
	 * 
	 * @param filename
	 *           the filename of the file to restore
	 *           
	 * @see #restoreItems(Set)
	 */
	//*****************************************************************************************************************
	private void restoreFile(final String filename) {
		// The extracted file is left on disk after it is read. It is overwritten by the next
		// backup or restore under the same name.
		final File file = new File(filename);
		String content = null;
		try (final FileInputStream stream = new FileInputStream(file);) {
			try (final BufferedReader in = new BufferedReader(new InputStreamReader(stream));) {
				// The whole content is written on a single line
				content = in.readLine();
			}
		} catch (IOException ex) {
			logError("There was an error reading content of the file {}.", filename, ex);
		}

		if (content != null) {
			final Gson gson = new Gson();
			Type listType = new TypeToken<Set<FunctionalItemBackup>>() {
			}.getType();

			// A Set drops entries that FunctionalItemBackup considers equal. Malformed JSON throws
			// out of restore uncaught, unlike the IO errors handled here.
			Set<FunctionalItemBackup> items = gson.fromJson(content, listType);

			items.forEach(item -> {
				convertProperties(item);
			});
			restoreItems(items);
		}
	}

	//*****************************************************************************************************************
	/**
	 * Convert the properties back to the expected types after JSON
	 * deserialization (timestamp as long, tags as set).
	 * 
	 * @param item
	 *           the functional item backup to convert
	 */
	//*****************************************************************************************************************
	protected void convertProperties(final FunctionalItemBackup item) {
		if (item != null) {
			final Map<String, Object> properties = item.getCreationProperties();
			if (properties != null) {
				// Gson decodes every JSON number in an Object map as Double. Without this step the
				// timestamp would be restored as, for example, 1.0E12 instead of the long
				// 1000000000000.
				Object obj = properties.get("itemTimestamp");
				if (obj instanceof Number) {
					item.setProperty("itemTimestamp", ((Number)obj).longValue());
				}

				obj = properties.get("tags");
				// Gson decodes a JSON array as a List. The tags are rebuilt as a HashSet, which
				// also drops duplicates. The element cast is unchecked.
				if (obj instanceof Collection<?>) {
					item.setProperty("tags",
							new HashSet<String>((Collection<String>)obj));
				}
			}
		}
	}

	//*****************************************************************************************************************
	/**
	 * Restore items into the factory of this extended functional item admin. To
	 * do that, this abstract class must get a factory from the concrete
	 * implementation.
	 * 
	 * @param items
	 *           set of functional item backup to restore
	 *           
	 * @see ExtendedFunctionalItemFactory#cleanAll()
	 */
	//*****************************************************************************************************************
	protected void restoreItems(final Set<FunctionalItemBackup> items) {
		final ExtendedFunctionalItemFactory<T> factory = getFactory();
		if (factory != null) {
			// All existing items are removed before anything is restored, so restore replaces
			// state rather than merging with it. This happens even when items is null, leaving the
			// factory empty.
			factory.cleanAll();

			if (items != null) {
				for (FunctionalItemBackup functionalItemBackup : items) {
					factory.restore(functionalItemBackup.getObjectClass(), functionalItemBackup.getCreationProperties());
				}
			}
		}
	}

	//*****************************************************************************************************************
	/**
	 * Utility method to calculate easily a filename from a class.
	 * 
	 * @param clazz
	 *           the class to use
	 *           
	 * @return filename = clazz.getName() + EXTENSION_FILENAME_BACKUP;
	 * 
	 * @see #EXTENSION_FILENAME_BACKUP
	 */
	//*****************************************************************************************************************
	protected String getFilename(final Class<?> clazz) {
		// For example, a class com.x.Foo gives the name com.x.Foo.txt.
		return clazz.getName() + EXTENSION_FILENAME_BACKUP;
	}

	//*****************************************************************************************************************
	/**
	 * Convert any type in something you want if possible
	 * 
	 * @param value
	 *           the object to convert
	 * @param type
	 *           the type out
	 * 
	 * @return the converted value, or null if value is null
	 */
	//*****************************************************************************************************************
	protected <Y> Y convert(Object value, Type type) {
		Y result = null;

		if (value != null) {
			// Conversion is a round trip through JSON. For example, a Double 5.0 read as an
			// Integer type yields 5. The type must be one Gson can build, or fromJson throws.
			final Gson gson = new Gson();
			final String sValue = gson.toJson(value);
			result = gson.fromJson(sValue, type);
		}

		return result;
	}

	//***************************************************************************************************************
	/**
	 * Log a message in DEBUG level with object as argument
	 * 
	 * @param message
	 * @param arguments
	 */
	//***************************************************************************************************************
	protected final void logDebug(final String message, final Object... arguments) {
		if (logger.isDebugEnabled()) {

			// These cases place the class name in the first {} of LOG_HEADER and spread the
			// arguments after it. The default case passes the array as a single object, so
			// messages with more than four arguments do not expand each placeholder. A trailing
			// Throwable in the first cases is still logged as the exception.
			switch (arguments.length) {
			case 0:
				logger.debug(LOG_HEADER + message, this.getClass().getSimpleName());
				break;
			case 1:
				logger.debug(LOG_HEADER + message, this.getClass().getSimpleName(), arguments[0]);
				break;
			case 2:
				logger.debug(LOG_HEADER + message, this.getClass().getSimpleName(), arguments[0], arguments[1]);
				break;
			case 3:
				logger.debug(LOG_HEADER + message, this.getClass().getSimpleName(), arguments[0], arguments[1],
						arguments[2]);
				break;
			case 4:
				logger.debug(LOG_HEADER + message, this.getClass().getSimpleName(), arguments[0], arguments[1],
						arguments[2], arguments[3]);
				break;
			default:
				logger.debug(LOG_HEADER + message, this.getClass().getSimpleName(), arguments);
			}
		}
	}

	//***************************************************************************************************************
	/**
	 * Log a message in WARNING level with object as argument
	 * 
	 * @param message
	 * @param arguments
	 */
	//***************************************************************************************************************
	protected final void logWarn(final String message, final Object... arguments) {
		if (logger.isWarnEnabled()) {

			// Same argument spreading as logDebug.
			switch (arguments.length) {
			case 0:
				logger.warn(LOG_HEADER + message, this.getClass().getSimpleName());
				break;
			case 1:
				logger.warn(LOG_HEADER + message, this.getClass().getSimpleName(), arguments[0]);
				break;
			case 2:
				logger.warn(LOG_HEADER + message, this.getClass().getSimpleName(), arguments[0], arguments[1]);
				break;
			case 3:
				logger.warn(LOG_HEADER + message, this.getClass().getSimpleName(), arguments[0], arguments[1],
						arguments[2]);
				break;
			case 4:
				logger.warn(LOG_HEADER + message, this.getClass().getSimpleName(), arguments[0], arguments[1],
						arguments[2], arguments[3]);
				break;
			default:
				logger.warn(LOG_HEADER + message, this.getClass().getSimpleName(), arguments);
			}
		}
	}

	//***************************************************************************************************************
	/**
	 * Log a message in ERROR level with object as argument
	 * 
	 * @param message
	 * @param arguments
	 */
	//***************************************************************************************************************
	protected final void logError(final String message, final Object... arguments) {
		if (logger.isErrorEnabled()) {

			// Same argument spreading as logDebug. Calls such as logError(msg, filename, ex) rely
			// on SLF4J treating the last Throwable as the exception, not as a placeholder value.
			switch (arguments.length) {
			case 0:
				logger.error(LOG_HEADER + message, this.getClass().getSimpleName());
				break;
			case 1:
				logger.error(LOG_HEADER + message, this.getClass().getSimpleName(), arguments[0]);
				break;
			case 2:
				logger.error(LOG_HEADER + message, this.getClass().getSimpleName(), arguments[0], arguments[1]);
				break;
			case 3:
				logger.error(LOG_HEADER + message, this.getClass().getSimpleName(), arguments[0], arguments[1],
						arguments[2]);
				break;
			case 4:
				logger.error(LOG_HEADER + message, this.getClass().getSimpleName(), arguments[0], arguments[1],
						arguments[2], arguments[3]);
				break;
			default:
				logger.error(LOG_HEADER + message, this.getClass().getSimpleName(), arguments);
			}
		}
	}
}
//**********************************************************************************************************************
