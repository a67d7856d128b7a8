/*
 * Declares a script engine contract that repeats the javax.script.ScriptEngine members for
 * bindings, context, get and put and evaluation. It adds evaluation overloads that take a URL, and
 * offers typed Invocable and Compilable views.
 */
package com.zalnoren.mbs.services.scripting;

import java.net.URL;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface OSGiScriptEngine {
	
	Bindings createBindings();
	
	/**
	 * The URL overloads parallel the String ones, taking either a Bindings object or a whole
	 * ScriptContext.
	 */
	Object eval(URL url) throws ScriptException;

    Object eval(URL url, Bindings n) throws ScriptException;

    Object eval(URL url, ScriptContext context) throws ScriptException;

    Object eval(String script) throws ScriptException;

    Object eval(String script, Bindings n) throws ScriptException;

    Object eval(String script, ScriptContext context) throws ScriptException;

    Object get(String key);

    void put(String key, Object value);
    
    Bindings getBindings(int scope);
    
    void setBindings(Bindings bindings, int scope);

    ScriptContext getContext();
    
    ScriptEngineFactory getFactory();
    
    void setContext(ScriptContext context);

    /**
     * Pairs with asInvocable, so a caller can check before asking for the Invocable view.
     */
    boolean isInvocable();
    
    boolean isCompilable();
    
    Invocable asInvocable();

    Compilable asCompilable();

}
