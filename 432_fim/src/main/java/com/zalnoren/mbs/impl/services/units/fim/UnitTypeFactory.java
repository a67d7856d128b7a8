package com.zalnoren.mbs.impl.services.units.fim;

import com.zalnoren.mbs.services.fim.TypeFactory;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.UnitUtil;
import com.zalnoren.util.security.SecurityUtil;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**  Creates unit by symbol and system name. */
public class UnitTypeFactory implements TypeFactory<Unit<?>> {
  /** UID of the factory. */
  public static final String FACTORY_UID = "units:unit:factory";

  /** Name of {@link Unit#getSymbol()}. */
  private static final String GET_SYMBOL = "getSymbol";

  /** Name of {@link Unit#getSystemName()}. */
  private static final String GET_SYSTEM_NAME = "getSystemName";

  /** Name of the symbol property variable. */
  private static final String PROP_SYMBOL = "symbol";

  /** Name of the systemName property variable. */
  private static final String PROP_SYSTEM_NAME = "systemName";

  /** The classes supported by this factory - only {@link Unit}. */
  private static final Set<String> CLASSES = // immutable set
      Collections.singleton(Unit.class.getName());

  /** Creation metadata for units of all types. */
  private static final CreationMetadata META;

  static {
    CreationMetadata meta = null;
    Method getSymbol = null, getSystemName = null;
    try {
      // Without a security manager the methods are looked up directly; otherwise the lookup goes
      // through SecurityUtil.
      if (System.getSecurityManager() == null) {
        getSymbol = Unit.class.getMethod(GET_SYMBOL);
        getSystemName = Unit.class.getMethod(GET_SYSTEM_NAME);
      } else {// if security is on
         // wrap security related actions in priviledged closure
        SecurityUtil securityUtil = new SecurityUtil(false);
        getSymbol = securityUtil.getMethod(Unit.class, GET_SYMBOL, null);
        getSystemName = securityUtil.getMethod(Unit.class, GET_SYSTEM_NAME, null);
      }

      Map<String, FieldMetadata> fields = new HashMap<>(2, 1f);
      fields.put(PROP_SYMBOL, FieldMetadata.createGenericFieldMetadata(PROP_SYMBOL,
          new Class<?>[] { String.class },
          "The field contains the unit's symbol.", null, getSymbol, null));
      fields.put(PROP_SYSTEM_NAME, FieldMetadata.createGenericFieldMetadata(PROP_SYSTEM_NAME,
          new Class<?>[] { String.class },
          "The field contains the unit's system name.", null, getSystemName,
          null));
      meta = new CreationMetadata("1.0.0", FACTORY_UID, fields);
    } catch (Exception e) {
      // On failure META stays null, and getCreationMetadata returns null for the Unit class name.
      Activator.error("Error creating Unit creation metadata for factory '" + FACTORY_UID + "'", e);
    }
    META = meta;
  }

  @Override
  public Set<String> getSupportedClasses() {
    return CLASSES;
  }

  public CreationMetadata getCreationMetadata(String className) {
    // Unlike the quantity factory, only the exact Unit class name is accepted; subtype names
    // throw.
    checkClassName(className);
    return META;
  }

  @Override
  public Unit<?> create(String className, Map<String, ?> properties) {
    if (null == properties) {
      throw new IllegalArgumentException("The creation properties are missing(null).");
    }
    checkClassName(className);

    // get creation symbol - mandatory
    Object symbol = properties.get(PROP_SYMBOL);
    // The symbol is required; a null value fails the instanceof check and throws.
    if (!(symbol instanceof String)) {
      throw new IllegalArgumentException("The '" + className + "' symbol is missing(null) or not a string for the factory '" + FACTORY_UID + '\'');
    }
    // get creation system name - optional
    Object systemName = properties.get(PROP_SYSTEM_NAME);
    // A null system name is allowed and passed on as null to UnitUtil.getUnit.
    if (systemName != null && !(systemName instanceof String)) {
      throw new IllegalArgumentException("The '" + className + "' system name is not a string for the factory '" + FACTORY_UID + '\'');
    }
    return UnitUtil.getUnit((String) symbol, (String) systemName);
  }

  @Override
  public Map<String, String> toMap(Unit<?> value) {
    if (value == null) {
      throw new IllegalArgumentException("The unit is missing(null).");
    }

    Map<String, String> creationProperties = new HashMap<>(2, 1f);
    creationProperties.put(PROP_SYMBOL, value.getSymbol());
    // The system name may be null; HashMap stores a null value, so the key is always present.
    creationProperties.put(PROP_SYSTEM_NAME, value.getSystemName());
    return creationProperties;
  }

  /**
   * Checks if the provided class name matches the name of {@link Unit}.
   * Throws {@link IllegalArgumentException} in case the request can not be proceeded.
   */
  private static void checkClassName(String className) {
    if (!Unit.class.getName().equals(className)) {
      throw new IllegalArgumentException(
          "The '" + className + "' is not supported by factory '" + FACTORY_UID + '\'');
    }
  }
}
