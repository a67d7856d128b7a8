/*
 * Static entry points for filters: createFilter parses a filter string directly, and
 * getFilterBuilder hands out a new FilterBuilder that assembles one from criteria.
 */
package com.zalnoren.mbs.impl.services.da.config.data.util;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

public class FilterUtil {

    private FilterUtil() {
        throw new AssertionError("Utility classes cannot be instantiated");
    }

    public static Filter createFilter(String filter) throws InvalidSyntaxException {
        return FrameworkUtil.createFilter(filter);
    }

    public static FilterBuilder getFilterBuilder() {
        return new FilterBuilder();
    }
}
