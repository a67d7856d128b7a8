package com.zalnoren.mbs.services.automation.handler.item.builder;

import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.handler.item.ItemConstants;

/** <p> Argument builder class providing convenience methods for the construction
 *  of an 'Item - Get Property' action handler instruction &lt;T&gt;. </p>
 * 
 *  <p> Defines the following required constant argument: <ul>
 *  
 *      <li> propertyName </li>
 *      
 *  </ul> </p>
 * 
 *  <p> Exposes the following static constant outputs: <ul>
 *  
 *      <li> value </li>
 *      
 *  </ul> </p>
 * 
 */
public final class ActionItemGetProperty
        extends ActionItemInstruction<ActionItemGetProperty> {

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
  public ActionItemGetProperty(final String id) {
    // Registers 'propertyName' as the only required argument, so building without it is expected
    // to fail in the base class.
    super(id,
        ItemConstants.ITEM_GET_PROPERTY_ACTION_UID,
        ItemConstants.ITEM_PROPERTY_NAME);
  }// ActionItemGetProperty

  /** <p> Creates a new Fluent API instruction builder with the specified ID,
   *      property name constant argument. The builder will instantiate a default
   *     instance of the corresponding handler object when used to build an
   *      instruction object instance of the respective handler. </p>
   *  
   *  @param   id                           The ID of this builder (and the
   *                                        instruction instance objects it builds).
   *                                        <i>Must not be null or an empty string.</i>
   *          
   *  @param   propertyName                 The name of the property to be retrieved
   *                                        by the object of this handler built
   *                                        from this builder. <i>Must not be null.</i>
   *          
   *  @throws  InvalidArgumentException     On any invalid argument encountered
   *                                        (e.g. a null 'id' argument). </p>
   */
  public ActionItemGetProperty(final String id,
                               final String propertyName) {
    // Chaining to the single-id constructor first means the required-argument list is set before
    // the name is stored.
    this(id);

    // Throws IllegalArgumentException on a null name, so this constructor fails even though the id
    // was already accepted.
    propertyName(propertyName);
  }// ActionItemGetProperty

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
  public ActionItemGetProperty(final Instruction src) {
    // A null source gives a null id, and the id constructor then rejects it, so a null source is
    // not really usable here.
    this(src == null ? null : src.getId());

    // Copying runs after the handler UID and required arguments are fixed, so arguments from the
    // source are checked against this handler.
    copy(src);
  }// ActionItemGetProperty

  //
  // Required arguments convenience builder methods
  //

  /** <p> Defines the name of the property defined on the item registered with
   *      the Automation system to be obtained by the {@link #build() instruction
   *      object instance} of the handler built by this API builder as its
   *      currently configured constant value. </p>
   * 
   *  @param   propertyName                 The name of the property to be retrieved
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
  public ActionItemGetProperty propertyName(final String propertyName) {
    // Only null is rejected here; an empty name is passed through unchanged.
    if (propertyName == null) {
      throw new IllegalArgumentException(
          "Illegal ActionItemGetProperty property name 'null'"
      );
    }

    // Overwrites any earlier instruction or variable binding for the same key.
    return constant(ItemConstants.ITEM_PROPERTY_NAME, propertyName);
  }// propertyName

  /** <p> Defines the name of the property defined on the item registered with
   *      the Automation system to be obtained by the {@link #build() instruction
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
  public ActionItemGetProperty propertyNameAsInstruction(final String outputRef,
                                                         final String... references) {
    // Any earlier constant or variable binding for 'propertyName' is replaced by this reference.
    return instruction(ItemConstants.ITEM_PROPERTY_NAME,
                       outputRef,
                       references);
  }// propertyNameAsInstruction

  /** <p> Defines the name of the property defined on the item registered with
   *     the Automation system to be obtained by the {@link #build() instruction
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
  public ActionItemGetProperty propertyNameAsVariable(final String variableId) {
    // The variable ID is passed on without a local check; the base class decides what counts as
    // invalid.
    return variable(ItemConstants.ITEM_PROPERTY_NAME, variableId);
  }// propertyNameAsVariable

  //
  // Static outputs getter methods
  //

  /** <p> Returns the reference String for the 'value' static output corresponding
   *      to the {@link #build() instruction object instances} built by this Fluent
   *      API instruction builder. </p>
   *      
   *  @return  The reference String for the 'value' static output of the corresponding
   *           {@link #build() instruction object instances} built by this
   *           builder. The reference value can be later used as part of the arguments
   *           assignments carried by the remaining builders of this Fluent API
   *           subbuilder chain or once a 'yield statement' is piped to the this
   *           ('last') builder.  </p>
   *          
   *  @see     ItemConstants#ITEM_PROPERTY_VALUE </p>
   */
  public String valueOutput() {
    // The 'value' key is fixed, so the result depends only on this builder's id.
    return outputRef(ItemConstants.ITEM_PROPERTY_VALUE);
  }// valueOutput

}// ActionItemGetProperty
