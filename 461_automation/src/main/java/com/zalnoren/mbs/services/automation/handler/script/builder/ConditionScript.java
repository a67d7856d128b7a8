package com.zalnoren.mbs.services.automation.handler.script.builder;

import com.zalnoren.mbs.services.automation.Instruction;

/**
 * Provides point to compose condition script instruction.</br>
 * The instruction executes the script code defined in the source argument of this instruction. The result
 * of the script is available under the output key <code>result</code>.
 */
public final class ConditionScript extends ScriptInstruction<ConditionScript> {

  /**
   * Constructs a condition script instruction with the given id and required argument <b>source</b>.
   *
   * @param id the id of condition script instruction
   */
  public ConditionScript(String id) {
    // Same shape as the action variant, but the handler UID selects the condition script handler.
    super(id, "condition.Script", "source");
  }

  /**
   * Constructs a condition script instruction with the given id and script source. The source
   * argument of the new instruction is set as a constant equal to the given scriptSource.
   *
   * @param id the id of the new condition script instruction.
   * @param scriptSource the script that the new instruction will execute.
   */
  public ConditionScript(String id, String scriptSource) {
    this(id);
    // Goes through source(), so a null script is rejected with IllegalArgumentException rather
    // than stored.
    source(scriptSource);
  }

  /**
   * Constructs a condition script instruction as copy of the given source.
   *
   * @param src the source whose content should be copied into the new instruction.
   */
  public ConditionScript(Instruction src) {
    // The id is read before copying so the base constructor gets it; a null src passes a null id
    // on.
    this(src == null ? null : src.getId());
    copy(src);
  }
}
