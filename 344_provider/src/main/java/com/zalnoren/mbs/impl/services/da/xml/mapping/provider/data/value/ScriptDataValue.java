/*
 * Holds a script and evaluates it through the provider's script engine handler, passing the
 * variable container along. It is always reported as changeable. toString describes the script's
 * language, content and providing bundle.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.value;

import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.XMLMappingProvider;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.ScriptData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.XMLMappingData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.scripting.VariableContainer;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

import org.osgi.framework.Bundle;

public class ScriptDataValue extends Value<ScriptData> {

  public ScriptDataValue(ScriptData scriptData) {
    super(scriptData);
  }

  public Object constructObjectValue(VariableContainer container,
      XMLMappingProvider xmlMappingProvider, XMLMappingData xmlMappingData,
      FunctionalItemHelper fiHelper) throws Exception {
    // The result is whatever the handler returns for this script and container; nothing is cached
    // here.
    return xmlMappingProvider.getScriptEngineHandler().evaluate(value, container);
  }

  public boolean isChangeablePropertyValue() {
    return true;
  }

  public String toString() {
    Bundle bundleMappingProvider = value.getMappingBundleProvider();
    // The null check lets toString work for scripts that have no providing bundle.
    return "Script language: " + value.getScriptLanguage() + ", script content "
        + value.getScriptContent() + ", bundle name: "
        + (bundleMappingProvider == null ? "null" : bundleMappingProvider.getSymbolicName());
  }
}
