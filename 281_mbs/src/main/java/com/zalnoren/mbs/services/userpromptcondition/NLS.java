/*
 * Expands message templates by replacing {0} to {9} with the text of the arguments and treating a
 * backslash as an escape for the next character. The one- and two-value overloads fill a shared
 * three-slot array and pass it to the array form, which builds the result in one shared buffer and
 * empties that buffer after each call.
 */
package com.zalnoren.mbs.services.userpromptcondition;

/**
 * <p>	 
 * This class implements the message formatting functionality
 * </p>
 */
public class NLS {
	
	public static final void initializeMessages(String bundleName, Class clazz) {
		// No-op: the message constants are declared with their values.
	}
	public static String fmt(String message, Object object) {
	    //received Strings are not allowed to be null!
		try {
		    params[0] = object;
	        return fmt(message, params);
	    } finally {
	        // Clearing the shared slots drops the references to the values and keeps a stale value
	        // from filling {1} on a later one-value call.
	        params[0] = params[1] = params[2] = null;
	    }
	}
	public static String fmt(String message, Object object, Object object0) {
	    //received Strings are not allowed to be null!
	    try {
	        params[0] = object;
	        params[1] = object0;
	        return fmt(message, params);
	    } finally {
	        params[0] = params[1] = params[2] = null;
	    }
	}
    static StringBuffer pool = new StringBuffer();
    public static final String fmt(String message, Object[] arguments) {
        StringBuffer sb = pool;
        try {
            int size = message.length();
            for (int index = 0; index < size; index++) {
                int c = message.charAt(index);
                // The backslash itself is dropped and the next character is copied as is, so a
                // backslash before {0} prints {0} unfilled, and a lone backslash at the end
                // vanishes.
                if (c == '\\') {
                    if (++index < size) {
                        sb.append(message.charAt(index));
                    }
                } else if (c == '{') {//parse number
                    int number = message.charAt(index + 1) - '0';
                    // Only one digit is read. {12} fails the closing-brace test, so the brace is
                    // copied and the text stays {12}.
                    boolean isValid = (arguments != null && 0 <= number && number <= 9 && number < arguments.length
                            && message.charAt(index + 2) == '}');
                    if (isValid) {
                        sb.append(String.valueOf(arguments[number]));
                        index += 2;
                    } else {
                        sb.append((char) c);
                    }
                } else {
                    sb.append((char) c);
                }
            }
            return sb.toString();
        } finally {
            sb.setLength(0);
        }
    }
    private static Object[] params = new Object[3];
}
