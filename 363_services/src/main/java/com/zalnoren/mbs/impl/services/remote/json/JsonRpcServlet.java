package com.zalnoren.mbs.impl.services.remote.json;

import com.zalnoren.mbs.services.remote.json.JsonRPCData;
import com.zalnoren.mbs.services.remote.json.RemoteService;
import com.zalnoren.mbs.services.remote.json.RemoteServiceInvoker;
import com.zalnoren.mbs.services.remote.json.RemoteServiceListener;
import com.zalnoren.mbs.services.remote.json.util.Introspector;
import com.zalnoren.mbs.services.remote.RemoteServiceException;
import com.zalnoren.util.json.MappingUtil;
import com.zalnoren.util.json.SerializationException;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The JSON-RPC endpoint of the remote services, at /remote/json-rpc of the HTTP service: a POSTed call
 * {"id", "method": "PID/method", "params": [...]} goes to the service registered with that service.pid that
 * lists the method in its "remote.exported.methods" property, through the {@link RemoteServiceInvoker} if one is
 * registered. A {@link RemoteService} gets the call as it is; any other service (exported with
 * "service.exported.interfaces") has its public method of that name and number of parameters called, the
 * parameters converted to its types. "system.listMethods" answers the exported methods the invoker allows. The
 * answer is {"id", "result"} or {"id", "error": {"code", "message"}}; the {@link RemoteServiceListener}s of the
 * service hear of each answer sent.
 */
public class JsonRpcServlet extends HttpServlet implements BundleActivator {

	private static final long serialVersionUID = 1L;

	static final String ALIAS = "/remote/json-rpc"; //$NON-NLS-1$

	private static final String EXPORTED = "remote.exported.methods"; //$NON-NLS-1$

	private BundleContext context;
	private ServiceTracker<RemoteServiceInvoker, RemoteServiceInvoker> invokers;
	private ServiceRegistration<Servlet> reg;
	private Log log;

	public void start(BundleContext bc) {
		context = bc;
		log = new Log(bc);
		invokers = new ServiceTracker<RemoteServiceInvoker, RemoteServiceInvoker>(bc, RemoteServiceInvoker.class, null);
		invokers.open();
		Hashtable<String, Object> props = new Hashtable<String, Object>(1);
		props.put("alias", ALIAS); //$NON-NLS-1$
		// Registered last, after the tracker and log that doPost uses exist.
		reg = bc.registerService(Servlet.class, this, props);
	}

	public void stop(BundleContext bc) {
		// Unregistered first, so no new call reaches the tracker after it closes.
		reg.unregister();
		invokers.close();
		log.close();
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		JSONObject answer = new JSONObject();
		JsonRPCData data = null;
		ServiceReference<?>[] listeners = null;
		String name = null;
		String method = null;
		try {
			JSONObject call;
			try {
				call = new JSONObject(new JSONTokener(request.getReader()));
			} catch (JSONException e) {
				// -32700 is the JSON-RPC parse error code.
				throw new RemoteServiceException(e.getMessage(), -32700);
			}
			// The id is copied before any check can fail, so error answers carry the caller's id.
			answer.put("id", call.opt("id")); //$NON-NLS-1$ //$NON-NLS-2$
			if (call.has("jsonrpc")) { //$NON-NLS-1$
				answer.put("jsonrpc", call.get("jsonrpc")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			method = call.optString("method", null); //$NON-NLS-1$
			if (method == null) {
				// -32600 is the JSON-RPC invalid request code.
				throw new RemoteServiceException("No method", -32600); //$NON-NLS-1$
			}
			JSONArray params = call.optJSONArray("params"); //$NON-NLS-1$
			if (params == null) {
				params = new JSONArray();
			}
			RemoteServiceInvoker invoker = invokers.getService();
			if ("system.listMethods".equals(method)) { //$NON-NLS-1$
				JSONArray all = new JSONArray();
				for (ServiceReference<?> ref : exported()) {
					// The property is only checked for presence, so every exporting service must
					// give it as String[].
					for (String m : (String[]) ref.getProperty(EXPORTED)) {
						all.put(m);
					}
				}
				answer.put("result", all); //$NON-NLS-1$
				// the invoker leaves in the answer's result only what the caller may call
				if (invoker != null) {
					// The answer goes in as a JSON array element so the invoker can change its
					// result in place.
					invoker.handleRequest(null, method, null, new JSONArray().put(answer), request);
				}
			} else {
				int slash = method.indexOf('/');
				// "my.pid/getState" gives PID "my.pid" and method "getState"; without a '/', PID
				// and method are both the whole string.
				name = slash < 0 ? method : method.substring(0, slash);
				method = method.substring(slash + 1);
				RemoteService service = find(name, method);
				Object result = invoker != null ? invoker.handleRequest(service, name, method, params, request)
						: service.handleRequest(method, params, request);
				// Only services called through Exported notify listeners, with the converted Java
				// arguments of this call.
				if (service instanceof Exported) {
					data = new JsonRPCData(((Exported) service).args, result);
					listeners = listeners(name, method);
				}
				answer.put("result", new Introspector(null, log).serialize(result)); //$NON-NLS-1$
			}
		} catch (Exception e) {
			// Unwraps reflection failures so the code and message are the service's own.
			Throwable error = e instanceof InvocationTargetException ? e.getCause() : e;
			JSONObject json = new JSONObject();
			json.put("code", error instanceof RemoteServiceException //$NON-NLS-1$
					? ((RemoteServiceException) error).getErrorCode() : -32603);
			json.put("message", error.getMessage() != null ? error.getMessage() : error.toString()); //$NON-NLS-1$
			answer.remove("result"); //$NON-NLS-1$
			answer.put("error", json); //$NON-NLS-1$
			// Listeners hear only of answers that carry a result.
			listeners = null;
			// RemoteServiceException is an error meant for the caller, so it is not logged.
			if (!(error instanceof RemoteServiceException)) {
				log.error("JSON-RPC call " + name + "/" + method + " failed", error); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		if (!answer.has("id")) { //$NON-NLS-1$
			answer.put("id", JSONObject.NULL); //$NON-NLS-1$
		}
		response.setContentType("application/json; charset=UTF-8"); //$NON-NLS-1$
		try {
			response.getWriter().write(answer.toString());
			response.flushBuffer();
		} catch (IOException e) {
			// Listeners hear of the failed send before the exception goes on to the container.
			for (int i = 0; listeners != null && i < listeners.length; i++) {
				((RemoteServiceListener) context.getService(listeners[i])).responseSendingFailed(data, e);
			}
			throw e;
		}
		for (int i = 0; listeners != null && i < listeners.length; i++) {
			((RemoteServiceListener) context.getService(listeners[i])).responseSent(data);
		}
	}

	/** The services that export remote methods. */
	private ServiceReference<?>[] exported() throws InvalidSyntaxException {
		// getAllServiceReferences ignores class-space compatibility; null means no service
		// matched.
		ServiceReference<?>[] refs = context.getAllServiceReferences(null, "(" + EXPORTED + "=*)"); //$NON-NLS-1$ //$NON-NLS-2$
		return refs != null ? refs : new ServiceReference<?>[0];
	}

	/** The service of the given PID that exports the method, as a remote service; -32601 if there is none. */
	private RemoteService find(String name, String method) throws Exception {
		for (ServiceReference<?> ref : exported()) {
			Object exported = ref.getProperty(EXPORTED);
			// The exported list holds "PID/method" names, so the check rebuilds that form.
			if (name.equals(ref.getProperty("service.pid")) && exported instanceof String[] //$NON-NLS-1$
					&& Arrays.asList((String[]) exported).contains(name + '/' + method)) {
				// A service that went away gives null and the search goes on.
				Object service = context.getService(ref);
				if (service instanceof RemoteService) {
					return (RemoteService) service;
				} else if (service != null) {
					return new Exported(service);
				}
			}
		}
		throw new RemoteServiceException("Method not found: " + name + '/' + method, -32601); //$NON-NLS-1$
	}

	/** The listeners registered for the service's PID whose filter, if any, matches the method. */
	private ServiceReference<?>[] listeners(String name, String method) throws InvalidSyntaxException {
		ServiceReference<?>[] refs = context.getAllServiceReferences(RemoteServiceListener.class.getName(),
				"(pid=" + name + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		if (refs == null) {
			return null;
		}
		Hashtable<String, String> call = new Hashtable<String, String>(1);
		call.put("method", method); //$NON-NLS-1$
		java.util.List<ServiceReference<?>> matching = new java.util.ArrayList<ServiceReference<?>>();
		for (ServiceReference<?> ref : refs) {
			Object filter = ref.getProperty("filter"); //$NON-NLS-1$
			// The listener's filter is matched against {method=<called method>}; a listener
			// without one hears every method.
			if (filter == null || context.createFilter(filter.toString()).match(call)) {
				matching.add(ref);
			}
		}
		return matching.toArray(new ServiceReference<?>[matching.size()]);
	}

	/**
	 * A service exported by its interfaces, called as a remote service: its public method of the called name whose
	 * parameters the JSON parameters convert to.
	 */
	static final class Exported implements RemoteService {

		private final Object service;

		/** The Java parameters of the last call. */
		Object[] args;

		Exported(Object service) {
			this.service = service;
		}

		public Object handleRequest(String method, JSONArray params, HttpServletRequest request) throws Exception {
			for (Method m : service.getClass().getMethods()) {
				Class<?>[] types = m.getParameterTypes();
				// The first public method of that name and arity whose parameters all convert is
				// called; getMethods gives no set order.
				if (m.getName().equals(method) && types.length == params.length()) {
					Object[] values = new Object[types.length];
					try {
						for (int i = 0; i < types.length; i++) {
							values[i] = MappingUtil.getInstance().deserialize(JSONObject.valueToString(params.opt(i)),
									new Class<?>[] {types[i] == Dictionary.class ? Hashtable.class : types[i]});
						}
					} catch (SerializationException e) {
						// This overload's types did not fit; the next one is tried.
						continue;
					}
					// find makes a new Exported for each call, so args belong to this call.
					args = values;
					// Lets a public method be called on an instance of a class that is not public.
					m.setAccessible(true);
					try {
						return m.invoke(service, values);
					} catch (InvocationTargetException e) {
						// Throws the method's own exception; an Error stays wrapped in the
						// InvocationTargetException.
						throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
					}
				}
			}
			// -32602 is the JSON-RPC invalid params code.
			throw new RemoteServiceException("Invalid params for " + method + ": " + params, -32602); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
