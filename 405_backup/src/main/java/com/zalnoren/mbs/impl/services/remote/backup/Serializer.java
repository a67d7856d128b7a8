package com.zalnoren.mbs.impl.services.remote.backup;

import com.zalnoren.mbs.services.backup.BackupStatus;
import com.zalnoren.mbs.services.backup.MultiBackupStatus;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *Class for serializing BackupAdmin response to JSON format.
 * </p>
 */
public class Serializer {
	private static final String STATUS_FIELD = "status";
	private static final String LIST_FIELD = "list";
	private static final String NAME_FIELD = "name";
	private static final String VERSION_FIELD = "version";//store bundle version
	private static final String EXC_FIELD = "exception";
	private static final String DATA_VERSION_FIELD = "data-version";
	private static final String URL_FIELD = "url";
	private static final String DEFAULT_DATA_VERSION = "1";

    /**
	 * Serializes BackupProviderInfo to JSON object.
	 * Serializes objects to JSON form that maps the interface using field names.
	 * @param providerInfo the rezalt of method listProviders
	 * @return JSON serialized BackupProviderInfo
	 */
	static JSONArray serializeBackupProviderInfo(List providerInfo) throws JSONException {
		// The output keys name/version/data-version are the same keys
		// deserializeBackupProviderInfo reads. An entry from listProviders can therefore be sent
		// back as a provider filter.
		JSONArray jres = new JSONArray();
		for (int i = 0; i < providerInfo.size(); i++) {
			BackupProviderInfo info = (BackupProviderInfo) providerInfo.get(i);
			JSONObject json = new JSONObject();
			json.put(NAME_FIELD, info.getSymbolicName());
			json.put(VERSION_FIELD, info.getBundleVersion());
			json.put(DATA_VERSION_FIELD, info.getDataVersion());

			jres.put(json);
		}

		return jres;
	}

	/**
	 * Serializes BackupStatus to JSON object
	 * @param bs backup status
	 * @return JSON serialized BackupStatus
	 */
	private static JSONObject serializeBackupStatus(BackupStatus bs) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(STATUS_FIELD, bs.getStatus());
		json.put(NAME_FIELD, bs.getName());
		json.put(VERSION_FIELD, bs.getVersion());

		Exception cause = bs.getCause();
		if(cause != null) {
			json.put(EXC_FIELD, formatException(cause));//store exception info in case of failed backup for user only
		}

		return json;
	}

	/**
	 * Serializes MultiBackupStatus to JSON object</br>
	 * The result contains the total status and the list of statuses of each provider.
	 * @param mbs backup status
	 * @return JSON serialized MultiBackupStatus
	 */
	static JSONObject serializeMultiBackupStatus(MultiBackupStatus mbs) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(STATUS_FIELD, mbs.getStatus());//store total backup status

		JSONArray jarr = new JSONArray();
		// A null list still produces an empty "list" array.
		BackupStatus[] bs = mbs.getList();
		//build JSON Array representing statuses for specified operations' list
		for (int i = 0; bs != null && i < bs.length; i++)
			jarr.put(serializeBackupStatus(bs[i]));

		json.put(LIST_FIELD, jarr);

		return json;
	}

	/**
	 * Format the content of exception as String.
	 * @return string describing the exception
	 */
	static String formatException(Exception exc) {
		if(exc == null)
			return "";

		// Format: "Class: message\n", then one "class#method->line\r\n" per frame, for example
		// "java.io.IOException: x\na.B#c->12\r\n". Causes are not included, and null gives "".
		StringBuffer excS = new StringBuffer();
		excS.append(exc.getClass().getName() + ": " + exc.getMessage());
		excS.append('\n');

		StackTraceElement[] ste;

		ste = exc.getStackTrace();

		for (int i = 0; i < ste.length; i++) {
			excS.append(ste[i].getClassName());
			excS.append('#');
			excS.append(ste[i].getMethodName());
			excS.append("->");
			excS.append(ste[i].getLineNumber());
			excS.append('\r');
			excS.append('\n');
		}

		return excS.toString();
	}

	/**
	 * Serializes  BackupResult to JSON object</br>
	 * @param result corresponding results for backup or restore
	 * @return JSON serialized BackupResult</br>
	 */
	static JSONObject serializeBackupResult(BackupResult result) throws JSONException {
		JSONObject json = new JSONObject();

		//set url set, otherwise user get only status
		String alias = result.getAlias();
		// Placeholder text shown to the client when the URL is withheld for a local-only backup.
		json.put(URL_FIELD, alias != null ? alias : "Local backup!");

		//all information is stored there
		json.put(STATUS_FIELD, serializeMultiBackupStatus(result.getStatus()));

		return json;
	}

	/**
	 * Deserializes BackupProviderInfo from JSON object.
	 * Serializes objects from JSON form that maps the interface using field names.
	 * @param params set of parameters (BackupProviderInfo objects)
	 * @return JSON deserialized BackupProviderInfo
	 */
	static BackupProviderInfo[] deserializeBackupProviderInfo(JSONArray params, int from)
		throws JSONException {
		// Reads entries from index from to the end, so 4 params with from=1 give 3 infos. Any
		// entry failing the checks makes the whole result null rather than partial.
		BackupProviderInfo[] providerInfo = new BackupProviderInfo[params.length() - from];
		for (int i = from; i < params.length(); i++) {
			JSONObject json = params.getJSONObject(i);
			if(json == null)
				return null;

			String name = json.optString(NAME_FIELD);
			String version = json.optString(VERSION_FIELD);
			String dataVersion = json.optString(DATA_VERSION_FIELD);

			if(name == null || version == null)
				return null;
			if(dataVersion == null) //by default data version is 1
				dataVersion = DEFAULT_DATA_VERSION;

			providerInfo[i - from] = new BackupProviderInfo(name, version, dataVersion);
		}

		return providerInfo;
	}

	/**
	 * Serializes info about error status
	 * @param status information about error
	 * @return JSON serialized array with info about error
	 */
	static JSONArray serializeErrorStatus(String status) {
		JSONArray jres = new JSONArray();

		// Same marker as Activator.ERROR_HEADER, so the client recognises operation failures as
		// errors.
		jres.put("#error");
		jres.put(status);

		return jres;
	}
}
