/*
 * Exposes script evaluation as an automation action. The shared HandlerScript logic evaluates the
 * script described by the inputs, and the raw result is stored under the "result" output. It also
 * listens to scripting engine events so its engine cache follows engines as they appear and
 * disappear. Activation and binding of the script manager must happen before execution or event
 * handling.
 */
package com.zalnoren.mbs.impl.services.automation.handler.script;

import com.zalnoren.mbs.services.automation.handler.ActionHandler;
import com.zalnoren.mbs.services.scripting.OSGiScriptEngineManager;

import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.EventHandler;

@Component(
	service = {ActionHandler.class, EventHandler.class}, 
	immediate = true,
	property = 
		{"event.topics=com/zalnoren/mbs/services/scripting/ScriptingEvent/*"})
public class ActionHandlerScript extends HandlerScript implements ActionHandler {
	
	// The bundle captured here is passed to every engine lookup, so activation must come before
	// any event or execution.
	@Activate
	protected void activate(BundleContext bc) {
		bundle = bc.getBundle();
	}
	
	// Empties the engine cache, so a later activation resolves engines afresh from the manager.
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
		return "action.Script";
	}
	@Override
	public String getName() {
		return "Script Action";
	}
	@Override
	public String getDescription() {
		return "Executes script expression.";
	}

	// Whatever the script returns, including null, is stored unchanged, and any failure propagates
	// to the caller.
	@Override
	public void execute(Map<String, Object> inputValues,
			Map<String, Object> outputValues) throws Exception {
		Object result = evaluateScript(inputValues);

		outputValues.put("result", result);
	}
}
