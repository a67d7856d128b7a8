package com.zalnoren.mprm.gateway.impl.systemagent.system.processes;

/**
 * What the process list parser read about one process: its PID, name, status, priority and used
 * memory.
 */
public class ProcessInfo {

	/**
	 * Until the setters run, pid and usedMem are 0 and the strings are null.
	 */
	private int pid;
	private String name;
	private String status;
	private String priority;
	private int usedMem;

	public int getPID() {
		return pid;
	}

	public void setPID(int pid) {
		this.pid = pid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public int getUsedMem() {
		return usedMem;
	}

	public void setUsedMem(int usedMem) {
		this.usedMem = usedMem;
	}
}
