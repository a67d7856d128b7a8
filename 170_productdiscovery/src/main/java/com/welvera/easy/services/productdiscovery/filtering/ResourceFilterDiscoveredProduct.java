/*
 * Turns a map of filter criteria into predicates on discovered products and hands them to the
 * inherited resource filter. Only the "productDiscovery.date" key is understood; it becomes an
 * inclusive date-range predicate.
 */
package com.welvera.easy.services.productdiscovery.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.product.model.DiscoveredProduct;
import com.hg.osgi.fwk.utils.filtering.AbstractResourceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFilterDiscoveredProduct  extends AbstractResourceFilter<DiscoveredProduct> {

	private static final Logger LOGGER = LoggerFactory.getLogger(ResourceFilterDiscoveredProduct.class);

	public Collection<DiscoveredProduct> filter(Collection<DiscoveredProduct> productProfiles, Map<String, Object> filter) {
		List<Predicate<DiscoveredProduct>> predicates = new ArrayList<>();
		// A null filter map yields an empty predicate list, still passed to the inherited filter.
		if (filter != null) {
			for (Map.Entry<String, Object> entry : filter.entrySet()) {
            switch (entry.getKey()) {
               case "productDiscovery.date":
            	   addDatePredicate(predicates, entry);
               break;
               default:
            	   // Unknown keys add no predicate, so they do not narrow the result.
            	   LOGGER.debug("No predicate found for {0} in ResourceFilterDiscoveredProduct", entry.getKey());
               break;
            }
         }
      }
      return super.filter(productProfiles, predicates);
	}

	private void addDatePredicate(List<Predicate<DiscoveredProduct>> predicates, Map.Entry<String, Object> entry) {
		// The value must be a list of exactly two dates, start then end; any other shape is
		// ignored without a predicate.
		if (entry.getValue() instanceof List<?>) {
			List<DateTime> dates = (List<DateTime>) entry.getValue();
			if (dates.size() == 2){
				predicates.add(new DateDiscoveredProductPredicate(dates.get(0), dates.get(1)));
			}
		}
	}
}
