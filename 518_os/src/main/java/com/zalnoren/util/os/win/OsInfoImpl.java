package com.zalnoren.util.os.win;

/**
 * JNI binding to the same "osinfo" library name; the per-pid queries are static, while the
 * whole-system and current-process queries need an instance.
 */
public class OsInfoImpl {

    static {
        try {
            // Failure is caught and printed rather than rethrown, so a missing library surfaces
            // only on the first native call, as an UnsatisfiedLinkError.
            System.loadLibrary("osinfo");
        } catch (Throwable t) {
            System.out.println("Error loading OSInfo native lib:");
            t.printStackTrace();
        }
    }

    /**
     * Get the pid of the current process.
     * @return the pid or -1 if not supported or an error
     */
    public native int  getPID();

    /**
     * Get the total physical memory
     *
     * @return  -1 if an error occurs, otherwise the total memory
     */
    public native long getTotalMemory();


    /**
     * Get the free physical memory
     *
     * @return  -1 if an error occurs, otherwise the free memory
     */
    public native long getFreeMemory();

    /**
     * Get the total virtual memory
     *
     * @return  -1 if an error occurs, otherwise the total virtual memory
     */
    public native long getTotalVirtualMemory();

    /**
     * Get the total free virtual memory
     *
     * @return  -1 if an error occurs, otherwise the total free virtual memory
     */
    public native long getFreeVirtualMemory();

    /**
     * Get the number of seconds from system startup
     *
     * @return  -1 if an error occurs, otherwise the seconds
     */
    public native long getUptime();

    /**
     * Returns the process id's of the running processes
     */
    public native int[] listProcesses();

    /**
     * list the pid's of tasks running in a process
     * @return pid's of tasks
     */
    public native int[] listTasks(int pid);

    /**
     * Get the parent pid of the specified pid
     */
    public static native int getPPid(int pid);

    /**
     * Get the PG id of the specified pid
     */
    public static native int getPGid(int pid);

    /**
     * Get the CPID usage between last call and this for the specified pid
     * @param tasks if it is a task or a process
     * @return -1 if not known or error, otherwise % between 0 and100
     */
    public static native long getCPUUsage(int pid, boolean tasks);

    /**
     * Get the priority of a pid
     * @param t true if a thread, false if a process
     */
    public static native long getPriority(int pid, boolean t);

    /**
     * Get the virtual image size for the specifid pid
     */
    public static native long getVmSize(int pid);

    /**
     * Get the VmRSS for the specified pid
     */
    public static native long getVmRSS(int pid);    

    /**
     * Get the OS CPU usage as percentage (windows only)
     */
    public static native long getOSCPUUsage();

}
