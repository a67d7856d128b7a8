/*
 * Turns script evaluation into an automation condition. The shared HandlerScript logic runs the
 * script from the inputs, and the raw result goes to the "result" output. That value is then
 * reduced to a boolean verdict. Lifecycle and engine-event wiring mirror the action handler, so
 * the bundle and script manager must be bound before evaluation.
 */
package com.zalnoren.mbs.impl.services.automation.handler.script;

import com.zalnoren.mbs.services.automation.handler.ConditionHandler;
import com.zalnoren.mbs.services.scripting.OSGiScriptEngineManager;

import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.EventHandler;

@Component(
	service = {ConditionHandler.class, EventHandler.class}, 
	immediate = true,
	property = 
		{"event.topics=com/zalnoren/mbs/services/scripting/ScriptingEvent/*"})
public class ConditionHandlerSctript extends HandlerScript implements ConditionHandler {
	
	@Activate
	protected void activate(BundleContext bc) {
		bundle = bc.getBundle();
	}
	
	@Deactivate
	protected void deactivate(BundleContext bc) {
		engines.clear();
	}
	
	@Reference
	protected void setScriptEngineManager(OSGiScriptEngineManager scriptManager) {
		this.scriptManager = scriptManager;
	}
	
	protected void unsetScriptEngineManager(OSGiScriptEngineManager scriptManager) {
		this.scriptManager = null;
	}

	@Override
	public String getUID() {
		return "condition.Script";
	}
	@Override
	public String getName() {
		return "Script Condition";
	}
	@Override
	public String getDescription() {
		return "Satisfied by script expression.";
	}

	@Override
	public boolean isSatisfied(Map<String, Object> inputValues,
			Map<String, Object> outputValues) throws Exception {	
		
		boolean isSatisfied = false;
		Object result = evaluateScript(inputValues);

		outputValues.put("result", result);
		
		// A Boolean is used directly. A String is true only if it equals "true" ignoring case, so
		// "TRUE" passes and "yes" fails. Any other non-null value, even Integer 0, counts as
		// satisfied, and null does not.
		if(result instanceof Boolean) {
			isSatisfied = (Boolean) result;
		} else if (result instanceof String) {
			isSatisfied = Boolean.parseBoolean((String)result);
		} else {
			isSatisfied = result != null;
		}
		
		return isSatisfied;
	}

}
