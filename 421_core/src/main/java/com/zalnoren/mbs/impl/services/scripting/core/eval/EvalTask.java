/*
 * Common contract for deferred script evaluations that return the script's result.
 */
package com.zalnoren.mbs.impl.services.scripting.core.eval;

import javax.script.ScriptException;

public interface EvalTask {

	Object eval() throws ScriptException;

}
