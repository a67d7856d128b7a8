/*
 * Resolves a name against the variables held in a VariableContainer and returns the object stored
 * there. A null container means a reference was used where no variables exist, and fails with the
 * mapping UID in the message. A name that is missing fails with a message listing the available
 * names. A name present with a null value returns null. Failure messages are logged only when
 * mapping-provider debugging is on, and then thrown.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.value;

import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.Log;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.XMLMappingProvider;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.XMLMappingData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.scripting.VariableContainer;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

import java.util.Map;

public class ReferenceValue extends Value<String> {

  public ReferenceValue(String refValue) {
    super(refValue);
  }

  public Object constructObjectValue(VariableContainer variableContainer,
      XMLMappingProvider xmlMappingProvider, XMLMappingData xmlMappingData,
      FunctionalItemHelper fiHelper) throws Exception {
    if (variableContainer == null) {
      String message =
          "In mapping '" + xmlMappingData.getUID() + "' the ref value is used incorrect";
      if (Log.hasDebugMappingProvider()) {
        Log.debugMappingProvider(message);
      }
      throw new Exception(message);
    }
    Map<String, Object> container = variableContainer.getContainer();
    // get returns null both for an absent key and for a key stored as null, so containsKey is
    // needed to tell them apart.
    Object ref = container.get(value);
    if (ref == null) {
      // A variable explicitly set to null is a valid reference
      if (container.containsKey(value)) {
        return ref;
      } else {
        String message =
            "The ref value should be [" + container.keySet() + ']';
        if (Log.hasDebugMappingProvider()) {
          Log.debugMappingProvider(message);
        }
        throw new Exception(message);
      }
    } else {
      return ref;
    }
  }

  public boolean isChangeablePropertyValue() {
    // Always true, because the result comes from the container at each evaluation.
    return true;
  }

  public String toString() {
    return "Reference: " + value;
  }

}
