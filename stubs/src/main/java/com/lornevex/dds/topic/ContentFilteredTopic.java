// Stand-in for the DDS middleware API, not served: a topic seen through a filter on the samples' fields.
package com.lornevex.dds.topic;

import com.lornevex.dds.domain.DomainParticipant;
import com.lornevex.dds.infrastructure.StringSeq;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A topic seen through a filter. The filter is terms "path=value" joined by AND (parentheses allowed),
 * the value a literal in quotes or %n for the n-th parameter; path names public fields, dot by dot.
 */
public class ContentFilteredTopic extends TopicDescription {
    private final Topic related;
    private final String expression;
    private final List<String> parameters;

    public ContentFilteredTopic(DomainParticipant participant, String name, Topic related, String expression,
            StringSeq parameters) {
        super(participant, name, related.get_type_name());
        this.related = related;
        this.expression = expression;
        this.parameters = new ArrayList<String>(parameters);
    }

    public String get_filter_expression() { return expression; }

    public Topic get_topic() { return related; }

    public boolean accepts(Object sample) {
        for (String term : expression.replace("(", " ").replace(")", " ").split("(?i)\\s+AND\\s+")) {
            int eq = term.indexOf('=');
            if (eq < 0) {
                // A bad term fails here when a sample arrives; the DDS middleware rejects it when
                // the filtered topic is made.
                throw new IllegalArgumentException("unsupported filter term: " + term);
            }
            String value = term.substring(eq + 1).trim();
            if (value.startsWith("%")) {
                value = parameters.get(Integer.parseInt(value.substring(1)));
            }
            if (value.startsWith("'") && value.endsWith("'") && value.length() >= 2) {
                value = value.substring(1, value.length() - 1);
            }
            Object v = field(sample, term.substring(0, eq).trim());
            // Values are matched as text, so 1.0 never equals a field of 1; the DDS SQL filter
            // compares numbers by value.
            if (v == null || !value.equals(v.toString())) {
                return false;
            }
        }
        return true;
    }

    private static Object field(Object o, String path) {
        try {
            for (String part : path.split("\\.")) {
                if (o == null) {
                    return null;
                }
                Field f = o.getClass().getField(part);
                o = f.get(o);
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no field " + path + " in " + o.getClass().getName());
        }
    }
}
