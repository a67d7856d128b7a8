package com.zalnoren.mbs.services.automation.handler.script.builder;

import com.zalnoren.mbs.services.automation.Instruction;

/**
 * Provides point to compose action script instruction.</br>
 * The instruction executes the script code defined in the source argument of this instruction. The result
 * of the script is available under the output key <code>result</code>.
 */
public final class ActionScript extends ScriptInstruction<ActionScript> {

  /**
   * Constructs an action script instruction with the given id and required argument <b>source</b>.
   * 
   * @param id the id of action script instruction
   */
  public ActionScript(String id) {
    // The handler UID selects the script action handler, and "source" is registered as the only
    // required argument.
    super(id, "action.Script", "source");
  }

  /**
   * Constructs an action script instruction with the given id and script source. The source
   * argument of the new instruction is set as a constant equal to the given scriptSource.
   * 
   * @param id the id of action script instruction.
   * @param scriptSource the source that the new instruction will execute.
   */
  public ActionScript(String id, String scriptSource) {
    this(id);
    // Delegates to the public setter, so a null scriptSource throws IllegalArgumentException after
    // the base instance is built.
    source(scriptSource);
  }

  /**
   * Constructs an action script instruction as copy of the given source.
   * 
   * @param src the source whose content should be copied into the new instruction.
   */
  public ActionScript(Instruction src) {
    // A null src yields a null id here; copy then receives the same null.
    this(src == null ? null : src.getId());
    copy(src);
  }
}
