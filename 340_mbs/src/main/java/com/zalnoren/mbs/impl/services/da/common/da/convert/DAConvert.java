package com.zalnoren.mbs.impl.services.da.common.da.convert;

import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogExt;
import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogObject;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.fim.util.TypeConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used by the Data Access service to convert a String value into a Device Class Object-specific value.
 * 
 */
public final class DAConvert {

  /**
   * Static helper class; the private constructor prevents instantiation.
   */
  private DAConvert() {

  }

  /**
   * Converts a String between a Device Class Object property getter/setter conventions. The conversion is based on
   * JSON conventions.
   * 
   * @param dcInterface the interface declaring the property.
   * @param fiHelper the FIHelper instance used as a reference in the conversion process.
   * @param property the property to be used in conversion.
   * @param value the property value to be converted.
   * @param log the object managed log.
   * @param logProperty the object managed log property.
   * @return the converted property.
   * @throws NoSuchMethodException if the Device Class Object doesn't have a setter or getter method for the given
   *         property.
   */
  public static Object convertToItemProperty(Class<?> dcInterface, FunctionalItemHelper fiHelper, String property,
      Object value, ManagedLogExt log, ManagedLogObject logProperty) throws NoSuchMethodException {
    // A null fiHelper, unknown item metadata or an unknown property name all yield null here and
    // end in NoSuchMethodException.
    PropertyMetadata propertyMetadata = getPropertyMetadata(fiHelper, dcInterface, property);
    if (propertyMetadata != null) {
      return getCorrectValue(fiHelper, propertyMetadata, value);
    } else {
      String message = "The device item " + dcInterface.getName() + " has no getter or setter method for property "
          + property;
      // The message is logged only at debug level, and the exception is thrown either way.
      if (logProperty.hasDebug()) {
        log.logDebug(logProperty, message, null);
      }
      throw new NoSuchMethodException(message);
    }
  }

  /**
   * Converts a String to a given Device Class Object data type using the JSON conventions.
   * 
   * @param fiHelper the FIHelper instance used in the conversion.
   * @param propertyMetadata the metadata of the property to be used in the conversion.
   * @param value the property value to be converted.
   * @return the converted value.
   */
  public static Object getCorrectValue(FunctionalItemHelper fiHelper, PropertyMetadata propertyMetadata, Object value) {
    TypeConverter fiConverter = fiHelper.getConverter();
    // String values are parsed as JSON against the declared type and its type classes; any other
    // object is handed to the converter for coercion.
    if (value instanceof String) {
      return fiConverter.fromJSONString((String) value, propertyMetadata.getType(),
          MetadataUtil.getTypeClasses(propertyMetadata));
    } else {
      return fiConverter.convertToPropertyType(propertyMetadata, value);
    }
  }

  /**
   * Converts an array of String-converted values between a Device Class Object operation getter/setter conventions. The
   * conversion is based on JSON conventions.
   * 
   * @param dcInterface the interface declaring the property.
   * @param fiHelper the FIHelper instance used as a reference in the conversion process.
   * @param operationName the operation to be used in conversion.
   * @param values an array of operation values to be converted.
   * @param log the object managed log.
   * @param logPropertyObject the object managed log property.
   * @return the converted array of values.
   * @throws NoSuchMethodException if the Device Class Object doesn't have a setter or getter method for the given
   *         operation.
   */
  public static Object[] convertToItemOperation(Class<?> dcInterface, FunctionalItemHelper fiHelper,
      String operationName, Object[] values, ManagedLogExt log, ManagedLogObject logPropertyObject)
      throws NoSuchMethodException {
    OperationMetadata operationMetadata = getOperationMetadata(fiHelper, dcInterface, operationName);
    String dcName = dcInterface.getName();
    if (operationMetadata != null) {
      return getCorrectValues(dcName, fiHelper, operationMetadata, values, log, logPropertyObject);
    } else {
      String message = "The device item " + dcName + " has no method for operation " + operationName;
      if (logPropertyObject.hasDebug()) {
        log.logDebug(logPropertyObject, message, null);
      }
      throw new NoSuchMethodException(message);
    }
  }

  /**
   * Converts a String-converted values to a given Device Class Object operation data types using the JSON conventions.
   * 
   * @param dcName the Device class name (used only in logging).
   * @param fiHelper the fiHelper instance.
   * @param operationMetadata the operation metadata.
   * @param values the operation values to be converted.
   * @param log the object managed log.
   * @param logPropertyObject the object managed log property.
   * @return the converted operation values, or null if the given values are null.
   * @throws NoSuchMethodException if more values are given than the operation has parameters.
   */
  public static Object[] getCorrectValues(String dcName, FunctionalItemHelper fiHelper,
      OperationMetadata operationMetadata, Object[] values, ManagedLogExt log, ManagedLogObject logPropertyObject)
      throws NoSuchMethodException {
    // Null or empty input is returned as given, so a no-argument call never checks parameter
    // counts.
    if (values == null || values.length == 0) {
      return values;
    }
    List<TypeMetadata> paramsMetadata = operationMetadata.getParametersMetadata();
    int paramsSize = paramsMetadata.size();
    int valuesSize = values.length;
    // Fewer values than parameters is allowed and the rest are padded with null; more values than
    // parameters is rejected.
    if (paramsSize < valuesSize) {
      String message = "The device class " + dcName + " has no method for operation " + operationMetadata.getName()
          + " with " + valuesSize + " argument(s)";
      if (logPropertyObject.hasDebug()) {
        log.logDebug(logPropertyObject, message, null);
      }
      throw new NoSuchMethodException(message);
    }
    TypeConverter fiConverter = fiHelper.getConverter();
    ArrayList<Object> listValues = new ArrayList<Object>(paramsSize);
    Object[] jsonValues = new Object[valuesSize];

    // Each slot holds either a parsed JSON value or a raw value. The other list is left null, so
    // the bulk converter only sees the non-String inputs.
    for (int i = 0; i < valuesSize; i++) {
      if (values[i] instanceof String) {
        TypeMetadata paramMetadata = paramsMetadata.get(i);
        jsonValues[i] = fiConverter.fromJSONString((String) values[i], paramMetadata.getType(),
            MetadataUtil.getTypeClasses(paramMetadata));
        // A null placeholder keeps listValues index-aligned with the operation parameters.
        listValues.add(null);
      } else {
        jsonValues[i] = null;
        listValues.add(values[i]);
      }
    }

    // Pads the list to paramsSize. For example, 2 values for a 3-parameter operation give a list
    // of 3 with the last entry null.
    for (int i = valuesSize; i < paramsSize; i++) {
      listValues.add(null);
    }

    // The result is assumed to have at least valuesSize entries in parameter order, because JSON
    // results are written back by index below.
    Object[] converted = fiConverter.convertToOperationParameterTypes(operationMetadata, listValues);

    for (int i = 0; i < valuesSize; i++) {
      // A JSON string that parses to null is indistinguishable from a non-String slot here, so the
      // converter's result for that index is kept.
      if (jsonValues[i] != null) {
        converted[i] = jsonValues[i];
      }
    }

    return converted;
  }

  /**
   * Gets the metadata of a given Device Class Object property.
   * 
   * @param fiHelper the FIHelper instance used to determine the metadata of the Device Class Object.
   * @param dcInterface the interface declaring the property.
   * @param property the Device Class Object property to be used in conversion.
   * @return the metadata of the property to be converted.
   */
  public static PropertyMetadata getPropertyMetadata(FunctionalItemHelper fiHelper, Class<?> dcInterface,
      String property) {
    // A null fiHelper is treated as "no metadata" rather than an error.
    ItemMetadata itemMetadata = (fiHelper == null) ? null : fiHelper.getItemMetadata(dcInterface);
    return (itemMetadata == null) ? null : itemMetadata.getProperties().get(property);
  }

  /**
   * Gets the metadata of a given Device Class Object operation.
   * 
   * @param fiHelper the FIHelper instance used to determine the metadata of the Device Class Object.
   * @param dcInterface the interface declaring the operation.
   * @param operationName the Device Class Object operation to be used in conversion.
   * @return the metadata of the operation to be converted.
   */
  public static OperationMetadata getOperationMetadata(FunctionalItemHelper fiHelper, Class<?> dcInterface,
      String operationName) {
    // Same null handling as getPropertyMetadata, but the lookup is in the operations map.
    ItemMetadata itemMetadata = (fiHelper == null) ? null : fiHelper.getItemMetadata(dcInterface);
    return (itemMetadata == null) ? null : itemMetadata.getOperations().get(operationName);
  }
}
