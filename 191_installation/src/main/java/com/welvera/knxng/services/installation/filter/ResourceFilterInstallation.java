/*
 * Narrows a collection of installations using a key-value filter map: each recognised key becomes
 * a Guava predicate, and the collected predicates are handed to the inherited filter to apply.
 * Only the key "Name" is recognised.
 */
package com.welvera.knxng.services.installation.filter;

import com.google.common.base.Predicate;
import com.welvera.knxng.services.installation.entity.Installation;
import com.hg.osgi.fwk.utils.filtering.AbstractResourceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFilterInstallation extends AbstractResourceFilter<Installation> {

  private static final String THE_FILTER_IS_NOT_A_LIST_OF_LONG_THIS_FILTER_IS_IGNORED = "the filter is not a list of long, this filter is ignored.";
  
  private final Logger logger = LoggerFactory.getLogger(getClass());
    
  public Collection<Installation> filter(Collection<Installation> pInstallations, Map<String, Object> pFilter) {
    // A null map means no filtering, so the same collection that was passed in is returned
    // unchanged.
    if (pFilter == null) {
      return pInstallations;
    }
    // prepare filters (predicates)
    List<Predicate<Installation>> wPredicates = getPredicates(pFilter);

    // execute
    return super.filter(pInstallations, wPredicates);

  }

  private List<Predicate<Installation>> getPredicates(Map<String, Object> pFilter) {
    List<Predicate<Installation>> wPredicates = new ArrayList<>();

    for (Map.Entry<String, Object> wEntry : pFilter.entrySet()) {
      Object wValue = wEntry.getValue();
      // Keys are matched exactly, case included; any key other than "Name" falls through to
      // default and adds no predicate, so an empty map or one with only unrecognised keys yields
      // an empty predicate list.
      switch (wEntry.getKey()) {
        case "Name":
          // A non-String value, including null, adds no predicate and is only logged at info
          // level; for example {"Name": 5} is skipped.
          if (wValue instanceof String) {
            wPredicates.add(new InstallationNamePredicate((String) wValue));
          } else {
            logger.info(THE_FILTER_IS_NOT_A_LIST_OF_LONG_THIS_FILTER_IS_IGNORED);
          }
          break;
        default:
          break;
      }
    }
    return wPredicates;
  }
}
