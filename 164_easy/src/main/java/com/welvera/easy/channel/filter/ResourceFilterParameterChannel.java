/*
 * Applies the same map-to-predicate scheme to channel parameters, but the only supported key is
 * "channel.parameters.id", whose List value becomes one id predicate. Other keys, and non-list
 * values, are logged at info and skipped. A null map returns the input collection unchanged.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.model.Parameter;
import com.hg.osgi.fwk.utils.filtering.AbstractResourceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFilterParameterChannel extends AbstractResourceFilter<Parameter> {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public Collection<Parameter> filter(Collection<Parameter> parameters, final Map<String, Object> filter) {
        if (filter == null)
            return parameters;

        final List<Predicate<Parameter>> predicates = getPredicates(filter);
        return super.filter(parameters, predicates);
    }

    private List<Predicate<Parameter>> getPredicates(final Map<String, Object> filter) {
        final List<Predicate<Parameter>> predicates = new ArrayList<>();
        for (final Map.Entry<String, Object> entry : filter.entrySet()) {
            final Object value = entry.getValue();
            switch (entry.getKey()) {
            case "channel.parameters.id":
                // List elements are not checked before being cast to Long.
                if (value instanceof List<?>) {
                    predicates.add((Predicate<Parameter>) new ParameterIdPredicate((List<Long>) value));
                } else {
                    logger.info("the filter is not a list of long, this filter is ignored.");
                }
                break;
            default:
                logger.info("Tried to filter using a {0}, but this is not supported in ResourceFilterParameterChannel",
                        entry.getKey());
            }
        }
        return predicates;
    }
}
