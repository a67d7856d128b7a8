package com.zalnoren.mbs.services.automation.handler.script.builder;

import com.zalnoren.mbs.services.automation.handler.core.builder.AbstractInstruction;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * The class provide infrastructure methods for programmatically creation of {@link ActionScript} and {@link ConditionScript} instructions.
 * 
 * @param <T> the class that actually extend ScriptInstruction.
 * @see AbstractInstruction
 */
@ConsumerType
abstract class ScriptInstruction<T extends ScriptInstruction<T>> extends AbstractInstruction<T> {

  /**
   * Constructs new instance for composing script like instruction with the given {@code id}, {@code handlerUID} and
   * {@code requiredIDs}. 
   * 
   * @param id unique id of the built instruction
   * @param handlerUID the unique identifier of the handler
   * @param requiredIDs the identifiers of the required arguments
   */
  protected ScriptInstruction(String id, String handlerUID, String... requiredIDs) {
    // The subclasses pass "source" as the required ID, and the builder tracks required arguments
    // by that name.
    super(id, handlerUID, requiredIDs);
  }

  /**
   * Sets the provided script as a constant source argument in the composed script instruction.
   * 
   * @param script the script to be set
   * @return this instance for further usage
   * @throws IllegalArgumentException if the provided script source is {@code null}
   */
  public T source(String script) {
    // Only the constant form is checked here; the instruction and variable forms accept any
    // reference.
    if (script == null) {
      throw new IllegalArgumentException("Illegal Script source 'null'");
    }

    // The argument key must match the required ID given by the subclasses, or the required
    // argument stays unset.
    return constant("source", script);
  }

  /**
   * Specifies that source argument definition will be copied from an output of an instruction.
   * 
   * @param outputRef the output reference of the instruction
   * @param references the additional references
   * @return this instance for further usage
   */
  public T sourceAsInstruction(String outputRef, String... references) {
    // Each family of setters writes the same "source" key, so a later call replaces an earlier
    // constant, instruction or variable definition.
    return instruction("source", outputRef, references);
  }

  /**
   * Specifies that source argument definition will be copied from a variable.
   * 
   * @param variableName the name of the variable from which argument must be copied
   * @return this instance for further usage
   */
  public T sourceAsVariable(String variableName) {
    return variable("source", variableName);
  }

  /**
   * Sets the provided external as a constant argument in the composed instruction.
   * 
   * @param external whether the script is external
   * @return this instance for further usage
   */
  public T external(boolean external) {
    // The boolean is autoboxed and stored as a constant, unlike source, which has no null to
    // reject here.
    return constant("external", external);
  }

  /**
   * Specifies that external argument definition will be copied from an output of an instruction.
   * 
   * @param outputRef the output reference of the instruction
   * @param references the additional references
   * @return this instance for further usage
   */
  public T externalAsInstruction(String outputRef, String... references) {
    return instruction("external", outputRef, references);
  }

  /**
   * Specifies that external argument definition will be copied from a variable.
   * 
   * @param variableName the name of the variable from which argument must be copied
   * @return this instance for further usage
   */
  public T externalAsVariable(String variableName) {
    return variable("external", variableName);
  }

  /**
   * Sets the provided Language as a constant argument in the composed instruction.
   * 
   * @param language the language in which the script source is written.
   * @return this instance for further usage
   */
  public T language(String language) {
    // No null check is made, so a null language is passed to constant unchanged.
    return constant("language", language);
  }

  /**
   * Specifies that Language argument definition will be copied from an output of an instruction.
   * 
   * @param outputRef the output reference of the instruction
   * @param references the additional references
   * @return this instance for further usage
   */
  public T languageAsInstruction(String outputRef, String... references) {
    return instruction("language", outputRef, references);
  }

  /**
   * Specifies that Language argument definition will be copied from a variable.
   * 
   * @param variableName the name of the variable from which argument must be copied
   * @return this instance for further usage
   */
  public T languageAsVariable(String variableName) {
    return variable("language", variableName);
  }

  /**
   * Sets the provided arguments as a constant arguments argument in the composed instruction.
   * 
   * @param arguments the arguments passed to the script.
   * @return this instance for further usage
   */
  public T arguments(Object arguments) {
    // This is the only setter using the three-argument constant form; the extra true flag sets it
    // apart from the other constants.
    return constant("arguments", arguments, true);
  }

  /**
   * Specifies that arguments argument definition will be copied from an output of an instruction.
   * 
   * @param outputRef the output reference of the instruction
   * @param references the additional references
   * @return this instance for further usage
   */
  public T argumentsAsInstruction(String outputRef, String... references) {
    return instruction("arguments", outputRef, references);
  }

  /**
   * Specifies that arguments argument definition will be copied from a system output.
   * 
   * @param outputRef the id of the system output
   * @return this instance for further usage
   */
  public T argumentsAsSystem(String outputRef) {
    // Only the arguments parameter offers a system-output source among these setters.
    return system("arguments", outputRef);
  }

  /**
   * Specifies that arguments argument definition will be copied from a variable.
   * 
   * @param variableName the name of the variable from which argument must be copied
   * @return this instance for further usage
   */
  public T argumentsAsVariable(String variableName) {
    return variable("arguments", variableName);
  }

  /**
   * Returns reference to script's result output.
   * 
   * @return reference to script's result output
   */
  public String resultOutput() {
    // The returned string points at the "result" output that both script handlers fill, so other
    // instructions can bind to it.
    return outputRef("result");
  }

}
