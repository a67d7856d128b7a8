/*
 * Numbers fifteen names 0 to 14, with the class's own name first and the rest in character-code
 * order.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.SpiInfoStruct;

public class L
{
    public final static int SpiInfoStruct = 0;
    public final static int applyApplicationVersionPredicate = 1;
    public final static int applyClassVersionClosestMinPredicate = 2;
    public final static int applyClassVersionExactMatchesPredicate = 3;
    public final static int applyClassVersionWithoutDefaultPredicate = 4;
    public final static int applyGeneralMatchesPredicate = 5;
    public final static int applyLibraryTypePredicate = 6;
    public final static int applyManufacturerSpecificPredicate = 7;
    public final static int applyProtocolVersionPredicate = 8;
    /**
     * The triple p is kept as spelled; since l sorts before p, this name lands at 9, after every
     * apply name rather than next to the other manufacturer-specific one.
     */
    public final static int appplyManufacturerSpecificNoInfoPredicate = 9;
    public final static int checkCollisions = 10;
    public final static int contains = 11;
    public final static int get = 12;
    public final static int put = 13;
    public final static int remove = 14;
}
