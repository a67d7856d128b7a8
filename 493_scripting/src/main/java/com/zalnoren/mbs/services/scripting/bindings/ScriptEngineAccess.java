/*
 * Lets scripts load another script from a URL string, optionally with a named engine, and locate a
 * script by name, optionally under a given root.
 */
package com.zalnoren.mbs.services.scripting.bindings;

import java.io.IOException;
import java.net.URL;

import javax.script.ScriptException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Public access to the script engine.
 */
@ProviderType
public interface ScriptEngineAccess {
	
	void load(String url) throws IOException, ScriptException;
	
	void load(String url, String engineName) throws IOException, ScriptException;
	
	URL findScript(String scriptName) throws IOException;
	
	URL findScript(String scriptName, String scriptsRoot) throws IOException;

}
