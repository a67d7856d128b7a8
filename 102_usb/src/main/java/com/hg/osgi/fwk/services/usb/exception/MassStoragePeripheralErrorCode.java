package com.hg.osgi.fwk.services.usb.exception;

/**
 * Error codes for USB.
 */
public enum MassStoragePeripheralErrorCode {
    /** Folder or file not found. */
    NOT_FOUND(0),
    /** No more free space. */
    NO_FREE_SPACE(1),
    /** An unknown error occured. */
    UNKNOWN(2);
    
    /** int value bound to the enum item. */
    private int intValue;
    
    /**
     * Constructs a enum item with provided int value.
     * 
     * @param value int value of the enum item
     */
    private MassStoragePeripheralErrorCode(int value) {
        this.intValue = value;
    }
    
    /**
     * Returns the int value bound to the enum item.
     *
     * @return int value
     */
    public int getIntValue() {
        return this.intValue;
    }
    
    /** 
     * Returns the enum item bound to the given int value.
     * 
     * @param i int value of the enum item.
     * @return the enum item, <code>UNKNOWN</code> when no match found.
     */
    public static MassStoragePeripheralErrorCode getEnum(int i) {
        // This is a linear scan over all items, which is fine for three codes; int values must
        // stay unique or the first match wins.
        for (MassStoragePeripheralErrorCode e : MassStoragePeripheralErrorCode.values()) {
            if (e.getIntValue() == i) {
                return e;
            }
        }
        // Any value with no matching item, such as 7 or -1, falls back to UNKNOWN rather than
        // throwing.
        return UNKNOWN;
    }
}
