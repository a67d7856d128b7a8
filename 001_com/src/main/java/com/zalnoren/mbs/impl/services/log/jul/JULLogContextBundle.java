package com.zalnoren.mbs.impl.services.log.jul;

import com.zalnoren.mbs.impl.services.log.LogContextBundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.osgi.framework.Bundle;

/**
 * Per-bundle log context for java.util.logging loggers; level lookups fall back to the base
 * context of the same bundle.
 */
public class JULLogContextBundle extends LogContextBundle {
	private static final Map<Integer, Level> LOG_LEVEL_MAPPING_REV = new HashMap<>(4);
	static {
		// 1 = error, 2 = warning, 3 = info, 4 = debug
		LOG_LEVEL_MAPPING_REV.put(1, Level.SEVERE);
		LOG_LEVEL_MAPPING_REV.put(2, Level.WARNING);
		LOG_LEVEL_MAPPING_REV.put(3, Level.INFO);
		LOG_LEVEL_MAPPING_REV.put(4, Level.FINE);
	}
	
	private LogContextBundle logContextBase;
	
	JULLogContextBundle(Bundle bundle, LogContextBundle logContextBase) {
		super(bundle, "jul_", "JavaUtilLog: ");
		this.logContextBase = logContextBase;
	}
	
	/**
	 * Returns log level for a logger id. Searches the registered java util log
	 * level for the logger id or a matching pattern, then falls back to the
	 * base levels and finally to the base log context.
	 */
	Number getLevel(String loggerId, List<String> loggerPatterns) {
		Number level = levels.get(loggerId);
		if (level == null && loggerPatterns != null) {
			for (String pattern : loggerPatterns) {
				if (matches(pattern, loggerId)) {
					level = levels.get(pattern);
					if (level != null && level.intValue() != -1) {
						return level;
					}
				}
			}
		}
		// A level of -1 counts as unset, so it falls through to the bundle base levels and then to
		// the base log context.
		if (level == null || level.intValue() == -1) {
			level = super.getLevelBase(loggerId);
			if (level == null || level.intValue() == -1) {
				level = logContextBase.getLevel(loggerId);
			}
		}
		return level;
	}
	
	/**
	 * Only an exact match, a lone "*" or a trailing "*" prefix is supported; "a.b*" matches "a.bc"
	 * and "a.b.c", while an empty pattern matches only an empty id.
	 */
	static boolean matches(String pattern, String id) {
		if (pattern.equals(id)) {
			return true;
		}
		if (pattern.length() == 0) {
			return false;
		}
		if (pattern.length() == 1 && pattern.charAt(0) == '*') {
			return true;
		}
		if (pattern.charAt(pattern.length() - 1) != '*') {
			return pattern.equals(id);
		}
		// Compares the id against the pattern minus its trailing "*", so the id must be at least
		// that long.
		return id.regionMatches(0, pattern, 0, pattern.length() - 1);
	}
}
