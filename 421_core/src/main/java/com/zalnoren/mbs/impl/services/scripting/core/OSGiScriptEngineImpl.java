/*
 * Wraps a javax.script engine for one requesting bundle. The constructor takes the bundle's class
 * loader and installs engine-scope bindings that hold an "mbs" core object built from the owner
 * context, config, helpers and items map. Each eval builds an EvalURLTask or EvalScriptTask and
 * runs it in doEval, which makes the bundle's loader the thread context class loader for the call
 * and then restores the previous one. The remaining members delegate straight to the engine.
 * Subclasses can override newBindings to add entries before "mbs" is put in.
 */
package com.zalnoren.mbs.impl.services.scripting.core;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.impl.services.scripting.core.bindings.CoreImpl;
import com.zalnoren.mbs.impl.services.scripting.core.bindings.ItemsMap;
import com.zalnoren.mbs.impl.services.scripting.core.eval.EvalScriptTask;
import com.zalnoren.mbs.impl.services.scripting.core.eval.EvalTask;
import com.zalnoren.mbs.impl.services.scripting.core.eval.EvalURLTask;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.scripting.OSGiScriptEngine;

import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;

import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleWiring;

public class OSGiScriptEngineImpl implements OSGiScriptEngine {

	protected final ScriptEngine engine;
	private final Bundle bundle;
	private final AccessControlContext ownerAcc;
	private final ItemsMap items;
	private final ScriptingConfig config;
	private final FrameworkAccess frameworkAccess;
	private final FunctionalItemHelper fimHelper;

	private final ClassLoader bundleClassLoader;

	public OSGiScriptEngineImpl(ScriptEngine engine, Bundle bundle, ScriptingConfig config,
			AccessControlContext ownerAcc, FrameworkAccess frameworkAccess,
			FunctionalItemHelper fimHelper, ItemsMap items) {
		this.engine = engine;
		this.bundle = bundle;
		this.config = config;
		this.ownerAcc = ownerAcc;
		this.frameworkAccess = frameworkAccess;
		this.fimHelper = fimHelper;
		this.items = items;
		// Requires a resolved bundle. adapt gives null when the bundle has no current wiring, and
		// getClassLoader would then fail.
		bundleClassLoader = bundle.adapt(BundleWiring.class).getClassLoader();
		// This runs inside the constructor, so an overriding newBindings runs before the
		// subclass's own fields are set.
		engine.setBindings(createBindings(), ScriptContext.ENGINE_SCOPE);
	}

	/**
	 * Each call gives a new bindings object with its own CoreImpl, which also holds a reference to
	 * those same bindings.
	 */
	public Bindings createBindings() {
		return addCore(newBindings());
	}

	/** A fresh engine bindings, before "mbs" is put in; engine options can only be set here. */
	Bindings newBindings() {
		return engine.createBindings();
	}

	public Object eval(URL scriptURL) throws ScriptException {
		return doEval(new EvalURLTask(this.engine, scriptURL));
	}

	@Override
	public Object eval(URL scriptURL, Bindings bindings) throws ScriptException {
		return doEval(new EvalURLTask(this.engine, scriptURL, bindings));
	}

	public Object eval(URL scriptURL, ScriptContext context) throws ScriptException {
		return doEval(new EvalURLTask(this.engine, scriptURL, context));
	}

	public Object eval(String script) throws ScriptException {
		return doEval(new EvalScriptTask(this.engine, script));
	}

	public Object eval(String script, Bindings bindings) throws ScriptException {
		return doEval(new EvalScriptTask(this.engine, script, bindings));
	}

	public Object eval(String script, ScriptContext context) throws ScriptException {
		return doEval(new EvalScriptTask(this.engine, script, context));
	}

	public Object get(String key) {
		return engine.get(key);
	}

	public Bindings getBindings(int scope) {
		return engine.getBindings(scope);
	}

	public ScriptContext getContext() {
		return engine.getContext();
	}

	public ScriptEngineFactory getFactory() {
		return engine.getFactory();
	}

	public void put(String key, Object value) {
		engine.put(key, value);
	}

	public void setBindings(Bindings bindings, int scope) {
		engine.setBindings(bindings, scope);
	}

	public void setContext(ScriptContext context) {
		engine.setContext(context);
	}

	/**
	 * These checks only test the engine's type. asInvocable and asCompilable cast without checking
	 * and throw ClassCastException when the matching check is false.
	 */
	public boolean isInvocable() {
		return engine instanceof Invocable;
	}

	public boolean isCompilable() {
		return engine instanceof Compilable;
	}

	@Override
	public Invocable asInvocable() {
		return (Invocable) engine;
	}

	public Compilable asCompilable() {
		return (Compilable) engine;
	}

	/**
	 * The previous loader is restored in finally, so a thrown ScriptException or runtime error
	 * does not leave the bundle loader on the thread.
	 */
	private <T> Object doEval(EvalTask evalTask) throws ScriptException {
		ClassLoader oldClassLoader = changeThreadContextClassLoader(bundleClassLoader);

		try {
			return evalTask.eval();
		} finally {
			changeThreadContextClassLoader(oldClassLoader);
		}
	}

	/**
	 * doPrivileged makes the permission check for setting the context loader use this code's
	 * protection domain instead of the callers' domains. The previous loader is returned so that
	 * doEval can restore it.
	 */
	private ClassLoader changeThreadContextClassLoader(final ClassLoader newClassLoader) {
		return AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {

			@Override
			public ClassLoader run() {
				ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
				Thread.currentThread().setContextClassLoader(newClassLoader);
				return oldClassLoader;
			}

		});
	}

	/**
	 * CoreImpl is built under doPrivileged so that its construction runs with this bundle's
	 * permissions. It receives the owner context that getEngine derived from the requesting
	 * bundle.
	 */
	private Bindings addCore(final Bindings bindings) {
		return AccessController.doPrivileged(new PrivilegedAction<Bindings>() {
			public Bindings run() {
				bindings.put("mbs", new CoreImpl(OSGiScriptEngineImpl.this, bundle, ownerAcc, config, frameworkAccess,
						fimHelper, items, bindings));
				return bindings;
			}
		});
	}

}
