package com.zalnoren.mbs.impl.services.units;

import com.zalnoren.mbs.services.units.Unit;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

/**
 * Contains convenience methods that are used as utilities by several classes in
 * the package.
 */
public final class Util {

	private static final String PROP_STRIP_TRAILING_ZEROS = "mbs.units.strip.trailing.zeros";

	/**
	 * Read once when the class loads, so changing the system property afterwards has no effect on
	 * stripping.
	 */
	private static final boolean STRIP_TRAILING_ZEROS = getStripTrailingZeros();

	private Util() {
		// Class is not designed for instantiation.
	}

	/**
	 * Builds an array of the aliases of the given <code>unit</code>
	 * concatenating each of them with the given <code>prefix</code> and
	 * <code>suffix</code>. If the <code>prefix</code> is <code>null</code> only
	 * the <code>suffix</code> is used, and if the <code>suffix</code> is
	 * <code>null</code> only the <code>prefix</code> is used.
	 * 
	 * @param unit
	 *            the base unit for building
	 * @param prefix
	 *            an optional prefix for the aliases
	 * @param suffix
	 *            an optional suffix for the aliases
	 * @return the aliases of the <code>unit</code>
	 */
	public static String[] buildAliases(Unit<?> unit, String prefix, String suffix) {
		Set<String> unitAliases = unit.getAliases();
		// The array is sized from the alias set and filled in its iteration order, so an empty set
		// yields an empty array.
		String[] aliases = new String[unitAliases.size()];
		int i = 0;
		for (String unitAlias : unitAliases) {
			// When both prefix and suffix are null the first branch calls concat on a null prefix
			// and throws NullPointerException, so callers must pass at least one of them.
			aliases[i] = (null == suffix) ? prefix.concat(unitAlias) : ((null == prefix) ? unitAlias.concat(suffix)
					: (prefix + unitAlias + suffix));
			i++;
		}
		return aliases;
	}

	/**
	 * This methods will remove the trailing zeros according to the properties.
	 * 
	 * @param result
	 *            the result that might be modified
	 * @return the result or the stripped result
	 */
	public static BigDecimal stripTrailingZeros(BigDecimal result) {
		return STRIP_TRAILING_ZEROS ? result.stripTrailingZeros() : result;
	}

	/**
	 * Throws <code>IllegalArgumentException</code> with the given
	 * <code>message</code> concatenated with the <code>throwable</code>'s one.
	 * 
	 * @param message
	 *            additional message to the throwable's one
	 * @param throwable
	 *            throwable of which the message to be concatenated with the one
	 *            of the exception.
	 */
	public static void throwIllegalArgumentException(String message, Throwable throwable) {
		if (Activator.isDebugOn) {
			Activator.debug("IllegalArgumentException is prepared.", throwable);
		}

		// The throwable must not be null, since its message is read unconditionally; a null
		// message ends the text with a period instead of ": cause".
		StringBuffer exceptionMessage = new StringBuffer(message);
		String causeMessage = throwable.getMessage();
		if (null == causeMessage) {
			exceptionMessage.append('.');
		} else {
			exceptionMessage.append(": ");
			exceptionMessage.append(causeMessage);
		}

		throw new IllegalArgumentException(exceptionMessage.toString());
	}

	static BigDecimal toBigDecimal(Number number) {
		BigDecimal result;
		if (number instanceof BigDecimal) {
			result = (BigDecimal) number;
		} else if ((number instanceof Integer) || (number instanceof Long) || (number instanceof Byte)
				|| (number instanceof Short)) {
			// All integral primitives fit in a long, so valueOf keeps them exact.
			result = BigDecimal.valueOf(number.longValue());
		} else if (number instanceof BigInteger) {
			result = new BigDecimal((BigInteger) number);
		} else {
			// Float and Double go through their decimal string, so 0.1f becomes 0.1 rather than
			// the full binary expansion that new BigDecimal(double) would give.
			result = new BigDecimal(number.toString());
		}
		return result;
	}

	static Double toDouble(Number number) {
		Double result;
		if (number instanceof Double) {
			result = (Double) number;
		} else {
			result = new Double(number.doubleValue());
		}
		return result;
	}

	public static double toHashValue(Number number) {
		// use a constant multiplication here
		return (number.doubleValue() * 999983);
	}

	/**
	 * The property is read inside doPrivileged so a security manager check on the caller's stack
	 * does not block it; any value other than "true" (ignoring case) disables stripping, and an
	 * absent property enables it.
	 */
	private static boolean getStripTrailingZeros() {
		String stripTrailingZerosProp = AccessController.doPrivileged(new PrivilegedAction<String>() {

			@Override
			public String run() {
				return System.getProperty(PROP_STRIP_TRAILING_ZEROS);
			}
		});
		if (null != stripTrailingZerosProp) {
			return Boolean.valueOf(stripTrailingZerosProp);
		}
		return true;
	}
}
