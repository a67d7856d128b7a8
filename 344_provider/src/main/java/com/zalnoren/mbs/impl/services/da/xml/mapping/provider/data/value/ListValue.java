/*
 * Evaluates each wrapped element in list order and returns the results as an Object array.
 * Position is preserved, so element i of the list becomes slot i of the array. Whether the list
 * counts as changeable is a flag fixed by whoever builds it, not worked out from the elements
 * here.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.value;

import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.XMLMappingProvider;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.XMLMappingData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.scripting.VariableContainer;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

import java.util.List;

public class ListValue extends Value<List<Value<?>>> {

  private boolean hasChangeableElements;

  public ListValue(List<Value<?>> listValue, boolean hasChangeableElements) {
    super(listValue);
    this.hasChangeableElements = hasChangeableElements;
  }

  public Object constructObjectValue(VariableContainer container,
      XMLMappingProvider xmlMappingProvider, XMLMappingData xmlMappingData,
      FunctionalItemHelper fiHelper) throws Exception {
    int size = value.size();
    // A list [a, null, b] gives a 3-slot array whose slot 1 stays null, because null elements are
    // skipped rather than evaluated.
    Object[] array = new Object[size];
    for (int i = 0; i < size; i++) {
      Value<?> currentValue = value.get(i);
      if (currentValue != null) {
        array[i] =
            currentValue.constructObjectValue(container, xmlMappingProvider, xmlMappingData,
                fiHelper);
      }
    }
    return array;
  }

  public boolean isChangeablePropertyValue() {
    // Returns the constructor flag without checking the elements.
    return hasChangeableElements;
  }

  public String toString() {
    return "List: " + value;
  }
}
