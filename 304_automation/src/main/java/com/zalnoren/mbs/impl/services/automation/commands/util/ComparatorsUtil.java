package com.zalnoren.mbs.impl.services.automation.commands.util;

import com.zalnoren.mbs.services.automation.Handler;
import com.zalnoren.mbs.services.automation.InputBinding;
import com.zalnoren.mbs.services.automation.Rule;
import com.zalnoren.mbs.services.automation.Template;

import java.util.Comparator;

/**
 * This class provide comparators for different
 * Automation entities and fields on which
 * entities is compared.
 *
 */
public final class ComparatorsUtil {

    private ComparatorsUtil () {
        throw new AssertionError(ComparatorsUtil.class.getName() + "can not be instantiated.");
    }

    /**
     * Gets a comparator which compares two rules based on
     * the specified field.
     *
     * @param sortField the field on which the comparison is based
     * @return the required comparator
     */
    public static Comparator<Rule> getRuleComparator(String sortField) {
        // The field is matched without regard to case, so "UID" and "Name" are accepted. Any other
        // value, or null, falls back to the comparator that treats all rules as equal, and a
        // stable sort then keeps the input order.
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
    /**
     * Gets a comparator which compares two rules based on
     * their names.
     *
     * @return the required comparator
     */
    private static Comparator<Rule> getRuleNameComaprator() {
        return new Comparator<Rule>() {
            public int compare(Rule firstRule, Rule secondRule) {
                // Rules with no name sort after named ones, and two unnamed rules compare as equal.
                if ( firstRule.getName() == null) {
                    return secondRule.getName() == null ? 0 : 1;
                }
                if (secondRule.getName() == null) {
                    return -1;
                }
                return firstRule.getName().compareTo(secondRule.getName());
            }
        };
    }
    /**
     * Gets a comparator which compares two rules based on
     * their uid's.
     *
     * @return the required comparator
     */
    private static Comparator<Rule> getRuleUidComaprator() {
        return new Comparator<Rule>() {
            public int compare(Rule firstRule, Rule secondRule) {
                // A null UID on either rule throws NullPointerException here.
                return firstRule.getUID().compareTo(secondRule.getUID());
            }
        };
    }

    /**
     * Gets a comparator which compares two templates based on
     * the specified field.
     *
     * @param sortField the field on which the comparison is based
     * @return the required comparator
     */
    public static Comparator<Template> getTemplateComparator(String sortField) {
        // The same rules apply as for rules: "uid" or "name" in any case; otherwise all templates
        // compare as equal.
        if (sortField != null) {
            sortField = sortField.toLowerCase();
            if (sortField.equals("uid")) {
                return getTemplateUidComparator();
            } else if (sortField.equals("name")) {
                return getTemplateNameComparator();
            }
        }
        return getDefaultComparator();
    }
    /**
     * Gets a comparator which compares two input bindings based on
     * their ids.
     *
     * @return the required comparator
     */
    public static Comparator<InputBinding> getInputBindingComparator(){
    	return getIdComparator();
    }

    private static Comparator<InputBinding> getIdComparator(){
    	return new Comparator<InputBinding>(){
          public int compare(InputBinding firstTemplate, InputBinding secondTemplate) {
                // This compares ids with String-style compareTo, so a null id throws
                // NullPointerException.
                return firstTemplate.getId().compareTo(secondTemplate.getId());

          }
        };
    }
    /**
     * Gets a comparator which compares two templates based on
     * their uid's.
     *
     * @return the required comparator
     */
    private static Comparator<Template> getTemplateUidComparator() {
        return new Comparator<Template>() {
            public int compare(Template firstTemplate, Template secondTemplate) {
                  return firstTemplate.getUID().compareTo(secondTemplate.getUID());
            }
        };
    }
    /**
     * Gets a comparator which compares two templates based on
     * their names.
     *
     * @return the required comparator
     */
    private static Comparator<Template> getTemplateNameComparator() {
        return new Comparator<Template>() {
            public int compare(Template firstTemplate, Template secondTemplate) {
                  // Unnamed templates sort last, and two unnamed templates compare as equal.
                  if ( firstTemplate.getName() == null) {
                        return secondTemplate.getName() == null ? 0 : 1;
                  }
                  if (secondTemplate.getName() == null) {
                        return -1;
                  }
                  return firstTemplate.getName().compareTo(secondTemplate.getName());
            }
        };
    }

    /**
     * Gets a comparator which compares two handlers based on
     * the specified field.
     *
     * @param sortField the field on which the comparison is based
     * @return the required comparator
     */
    public static Comparator<Handler> getHandlerComparator(String sortField) {
        // The same rules apply as for rules: "uid" or "name" in any case; otherwise all handlers
        // compare as equal.
        if (sortField != null) {
            sortField = sortField.toLowerCase();
            if (sortField.equals("uid")) {
                return getHandlerUidComaprator();
            } else if (sortField.equals("name")) {
                return getHandlerNameComparator();
            }
        }
        return getDefaultComparator();
    }
    /**
     * Gets a comparator which compares two input bindings based on
     * their ids.
     *
     * @return the required comparator
     */
    public static Comparator<InputBinding> getInputBindingIdComparator(){
    	return new Comparator<InputBinding>() {
            public int compare(InputBinding firstHandler, InputBinding secondHandler) {
                return firstHandler.getId().compareTo(secondHandler.getId());
            }
        };
    }
    /**
     * Gets a comparator which compares two handlers based on
     * their uid's.
     *
     * @return the required comparator
     */
    private static Comparator<Handler> getHandlerUidComaprator() {
        return new Comparator<Handler>() {
            public int compare(Handler firstHandler, Handler secondHandler) {
                return firstHandler.getUID().compareTo(secondHandler.getUID());
            }
        };
    }

    /**
     * Gets a comparator which compares two handlers based on
     * their names.
     *
     * @return the required comparator
     */
    private static Comparator<Handler> getHandlerNameComparator() {
        return new Comparator<Handler>() {
            public int compare(Handler firstHandler, Handler secondHandler) {
                // Unnamed handlers sort last, and two unnamed handlers compare as equal.
                if (firstHandler.getName() == null) {
                    return secondHandler.getName() == null ? 0 : 1;
                }
                if (secondHandler.getName() == null){
                    return -1;
                }
                return firstHandler.getName().compareTo(secondHandler.getName());
            }
        };
    }

    /**
     * Gets a default comparator which compares all objects as equal
     *
     * @param <T> the type of elements in the collection
     * @return the required comparator
     */
    private static <T> Comparator<T> getDefaultComparator() {
        return new Comparator<T>() {
            public int compare(T o1, T o2) {
                // Because every pair compares as equal, a stable sort such as Collections.sort
                // leaves the original order as it is.
                return 0;
            }
        };
    }
}
