package com.zalnoren.mbs.impl.services.remote.backup;

import com.zalnoren.mbs.services.backup.BackupAdmin;
import com.zalnoren.mbs.services.backup.MultiBackupStatus;
import com.zalnoren.mbs.services.remote.json.RemoteService;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.Version;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Activator of matching JSON-RPC service implementation.
 *</br>
 *<br>
 * Supports next API</p>
 *<p>
 *List&lt;BackupProviderInfo&gt; listProviders(){}
 *<br>
 *MultiBackupStatus backup(Map&lt;String, Object&gt; properies, List&lt;BackupProviderInfo&gt;list) {}
 *<br>
 *MultiBackupStatus restore(Map&lt;String, Object&gt; properies, String url, List&lt;BackupProviderInfo&gt;list) {}
 *<br>
 *<br>
 * Contains next init properties (as environment ones):</br>
 *<br>
 *<b>mbs.remote.backup.urlTimeout</b> - timeout after which files, generated during backup will be removed</br>
 *
 */
public class Activator implements BundleActivator,
		RemoteService, ServiceTrackerCustomizer {

	private static final String PID = "BACKUP";

	private static final String[] STAR = { "*" };

	//defines names of the exported methods of JSON-RPC
	private static final String LIST_PROVIDERS = "listProviders";
	private static final String DO_BACKUP = "backup";
	private static final String DO_RESTORE = "restore";

	//list of all methods that will be exported through JSON-RPC
	//in this case in JSON-RPC form, providing path to the method (alias be defined in JSON-RPC service implementation)
	private static final String[] EXPORTED_METHODS = {
		 PID + "/" + LIST_PROVIDERS,
		 PID + "/" + DO_BACKUP	,
		PID + "/" + DO_RESTORE
	};

	private ServiceRegistration remoteReg;
	private ServiceReference bkRef;
	private Handler handler;
	private BundleContext context;

	private ServiceTracker httpTracker;
	/**
	 *Registers JSON-RPC specific service.
	 */
	public void start(BundleContext context) throws Exception {
		this.context = context;

		//get the BackupAdmin service reference
		bkRef = context.getServiceReference(BackupAdmin.class.getName());

		//get the first available service or null
		BackupAdmin bkAdmin = bkRef != null ? (BackupAdmin) context.getService(bkRef) : null;

		if(bkAdmin != null) {
			//servlets will be available in the same time with JSON-RPC exported methods
			httpTracker = new ServiceTracker(context, HttpService.class.getName(), this);
			bdc = new BackupDataContext(context);
			httpTracker.open();

			Dictionary<String, Object> props = new Hashtable<String, Object>(5);
			props.put(Constants.SERVICE_PID, PID);
			//this is set up by Remote JSON-Rest gateway
			props.put("service.exported.interfaces", STAR);
			//this is set up by Remote JSON-Rest gateway
			props.put("remote.exported.methods", EXPORTED_METHODS);

			handler = new Handler(context, bkAdmin);
	    	remoteReg = context.registerService(RemoteService.class.getName(), this, props);
		}
	}

	/**
	 *Releases all used resources and unregisters JSON-RPC gateway.
	 */
	public void stop(BundleContext context) throws Exception {
		if(handler != null)
			handler.dispose();

		if(bkRef != null)
			context.ungetService(bkRef);

		if(remoteReg != null)
			remoteReg.unregister();
		if(httpTracker != null)
			httpTracker.close();
	}

	//defines error status header
	private static final String ERROR_HEADER = "#error";

	//starts with error header
	private static final String NO_OPTIONS_SPECIFIED = "Operation properties should be passed as first argument";
	private static final String INVALID_URL = "Not specified or invalid url for getting restore data";
	//starts with error header
	private static final String METHOD_DOES_NOT_EXIST = "Method does not exist - ";
	//starts with error header
	private static final String NOT_ENOUGH_ARGS = "Not enough arguments";

	//creates JSON-RPC predefined error
	private synchronized JSONArray invalidRequest(String msg) {
		JSONArray invalidQuery = new JSONArray();

		invalidQuery.put(ERROR_HEADER);//this is reserved word, so the client will recognize the package as error
		invalidQuery.put(msg); //stores error message

		return invalidQuery;
	}

	/**
	 *Processes specified method. All logic and parameters deserialization is provide here.</br>
	 *If processing has finished successful method will return JSON object about executed operation.</br>
	 *Otherwise error will be returned</br>
	 *</br>
	 *<p>
	 * Possible result of calling of listProviders() is:</br>
	 * [{"data-version":"1","name":"bkp.client","version":"1.0.0"},{"data-version":"0.0.1","name":"bkp.engine","version":"0.9.0"}]
	 *</p>
	 * Positive result of calling for backup contains the url of the backup file (or "Local backup!")
	 * and the serialized {@link MultiBackupStatus}.</br>
	 * Positive result of calling for restore contains serialized {@link MultiBackupStatus}.
	 * Result of calling for unsuccessful restore contains serialized information about exception.</br>
	 * JSON RPC predefined errors represented by JSON array that begins with error header {@link #ERROR_HEADER}.
	 * Error messages are fully self descriptive
	 */
	public Object handleRequest(String alias, JSONArray params, HttpServletRequest request) throws Exception {
		JSONObject options = null;
		BackupProviderInfo[] providerInfo = null;
		List bundles = null; //to be passed down

		if (LIST_PROVIDERS.equals(alias)) //list providers
			return Serializer.serializeBackupProviderInfo(handler.listProviders());
		else if(DO_BACKUP.equals(alias)) { //backup
			if(params == null || params.length() == 0)
				return invalidRequest(NOT_ENOUGH_ARGS);
			//try to get options - key, value pairs starter on position 0
			if ((options = params.optJSONObject(0)) == null) {
				//failed to retrieve options
				return invalidRequest(NO_OPTIONS_SPECIFIED);
			}

			if (params.length() > 1) {
				//get provider info (symbolic name, version and data version
				providerInfo = Serializer.deserializeBackupProviderInfo(params, 1);
				//convert to Bundle objects
				bundles = providerInfo != null
						? getBundleList(providerInfo) : null;
			}

			String[] status = new String[]{null}; //array with only one element
			//do backup
			BackupResult result = handler.backup(options, bundles, status);
			//checks rezult
			if(result == null) //error occurred - description here
				return Serializer.serializeErrorStatus(status[0]); //JSON optimized serialization

			JSONArray jres = new JSONArray();
			jres.put(Serializer.serializeBackupResult(result)); //JSON optimized serialization

			return jres;
		} else if(DO_RESTORE.equals(alias)) { //restore
			if(params == null || params.length() < 2)
				return invalidRequest(NOT_ENOUGH_ARGS);
			//try to get options - key, value pairs starter on position 0
			if ((options = params.optJSONObject(0)) == null) {
				//failed to retrieve options
				return invalidRequest(NO_OPTIONS_SPECIFIED);
			}
			//get url
			String urlLoc = params.optString(1);
			//checks is url correct
			if(urlLoc == null || urlLoc.length() == 0)
				return invalidRequest(INVALID_URL);

			if (params.length() > 2) {
				//try to get providerInfo if there is passed
				providerInfo = Serializer.deserializeBackupProviderInfo(params, 2);
				//convert to Bundle
				bundles = providerInfo != null
						? getBundleList(providerInfo) : null;
			}

			String[] status = new String[]{null}; //array with only one element
			//do restore
			MultiBackupStatus mbs = handler.restore(options, bundles, urlLoc, status);
			//check the result
			if(mbs == null) //error occurred - description here
				return Serializer.serializeErrorStatus(status[0]); //JSON optimized serialization

			JSONArray jres = new JSONArray();
			jres.put(Serializer.serializeMultiBackupStatus(mbs)); //JSON optimized serialization

			return jres;
		}

		//method was not recognized - inform the client
		return invalidRequest(METHOD_DOES_NOT_EXIST + alias);
	}

	/**
	 * Retrieve list of Bundles from info about services
	 * @param providerInfo
	 * @return list with bundles to save or restore
	 */
	private List getBundleList(BackupProviderInfo[] providerInfo) {
		List bundles = new ArrayList(providerInfo.length);
		Bundle b;

		for (int i = 0; i < providerInfo.length; i++) {
			//get bundle for the current BackupProviderInfo
			b = getBundle(providerInfo[i]);
			if(b != null && bundles.indexOf(b) == -1) //don't add null or existing - the list is short!
				bundles.add(b);
		}

		return bundles;
	}

	/**
	 * Finds the corresponding bundle to info
	 * @param info information for provider of bundle
	 * @return found match of null
	 */
	private Bundle getBundle(BackupProviderInfo info) {
		Bundle[] all = context.getBundles();
		String symName = info.getSymbolicName();
		Version version = new Version(info.getBundleVersion());

		for (int i = 0; i < all.length; i++) {
			//check symbolic name
			if(symName.equals(all[i].getSymbolicName())) {
				//check version
				if(version.equals(all[i].getVersion()))
					return all[i];
			}
		}

		return null;
	}

	private BackupDataContext bdc;
	//track for HttpService
	public Object addingService(ServiceReference reference) {
		HttpService httpService = (HttpService) context.getService(reference);

		try {
			bdc.defaultContext = httpService.createDefaultHttpContext();
			//register servlet
			//exception won't be thrown since there shouldn't be another similar service
			httpService.registerResources(
					Handler.ALIAS
					, Handler.ALIAS
					,  bdc);
		} catch (NamespaceException e) {
		}

		return httpService;
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}

	public void removedService(ServiceReference reference, Object service) {
		if(service != null)
			//removes servlet
			((HttpService) service).unregister(Handler.ALIAS);
	}
}
