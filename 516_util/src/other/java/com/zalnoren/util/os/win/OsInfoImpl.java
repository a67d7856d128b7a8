/*
 * Declares native queries from the osinfo library for memory, uptime, process and task lists, and
 * per-process CPU, priority and memory figures.
 */
package com.zalnoren.util.os.win;

public class OsInfoImpl {
	
	static {
		// Load errors are swallowed here, so a missing library shows up only as an
		// UnsatisfiedLinkError when a native method is first called.
		try {
			System.loadLibrary("osinfo");
		} catch (Throwable t) {
		}
	}
	
	public native int getPID();

	public native long getTotalMemory();

	public native long getFreeMemory();

	public native long getTotalVirtualMemory();

	public native long getFreeVirtualMemory();
	
	public native long getUptime();
	
	public native int[ ] listProcesses();
	
    public native int[ ] listTasks(int pid);
    
    public native static int getPPid(int pid);
    
    public native static int getPGid(int pid);
    
    public native static long getCPUUsage(int pid, boolean avgNumCPUs);
    
    public native static long getPriority(int pid, boolean avgNumCPUs);
    
    public native static long getVmSize(int pid);
    
    public native static long getVmRSS(int pid);
    
    public native static long getOSCPUUsage();

}
