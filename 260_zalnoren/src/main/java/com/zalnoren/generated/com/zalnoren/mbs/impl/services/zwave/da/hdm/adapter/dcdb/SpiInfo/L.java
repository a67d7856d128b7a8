/*
 * Numbers seventeen names 0 to 16, with the class's own name first and the rest in character-code
 * order.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.SpiInfo;

public class L
{
    public final static int SpiInfo = 0;
    public final static int calculateHashCode = 1;
    public final static int checkAllowedCommandClasses = 2;
    public final static int checkConsistentAppVersion = 3;
    public final static int checkConsistentLibraryType = 4;
    public final static int checkConsistentManufacturerSpecific = 5;
    public final static int checkConsistentProtocolVersion = 6;
    public final static int equals = 7;
    public final static int getVersionsMin = 8;
    public final static int hashCode = 9;
    public final static int isSpecificForVersion = 10;
    public final static int isVersionSupported = 11;
    public final static int matchesVersion = 12;
    public final static int sanityCheckVersions = 13;
    public final static int toString = 14;
    /**
     * The shorter toString sorts first and takes 14, so toString_ gets 15; the trailing underscore
     * keeps the two names, and their numbers, apart.
     */
    public final static int toString_ = 15;
    public final static int versToString = 16;
}
