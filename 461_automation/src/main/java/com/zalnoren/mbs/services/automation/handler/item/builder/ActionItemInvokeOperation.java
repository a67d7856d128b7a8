package com.zalnoren.mbs.services.automation.handler.item.builder;

import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.handler.item.ItemConstants;

/** <p> Argument builder class providing convenience methods for the construction
 *  of an 'Item - Invoke Operation' action handler instruction &lt;T&gt;. </p>
 * 
 *  <p> Defines the following required constant argument: <ul>
 *  
 *      <li> operationName </li>
 *      
 *  </ul> </p>
 * 
 *  <p> Exposes the following static constant outputs: <ul>
 *  
 *      <li> result </li>
 *      
 *  </ul> </p>
 * 
 */
public final class ActionItemInvokeOperation
        extends ActionItemInstruction<ActionItemInvokeOperation> {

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
  public ActionItemInvokeOperation(final String id) {
    // Requires only 'operationName'; 'arguments' is optional, so an operation with no arguments
    // still builds.
    super(id,
        ItemConstants.ITEM_OPERATION_ACTION_UID,
        ItemConstants.ITEM_OPERATION_NAME);
  }// ActionItemInvokeOperation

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
   *  @param   operationName                The name of the operation to be executed
   *                                        by the object of this handler built
   *                                        from this builder. <i>Must not be null.</i>
   *          
   *  @throws  InvalidArgumentException     On any invalid argument encountered
   *                                        (e.g. a null 'id' argument). </p>
   */
  public ActionItemInvokeOperation(final String id,
                                   final String operationName) {
    // Runs first so the handler UID and required keys exist before the operation name is stored.
    this(id);

    // Throws IllegalArgumentException on null, after the id has already been checked.
    operationName(operationName);
  }// ActionItemInvokeOperation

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
  public ActionItemInvokeOperation(final Instruction src) {
    // A null source gives a null id, which the id constructor rejects.
    this(src == null ? null : src.getId());

    // Copies the source arguments after the invoke-operation handler is fixed, so only keys this
    // handler supports are accepted.
    copy(src);
  }// ActionItemInvokeOperation

  //
  // Required arguments convenience builder methods
  //

  /** <p> Defines the name of the operation defined on the item registered
   *      with the Automation system to be executed by the {@link #build() instruction
   *      object instance} of the handler built by this API builder as its
   *      currently configured constant value. </p>
   * 
   *  @param   operationName                The name of the operation defined on
   *                                        the service published by the item
   *                                        registered with the Automation system
   *                                        to be executed by the object
   *                                        of the handler built by this builder.
   *                                        <i>Must not be null.</i>
   *          
   *  @return  The 'operationName' constant argument value will be set to the
   *           {@link #build() instruction object instance} built by this Fluent
   *           API Builder as a constant String value. </p>
   *          
   *  @throws  IllegalArgumentException     On a null 'operationName' argument.
   *          
   *  @see     ItemConstants#ITEM_OPERATION_NAME </p>
   */
  public ActionItemInvokeOperation operationName(final String operationName) {
    // Only null is checked; an empty operation name is stored as given.
    if (operationName == null) {
      throw new IllegalArgumentException(
          "Illegal ActionItemInvokeOperation operation name 'null'"
      );
    }

    // Calling this again replaces the earlier constant or binding for 'operationName'.
    return constant(ItemConstants.ITEM_OPERATION_NAME, operationName);
  }// operationName

  /** <p> Defines the name of the operation defined on the item registered with
   *      the Automation system to be executed by the {@link #build() instruction
   *      object instance}s of the handler built by this API builder as output
   *      of another instruction instance (registered with the Automation system
   *      outside of the associated {@link AutomationArtifact}). </p>
   * 
   *  @param   outputRef                    The reference String of the output to be
   *                                        used as a source value for the
   *                                        'operationName' argument of the
   *                                        {@link #build()} instruction object
   *                                        instances built by this Fluent API
   *                                        sub-builder.
   *          
   *  @param   references                   The reference Strings of potential parent
   *                                        data instructions to be executed before the
   *                                        {@link #build() instruction object instances}
   *                                        built from this builder (even if they are
   *                                        not directly referenced by the 'outputRef'
   *                                        argument).
   *                                        
   *  @return  The 'operationName' constant argument value will be set to the
   *           {@link #build() instruction object instance} built by this Fluent
   *           API Builder as output of another instruction instance. </p>
   * 
   *  @throws  InvalidArgumentException     On any invalid argument encountered
   *                                        (e.g. a non-instruction 'instructionId'
   *                                        argument).
   * 
   *  @see     ItemConstants#ITEM_OPERATION_NAME </p>
   */
  public ActionItemInvokeOperation operationNameAsInstruction(final String outputRef,
                                                              final String... references) {
    // The outputRef is not checked here; validation is left to the base class.
    return instruction(ItemConstants.ITEM_OPERATION_NAME,
                       outputRef,
                       references);
  }// operationNameAsInstruction

  /** <p> Defines the name of the operation defined on the item registered with
   *      the Automation system to be executed by the {@link #build() instruction
   *      object instance}s of the handler built by this API Builder as output
   *      of another instruction instance (registered with the Automation system
   *      within the associated {@link AutomationArtifact}. </p>
   *  
   *  @param   variableId                   The ID of a variable instruction instance from
   *                                        the {@link AutomationArtifact} from
   *                                        whose output will be used as a source
   *                                        value for the 'operationName' argument of
   *                                        the {@link #build() instruction object
   *                                        instances} built by this Fluent API
   *                                        sub-builder.
   *                                    
   *  @return  The 'operationName' variable argument value will be set to the
   *           {@link #build() instruction object instance} built by this Fluent
   *           API Builder as output of a parent handler instruction. </p>
   * 
   *  @throws  InvalidArgumentException     On any invalid argument encountered
   *                                        (e.g. a non-instruction 'instructionId'
   *                                        argument).
   *                                        
   *  @see     ItemConstants#ITEM_OPERATION_NAME </p>
   */
  public ActionItemInvokeOperation operationNameAsVariable(final String variableId) {
    // Replaces any constant or instruction binding already held for 'operationName'.
    return variable(ItemConstants.ITEM_OPERATION_NAME, variableId);
  }// operationNameAsVariable

  /** <p> Defines the arguments of the operation defined on the item registered
   *      with the Automation system to be executed by the {@link #build() instruction
   *      object instance} of the handler built by this API builder as a set of
   *      currently configured constant values. A null or empty array sets the
   *      'arguments' constant to null. </p>
   * 
   *  @param   arguments                    The array of arguments as they will be passed
   *                                        to the operation defined on the service published
   *                                        by the item registered with the Automation
   *                                        system to be executed by the object of the
   *                                        handler built by this builder. May be null
   *                                        (if operation is without arguments).
   *          
   *  @return  The 'arguments' constant argument value will be set to the
   *           {@link #build() instruction object instance} built by this Fluent
   *           API Builder as a constant Array value. </p>
   *          
   *  @throws  InvalidArgumentException     On any invalid argument encountered
   *                                        (e.g. a non-Object[] 'arguments' argument).
   *                                        
   *  @see     ItemConstants#ARGUMENTS </p>
   */
  public ActionItemInvokeOperation arguments(final Object... arguments) {
    // Treating null and a zero-length array the same means a call like arguments() with no values
    // clears the constant to null instead of storing an empty array.
    if ((arguments == null) || (0 == arguments.length)) {
      // Uses the two-argument constant form; only non-empty arrays take the extra true flag.
      return constant(ItemConstants.ARGUMENTS, null);
    }

    // The array is passed with the flag set to true, like the set action's value and the
    // attributes map, which are the other non-String constants.
    return constant(ItemConstants.ARGUMENTS,
                    arguments, true);
  }// arguments

  /** <p> Defines the arguments of the operation defined on the item registered
   *      with the Automation system to be executed by the {@link #build() instruction
   *      object instance} of the handler built by this API builder as output
   *      of another instruction instance (registered with the Automation system
   *      outside of the associated {@link AutomationArtifact}). </p>
   * 
   *  @param   outputRef                    The reference String of the output to be
   *                                        used as a source value for the
   *                                        'arguments' argument of the
   *                                        {@link #build()} instruction object
   *                                        instances built by this Fluent API
   *                                        sub-builder.
   *          
   *  @param   references                   The reference Strings of potential parent
   *                                        data instructions to be executed before the
   *                                        {@link #build() instruction object instances}
   *                                        built from this builder (even if they are
   *                                        not directly referenced by the 'outputRef'
   *                                        argument).
   *                                        
   *  @return  The 'arguments' constant argument value will be set to the
   *           {@link #build() instruction object instance} built by this Fluent
   *           API Builder as output of another instruction instance. </p>
   * 
   *  @throws  InvalidArgumentException     On any invalid argument encountered
   *                                        (e.g. a non-instruction 'instructionId'
   *                                        argument).
   * 
   *  @see     ItemConstants#ARGUMENTS </p>
   */
  public ActionItemInvokeOperation argumentsAsInstruction(final String outputRef,
                                                          final String... references) {
    // Whatever the referenced output holds becomes the whole argument list, not one element of it.
    return instruction(ItemConstants.ARGUMENTS,
                       outputRef,
                       references);
  }// argumentsAsInstruction

  /** <p> Defines the arguments of the operation defined on the item registered
   *      with the Automation system to be executed by the {@link #build() instruction
   *      object instance} of the handler built by this API builder as the value
   *      of a 'system property output', obtained at runtime and used as an
   *      argument for the operation invocation request. </p>
   * 
   *  @param   systemOutputId               the ID of the output on the 'system properties
   *                                        sharing' service whose values will be obtained and
   *                                        passed as input argument (throughout the respective
   *                                        parent instruction output) by
   *                                        the handler instruction built from this Fluent
   *                                        API Builder.
   *                                        
   *  @return  The 'arguments' system input argument value will be set the
   *           {@link #build() instruction object instance} built by this Fluent
   *           API Builder as a parent instruction output context value. </p>
   *          
   *  @throws  InvalidArgumentException     On any invalid argument encountered
   *                                        (e.g. a null or empty 'systemOutputId'
   *                                        argument).
   *                                        
   *  @see     ItemConstants#ARGUMENTS </p>
   */
  public ActionItemInvokeOperation argumentsAsSystem(final String systemOutputId) {
    // The arguments can only come from a system output here, as it is for the set action's value;
    // no other argument has this form.
    return system(ItemConstants.ARGUMENTS, systemOutputId);
  }// argumentsAsSystem

  /** <p> Defines the arguments of the operation defined on the item registered
   *      with the Automation system to be executed by the {@link #build() instruction
   *      object instance}s of the handler built by this API Builder as output
   *      of another instruction instance (registered with the Automation system
   *      within the associated {@link AutomationArtifact}). </p>
   *  
   *  @param   variableId                   The ID of a variable instruction instance from
   *                                        the {@link AutomationArtifact} from
   *                                        whose output will be used as a source
   *                                        value for the 'arguments' argument of
   *                                        the {@link #build() instruction object
   *                                        instances} built by this Fluent API
   *                                        sub-builder.
   *                                    
   *  @return  The 'arguments' variable argument value will be set to the
   *           {@link #build() instruction object instance} built by this Fluent
   *           API Builder as output of a parent handler instruction. </p>
   * 
   *  @throws  InvalidArgumentException     On any invalid argument encountered
   *                                        (e.g. a non-instruction 'instructionId'
   *                                        argument).
   *                                        
   *  @see     ItemConstants#ARGUMENTS </p>
   */
  public ActionItemInvokeOperation argumentsAsVariable(final String variableId) {
    // Replaces any earlier constant, instruction or system binding for 'arguments'.
    return variable(ItemConstants.ARGUMENTS, variableId);
  }// argumentsAsVariable


  //
  // Static outputs getter methods
  //

  /** <p> Returns the reference String for the 'result' static output corresponding
   *      to the {@link #build() instruction object instances} built by this Fluent
   *      API instruction builder. </p>
   *      
   *  @return  The reference String for the 'result' static output of the corresponding
   *           {@link #build() instruction object instances} built by this
   *           builder. the value can be later used as part of the arguments assignments
   *           carried by the remaining builders of this Fluent API subbuilder chain
   *           or once a 'yield statement' is piped to the this ('last') builder.  </p>
   *          
   *  @see     ItemConstants#ITEM_OPERATION_RESULT </p>
   */
  public String resultOutput() {
    // The 'result' key is the only output specific to this action; the item outputs come from
    // ItemInstruction.
    return outputRef(ItemConstants.ITEM_OPERATION_RESULT);
  }// resultOutput

}// ActionItemInvokeOperation
