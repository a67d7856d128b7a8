package com.hg.osgi.fwk.migration.database.impl;

/**
 * Actions required when the bundle is uninstalled.
 * 
 */

public enum UninstallAction {
	
	/**
	 * No operation
	 */
	NONE(0),

    /**
     * Clear Version Table
     */
	CLEARVERSIONTABLE(1),

	/**
	 * Drop Version Table
	 */
	DROPVERSIONTABLE(2),
    
    /**
     * Delete database file.
     */
	DELETEDBFILE(3);
	
	
	private int intValue;
    
    /**
     * Build the enum
     * @param type
     */
	UninstallAction(int type)  {
        intValue=type;
    }
	
	public int getIntValue() {
        return intValue;
    }

	/**
	 * get enum from int value
	 * @param intValue
	 * @return
	 */
	public static UninstallAction getEnum(int intValue) {			
    	// An int with no matching constant falls back to DELETEDBFILE, the most destructive
    	// action, not NONE.
    	for (UninstallAction t: UninstallAction.values())
    		if (t.getIntValue()==intValue) return t;
        return DELETEDBFILE;       
    }
	
	/**
	 * get enum from int value string
	 * @param stringValue
	 * @return
	 */
	public static UninstallAction getEnum(String stringValue) {
	   // A missing or empty value also means DELETEDBFILE. Non-numeric text throws
	   // NumberFormatException.
	   if (stringValue ==null || stringValue.isEmpty()) return DELETEDBFILE;
	   return getEnum(Integer.parseInt(stringValue));
	}
}
