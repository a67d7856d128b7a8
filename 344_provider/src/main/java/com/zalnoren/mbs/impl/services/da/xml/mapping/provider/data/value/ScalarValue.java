/*
 * Holds a literal string and returns it unchanged, ignoring the container, provider, mapping data
 * and helper. It is reported as never changeable.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.value;

import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.XMLMappingProvider;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.XMLMappingData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.scripting.VariableContainer;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

public class ScalarValue extends Value<String> {

  public ScalarValue(String value) {
    super(value);
  }

  public Object constructObjectValue(VariableContainer container,
      XMLMappingProvider xmlMappingProvider, XMLMappingData xmlMappingData,
      FunctionalItemHelper fiHelper) {
    return value;
  }

  public boolean isChangeablePropertyValue() {
    // Constant false, since the returned string is fixed at construction.
    return false;
  }

  public String toString() {
    return "Value: " + value;
  }
}
