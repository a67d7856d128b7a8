/*
 * Offers a camera's recording functions on top of a RecordControl: starting a recording, looking
 * up, listing, stopping and deleting records, querying storages and building playback URLs.
 * Control-layer results are wrapped by CameraUtil.convert into the Record and StorageInfo types
 * this API returns. Most methods call checkCamerasManager first, report each outcome through
 * updateHomeDeviceStatus and return null after a CameraException. getVideoRecordContainers and the
 * storage lookups instead turn any Throwable into an IOException.
 */
package com.zalnoren.mbs.impl.services.cameras.da.items;

import com.zalnoren.mbs.impl.services.cameras.da.items.osgi.Activator;
import com.zalnoren.mbs.impl.services.cameras.da.items.osgi.CameraFIMProvider;
import com.zalnoren.mbs.impl.services.cameras.da.items.osgi.CameraMetaDeviceClass;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.control.RecordControl;
import com.zalnoren.mbs.services.cameras.da.items.Record;
import com.zalnoren.mbs.services.cameras.da.items.RecordActuator;
import com.zalnoren.mbs.services.cameras.da.items.StorageInfo;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.osgi.framework.InvalidSyntaxException;

public class RecordActuatorImpl extends CameraMetaDeviceClass implements RecordActuator {
	RecordControl cameraControl;
	long cameraID;
	/**
	 * Kept so that getRecordURL can fetch the CamerasManager when each call is made.
	 */
	private CameraFIMProvider cameraFIMProvider;

	public RecordActuatorImpl (RecordControl cameraControl, long cameraID, CameraFIMProvider cameraFIMProvider) {
		super (cameraFIMProvider);
		this.cameraControl = cameraControl;
		this.cameraID = cameraID;
		this.cameraFIMProvider = cameraFIMProvider;
	}

	/**
	 * Throwable is caught, so runtime errors from the control also reach callers as an IOException
	 * that carries only the original message.
	 */
	public String[] getVideoRecordContainers () throws IOException {
		try {
			return cameraControl.getSupportedVideoContainers ();
		} catch (Throwable ce) {
			throw new IOException (ce.getMessage ());
		}
	}

	public Record record (Map<String,String> props) throws IOException {
		checkCamerasManager ();
		if (props == null || props.size () == 0)
			throw new IllegalArgumentException ("No properties provided!");

		Map properties = CameraUtil.parseRecordInput (props);
		Record record = null;
		try {
			record = CameraUtil.convert (cameraControl.record (properties));
			updateHomeDeviceStatus (null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus (ce);
		}
		return record;
	}

	public Record getRecord (String recordId, String storagePID) throws IOException {
		checkCamerasManager ();
		if (recordId == null)
			throw new IllegalArgumentException ("Record identifier is null!");

		Record record = null;
		try {
			record = CameraUtil.convert (cameraControl.getRecord (recordId, storagePID));
			updateHomeDeviceStatus (null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus (ce);
		}
		return record;
	}

	/**
	 * The filter chooses between two lookups. A filter that does not start with "#", including
	 * null or empty, goes to getRecords(filter) unchanged. Otherwise it is read as
	 * "#type#ldapFilter#k1=v1,k2=v2".
	 */
	public Record[] getRecords (String filter) throws InvalidSyntaxException, IOException {
		checkCamerasManager ();
		Record[] records = null;
		final String DEL_CHAR = "#";
		try {
			com.zalnoren.mbs.services.cameras.control.Record[] result = null;
			if (filter == null || filter.length () == 0 || !filter.startsWith (DEL_CHAR)) {
				result = cameraControl.getRecords (filter);
			} else {
				String storageType = null;
				String ldapFilter = null;
				Map storageProperties = null;

				//parsing the input string, keeping empty fields
				String[] fields = filter.substring (1).split (DEL_CHAR, -1);
				storageType = fields[0];
				if (fields.length > 1 && fields[1].length () != 0)
					ldapFilter = fields[1];
				// A missing third field leaves storageProperties null, and so does an empty one,
				// because parseProperties returns null for it.
				if (fields.length > 2)
					storageProperties = parseProperties (fields[2]);
				result = cameraControl.getRecords (storageType, storageProperties, ldapFilter);
			}
			records = CameraUtil.convert (result);
			updateHomeDeviceStatus (null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus (ce);
		}
		return records;
	}

	public StorageInfo getRecordStorage (String storagePID) throws IOException {
		checkCamerasManager ();
		if (storagePID == null)
			throw new IllegalArgumentException ("Storage persistant identifier is null!");

		try {
			// Every failure, including a runtime exception from convert, becomes the same generic
			// IOException, and the cause's message is dropped.
			return CameraUtil.convert (cameraControl.getStorage (storagePID));
		} catch (Throwable ce) {
			throw new IOException ("Request cannot be sent to the device!");
		}
	}

	public StorageInfo[] getRecordStorages (String filter) throws InvalidSyntaxException, IOException {
		checkCamerasManager ();
		try {
			return CameraUtil.convert (cameraControl.getStorages (filter));
		} catch (Throwable ce) {
			throw new IOException ("Request cannot be sent to the device!");
		}
	}

	/**
	 * "record.id" is required in props. "record.storage.pid" may be absent, and is then passed to
	 * getRecord as null.
	 */
	public String getRecordURL (boolean proxy, Map<String, String> props) throws IOException {
		checkCamerasManager ();
		if (props == null || props.size () == 0)
			throw new IllegalArgumentException ("No properties provided!");

		String recordID = props.get ("record.id");
		String storagePID = props.get ("record.storage.pid");
		if (recordID == null) {
			throw new IllegalArgumentException ("No record identifier ptovided!");
		}

		if (storagePID == null) {
			storagePID = props.get ("record.storage.pid");
		}

		// With proxy set, the CamerasManager builds the URL from the literal 3, this camera's id
		// and the caller's original props. The record is not looked up, and updateHomeDeviceStatus
		// is not called.
		if (proxy) {
			CamerasManager cm = cameraFIMProvider.getCamerasManager ();
			if (cm == null)
				throw new IOException ("CamerasManager is not available!");

			try {
				return cm.getProxyURL (3, cameraID, props);
			} catch (CameraException ce) {
				throw new IOException (ce.toString ());
			}
		}

		URL url = null;
		try {
			com.zalnoren.mbs.services.cameras.control.Record record =
				cameraControl.getRecord (recordID, storagePID);
			// A missing record is logged and gives null without a call to updateHomeDeviceStatus.
			if (record == null) {
				Activator.LOG.warn ("No record with the given identifier : " + recordID);
				return null;
			}

			// The whole props map, record keys included, is handed to Record.getURL.
			url = record.getURL (props);
			updateHomeDeviceStatus (null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus (ce);
		}
		return url == null ? null : url.toString ();
	}

	/**
	 * Looks the record up with a null storage PID; an unknown id is only logged, and the call
	 * returns normally.
	 */
	public void deleteRecord (String recordId) throws IOException {
		checkCamerasManager ();
		if (recordId == null)
			throw new IllegalArgumentException ("Record identifier is null!");

		try {
			com.zalnoren.mbs.services.cameras.control.Record record =
				cameraControl.getRecord (recordId, null);
			if (record == null) {
				Activator.LOG.warn ("No record with the given identifier : " + recordId);
				return;
			}

			record.delete ();
			updateHomeDeviceStatus (null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus (ce);
		}
	}

	/**
	 * Uses the same lookup and logging as deleteRecord, then asks the record to stop.
	 */
	public void stopRecord (String recordId) throws IOException {
		checkCamerasManager ();
		if (recordId == null)
			throw new IllegalArgumentException ("Record identifier is null!");

		try {
			com.zalnoren.mbs.services.cameras.control.Record record =
				cameraControl.getRecord (recordId, null);
			if (record == null) {
				Activator.LOG.warn ("No record with the given identifier : " + recordId);
				return;
			}

			record.stopRecord ();
			updateHomeDeviceStatus (null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus (ce);
		}
	}

	/**
	 * Parses "k1=v1,k2=v2" into a raw map, splitting each token at its first "=", so "a=b=c" gives
	 * key "a" and value "b=c". Tokens with no "=", an empty key or an empty value are skipped:
	 * "a=1,=2,b=,c" gives {a=1}. A later duplicate key replaces the earlier one. Null or empty
	 * input gives null, but a string of only invalid tokens gives an empty map.
	 */
	static private Map parseProperties (String value) {
		if (value == null || value.length () == 0)
			return null;

		Map map = new HashMap ();
		StringTokenizer st = new StringTokenizer (value, ",");
		while (st.hasMoreTokens ()) {
			String token = st.nextToken ();
			int i = token.indexOf ("=");
			if (i <= 0 || i >= token.length () - 1)
				continue;

			String k = token.substring (0, i);
			String v = token.substring (i + 1, token.length ());

			map.put (k, v);
		}

		return map;
	}

	public String getDeviceClass () {
		return RecordActuator.class.getName ();
	}

	/**
	 * videoRecordContainers is exposed as a property backed by getVideoRecordContainers.
	 */
	public String[] getPropertyNames () {
		return new String[] {"videoRecordContainers"};
	}

	public String[] getOperationNames () {
		return new String[] {"record", "getRecord", "getRecords", "getRecordStorages", "getRecordStorage", "getRecordURL", "deleteRecord", "stopRecord"};
	}
}
