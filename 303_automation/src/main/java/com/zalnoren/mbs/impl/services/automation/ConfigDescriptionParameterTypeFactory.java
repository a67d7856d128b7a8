/*
 * Turns a map of named settings into a ConfigDescriptionParameter and back, and offers itself as
 * an OSGi TypeFactory service. The component runtime injects the FunctionalItemHelper first. It
 * then calls activate, which asks the helper for the parameter class's bean metadata, copies its
 * field map into the creation metadata, and registers the service with the properties from
 * getRegistrationProperties. create and toMap use the same set of string keys, so every key toMap
 * may write is one that create reads. deactivate drops the registration again.
 */
package com.zalnoren.mbs.impl.services.automation;

import com.zalnoren.mbs.services.fim.TypeFactory;
import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.smarthome.config.core.ConfigDescriptionParameter;
import org.eclipse.smarthome.config.core.ConfigDescriptionParameterBuilder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

/**
 * {@link TypeFactory} that provides creation of {@link ConfigDescriptionParameter} instances and their conversions to
 * <code>Map</code>.
 */
@Component(immediate = true, service = {}, name = "ConfigDescriptionParameterTypeFactory")
public class ConfigDescriptionParameterTypeFactory implements TypeFactory<ConfigDescriptionParameter> {

  /** The uid of the factory. */
  public static final String FACTORY_UID = "automation:config:description:parameter:factory";
  /** Container of all supported classes by the factory. */
  private static final Set<String> CLASSES = Collections.singleton(ConfigDescriptionParameter.class.getName());
  /** <code>Map</code> fields names */
  private static final String NAME = "name";
  // These keys form the map format shared by create and toMap; renaming one changes both the input
  // create accepts and the output toMap produces.
  private static final String TYPE = "type";
  private static final String LABEL = "label";
  private static final String DESCRIPTION = "description";
  private static final String MIN = "min";
  private static final String MAX = "max";
  private static final String STEP = "step";
  private static final String PATTERN = "pattern";
  private static final String REQUIRED = "required";
  private static final String MULTIPLE = "multiple";
  private static final String READ_ONLY = "readOnly";
  private static final String CONTEXT = "context";
  private static final String DEFAULT = "default";
  private static final String FILTER = "filterCriteria";
  private static final String GROUP_NAME = "groupName";
  private static final String ADVANCED = "advanced";
  private static final String OPTIONS = "options";
  private static final String LIMIT_TO_OPTIOPNS = "limitToOptions";
  private static final String MULTIPLE_LIMIT = "multipleLimit";
  private static final String UNIT = "unit";
  private static final String UNIT_LABEL = "unitLabel";
  /** Creation metadata of the factory. */
  private CreationMetadata meta;
  /** {@link FunctionalItemHelper} reference. */
  private FunctionalItemHelper helper;
  /** registered service of this {@link TypeFactory}. */
  private ServiceRegistration<TypeFactory> serviceRegistration;

  /**
   * Operation in the lifecycle of {@link TypeFactory}.
   *
   * @param bc Bundle context used for registering this factory as a service.
   */
  @Activate
  protected void activate(BundleContext bc) {
    // Relies on helper being bound already, because the mandatory static reference makes the
    // runtime inject it before activation; a null helper here would throw NullPointerException.
    BeanMetadata metadata = helper.getBeanMetadata(ConfigDescriptionParameter.class);
    Map<String, FieldMetadata> fields = new HashMap<String, FieldMetadata>();
    // Copies the entries into a map of its own, so later structural changes to the map returned by
    // getFields do not reach this factory's metadata.
    fields.putAll(metadata.getFields());
    meta = new CreationMetadata("1.0.0", FACTORY_UID, fields);
    // Registration comes last, so the service only becomes visible once meta has been built.
    serviceRegistration = bc.registerService(TypeFactory.class, this, getRegistrationProperties());
  }

  /**
   * Operation in the lifecycle of {@link TypeFactory}.
   */
  @Deactivate
  protected void deactivate() {
    // Stays null when activate never reached the registration step, for example because an earlier
    // line threw.
    if (serviceRegistration != null) {
      serviceRegistration.unregister();
    }
  }

  /**
   * Gets registered properties of this {@link TypeFactory}.
   *
   * @return registered properties of this {@link TypeFactory} as {@link Dictionary}.
   */
  public Dictionary<String, Object> getRegistrationProperties() {
    // A capacity of 2 with load factor 1 holds exactly the two entries below without a rehash.
    Dictionary<String, Object> props = new Hashtable<String, Object>(2, 1f);
    props.put("uid", FACTORY_UID);
    props.put("supportedClasses", CLASSES);
    return props;
  }

  /**
   * Operation in the lifecycle of {@link TypeFactory}.
   *
   * @param helper Functional item helper reference.
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
  protected void setFunctionalItemHelper(FunctionalItemHelper helper) {
    this.helper = helper;
  }

  /**
   *
   * Operation in the lifecycle of {@link TypeFactory}.
   *
   * @param helper Functional item helper reference.
   */
  protected void unsetFunctionalItemHelper(FunctionalItemHelper helper) {
    // After this call, running activate again before a new helper is set would fail with
    // NullPointerException.
    this.helper = null;
  }

  /**
   *
   * {@inheritDoc}.
   */
  public Set<String> getSupportedClasses() {
    // Collections.singleton is immutable, so callers cannot add classes to this set.
    return CLASSES;
  }

  /**
   *
   * {@inheritDoc}.
   */
  public ConfigDescriptionParameter create(final String className, final Map<String, ?> properties) {
    // Only the fully qualified name of ConfigDescriptionParameter passes. The simple name, any
    // other class name and null are all rejected.
    if (!CLASSES.contains(className)) {
      throw new IllegalArgumentException(
          "The '" + className + "' is not supported by factory '" + FACTORY_UID + '\'');
    }

    // Each key is read and cast to the type its builder method takes. A missing key passes null
    // on, while a value of another type, such as a String under "min" instead of a BigDecimal,
    // fails with ClassCastException. The properties map itself must not be null.
    ConfigDescriptionParameterBuilder builder = ConfigDescriptionParameterBuilder
        .create((String) properties.get(NAME), (ConfigDescriptionParameter.Type) properties.get(TYPE)) //
        .withLabel((String) properties.get(LABEL))//
        .withMinimum((BigDecimal) properties.get(MIN))//
        .withMaximum((BigDecimal) properties.get(MAX))//
        .withStepSize((BigDecimal) properties.get(STEP))//
        .withPattern((String) properties.get(PATTERN))//
        .withRequired((Boolean) properties.get(REQUIRED))//
        .withMultiple((Boolean) properties.get(MULTIPLE))//
        .withReadOnly((Boolean) properties.get(READ_ONLY))//
        .withContext((String) properties.get(CONTEXT))//
        .withDefault((String) properties.get(DEFAULT))//
        .withDescription((String) properties.get(DESCRIPTION))//
        .withFilterCriteria((List) properties.get(FILTER))//
        .withGroupName((String) properties.get(GROUP_NAME))//
        .withAdvanced((Boolean) properties.get(ADVANCED))//
        .withOptions((List) properties.get(OPTIONS))//
        .withLimitToOptions((Boolean) properties.get(LIMIT_TO_OPTIOPNS))//
        .withMultipleLimit((Integer) properties.get(MULTIPLE_LIMIT))//
        .withUnit((String) properties.get(UNIT))//
        .withUnitLabel((String) properties.get(UNIT_LABEL));
    return builder.build();
  }

  /**
   * {@inheritDoc}.
   */
  public CreationMetadata getCreationMetadata(String className) {
    // Applies the same class check as create, then returns the single metadata object built in
    // activate, which is still null if activate has not run.
    if (!CLASSES.contains(className)) {
      throw new IllegalArgumentException(
          "The '" + className + "' is not supported by factory '" + FACTORY_UID + '\'');
    }
    return meta;
  }

  /** {@inheritDoc}. */
  public Map<String, ?> toMap(ConfigDescriptionParameter value) {

    // Rejected up front because every getter call below would otherwise throw
    // NullPointerException.
    if (value == null) {
      throw new IllegalArgumentException("Value is not provided");
    }

    // Starts small and grows as up to 21 entries are added below.
    Map<String, Object> creationMap = new HashMap<String, Object>(3, 1f);

    // Null values are left out instead of being stored, so a parameter whose getters return null
    // for everything but name and type gives a map holding just "name" and "type".
    fillCreationMap(creationMap, LABEL, value.getLabel());
    fillCreationMap(creationMap, NAME, value.getName());
    fillCreationMap(creationMap, TYPE, value.getType());
    fillCreationMap(creationMap, DESCRIPTION, value.getDescription());
    fillCreationMap(creationMap, DEFAULT, value.getDefault());
    fillCreationMap(creationMap, REQUIRED, value.isRequired());
    fillCreationMap(creationMap, MULTIPLE, value.isMultiple());
    fillCreationMap(creationMap, READ_ONLY, value.isReadOnly());
    fillCreationMap(creationMap, ADVANCED, value.isAdvanced());
    fillCreationMap(creationMap, CONTEXT, value.getContext());
    fillCreationMap(creationMap, MAX, value.getMaximum());
    fillCreationMap(creationMap, MIN, value.getMinimum());
    fillCreationMap(creationMap, STEP, value.getStepSize());
    fillCreationMap(creationMap, PATTERN, value.getPattern());
    fillCreationMap(creationMap, MULTIPLE_LIMIT, value.getMultipleLimit());
    fillCreationMap(creationMap, FILTER, value.getFilterCriteria());
    fillCreationMap(creationMap, OPTIONS, value.getOptions());
    fillCreationMap(creationMap, LIMIT_TO_OPTIOPNS, value.getLimitToOptions());
    fillCreationMap(creationMap, UNIT, value.getUnit());
    fillCreationMap(creationMap, UNIT_LABEL, value.getUnitLabel());
    fillCreationMap(creationMap, GROUP_NAME, value.getGroupName());
    return creationMap;
  }

  /**
   * Put a field <code>value</code> in the corresponding <code>fieldName</code> in the <code>creationMap</code>, only
   * if the <code>value</code> is not <code>null</code>.
   *
   * @param creationMap map to fill
   * @param fieldName name of the field
   * @param value value of the field
   */
  private static void fillCreationMap(Map<String, Object> creationMap, String fieldName, Object value) {
    // Leaving a key out has the same effect in create as storing null, since properties.get
    // returns null for an absent key.
    if (value != null) {
      creationMap.put(fieldName, value);
    }
  }
}
