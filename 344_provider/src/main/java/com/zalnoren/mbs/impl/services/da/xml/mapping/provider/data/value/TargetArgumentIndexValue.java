/*
 * Picks one element out of the target operation's argument array, which is read from the container
 * variable "targetOperation", using the index fixed at construction. A null array fails with
 * IllegalArgumentException. An index at or past the array length fails in checkArrayBounds with a
 * RuntimeException, after debug logging when enabled. Only the upper bound is checked there. A
 * negative index reaches the array access, where Java throws ArrayIndexOutOfBoundsException.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.value;

import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.Log;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.XMLMappingProvider;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.XMLMappingData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.scripting.VariableContainer;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

public class TargetArgumentIndexValue extends Value<Integer> {

  public TargetArgumentIndexValue(Integer targetArgumentIndex) {
    super(targetArgumentIndex);
  }

  public Object constructObjectValue(VariableContainer container,
      XMLMappingProvider xmlMappingProvider, XMLMappingData xmlMappingData,
      FunctionalItemHelper fiHelper) throws Exception {
    Object[] targetArguments =
        (Object[]) container.getVariableValue("targetOperation");
    return getTargetArgument(targetArguments, xmlMappingData);
  }

  private Object getTargetArgument(Object[] targetArguments, XMLMappingData xmlMappingData)
      throws Exception {
    if (targetArguments == null) {
      throw new IllegalArgumentException("In mapping " + xmlMappingData.getUID()
          + " target operation arguments were expected but not provided");
    }

    int index = value.intValue();
    // The length is passed separately from the array, so the check uses whatever length the caller
    // gives.
    checkArrayBounds(xmlMappingData.getUID(), targetArguments, targetArguments.length, index);
    return targetArguments[index];
  }

  public static void checkArrayBounds(String mappingUID, Object[] array, int arrayLength, int index) {
    // With length 2, index 2 fails because 2 <= 2, while index 1 passes; the message prints the
    // array with its default toString.
    if (arrayLength <= index) {
      String message = "In mapping " + mappingUID
          + " the index of the 'target argument' is out of bounds. The array " + array
          + " length is " + arrayLength + " but the index is " + index;
      if (Log.hasDebugMappingProvider()) {
        Log.debugMappingProvider(message);
      }
      throw new RuntimeException(message);
    }
  }

  public boolean isChangeablePropertyValue() {
    // False even though the selected argument comes from the container, because the index itself
    // never changes.
    return false;
  }

  public String toString() {
    return "Target Argument Index: " + value;
  }
}
