/*
 * Static helpers for the runtime environment. They hold an OSGi flag that is set from outside and
 * read by the QualityOfService transport checks, test the host OS against the lowercased os.name
 * property, and build folder paths from a root-directory system property and file names under it.
 */
package com.ge.dspnet.umf.core.shared;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UmfcoreUtil {
    private static Logger _logger = LoggerFactory.getLogger(UmfcoreUtil.class);
    public static final String PROPKEY_PREDIX_ROOT = "predix.home.dir";
    
	/**
	 * Stays false until setIsOsgi is called; it is static and unsynchronized, and shared by all
	 * callers.
	 */
	private static boolean isOsgi = false;
	/**
	 * Read and lowercased once at class load, so the tests below match lowercase substrings.
	 */
	private static String osName = System.getProperty("os.name").toLowerCase();	
	
	public static void setIsOsgi(boolean isOsgi) {
		UmfcoreUtil.isOsgi = isOsgi;
	}
	
	public static boolean isOsgi() {
		return isOsgi;
	}

    public static boolean isWindows() {
        return osName.contains("windows"); 
    }
    
    public static boolean isLinux() {
        return osName.contains("linux"); 
    }
    
    public static boolean isMac() {
        return osName.contains("mac os"); 
    }
	
	public enum OS { LINUX, 
	                 WINDOWS,
	                 MAC};
	
	/**
	 * Anything that is neither Linux nor Windows, including an unrecognised OS, maps to MAC.
	 */
	public static OS getOS() {
	    if (osName.contains("linux")) {
	        return OS.LINUX;
	    } else if (osName.contains("windows")) {
	        return OS.WINDOWS;
	    } else {
	        return OS.MAC;
	    }
	}
	
	/**
	 * @return canonical path of the predix root folder when running in OSGi, otherwise empty string
	 */
	public static String getOsgiRootFolder() {
		if(isOsgi) {
			String predixRoot = System.getProperty(PROPKEY_PREDIX_ROOT);
			if (null != predixRoot) {
				File file = new File(predixRoot);
                try {
                    // The canonical form resolves relative parts and links. On IOException the
                    // error is logged and an empty string is returned, the same result as when the
                    // property is unset.
                    return file.getCanonicalPath();
                } catch(IOException e) {
                    _logger.error("Failed to read predix root canonical path", e);
                    return "";
                } 
			} 
		}
		return "";
	}
	
	/**
	 * @return security folder under the predix root when running in OSGi, otherwise empty string
	 */
	public static String getOsgiSecurityFolder() {
		if(isOsgi) {
			// When the root resolves to empty, the result starts with a separator, for example
			// "/system/security/" on Unix.
			return getOsgiRootFolder() + File.separator + "system" + File.separator + "security" + File.separator;
		}
		return "";
	}
	
	public static String getFileFullName(final String folderName, final String fileName) {
	    if (null == folderName || folderName.isEmpty()) {
	        return fileName;
	    } else if (null == fileName || fileName.isEmpty()) {
	        return folderName;
	    } else {
	        // Adds a separator only when one is missing, so ("certs", "ca.pem") and ("certs/",
	        // "ca.pem") both give "certs/ca.pem" on Unix.
	        return folderName + (folderName.endsWith(File.separator) ? "" : File.separator) + fileName;
	    }
	}
}
