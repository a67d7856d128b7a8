package com.zalnoren.util.dmt;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.osgi.service.dmt.DmtData;
import org.osgi.service.dmt.DmtException;
import org.osgi.service.dmt.Uri;

public final class DmtUtils {

	/**
	 * Name of the system property the holds the root node of this tree
	 */
	public static final String DMT_ROOT_PROPERTY = "info.dmtree.osgi.root";
	/**
	 * Computed during class initialization, so the first use of this class reads the root property
	 * and may also store it.
	 */
	public static final String DMT_ROOT = readRootProperty();
	
	/**
	 * Name of the shared mount point, predefined by the DMTree (implemented by
	 * the Dmt plug-in)
	 */
	public static final String SHARED_MOUNT_POINT = "#";
	
	public static final char SHARED_MOUNT_POINT_CHAR = '#';
	
	/**
	 * An empty String array.
	 */
	public static final String[] EMPTY_STRING_ARRAY = new String[0];

	/**
	 * An empty DmtData array.
	 */
	public static final DmtData[] EMPTY_Data_ARRAY = new DmtData[0];

	private static final char ESCAPE_CHARACTER = '\\';

	private DmtUtils() {
	}
	
	/**
	 * Returns the parent uri of the uri path
	 * 
	 * @param nodePath
	 *            node uri as array of node names
	 * @return parent URI as array of node names or null if has no parent
	 */
	public static String[] getParentNodeUri(String[] nodePath) {
		// A path of zero or one segment has no parent; null is returned, not an empty array.
		if (nodePath.length < 2)
			return null;
		String[] result = new String[nodePath.length - 1];
		System.arraycopy(nodePath, 0, result, 0, result.length);
		return result;
	}

	/**
	 * Creates a new {@link DmtData} object of the given format, with the value
	 * parsed from the provided string if possible.
	 * 
	 * @param value
	 *            the string representation of the value to be set in the data.
	 *            May be null only if format is
	 *            {@link DmtData#FORMAT_NULL}.
	 * @param format
	 *            the wanted format of the data.
	 * @return a new {@link DmtData} object of the given format.
	 * @throws NumberFormatException
	 *             if the format is numeric (integer, float, or long) but value
	 *             cannot be parsed into this format.
	 * @throws IllegalArgumentException
	 *             if format is date, time, or date-time and the value cannot be
	 *             parsed into this format.
	 * @throws NullPointerException
	 *             if value is null but format is not NULL.
	 * @throws IllegalArgumentException
	 *             if format is interior node.
	 */
	public static DmtData getData(String value, int format) {
		if (value == null) {
			if (DmtData.FORMAT_NULL == format)
				return DmtData.NULL_VALUE;
			else
				throw new NullPointerException(
						Messages.NULL_VALUE_NOT_NULL_FORMAT);
		}

		DmtData ret = null;
		switch (format) {
		case DmtData.FORMAT_BASE64:
			ret = new DmtData(value.getBytes(), true);
			break;
		case DmtData.FORMAT_BINARY:
			ret = new DmtData(value.getBytes());
			break;
		case DmtData.FORMAT_BOOLEAN:
			ret = (Boolean.valueOf(value).booleanValue() ? DmtData.TRUE_VALUE
					: DmtData.FALSE_VALUE);
			break;
		case DmtData.FORMAT_FLOAT:
			ret = new DmtData(Float.parseFloat(value));
			break;
		case DmtData.FORMAT_INTEGER:
			ret = new DmtData(Integer.parseInt(value));
			break;
		case DmtData.FORMAT_STRING:
			ret = new DmtData(value);
			break;
		case DmtData.FORMAT_LONG:
			// Long.decode also accepts hex and octal forms, unlike Integer.parseInt above: "0x10"
			// gives 16 and "010" gives 8.
			ret = new DmtData(Long.decode(value).longValue());
			break;
		case DmtData.FORMAT_NODE:
			throw new IllegalArgumentException(Messages.INTERIOR_NODES_NO_VALUES);
		case DmtData.FORMAT_NULL:
			ret = DmtData.NULL_VALUE;
			break;
		case DmtData.FORMAT_RAW_STRING:
		case DmtData.FORMAT_XML:
			ret = new DmtData(value, format);
			break;
		case DmtData.FORMAT_DATE_TIME:
			// SimpleDateFormat is not thread-safe, so every parse holds its lock. The quoted 'Z'
			// is matched as a literal, not as a zone, so the formatter's time zone is set to UTC
			// before parsing.
			synchronized (DATE_TIME_FORMATTER) {
				try {
					DATE_TIME_FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
					ret = new DmtData(DATE_TIME_FORMATTER.parse(value));
				} catch (ParseException pe) {
					throw new IllegalArgumentException(pe.getMessage());
				}
			}
			break;
		default:
			ret = new DmtData(value, format);
		}
		return ret;
	}
	
	private static final SimpleDateFormat DATE_TIME_FORMATTER = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'");

	public static String getFullPath(String nodePath, String nodeName) {
		return nodePath + '/' + nodeName;
	}

	public static String[] getFullPath(String[] nodePath, String nodeName) {
		String[] result = new String[nodePath.length + 1];
		System.arraycopy(nodePath, 0, result, 0, nodePath.length);
		result[result.length - 1] = nodeName;
		return result;
	}

	public static void checkNodeUri(String nodeUri) throws DmtException {
		// A null or empty string splits to an empty array, so it is reported as an empty URI, not
		// a null one.
		checkNodeUri(split(nodeUri, "/"));
	}

	public static void checkNodeUri(String[] nodeUri) throws DmtException {
		if (nodeUri == null)
			throw new DmtException((String[]) null, DmtException.INVALID_URI,
					Messages.URI_NULL, null, false);
		if (nodeUri.length == 0)
			throw new DmtException(nodeUri, DmtException.INVALID_URI,
					Messages.URI_EMPTY);
		for (int i = 0; i < nodeUri.length; i++) {
			if (!isNodeNameValid(nodeUri[i]))
				throw new DmtException(join(nodeUri, "/"),
						DmtException.INVALID_URI, NLS.fmt(
								Messages.SEGMENT_NAME_INVALID, nodeUri[i]));
			else if (i > 0 && nodeUri[i].equals("."))
				throw new DmtException(join(nodeUri, "/"),
						DmtException.INVALID_URI,
						Messages.SEGMENT_NAME_ROOT_ALLOWED);
		}
    }

	public static boolean isNodeUriValid(String[] nodeUri) {
		if (nodeUri == null || nodeUri.length == 0) {
			return false;
		}
		for (int i = 0; i < nodeUri.length; i++) {
			if (!isNodeNameValid(nodeUri[i])) {
				return false;
			}
			else if (i > 0 && nodeUri[i].equals(".")) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNodeNameValid(String nodeName) {
		return isNodeNameValid(nodeName, -1);
	}

	/**
	 * A max of zero or less means no length limit.
	 */
	public static boolean isNodeNameValid(String nodeName, int max) {
		if (nodeName == null) {
			return false;
		}
		int nodeNameLength = nodeName.length();
		if (nodeNameLength == 0 || nodeNameLength == 2 && "..".equals(nodeName)) {
			return false;
		}
		
		if(max > 0 && nodeNameLength > max) {
			return false;
		}
		
		if (nodeName.charAt(0) == '/') {
			return false;
		}

		return areSlashesEscaped(nodeName);
    }
	
	private static final Object LOCK = new Object();
	private static StringBuffer tmpBuff = new StringBuffer();

	/**
	 * tmpBuff is shared by all callers, so it is only touched under LOCK. Elements are joined
	 * without escaping; null gives null and an empty array gives "".
	 */
	public static String join(String[] elements, String separator) {
		if (elements == null) {
			return null;
		}
		
		synchronized(LOCK){
			tmpBuff.setLength(0);
			if (elements.length > 0) {
				tmpBuff.append(elements[0]);
			}
			
			for (int i = 1; i < elements.length; i++) {
				if ("/".equals(separator)) {
					tmpBuff.append('/');
				}
				else {
					tmpBuff.append(separator);
				}
				tmpBuff.append(elements[i]);
			}
			
			return tmpBuff.toString();
		}
	}
	
	private static ArrayList tmpVector = new ArrayList();

	private static String lastJoinedPath;
	private static String[] lastSplittedPath;
	private static String lastSeparators;

	/**
	 * Synchronized because tmpVector and the last-call cache are static. Repeating the previous
	 * source and separators returns the cached result without parsing; a null or empty source
	 * returns an empty array and leaves the cache alone.
	 */
	public static synchronized String[] split(String source,
			String separators) {
		if (lastJoinedPath != null && lastSeparators != null && lastJoinedPath.equals(source)
				&& lastSeparators.equals(separators)) {
			return lastSplittedPath.clone();
		}

		int sourceLenght = 0;
		if (source == null || (sourceLenght = source.length()) == 0) {
			return EMPTY_STRING_ARRAY;
		}

		tmpVector.clear();
		int tokenStart = 0;
		int tokenEnd = 0;
		boolean usePathSeparator = "/".equals(separators);
		boolean isAdded = false;
		// With "/": "a/b" gives [a, b], "a/" gives [a, ""], "a\/b" stays one token with its
		// backslash, and "a\bc" gives [abc], because a backslash before any other character is
		// dropped and the following text joins the previous token.
		for (int i = 0; i < sourceLenght; i++) {
			char currentCharacter = source.charAt(i);
			if ((usePathSeparator && '/' == currentCharacter && !isEscaped(
					source, i))
					|| (!usePathSeparator
							&& separators.indexOf(currentCharacter) != -1 && !isEscaped(
							source, i))) {
				addPortion(tmpVector, source.substring(tokenStart, tokenEnd),
						isAdded);
				isAdded = false;
				tokenStart = ++tokenEnd;
			}
			else if (currentCharacter == ESCAPE_CHARACTER) {
				if (shouldIgnoreEscapeCharacter(source, i)) {
					addPortion(tmpVector, source
							.substring(tokenStart, tokenEnd), isAdded);
					isAdded = true;
					tokenStart = ++tokenEnd;
				}
				// ignore the next char
				else {
					tokenEnd = tokenEnd < sourceLenght - 1 ? ++tokenEnd
							: tokenEnd;
					tokenEnd++;
					i++;
				}
			}
			else {
				tokenEnd++;
			}
		}

		if (tokenEnd <= sourceLenght) {
			addPortion(tmpVector, source.substring(tokenStart, tokenEnd),
					isAdded);
		}

		String[] splitted = new String[tmpVector.size()];
		tmpVector.toArray(splitted);
		lastJoinedPath = source;
		lastSplittedPath = splitted;
		lastSeparators = separators;

		return lastSplittedPath.clone();
	}

	/**
	 * With isAdded set, the portion is appended to the last token, so tokens must not be empty
	 * then.
	 */
	private static void addPortion(List tokens, String portion,
			boolean isAdded) {
		if (isAdded) {
			String token = (String) tokens.remove(tokens.size() - 1);
			token += portion;
			tokens.add(token);
		}
		else {
			tokens.add(portion);
		}
	}

	/**
	 * Only inspects the character after index: false when index is the last position or that
	 * character is '\' or '/'.
	 */
	private static boolean shouldIgnoreEscapeCharacter(String source, int index) {
		if (index == source.length() - 1) {
			return false;
		}
		char nextCh = source.charAt(index + 1);
		if (nextCh == ESCAPE_CHARACTER || nextCh == '/') {
			return false;
		}

		return true;
	}

	private static boolean isEscaped(String source, int i) {
		if (i > 0 && source.charAt(i - 1) == ESCAPE_CHARACTER) {
			return true;
		}
		return false;
	}

	public static boolean contains(Object[] array, Object element) {
		if (element == null) {
			return containsNull(array);
		}

		for (int i = 0; i < array.length; i++) {
			if (element.equals(array[i])) {
				return true;
			}
		}
		return false;
	}

	private static boolean containsNull(Object[] array) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans from the end: every '/' or '\' needs a backslash right before it, and that pair is
	 * consumed. "a\/b" and "a\\b" pass; "a/b" and "a\b" fail.
	 */
	private static boolean areSlashesEscaped(String str) {
		for (int i = str.length() - 1; i >= 0; i--) {
			if (!shouldIgnoreEscapeCharacter(str, i - 1)) {
				if (isEscaped(str, i)) {
					i--;
				}
				else {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * doPrivileged makes only this class's permissions count, not those of whatever code triggered
	 * class initialization.
	 */
	private static String readRootProperty() {
        SecurityManager sm = System.getSecurityManager();
        if (sm == null) {
            return getRootProperty();
        } else {
            return (String)AccessController.doPrivileged(
                    new PrivilegedRunner());
        }        
    }

    private static String getRootProperty() {
        String s = PropertyUtils.getProperty(
                null, DMT_ROOT_PROPERTY, null);
        // Only a valid URI starting with "./" is kept, minus one trailing slash: "./OSGi/" becomes
        // "./OSGi". Anything else falls back to "./OSGi", which is stored back under
        // DMT_ROOT_PROPERTY.
        if (Uri.isValidUri(s) && s.startsWith("./")) {
            int len = s.length() - 1;
            if (s.charAt(len) == '/') {
                s = s.substring(0, len);
            }
        } else {
            s = "./OSGi";
            PropertyUtils.setProperty(DMT_ROOT_PROPERTY, s);
        }
        
        return s;
    }
    
    private static class PrivilegedRunner implements PrivilegedAction {
        public Object run() {
            return getRootProperty();
        }
    }
}
