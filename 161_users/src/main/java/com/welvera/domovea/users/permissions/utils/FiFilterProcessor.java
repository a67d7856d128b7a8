package com.welvera.domovea.users.permissions.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class for functional item filter computation.
 * 
 */
public class FiFilterProcessor {

    /** Regex for LDAP uid filter **/
    private static final String LDAP_FILTER_UID_PATTERN = "(\\(uid=[^)]*?\\))";
    /** Regex for LDAP access filter **/
    private static final String LDAP_FILTER_ACCESS_PATTERN = "(\\(access=[^)]*?\\))";
    /** Regex for LDAP member filter **/
    private static final String LDAP_FILTER_MEMBER_PATTERN = "(\\(member=[^)]*?\\))";
    /** Regex for LDAP lifecycle filter **/
    private static final String LDAP_FILTER_LIFECYCLE_PATTERN = "(\\(lifecycle=[^)]*?\\))";
    /** Regex for LDAP objectClass filter **/
    private static final String LDAP_FILTER_OBJECTCLASS_PATTERN = "(\\(objectClass=[^)]*?\\))";

    /**
     * Constructor
     */
    private FiFilterProcessor() {
    }

    /**
     * 
     * Checks if the uid and objectclass of the fi filter can be retrieved
     * 
     * @param filter
     *            the LDAP filter
     * @return true if the objectClass or the uid can be retrieved, else false
     */
    public static boolean isValidFiFilter(String filter) {
        // A filter naming neither a uid nor an objectClass clause is not accepted as an FI filter.
        return getUIDValue(filter) != null || getObjectClassValue(filter) != null;
    }

    /**
     * 
     * Gets the uid of the filter
     * 
     * @param filter
     *            the LDAP filter
     * @return the uid value
     */
    public static String getUIDValue(String filter) {
        return processFilter(LDAP_FILTER_UID_PATTERN, filter);
    }

    /**
     * 
     * Gets the access value of the filter
     * 
     * @param filter
     *            the LDAP filter
     * @return the access value if filter matches
     */
    public static String getAccessValue(String filter) {
        return processFilter(LDAP_FILTER_ACCESS_PATTERN, filter);
    }

    /**
     * 
     * Gets the member value of the filter
     * 
     * @param filter
     *            the LDAP filter
     * @return the member value if filter matches
     */
    public static String getMemberValue(String filter) {
        return processFilter(LDAP_FILTER_MEMBER_PATTERN, filter);
    }

    /**
     * 
     * Gets the lifecycle value of the filter
     * 
     * @param filter
     *            the LDAP filter
     * @return the lifecycle value if filter matches
     */
    public static String getLifecycleValue(String filter) {
        return processFilter(LDAP_FILTER_LIFECYCLE_PATTERN, filter);
    }

    /**
     * 
     * Gets the objectClass value of the filter
     * 
     * @param filter
     *            the LDAP filter
     * @return the objectClass value if filter matches
     */
    public static String getObjectClassValue(String filter) {
        return processFilter(LDAP_FILTER_OBJECTCLASS_PATTERN, filter);
    }

    /**
     * Process a regex for a filter.
     * 
     * @param pattern
     *            the regex pattern.
     * @param filter
     *            the filter to process.
     * @return the matched value.
     */
    private static String processFilter(String pattern, String filter) {
        // The pattern is recompiled on every call, and the filter must not be null or matcher()
        // throws.
        Pattern splitDelRegex = Pattern.compile(pattern);
        Matcher regexMatcher = splitDelRegex.matcher(filter);

        String value = null;
        // Only the first matching clause is read; repeated clauses of the same attribute are
        // ignored.
        if (regexMatcher.find()) {
            String perm = regexMatcher.group();
            // For "(&(access=READ)(uid=light1))" with the uid pattern, the match is "(uid=light1)"
            // and the value "light1". An empty value such as "(uid=)" yields "" rather than null.
            value = perm.substring(perm.indexOf('=') + 1, perm.indexOf(')'));
        }
        return value;
    }
}
