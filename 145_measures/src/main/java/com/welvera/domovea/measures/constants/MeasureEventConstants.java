package com.welvera.domovea.measures.constants;

/**
 * @file MeasureEventConstants.java
 * @ingroup measures
 * @~french
 * @brief Service Event Constants
 * @~english
 * @brief Class containing all the constants used in the service definition
 *
 */
public class MeasureEventConstants
{

    /**
     * LDAP-style filter built with String.format and positional arguments; format(p, "a", "1",
     * "b", "2") gives "(&(a=1)(b=2))".
     */
    private static final String DEFAULT_MEASURE_FILTER_EVENT_PATTERN = "(&(%1$s=%2$s)(%3$s=%4$s))";

    /**
     * Same filter, but the second condition matches either of two pairs; six arguments give
     * "(&(a=1)(|(b=2)(c=3)))".
     */
    private static final String DEFAULT_MEASURE_WITH_TARIFF_FILTER_EVENT_PATTERN =
        "(&(%1$s=%2$s)(|(%3$s=%4$s)(%5$s=%6$s)))";

    /**
     * @~french
     * @brief Event Topic
     * @~english
     * @brief Event Topic
     */
    public static final String STORE_VALUE_EVENT = "StoreValueEvent";

    public static final String UID_EVENT_PROPERTY = "uid";


    /**
     * The measure filters all share one pattern today, so each needs exactly four format
     * arguments.
     */
    public static final String BINARY_MEASURE_FILTER_EVENT = DEFAULT_MEASURE_FILTER_EVENT_PATTERN;

    public static final String MINMAX_MEASURE_FILTER_EVENT = DEFAULT_MEASURE_FILTER_EVENT_PATTERN;

    public static final String ENERGY_MEASURE_FILTER_EVENT = DEFAULT_MEASURE_FILTER_EVENT_PATTERN;

    /**
     * Needs six format arguments, not four like the other filters.
     */
    public static final String ENERGY_MEASURE_WITH_TARIFF_FILTER_EVENT =
        DEFAULT_MEASURE_WITH_TARIFF_FILTER_EVENT_PATTERN;

    public static final String SUBSCRIPTION_MEASURE_FILTER_EVENT = DEFAULT_MEASURE_FILTER_EVENT_PATTERN;

    private MeasureEventConstants()
    {
        // Hides constructor
    }
}
