package com.welvera.domovea.utils;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Utility class to build filters with AND or OR operators. Useful to build LDAP filters.
 * 
 */
public class LdapFilterUtils {
    /** NOT operator. */
    public static final String OPERATOR_NOT = "!";

    /** AND operator. */
    public static final String OPERATOR_AND = "&";

    /** OR operator. */
    public static final String OPERATOR_OR = "|";

    /** Hidden constructor. */
    private LdapFilterUtils() {
    }

    /**
     * Builds a filter for the equality of property and value.
     * 
     * @param property
     *            a non-null or non-empty string
     * @param value
     *            a non-null or non-empty string
     * @return the equality between property and value - an empty string if:
     *         <ul>
     *         <li>the property is null or empty,</li>
     *         <li>the value is null or empty.</li>
     *         </ul>
     */
    public static String stringEqual(final String property, final String value) {
        // Property and value are concatenated as given, with no escaping of LDAP special
        // characters; for ("cn", "bob") the result is "(cn=bob)".
        return property == null || value == null || property.isEmpty() || value.isEmpty() ? ""
                : '(' + property + '=' + value + ')';
    }

    /**
     * Builds a filter for the difference of property and value.
     * 
     * @param property
     *            a non-null or non-empty string
     * @param value
     *            a non-null or non-empty string
     * @return the difference between property and value - an empty string if:
     *         <ul>
     *         <li>the property is null or empty,</li>
     *         <li>the value is null or empty.</li>
     *         </ul>
     */
    public static String stringNotEqual(final String property, final String value) {
        // An empty equality yields an empty result here too, because stringNot also returns "" for
        // empty input.
        return stringNot(stringEqual(property, value));
    }

    /**
     * Builds a filter for the opposite condition.
     * 
     * @param condition
     *            a non-null or non-empty string
     * @return the opposite condition or an empty string if the condition is null or empty.
     */
    public static String stringNot(final String condition) {
        // For "(cn=bob)" this gives "(!(cn=bob))"; the condition must already carry its own
        // parentheses.
        return condition == null || condition.isEmpty() ? "" : "(" + OPERATOR_NOT + condition + ")";
    }

    /**
     * Builds a filter for a boolean operator between conditions.
     * <p>
     * If there are:
     * <ul>
     * <li>No condition, the result is empty,</li>
     * <li>More than one condition, the result is the condition with the boolean operator,</li>
     * <li>Only one condition, the result is only this condition.</li>
     * </ul>
     * </p>
     * <p>
     * Empty or null conditions are ignored.
     * </p>
     * 
     * @param conditions
     *            a collection - produces the empty string if null or empty
     * @param operator
     *            a boolean operator - produces the empty string if null or empty
     * @return a filtered string for all conditions or empty string if the conditions are null or empty,
     *         the operator is null or empty.
     */
    public static String stringWithOperator(final Collection<String> conditions, final String operator) {
        String ret = "";
        // A null or empty operator also returns "", even when the conditions are valid.
        if (operator != null && !operator.isEmpty() && conditions != null && !conditions.isEmpty()) {
            int count = 0;
            final StringBuilder concatenatedConditions = new StringBuilder();
            for (final String condition : conditions) {
                // Null and empty entries are skipped and not counted, so they never add an empty
                // term.
                if (condition != null && !condition.isEmpty()) {
                    concatenatedConditions.append(condition);
                    count++;
                }
            }
            // With exactly one kept condition it is returned as is, without an operator wrapper.
            ret = concatenatedConditions.toString();
            // The operator is added only for two or more kept conditions; for "(a=1)" and "(b=2)"
            // with "&" the result is "(&(a=1)(b=2))".
            if (count > 1) {
                ret = '(' + operator + ret + ')';
            }
        }
        return ret;
    }

    /**
     * Builds a filter for an AND operator between conditions.
     * 
     * @param condition1
     *            first filter
     * @param condition2
     *            second filter
     * @return see {@link #stringWithOperator(Collection, String)} with (conditions, OPERATOR_AND)
     */
    public static String stringWithOperatorAnd(final String condition1, final String condition2) {
        // Either argument may be null or empty, in which case the other condition is returned
        // alone.
        final List<String> conditions = new ArrayList<String>();
        conditions.add(condition1);
        conditions.add(condition2);
        return stringWithOperator(conditions, OPERATOR_AND);
    }

    /**
     * Builds a filter for an OR operator between conditions.
     * 
     * @param condition1
     *            first filter
     * @param condition2
     *            second filter
     * @return see {@link #stringWithOperator(Collection, String)} with (conditions, OPERATOR_OR)
     */
    public static String stringWithOperatorOr(final String condition1, final String condition2) {
        // As with the AND variant, null or empty arguments are dropped before joining.
        final List<String> conditions = new ArrayList<String>();
        conditions.add(condition1);
        conditions.add(condition2);
        return stringWithOperator(conditions, OPERATOR_OR);
    }

    /**
     * Builds a filter for an AND operator between conditions.
     * 
     * @param conditions
     *            a collection - produces the empty string if null or empty
     * @return see {@link #stringWithOperator(Collection, String)} with (conditions, OPERATOR_AND)
     */
    public static String stringWithOperatorAnd(final Collection<String> conditions) {
        return stringWithOperator(conditions, OPERATOR_AND);
    }

    /**
     * Builds a filter for an OR operator between conditions.
     * 
     * @param conditions
     *            a collection - produces the empty string if null or empty
     * @return see {@link #stringWithOperator(Collection, String)} with (conditions, OPERATOR_OR)
     */
    public static String stringWithOperatorOr(final Collection<String> conditions) {
        return stringWithOperator(conditions, OPERATOR_OR);
    }

    /**
     * Builds a filter containing the operator between all conditions on a property with various values.
     * 
     * @param operator
     *            a boolean operator (see {@link #OPERATOR_AND} or {@link #OPERATOR_OR})
     * @param property
     *            a non empty or null string property name
     * @param values
     *            a non empty or null collection of values
     * @return a filter in the form "(property=firstValue)" or "(operator(property=firstValue)(property=secondValue))"
     *         depending on number of values - an empty string if any parameter is null or empty
     */
    public static String stringWithOperatorForPropertyWithValues(final String operator, final String property,
            final Collection<String> values) {
        final Collection<String> conditions = conditionsEqualWithProperty(property, values);
        // An empty list would give "" from stringWithOperator as well; this only returns early.
        if (!conditions.isEmpty()) {
            // Duplicate values are not removed, so ["x","x"] gives "(|(p=x)(p=x))".
            return stringWithOperator(conditions, operator);
        }
        return "";
    }

    /**
     * Builds a filter containing the AND operator between all conditions on a property with various values.
     * 
     * @param property
     *            a non empty or null string property name
     * @param values
     *            a non empty or null collection of values
     * @return a filter in the form "(property=firstValue)" or
     *         "(&(property=firstValue)(property=secondValue))" depending on number of values - an empty string if any
     *         parameter is null or empty
     */
    public static String stringWithOperatorAndForPropertyWithValues(final String property,
            final Collection<String> values) {
        return stringWithOperatorForPropertyWithValues(OPERATOR_AND, property, values);
    }

    /**
     * Builds a filter containing the OR operator between all conditions on a property with various values.
     * 
     * @param property
     *            a non empty or null string property name
     * @param values
     *            a non empty or null collection of values
     * @return a filter in the form "(property=firstValue)" or
     *         "(|(property=firstValue)(property=secondValue))" depending on number of values - an empty string if any
     *         parameter is null or empty
     */
    public static String stringWithOperatorOrForPropertyWithValues(final String property,
            final Collection<String> values) {
        return stringWithOperatorForPropertyWithValues(OPERATOR_OR, property, values);
    }

    /**
     * Builds a filter containing the conditions that property is equals at a value.
     * 
     * @param property
     *            a non empty or null string
     * @param values
     *            a non empty or null collection of values for the property
     * @return (property=value1) for each property-value couple where value-i exist in values collection - empty list
     *         otherwise
     */
    public static Collection<String> conditionsEqualWithProperty(final String property, final Collection<String> values) {
        final Collection<String> conditions = new ArrayList<String>();
        // A null or empty property makes every condition invalid, so the loop is skipped and the
        // result is empty.
        if (property != null && !property.isEmpty() && values != null && !values.isEmpty()) {
            for (final String value : values) {
                final String condition = stringEqual(property, value);
                // Null or empty values produce "" from stringEqual and are left out.
                if (!condition.isEmpty()) {
                    conditions.add(condition);
                }
            }
        }
        // This never returns null, so callers can call isEmpty on the result directly.
        return conditions;
    }

    /**
     * Builds a filter containing an operator for all couples of properties and values, like
     * <ul>
     * <li>
     * <code>'(&(property0=value0)(property1=value1))'</code> for
     * <code>{property0:{value0}, property1:{value1}}</code></li>
     * <li>
     * <code>'(|(property0=value0)(property1=value1))'</code> for
     * <code>{property0:{value0}, property1:{value1}}</code></li>
     * </ul>
     * 
     * @param valuesByProperty
     *            values by property name
     * @param namesOperator
     *            operator used between the property names
     * @param valuesOperator
     *            operator used between the values
     * @return the string - empty string is produced for null or empty map
     */
    private static String stringWithPropertiesAndValues(final Map<String, Collection<String>> valuesByProperty,
            final String namesOperator, final String valuesOperator) {
        // Entries are visited in the map's iteration order, so the term order in the filter
        // depends on the Map implementation.
        if (valuesByProperty != null && !valuesByProperty.isEmpty()) {
            final Collection<String> conditions = new ArrayList<String>();
            for (final Map.Entry<String, Collection<String>> e : valuesByProperty.entrySet()) {
                final String condition = stringWithOperatorForPropertyWithValues(valuesOperator, e.getKey(),
                        e.getValue());
                // Properties that yield no condition, because of a null key or no usable values,
                // are left out of the outer operator.
                if (!Strings.isNullOrEmpty(condition)) {
                    conditions.add(condition);
                }
            }
            return stringWithOperator(conditions, namesOperator);
        }
        return "";
    }

    /**
     * Builds a filter containing the AND operator for different
     * couples of property name - values (values of one property are combined with OR).
     * 
     * @param valuesByProperty
     *            values by property name
     * @return the string for the form "(&(|(property0=value0)(property0=value1))(property1=value2))" for a map
     *         <{property0=[value0,value1]}, {property1=[value2]}> - empty string is produced for null or empty map
     */
    public static String stringWithOperatorAndForPropertiesWithValues(
            final Map<String, Collection<String>> valuesByProperty) {
        return stringWithPropertiesAndValues(valuesByProperty, OPERATOR_AND, OPERATOR_OR);
    }

    /**
     * Builds a filter containing the OR operator for different
     * couples of property name - values.
     * 
     * @param valuesByProperty
     *            values by property name
     * @return the string for the form "(|(property0=value0)(property1=value1))" for a map <{property0=[value0]},
     *         {property1=[value1]> - empty string is produced for null or empty map
     */
    public static String stringWithOperatorOrForPropertiesWithValues(
            final Map<String, Collection<String>> valuesByProperty) {
        // OR is used at both levels, so for {p0:[a,b], p1:[c]} the result is
        // "(|(|(p0=a)(p0=b))(p1=c))".
        return stringWithPropertiesAndValues(valuesByProperty, OPERATOR_OR, OPERATOR_OR);
    }
}
