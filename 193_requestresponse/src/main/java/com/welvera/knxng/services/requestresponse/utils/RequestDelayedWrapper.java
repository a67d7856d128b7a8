package com.welvera.knxng.services.requestresponse.utils;

import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.Response;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A failed request waiting to be retried by a timer: the request, its first response, the timer
 * id under which it is retried and the number of attempts left (the request's retry count at
 * first). Two wrappers are equal when they hold the same request.
 */
public class RequestDelayedWrapper {

   /**
    * Shared by all wrappers: ids start at 1 and grow by one per wrapper.
    */
   private static final AtomicInteger NEXT_ID = new AtomicInteger();

   private final Request request;

   private final Response response;

   private final int id;

   private int attempts;

   public RequestDelayedWrapper(final Request request, final Response response) {
      this.request = request;
      this.response = response;
      this.id = NEXT_ID.incrementAndGet();
      // Attempts left start at the request's retry count; callers lower it through setAttempts.
      this.attempts = request.getRetry();
   }

   public Request getRequest() {
      return request;
   }

   public Response getResponse() {
      return response;
   }

   /**
    * @return the timer id of this retry
    */
   public int getId() {
      return id;
   }

   public int getAttempts() {
      return attempts;
   }

   public void setAttempts(final int attempts) {
      this.attempts = attempts;
   }

   @Override
   public int hashCode() {
      // Equality and hash depend on the request alone, so wrappers of the same request are equal
      // whatever their response, id or attempts.
      return Objects.hashCode(request);
   }

   @Override
   public boolean equals(final Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof RequestDelayedWrapper)) {
         return false;
      }
      return Objects.equals(request, ((RequestDelayedWrapper) obj).request);
   }
}
