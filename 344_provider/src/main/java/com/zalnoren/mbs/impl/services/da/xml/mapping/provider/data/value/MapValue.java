/*
 * Evaluates each named entry and collects the results into a new HashMap under the same names.
 * Entries with a null Value are not evaluated but still appear, mapped to null, so the result has
 * exactly the source's key set. Evaluation follows the source map's iteration order. Changeability
 * is a flag supplied at construction.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.value;

import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.XMLMappingProvider;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.XMLMappingData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.scripting.VariableContainer;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

import java.util.HashMap;
import java.util.Map;

public class MapValue extends Value<Map<String, Value<?>>> {

  private boolean hasChangeableElements;

  public MapValue(Map<String, Value<?>> mapValue, boolean hasChangeableElements) {
    super(mapValue);
    this.hasChangeableElements = hasChangeableElements;
  }

  public Object constructObjectValue(VariableContainer container,
      XMLMappingProvider xmlMappingProvider, XMLMappingData xmlMappingData,
      FunctionalItemHelper fiHelper) throws Exception {
    // The capacity of 5 is only a sizing hint; the map grows for larger sources.
    HashMap<String, Object> propsMap = new HashMap<String, Object>(5);
    for (Map.Entry<String, Value<?>> entry : value.entrySet()) {
      String propertyName = entry.getKey();
      Value<?> currentValue = entry.getValue();
      Object propertyValue = null;
      if (currentValue != null) {
        propertyValue =
            currentValue.constructObjectValue(container, xmlMappingProvider, xmlMappingData,
                fiHelper);
      }
      // Runs even when propertyValue is null, so absent-value keys are kept rather than dropped.
      propsMap.put(propertyName, propertyValue);
    }
    return propsMap;
  }

  public boolean isChangeablePropertyValue() {
    // Taken from the constructor, not derived from the entries.
    return hasChangeableElements;
  }

  public String toString() {
    return "Map: " + value;
  }
}
