/*
 * Holds one Telnet server's settings with built-in defaults, which TelnetActivator overwrites from
 * configuration; the static fields keep framework and OS strings that every instance shares.
 */
package com.zalnoren.mbs.impl.services.util.telnet;

class TelnetConfiguration {

    public int primaryPort = 23;

    public int secondaryPort = 2323;

    public int historyLength = 16;      //length of commands history
    public int bufferLength = 512;
    public int userTimeOut = 100;
    public int maxUsers = 20;
    public int maxLoginTries = 3;
    public int loginTimeOut = 15000;

    public static String frameworkVersion;
    public static String frameworkVendor;
    public static String osName;
    public static String osArch;
    public static String osVersion;

    public String bindingAddress = null;
    public String parserServicePID = null; 
}
