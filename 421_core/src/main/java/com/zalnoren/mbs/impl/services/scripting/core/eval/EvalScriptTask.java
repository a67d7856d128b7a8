/*
 * Pairs a script string with the engine that will run it, and evaluates nothing until eval is
 * called.
 */
package com.zalnoren.mbs.impl.services.scripting.core.eval;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

public class EvalScriptTask implements EvalTask {

	private final ScriptEngine engine;
	private final String script;
	private final Bindings bindings;
	private final ScriptContext context;

	public EvalScriptTask(ScriptEngine engine, String script) {
		this.engine = engine;
		this.script = script;
		this.bindings = null;
		this.context = null;
	}

	public EvalScriptTask(ScriptEngine engine, String script, ScriptContext context) {
		this.engine = engine;
		this.script = script;
		this.context = context;
		this.bindings = null;
	}

	public EvalScriptTask(ScriptEngine engine, String script, Bindings bindings) {
		this.engine = engine;
		this.script = script;
		this.bindings = bindings;
		this.context = null;

	}

	public Object eval() throws ScriptException {
		// Each constructor sets at most one of context and bindings, so context wins only in
		// theory; with neither set, the engine evaluates in its own default context.
		if (context != null) {
			return engine.eval(script, context);
		} else if (bindings != null) {
			return engine.eval(script, bindings);
		} else {
			return engine.eval(script);
		}
	}
}
