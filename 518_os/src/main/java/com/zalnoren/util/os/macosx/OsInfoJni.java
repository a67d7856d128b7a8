/*
 * Exposes process and memory figures from the native osinfo library, which the static initializer
 * loads once when the class is initialized.
 */
package com.zalnoren.util.os.macosx;

public class OsInfoJni {

    static {
        try {
            System.loadLibrary("osinfo");
        } catch (Throwable t) {
            // A load failure is only printed here, so the class still initializes and its native
            // calls fail later instead.
            System.out.println("Error loading OSInfo native lib");
            t.printStackTrace();
        }
    }

    public native int getPID();
    public static native long getVmSize(int pid);
    public static native long getVmRSS(int pid);    
    public native long getTotalMemory();
    public native long getFreeMemory();
}
