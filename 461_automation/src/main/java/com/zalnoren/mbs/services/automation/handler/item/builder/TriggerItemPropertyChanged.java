package com.zalnoren.mbs.services.automation.handler.item.builder;

import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.handler.item.ItemConstants;

/** <p> Argument builder class providing convenience methods for the construction
 *  of a 'Item - Property changed' trigger handler instruction &lt;T&gt;. </p>
 * 
 *  <p> Defines the following required constant argument: <ul>
 *  
 *      <li> propertyName </li>
 *      
 *  </ul> </p>
 * 
 *  <p> Exposes the following static constant outputs: <ul>
 *  
 *      <li> propertyName </li>
 * 
 *      <li> newValue </li>
 * 
 *      <li> oldValue </li>
 *      
 *  </ul> </p>
 * 
 */
public final class TriggerItemPropertyChanged
        extends ItemInstruction<TriggerItemPropertyChanged> {

  /** <p> Creates a new Fluent API instruction builder with the specified ID. </p>
   *
   *  @param   id                           The ID of this builder (and the
   *                                        instruction instance objects it builds).
   */
  public TriggerItemPropertyChanged(final String id) {
    // Only 'propertyName' is required; the item selectors from ItemInstruction are optional.
    super(id,
        ItemConstants.ITEM_PROPERTY_TRIGGER_UID,
        ItemConstants.ITEM_PROPERTY_NAME);
  }// TriggerItemPropertyChanged

  /** <p> Creates a new Fluent API instruction builder with the specified ID,
   *      property name constant argument. The builder will instantiate a
   *      default instance of the corresponding handler object when used
   *      to build an instruction object instance of the respective handler.
   *      </p>
   * 
   *  @param   id                           The ID of this builder (and the
   *                                        instruction instance objects it builds).
   *                                        <i>Must not be null or an empty string.</i>
   *          
   *  @param   propertyName                 The name of the property to be listened
   *                                        to by the object of this handler built
   *                                        from this builder. <i>Must not be null.</i>
   *          
   *  @throws  InvalidArgumentException     On any invalid argument encountered
   *                                        (e.g. a null 'id' argument). </p>
   */
  public TriggerItemPropertyChanged(final String id, final String propertyName) {
    // Runs first so the trigger UID and required key exist before the name is stored.
    this(id);

    // Throws IllegalArgumentException on a null name.
    propertyName(propertyName);
  }// TriggerItemPropertyChanged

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
  public TriggerItemPropertyChanged(final Instruction src) {
    // A null source gives a null id, which the id constructor rejects.
    this(src == null ? null : src.getId());

    // Copying follows the id constructor so arguments are checked against the property-trigger
    // handler.
    copy(src);
  }// TriggerItemPropertyChanged

  //
  // Required arguments convenience builder methods
  //

  /** <p> Defines the name of the property defined on the item registered with
   *      the Automation system to be listened to by the {@link #build() instruction
   *      object instance} of the handler built by this API builder as its
   *      currently configured constant value. </p>
   * 
   *  @param   propertyName                 The name of the property to be listened
   *                                        to by the corresponding handler
   *                                        instruction object instances built
   *                                        from this builder.
   *                                        <i>Must not be null.</i> </p>
   *          
   *  @return  The 'propertyName' constant argument value will be set to the
   *           {@link #build() instruction object instance} built by this Fluent
   *           API builder as a constant String value. </p>
   *          
   *  @throws  IllegalArgumentException     On a null 'propertyName' argument.
   *          
   *  @see     ItemConstants#ITEM_PROPERTY_NAME </p>
   */
  public TriggerItemPropertyChanged propertyName(final String propertyName) {
    // Only null is rejected; an empty property name passes through.
    if (propertyName == null) {
      throw new IllegalArgumentException(
          "Illegal TriggerItemPropertyChanged property name 'null'"
      );
    }

    // Replaces any earlier binding for 'propertyName'.
    return constant(ItemConstants.ITEM_PROPERTY_NAME, propertyName);
  }// propertyName

  /** <p> Defines the name of the property defined on the item registered with
   *      the Automation system to be listened to by the {@link #build() instruction
   *      object instance}s of the handler built by this API builder as output
   *      of another instruction instance (registered with the Automation system
   *      within the associated {@link AutomationArtifact}). </p>
   *  
   *  @param   variableId                   The ID of some variable instruction instance from
   *                                        the {@link AutomationArtifact} from
   *                                        whose output will be used as a source
   *                                        value for the 'propertyName' argument
   *                                        of the trigger instruction instances built by this builder.
   *                                        <i>Must not be null or an empty string.</i> </p>
   *                                        
   *  @return  The 'propertyName' variable argument value of the
   *           {@link #build() instruction object instance} built by this Fluent API
   *           builder will be set to the ID of the variable instruction instance
   *           to be executed as parent for this trigger instruction instance. </p>
   * 
   *  @throws  InvalidArgumentException     On any invalid argument encountered
   *                                        (e.g. a non-instruction 'instructionId'
   *                                        argument). </p>
   * 
   *  @see     ItemConstants#ITEM_PROPERTY_NAME </p>
   */
  public TriggerItemPropertyChanged propertyNameAsVariable(final String variableId) {
    // This trigger offers only the variable form of propertyName, with no instruction-output form.
    return variable(ItemConstants.ITEM_PROPERTY_NAME, variableId);
  }// propertyNameAsVariable

  //
  // Static outputs getter methods
  //

  /** <p> Returns the reference String for the 'propertyName' static output corresponding
   *      to the {@link #build() instruction object instances} built by this Fluent
   *      properties listener builder. </p>
   *      
   *  @return  The reference String for the 'propertyName' static output of the corresponding
   *           {@link #build() instruction object instances} built by this
   *           builder. The reference value can be later used as part of the arguments
   *           assignments carried by the remaining builders of this Fluent API
   *           subbuilder chain or once a 'yield statement' is piped to the this
   *           ('last') builder.  </p>
   *          
   *  @see     ItemConstants#ITEM_PROPERTY_NAME </p>
   */
  public String propertyNameOutput() {
    // The 'propertyName' key is both the trigger's input argument and one of its outputs.
    return outputRef(ItemConstants.ITEM_PROPERTY_NAME);
  }// propertyNameOutput

  /** <p> Returns the reference String for the 'newValue' static output corresponding
   *      to the {@link #build() instruction object instances} built by this Fluent
   *      Item properties listener builder. </p>
   * 
   *  @return  The reference String for the 'newValue' static output of the corresponding
   *           {@link #build() instruction object instances} built by this
   *           builder. The reference value can be later used as part of the arguments
   *           assignments carried by the remaining builders of this Fluent API
   *           subbuilder chain or once a 'yield statement' is piped to the this
   *           ('last') builder.  </p>
   *          
   *  @see     ItemConstants#ITEM_PROPERTY_VALUE_NEW </p>
   */
  public String newValueOutput() {
    // 'newValue' comes from ITEM_PROPERTY_VALUE_NEW, which is different from the action 'value'
    // key.
    return outputRef(ItemConstants.ITEM_PROPERTY_VALUE_NEW);
  }// newValueOutput

  /** <p> Returns the reference String for the 'oldValue' static output corresponding
   *      to the {@link #build() instruction object instances} built by this Fluent
   *      Item properties listener builder. </p>
   * 
   *  @return  The reference String for the 'oldValue' static output of the corresponding
   *           {@link #build() instruction object instances} built by this
   *           builder. The reference value can be later used as part of the arguments
   *           assignments carried by the remaining builders of this Fluent API
   *           subbuilder chain or once a 'yield statement' is piped to the this
   *           ('last') builder.  </p>
   *          
   *  @see     ItemConstants#ITEM_PROPERTY_VALUE_OLD </p>
   */
  public String oldValueOutput() {
    // 'oldValue' is the other trigger-only output key.
    return outputRef(ItemConstants.ITEM_PROPERTY_VALUE_OLD);
  }// oldValueOutput

}// TriggerItemPropertyChanged
