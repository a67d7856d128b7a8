/*
 * Felix web console plugin under the label "policyadmin" that serves a static HTML page and
 * answers the page's POST requests with JSON. GET rendering prints the template read once in the
 * constructor. A POST goes through PrivilegedRunner with this plugin as dispatcher; the runner
 * calls dispatchPrivileged, which passes the request and response to doPost0. doPost0 picks an
 * action from the "action" parameter, calls the shared PolicyAdmin instance and writes the result
 * with a JSONWriter.
 */
package com.zalnoren.mbs.impl.services.policy.webconsole;

import com.zalnoren.mbs.services.policy.Function;
import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.IdentityGroup;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.policy.PolicyElement;
import com.zalnoren.mbs.services.policy.PolicyException;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.apache.felix.webconsole.WebConsoleUtil;
import org.json.JSONArray;
import org.json.JSONWriter;

/**
 * Http servlet that processes the http requests and collects and sends the
 * corresponding policy information
 *
 */
class WebConsolePlugin extends SimpleWebConsolePlugin implements PrivilegedDispatcher {
	private static final long serialVersionUID = -2988334567722750394L;
	private static final String LABEL = "policyadmin";
	private static final String TITLE = "%policyadmin.pluginTitle";
	private static final String CATEGORY = "System";
	/**
	 * The stylesheet path is prefixed with the label, so it resolves under this plugin's own
	 * resource path.
	 */
	private static final String[] CSS = {"/"+LABEL+"/res/policyadmin.css"};

	/**
	 * Instance of the policy admin service
	 */
	private final PolicyAdmin pa;

	/**
	 * HTML document of the policy admin plugin.
	 */
	private final String TEMPLATE;
	
	WebConsolePlugin(PolicyAdmin policyAdmin) {
		super(LABEL, TITLE, CATEGORY, CSS);
		pa = policyAdmin;
        // The template is loaded only here, so every page render prints the same text.
        TEMPLATE = readTemplateFile("/res/policyadmin.html");
	}
	
	protected void renderContent(
			HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.getWriter().print(TEMPLATE);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
		try {
			// Only the dispatcher and the request and response matter here: they come back into
			// dispatchPrivileged as the dispatcher and arg1 and arg2, and the type value -1 is not
			// read there.
			PrivilegedRunner.doPrivileged(null, /* context */
					this, /* dispatcher */
					-1, /* type */
					req, resp, null, null /* args */);
		} catch (ServletException ex) {
			// Servlet, I/O and runtime exceptions pass through unchanged; any other checked
			// exception, such as a PolicyException, becomes a ServletException carrying only its
			// toString text.
			throw ex;
		} catch (IOException ex) {
			throw ex;
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ServletException(ex.toString());
		}
	}
	
	private final void doPost0(HttpServletRequest req, HttpServletResponse resp)
	throws IOException, PolicyException {
		String action = WebConsoleUtil.getParameter(req, "action");
		String id = WebConsoleUtil.getParameter(req, "id");
		String type = WebConsoleUtil.getParameter(req, "type");
		String locale = ((null == req.getLocale()) ? null: req.getLocale().toString());
		// Set before getWriter is called, because the servlet API only applies the charset to a
		// writer obtained afterwards.
		resp.setContentType("text/javascript; charset=UTF-8");
		JSONWriter out = new JSONWriter(resp.getWriter());
		// Returns one object with the keys functions, functionTypes, identities and identityTypes,
		// which together hold the data the page needs.
		if ("get".equals(action)) {
			out.object();
			
			List<Function> functions = pa.listFunctions(null);
			out.key("functions");
			out.array();
			for (int i = 0; (null != functions) && i < functions.size(); i++) {
				Function f = functions.get(i);
				out.value(Serializer.toJSON(f, locale));
			}
			out.endArray();
			out.key("functionTypes");
			out.value(new JSONArray(pa.getAvailableFunctionTypes()));
			
			List<Identity> identities = pa.findIdentities(null, null, null);
			out.key("identities");
			out.array();
			for (int i = 0; (null != identities) && i < identities.size(); i++) {
				Identity entity = identities.get(i);
				out.value(Serializer.toJSON(entity, pa));
			}
			out.endArray();
			out.key("identityTypes");
			out.value(new JSONArray(pa.getAvailableIdentityTypes()));
			
			out.endObject();
		} else if ("getPolicy".equals(action)) {
			Identity entity = pa.getIdentity(id, type);
			List<PolicyElement> policy = pa.getPolicy(entity);
			out.array();
			for (int i = 0; (null != policy) && i < policy.size(); i++) {
				out.value(Serializer.toJSON(policy.get(i)));
			}
			out.endArray();
		} else if ("removeIdentity".equals(action)) {
			Identity entity = pa.getIdentity(id, type);
			// Removal is done by updating the identity with null; the reply is an empty array,
			// "[]".
			pa.updateIdentity(entity, null);
			out.array();
			out.endArray();
		} else if ("removeFunction".equals(action)) {
			Function entity = pa.getFunction(id, type);
			pa.updateFunction(entity, null);
			out.array();
			out.endArray();
		} else if ("createFunction".equals(action)) {
			String encoded = WebConsoleUtil.getParameter(req, "encoded");
			Function entity = pa.createFunction(id, type, encoded);
			out.array();
			out.value(Serializer.toJSON(entity, locale));
			out.endArray();
		} else if ("createIdentity".equals(action)) {
			String encoded = WebConsoleUtil.getParameter(req, "encoded");
			String group = WebConsoleUtil.getParameter(req, "group");
			// The form sends "on" for a checked group checkbox; any other value, or none, creates
			// a plain identity.
			Object result = "on".equals(group) ? (Object)pa.createIdentityGroup(id, type, encoded): (Object)pa.createIdentity(id, type, encoded);
			out.array();
			out.value(Serializer.toJSON((Identity)result, pa));
			out.endArray();
		} else if ("configureIdentity".equals(action)) {
			Identity entity = pa.getIdentity(id, type);
			List<Identity> newMembers = new ArrayList<Identity>();
			IdentityGroup group = null;
			if (entity instanceof IdentityGroup) {
				group = (IdentityGroup)entity;
				String [] members = req.getParameterValues("members");
				for (int i = 0; (null != members) && (i < members.length); i++) {
					// Members are looked up with the group's own type, so only identities of that
					// type can be resolved.
					Identity member = pa.getIdentity(members[i], type);
					newMembers.add(member);
				}
			}
			List<PolicyElement> policy = new ArrayList<PolicyElement>();
			String [] accessDecision = req.getParameterValues("accessDecision");
			String [] memberMutable = req.getParameterValues("memberMutable");
			String [] mutable = req.getParameterValues("mutable");
			String[] inherited = req.getParameterValues("inherited");
			String [] functionId = req.getParameterValues("functionId");
			String [] functionType = req.getParameterValues("functionType");
			// The six parameter arrays are read in parallel, with index i across them describing
			// one policy row, so each array needs at least as many entries as functionId.
			for (int i = 0; (null != functionId) && (i < functionId.length); i++) {
				Function function = pa.getFunction(functionId[i], functionType[i]);
				boolean allow =     "true".equals(accessDecision[i]);
				boolean mutableValue =  "true".equals(mutable[i]);
				boolean memberMutableValue =  "true".equals(memberMutable[i]);
				boolean inheritedValue = "true".equals(inherited[i]);
				// Inherited rows are dropped, so updatePolicy receives only the identity's own
				// elements.
				if (!inheritedValue) {
					policy.add(new PolicyElement(function, allow, mutableValue, memberMutableValue));					
				}
			}
			// The policy is stored before the members change, so a group that rejects member
			// updates still keeps the new policy.
			pa.updatePolicy(entity, policy);
			if (null != group) {
				try {
					group.updateMembers(newMembers);
				} catch (UnsupportedOperationException e) {}
			}
			out.array();
			out.value(Serializer.toJSON(entity, pa));
			out.endArray();
		}
		// Commits the response; an unknown or missing action reaches here having written an empty
		// body.
		resp.flushBuffer();
	}
	
	public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4)
	throws Exception {
		// Only the request and response are used; the return value is always null.
		doPost0((HttpServletRequest)arg1, (HttpServletResponse)arg2);
		return null;
	}
	
}
