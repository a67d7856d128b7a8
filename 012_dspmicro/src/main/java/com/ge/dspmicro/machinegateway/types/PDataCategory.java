package com.ge.dspmicro.machinegateway.types;

/**
 * The Enum PDataCategory.
 */
public enum PDataCategory {

	/** The all. */
	ALL,
	
    /** The real. */
    REAL,

    /** The test. */
    TEST,
    
    /** The ping. */
    PING;
    
	/**
	 * Gets the dataCategory from a string description.
	 *
	 * @param categoryAsString the data category as string
	 * @return the data category or ALL if not known
	 */
	static public PDataCategory getDataCategory(String categoryAsString)
	{
		// Null, empty, whitespace-only or unknown input all give ALL, never null.
		PDataCategory result = ALL;
		if (categoryAsString != null && categoryAsString.length() > 0) 
		{
			String categoryString = categoryAsString.trim();
			for (PDataCategory category : PDataCategory.values()) 
			{
				// Matching ignores case and surrounding spaces, e.g. " real " gives REAL.
				if (categoryString.equalsIgnoreCase(category.toString()) || 
					categoryString.equalsIgnoreCase(category.name())) 
				{
					result = category;
					break;
				}
			}
		}
		return result;
	}
}
