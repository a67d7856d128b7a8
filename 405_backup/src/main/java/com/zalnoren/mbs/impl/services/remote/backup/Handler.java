/*
 * Runs backup and restore for remote callers on top of BackupAdmin. A backup writes a zip into the
 * bundle data area and names it from an option or from the current time. It then registers the
 * file in backupFiles under a fresh id, together with a timer notification that carries the same
 * id. When the timer fires with that id, timer removes the file from the map and deletes it. A
 * restore reads the archive from a URL, first with an authorization header if the host is local
 * and then without it, and both operations report errors through status[0] while returning null.
 * dispose releases the Timer service taken in the constructor.
 */
package com.zalnoren.mbs.impl.services.remote.backup;

import com.zalnoren.mbs.services.backup.BackupAdmin;
import com.zalnoren.mbs.services.backup.BackupAdminException;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.backup.MultiBackupStatus;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 *Class performs direct invocations of BackupAdmin. Every given parameters are deserialized properly with
 * the help of JSONObject.<br>
 *Contains next init properties (as framework properties or options):</br>
 *<br>
 *<b>mbs.remote.backup.urlTimeout</b> - timeout after which files, generated durring backup will be removed</br>
 *</p>
 */
public class Handler implements TimerListener {

	//reference to BundleContext
	private BundleContext context;
	//reference to BackupAdmin
	private BackupAdmin bkAdmin;
	//service reference to the Timer
	private ServiceReference timerRef;
	//instance of the timer
	private Timer timer;

	private static final String CANNOT_GET_CONTENT = "Cannot get content from ";
	private static final String INVALID_FILENAME = "Invalid backup file name: ";

	private static final String FILENAME_PREFIX = "backup";//prefix of backup file
	private static final String ZIP_EXT = ".zip";//backup file extension
	private static final String DATE_FORMAT = "yyyy-MM-dd_hh-mm-ss";//format for date in backup file neme

	//authorization header
	private static final String AUTHORIZATION_HEADER = "Authorization";
	private static final String BASIC_AUTHORIZATION_HEADER_VALUE = "Basic YWRtaW46YWRtaW4=";

	//next are user option properties

	//specifies the timeout in what the file, allocated during backup, must be cleared
    private static final String BACKUP_URL_TIMEOUT_PROP = "mbs.remote.backup.urlTimeout";

    //if this options is set the URL for accessing the backup file will not be returned to the client
    //in this case only local backup will be do - default value is false
    private static final String LOCAL_BACKUP_PROP = "mbs.remote.backup.localOnly";

    //if this options is set the name of the file with backup will be the values of this option
    //otherwise it will be "backup" + YYYY-MM-DD_hh-mm-ss + ".zip"
    private static final String BACKUP_FILENAME_PROP = "mbs.remote.backup.filename";

    //specifies the manner of backup operation - if it must be interrupted on error or not
    //such option are sub-options of backup and restore operation, not generic options of backup
    private static final String FAIL_ON_ERROR_PROP = "mbs.remote.backup.failOnError";

    //the alias under which the backup files are served - the corresponding path to a file will be composed with convention:
    //"http://server:port"+ALIAS+"/"+fileName
    static final String ALIAS = "/remote/backupfiles";

    //will be used to perform synchronization of read-write operations in backupFiles
    private Object lock = new Object();
	//map with all backup files generated during backup operations; Integer->File
    private Map backupFiles; //[Integer-->File]
    //default timeout for removing of backup file
    private int defaultURLTimeout = 5000;
    //id of the timer notification for the next backup file
    private int idCounter = 0;
    //date formating not thread safe
    private DateFormat df;

    /**Creates a new <code>Handler</code>
	 * @param context the bundle context
	 * @param backupAdmin the service admin for backup and restore operations
	 */
	Handler(BundleContext context, BackupAdmin backupAdmin) {
		this.context = context;
		bkAdmin = backupAdmin;

		//get specified timeout for generated file
	    String value = context.getProperty(BACKUP_URL_TIMEOUT_PROP);

	    // A missing property leaves the 5000 default; a value that is not a number, such as 5s,
	    // throws inside parseInt and the empty catch also keeps the default.
	    try {
	    	if(value != null)
	    		defaultURLTimeout = Integer.parseInt(value);
		} catch (NumberFormatException e) {
		}

	    // All compound reads and writes of this map happen inside synchronized(lock), in backup
	    // and in timer.
	    backupFiles = new Hashtable();

	    //find reference to the Timer
	    timerRef = context.getServiceReference(Timer.class.getName());
		// The Timer is held for the whole life of this handler and released only by dispose.
		timer = (Timer) context.getService(timerRef);
	}

	/**
	 * Retrieves date and time of moment when method was called in format ""yyyy-MM-dd_hh-mm-ss""</p>
	 * This method is not thread safe
	 * @return string containing date and time of moment when method was called
	 */
	private String getDateTime() {
		// The formatter is created on first use and reused by every later call.
		if(df == null)
			df = new SimpleDateFormat(DATE_FORMAT);

		return df.format(new Date());
	}

	/**
	 *List all available BackupProviders.
	 * @return array of info about available BackupProviders</p>
	 */
	List listProviders() {
		//obtain all references to BackupProviders
		ServiceReference[] refs = null;
		try {
			// A null filter asks for every registered BackupProvider, so the syntax exception does
			// not arise here and the catch only leaves refs null.
			refs = context.getServiceReferences(BackupProvider.class.getName(), null);
		} catch (InvalidSyntaxException e) {
		}
		// With no provider registered the caller gets an empty list rather than null.
		if(refs == null)
			return new ArrayList(1);

		List providerInfo = new ArrayList(refs.length);
		//prepare for using any of available BackupProviders
		for (int i = 0; i < refs.length; i++) {
			if(refs[i] == null) continue;

			//get Bundle of BackupProvider (service object)
			BackupProvider bp = (BackupProvider) context.getService(refs[i]);

			// getService can return null if the service went away between lookup and use; such a
			// provider is left out of the result.
			if(bp != null) {
				Bundle b = refs[i].getBundle(); //get bundle of BackupProvider
				providerInfo.add(new BackupProviderInfo(b.getSymbolicName(), b.getVersion().toString()
						, bp.getDataVersion()));
			}

			// Every getService is paired with an ungetService, including the null case, so listing
			// does not keep providers in use.
			context.ungetService(refs[i]);
		}

		return providerInfo;
	}

	/**
	 *performs backup operation with concrete BackupProviders, specified in list
	 * @param options options specifyed for backup
	 * @param list BackupProviders
	 * @param status outputed status of operation
	 * @return backup status or null
	 */
	BackupResult backup(JSONObject options, List list, String[] status) {
		// Options missing from the JSON fall back to defaults: failOnError true, a timestamped
		// name, the handler's timeout, and a URL in the result.
		boolean failOnError = options.optBoolean(FAIL_ON_ERROR_PROP, true);

		//create unique file name or retreive specifyed in option
		String filename = options.optString(BACKUP_FILENAME_PROP, FILENAME_PREFIX + getDateTime() + ZIP_EXT);
		//get the file to place backup in
		File backupFile = getBackupFile(filename);
		// getBackupFile refuses names that resolve outside the data area, so the caller gets the
		// message and nothing is written or registered.
		if(backupFile == null) {
			status[0] = INVALID_FILENAME + filename;
			return null; //indicate that an error has occurred
		}
		FileOutputStream fos = null;
		MultiBackupStatus mbs = null;
		try {//do backup using given providers
			// Opening the stream creates or truncates the file, so an existing backup with the
			// same name is overwritten; a null list calls the BackupAdmin overload without a
			// provider list.
			fos = new FileOutputStream(backupFile); //open out stream
			//do backup
			mbs = list == null ? bkAdmin.backup(fos, failOnError) : bkAdmin.backup(list, fos, failOnError);
		} catch (BackupAdminException bae) {
			// The error text goes to status[0] and null is returned, but the finally block still
			// runs first, so the file is registered for deletion as well.
			status[0] = Serializer.formatException(bae);  //user inform about exception
			return null; //indicate that an error has occurred
		} catch (IOException ioe) {
			status[0] = Serializer.formatException(ioe); //user inform about exception
			return null; //indicate that an error has occurred
		}finally{
			//close the stream
			try {
				if(fos != null)
					fos.close();
			} catch (IOException e) {
			}

			// This runs after success and failure alike, so even a partial or empty file is
			// deleted once its timeout elapses. The map entry and the timer registration happen
			// under the same lock as the counter update, so the entry exists before its
			// notification can be handled and no two backups share an id.
			synchronized (lock) {
				//remember the file under the current id
				backupFiles.put(new Integer(idCounter), backupFile);
				//create timer for being able to delete generated files after timeout
				int timeout = options.optInt(BACKUP_URL_TIMEOUT_PROP, defaultURLTimeout);
				// The current idCounter is the event value timer later receives; the
				// post-increment gives the next backup a new id, e.g. the first file is stored
				// under 0 and the counter becomes 1.
				timer.addNotifyListener(this, 10,
						2, timeout, idCounter++);
			}
		}

		//check if only local backup is do - user don't want URL in response
		boolean localBackup = options.optBoolean(LOCAL_BACKUP_PROP, false);
		//get the name of file with backup
		return new BackupResult(localBackup
			? null
			: ALIAS + "/" + backupFile.getName()
			, mbs);
	}

	/**
	 * Resolves the given name to a file within the bundle data area.
	 * @param filename name of the backup file
	 * @return the file or null if it does not lie within the data area
	 */
	private File getBackupFile(String filename) {
		// getDataFile with an empty name gives the data area root, which bounds the requested
		// name; null from either call means no usable data area.
		File base = context.getDataFile("");
		File file = context.getDataFile(filename);
		if(base == null || file == null)
			return null;
		try {
			String basePath = base.getCanonicalPath();
			// Appending the separator makes the prefix test match a whole directory: with base
			// /data, a file /data2/x.zip would pass a plain startsWith but fails against /data/.
			if(!basePath.endsWith(File.separator))
				basePath += File.separator;
			// Canonical paths resolve .. and links, so a name like ../x.zip becomes a path outside
			// basePath and yields null.
			return file.getCanonicalPath().startsWith(basePath) ? file : null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Opens a stream to the backup data at the given location. Called from {@link #restore(JSONObject, List, String, String[])}
	 * @param urlLoc location of the backup data
	 * @param authorization whether to send the authorization header
	 * @return the stream or null if the content cannot be retrieved
	 */
	private InputStream getInputStream(String urlLoc, boolean authorization) {
		InputStream is = null;
		// Any failure ends in the catch and gives null, including a malformed URL, an unknown host
		// from isLocalHost, or a refused connection.
		try {
			URL u = new URL(urlLoc);
			// The header is sent only to a host that resolves to this machine; for any other host
			// null is returned here and restore retries without it.
			if (authorization && !isLocalHost(u.getHost()))
				return null;
			URLConnection conn = u.openConnection();
			if (authorization) {
				conn.setRequestProperty(AUTHORIZATION_HEADER, BASIC_AUTHORIZATION_HEADER_VALUE);
			}
			conn.connect();
			is = conn.getInputStream();
		} catch (Exception exc) {
			//no action
		}

		return is;
	}

	/**
	 * Checks whether the given host name resolves to an address of this machine.
	 * @param host the host name
	 * @return true if the host is this machine
	 */
	private static boolean isLocalHost(String host) throws IOException {
		// A name counts as local when its resolved address is loopback, the wildcard address, or
		// bound to one of this machine's network interfaces.
		InetAddress addr = InetAddress.getByName(host);
		return addr.isLoopbackAddress() || addr.isAnyLocalAddress()
				|| NetworkInterface.getByInetAddress(addr) != null;
	}

	/**
	 *performs restore operation with concrete BackupProviders, specified in list
	 * @param options options specifyed for restore
	 * @param list BackupProviders
	 * @param urlLoc location of the backup data
	 * @param status outputed status of operation
	 * @return MultiBackupStatus or null
	 */
	MultiBackupStatus restore(JSONObject options, List list, String urlLoc, String[] status) {
		boolean failOnError = options.optBoolean(FAIL_ON_ERROR_PROP, true);

		// A non-local URL fails the first attempt at once and goes straight to the plain request;
		// a local one that fails with the header gets one more attempt without it.
		InputStream is = getInputStream(urlLoc, true);
		if (is == null) {
			is = getInputStream(urlLoc, false);
		}
		if(is == null) {//cannot get the content
			status[0] = CANNOT_GET_CONTENT + urlLoc;
			return null;
		}

		try {//do restore using given providers
			//do restore
			return list == null ? bkAdmin.restore(is, failOnError) : bkAdmin.restore(list, is, failOnError);
		} catch (BackupAdminException bae) {
			status[0] = Serializer.formatException(bae); //user inform about exception interesting for him
			return null; //indicate that an error has occurred
		} finally {
			// The stream is closed whether restore returns or throws; a close failure is ignored
			// so it cannot replace the returned status.
			try {
				if(is != null)
					is.close();
			} catch (IOException e) {
				//don't log
			}
		}
	}

	/**
	 * Notification will be received from Timer when specified time elapses</br>
	 * The file and the entire data will be removed.
	 */
	public void timer(int event) {
		// event is the id handed out in backup; because the entry is removed under the lock, a
		// repeated notification for the same id finds nothing and does nothing.
		synchronized (lock) {
			//removes the backup file registered under this id
			File toDelete = (File) backupFiles.remove(new Integer(event));
			if(toDelete != null){//if the removable file is unavailable anymore, no need to waste time here

				// A file that cannot be deleted now is scheduled for deletion when the JVM exits
				// instead.
				if(!toDelete.delete()) //cannot delete it now - delete it on exit
					toDelete.deleteOnExit();
			}
		}
	}

	// gives freedom for releasing of Timer
	void dispose() {
		// Only the Timer reference is released; files still waiting for their timeout stay in
		// backupFiles.
		if(timerRef != null)
			context.ungetService(timerRef);
	}

}
