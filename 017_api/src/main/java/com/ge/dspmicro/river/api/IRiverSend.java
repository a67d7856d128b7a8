/*
 * Contract for a sender with a UUID, a name and a route object, that transfers a stream with
 * string headers and returns a UUID.
 */
package com.ge.dspmicro.river.api;

import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

public interface IRiverSend {
  UUID getRiverId();

  String getRiverName();

  IValidateRoute getValidateRoute();

  UUID transfer(InputStream inputStream, Map<String, String> headers);
}
