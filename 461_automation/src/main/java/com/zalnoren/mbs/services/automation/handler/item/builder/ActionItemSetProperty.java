package com.zalnoren.mbs.services.automation.handler.item.builder;

import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.handler.item.ItemConstants;

/** <p> Argument builder class providing convenience methods for the construction
 *  of an 'Item - Set Property' action handler instruction &lt;T&gt;. </p>
 * 
 *  <p> Defines the following required constant argument: <ul>
 *  
 *      <li> propertyName </li>
 *      
 *      <li> value </li>
 *      
 *  </ul> </p>
 * 
 */
public final class ActionItemSetProperty
        extends ActionItemInstruction<ActionItemSetProperty> {

  /** <p> Creates a new Fluent API instruction builder with the specified ID.
   *      The builder will instantiate a default instance of the corresponding
   *      handler object when used to build an instruction object instance
   *      of the respective handler. </p>
   *  
   *  @param   id                           The ID of this builder (and the
   *                                        instruction instance objects it builds).
   *                                        <i>Must not be null or an empty string.</i>
   *          
   *  @throws  InvalidArgumentException     On any invalid argument encountered
   *                                        (e.g. a null 'id' argument). </p>
   */
  public ActionItemSetProperty(final String id) {
    // Both 'propertyName' and 'value' are required, so this builder also needs value(),
    // valueAsInstruction(), valueAsSystem() or valueAsVariable() before building.
    super(id,
        ItemConstants.ITEM_SET_PROPERTY_ACTION_UID,
        ItemConstants.ITEM_PROPERTY_NAME,
        ItemConstants.ITEM_PROPERTY_VALUE);
  }// ActionItemSetProperty

  /** <p> Creates a new Fluent API instruction builder with the specified ID,
   *      property name and value constants assigned. The builder will instantiate
   *      a default instance of the corresponding handler object when used
   *      to build an instruction object instance of the respective handler. </p>
   *  
   *  @param   id                           The ID of this builder (and the
   *                                        instruction instance objects it builds).
   *                                        <i>Must not be null or an empty string.</i>
   *          
   *  @param   propertyName                 The name of the property to be set
   *                                        by the object of this handler built
   *                                        from this builder. <i>Must not be null.</i>
   *                                        
   *  @param   propertyValue                The value the property to be configured with
   *                                        as a result of the execution of the {@link #build() instruction
   *                                        object instance} built by this builder.
   *                                        <i>Must not be null.</i>
   *          
   *  @throws  InvalidArgumentException     On any invalid argument encountered
   *                                        (e.g. a null 'id' argument). </p>
   */
  public ActionItemSetProperty(final String id,
                               final String propertyName,
                               final Object propertyValue) {
    // Chaining first fixes the handler UID and both required keys before any value is stored.
    this(id);

    // The name is set before the value, so a null name throws before the value is checked.
    propertyName(propertyName);
    // A null value throws IllegalArgumentException, so this constructor cannot express a null
    // property value.
    value(propertyValue);
  }// ActionItemSetProperty

  /** <p> Creates a new Fluent API instruction builder by copying the
   *      argument definitions of an existing handler instruction
   *      object. </p>
   *      
   *  @param   src                          The instruction instance object whose argument
   *                                        definitions will be copied to the builder
   *                                        about to be created. May be null.
   *          
   *  @throws  InvalidArgumentException     On any invalid argument encountered
   *                                        (e.g. an existing 'src' instruction
   *                                        argument not supported by this builder).
   */
  public ActionItemSetProperty(final Instruction src) {
    // A null source gives a null id, which the id constructor rejects.
    this(src == null ? null : src.getId());

    // Copying follows the id constructor so the source arguments are checked against the
    // set-property handler.
    copy(src);
  }// ActionItemSetProperty

  //
  // Required arguments convenience builder methods
  //

  /** <p> Defines the name of the property defined on the item registered with
   *      the Automation system to be configured by the {@link #build() instruction
   *      object instance} of the handler built by this API builder as its
   *      currently configured constant value. </p>
   * 
   *  @param   propertyName                 The name of the property to be set
   *                                        by the corresponding handler instruction
   *                                        object instances built from this builder.
   *                                        <i>Must not be null.</i> </p>
   *          
   *  @return  The 'propertyName' constant argument value will be set to the
   *           {@link #build() instruction object instance} built by this Fluent
   *           API Builder as a constant String value. </p>
   *          
   *  @throws  IllegalArgumentException     On a null 'propertyName' argument.
   *          
   *  @see     ItemConstants#ITEM_PROPERTY_NAME </p>
   */
  public ActionItemSetProperty propertyName(final String propertyName) {
    // Only null is rejected; an empty property name passes through.
    if (propertyName == null) {
      throw new IllegalArgumentException(
          "Illegal ActionItemSetProperty property name 'null'"
      );
    }

    // Replaces any earlier binding for 'propertyName'.
    return constant(ItemConstants.ITEM_PROPERTY_NAME, propertyName);
  }// propertyName

  /** <p> Defines the name of the property defined on the item registered with
   *      the Automation system to be configured by the {@link #build() instruction
   *      object instance}s of the handler built by this API builder as output
   *      of another instruction instance (registered with the Automation system
   *      outside of the associated {@link AutomationArtifact}). </p>
   * 
   *  @param   outputRef                    The reference String of the output to be
   *                                        used as a source value for the
   *                                        'propertyName' argument of the
   *                                        {@link #build()} instruction object
   *                                        instances built by this builder.
   *                                        May not be <code>null</code> or empty.
   *                               
   *  @param   references                   The reference Strings of potential parent
   *                                        data instructions to be executed before the
   *                                        {@link #build() instruction object instances}
   *                                        built from this builder (even if they are
   *                                        not directly referenced by the 'outputRef'
   *                                        argument).
   *                                        
   *  @return  The 'propertyName' constant argument value will be set to the
   *           {@link #build() instruction object instance} built by this Fluent
   *           API builder as output of another instruction instance. </p>
   * 
   *  @throws  InvalidArgumentException     On any invalid argument encountered
   *                                        (e.g. a non-instruction 'instructionId'
   *                                        argument).
   * 
   *  @see     ItemConstants#ITEM_PROPERTY_NAME </p>
   */
  public ActionItemSetProperty propertyNameAsInstruction(final String outputRef,
                                                         final String... references) {
    // No local check is made on outputRef; the base class handles invalid references.
    return instruction(ItemConstants.ITEM_PROPERTY_NAME,
                       outputRef,
                       references);
  }// propertyNameAsInstruction

  /** <p> Defines the name of the property defined on the item registered with
   *     the Automation system to be configured by the {@link #build() instruction
   *     object instance}s of the handler built by this API builder as output
   *     of another instruction instance (registered with the Automation system
   *     within the associated {@link AutomationArtifact}). </p>
   *  
   *  @param   variableId                   The ID of a variable instruction instance from
   *                                        the {@link AutomationArtifact} that will
   *                                        be executed (and whose outputs will be used) as a source
   *                                        value for the 'propertyName' argument of
   *                                        the {@link #build() instruction object
   *                                        instances} built by this builder.
   *                                        May not be <code>null</code> or empty.
   *                                    
   *  @return  The 'propertyName' variable argument value of the 
   *           {@link #build() instruction object instance} built by this Fluent
   *           API builder will be set to the ID of the variable instruction instance
   *           to be executed as parent for this handler instruction instance. </p>
   * 
   *  @throws  InvalidArgumentException     On any invalid argument encountered
   *                                        (e.g. a non-instruction 'instructionId'
   *                                        argument).
   *                                        
   *  @see     ItemConstants#ITEM_PROPERTY_NAME </p>
   */
  public ActionItemSetProperty propertyNameAsVariable(final String variableId) {
    // Replaces any constant or instruction binding already set for 'propertyName'.
    return variable(ItemConstants.ITEM_PROPERTY_NAME, variableId);
  }// propertyNameAsVariable

  /** <p> Defines the value the property defined on the item registered with
   *      the Automation system to be configured with by the {@link #build() instruction
   *      object instance} of the handler built by this API builder as its
   *      currently configured constant value. </p>
   * 
   *  @param   propertyValue                The value of the property to be set
   *                                        by the corresponding handler instruction
   *                                        object instances built from this builder.
   *                                        Can be of any type, but ideally suited for
   *                                        an argument type of the corresponding item
   *                                        property. <i>Must not be null.</i>
   *          
   *  @return  The 'value' constant argument value will be set to the
   *           {@link #build() instruction object instance} built by this Fluent
   *           API Builder as a constant value. </p>
   *          
   *  @throws  IllegalArgumentException     On a null 'propertyValue' argument.
   *          
   *  @see     ItemConstants#ITEM_PROPERTY_VALUE </p>
   */
  public ActionItemSetProperty value(final Object propertyValue) {
    // Null is rejected because 'value' is a required argument; any other object type is accepted.
    if (propertyValue == null) {
      throw new IllegalArgumentException(
          "Illegal ActionItemSetProperty property value 'null'"
      );
    }

    // Passed with the flag set to true, unlike the String constants, since the value may be of any
    // type.
    return constant(ItemConstants.ITEM_PROPERTY_VALUE, propertyValue, true);
  }// value

  /** <p> Defines the value the property defined on the item registered with
   *      the Automation system to be configured with by the {@link #build() instruction
   *      object instance}s of the handler built by this API builder as output
   *      of another instruction instance (registered with the Automation system
   *      outside of the associated {@link AutomationArtifact}). </p>
   * 
   *  @param   outputRef                    The reference String of the output to be
   *                                        used as a source value for the
   *                                        'value' argument of the {@link #build()}
   *                                        instruction object instances built
   *                                        by this builder. May not be <code>null</code>
   *                                        or empty. Can be of any type, but ideally suited for
   *                                        an argument type of the corresponding item property.
   *                               
   *  @param   references                   The reference Strings of potential parent
   *                                        data instructions to be executed before the
   *                                        {@link #build() instruction object instances}
   *                                        built from this builder (even if they are
   *                                        not directly referenced by the 'outputRef'
   *                                        argument).
   *                                        
   *  @return  The 'value' constant argument value will be set to the
   *           {@link #build() instruction object instance} built by this Fluent
   *           API builder as output of another instruction instance. </p>
   * 
   *  @throws  InvalidArgumentException     On any invalid argument encountered
   *                                        (e.g. a non-instruction 'instructionId'
   *                                        argument).
   * 
   *  @see     ItemConstants#ITEM_PROPERTY_VALUE </p>
   */
  public ActionItemSetProperty valueAsInstruction(final String outputRef,
                                                  final String... references) {
    // Replaces any constant, system or variable binding for 'value'.
    return instruction(ItemConstants.ITEM_PROPERTY_VALUE,
                       outputRef,
                       references);
  }// valueAsInstruction

  /** <p> Defines the value the property defined on the item registered with
   *      the Automation system to be configured with by the {@link #build() instruction
   *      object instance}s of the handler built by this API builder as the value
   *      of a 'system property output', obtained at runtime and used as the
   *      new property value. </p>
   * 
   *  @param   systemOutputId               the ID of the output on the 'system properties
   *                                        sharing' service whose values will be obtained and
   *                                        passed as input argument (throughout the respective
   *                                        parent instruction output) by
   *                                        the handler instruction built from this Fluent
   *                                        API Builder.
   *                                        
   *  @return  The 'value' system input argument value will be set the
   *           {@link #build() instruction object instance} built by this Fluent
   *           API Builder as a parent instruction output context value. </p>
   *          
   *  @throws  InvalidArgumentException     On any invalid argument encountered
   *                                        (e.g. a null or empty 'systemOutputId'
   *                                        argument).
   *                                        
   *  @see     ItemConstants#ITEM_PROPERTY_VALUE </p>
   */
  public ActionItemSetProperty valueAsSystem(final String systemOutputId) {
    // Replaces any earlier binding for 'value' with a system output read at run time.
    return system(ItemConstants.ITEM_PROPERTY_VALUE, systemOutputId);
  }// valueAsSystem

  /** <p> Defines the value the property defined on the item registered with
   *     the Automation system to be configured with by the {@link #build() instruction
   *     object instance}s of the handler built by this API builder as output
   *     of another instruction instance (registered with the Automation system
   *     within the associated {@link AutomationArtifact}). </p>
   *  
   *  @param   variableId                   The ID of a variable instruction instance from
   *                                        the {@link AutomationArtifact} that will
   *                                        be executed (and whose outputs will be used) as a source
   *                                        value for the 'value' argument of
   *                                        the {@link #build() instruction object
   *                                        instances} built by this builder.
   *                                        May not be <code>null</code> or empty.
   *                                    
   *  @return  The 'value' variable argument value of the 
   *           {@link #build() instruction object instance} built by this Fluent
   *           API builder will be set to the ID of the variable instruction instance
   *           to be executed as parent for this handler instruction instance. </p>
   * 
   *  @throws  InvalidArgumentException     On any invalid argument encountered
   *                                        (e.g. a non-instruction 'instructionId'
   *                                        argument).
   *                                        
   *  @see     ItemConstants#ITEM_PROPERTY_VALUE </p>
   */
  public ActionItemSetProperty valueAsVariable(final String variableId) {
    // The variable ID is passed on unchecked; the base class validates it.
    return variable(ItemConstants.ITEM_PROPERTY_VALUE, variableId);
  }// valueAsVariable

}// ActionItemSetProperty
