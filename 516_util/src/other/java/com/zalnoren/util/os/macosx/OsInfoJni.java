/*
 * Declares native process-ID and memory queries; the osinfo library is loaded at class
 * initialization, and any load failure is ignored.
 */
package com.zalnoren.util.os.macosx;

public class OsInfoJni {
	
	static {
		try {
			System.loadLibrary("osinfo");
		} catch (Throwable t) {
		}
	}
	
	public native int getPID();
	
	public native static long getVmSize(int pid);
	
	public native static long getVmRSS(int pid);

	public native long getTotalMemory();

	public native long getFreeMemory();

}
