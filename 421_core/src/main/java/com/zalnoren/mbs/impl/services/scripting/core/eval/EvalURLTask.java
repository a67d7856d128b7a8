/*
 * Evaluates a script read from a URL, opening the stream only when eval runs, so each call fetches
 * the script again. The context or bindings given at construction, or neither, decides how the
 * engine runs it.
 */
package com.zalnoren.mbs.impl.services.scripting.core.eval;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

public class EvalURLTask implements EvalTask {
	
	private final ScriptEngine engine;
	private final URL scriptURL;
	private final Bindings bindings;
	private final ScriptContext context;

	public EvalURLTask(ScriptEngine engine, URL script) {
		this.engine = engine;
		this.scriptURL = script;
		this.bindings = null;
		this.context = null;
	}
	
	public EvalURLTask(ScriptEngine engine, URL script, ScriptContext context) {
		this.engine = engine;
		this.scriptURL = script;
		this.context = context;
		this.bindings = null;
	}
	
	public EvalURLTask(ScriptEngine engine, URL script, Bindings bindings) {
		this.engine = engine;
		this.scriptURL = script;
		this.bindings = bindings;
		this.context = null;
	}
	
	public Object eval() throws ScriptException {
		Reader reader;
		try {
			// No charset is given, so the reader decodes with the platform default.
			reader = new InputStreamReader(scriptURL.openStream());
			try {
				if (context != null) {
					return engine.eval(reader, context);
				} else if(bindings != null) {
					return engine.eval(reader, bindings);
				} else {
					return engine.eval(reader);
				}
			} finally {
				// Closing in finally releases the stream whether the engine returns or throws.
				reader.close();
			}
		} catch (IOException e) {
			// Failures to open, read or close the stream surface as ScriptException, the only
			// checked exception eval declares.
			throw new ScriptException(e);
		}
	}
}
