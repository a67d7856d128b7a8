/*
 * Supplies comparators that sort rules, templates and module types by a field named in a string.
 * Each public getter lowercases the field name and picks either the UID comparator or the name or
 * label comparator. Any other field falls back to a comparator that treats every pair as equal.
 */
package com.zalnoren.mbs.impl.services.automation.commands.annotated;

import java.util.Comparator;

import org.eclipse.smarthome.automation.Rule;
import org.eclipse.smarthome.automation.template.Template;
import org.eclipse.smarthome.automation.type.ModuleType;

final class ComparatorsUtil {

	/**
	 * Throwing here stops instantiation even through reflection; the class offers only static
	 * factories.
	 */
	private ComparatorsUtil() {
		throw new AssertionError(ComparatorsUtil.class.getName() + "can not be instantiated.");
	}

	/**
	 * Matching is case-insensitive, so "UID" and "uid" both select UID order. Rules sort by
	 * "name", while templates and module types use "label".
	 */
	static Comparator<Rule> getRuleComparator(String sortField) {
		if (sortField != null) {
			sortField = sortField.toLowerCase();
			if (sortField.equals("uid")) {
				return getRuleUidComaprator();
			} else if (sortField.equals("name")) {
				return getRuleNameComaprator();
			}
		}
		return getDefaultComparator();
	}

	private static Comparator<Rule> getRuleNameComaprator() {
		return new Comparator<Rule>() {

			@Override
			public int compare(Rule firstRule, Rule secondRule) {
				// Null names sort after non-null ones: comparing a null name with "a" returns 1,
				// and two nulls compare as equal.
				if (firstRule.getName() == null) {
					return secondRule.getName() == null ? 0 : 1;
				} else if (secondRule.getName() == null) {
					return -1;
				} else {
					return firstRule.getName().compareTo(secondRule.getName());
				}
			}
		};
	}

	private static Comparator<Rule> getRuleUidComaprator() {
		return new Comparator<Rule>() {

			@Override
			public int compare(Rule firstRule, Rule secondRule) {
				// UIDs are compared as plain strings, so "r10" sorts before "r2".
				return firstRule.getUID().compareTo(secondRule.getUID());
			}
		};
	}

	static Comparator<Template> getTemplateComparator(String sortField) {
		if (sortField != null) {
			sortField = sortField.toLowerCase();
			if (sortField.equals("uid")) {
				return getTemplateUidComparator();
			} else if (sortField.equals("label")) {
				return getTemplateLabelComparator();
			}
		}
		return getDefaultComparator();
	}

	private static Comparator<Template> getTemplateUidComparator() {
		return new Comparator<Template>() {

			@Override
			public int compare(Template firstTemplate, Template secondTemplate) {
				return firstTemplate.getUID().compareTo(secondTemplate.getUID());
			}
		};
	}

	private static Comparator<Template> getTemplateLabelComparator() {
		return new Comparator<Template>() {

			@Override
			public int compare(Template firstTemplate, Template secondTemplate) {
				// Uses the same null-last ordering as the rule name comparator, applied to labels.
				if (firstTemplate.getLabel() == null) {
					return secondTemplate.getLabel() == null ? 0 : 1;
				} else if (secondTemplate.getLabel() == null) {
					return -1;
				} else {
					return firstTemplate.getLabel().compareTo(secondTemplate.getLabel());
				}
			}
		};
	}

	/**
	 * Module types accept the same uid and label fields as templates.
	 */
	static Comparator<ModuleType> getModuleTypeComparator(String sortField) {
		if (sortField != null) {
			sortField = sortField.toLowerCase();
			if (sortField.equals("uid")) {
				return getModuleTypeUidComaprator();
			} else if (sortField.equals("label")) {
				return getModuleTypeLabelComparator();
			}
		}
		return getDefaultComparator();
	}

	private static Comparator<ModuleType> getModuleTypeUidComaprator() {
		return new Comparator<ModuleType>() {

			@Override
			public int compare(ModuleType firstModuleType, ModuleType secondModuleType) {
				return firstModuleType.getUID().compareTo(secondModuleType.getUID());
			}
		};
	}

	private static Comparator<ModuleType> getModuleTypeLabelComparator() {
		return new Comparator<ModuleType>() {

			@Override
			public int compare(ModuleType firstModuleType, ModuleType secondModuleType) {
				if (firstModuleType.getLabel() == null) {
					return secondModuleType.getLabel() == null ? 0 : 1;
				} else if (secondModuleType.getLabel() == null) {
					return -1;
				} else {
					return firstModuleType.getLabel().compareTo(secondModuleType.getLabel());
				}
			}
		};
	}

	/**
	 * Returning 0 for every pair means a stable sort such as List.sort leaves the input order
	 * unchanged. Because the method is generic, it serves all three types.
	 */
	private static <T> Comparator<T> getDefaultComparator() {
		return new Comparator<T>() {

			@Override
			public int compare(T o1, T o2) {
				return 0;
			}
		};
	}

}
