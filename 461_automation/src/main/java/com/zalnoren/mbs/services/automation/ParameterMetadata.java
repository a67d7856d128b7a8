package com.zalnoren.mbs.services.automation;

import com.zalnoren.mbs.impl.services.automation.util.ReferenceUtil;
import com.zalnoren.mbs.impl.services.automation.util.TypeUtil;
import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Regex;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The parameter metadata is a meta-data descriptor of trigger, condition or action parameter, or a template variable.
 * 
 */
@Version("1.0.0")
public final class ParameterMetadata {
  
  /**
   * <p>This constant defines a class name that matches any class.</p>
   */
  public static final String CLASS_NAME_ANY = "*";
  
  /**
   * <p>This constant defines a marker that can be used to indicate that the declared class (single or the last one in
   * a list) is an array. </p>
   */
  public static final String CLASS_NAME_ARRAY = "[]";
  
  /**
   * The parameter type constants.
   */
  public static enum Type {
    
    /**
     * The parameter can hold any value different than {@code null}.
     */
    GENERIC,
    
    /**
     * The parameter can hold numbers. Depending on the declared class, the parameter may have default
     * {@link ParameterMetadata#getMin() minimal} value, {@link ParameterMetadata#getMax() maximal} value and allowed
     * {@link ParameterMetadata#getStep() granularity} step.
     */
    NUMERIC,

    /**
     * The parameter can hold only some specific options.
     */
    ENUM,
    
    /**
     * The parameter can hold only value of a specific class or a class extending the declared one.
     */
    BEAN,
    
    /**
     * The parameter can hold any kind of value.
     */
    ANY,
    
  }
  
  /**
   * Creates metadata for a generic parameter.
   * 
   * @param id
   *        the unique within the scope in which it is used identifier of the parameter.
   * @param classes
   *        the class names of the parameter values. The names may represent base classes or interfaces.
   *        This also can be different from the real class of the parameter value.
   * @return the generic metadata.
   */
  public static ParameterMetadata generic(final String id, final String... classes) {
    // The id is validated twice here, once by validateId and once inside validateClasses, so a bad
    // id fails before any instance exists.
    return new ParameterMetadata(Type.GENERIC, validateId(id), TypeUtil.validateClasses(id, Type.GENERIC, classes),
                                 null, null, false, null, null, null, null, null, null, null);
  }

  /**
   * Creates numeric parameter metadata, i.e. parameter containing numeric data. The minimal, maximal and step values
   * are the defaults for the last declared class.
   * 
   * @param id
   *        the unique within the scope in which it is used identifier of the parameter.
   * @param classes
   *        the class names of the parameter values. The names may represent base classes or interfaces.
   *        This also can be different from the real class of the parameter value.
   * @return the numeric metadata.
   */
  public static ParameterMetadata numeric(final String id, final String... classes) {
    // Classes are validated before the last one is picked, so an empty or invalid list fails here
    // rather than at the index below.
    final List<String> validatedClasses = TypeUtil.validateClasses(id, Type.NUMERIC, classes);
    // The last declared class decides the default range and step, so for classes
    // ["java.lang.Number", "java.lang.Integer"] the defaults come from Integer.
    final String clazz = validatedClasses.get(validatedClasses.size()-1);
    // Min, max and step come from the class defaults and are not checked against each other here;
    // the min, max and step methods re-validate when one of them is changed.
    return new ParameterMetadata(Type.NUMERIC, validateId(id), validatedClasses, null, null, false, null, null, null,
                                 TypeUtil.getDefaultMin(clazz), TypeUtil.getDefaultMax(clazz),
                                 TypeUtil.getDefaultStep(clazz), null);
  }

  /**
   * Creates metadata for enumerated parameter of class {@link String}.
   * 
   * @param id
   *        the unique within the scope in which it is used identifier of the parameter.
   * @param options
   *        the allowed constants.
   * @return the enumeration metadata.
   */
  public static ParameterMetadata enumeration(final String id, final String... options) {
    // The class is fixed to String, so this overload never consults TypeUtil.validateClasses and
    // accepts no class list.
    return new ParameterMetadata(Type.ENUM, validateId(id), Collections.singletonList(String.class.getName()),
                                 null, null, false, null, null, null, null, null, null,
                                 TypeUtil.toUnmodifiableList(options, "options", true));
  }

  /**
   * Creates metadata for enumerated parameter, i.e. parameter that can hold only constants of certain type and
   * can be of certain class.
   * 
   * @param id
   *        the unique within the scope in which it is used identifier of the parameter.
   * @param options
   *        the allowed constants.
   * @param classes
   *        the class names of the parameter values. The names may represent base classes or interfaces.
   *        This also can be different from the real class of the parameter value.
   * @return the enumeration metadata.
   */
  public static ParameterMetadata enumeration(final String id, final String[] options, final String... classes) {
    // Options and classes are validated independently; nothing here checks that the options fit
    // the declared classes.
    return new ParameterMetadata(Type.ENUM, validateId(id), TypeUtil.validateClasses(id, Type.ENUM, classes),
                                 null, null, false, null, null, null, null, null, null,
                                 TypeUtil.toUnmodifiableList(options, "options", true));
  }

  /**
   * Creates metadata for bean parameter. Bean parameters can hold data of certain class or classes extending it
   * (or implementing one interface).
   * 
   * @param id
   *        the unique within the scope in which it is used identifier of the parameter.
   * @param classes
   *        the class names of the parameter values. The names may represent base classes or interfaces.
   *        This also can be different from the real class of the parameter value.
   * @return the bean metadata.
   */
  public static ParameterMetadata bean(final String id, final String... classes) {
    return new ParameterMetadata(Type.BEAN, validateId(id), TypeUtil.validateClasses(id, Type.BEAN, classes),
                                 null, null, false, null, null, null, null, null, null, null);
  }

  /**
   * Creates metadata for parameter that can hold anything.
   * 
   * @param id
   *        the unique within the scope in which it is used identifier of the parameter.
   * @param classes
   *        the class names of the parameter values. The names may represent base classes or interfaces.
   *        This also can be different from the real class of the parameter value.
   * @return the metadata.
   */
  public static ParameterMetadata any(final String id, final String... classes) {
    return new ParameterMetadata(Type.ANY, validateId(id), TypeUtil.validateClasses(id, Type.ANY, classes),
                                 null, null, false, null, null, null, null, null, null, null);
  }

  /**
   * Creates new parameter metadata from all its elements.
   * Metadata objects are immutable. The method allows construction of the metadata in one pass.
   * 
   * @param id
   *        the unique within the scope in which it is used identifier of the parameter.
   * @param type
   *        the data type of the parameter. In general, the other elements shall be consistent with the type.
   * @param classes
   *        the class names of the parameter values. The names may represent base classes or interfaces.
   *        This also can be different from the real class of the parameter value.
   * @param namespace
   *        a namespace in which the parameter is valid. Can be {@code null}.
   * @param context
   *        a context in which the parameter is used. Can be {@code null}.
   * @param required
   *        {@code true} if the parameter value is required.
   * @param name
   *        a human-readable name of the parameter. Can be {@code null}.
   * @param description
   *        a human-readable description of the parameter. Can be {@code null}.
   * @param pattern
   *        the regular expression defining the allowed values for the content of the parameter.
   * @param min
   *        the minimal allowed value of numeric type parameter.
   * @param max
   *        the maximal allowed value of numeric type parameter.
   * @param step
   *        the lowest distance between 2 consecutive values of the parameter.
   * @param options
   *        the allowed values of the parameter. Used only for enumeration parameters.
   */
  @Constructor( { "id", "type", "classes", "namespace", "context", "required", "name", "description", "pattern",
      "min", "max", "step", "options" } )
  public ParameterMetadata(final String id, final Type type, final List<String> classes, final String namespace,
                           final String context, final boolean required, final String name, final String description,
                           final String pattern, final Number min, final Number max, final Number step,
                           final List<String> options) {
    // Arguments are validated and defaulted in the order the private constructor expects; a null
    // min, max or step is replaced with the default for the type and classes rather than kept as
    // null.
    this(type, validateId(id), TypeUtil.validateMetadata(id, type, classes, pattern, min, max, step, options),
         ReferenceUtil.validateNamespace(namespace), TypeUtil.validateContext(context), required,
         name, description, pattern, TypeUtil.getDefaultMin(type, classes, min),
         TypeUtil.getDefaultMax(type, classes, max), TypeUtil.getDefaultStep(type, classes, step),
         // only enumeration parameters shall have options
         type == Type.ENUM ? Collections.<String>unmodifiableList(TypeUtil.nonEmptyCopy(options, "options")) : Collections.<String>emptyList());
  }

  /**
   * Stores the values as given without any validation or copying; every caller must validate
   * first, because instances are immutable afterwards.
   */
  private ParameterMetadata(final Type type, final String id, final List<String> classes, final String namespace,
                            final String context, final boolean required, final String name, final String description,
                            final String pattern, final Number min, final Number max, final Number step,
                            final List<String>defaultOptions) {
    this.id = id;
    this.type = type;
    this.classes = classes;
    this.namespace = namespace;
    this.context = context;
    this.required = required;
    this.name = name;
    this.description = description;
    this.pattern = pattern;
    this.min = min;
    this.max = max;
    this.step = step;
    this.options = defaultOptions;
  }
  
  /**
   * Returns the unique within the scope in which it is used identifier of the parameter.
   * 
   * @return the parameter id.
   */
  @Regex( "[a-zA-Z0-9._-]+" )
  @Description( "The identifier of the parameter." )
  public String getId() {
    return id;
  }
  
  /**
   * Sets new identifier for the parameter.
   * 
   * @param id
   *        the new value for the identifier.
   * @return the modified metadata.
   */
  public ParameterMetadata id(final String id) {
    // Each "setter" returns a new instance and leaves this one unchanged, so callers must use the
    // returned value.
    return new ParameterMetadata(this.type, validateId(id), this.classes, this.namespace, this.context, this.required,
                                 this.name, this.description, this.pattern, this.min, this.max, this.step, this.options);
  }
  
  /**
   * Returns the data type of the parameter.
   * 
   * @return the parameter type.
   */
  @Description( "The data type of the parameter." )
  public Type getType() {
    return type;
  }
  
  /**
   * Sets new data type for the parameter.
   * 
   * @param type
   *        the new value for the parameter type.
   * @return the modified metadata.
   */
  public ParameterMetadata type(final Type type) {
    // Validation runs before construction so an invalid type leaves no half-built instance; the
    // returned list is ignored because the classes do not change.
    TypeUtil.validateMetadata(this.id, type, this.classes, this.pattern, this.min, this.max, this.step, this.options);
    return new ParameterMetadata(type, this.id, this.classes, this.namespace, this.context, this.required,
                                 this.name, this.description, this.pattern, this.min, this.max, this.step, this.options);
  }
  
  /**
   * Returns the class names that are specific for the parameter.
   * 
   * @return the class names.
   */
  @Description( "The class names for the parameter." )
  public List<String> getClasses() {
    return classes;
  }
  
  /**
   * Sets new data classes for the parameter.
   * 
   * @param classes
   *        the new value for the parameter classes.
   * @return the modified metadata.
   */
  public ParameterMetadata classes(final String... classes) {
    // A null array is passed on as a null list so validateMetadata can report it, instead of
    // Arrays.asList throwing.
    final List<String> validClasses = TypeUtil.validateMetadata(this.id, this.type, classes == null ? null : Arrays.asList(classes),
                                                                this.pattern, this.min, this.max, this.step, this.options);
    return new ParameterMetadata(this.type, this.id, validClasses, this.namespace, this.context, this.required,
                                 this.name, this.description, this.pattern, this.min, this.max, this.step, this.options);
  }
  
  /**
   * Returns the namespace in which the parameter is valid.
   *
   * @return the namespace or {@code null}.
   */
  @Regex( "[a-zA-Z0-9._-]+(\\/[a-zA-Z0-9._-]+)*" )
  @Description( "The namespace of the parameter." )
  public String getNamespace() {
    return namespace;
  }
  
  /**
   * Sets new namespace of the parameter.
   *
   * @param namespace
   *        the new value for the namespace.
   * @return the modified metadata.
   */
  public ParameterMetadata namespace(final String namespace) {
    // The namespace is only checked here; unlike the public constructor, the value from
    // validateNamespace is not used, so the argument is stored as given.
    ReferenceUtil.validateNamespace(namespace);
    return new ParameterMetadata(this.type, this.id, this.classes, namespace, this.context, this.required,
                                 this.name, this.description, this.pattern, this.min, this.max, this.step, this.options);
  }
  
  /**
   * Returns the context in which the parameter is used.
   *
   * @return the context or {@code null}.
   */
  @Regex( "[a-zA-Z0-9._-]+" )
  @Description( "The context of the parameter." )
  public String getContext() {
    return context;
  }
  
  /**
   * Sets new context of the parameter.
   *
   * @param context
   *        the new value for the context.
   * @return the modified metadata.
   */
  public ParameterMetadata context(final String context) {
    TypeUtil.validateContext(context);
    return new ParameterMetadata(this.type, this.id, this.classes, this.namespace, context, this.required,
                                 this.name, this.description, this.pattern, this.min, this.max, this.step, this.options);
  }
  
  /**
   * Returns indication if the parameter value is required or not.
   *
   * @return {@code true} if the value is required.
   */
  @Description( "Specifies if the parameter value is required or not." )
  @Getter( "required" )
  public boolean isRequired() {
    return required;
  }
  
  /**
   * Sets new indication if the parameter value is required or not.
   *
   * @param required
   *        the new value for the required flag.
   * @return the modified metadata.
   */
  public ParameterMetadata required(final boolean required) {
    return new ParameterMetadata(this.type, this.id, this.classes, this.namespace, this.context, required,
                                 this.name, this.description, this.pattern, this.min, this.max, this.step, this.options);
  }
  
  /**
   * Returns the human-readable name of the parameter.
   * 
   * @return the human-readable name of the parameter or {@code null}.
   */
  @Description( "The human-readable name of the parameter." )
  public String getName() {
    return name;
  }

  /**
   * Sets new human-readable name for the parameter.
   * 
   * @param name
   *        the new value for the name.
   * @return the modified metadata.
   */
  public ParameterMetadata name(final String name) {
    return new ParameterMetadata(this.type, this.id, this.classes, this.namespace, this.context, this.required,
                                 name, this.description, this.pattern, this.min, this.max, this.step, this.options);
  }
  
  /**
   * Returns the human-readable description of the parameter.
   * 
   * @return the human-readable description of the parameter or {@code null}.
   */
  @Description( "The human-readable description of the parameter." )
  public String getDescription() {
    return description;
  }
  
  /**
   * Sets new human-readable description to the parameter.
   * 
   * @param description
   *        the new value for the description.
   * @return the modified metadata.
   */
  public ParameterMetadata description(final String description) {
    return new ParameterMetadata(this.type, this.id, this.classes, this.namespace, this.context, this.required,
                                 this.name, description, this.pattern, this.min, this.max, this.step, this.options);
  }
  
  /**
   * Returns the regular expression pattern that the parameter value shall match.
   * 
   * @return the regular expression pattern reference or {@code null}.
   */
  @Description( "The regular expression matching the value of the parameter." )
  public String getPattern() {
    return pattern;
  }
  
  /**
   * Sets new regular expression value for the value of the parameter.
   * 
   * @param pattern
   *        the new pattern for the regular expression.
   * @return the modified metadata.
   */
  public ParameterMetadata pattern(final String pattern) {
    // Only the pattern is re-checked against the type; the other fields were validated when this
    // instance was built.
    TypeUtil.validateGenericData(this.id, this.type, pattern);
    return new ParameterMetadata(this.type, this.id, this.classes, this.namespace, this.context, this.required,
                                 this.name, this.description, pattern, this.min, this.max, this.step, this.options);
  }
  
  /**
   * Returns the allowed minimal value of the parameter if it is of numeric type.
   *
   * @return the minimal allowed value or {@code null}.
   */
  @Description( "The allowed minimal value for the numeric parameter." )
  public Number getMin() {
    return min;
  }
  
  /**
   * Sets new minimal allowed value for the parameter.
   * 
   * @param min
   *        the new value for the minimal value.
   * @return the modified metadata.
   */
  public ParameterMetadata min(final Number min) {
    // The last class drives the numeric defaults, matching numeric(); this assumes classes is
    // non-empty, which validation guarantees.
    final String clazz = this.classes.get(this.classes.size()-1);
    // Passing null resets min to the class default instead of clearing it.
    final Number minInternal = min == null ? TypeUtil.getDefaultMin(clazz) : min;
    // Min is checked together with the current max and step, so a new min above the current max is
    // rejected.
    TypeUtil.validateNumericData(this.id, this.type, clazz, minInternal, this.max, this.step);
    return new ParameterMetadata(this.type, this.id, this.classes, this.namespace, this.context, this.required,
                                 this.name, this.description, this.pattern, minInternal, this.max, this.step, this.options);
  }

  /**
   * Returns the allowed maximal value of the parameter if it is of numeric type.
   *
   * @return the maximal allowed value or {@code null}.
   */
  @Description( "The allowed maximal value for the numeric parameter." )
  public Number getMax() {
    return max;
  }
  
  /**
   * Sets new maximal allowed value for the parameter.
   * 
   * @param max
   *        the new value for the maximal value.
   * @return the modified metadata.
   */
  public ParameterMetadata max(final Number max) {
    final String clazz = this.classes.get(this.classes.size()-1);
    // Passing null resets max to the class default instead of clearing it.
    final Number maxInternal = max == null ? TypeUtil.getDefaultMax(clazz) : max;
    TypeUtil.validateNumericData(this.id, this.type, clazz, this.min, maxInternal, this.step);
    return new ParameterMetadata(this.type, this.id, this.classes, this.namespace, this.context, this.required,
                                 this.name, this.description, this.pattern, this.min, maxInternal, this.step, this.options);
  }
  
  /**
   * Returns the allowed granularity of the value if it is of numeric type.
   * 
   * @return the step or {@code null}.
   */
  @Description( "The allowed value granularity for the numeric parameter." )
  public Number getStep() {
    return step;
  }
  
  /**
   * Sets new granularity step value for the parameter.
   * 
   * @param step
   *        the new value for the granularity step.
   * @return the modified metadata.
   */
  public ParameterMetadata step(final Number step) {
    final String clazz = this.classes.get(this.classes.size()-1);
    // Passing null resets the step to the class default instead of clearing it.
    final Number stepInternal = step == null ? TypeUtil.getDefaultStep(clazz) : step;
    TypeUtil.validateNumericData(this.id, this.type, clazz, this.min, this.max, stepInternal);
    return new ParameterMetadata(this.type, this.id, this.classes, this.namespace, this.context, this.required,
                                 this.name, this.description, this.pattern, this.min, this.max, stepInternal, this.options);
  }
  
  /**
   * Returns the allowed values for the value of the parameter. Applicable only for enumeration parameter types.
   *
   * @return the allowed values.
   */
  @Description( "The list of allowed values for the value of the parameter." )
  public List<String> getOptions() {
    return options;
  }
  
  /**
   * Sets new list of allowed values for the value of the parameter.
   * The new options are validated against the parameter type.
   * 
   * @param options
   *        the new value for the value of the parameter.
   * @return the modified metadata.
   */
  public ParameterMetadata options(final String... options) {
    // The options are converted before type validation, so validateEnumData sees the same
    // unmodifiable list that is stored.
    final List<String>internalOptions = TypeUtil.toUnmodifiableList(options, "options", true);
    TypeUtil.validateEnumData(this.id, this.type, internalOptions);
    return new ParameterMetadata(this.type, this.id, this.classes, this.namespace, this.context, this.required,
                                 this.name, this.description, this.pattern, this.min, this.max, this.step, internalOptions);
  }
  
  private static String validateId(final String id) {
    return ReferenceUtil.validateID(id, "parameter metadata id");
  }
  
  /**
   * Equality and hashing use only the id, so two metadata objects with the same id but different
   * types or ranges are equal.
   */
  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public boolean equals( final Object obj ) {
    if (this == obj) {
      return true;
    } else
    if (obj == null) {
      return false;
    } else
    if (obj instanceof ParameterMetadata) {
      return id.equals(((ParameterMetadata)obj).id);
    } else {
      return false;
    }
  }
  
  private final String id;
  private final Type type;
  private final List<String> classes;
  private final String namespace;
  private final String context;
  private final boolean required;
  private final String name;
  private final String description;
  private final String pattern;
  private final Number min;
  private final Number max;
  private final Number step;
  private final List<String> options;
}
