/*
 * Creates GroupLink objects, either new from input and output channel ids or rebuilt from a stored
 * property map.
 */
package com.welvera.txa100.easy.factory.impl;

import com.welvera.easy.link.model.GroupLink;
import com.welvera.txa100.easy.factory.GroupLinkFactory;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupLinkFactoryImpl implements GroupLinkFactory {

   private static Logger logger = LoggerFactory.getLogger(GroupLinkFactoryImpl.class);

   public GroupLink create(Collection<Long> inputChannels, Collection<Long> outputChannels) {
      // The id is left null for a link that has no stored identity yet.
      return new GroupLink(null, inputChannels,  outputChannels);
      
   }

   public GroupLink create(Long groupLinkId, Map<String, Object> properties) {
      // The numeric id becomes the link's string id before the map fills in the rest.
      GroupLink groupLink = new GroupLink(String.valueOf(groupLinkId));
      try {
         groupLink.fromMap(properties);
      } catch (PersistenceException e) {
         // On a PersistenceException the failure is logged together with the map and null is
         // returned, so callers must handle a null link.
         logger.error("Could not create the grouplink with the information of the map {}", properties, e);
         groupLink = null;
      }
      return groupLink;
   }


}
