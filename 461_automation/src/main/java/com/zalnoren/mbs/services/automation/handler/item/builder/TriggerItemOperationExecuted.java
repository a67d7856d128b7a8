package com.zalnoren.mbs.services.automation.handler.item.builder;

import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.handler.item.ItemConstants;

/** <p> Argument builder class providing convenience methods for the construction
 *  of a 'Item - Operation executed' trigger handler instruction &lt;T&gt;. </p>
 * 
 *  <p> Defines the following required constant argument: <ul>
 *  
 *      <li> operationName </li>
 *      
 *  </ul> </p>
 * 
 *  <p> Exposes the following static constant outputs: <ul>
 *  
 *      <li> operationName </li>
 *      
 *  </ul> </p>
 * 
 */
public final class TriggerItemOperationExecuted
        extends ItemInstruction<TriggerItemOperationExecuted> {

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
  public TriggerItemOperationExecuted(final String id) {
    // Only 'operationName' is required; the item selectors from ItemInstruction are optional.
    super(id,
        ItemConstants.ITEM_OPERATION_TRIGGER_UID,
        ItemConstants.ITEM_OPERATION_NAME);
  }// TriggerItemOperationExecuted

  /** <p> Creates a new Fluent API instruction builder with the specified ID,
   *      operation name constant argument. The builder will instantiate a
   *      default instance of the corresponding handler object when used
   *      to build an instruction object instance of the respective handler.
   *      </p>
   *  
   *  @param   id                           The ID of this builder (and the
   *                                        instruction instance objects it builds).
   *                                        <i>Must not be null or an empty string.</i>
   *          
   *  @param   operationName                The name of the operation to be listened
   *                                        to by the object of this handler built
   *                                        from this builder. <i>Must not be null.</i>
   *          
   *  @throws  InvalidArgumentException     On any invalid argument encountered
   *                                        (e.g. a null 'id' argument). </p>
   */
  public TriggerItemOperationExecuted(final String id,
                                      final String operationName) {
    // Runs first so the trigger UID and required key are set before the operation name.
    this(id);

    // Throws IllegalArgumentException on null after the id was accepted.
    operationName(operationName);
  }// TriggerItemOperationExecuted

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
  public TriggerItemOperationExecuted(final Instruction src) {
    // A null source gives a null id, which the id constructor rejects.
    this(src == null ? null : src.getId());

    // Source arguments are checked against this trigger's handler, which supports no instruction
    // or system binding methods.
    copy(src);
  }// TriggerItemOperationExecuted

  //
  // Required arguments convenience builder methods
  //

  /** <p> Defines the name of the operation defined on the item registered
   *      with the Automation system to be listened to by the {@link #build() instruction
   *      object instance} of the handler built by this API builder as its
   *      currently configured constant value. </p>
   * 
   *  @param   operationName                The name of the operation defined on
   *                                        the service published by the item
   *                                        registered with the Automation system
   *                                        to be listened to by the object
   *                                        of the handler built by this builder.
   *                                        <i>Must not be null.</i>
   *          
   *  @return  The 'operationName' constant argument value will be set to the
   *           {@link #build() instruction object instance} built by this Fluent
   *           API builder as a constant String value. </p>
   *          
   *  @throws  IllegalArgumentException     On a null 'operationName' argument.
   *          
   *  @see     ItemConstants#ITEM_OPERATION_NAME </p>
   */
  public TriggerItemOperationExecuted operationName(final String operationName) {
    // Only null is rejected; an empty operation name passes through.
    if (operationName == null) {
      throw new IllegalArgumentException(
          "Illegal TriggerItemOperationExecuted operation name 'null'"
      );
    }

    // Replaces an earlier binding for 'operationName', including one made by
    // operationNameAsVariable.
    return constant(ItemConstants.ITEM_OPERATION_NAME, operationName);
  }// operationName

  /** <p> Defines the name of the operation defined on the item registered with
   *      the Automation system to be listened to by the {@link #build() instruction
   *      object instance}s of the handler built by this API builder as output
   *      of another instruction instance (registered with the Automation system
   *      within the associated {@link AutomationArtifact}). </p>
   *  
   *  @param   variableId                   The ID of a variable instruction instance from
   *                                        the {@link AutomationArtifact} that will
   *                                        be executed (and whose outputs will be used)
   *                                        as a source value for the 'operationName'
   *                                        argument of the {@link #build() instruction object
   *                                        instances} built by this builder.
   *                                    
   *  @return  The 'operationName' variable argument value of the
   *           {@link #build() instruction object instance} built by this Fluent API
   *           builder will be set to the ID of the variable instruction instance
   *           to be executed as parent for this trigger instruction instance. </p> 
   * 
   *  @throws  InvalidArgumentException     On any invalid argument encountered
   *                                        (e.g. a non-instruction 'instructionId'
   *                                        argument).
   *                                        
   *  @see     ItemConstants#ITEM_OPERATION_NAME </p>
   */
  public TriggerItemOperationExecuted operationNameAsVariable(final String variableId) {
    // This trigger offers only the variable form; there is no instruction-output form for its
    // operation name.
    return variable(ItemConstants.ITEM_OPERATION_NAME, variableId);
  }// operationNameAsVariable

  //
  // Static outputs getter methods
  //

  /** <p> Returns the reference String for the 'operationName' static output corresponding
   *      to the {@link #build() instruction object instances} built by this Fluent
   *      API instruction builder. </p>
   *      
   *  @return  The reference String for the 'operationName' static output of the corresponding
   *           {@link #build() instruction object instances} built by this
   *           builder. The reference value can be later used as part of the arguments
   *           assignments carried by the remaining builders of this Fluent API
   *           subbuilder chain or once a 'yield statement' is piped to the this
   *           ('last') builder.  </p>
   *          
   *  @see     ItemConstants#ITEM_OPERATION_NAME </p>
   */
  public String operationNameOutput() {
    // The same 'operationName' key serves as both input argument and output of this trigger.
    return outputRef(ItemConstants.ITEM_OPERATION_NAME);
  }// operationNameOutput

}// TriggerItemOperationExecuted
