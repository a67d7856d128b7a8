/*
 * Hands out script engines looked up by short name, file extension, MIME type or factory, each
 * request tied to a Bundle. It also lists the available engine factories.
 */
package com.zalnoren.mbs.services.scripting;

import java.util.List;

import javax.script.ScriptEngineFactory;

import org.osgi.annotation.versioning.ProviderType;
import org.osgi.framework.Bundle;

@ProviderType
public interface OSGiScriptEngineManager {

	OSGiScriptEngine getEngineByName(final String shortName, final Bundle bundle);
	
	OSGiScriptEngine getEngineByExtension(final String extension, final Bundle bundle);
	
	OSGiScriptEngine getEngineByMimeType(final String mimeType, final Bundle bundle);
	
	OSGiScriptEngine getEngine(final ScriptEngineFactory factory, final Bundle bundle);
	
	List<ScriptEngineFactory> getEngineFactories();

}
