/*
 * Pairs each outgoing frame with a received frame that a matcher accepts, and blocks the sender
 * until then or until a timeout. dataRequest registers a pending entry, sends through the DataLink
 * and waits on that entry's monitor. Received frames arrive as OSGi events through handleEvent,
 * which tests them against every pending entry and wakes each waiter that matches. The class's own
 * match method is the default matcher; it pairs application-layer services with their responses by
 * APCI code, addresses and leading data bytes.
 */
package com.zalnoren.mbs.services.knx.layerApp;

import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_Common;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * A service for matching requests with device responses. In general, it is not defined how long a
 * device will wait before sending a response. This helper class waits for a certain amount of time
 * for device response matching to the request. Depending on your needs you may provide a different
 * implementation of the matching algorithm during the
 * {@link #dataRequest(cEMI, RequestResponseMatcher, long)} call.
 *
 * @see DataLink
 */
@SuppressWarnings("nls")
public class RequestResponseService implements EventHandler, RequestResponseMatcher {

  /**
   * Default response wait, also restored by setWaitForResponseTimeout when given a negative value.
   */
  public static final int RESPONSE_TIMEOUT_MILLIS = 5000;

  private final DataLink link;

  private long waitForResponseTimeout;

  /**
   * Pending requests; the list is synchronized because dataRequest adds and removes entries on
   * caller threads while handleEvent copies it on whichever thread delivers events.
   */
  private final List<RequestResponse> requests;

  /**
   * Constructs a <code>RequestResponseService</code> instance for the specified {@link DataLink}
   *
   * @param datalink the <code>DataLink</code> instance
   */
  public RequestResponseService(DataLink datalink) {
    link = datalink;
    waitForResponseTimeout = RESPONSE_TIMEOUT_MILLIS;
    requests = Collections.synchronizedList(new LinkedList<RequestResponse>());
  }

  /**
   * A negative value restores the default; 0 is kept and makes the default overloads wait without
   * limit.
   */
  public final void setWaitForResponseTimeout(long timeout) {
    waitForResponseTimeout = (timeout < 0 ? RESPONSE_TIMEOUT_MILLIS : timeout);
  }

  public final long getWaitForResponseTimeout() {
    return waitForResponseTimeout;
  }

  /**
   * Uses this object's match and the configured timeout.
   */
  public cEMI dataRequest(cEMI request) throws IOException, InterruptedException {
    return dataRequest(request, this, waitForResponseTimeout);
  }

  public cEMI dataRequest(cEMI request, long timeout)
      throws IOException, InterruptedException {
    return dataRequest(request, this, timeout);
  }

  public cEMI dataRequest(cEMI request, RequestResponseMatcher matcher)
      throws IOException, InterruptedException {
    return dataRequest(request, matcher, waitForResponseTimeout);
  }

  /**
   * Sends a request and waits for a specified time to receive a response. To make sure that the
   * response will be received properly use the appropriate <code>RequestResponseMatcher</code>.
   *
   * @param request an instance of the request to send.
   * @param matcher a matching algorithm
   * @param timeout the maximum amount of time to wait for a response; <code>0</code> waits until a
   *          response arrives, a negative value uses the configured default.
   *
   * @return an instance of cEMI according to the request or <code>null</code> if no response was
   *         received within the given time.
   *
   * @throws IOException if the request cannot be sent
   * @throws InterruptedException if waiting was interrupted
   *
   * @see RequestResponseMatcher
   */
  public cEMI dataRequest(cEMI request, RequestResponseMatcher matcher, long timeout)
      throws IOException, InterruptedException {

    // The entry is added and the frame sent while holding the entry's lock, so a response that
    // arrives during link.dataRequest blocks in handleEvent until wait releases the lock and
    // cannot be lost.
    RequestResponse req = new RequestResponse(request, matcher);

    try {
      synchronized (req) {
        requests.add(req);
        link.dataRequest(request);

        if (timeout < 0) {
          timeout = getWaitForResponseTimeout();
        }

        if (timeout == 0) {
          while (req.response == null) {
            req.wait();
          }
        } else {
          long beforeWait;
          // Subtracts each measured wait so spurious wakeups do not extend the total: with 5000
          // and an early wakeup after 1200 ticks, 3800 remain for the next wait.
          while (req.response == null && timeout > 0) {
            beforeWait = Time.getTick();
            req.wait(timeout);
            timeout -= Time.getTick() - beforeWait;
          }
        }
      }
    } finally {
      // Runs on timeout, interrupt and send failure alike, so no stale entry goes on being
      // matched.
      requests.remove(req);
    }

    return req.response;
  }

  /**
   * Works on an array copy so that matchers run without holding the list's lock. Each entry is
   * then locked in turn, so this waits while its requester is still sending, and one frame may
   * complete several pending requests.
   */
  public final void handleEvent(cEMI pFrame) {
    RequestResponse[] reqs = requests.toArray(new RequestResponse[requests.size()]);

    for (int i = 0; i < reqs.length; i++) {
      // If the list shrank between size() and the copy, toArray nulls the slot after the last
      // element, so empty slots are skipped.
      if (reqs[i] != null) {
        synchronized (reqs[i]) {
          if (reqs[i].matcher.match(reqs[i].request, pFrame)) {
            reqs[i].response = pFrame;
            reqs[i].notifyAll();
          }
        }
      }
    }
  }

  /**
   * Accepts only frame events from this same DataLink instance, compared by reference, and ignores
   * frame properties that are not cEMI.
   */
  public final void handleEvent(Event event) {
    if ("com/zalnoren/mbs/services/knx/layerData/FrameEvent".equals(event.getTopic())
        && link == event.getProperty("driver")) {

      Object lFrame = event.getProperty("frame");
      if (lFrame instanceof cEMI) {
        handleEvent((cEMI) lFrame);
      }
    }
  }

  /**
   * A reference implementation of the matching algorithm.
   */
  @Override
  public boolean match(cEMI pRequest, cEMI pResponse) {
    // Only L_Data frames can match, and only when the response carries message code 0x29.
    if (!((pRequest instanceof L_Data_cEMI) && (pResponse instanceof L_Data_cEMI))
        || (pResponse.getMessageCode() != 0x29)) {
      return false;
    }

    L_Data_cEMI lRequest = (L_Data_cEMI) pRequest;
    L_Data_cEMI lResponse = (L_Data_cEMI) pResponse;

    int lAPCIreq = lRequest.getAPCI();
    int lAPCIresp = lResponse.getAPCI();
    byte[] lDataReq = lRequest.getDataLong();
    byte[] lDataResp = lResponse.getDataLong();

    // The upper APCI bits 0x3C0 first single out the services whose low 6 bits carry data; every
    // other request code is compared exactly in the inner switch.
    switch (lAPCIreq & 0x3C0) {
      case 0x180:
        // The low 6 bits must agree as well, e.g. request 0x183 matches only response 0x1C3.
        return (lAPCIresp & 0x3C0) == 0x1C0
            && equalAddresses(lRequest, lResponse) && (lAPCIreq & 0x3f) == (lAPCIresp & 0x3f);

      case 0x200:
      case 0x280:
        // Both request codes are answered by 0x240, and the first two data bytes must be equal.
        return (lAPCIresp & 0x3C0) == 0x240
            && equalAddresses(lRequest, lResponse) && equalPayload(lDataReq, lDataResp, 0, 2);

      case 0x300:
        if ((lAPCIresp & 0x3C0) == 0x340
            && equalAddresses(lRequest, lResponse)) {

          int lDescrTypeReq = lAPCIreq & 0x3f;
          int lDescrTypeResp = lAPCIresp & 0x3f;

          // Descriptor type 0 in the request accepts any type; otherwise the types must agree, or
          // the response must carry 0x3f with a frame length of 1.
          return lDescrTypeReq == 0x00 || lDescrTypeReq == lDescrTypeResp
              || lDescrTypeResp == 0x3f && lResponse.getFrameLength() == 1;
        }
        return false;

      default:
        switch (lAPCIreq) {
          case 0x000:
            // Unlike the addressed cases, the response is matched by its DAF flag and destination
            // rather than by its source.
            return (lAPCIresp & 0x3C0) == 0x040 && lResponse.isDAF()
                && lResponse.getDestination() == lRequest.getDestination();

          case 0x100:
            // Matches on the service code alone, from any sender.
            return lAPCIresp == 0x140;

          case 0x1C8:
            // Compares the first getFrameLength() - 1 data bytes of both frames, with no address
            // check.
            return lAPCIresp == 0x1C9
                && equalPayload(lDataReq, lDataResp, 0, lRequest.getFrameLength() - 1);

          case 0x2C0:
          case 0x2C2:
            // Bytes 1 and 2 must match, and of byte 0 only the upper four bits.
            return lAPCIresp == 0x2C1
                && equalAddresses(lRequest, lResponse)
                && equalPayload(lDataReq, lDataResp, 1, 2)
                && (lDataReq[0] & 0xf0) == (lDataResp[0] & 0xf0);

          case 0x2C5:
            return lAPCIresp == 0x2C6
                && equalAddresses(lRequest, lResponse);

          case 0x2C7:
          case 0x2C8:
            return lAPCIresp == 0x2C9
                && equalAddresses(lRequest, lResponse)
                && equalPayload(lDataReq, lDataResp, 0, 2);

          case 0x381:
            return lAPCIresp == 0x3A1
                && equalAddresses(lRequest, lResponse);

          case 0x3D1:
            return lAPCIresp == 0x3D2
                && equalAddresses(lRequest, lResponse);

          case 0x3D3:
            return lAPCIresp == 0x3D4
                && equalAddresses(lRequest, lResponse);

          case 0x3D5:
          case 0x3D7:
            // A three-byte response matches when its byte 2 is 0. Longer responses need bytes 2
            // and 3 equal, or an equal byte 3 with response bytes 0x01, 0x00 against a request
            // byte 2 other than 0x01, e.g. request 0x10, 0x00 with response 0x01, 0x00.
            if (lAPCIresp == 0x3D6
                && equalAddresses(lRequest, lResponse)
                && lDataReq != null && lDataResp != null
                && equalPayload(lDataReq, lDataResp, 0, 2)) {

              if (lDataResp.length == 3) {
                return lDataResp[2] == 0;
              } else if (lDataReq.length >= 4 && lDataResp.length >= 4) {
                return (lDataReq[2] == lDataResp[2] && lDataReq[3] == lDataResp[3])
                    || (lDataReq[3] == lDataResp[3]
                    && (lDataReq[2] != 0x01 && lDataResp[2] == 0x01 && lDataResp[3] == 0x00));
              }
            }
            return false;

          case 0x3D8:
            if (lAPCIresp == 0x3D9
                && equalAddresses(lRequest, lResponse)
                && (lDataReq != null && lDataReq.length >= 2
                && lDataResp != null && lDataResp.length >= 2)
                && (lDataReq[0] == lDataResp[0])) {

              int lPropReq = lDataReq[1];
              int lPropResp = lDataResp[1];
              // An equal property id matches; with a request property of 0, byte 2 must match
              // instead.
              return lPropResp == lPropReq
                  || lPropReq == 0x0 && equalPayload(lDataReq, lDataResp, 2, 1);
            }
            return false;

          case 0x3DA:
            if (lAPCIresp == 0x3DB) {
              // With DAF set on the request, only the payload is compared; for addressed requests,
              // the response source must match the request destination.
              if (lRequest.isDAF()) {
                return equalPayload(lDataReq, lDataResp, 0, lRequest.getFrameLength() - 1);
              } else if (!equalAddresses(lRequest, lResponse)) {
                return false;
              }

              if (equalPayload(lDataReq, lDataResp, 0, lRequest.getFrameLength() - 1)) {
                return true;
              } else if (lDataResp != null && lDataResp.length == 3
                  && lDataResp[0] == -1 && lDataResp[1] == -1 && lDataResp[2] == -1) {
                return true;
              } else if (equalPayload(lDataReq, lDataResp, 0, 2)
                  && lDataResp.length == 3 && lDataResp[2] == -1) {
                return true;
              }
            }
            return false;

          case 0x3DC:
            // Matched on the first six data bytes only, with no address check; 0x3EC below works
            // the same way.
            return lAPCIresp == 0x3DD
                && equalPayload(lDataReq, lDataResp, 0, 6);

          case 0x3E1:
          case 0x3E3:
            // Either request is answered by 0x3E2 and is matched on the service code alone.
            return lAPCIresp == 0x3E2;

          case 0x3E5:
            if ((lAPCIresp == 0x3E6)
                && equalAddresses(lRequest, lResponse)
                && (lDataReq != null && lDataReq.length >= 2)
                && (lDataResp != null && lDataResp.length >= 2)
                && (lDataReq[0] == lDataResp[0])) {
              int lLinkReq = lDataReq[1] & 0xf;
              int lLinkResp = lDataResp[1] & 0xf;
              // The object number in byte 0 must agree, and the low nibble of byte 1 must equal
              // the request's or be 0 in the response.
              return (lLinkReq == lLinkResp) || (lLinkResp == 0x0);
            }
            return false;

          case 0x3E7:
            // A link write is answered by the same response code as A_Link_Read, so only the
            // object number is checked.
            return (lAPCIresp == 0x3E6)
                && (equalAddresses(lRequest, lResponse))
                && (lDataReq != null && lDataReq.length >= 2)
                && (lDataResp != null && lDataResp.length >= 2)
                && (lDataReq[0] == lDataResp[0]);

          case 0x3EC:
            return lAPCIresp == 0x3ED
                && equalPayload(lDataReq, lDataResp, 0, 6);

          default:
            return false;
        }
    }
  }

  /**
   * True only when neither frame has DAF set and the response comes from the device the request
   * was sent to.
   */
  private static boolean equalAddresses(L_Data_Common request, L_Data_Common response) {
    return !request.isDAF() && !response.isDAF() && request.getDestination() == response
        .getSource();
  }

  /**
   * Compares bytes offset through offset + length - 1 and returns false if either array is null or
   * shorter than that; e.g. offset 2, length 1 checks byte 2 and needs at least 3 bytes. With
   * offset 0, a length of 0 or less returns true for any two non-null arrays.
   */
  private static boolean equalPayload(byte[] lDataReq, byte[] lDataResp, int offset, int length) {
    length += offset;
    if (lDataReq == null || lDataResp == null || lDataReq.length < length
        || lDataResp.length < length) {
      return false;
    }

    for (int i = offset; i < length; i++) {
      if (lDataReq[i] != lDataResp[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * One pending request; response is set and waited for under this object's own monitor, the one
   * dataRequest waits on.
   */
  private static class RequestResponse {

    cEMI request;

    cEMI response;

    RequestResponseMatcher matcher;

    public RequestResponse(cEMI request, RequestResponseMatcher matcher) {
      this.request = request;
      this.matcher = matcher;

      response = null;
    }
  }
}
