/*
 * Declares one method that yields a String and may throw any checked Exception.
 */
package com.zalnoren.mprm.gateway.systemagent.system.processes;

public interface ProcessRunner {
	
	public String runProcess() throws Exception;

}
