/*
 * Routes requests into per-type in-memory queues and picks which queue a consumer should drain
 * next. `queue` and `flush` classify a request by its group and type, then add it to a queue that
 * is created on first use and kept in `requestQueues`. Flush queues are kept under a separate
 * index from normal queues of the same type. `getNextQueue` ranks the non-empty queues that are
 * not yet consumed, while the filter, optimize and remove methods act on every queue. All public
 * methods that touch the map are synchronized on this instance, so queue creation and the scans
 * never run at the same time.
 */
package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.knxng.services.requestresponse.QueueManager;
import com.welvera.knxng.services.requestresponse.event.RequestFinishedEvent;
import com.welvera.knxng.services.requestresponse.filtering.ResourceFilterRequest;
import com.welvera.knxng.services.requestresponse.queue.ProductRequestQueue;
import com.welvera.knxng.services.requestresponse.queue.QueueRequestComparator;
import com.welvera.knxng.services.requestresponse.queue.RequestQueue;
import com.welvera.knxng.services.requestresponse.queue.RequestQueueType;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.requestresponse.provider.RequestProviderFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseExceptionCode;
import com.welvera.txa100.requestresponse.common.utils.EasyGroupFormatter;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = QueueManager.class)
public class QueueManagerImpl implements QueueManager {

   private final Logger logger = LoggerFactory.getLogger(getClass());

   /**
    * Substrings of a request type: a type containing any of them goes to a regular queue, and any
    * other type counts as high priority.
    */
   private static final String[] NOT_HIGH_PRIORITY_REQUESTS = { "Parameter", "GroupAddress", "Label", "Translation",
      "Restart"};

   @Reference
   private EventAdmin eventAdminService;

   @Reference
   private ProductDAO productDao;

   @Reference
   private RequestProviderFactory requestProviderFactory;

   /** The request queues, by queue index. */
   private Map<String, RequestQueue> requestQueues = new HashMap<String, RequestQueue>();

   @Activate
   protected void activate(final Map<String, Object> properties) {
      // Each activation starts with no queues, so requests from an earlier activation are not
      // kept.
      requestQueues = new HashMap<String, RequestQueue>();
   }

   @Deactivate
   protected void deactivate() {
      requestQueues = null;
   }

   @Override
   public synchronized List<Request> getRequestsFromQueues(Map<String, Object> filter) {
      List<Request> requestsFromQueues = new ArrayList<Request>();
      // Iterates a copy of the map values, so the loop does not depend on the map staying
      // unchanged while it runs.
      for (final RequestQueue queue : new ArrayList<RequestQueue>(requestQueues.values())) {
         // Each queue's matches are sorted on their own and then appended, so the list is ordered
         // within each queue but not across queues.
         requestsFromQueues.addAll(getRequestsFromQueue(filter, queue));
      }
      return requestsFromQueues;
   }

   private List<Request> getRequestsFromQueue(Map<String, Object> filter, final BlockingQueue<Request> queue) {
      // Works on the queue's current content, filtered against the given criteria, without taking
      // anything out of it.
      Collection<Request> filteredRequests = new ResourceFilterRequest().filter(queue, filter);
      List<Request> pendingRequests = new ArrayList<Request>(filteredRequests);
      Collections.sort(pendingRequests, new QueueRequestComparator());
      return pendingRequests;
   }

   @Override
   public synchronized void removeFromQueues(List<Request> pendingRequests) {
      for (final RequestQueue queue : new ArrayList<RequestQueue>(requestQueues.values())) {
         queue.removeAll(pendingRequests);
      }
   }

   private RequestQueue getRequestQueue(RequestQueueType requestQueueType, boolean isFlush) {
      if (requestQueueType == null) {
         return null;
      }
      // A flush request of type X is stored apart from a normal request of type X, so each gets
      // its own queue and consumer ordering.
      String queueIndex = isFlush ? RequestQueue.getFlushIndex(requestQueueType.getId()) : requestQueueType.getId();
      RequestQueue queue = requestQueues.get(queueIndex);
      // Lazily creates and registers the queue. Every caller holds the lock.
      if (queue == null) {
         queue = RequestQueueFactory.createQueue(requestQueueType, isFlush);

         requestQueues.put(queueIndex, queue);
      }
      return queue;
   }

   @Override
   public synchronized RequestQueue getWorkflowQueue() {
      return getRequestQueue(RequestQueueType.WORKFLOW, false);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public synchronized RequestQueue queue(final Request request) throws RequestResponseException {

      // A null request gives a null type and then a null queue, so `offer` throws
      // `FULL_REQUEST_QUEUE` for it.
      RequestQueue queue = getRequestQueue(getQueueType(request), false);
      return offer(request, queue);
   }

   @Override
   public synchronized RequestQueue flush(Request request) throws RequestResponseException {
      RequestQueue queue = getRequestQueue(getQueueType(request), true);
      return offer(request, queue);
   }

   private RequestQueue offer(final Request request, RequestQueue queue) throws RequestResponseException {
      // `BlockingQueue.offer` returns false instead of blocking when the queue has no room, and
      // that case is reported as a full queue.
      if (queue != null && queue.offer(request)) {
         logger.debug("request {} added to queue {}", request.getId(), queue.getIndex());
         return queue;
      }
      throw new RequestResponseException("Impossible to add request. The queue is null or full.",
         RequestResponseExceptionCode.FULL_REQUEST_QUEUE);

   }

   private RequestQueueType getQueueType(final Request request) throws RequestResponseException {
      if (request == null) {
         return null;
      }
      RequestQueueType requestQueueType = null;
      // The product id is read from the request group. A group without a product part sends the
      // request to the default or high-priority queue.
      String productId = EasyGroupFormatter.getIdOf(request.getGroup(), "product");
      if (productId != null) {
         // the request concerns a product
         Product product = productDao.findById(Long.valueOf(productId));
         if (product != null) {
            if (isNotHighPriority(request)) {
               requestQueueType = getProductQueueType(product);
            } else {
               requestQueueType = RequestQueueType.HIGH_PRIORITY;
            }
         } else {
            // A product id with no stored product still goes to the high-priority queue, whatever
            // the request type.
            requestQueueType = RequestQueueType.HIGH_PRIORITY;
         }
      } else {
         // other requests
         if (isNotHighPriority(request)) {
            requestQueueType = RequestQueueType.DEFAULT;
         } else {
            requestQueueType = RequestQueueType.HIGH_PRIORITY;
         }
      }
      return requestQueueType;
   }

   private RequestQueueType getProductQueueType(Product product) {
      RequestQueueType requestQueueType = RequestQueueType.PRODUCT;
      // Chooses among four product queue types. Restart-after-download with a SEC profile on TP
      // media gives `PRODUCT_RESTART_AND_LOCALIZATION`, restart alone gives `PRODUCT_RESTART`, SEC
      // on TP alone gives `PRODUCT_LOCALIZATION`, and anything else gives `PRODUCT`.
      if (product.isNeedRestartAfterDwld()) {
         if (ProductProfile.SEC.equals(product.getProfile()) && MediaType.TP.equals(product.getMedia())) {
            requestQueueType = RequestQueueType.PRODUCT_RESTART_AND_LOCALIZATION;
         } else {
            requestQueueType = RequestQueueType.PRODUCT_RESTART;
         }
      } else {
         if (ProductProfile.SEC.equals(product.getProfile()) && MediaType.TP.equals(product.getMedia())) {
            requestQueueType = RequestQueueType.PRODUCT_LOCALIZATION;
         }
      }
      // The product is attached to the chosen type before it is returned to `getRequestQueue`,
      // which passes that type to the queue factory.
      requestQueueType.setProduct(product);
      return requestQueueType;
   }

   private boolean isNotHighPriority(Request request) {
      for (String lowPriorityRequest : NOT_HIGH_PRIORITY_REQUESTS) {
         // Matches by substring, not by equality: a type such as "WriteParameter" contains
         // "Parameter" and is not high priority. The request type must be non-null.
         if (request.getType().contains(lowPriorityRequest)) {
            return true;
         }
      }
      return false;
   }

   @Override
   public synchronized void optimizeRequests() {
      for (final RequestQueue queue : new ArrayList<RequestQueue>(requestQueues.values())) {
         optimizeRequests(queue);
      }
   }

   /**
    * Optimizes the Request queue.
    */
   private void optimizeRequests(final BlockingQueue<Request> queue) {
      // Runs under this manager's lock. Each request the optimizer drops is removed from every
      // queue, and a finished event with a null response is posted for it, so listeners see it as
      // completed.
      RequestOptimizer optimizer = new RequestOptimizer(queue, requestProviderFactory);
      optimizer.execute(new RequestOptimizerAction() {
         @Override
         public void onRemove(final Request request) {
            removeRequest(request);
            eventAdminService.postEvent(new RequestFinishedEvent(request, null));
         }
      });
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public synchronized void clear() {
      for (final RequestQueue queue : new ArrayList<RequestQueue>(requestQueues.values())) {
         queue.clear();
      }
   }

   @Override
   public synchronized void removeRequest(Request request) {
      for (final RequestQueue queue : new ArrayList<RequestQueue>(requestQueues.values())) {
         queue.remove(request);
      }
   }

   @Override
   public synchronized void removeRequests(Map<String, Object> filter) {
      // Both steps run under the same reentrant lock, so no request can be added between the
      // lookup and the removal.
      List<Request> pendingRequests = getRequestsFromQueues(filter);
      removeFromQueues(pendingRequests);
   }

   @Override
   public synchronized RequestQueue getNextQueue(Collection<RequestQueue> consumedQueues) {
      RequestQueue nextQueue = null;
      for (RequestQueue queue : new ArrayList<RequestQueue>(requestQueues.values())) {
         // Skips queues the caller has already consumed and queues that are null or empty.
         if (isConsumed(consumedQueues, queue) || CollectionUtils.isNullOrEmpty(queue)) {
            continue;
         }
         // The high-priority queue wins as soon as it is met, without comparing it with any other
         // queue.
         if (RequestQueueType.HIGH_PRIORITY.getId().equals(queue.getId())) {
            return queue;// High Priority queue is the priority queue ever
         }
         // Keeps the best candidate so far. For example, a non-flush queue of 3 requests is
         // replaced by a flush queue of 1, and two plain queues of 3 and 5 give the one with 5. On
         // equal size the queue met first is kept.
         if (isLowerPriority(nextQueue, queue)) {
            nextQueue = queue;
         }
      }
      return nextQueue;
   }

   private boolean isConsumed(Collection<RequestQueue> consumedQueues, RequestQueue queue) {
      return consumedQueues != null && consumedQueues.contains(queue);
   }

   /**
    * Returns true when `second` should replace the current pick `first`. The rules are checked in
    * order: a null `first` loses, then a flush queue wins, then an RF mixed product queue wins,
    * then the larger size wins.
    */
   private boolean isLowerPriority(RequestQueue first, RequestQueue second) {
      if (first == null) {
         return true;
      }
      Boolean flushLowerPriority = isFlushLowerPriority(first, second);
      if (flushLowerPriority != null) {
         return flushLowerPriority;
      }
      Boolean rfMixtePriority = isRfMixteLowerPriority(first, second);
      if (rfMixtePriority != null) {
         return rfMixtePriority;
      }
      return second.size() > first.size();
   }

   private Boolean isFlushLowerPriority(RequestQueue first, RequestQueue second) {
      // A null result means both queues are flush or both are not, so the next rule decides.
      if (first.isFlush() && !second.isFlush()) {
         return Boolean.FALSE;
      }
      if (second.isFlush() && !first.isFlush()) {
         return Boolean.TRUE;
      }
      return null;
   }

   private Boolean isRfMixteLowerPriority(RequestQueue first, RequestQueue second) {
      if (isRfMixte(first) && !isRfMixte(second)) {
         return Boolean.FALSE;
      }
      if (isRfMixte(second) && !isRfMixte(first)) {
         return Boolean.TRUE;
      }
      return null;
   }

   private boolean isRfMixte(RequestQueue queue) {
      if (queue instanceof ProductRequestQueue) {
         // For a product queue, the queue id is parsed as a product id and the product is looked
         // up again on each comparison.
         Product product = productDao.findById(Long.valueOf(queue.getId()));
         return (product != null) && product.isRfMixte();
      }
      return false;
   }

   @Override
   public boolean isCouplerConfigurationRequest(Request request) {
      String mediaType = EasyGroupFormatter.getMediaType(request);
      if (MediaType.RF.name().equals(mediaType)) {
         // A coupler configuration request is an RF request whose type contains none of the
         // regular-queue substrings.
         return !isNotHighPriority(request);
      }
      return false;
   }

   /**
    * @param eventAdminService the eventAdminService to set
    */
   protected void bindEventAdminService(EventAdmin eventAdminService) {
      this.eventAdminService = eventAdminService;
   }

   protected void unbindEventAdminService(EventAdmin admin) {
      // Clears the reference only if it is the instance being unbound, so a replacement that was
      // bound first is not wiped out.
      if (eventAdminService == admin) {
         this.eventAdminService = null;
      }
   }

   /**
    * @param productDao the productDao to set
    */
   protected void bindProductDao(ProductDAO productDao) {
      this.productDao = productDao;
   }

   protected void unbindProductDao(ProductDAO dao) {
      if (productDao == dao) {
         this.productDao = null;
      }
   }

   /**
    * @param requestProviderFactory the requestProviderFactory to set
    */
   protected void bindRequestProviderFactory(RequestProviderFactory requestProviderFactory) {
      this.requestProviderFactory = requestProviderFactory;
   }

   protected void unbindRequestProviderFactory(RequestProviderFactory factory) {
      if (requestProviderFactory == factory) {
         this.requestProviderFactory = null;
      }
   }
}
