/*
 * Turns optional device criteria into one OSGi filter in LDAP syntax. The fluent setters only
 * record values. build calls stringify, which appends one encoded (key=value) token per criterion
 * in the order uid, name, objectClass, each tag, then each attribute, counting tokens as it goes.
 * builderToString uses that count alone to decide the wrapping, so every path that appends a token
 * must add to the count. With nothing set, build returns null instead of a filter.
 */
package com.zalnoren.mbs.impl.services.da.config.data.util;

import com.zalnoren.mbs.impl.services.da.common.ldap.LDAPFilterUtility;
import com.zalnoren.mbs.services.da.config.AttributeValue;
import com.zalnoren.mbs.services.da.config.ListValue;
import com.zalnoren.mbs.services.da.config.MapValue;
import com.zalnoren.mbs.services.da.config.ScalarValue;
import com.zalnoren.mbs.services.da.config.Value;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

public class FilterBuilder {
    private String uid;
    private String name;
    private Set<String> tags;
    private Map<String, AttributeValue> attributes;
    private String objectClass;

    public FilterBuilder uid(String value) {
        this.uid = value;
        return this;
    }

    public FilterBuilder name(String value) {
        this.name = value;
        return this;
    }

    public FilterBuilder tags(Set<String> value) {
        this.tags = value;
        return this;
    }

    public FilterBuilder attributes(Map<String, AttributeValue> value) {
        this.attributes = value;
        return this;
    }

    public FilterBuilder objectClass(String value) {
        this.objectClass = value;
        return this;
    }

    public Filter build() throws InvalidSyntaxException {
        String filter = stringify();
        // A null string means no criteria were given, so no Filter is made; otherwise
        // FrameworkUtil parses the text and throws InvalidSyntaxException if it is not a valid
        // filter.
        return (filter == null) ? null : FrameworkUtil.createFilter(filter);
    }

    private String stringify() {
        StringBuilder builder = new StringBuilder();
        int count = 0;

        // Add non attributes
        if (uid != null) {
            count++;
            appendFilterToken("uid", uid, builder);
        }

        if (name != null) {
            count++;
            appendFilterToken("name", name, builder);
        }

        if (objectClass != null) {
            count++;
            appendFilterToken("objectClass", objectClass, builder);
        }

        if (tags != null && !tags.isEmpty()) {
            // Each tag becomes its own token, so tags {a, b} add two tokens, in set iteration
            // order.
            for (String tag : tags) {
                count++;
                appendFilterToken("tags", tag, builder);
            }
        }
        // Append attributes
        if (attributes != null && !attributes.isEmpty()) {

            count += appendAttributeValue(attributes, builder);
        }

        return builderToString(builder, count);
    }

    // TODO consider returning a builder
    private static int appendAttributeValue(Map<String, AttributeValue> attributes, StringBuilder retval) {
        int attrCount = 0;

        // The returned count is the number of tokens written, which differs from the number of
        // entries when a list holds zero or several values.
        for (Map.Entry<String, AttributeValue> attrEntry : attributes.entrySet()) {
            AttributeValue attrValue = attrEntry.getValue();
            Value value = attrValue.getValue();

            if (value instanceof ScalarValue) {
                appendFilterToken(attrEntry.getKey(), ((ScalarValue) value).getValue(), retval);
                attrCount++;
            } else if (value instanceof ListValue) {
                // A list adds one token per element, so an empty list adds none; if it is the only
                // criterion, the whole filter comes out null.
                attrCount += appendAttributeArrayValue(attrEntry.getKey(), (ListValue) value, retval);
            } else {
                // A value that is neither scalar nor list is cast to MapValue and written as one
                // token holding the map's toString text.
                Map<String, Value> mapValue = ((MapValue) value).getValue();
                appendFilterToken(attrEntry.getKey(), mapValue.toString(), retval);
                attrCount++;
            }
        }

        return attrCount;
    }

    // TODO consider returning a builder
    private static int appendAttributeArrayValue(String name, ListValue attributeValues, StringBuilder retval) {
        List<Value> listValues = attributeValues.getValue();
        int attributeValuesSize = listValues.size();

        for (int i = 0; i < attributeValuesSize; i++) {
            // Elements are written with toString rather than unwrapped like scalars, and the list
            // size is returned as their token count.
            appendFilterToken(name, listValues.get(i).toString(), retval);
        }

        return attributeValuesSize;
    }

    private static void appendFilterToken(String key, String value, StringBuilder tokenBuilder) {
        String encodedKey = LDAPFilterUtility.encode(key);
        String encodedValue = LDAPFilterUtility.encode(value);

        // Append the builder
        tokenBuilder.append('(') //
                .append(encodedKey) //
                .append('=') //
                .append(encodedValue) //
                .append(')');
    }

    private static String builderToString(StringBuilder builder, int count) {
        // Count 0 gives null, count 1 returns the lone token unwrapped, and 2 or more are wrapped,
        // so tokens A and B become (&AB).
        if (count == 0) {
            return null;
        }

        // Only one filter do not add surrounding '&'s
        if (count == 1) {
            return builder.toString();
        }

        // More than one, append '&' and closing ')'
        builder.insert(0, "(&") //
                .append(')');

        return builder.toString();
    }
}
