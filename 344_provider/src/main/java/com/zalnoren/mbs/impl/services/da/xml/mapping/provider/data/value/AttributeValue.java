/*
 * Wraps another value together with an ordered list of class names and turns the wrapped value's
 * result into a typed FunctionalItemObject. On each evaluation it first resolves every class name
 * with Class.forName and derives the Type from the last resolved class. Only then does it evaluate
 * the wrapped value. The helper's TypeConverter converts that result using the whole class chain,
 * and the converted object, Type and original names are packed into the returned object.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.value;

import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.XMLMappingProvider;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.XMLMappingData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.scripting.VariableContainer;
import com.zalnoren.mbs.services.fim.data.FunctionalItemObject;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata.Type;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.fim.util.TypeConverter;

import java.util.ArrayList;
import java.util.List;

public class AttributeValue extends Value<Value<?>> {

  /**
   * Order matters: the last name decides the Type, and the list is handed unchanged to the result
   * object.
   */
  private List<String> classNames;

  public AttributeValue(Value<?> value, List<String> classNames) {
    super(value);
    this.classNames = classNames;
  }

  public FunctionalItemObject<Object> constructObjectValue(VariableContainer container,
      XMLMappingProvider xmlMappingProvider, XMLMappingData xmlMappingData,
      FunctionalItemHelper fiHelper) throws Exception {
    ArrayList<Class<?>> classes;
    // Classes and Type are resolved before the wrapped value is evaluated, so an unknown class
    // name or an unsupported last class fails before any evaluation work.
    try {
      classes = getClasses();
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("The class cannot be located", e);
    }
    Type type = getType(classes);
    Object primaryType = convertToPrimary(
        value.constructObjectValue(container, xmlMappingProvider, xmlMappingData, fiHelper),
        classes, fiHelper);
    return new FunctionalItemObject<Object>(primaryType, null, type, classNames);
  }

  /**
   * Resolves names by position, so index i of the result matches index i of classNames; the first
   * unresolvable name aborts the whole list.
   */
  private ArrayList<Class<?>> getClasses() throws ClassNotFoundException {
    int size = classNames.size();
    ArrayList<Class<?>> classes = new ArrayList<Class<?>>(size);
    for (int i = 0; i < size; i++) {
      classes.add(Class.forName(classNames.get(i)));
    }
    return classes;
  }


  private static Object convertToPrimary(Object value, ArrayList<Class<?>> classes,
      FunctionalItemHelper fiHelper) {
    // The converter receives the full class chain, not just the last class that decided the Type.
    TypeConverter converter = fiHelper.getConverter();
    return converter.toPrimaryType(value, classes);
  }

  // The type is decided by the last class in the chain
  private static Type getType(ArrayList<Class<?>> classes) {
    Type type;
    // With two names the class at index 1 is used; an empty list gives index -1 and get throws
    // IndexOutOfBoundsException.
    Class<?> clazz = classes.get(classes.size() - 1);
    if (MetadataUtil.isGeneric(clazz)) {
      type = Type.GENERIC;
    } else if (MetadataUtil.isNumeric(clazz)) {
      type = Type.NUMERIC;
    } else {
      throw new RuntimeException("The possible values for TypeMetadata.Type"
          + " are only " + Type.GENERIC + " or " + Type.NUMERIC);
    }
    return type;
  }

  /**
   * Follows the wrapped value, which could change between evaluations.
   */
  public boolean isChangeablePropertyValue() {
    return value.isChangeablePropertyValue();
  }

  public String toString() {
    return "Attribute value: " + value.getValue() + ", Attribute classes: " + classNames;
  }

}
