/*
 * Builds LDAP filter strings in the syntax used by OSGi service lookups. Every builder returns an
 * empty string for null or empty input rather than throwing. Callers combine the results freely,
 * because the combining methods skip empty pieces.
 */
package com.hg.hagerpilot.system.application.utils;

import java.util.ArrayList;
import java.util.Collection;

public class LdapFilterUtils {

	public static final String OPERATOR_NOT = "!";
	public static final String OPERATOR_AND = "&";
	public static final String OPERATOR_OR = "|";

	private LdapFilterUtils() {
	}

	/**
	 * For example, ("uid", "abc") gives "(uid=abc)". The value is inserted as is.
	 */
	public static String stringEqual(String attribute, String value) {
		if (attribute == null || value == null || attribute.isEmpty() || value.isEmpty())
			return "";
		return '(' + attribute + '=' + value + ')';
	}

	public static String stringNotEqual(String attribute, String value) {
		return stringNot(stringEqual(attribute, value));
	}

	/**
	 * For example, "(uid=abc)" becomes "(!(uid=abc))". An empty input stays empty, so negating a
	 * dropped condition drops the negation too.
	 */
	public static String stringNot(String condition) {
		if ((condition == null) || condition.isEmpty())
			return "";
		return '(' + OPERATOR_NOT + condition + ')';
	}

	/**
	 * Null and empty conditions are skipped. With ["(a=1)", "", "(b=2)"] and "&" the count is 2
	 * and the result is "(&(a=1)(b=2))".
	 */
	public static String stringWithOperator(Collection<String> conditions, String operator) {
		String ret = "";
		if ((operator == null) || operator.isEmpty() || (conditions == null) || conditions.isEmpty())
			return ret;

		int count = 0;
		StringBuilder concatenatedConditions = new StringBuilder();
		for (String condition : conditions) {
			if ((condition == null) || condition.isEmpty())
				continue;
			concatenatedConditions.append(condition);
			count++;
		}
		ret = concatenatedConditions.toString();
		// A single surviving condition is returned bare, without the operator wrapper. For
		// example, ["(a=1)"] stays "(a=1)".
		if (count > 1) {
			ret = '(' + operator + ret + ')';
		}
		return ret;
	}

	public static String stringWithOperatorAnd(Collection<String> conditions) {
		return stringWithOperator(conditions, OPERATOR_AND);
	}

	public static String stringWithOperatorOr(Collection<String> conditions) {
		return stringWithOperator(conditions, OPERATOR_OR);
	}

	public static String stringWithOperatorForPropertyWithValues(String operator, String property,
			Collection<String> values) {
		// Values that are null or empty produce no condition, so ("uid", [null, "x"]) with "|"
		// gives just "(uid=x)".
		Collection<String> conditions = conditionsEqualWithProperty(property, values);

		if (!conditions.isEmpty()) {
			return stringWithOperator(conditions, operator);
		}
		return "";
	}

	public static String stringWithOperatorAndForPropertyWithValues(String property, Collection<String> values) {
		return stringWithOperatorForPropertyWithValues(OPERATOR_AND, property, values);
	}

	public static String stringWithOperatorOrForPropertyWithValues(String property, Collection<String> values) {
		return stringWithOperatorForPropertyWithValues(OPERATOR_OR, property, values);
	}

	/**
	 * Get conditions to build filter with property from {@link LdapFilterUtils}
	 * method
	 * 
	 * @return a collection of conditions formated as string
	 */
	public static Collection<String> conditionsEqualWithProperty(String property, Collection<String> values) {
		// Always returns a list, never null, which lets callers test isEmpty directly.
		Collection<String> conditions = new ArrayList<>();
		if (property == null || property.isEmpty() || (values == null) || values.isEmpty())
			return conditions;

		for (String value : values) {
			String condition = stringEqual(property, value);
			if (!condition.isEmpty())
				conditions.add(condition);
		}
		return conditions;
	}
}
