/*
 * Splits text into trimmed pieces around a separator, keeping empty pieces.
 */
package com.zalnoren.mbs.impl.services.network.configurator;

import java.util.ArrayList;
import java.util.List;

/**
 * Miscellaneous utility methods.
 */
public final class Util
{

	public static String[] split(String text, String separator)
	{
		List/*<String>*/ elements = new ArrayList();
		int beginIndex = 0;
		// Using <= lets a trailing separator yield a final empty piece: "a,b," gives "a", "b" and
		// "".
		while (beginIndex <= text.length())
		{
			int endIndex = text.indexOf(separator, beginIndex);
			if (endIndex < 0)
				endIndex = text.length();
			elements.add(text.substring(beginIndex, endIndex).trim());
			beginIndex = endIndex + 1;
		}
		return (String[])
				elements.toArray(new String[elements.size()]);
	}
	
	private Util()
	{
		// Prevent instantiation.
	}
	
}
