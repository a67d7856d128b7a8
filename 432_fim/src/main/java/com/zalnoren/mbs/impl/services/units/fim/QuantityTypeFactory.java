package com.zalnoren.mbs.impl.services.units.fim;

import com.zalnoren.mbs.services.fim.TypeFactory;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.UnitUtil;
import com.zalnoren.util.security.SecurityUtil;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Allows creation of {@link Quantity quantities} with specified value and unit.
 */
public class QuantityTypeFactory implements TypeFactory<Quantity<?>> {
  /** UID of the factory. */
  public static final String FACTORY_UID = "units:quantity:factory";

  /** Name of {@link Quantity#getValue()}. */
  private static final String GET_VALUE = "getValue";

  /** Name of {@link Quantity#getUnit()}. */
  private static final String GET_UNIT = "getUnit";

  /** Name of the unit field variable used in the creational metadata variables. */
  private static final String PROP_UNIT = "unit";

  /** Name of the value field variable used in the creational metadata variables. */
  private static final String PROP_VALUE = "value";

  /** The classes supported by this factory - only {@link Quantity}. */
  private static final Set<String> CLASSES = // immutable set
      Collections.singleton(// + is used to allow creation of objects of sub-types
          '+' + Quantity.class.getName());

  /** Creation metadata for quantities of all types. */
  private static final CreationMetadata META;

  static {
    CreationMetadata meta = null;
    Method getUnit = null, getValue = null;
    try {
      // Without a security manager the methods are looked up directly; otherwise the lookup goes
      // through SecurityUtil.
      if (System.getSecurityManager() == null) {
        getUnit = Quantity.class.getMethod(GET_UNIT);
        getValue = Quantity.class.getMethod(GET_VALUE);
      } else {// if security is on
        // wrap security related actions in priviledged closure
        SecurityUtil securityUtil = new SecurityUtil(false);
        getUnit = securityUtil.getMethod(Quantity.class, GET_UNIT, null);
        getValue = securityUtil.getMethod(Quantity.class, GET_VALUE, null);
      }

      Map<String, FieldMetadata> fields = new HashMap<>(2, 1f);
      // field metadata for unit
      FieldMetadata fieldMetadata =
          FieldMetadata.createBeanFieldMetadata(PROP_UNIT,
              new Class<?>[] { Unit.class }, null,
              "The field contains the unit of the quantity.", getUnit, null);
      fields.put(PROP_UNIT, fieldMetadata);
      // field metadata for value
      fieldMetadata =
          FieldMetadata.createBeanFieldMetadata(PROP_VALUE, new Class<?>[] {
              Number.class }, null, "The field contains the value of the quantity.", getValue, null);
      fields.put(PROP_VALUE, fieldMetadata);
      meta = new CreationMetadata("1.0.0", FACTORY_UID, fields);
    } catch (Exception e) {
      // On failure META stays null, and getCreationMetadata then returns null instead of throwing.
      Activator.error("Error creating Quantity creation metadata for factory '" + FACTORY_UID + "'", e);
    }
    META = meta;
  }

  @Override
  public Set<String> getSupportedClasses() {
    return CLASSES;
  }

  public CreationMetadata getCreationMetadata(String className) {
    // Any non-null name is accepted here; the name is not checked against Quantity or its
    // subtypes.
    if (null == className) {
      throw new IllegalArgumentException("The class name is missing(null).");
    }
    return META;
  }

  @Override
  public Quantity<?> create(String className, Map<String, ?> properties) {
    if (null == properties) {
      throw new IllegalArgumentException("The creation properties are missing(null).");
    }
    // get creation unit - mandatory
    Object unit = properties.get(PROP_UNIT);
    // The unit is checked before the class name, because the class check needs the unit's quantity
    // type.
    if (!(unit instanceof Unit<?>)) {
      throw new IllegalArgumentException("The '" + className + "' unit is missing(null) or not a Unit for the factory '" + FACTORY_UID
          + '\'');
    }
    Unit<?> uunit = (Unit<?>) unit;

    // check if the class is correct and if the unit's quantity type matches the class
    if (!Quantity.class.getName().equals(className)) {
      checkClassName(className, uunit.getQuantityType());
    }

    // get creation value - mandatory
    Object value = properties.get(PROP_VALUE);
    // Rejects a missing value as well as any non-Number, since instanceof is false for null.
    if (!(value instanceof Number)) {
      throw new IllegalArgumentException("The '" + className + "' value is missing(null) or not a Number for the factory '"
          + FACTORY_UID + '\'');
    }

    return UnitUtil.createQuantity((Number) value, uunit);
  }

  @Override
  public Map<String, ?> toMap(Quantity<?> value) {
    if (value == null) {
      throw new IllegalArgumentException("The quantity is missing(null).");
    }

    // The keys match the create() properties, so passing the result to create() with the Quantity
    // class name rebuilds an equivalent quantity.
    Map<String, Object> creationProperties = new HashMap<>(2, 1f);
    creationProperties.put(PROP_UNIT, value.getUnit());
    creationProperties.put(PROP_VALUE, value.getValue());
    return creationProperties;
  }

  /**
   * Checks if the provided class name matches and is a subtype of the the provided creation class.
   * Throws {@link IllegalArgumentException} in case the request can not be proceeded.
   * Note: interfaces are not supported, implementation classes only.
   */
  private static void checkClassName(String className, Class<?> clazz) {
    // Walks only the superclass chain, so a class name that is one of the quantity type's
    // interfaces is rejected.
    Class<?> current = clazz;
    do {
      if (current.getName().equals(className)) {
        return; // success
      }
      current = current.getSuperclass();
    } while (current != null);

    // no class matching the provided class name exists
    throw new IllegalArgumentException("Unit quantity type '" + clazz.getName() + "' does not match and is not a subtype of the requested type '"
        + className + "' for factory '" + FACTORY_UID + '\'');
  }
}
