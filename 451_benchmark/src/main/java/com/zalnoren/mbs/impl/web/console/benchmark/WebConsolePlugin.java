/*
 * Adds a "benchmarks" page to the Felix web console. GET renders a static HTML template. POST
 * requests are routed on the "action" parameter and answer with JSON, or with plain true or false
 * text. The class holds no state of its own beyond the template. Every request reads the live
 * BenchmarkCollector services through the shared tracker, so results reflect whatever collectors
 * are registered at that moment.
 */
package com.zalnoren.mbs.impl.web.console.benchmark;

import com.zalnoren.util.benchmark.BenchmarkCollector;
import com.zalnoren.util.benchmark.BenchmarkEntry;
import com.zalnoren.util.benchmark.BenchmarkResult;
import com.zalnoren.util.benchmark.MeasurementsEntry;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

final class WebConsolePlugin extends SimpleWebConsolePlugin {

	private static final long serialVersionUID = -2078364340086376246L;
	private static final String LABEL = "benchmarks";//NOI18N
	private static final String TITLE = "%benchmarks.pluginTitle";//NOI18N
	private static final String CATEGORY = "System";//NOI18N
	private static final String[] CSS = { "/benchmarks/res/plugin.css" };//NOI18N
	private final String TEMPLATE;//NOI18N
	private final ServiceTracker tracker;
	
	WebConsolePlugin(ServiceTracker tracker){
		super(LABEL, TITLE, CATEGORY, CSS);
		this.tracker = tracker;
		// The template is read once, at construction, and then reused for every render.
		TEMPLATE = readTemplateFile("/res/plugin.html");//NOI18N
	}

	protected final void renderContent(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		response.getWriter().print(TEMPLATE);
	}
	
	/**
	 * A missing parameter becomes a ServletException, so a null value never reaches Long.parseLong
	 * or the setters.
	 */
	private static final String notNull(HttpServletRequest req,String key) throws ServletException{
		String value = req.getParameter(key);
		if(null==value) {
			throw new ServletException("Missing parameter: "+key);//NOI18N
		}
		return value;
	}
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String action = req.getParameter("action");//NOI18N
		// These headers stop caching so that each poll shows current numbers.
		resp.addHeader("Cache-Control","no-cache, no-store, must-revalidate, max-age=0");//NOI18N
		resp.addHeader("Expires","Mon, 2 Sun 2001 05:00:00 GMT");//NOI18N
		resp.addHeader("Pragma","no-cache");//NOI18N
		resp.setContentType("application/json; charset=utf-8");//NOI18N
		JSONArray result;
		try{
			if("enable".equals(action)){//NOI18N
				String serviceId = notNull(req,"sid");//NOI18N
				String enabled = notNull(req,"enabled");//NOI18N
				// The response body is "true" if a collector with that service id was found,
				// otherwise "false".
				boolean ret = doEnable(serviceId,enabled);
				resp.getWriter().println(ret);
				return;
			}else if("entries".equals(action)){//NOI18N
				String bid = notNull(req,"bid");//NOI18N
				result = doGetEntries(bid);
			}else if("reset".equals(action)){//NOI18N
				// Reset writes no body.
				doReset();
				return;
			}else if("persist".equals(action)){//NOI18N
				String serviceId = notNull(req,"sid");//NOI18N
				String persistent = notNull(req,"persistent");//NOI18N
				resp.getWriter().println(doPersist(serviceId,persistent));
				return;
			}else if("setResetable".equals(action)){//NOI18N
				String serviceId = notNull(req,"sid");//NOI18N
				String resetable = notNull(req,"resetable");//NOI18N
				resp.getWriter().println(doSetResetable(serviceId,resetable));
				return;
			}else if("setDetails".equals(action)){//NOI18N
				String serviceId = notNull(req,"sid");//NOI18N
				String details = notNull(req,"details");//NOI18N
				resp.getWriter().println(doSetDetails(serviceId,details));
				return;
			}else{
				// Any other or absent action falls through to the bundle list.
				result = doListBundles();
			}
		}catch(JSONException e){
			throw new ServletException("Serialization error",e);//NOI18N
		}
		resp.getWriter().println(result.toString());
	}
	
	/**
	 * Builds one object per bundle that registered a collector, in reference order. For example,
	 * three collectors from two bundles give two objects, because the set skips repeated bundles.
	 */
	private final JSONArray doListBundles()throws JSONException{
		JSONArray ret = new JSONArray();
		ServiceReference[] refs = tracker.getServiceReferences();
		if(null==refs||refs.length==0){
			return ret;
		}
		Set processed = new HashSet();
		
		for(int i=0;i<refs.length;i++){
			Bundle bundle = refs[i].getBundle();
			if(!processed.contains(bundle)){
				ret.put(toJSON(bundle));
				processed.add(bundle);
			}
		}
		return ret;
	}
	/**
	 * A non-numeric bid makes parseLong throw NumberFormatException, which this method does not
	 * catch. Collectors whose service has vanished since the references were taken come back null
	 * and are skipped.
	 */
	private final JSONArray doGetEntries(String bundleId) throws JSONException{
		JSONArray ret = new JSONArray();
		long bid = Long.parseLong(bundleId);
		ServiceReference [] refs = tracker.getServiceReferences();
		for(int i=0;null!=refs && i<refs.length;i++){
			Bundle bundle = refs[i].getBundle();
			if(bundle.getBundleId()==bid){
				Long serviceId = (Long)refs[i].getProperty(Constants.SERVICE_ID);
				BenchmarkCollector x = (BenchmarkCollector)tracker.getService(refs[i]);
				if(null!=x){
					ret.put(toJSON(x,serviceId));
				}
			}
		}
		return ret;
	}
	/**
	 * Matches on the service.id property. It returns null when no tracked collector has that id,
	 * and the callers report that as false.
	 */
	private final BenchmarkCollector getCollector(String serviceId){
		long sid = Long.parseLong(serviceId);
		ServiceReference [] refs = tracker.getServiceReferences();
		for(int i=0;null!=refs && i<refs.length;i++){
			Long _sid = (Long)refs[i].getProperty(Constants.SERVICE_ID);
			if(_sid.longValue()==sid){
				return  (BenchmarkCollector)tracker.getService(refs[i]);
			}
		}
		return null;
	}
	private final boolean doEnable(String serviceId,String enabled) {
		BenchmarkCollector collector = getCollector(serviceId);
		if(null!=collector){
			// Boolean.valueOf yields true only for "true", ignoring case. Any other value, such as
			// "yes", sets false.
			collector.setEnabled(Boolean.valueOf(enabled).booleanValue());
			return true;
		}else {
			return false;
		}
	}
	private final boolean doPersist(String serviceId,String persistent) {
		BenchmarkCollector collector = getCollector(serviceId);
		if(null!=collector){
			collector.setPersistent(Boolean.valueOf(persistent).booleanValue());
			return true;
		}else {
			return false;
		}
	}
	private final boolean doSetResetable(String serviceId,String resetable) {
		BenchmarkCollector collector = getCollector(serviceId);
		if(null!=collector){
			collector.setResetable(Boolean.valueOf(resetable).booleanValue());
			return true;
		}else {
			return false;
		}
	}
	private final boolean doSetDetails(String serviceId,String details) {
		BenchmarkCollector collector = getCollector(serviceId);
		if(null!=collector){
			collector.setPrintDetails(Boolean.valueOf(details).booleanValue());
			return true;
		}else {
			return false;
		}
	}
	/**
	 * Resets every collector currently tracked, not only those of one bundle.
	 */
	private final void doReset()throws JSONException{
		ServiceReference[] refs = tracker.getServiceReferences();
		for(int i=0;null!=refs && i<refs.length;i++){
			BenchmarkCollector x = (BenchmarkCollector)tracker.getService(refs[i]);
			if(null!=x){
				x.reset();
			}
		}
	}
	/**
	 * Entry details are included only for enabled collectors. JSONObject.append creates the array
	 * on its first call, so the "entries" and "mentries" keys are absent when there is nothing to
	 * add.
	 */
	private final static JSONObject toJSON(BenchmarkCollector x,Object serviceId) throws JSONException{
		JSONObject ret= new JSONObject()
			.put("id",serviceId)
			.put("name",x.getName())
			.put("enabled",x.isEnabled())
			.put("persistent",x.isPersistent())
			.put("resetable",x.isResetable())
			.put("details",x.isPrintDetailsEnabled());
			if(x.isEnabled()){
				BenchmarkEntry[] entries = x.getEntries();
				for(int i=0;null!=entries && i<entries.length;i++){
					ret.append("entries",toJSON(entries[i]));
				}
				MeasurementsEntry[] mentries = x.getMeasurementsEntries();
				for(int i=0;null!=mentries && i< mentries.length;i++){
					ret.append("mentries",toJSON(mentries[i]));
				}
			}
		return ret;
	}
	/**
	 * Short keys keep the payload small. A missing minimum or maximum result is shown as the
	 * string "{}".
	 */
	private final static JSONObject toJSON(BenchmarkEntry x) throws JSONException{
		BenchmarkResult minRes = x.getMinimum();
		BenchmarkResult maxRes = x.getMaximum();
		String rMin = null!=minRes?minRes.getArguments():"{}";//NOI18N
		String rMax = null!=maxRes?maxRes.getArguments():"{}";//NOI18N
		return new JSONObject()
			.put("c",x.getCount())//NOI18N
			.put("t",x.getTotalTime())//NOI18N
			.put("n",x.getName())//NOI18N
			.put("min",x.getMinDuration())//NOI18N
			.put("max",x.getMaxDuration())//NOI18N
			.put("minArgs",null!=rMin?rMin:"{}")//NOI18N
			.put("maxArgs",null!=rMax?rMax:"{}");//NOI18N
	}
	private final static JSONObject toJSON(MeasurementsEntry x) throws JSONException{
		return new JSONObject()
		.put("module", x.getModule())//NOI18N
		.put("time",x.getTimeStamp())//NOI18N
		.put("duration",x.getTimeSpent())//NOI18N
		.put("text",x.getText());//NOI18N
	}
	/**
	 * Under a security manager, the bundle header and location reads run privileged, so they are
	 * checked against this bundle's permissions rather than the calling code's.
	 */
	private final static JSONObject toJSON(final Bundle x) throws JSONException{
		return System.getSecurityManager()==null
				?toJSON0(x)
				:AccessController.doPrivileged(new PrivilegedAction<JSONObject>(){
					public JSONObject run() {
						return toJSON0(x);
					}});
	}
	/**
	 * If the Bundle-Name header is absent, the "name" key is left out, because org.json's put
	 * removes a key when the value is null.
	 */
	final static JSONObject toJSON0(Bundle x) throws JSONException{
		return new JSONObject()
			.put("bsn",x.getSymbolicName())
			.put("bid",x.getBundleId())
			.put("name",x.getHeaders().get("Bundle-Name"))
			.put("location",x.getLocation());
	}
}
