/*
 * Holds the endpoint wrappers that are currently connected. Add, remove and snapshot all lock on
 * the one set, and the snapshot is a fresh array, so callers can loop over it without holding the
 * lock.
 */
package com.zalnoren.mbs.impl.websockets.javax.wrappers;

import java.util.HashSet;
import java.util.Set;

public class ActiveEndpointsSet
{
  private final Set<EndpointWrapper> endpoints = new HashSet<EndpointWrapper>();

  public void addSession(EndpointWrapper endpoint)
  {
    synchronized(endpoints) {
      endpoints.add(endpoint);
    }
  }

  public void removeSession(EndpointWrapper endpoint)
  {
    synchronized(endpoints) {
      endpoints.remove(endpoint);
    }
  }

  public EndpointWrapper[] getEndpoints() {
    synchronized(endpoints) {
      return endpoints.toArray(new EndpointWrapper[endpoints.size()]);
    }
  }
}
