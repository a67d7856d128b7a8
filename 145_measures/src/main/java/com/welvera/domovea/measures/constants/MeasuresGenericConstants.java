/*
 * Collects the string values shared across the measures code: identifiers, target syntax, measure
 * families, energy and subscription kinds, aggregation strategies, periods and data types. The
 * energy, subscription, aggregation and data type texts are the exact strings the enum lookups
 * switch on, so changing one changes which input maps to which constant.
 */
package com.welvera.domovea.measures.constants;

public final class MeasuresGenericConstants {

    public static final String MEASURES_FACTORY_UID = "fim:measures:MeasuresAdmin";

    public static final String MEASURE_ITEM_UID = "fim:measures:MeasureItem:";

    public static final String MEASURE_ITEM_CLASS = "measure.item.class";

    public static final String TARGET_SEPARATOR = "/";

    public static final String TARGET_ALL_PROP = "*";

    public static final String MIN_PROP = "min";

    public static final String MAX_PROP = "max";

    public static final String ATTRIBUTE_FAMILY_MEASURE_TYPE_KEY = "measureFamily";

    public static final String FAMILY_ENERGY_TYPE = "ENERGY";

    public static final String FAMILY_MINMAX_TYPE = "MINMAX";

    public static final String FAMILY_BINARY_TYPE = "BINARY";

    public static final String FAMILY_OTHER_TYPE = "OTHER";

    public static final String ELECTRICITY_ENERGY_TYPE = "ELECTRICITY";

    public static final String WATER_ENERGY_TYPE = "WATER";
    
    public static final String GAS_ENERGY_TYPE = "GAS";

    public static final String CONSUMPTION_SUBSCRIPTION_TYPE = "CONSUMPTION"; 
    
    public static final String PRODUCTION_SUBSCRIPTION_TYPE = "PRODUCTION";

    public static final String AVERAGE_AGGREGATION_STRATEGY = "AVERAGE";

    /**
     * MINMAX is both a family value and an aggregation strategy; the two constants share their
     * text but are separate names.
     */
    public static final String MINMAX_AGGREGATION_STRATEGY = "MINMAX";

    public static final String SUBTRACT_AGGREGATION_STRATEGY = "SUBTRACT";

    public static final String HOUR_PERIOD = "HOUR";

    public static final String DAY_PERIOD = "DAY";

    public static final String WEEK_PERIOD = "WEEK";

    public static final String MONTH_PERIOD = "MONTH";

    public static final String YEAR_PERIOD = "YEAR";

    /**
     * MeasureDataType.getMeasureDataTypeFromString matches these data type texts, and any text it
     * does not recognise falls back to DOUBLE.
     */
    public static final String BOOLEAN_MEASURE_TYPE = "BOOLEAN";

    public static final String DOUBLE_MEASURE_TYPE = "DOUBLE";

    public static final String INTEGER_MEASURE_TYPE = "INTEGER";

    public static final String JSON_MEASURE_TYPE = "JSON";

    public static final String MAP_MEASURE_TYPE = "MAP";

    public static final String INDEXES_MEASURE_TYPE = "INDEXES";
}
