/*
 * Carries discovered products from KNX frames into the config tree and out again. treatEvent
 * extracts a serial number through a profile discovery and offers the product to a bounded queue;
 * a consumer thread then calls persistProduct, which writes a node under the "SNDiscovery"
 * configurable, adds the product to an in-memory set and posts an OSGi event. The tree has two
 * levels: date nodes named by the ISO discovery time, each holding serial-number nodes. The
 * in-memory set is shared state guarded by the synchronized methods, and
 * getDiscoveredProductsInPersistence rebuilds it from the tree.
 */
package com.welvera.easy.services.productdiscovery.impl;

import com.welvera.easy.product.model.DiscoveredProduct;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.services.productdiscovery.DiscoveryConstants;
import com.welvera.easy.services.productdiscovery.exceptions.SerialNumberDiscoveryException;
import com.welvera.easy.services.productdiscovery.filtering.ResourceFilterDiscoveredProduct;
import com.welvera.easy.services.productdiscovery.profile.ProfileDiscovery;
import com.hg.osgi.fwk.persistence.utils.NodeMapperUtils;
import com.zalnoren.mbs.services.configtree.CftException;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.mbs.services.configtree.Configurable;
import com.zalnoren.mbs.services.configtree.MemoryConfigurable;
import com.zalnoren.mbs.services.configtree.Status;
import com.zalnoren.mbs.services.knx.cemi.cEMI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveredProductEventPersister {

   private final Logger logger = LoggerFactory.getLogger(getClass());
   /**
    * The same formatter names date nodes when writing and builds removal paths, so both must stay
    * in step; DateTime.parse reads the names back.
    */
   private final DateTimeFormatter dateFormatter = ISODateTimeFormat.dateTime();
   private final EventAdmin eventAdmin;
   private final ConfigTreeAdmin configTreeAdmin;
   /**
    * Holds products persisted since the last rebuild, plus the rebuilt ones;
    * clearDiscoveredproducts filters this set, not the tree.
    */
   private final Set<DiscoveredProduct> discoveredProducts = new HashSet<DiscoveredProduct>();
   private final BlockingQueue<DiscoveredProduct> discoveredProductQueue;   
   
   public DiscoveredProductEventPersister(final ConfigTreeAdmin configTreeAdmin, final EventAdmin eventAdmin, BlockingQueue<DiscoveredProduct> queue) {
	  this.eventAdmin = eventAdmin;
      this.configTreeAdmin = configTreeAdmin;
      this.discoveredProductQueue = queue;
      
   }
   
   /**
    * persist the product in ConfigTreeAdmin. Post an OSGi event.
    */
   public synchronized void persistProduct(final DiscoveredProduct discoveredProduct) throws InterruptedException{
	   // When the tree write throws SerialNumberDiscoveryException, the set update and event below
	   // are skipped and the error is only logged.
	   try {
      // persist
      addProductToTheConfigTreeAdmin(discoveredProduct);
      discoveredProducts.add(discoveredProduct);
      // post OSGi event
      final Map<String, Object> params = new HashMap<String, Object>();
      // A product without a serial number posts the event with a null value for that key.
      params.put(DiscoveryConstants.SERIAL_NUMBER_LABEL.getValue(), discoveredProduct.getSerialNumber() == null ? null : discoveredProduct
            .getSerialNumber().toString());
      params.put(DiscoveryConstants.MEDIA_LABEL.getValue(), MediaType.TP.toString());
      // The topic is the TOPIC_PREFIX value concatenated with the enum constant's string form.
      postEvent(DiscoveryConstants.NEWDISCOVEREDPRODUCT, params);
	} catch (SerialNumberDiscoveryException e) {
		logger.error("Error when saving the product discovered with SN {0} in the cta.", discoveredProduct != null ? discoveredProduct.getSerialNumber() : "null", e);
	}
   }

   public void treatEvent(ProfileDiscovery currentProfileDiscovery, cEMI frame, DateTime lastDiscoveryDate) throws InterruptedException {
	   // A null result means the frame carried no readable serial number; nothing is queued.
	   final SerialNumber serialNumber = currentProfileDiscovery.treatKnxEvent(frame);
	   if (serialNumber == null){
		   logger.error("Could not extract the serial number from the frame {0} ", frame);
		   return;
	   }
	   final DiscoveredProduct discoveredProduct = new DiscoveredProduct(serialNumber, lastDiscoveryDate);
	   logger.debug("Putting a product {0} into the queue with remaining capacity {1}", discoveredProduct, discoveredProductQueue.remainingCapacity());
	   // offer never blocks the calling thread; when the queue is full the product is logged and
	   // dropped.
	   if (!discoveredProductQueue.offer(discoveredProduct)){
		   logger.error("As the queue is full, coudl not add the product {0}", discoveredProduct);
	   }
   }

   private void postEvent(final Enum<?> myEnum, final Map<String, Object>  params) {
      eventAdmin.postEvent(new Event(DiscoveryConstants.TOPIC_PREFIX.getValue() + myEnum, params));
   }

   private void addProductToTheConfigTreeAdmin(final DiscoveredProduct discoveredProduct) throws SerialNumberDiscoveryException {
      // get serial number discoveryConfigurable
      Configurable configurable = configTreeAdmin.getConfigurable("SNDiscovery");
      if (discoveredProduct == null) {
         throw new SerialNumberDiscoveryException("discoveryProduct is Null");
      }
      if (configurable == null) {
         throw new SerialNumberDiscoveryException("configurable is Null");
      }
      // A null serial number throws NullPointerException here, which persistProduct does not
      // catch.
      final ConfigNode newNode = new ConfigNode(discoveredProduct.getSerialNumber().toString());
      NodeMapperUtils.addPropertyIfNotNull(newNode, MediaType.class.getSimpleName(), MediaType.TP.toString());
      // Every product node gets fixed media TP and profile SEC properties, keyed by the simple
      // class names.
      NodeMapperUtils.addPropertyIfNotNull(newNode, ProductProfile.class.getSimpleName(), ProductProfile.SEC.toString());
      // Get the config of the serial number discovery configurable
      ConfigNode dateNode = null;
      try {
         // Each distinct timestamp gives one date node, so products with identical discovery times
         // share a node.
         final String lastDiscoveryDateStr = dateFormatter.print(discoveredProduct.getDiscoveredDate());
         dateNode = configurable.getConfig(new String[]{lastDiscoveryDateStr});
         if (dateNode != null) {
            dateNode.addChild(newNode);
         } else {
            dateNode = new ConfigNode(lastDiscoveryDateStr);
            dateNode.addChild(newNode);
         }
      } catch (IllegalArgumentException ex) {
         logger.error("Could not add the node  {0} to the configTree: ", newNode, ex);
      }
      // A status that is not OK becomes a checked exception, so persistProduct neither caches the
      // product nor posts the event.
      final Status status = ((MemoryConfigurable) configurable).setConfig(new String[0], dateNode);
      if (!status.isOK()) {
         throw new SerialNumberDiscoveryException("Error while inserting a node in the cta, status = " + status);
      }
   }

   /**
    * Returns null when the configurable is missing, which callers treat as an empty tree.
    */
   private ConfigNode getRootProductNode(final Configurable configurable) {
      if (configurable == null) {
         logger.error("No node with  the name {0} found in the cta.", "SNDiscovery");
         return null;
      }
      return configurable.getConfig();
   }

   public synchronized Collection<DiscoveredProduct> getDiscoveredProductsInPersistence(final Map<String, Object> filter) {
      // get the serial numbers configurable
      final Configurable configurable = configTreeAdmin.getConfigurable("SNDiscovery");
      // get the root configNode that is the serial numbers node
      final ConfigNode configNode = getRootProductNode(configurable);
      // Clearing first means products removed from the tree elsewhere also drop out of the cache.
      discoveredProducts.clear();
      if (configNode != null) {
         // for each date node
         for (Object child : configNode.children()) {
            final ConfigNode dateNode = (ConfigNode) child;
            // for each serial number node
            for (Object productObject : dateNode.children()) {
               final ConfigNode productNode = (ConfigNode) productObject;
               // The parent date node's name supplies the discovery date for each serial-number
               // child.
               final DiscoveredProduct product = getDiscoveredProductFromNode(productNode, dateNode.getName());
               discoveredProducts.add(product);
            }
         }
      }
      // The cache keeps every product; only the returned collection is filtered.
      return new ResourceFilterDiscoveredProduct().filter(discoveredProducts, filter);
   }

   public synchronized Collection<DiscoveredProduct> getDiscoveredProducts() {
      // A copy is returned so callers can iterate without the lock and cannot change the cache.
      return new HashSet<DiscoveredProduct>(discoveredProducts);
   }
   
   private DiscoveredProduct getDiscoveredProductFromNode(final ConfigNode productNode, final String date) {
      // A node with a null name yields a product with a null discovery date.
      final DateTime discoveredDate = date != null ? DateTime.parse(date) : null;
      final SerialNumber serialNumber = new SerialNumber(productNode.getName());
      return new DiscoveredProduct(serialNumber, discoveredDate);
   }

   public synchronized void clearDiscoveredproducts(final Map<String, Object> filter){
	   // Only cached products are candidates, so tree entries the cache has not yet loaded are
	   // kept; calling getDiscoveredProductsInPersistence first syncs them.
	   final Collection<DiscoveredProduct> filteredProducts = new ResourceFilterDiscoveredProduct().filter(discoveredProducts, filter);
      MemoryConfigurable configurable = (MemoryConfigurable) configTreeAdmin.getConfigurable("SNDiscovery");
      if (configurable == null) {
         logger.error("No node with  the name {0} found in the cta.", "SNDiscovery");
         return;
      }
	for (DiscoveredProduct dp : filteredProducts) {
		try {
			// The path is the formatted date then the serial, matching the layout written in
			// addProductToTheConfigTreeAdmin.
			configurable.removeConfig(new String[] {
					dateFormatter.print(dp.getDiscoveredDate()),
					dp.getSerialNumber().toString() });
		} catch (CftException ex) {
			logger.error("Could not remove the products from the config tree",
					ex);
			// The first failure stops everything: later products, empty-date cleanup and the cache
			// update are all skipped.
			return;
		}
	}
      // get the root configNode that is the serial number node
      final ConfigNode rootNode = getRootProductNode(configurable);
      if (rootNode == null) {
         logger.error("No root node for name {0} found in the cta.", "SNDiscovery");
         return;
      }
      // Removing products can leave date nodes without children; those are removed next.
      List<String> dateNodesToRemove = clearDateNodes(rootNode);
      for (String dateName : dateNodesToRemove) {
         try {
            configurable.removeConfig(new String[]{dateName});
         } catch (CftException ex) {
            // A failed date removal is logged and the remaining dates are still tried.
            logger.error("Could not remove the date node from the config tree", ex);
         }         
      }

      // The cache is trimmed only when every product removal succeeded.
      discoveredProducts.removeAll(filteredProducts);
   }

   private List<String> clearDateNodes(final ConfigNode rootNode) {
      List<String> nodesToDelete = new ArrayList<String>();
      for (Object dateObject : rootNode.children()) {
         final ConfigNode dateNode = (ConfigNode) dateObject;
         // Date nodes whose child list is null are kept; only an empty list marks them for
         // deletion.
         if (dateNode.children() != null) {
            if (dateNode.children().isEmpty()) {
               nodesToDelete.add(dateNode.getName());
            }
         }
      }
      return nodesToDelete;
   }

   /**
    * Removes the whole "SNDiscovery" configuration; it is not synchronized and leaves the
    * in-memory set unchanged until the next rebuild.
    */
   public void cleanPersistence() {
	      Configurable configurable = configTreeAdmin.getConfigurable("SNDiscovery");
	      if (configurable != null) {
	         try {
	            ((MemoryConfigurable) configurable).removeConfig(null);
	         } catch (CftException ex) {
	            logger.error("error while removing {} from persistence", "SNDiscovery", ex);
	         }
	      }
	   }
   
    
}
