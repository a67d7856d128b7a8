/*
 * Holds an immutable vendor/version pair for a camera driver, built from two strings or parsed
 * from "vendor(version)" text that toString reproduces.
 */
package com.zalnoren.mbs.impl.services.cameras;

import com.zalnoren.mbs.services.cameras.DriverInfo;

public class DriverInfoImpl implements DriverInfo {

    private final String vendor;

    private final String version;
    
    DriverInfoImpl(String vendor, String version) {
        this.vendor = vendor;
        this.version = version;
    }
    
    // Parses driver info in the form "<vendor>(<version>)".
    DriverInfoImpl(String driver) {
        // Uses the first "(" and the first ")". For "acme(2.1)", openIndex is 4 and closeIndex is
        // 8, which gives vendor "acme" and version "2.1".
        int openIndex = driver.indexOf("(");
        int closeIndex = driver.indexOf(")");
        if (openIndex != -1 && closeIndex != -1) { 
            this.vendor = driver.substring(0, openIndex);
            this.version = driver.substring(openIndex + 1, closeIndex);
        } else {
            throw new IllegalArgumentException("Invalid driver info: " + driver);
        }
    }

    public String getVendor() {
        return vendor;
    }

    public String getVersion() {
        return version;
    }

    public String toString() {
        return vendor + "(" + version + ")";
    }
}
