/*
 * Drains one `RequestQueue` on a pooled thread, sends each request to the provider registered for
 * its type, and reports progress as OSGi events. `start` runs `run`, which polls the queue with a
 * 2-second timeout. An empty poll sets `isPoisoned`, which ends the loop, and the `finally` block
 * clears `isRunning` and posts `CONSUMER_FINISHED_TOPIC`. A failed request is retried at once,
 * retried later through the timer (which calls back into `timer`), or handed to the error handler,
 * which may clear the queue and stop the consumer. The `isPoisoned` and `isRunning` flags are
 * volatile and are shared by the consumer thread and callers of `start`, `stop` and `resume`.
 */
package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.knxng.services.requestresponse.DownloadItemDAO;
import com.welvera.knxng.services.requestresponse.ErrorRequestHandler;
import com.welvera.knxng.services.requestresponse.configurable.RequestsConfiguration;
import com.welvera.knxng.services.requestresponse.event.RequestFinishedEvent;
import com.welvera.knxng.services.requestresponse.queue.QueueRequestComparator;
import com.welvera.knxng.services.requestresponse.queue.RequestQueue;
import com.welvera.knxng.services.requestresponse.utils.RequestDelayedWrapper;
import com.welvera.txa100.easy.requestresponse.provider.RequestProvider;
import com.welvera.txa100.easy.requestresponse.provider.RequestProviderFactory;
import com.welvera.txa100.requestresponse.common.constants.MessageConstants;
import com.welvera.txa100.requestresponse.common.constants.MessageState;
import com.welvera.txa100.requestresponse.common.entity.ProductState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.Response;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationException;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * RequestConsumer class is responsible of consuming an ordered queue of {@link Request} for a specific product and
 * proceed it (i.e. find the Provider that will process the {@link Request} and wait for the {@link Response} of this
 * {@link Request}).
 * </p>
 * 
 */
public class RequestConsumer implements Runnable, TimerListener {

   /** Logger. */
   protected final Logger logger = LoggerFactory.getLogger(getClass());

   /**
    * How long, in seconds, the consumer waits for a new request before it treats the queue as
    * drained and ends.
    */
   protected static final long REQUEST_WAITING_BEFORE_DYING_S = 2;
   /**
    * Upper bound, in seconds, on how long `start` and `stop` wait for a running loop to finish.
    */
   private static final int MAX_WAIT_TIME_FOR_THREAD_TO_DIE_S = 10;
   /** The consumer product queue. */
   protected volatile RequestQueue requestQueue;
   /** The request providers tracker. */
   private RequestProviderFactory providerTracker;
   /** The event admin service. */
   protected EventAdmin eventAdmin;
   private ThreadPoolManager threadPoolManager;
   private RequestsConfiguration messageConfiguration;
   private ErrorRequestHandler requestHandlerService;
   private DownloadItemDAO downloadItemDAO;

   private Timer timer;
   /**
    * Retries that are waiting for a timer tick. Each entry's id is the timer listener id used in
    * `timer` and `removeTimers`.
    */
   private List<RequestDelayedWrapper> delayedRequests = new ArrayList<RequestDelayedWrapper>();
   /** Indicate if the consumer is idle from a time. */
   protected volatile boolean isPoisoned;
   /** Indicates whether the Consumer is running. */
   protected volatile boolean isRunning;

   private String name;

   /**
    * Monitor that guards the end of `run` and the two wait loops, so clearing `isRunning` and
    * posting the finished event are not interleaved with a waiter's checks.
    */
   private final Object consumerSynch = new Object();

   /**
    * Constructor.
    * 
    * @param blockingQueue the consumer product queue
    * @param requestProviderFactory the request providers tracker
    * @param eventAdmin the event admin service
    * @param messageConfiguration
    * @param timerService
    * @param threadPoolManager
    * @param requestHandlerService
    * @param downloadItemDAO
    */
   public RequestConsumer(final RequestQueue blockingQueue, final RequestProviderFactory requestProviderFactory,
      final EventAdmin eventAdmin, final RequestsConfiguration messageConfiguration, final Timer timerService,
      ThreadPoolManager threadPoolManager, ErrorRequestHandler requestHandlerService, DownloadItemDAO downloadItemDAO) {
      requestQueue = blockingQueue;
      providerTracker = requestProviderFactory;
      this.eventAdmin = eventAdmin;
      this.messageConfiguration = messageConfiguration;
      timer = timerService;
      this.threadPoolManager = threadPoolManager;
      this.requestHandlerService = requestHandlerService;
      this.downloadItemDAO = downloadItemDAO;
   }

   @Override
   public void run() {
      try {
         // The flag is checked only between requests, so poisoning ends the loop after the current
         // request has been fully processed.
         while (!isPoisoned) {
            processRequest(getRequestFromQueue());
         }
      } finally {
         synchronized (consumerSynch) {
            isRunning = false;
            logger.debug("consumer stopped: {} ", name);
            sendFinishedEvent();
         }
      }
   }

   protected synchronized void start(final String consumerName) {
      // If a previous run is poisoned but has not finished yet, this waits up to 10 seconds for it
      // to finish. If that run is still running after the wait, no second thread is started.
      waitForPoisonedThreadToDie();
      if (!isRunning) {
         logger.debug("consumer started: {}", consumerName);
         isRunning = true;
         isPoisoned = false;
         name = consumerName;
         threadPoolManager.execute(this, consumerName);
      }
   }

   protected void waitForPoisonedThreadToDie() {
      synchronized (consumerSynch) {
         DateTime timeout = DateTime.now().plusSeconds(MAX_WAIT_TIME_FOR_THREAD_TO_DIE_S);
         // A timed wait re-checks the flags about once a second until the thread has stopped or
         // the timeout passes.
         while (isPoisoned && isRunning && DateTime.now().isBefore(timeout)) {
            try {
               consumerSynch.wait(1000);
            } catch (InterruptedException e) {
               logger.debug("interrupted while waiting consumer to stop");
            }
         }
      }
   }

   /**
    * Proceeds the given request (get the Provider from the ProviderTracker to process it, get the Response and send an
    * OSGi Event containing the Response).
    * 
    * @param request - The request to proceed
    */
   protected void processRequest(final Request request) {
      if (request != null) {
         try {
            // `STARTED` is posted before any check and `END` in the `finally` block, so listeners
            // get both even for a skipped `WAIT` request or when processing throws.
            eventAdmin.postEvent(getEvent(request, null, "com/welvera/knxng/services/requestEvent/Request/STARTED"));
            if (request.getState() != MessageState.WAIT) {
               logger.debug("processing request {}", request.toString());
               logger.debug("consume request of id {} type {} and group {}", request.getId(), request.getType(),
                  request
                  .getGroup());
               changeProductToDownloading(request);
               Response response = sendRequestToProvider(request);
               processResponse(request, response);
            } else {
               logger.error("request {} is not consumed as it is in WAIT status, ", request.getId());
            }
         } finally {
            eventAdmin.postEvent(getEvent(request, null, "com/welvera/knxng/services/requestEvent/Request/END"));
         }
      } else if (!isPoisoned) {
         // A null request is expected only after a poll timeout, which has already set
         // `isPoisoned`.
         logger.error("null request in a non poisoned consumer");
      } else {
         logger.debug("consumer {} is poisoned, it will stop", name);
      }
   }

   private void processResponse(Request request, Response response) {
      // Any state other than `ERROR`, including a null response, counts as finished and removes
      // the request from persistence.
      if ((response != null) && MessageState.ERROR.equals(response.getState())) {
         treatFailedRequest(request, response);
      } else {
         eventAdmin.postEvent(new RequestFinishedEvent(request, response));
         removeFromPersistence(request);
      }
   }

   private void changeProductToDownloading(final Request request) {
      Long productId = request.getProductId();
      // Only persisted requests that carry a product id mark that product as downloading.
      if ((productId != null) && request.isPersist()) {
         logger.debug("request {} change product state {} to downloading", request.getId(), productId);
         downloadItemDAO.updateProductState(productId, ProductState.DOWNLOADING);
      }
   }

   private void removeFromPersistence(Request request) {
      try {
         // A persistence failure is only logged, so the request stays finished for listeners even
         // if it remains stored.
         messageConfiguration.remove(request);
      } catch (ConfigurationException e) {
         logger.error("Impossible to remove request from configuration", e);
      }
   }

   /**
    * Treat error of a failed request.
    * 
    * @param failedRequest
    * @param response
    */
   private void treatFailedRequest(final Request failedRequest, final Response response) {
      if (failedRequest.getErrorMode() == null) {
         // A request without an error mode is dropped after logging: no finished event is posted
         // and it stays in persistence.
         logger.error("no error mode for request {}", failedRequest.getId());
         return;
      }
      switch (failedRequest.getErrorMode()) {
      case RETRY:
         retryRequest(failedRequest, response);
         break;
      case IGNORE:
         blacklistAndStop(failedRequest);
         break;
      default:
         break;
      }
   }

   /**
    * Retry the request x times on error
    * 
    * @param failedRequest
    * @param firstResponse
    */
   private void retryRequest(Request failedRequest, Response firstResponse) {
      // The delay property is set by `processRequestByProvider` when a product is in a bad state.
      // In that case the retry is scheduled on the timer instead of repeated in a loop, and an
      // equal wrapper already waiting is not added twice.
      if (firstResponse.getProperties().containsKey("retry_request_delay")) {
         RequestDelayedWrapper requestDelayed = new RequestDelayedWrapper(failedRequest, firstResponse);
         if (!delayedRequests.contains(requestDelayed)) {
            delayedRequests.add(requestDelayed);
            timer.addNotifyListener(this, 1, 3, (Long) firstResponse.getProperties().get("retry_request_delay"),
               requestDelayed.getId());
         }
      } else {
         Response response = firstResponse;
         // Immediate retries. With `getRetry()` of 2, the request is resent twice unless one
         // attempt returns `DONE` or the consumer stops running, and a retry count of 0 goes
         // straight to `blacklistAndStop`.
         for (int i = 1; (i <= failedRequest.getRetry()) && isRunning; i++) {
            logger.info("Retry request {} - attempt {}", failedRequest.getId().toString(), i);
            eventAdmin.postEvent(getEvent(failedRequest, null,
               "com/welvera/knxng/services/requestEvent/Request/STARTED"));
            response = sendRequestToProvider(failedRequest);
            if ((response != null) && MessageState.DONE.equals(response.getState())) {
               logger.debug("Retry successfull");
               eventAdmin.postEvent(new RequestFinishedEvent(failedRequest, response));
               removeFromPersistence(failedRequest);
               return;
            }
         }
         logger.debug("Retry fail");
         blacklistAndStop(failedRequest);
      }
   }

   private void blacklistAndStop(Request failedRequest) {
      // When the handler blacklists the product, the rest of the queue is dropped and the consumer
      // stops. Otherwise only this request leaves persistence and the next request is processed.
      if (requestHandlerService.blacklistProduct(getEvent(failedRequest, null,
         "com/welvera/knxng/services/requestEvent/Request/ERROR_HANDLE"))) {
         requestQueue.clear();
         stop();
      } else {
         removeFromPersistence(failedRequest);
      }
   }

   private Response sendRequestToProvider(final Request request) {
      Response response = new Response(request);
      response = processRequestByProvider(request, response);
      // Inner requests run only after the main request succeeds. They run in comparator order, and
      // the sort reorders the request's own inner list.
      if (!MessageState.ERROR.equals(response.getState())) {
         List<Request> innerRequests = request.getInnerRequests();
         Collections.sort(innerRequests, new QueueRequestComparator());
         List<Response> innerResponses = new ArrayList<Response>();
         for (Request innerRequest : innerRequests) {
            Response innerResponse = new Response(innerRequest);
            innerResponse = processRequestByProvider(innerRequest, innerResponse);

            innerResponses.add(innerResponse);
            // The first failing inner request marks the whole response as `ERROR`. Its response is
            // still attached, and later inner requests are not sent.
            if (MessageState.ERROR.equals(innerResponse.getState())) {
               response.setState(MessageState.ERROR);
               break;// Stop propagate response on the first error
            }
         }
         response.setInnerResponses(innerResponses);
      }
      // A failure to persist the response is logged and does not change the response state.
      if (response.isPersist()) {
         try {
            messageConfiguration.add(response);
         } catch (ConfigurationException e) {
            logger.error("Could not persist the response received {0}", response, e);
         }
      }
      return response;
   }

   private Response processRequestByProvider(final Request request, Response response) {
      try {
         RequestProvider provider = providerTracker.getRequestProvider(request.getType());
         if (provider != null) {
            // The passed-in response is replaced by the provider's result. It is only kept when no
            // provider exists or an exception is thrown.
            response = provider.processRequest(request);
         } else {
            response.setState(MessageState.ERROR);
            logger.error("No Provider found to process Request {}", request.getType());
         }
      } catch (RequestResponseException e) {
         response.setState(MessageState.ERROR);
         logger.error("The request processing was unsuccessful ", e);
         // Only this error code adds the retry delay, which moves a `RETRY` request onto the timer
         // path in `retryRequest`.
         if (ProductExceptionCode.PRODUCT_IN_BAD_STATE_ERROR.equals(e.getExceptionCode())) {
            response.getProperties().put("retry_request_delay",
               MessageConstants.RETRY_REQUEST_DELAY_VALUE);
         }
      } catch (Exception e) {
         response.setState(MessageState.ERROR);
         logger.error("The request processing was unsuccessful ", e);

      }
      return response;
   }

   private Event getEvent(final Request request, Response response, final String eventTopic) {
      logger.debug("{} for Request : {}", eventTopic, request.toString());
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("id", request.getId());
      // Every call in this class passes a null response, so `responseProperties` is never added
      // from here.
      if (response != null) {
         params.put("responseProperties", response.getProperties());
      }
      if (request.getErrorMode() != null) {
         params.put("requestErrorMode", request.getErrorMode().toString());
      }
      if (request.getProperties().get("IgnoreMode") != null) {
         params.put("IgnoreMode", request.getProperties().get(
            "IgnoreMode"));
      }
      params.put("skipItemCreation", request.isSkipDownloadableItem());
      params.put("persist", request.isPersist());
      params.put("group", request.getGroup());
      // add request type in order to determine a request failed
      params.put("request_type", request.getType());
      params.put("monitored", request.isMonitored());

      return new Event(eventTopic, params);
   }

   @Override
   public void timer(final int id) {
      // Handles a tick for one delayed retry. The loop leaves right after any removal from
      // `delayedRequests`, so iteration never continues over a list it has changed.
      for (RequestDelayedWrapper r : delayedRequests) {
         if (r.getId() != id) {
            continue;
         }
         Response response = r.getResponse();
         logger.info("TIMER : Retry request {} - attempt {}", r.getRequest().getId().toString(), r.getAttempts()
            + "");
         response = sendRequestToProvider(r.getRequest());
         // On success the timer listener is removed first, so no later tick resends a request that
         // is already finished.
         if ((response != null) && response.getState().equals(MessageState.DONE)) {
            delayedRequests.remove(r);
            timer.removeListener(this, r.getId());
            eventAdmin.postEvent(new RequestFinishedEvent(r.getRequest(), response));
            removeFromPersistence(r.getRequest());
            return;
         }
         // Decrement the number of attempt
         int attempts = r.getAttempts();
         // Counts down failed ticks. A wrapper with 2 attempts left drops to 1 on the first
         // failure, and to 0 on the second, which then blacklists it.
         attempts--;
         r.setAttempts(attempts);
         if (attempts <= 0) {
            delayedRequests.remove(r);
            timer.removeListener(this, r.getId());
            blacklistAndStop(r.getRequest());
         }
         break;
      }
   }

   /**
    * Cancels every pending delayed retry and forgets them, so no tick fires for this consumer
    * after `stop`.
    */
   protected void removeTimers() {
      if (delayedRequests != null) {
         for (RequestDelayedWrapper r : delayedRequests) {
            timer.removeListener(this, r.getId());
         }
         delayedRequests.clear();
      }
   }

   protected Request getRequestFromQueue() {
      Request request = null;
      try {
         // we wait a certain amount of time (2 sec) to see if a new request arrives
         request = (requestQueue == null ? null : requestQueue.poll(REQUEST_WAITING_BEFORE_DYING_S, TimeUnit.SECONDS));
      } catch (InterruptedException e) {
         logger.error("interrupted while waiting for request", e);
      }
      // A timeout, an interrupt or a null queue all give null here, and each one poisons the
      // consumer so that `run` exits.
      if (request == null) {
         isPoisoned = true;
      }
      return request;
   }

   private void sendFinishedEvent() {
      Map<String, Object> properties = new HashMap<String, Object>();
      // Listeners receive the consumer itself and its queue, which is enough to find out which
      // queue went idle.
      properties.put("CONSUMER", this);
      properties.put("queue", requestQueue);
      eventAdmin.postEvent(new Event("CONSUMER_FINISHED_TOPIC", properties));
   }

   public void start(final RequestQueue queue) {
      // A null or empty queue is ignored without a finished event, unlike `resume`.
      if (!CollectionUtils.isNullOrEmpty(queue)) {
         requestQueue = queue;
         resume();
      }
   }

   public void resume() {
      // The `instanceof` check also rejects a null queue. A queue with no work posts the finished
      // event without starting a thread, so listeners hear back either way.
      if ((requestQueue instanceof RequestQueue) && !requestQueue.isEmpty()) {
         start(requestQueue.getIndex());
      } else {
         sendFinishedEvent();
      }
   }

   public RequestQueue getQueue() {
      return requestQueue;
   }

   public void stop() {
      // Workflow and high-priority consumers are never poisoned here and keep running until their
      // queue stays empty. For all consumers the method still waits for the loop and then cancels
      // timers.
      if (!isPoisoned && !requestQueue.isAWorkflowQueue() && !requestQueue.isHighPriorityQueue()) {
         isPoisoned = true;
      }
      waitWorkflowIsFinished();
      removeTimers();
   }

   private void waitWorkflowIsFinished() {
      synchronized (consumerSynch) {
         DateTime timeout = DateTime.now().plusSeconds(MAX_WAIT_TIME_FOR_THREAD_TO_DIE_S);
         // Waits while the loop is running, for at most 10 seconds. When `stop` is reached from
         // the consumer's own thread through `blacklistAndStop`, `isRunning` is still true, so
         // this waits for the full timeout.
         while (isRunning && DateTime.now().isBefore(timeout)) {
            try {
               consumerSynch.wait(1000);
            } catch (InterruptedException e) {
               logger.debug("interrupted while waiting consumer to stop");
            }
         }
      }
   }

}
