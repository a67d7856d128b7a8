package com.zalnoren.mbs.services.history.spi;

import com.zalnoren.util.json.MappingUtil;
import com.zalnoren.util.json.SerializationException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class to manage variable name formatting, validation and evaluation. Variables have the form
 * <code>${name1/name2}</code>.
 */
public final class HistoryUtil {

    /**
     * A backslash before any character makes it literal in a path name, including '/' and the
     * backslash itself.
     */
    private static final char VAR_ESCAPE_CHAR = '\\';
    private static final char VAR_START_CHAR = '$';
    private static final char VAR_START_SECOND_CHAR = '{';
    private static final char VAR_END_CHAR = '}';

    private HistoryUtil() {
    }

    /**
     * Creates a variable name with the given (unescaped) <code>variableName</code>. If some of the characters in the
     * parameter is not allowed for a variable, it will be escaped automatically.
     * <p>
     * Note: If the <code>variableName</code> contains slash characters, they will be escaped too. So this method will
     * <b>not work</b> to pass a variable consisting of a reference path instead of a one-path name. Use
     * {@link #getVariable(String...)} in such a case.
     *
     * @param variableName
     *            name of the variable that may contain escaped elements.
     * @return new name with braces, that can be used as a variable in the communication with the History Service.
     * @throws IllegalArgumentException
     *             if the <code>variableName</code> is <code>null</code> or if it is an empty string.
     * @deprecated use {@link #getVariable(String...)} instead.
     */
    @Deprecated
    public static String createVariable(final String variableName) {
        return getVariable(variableName);
    }

    /**
     * Creates a variable name from the given reference path that may consist of one or more sub-path names. For example
     * the reference path <code>'one', 'two4', 'MyModel'</code> will result in the variable name
     * <code>${one/two4/MyModel}</code>.
     *
     * @param referencePath
     *            sequentially ordered names for sub-paths used as reference in a temporary referenced value.
     * @return new name with braces, that can be used as a variable in the communication with the History Service.
     * @throws IllegalArgumentException
     *             if the <code>referencePath</code> is <code>null</code> or if it is an empty array or if any of its
     *             elements is <code>null</code> or an empty string. If any of the characters in any of the given
     *             path-names is not allowed for a variable, it will be escaped automatically.
     */
    public static String getVariable(final String... referencePath) {
        if (referencePath == null || referencePath.length == 0) {
            throw new IllegalArgumentException("Variable name expected");
        }
        // Path names are joined with '/'; any character outside isValidChar gets a backslash, so
        // 'a/b' becomes ${a\/b}.
        final StringBuilder variable = new StringBuilder().append(VAR_START_CHAR).append(VAR_START_SECOND_CHAR);
        boolean first = true;
        for (String nextName : referencePath) {
            // Checked per element, so a bad later element throws after earlier ones were appended;
            // the builder is discarded then.
            if (nextName == null || nextName.length() == 0) {
                throw new IllegalArgumentException("Non-empty variable reference path names expected");
            }
            if (first) {
                first = false;
            } else {
                variable.append('/');
            }
            for (int i = 0; i < nextName.length(); i++) {
                final char nextChar = nextName.charAt(i);
                if (!isValidChar(nextChar)) {
                    variable.append(VAR_ESCAPE_CHAR);
                }
                variable.append(nextChar);
            }
        }
        return variable.append(VAR_END_CHAR).toString();
    }

    /**
     * Splits the given <code>variable</code> by '/' with respect to the '\' escape character and returns the resulting
     * list of unescaped sub-path names without the enclosing '${' and '}' characters.
     *
     * @param variable
     *            current variable to be tokenized.
     * @return non-<code>null</code> sequentially ordered names for sub-paths used as reference in a temporary
     *         referenced value.
     * @throws IllegalArgumentException
     *             if the enclosing characters are missing, or if a variable literal is found to be empty or to have
     *             any invalid consecutive '/' characters or other invalid non-escaped characters. A valid character is
     *             defined by {@link #isValidChar(char)}.
     */
    public static List<String> getReferencePath(final String variable) {
        final int len = variable.length();
        // At least three characters are needed for '${' plus '}', but ${} yields an empty path and
        // is rejected just below.
        if (len >= 3 && variable.charAt(0) == VAR_START_CHAR && variable.charAt(1) == VAR_START_SECOND_CHAR && variable.charAt(len - 1) == VAR_END_CHAR) {
            final List<String> result = getVariablePath(variable.substring(2, len - 1));
            if (result.isEmpty()) {
                throw new IllegalArgumentException("Invalid syntax of variable '" + variable + '\'');
            }
            return result;
        }
        throw new IllegalArgumentException("Invalid syntax of variable '" + variable + "'. Bad enclosing characters");
    }

    /**
     * Verifies if the given <code>namespace</code> has a valid representation. Use this method to prevent invalid
     * namespace submission to the History Service.
     *
     * @param namespace
     *            the namespace to be checked for a valid format.
     * @return <code>true</code> if the namespace has valid representation, <code>false</code> otherwise.
     */
    public static boolean isValidNamespace(final String namespace) {
        // Namespaces and groups share one rule: non-empty, valid characters only, no leading,
        // trailing or doubled '/'.
        return areValidElements(namespace, '/');
    }

  /**
   * Verifies if the given <code>group</code> id is a valid group representation. Use this method to prevent invalid
   * group submission to the History Service.
   *
   * @param group
   *            the group to be checked for a valid format.
   * @return <code>true</code> if the group has valid representation, <code>false</code> otherwise.
   */
  public static boolean isValidGroup(final String group) {
    return areValidElements(group, '/');
  }
  
  /**
     * Replaces any variable bindings in the given <code>pattern</code> with actual object values respectively to the passed
     * <code>variables</code> map.
     *
     * @param pattern a pattern to be verified for valid format and variables included to be replaced.
     * @param variables variable bindings, that should be used to replace the defined variables in the pattern. Can be <code>null</code> or empty map.
     *                  If <code>null</code> or empty the <code>pattern</code> will be verified and returned as a result.
     * @return The <code>pattern</code> including only valid namespace elements and no variables.
     * @throws IllegalArgumentException if the verified <code>pattern</code> isn't valid or the <code>pattern</code>
     *         is <code>null</code>.
     */
    public static String replacePatternVariables(final String pattern, final Map<?, ?> variables) {
        String result;
        if (null == pattern) {
            throw new IllegalArgumentException("The pattern cannot be null");
        }
        // Even without substitution the result must pass the namespace check, so a pattern still
        // holding '${' is rejected.
        if (null != variables && !variables.isEmpty()) {
            result = replaceVariables(pattern, variables);
        } else {
            result = pattern;
        }
        if (!isValidNamespace(result)) {
            throw new IllegalArgumentException("Invalid namespace '" + result + '\'');
        }
        return result;
    }

    /**
     * Replaces any variable bindings in the defined token patters with values respectively to the passed <code>variables</code>
     * map.
     *
     * @param tokenPatterns token patterns, that can have variables to be replaced. Can be <code>null</code> or empty map.
     * @param variables variable bindings, that should be used to replace any defined variables in the patterns. Can be <code>null</code> or empty map.
     * @return A map containing all token patterns from the <code>tokenPatterns</code> with the variables replaced from the actual
     *          <code>variables</code> map. Can be <code>null</code>.
     * @throws IllegalArgumentException if any of the verified token patterns aren't valid
     *          or any token key or value is <code>null</code>.
     */
    public static Map<String, String> replaceTokenVariables(final Map<String, String> tokenPatterns,
            final Map<?, ?> variables) {
        // Null and empty input both return null, and without variables the same map instance is
        // returned unchecked.
        if (null == tokenPatterns || tokenPatterns.isEmpty()) {
            return null;
        } else if (null == variables || variables.isEmpty()) {
            return tokenPatterns;
        }
        // Load factor 1 with the exact size avoids rehashing; keys that collide after substitution
        // keep only the last value.
        final Map<String, String> tokens = new HashMap<String, String>(tokenPatterns.size(), 1);
        for (final Map.Entry<String, String> tokenPattern : tokenPatterns.entrySet()) {
            final String tokenKey = tokenPattern.getKey();
            final String tokenValue = tokenPattern.getValue();
            if (null == tokenKey || null == tokenValue) {
                throw new IllegalArgumentException("A token pattern cannot be null");
            }
            tokens.put(replaceVariables(tokenKey, variables), replaceVariables(tokenValue, variables));
        }
        return tokens;
    }

    /**
     * Searches for a value of a property described by the given <code>referencePath</code> starting with the given root
     * <code>variables</code> map. The reference path will be used to sequentially select possibly nested sub-values inside the given
     * <code>variables</code> and at last the reached values will be returned.
     * <p>
     * The resolution of the value is from root to leaf. The association between sub-path names and maps entries is straight
     * forward: the {@link String#valueOf(Object)} of any key inside the current map will be used to compare with the next
     * path name. If a Java bean and non-map types occurs inside the path, a JavaBean syntax is used: for example
     * {@code com.example.Dto.getDate()} maps to {@literal ${nest1/date}} and {@code com.example.Dto.isExist()} maps to
     * {@literal ${nest1/exist}}. See {@link Class#getMethod(String, Class...)} and {@link Class#getField(String)} for
     * the semantics of the reflection usage. Any type castings of the value must be done by the client.
     *
     * @param referencePath
     *            sequentially ordered names for sub-paths used as reference in a temporary referenced value.
     * @param variables
     *            root map that is an entry point for searching the sub-value included there. Can be <code>null</code> or
     *            empty map.
     * @return found value at the end of the path or <code>null</code> if no associated value was found at any level.
     */
    public static Object getVariableValue(final List<String> referencePath, final Map<?, ?> variables) {
        return getVariableValue(referencePath, 0, variables);
    }

    /**
     * Returns an empty list on any syntax error; callers treat empty as invalid since a real path
     * has at least one name.
     */
    private static List<String> getVariablePath(final String name) {
        if (name.length() == 0) {
            return Collections.<String>emptyList();
        }
        final List<String> result = new ArrayList<String>();
        boolean isEscaped = false;
        boolean separatorFound = false;
        StringBuilder subWord = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            final char nextChar = name.charAt(i);
            if (nextChar == VAR_ESCAPE_CHAR) {
                // Toggling lets a double backslash stand for one literal backslash; a lone
                // trailing backslash is kept as text.
                isEscaped = !isEscaped;
                if (isEscaped && i != name.length() - 1) {
                    continue;
                }
                subWord.append(nextChar);
                continue;
            }

            // non-escaped variable path character
            if (!isEscaped && nextChar == '/') {
                // A separator cannot open, close or repeat, so '/me', 'me/' and 'a//b' all give an
                // empty list.
                if (separatorFound || i == 0 || i == name.length() - 1) { // reject '/me', 'me/' or 'a//b'
                    return Collections.<String>emptyList();
                }
                separatorFound = true;
                result.add(subWord.toString());
                subWord = new StringBuilder();
            } else { // for escaped one or non-escaped valid char
                separatorFound = false;
                // Escaping a valid character is allowed and has no effect; only invalid characters
                // must be escaped.
                if (isValidChar(nextChar)) { // valid char, possibly escaped
                    if (isEscaped) {
                        isEscaped = false;
                    }
                    // else not escaped sequence is valid
                } else {
                    if (isEscaped) {
                        isEscaped = false;
                    } else {
                        return Collections.<String>emptyList(); // reject invalid char
                    }
                }
                subWord.append(nextChar);
            }

        }
        result.add(subWord.toString());
        return result;
    }

    private static boolean areValidElements(final String name, final char separator) {
        if (name == null || name.length() == 0) {
            return false;
        }

        // Starting as if a separator was just seen makes a leading separator fail the
        // doubled-separator check.
        char lastChar = separator;
        for (int i = 0; i < name.length(); i++) {
            final char ch = name.charAt(i);
            if (ch == separator) {
                if (lastChar == separator) {
                    return false;
                } else {
                    lastChar = ch;
                }
            } else if (isValidChar(ch)) {
                lastChar = ch;
            } else {
                return false;
            }
        }
        return lastChar != separator; // no separator at the end
    }

    /**
     * ASCII letters, digits, '-', '_' and '.' only; anything else must be escaped in variables and
     * is invalid in namespaces.
     */
    private static boolean isValidChar(final char ch) {
        return ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || //
                ch >= '0' && ch <= '9' || //
                ch == '-' || ch == '_' || ch == '.';
    }

    /**
     * Copies literal text between variables into the result; '$$' gives one '$', and a '$' not
     * followed by '$' or '{' throws.
     */
    private static String replaceVariables(final String pattern, final Map<?, ?> variables) {
        boolean variableStartFound = false;
        boolean variableFound = false;
        int variableStartIndex = -1;
        int lastCollectionIndex = -1;
        final int lastCharIndex = pattern.length() - 1;
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            final char nextChar = pattern.charAt(i);
            switch (nextChar) {
                case VAR_START_CHAR: {
                    if (variableStartFound) { // "$$" is an escaped '$'
                        variableStartFound = false;
                        // Copies up to before the first '$' of the pair; the second '$' stays
                        // uncopied and is picked up with the next run.
                        collectToIndex(result, pattern, lastCollectionIndex + 1, i - 1);
                        lastCollectionIndex = i;
                    } else {
                        variableStartFound = true;
                    }
                    break;
                }
                case VAR_START_SECOND_CHAR: {
                    if (variableStartFound) {
                        variableFound = true;
                        variableStartIndex = i - 1;
                    }
                    variableStartFound = false;
                    break;
                }
                case VAR_END_CHAR: {
                    if (variableFound) {
                        variableFound = false;
                        // Flushes the literal text before '${'; if the value is missing, the text
                        // from '${' stays pending and is copied later.
                        collectToIndex(result, pattern, lastCollectionIndex + 1, variableStartIndex - 1);
                        lastCollectionIndex = variableStartIndex - 1;
                        // an unresolved variable stays in the text and is collected later
                        if (collectVariableValue(pattern, result, pattern, variableStartIndex + 2, i, variables)) {
                            lastCollectionIndex = i;
                        }
                        variableStartIndex = -1;
                    }
                    variableStartFound = false;
                    break;
                }
                default: {
                    if (variableStartFound) {
                        throw new IllegalArgumentException("Non-escaped '$' in pattern '" + pattern + '\'');
                    }
                    variableStartFound = false;
                }
            }
            // On the final character copies whatever is pending, including an unresolved variable
            // written as it stood.
            if (i == lastCharIndex && i != lastCollectionIndex) { // collect the rest
                collectToIndex(result, pattern, lastCollectionIndex + 1, i);
            }
        }
        // An unclosed '${' or a trailing single '$' at the end is an error rather than literal
        // text.
        if (variableStartFound || variableFound) {
            throw new IllegalArgumentException("Non-escaped '$' with missing variable in pattern '" + pattern + '\'');
        }
        return result.toString();
    }

    private static boolean collectVariableValue(final String pattern, final StringBuilder destination, final String patternArray, final int variableStartIndex, final int variableEndIndex, final Map<?, ?> variables) {
        // An empty name such as ${} returns false, so it remains unchanged in the output.
        if (null == variables || variableStartIndex >= variableEndIndex) {
            return false;
        }
        final String variableName = patternArray.substring(variableStartIndex, variableEndIndex);
        final List<String> referencePath = getVariablePath(variableName);
        if (referencePath.isEmpty()) {
            throw new IllegalArgumentException("Invalid syntax of variable '" + variableName + "' in pattern '" + pattern + '\'');
        }
        final Object variableValue = getVariableValue(referencePath, variables);
        // A null value, whether missing or stored as null, counts as unresolved and leaves the
        // variable text in place.
        if (null != variableValue) {
            destination.append(toString(variableValue));
            return true;
        }
        return false;
    }

    private static void collectToIndex(final StringBuilder destination, final String source, final int fromIndex, final int toIndex) {
        if (fromIndex > toIndex) {
            return;
        }
        destination.append(source, fromIndex, toIndex + 1);
    }

    private static String toString(final Object value) {
        // Strings go in as they are; other values use the JSON serializer and fall back to
        // String.valueOf if it fails.
        if (value instanceof String) {
            return (String) value;
        } else {
            Object serialized;
            try {
                serialized = MappingUtil.getInstance().serialize(value);
            } catch (final SerializationException e) { // ignore
                serialized = value;
            }
            return String.valueOf(serialized);
        }
    }

    private static Object getVariableValue(final List<String> referencePath, final int index, final Object bean) {
        final int refPathLen = referencePath.size();
        // An empty path yields null rather than an error.
        if (index >= refPathLen) {
            return null;
        }
        final String pathElement = referencePath.get(index);
        // Each step uses the previous step's value; a null at any level makes the whole lookup
        // null.
        if (index >= refPathLen - 1) { // leaf
            return getVariableValue0(pathElement, bean);
        } else { // intermediate
            return getVariableValue(referencePath, index + 1, getVariableValue0(pathElement, bean));
        }
    }

    private static Object getVariableValue0(final String pathElement, final Object bean) {
        if (bean == null) {
            return null;
        }
        if (bean instanceof Map<?, ?>) {
            final Map<?, ?> variables = (Map<?, ?>) bean;
            for (final Map.Entry<?, ?> entry : variables.entrySet()) {
                // Keys are compared by their string form, so an Integer key 5 matches the name
                // '5'; the first match in iteration order wins.
                if (!pathElement.equals(String.valueOf(entry.getKey()))) {
                    continue;
                }
                return entry.getValue();
            }
            return null;
        } else {
            return getBeanProperty(bean, pathElement);
        }
    }

    private static Object getBeanProperty(final Object bean, final String property) {
        final Class<?> beanType = bean.getClass();
        try {
            // Only public members are found; the lookup order is getX(), then isX(), then a public
            // field X.
            final Method m = beanType.getMethod(getGetterName(property));
            return m.invoke(bean);
        } catch (final NoSuchMethodException | IllegalAccessException | IllegalArgumentException e) { // proceed as no getter found
            try {
                final Method m = beanType.getMethod(getBooleanGetterName(property));
                return m.invoke(bean);
            } catch (final NoSuchMethodException | IllegalAccessException | IllegalArgumentException e1) {
                // proceed with the field lookup
            } catch (final InvocationTargetException e1) { // the getter failed
                // A getter that throws ends the lookup with null rather than trying the field.
                return null;
            }
            try {
                final Field f = beanType.getField(property);
                return f.get(bean);
            } catch (final NoSuchFieldException | IllegalAccessException | IllegalArgumentException e1) { // proceed as field not found
            }
            return null;
        } catch (final InvocationTargetException e) {
            return null;
        }
    }

    private static String getGetterName(final String property) {
        final StringBuilder result = new StringBuilder();
        result.append("get"); // NON-NLS-1$
        // Only the first character is upper-cased, so 'date' becomes getDate and 'URL' stays
        // getURL.
        result.append(Character.toUpperCase(property.charAt(0)));
        if (property.length() > 1) {
            result.append(property.substring(1));
        }
        return result.toString();
    }

    private static String getBooleanGetterName(final String property) {
        final StringBuilder result = new StringBuilder();
        result.append("is"); // NON-NLS-1$
        result.append(Character.toUpperCase(property.charAt(0)));
        if (property.length() > 1) {
            result.append(property.substring(1));
        }
        return result.toString();
    }

}
