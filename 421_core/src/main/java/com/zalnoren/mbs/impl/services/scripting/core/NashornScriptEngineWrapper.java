/*
 * Evaluates scripts directly on the wrapped engine, so these calls bypass the parent's task
 * objects and its switch of the thread context class loader. URL scripts are read through
 * Nashorn's URLReader. String scripts go through getReader, which uses a plain StringReader, or a
 * URL built by ScriptingUrlHandler when a SecurityManager is installed. Each eval closes its
 * reader in a finally block. The Compilable view routes string compilation through the same
 * getReader.
 */
package com.zalnoren.mbs.impl.services.scripting.core;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.impl.services.scripting.core.bindings.ItemsMap;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlContext;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.URLReader;

import org.osgi.framework.Bundle;

public class NashornScriptEngineWrapper extends OSGiScriptEngineImpl {

	public NashornScriptEngineWrapper(ScriptEngine engine, Bundle bundle,
			ScriptingConfig config, AccessControlContext ownerAcc,
			FrameworkAccess frameworkAccess, FunctionalItemHelper fimHelper,
			ItemsMap items) {
		super(engine, bundle, config, ownerAcc, frameworkAccess, fimHelper,
				items);
	}

	@Override
	public Object eval(URL scriptURL) throws ScriptException {
		// The reader is closed even when eval throws. If close itself fails, its ScriptException
		// replaces any exception eval threw.
		Reader reader = new URLReader(scriptURL);

		try {
			return engine.eval(reader);
		} finally {
			close(reader);
		}
	}

	@Override
	public Object eval(URL scriptURL, Bindings bindings) throws ScriptException {
		Reader reader = new URLReader(scriptURL);

		try {
			return engine.eval(reader, bindings);
		} finally {
			close(reader);
		}
	}

	@Override
	public Object eval(URL scriptURL, ScriptContext context)
			throws ScriptException {
		URLReader reader = new URLReader(scriptURL);

		try {
			return engine.eval(reader, context);
		} finally {
			close(reader);
		}
	}

	@Override
	public Object eval(String script) throws ScriptException {
		// The string overloads share getReader, so the SecurityManager check is made on every
		// call, not once.
		Reader reader = getReader(script);

		try {
			return engine.eval(reader);
		} finally {
			close(reader);
		}
	}

	@Override
	public Object eval(String script, Bindings bindings) throws ScriptException {
		Reader reader = getReader(script);

		try {
			return engine.eval(reader, bindings);
		} finally {
			close(reader);
		}
	}

	@Override
	public Object eval(String script, ScriptContext context)
			throws ScriptException {
		Reader reader = getReader(script);

		try {
			return engine.eval(reader, context);
		} finally {
			close(reader);
		}
	}

	@Override
	public Compilable asCompilable() {

		// Both methods cast the engine to Compilable on each call, so they throw
		// ClassCastException when the wrapped engine cannot compile.
		Compilable compilable = new Compilable() {

			@Override
			public CompiledScript compile(Reader script) throws ScriptException {
				return ((Compilable) engine).compile(script);
			}

			@Override
			public CompiledScript compile(String script) throws ScriptException {
				// Turning the string into a reader first makes compiled strings follow the same
				// SecurityManager-dependent path as eval.
				return ((Compilable) engine)
						.compile(getReader(script));
			}
		};

		return compilable;
	}

	/**
	 * Without a SecurityManager a plain string reader is used. With a
	 * SecurityManager the script is passed to Nashorn through a script URL.
	 */
	protected Reader getReader(String script) throws ScriptException {
		if (System.getSecurityManager() == null) {
			return new StringReader(script);
		} else {
			try {
				// The URL is built by the ScriptingUrlHandler class that the Activator registers
				// when Nashorn is present. A MalformedURLException is rethrown wrapped in a
				// ScriptException.
				URL url = ScriptingUrlHandler.makeURL(script);
				return new URLReader(url);
			} catch (MalformedURLException e) {
				throw new ScriptException(e);
			}
		}
	}

	/**
	 * Turns an IOException from close into a ScriptException so that the eval methods only need to
	 * declare ScriptException.
	 */
	private void close(Reader reader) throws ScriptException {
		try {
			reader.close();
		} catch (IOException e) {
			throw new ScriptException(e);
		}
	}
}
