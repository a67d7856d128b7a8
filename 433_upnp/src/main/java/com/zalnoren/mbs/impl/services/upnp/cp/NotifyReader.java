/*
 * Handles incoming UPnP event notifications for the control point. It parses the event body, finds
 * the SubMan registered under the request's SID, checks the NT, NTS and SEQ headers, and passes
 * the event to that SubMan. parseRequest is synchronized, so events reaching one instance are
 * handled one at a time. The result of the SubMan's processRequest decides whether the sender gets
 * 200 OK, 200 OK followed by a renewed subscription, or an error status of 412 or 400.
 */
package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPConstants;
import com.zalnoren.mbs.impl.services.upnp.util.XMLMill;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpSession;
import com.zalnoren.mbs.impl.services.upnp.util.http.UPnPHttpCommandHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Class is used as HttpServer handler for the incoming
 * Event notifications of the Control Point.
 * All events are processed synchronized with this class.
 */
public class NotifyReader implements UPnPHttpCommandHandler {

  /**
   * Index into Logger.dbgProps for this class's debug switch; every trace below except one is
   * gated on this slot and on Logger.DEBUG.
   */
  private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.cp.NotifyReader");


  /**
   * Maximum number of 500 ms waits for the SubMan of an incoming
   * event to appear while subscriptions are in progress.
   */
  private static final int MAX_EVENT_HOLD = 40;

  /**
   * for each incoming event calls synchronization of the SubMan
   */
  public synchronized void parseRequest(HttpSession session) {
    if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
      Logger.trace(0, "NotifyReader.java", 32, "NotifyReader", "parseRequest", "Event received \r\n" + session.toString(), null);
    }

    // A body that fails to parse, throws while parsing, or yields no properties ends handling with
    // nothing written to the session, not even an error status.
    Hashtable event;
    try {
      event = new Hashtable(1);
      if (XMLMill.parseEvent(session, event) < 0) {
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
          Logger.trace(0, "NotifyReader.java", 37, "NotifyReader", "parseRequest", "XMLMill.parseEvent(session, \"utf-8\", event) returned < 0", null);
        }
        return;
      }
    } catch (Exception ioe) {
      if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
        Logger.trace(0, "NotifyReader.java", 41, "NotifyReader", "parseRequest", "UNKNOWN ERROR wile receiving event!", ioe);
      }
      return;
    }
    if(event.isEmpty()) {return;}

    String sid = (String) session.getHeaders().get("SID");
    String nt = (String) session.getHeaders().get("NT");
    String nts = (String) session.getHeaders().get("NTS");

    // A missing SID becomes empty, and a leading uuid: is stripped so the lookup below uses the
    // bare id; for example, uuid:abc looks up abc.
    sid = (sid == null)? "" : sid;
    sid = (sid.startsWith("uuid:"))? sid.substring("uuid:".length()) : sid;

   
    SubMan sm = null;
    // When Statics.ssdp is null the request is dropped and no response is written.
    if(Statics.ssdp != null){
      int eventHoldTime = 0;

      // An event can arrive before its SubMan is found in the map. While SubMan.subsInProgress is
      // positive, the lookup is retried every 500 ms, at most MAX_EVENT_HOLD = 40 times (about 20
      // seconds). With no subscription in progress, a miss ends the wait at once.
      while (sm == null && eventHoldTime < MAX_EVENT_HOLD) {
        synchronized (Statics.sidSubMan) {
          sm = (SubMan) Statics.sidSubMan.get(sid);
        }
        if (sm == null && SubMan.subsInProgress > 0 && eventHoldTime < MAX_EVENT_HOLD) {
          eventHoldTime++;
          try {
            Thread.sleep(500);
          } catch (Exception e) { }
        } else {
          break;
        }
      }

      // An empty SID or a SubMan that was not found skips the loop below, and the sender gets 412.
      boolean se = sid.length() == 0;
      boolean isPreconditionFailed = true;
      // The loop serves as a block that is left by break or return; after it, isPreconditionFailed
      // selects 412 when true and 400 when false.
      while(!se && sm != null){     // big while to be used as a processor

        // check for null conditions
        if(nt == null || nts == null || nt.length() == 0 || nts.length() == 0){
          if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
            Logger.trace(0, "NotifyReader.java", 101, "NotifyReader", "parseRequest", "Invalid event headers" + session, null);
          }
          sm = null;
          // Only missing or empty NT or NTS headers produce 400; wrong header values, as in the
          // branch below, still answer 412.
          isPreconditionFailed = false;
          break;
        } else {
          //check for correct headers
          if(!(nt.trim().toUpperCase().equals("UPNP:EVENT") && nts.trim().toUpperCase().equals("UPNP:PROPCHANGE"))){
            if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
              Logger.trace(0, "NotifyReader.java", 108, "NotifyReader", "parseRequest", "Invalid event headers" + session, null);
            }
            sm = null;
            break;
          } else 	{

            // precondition failed if the sequence cannot be read or is not accepted
            if(!se && sm != null){

              // A SEQ header that is missing, not a number, or negative breaks out with 412; for
              // example, SEQ: abc or SEQ: -3.
              long seq=-1;
              try{
                seq = Long.parseLong((String) session.getHeaders().get("SEQ"));
              }catch(Exception e){
                if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                  Logger.trace(0, "NotifyReader.java", 118, "NotifyReader", "parseRequest", "invalid sequence number " + session.getHeaders().get("SEQ"), e);
                }
                break;
              }

              if(seq > -1l){
                // this is the only place where seq should be tested in one thread.
                int smResult = 2;
                // Locking sm keeps processRequest, which receives the sequence number, from
                // running at the same time as any other code that holds this SubMan's lock.
                synchronized (sm) {
                  smResult = sm.processRequest(event, seq);
                }
                switch (smResult) {
                  // Result 0 writes 200 OK and returns; if the write fails, the failure is only
                  // traced.
                  case 0: {
                    try{
                      OutputStream os = session.getOutputStream();
                      os.write(UPnPConstants.BA_HTTP_11_OK_RN_RN);
                    }catch(IOException ioe){
                      if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                        Logger.trace(0, "NotifyReader.java", 134, "NotifyReader", "parseRequest", "Cannot sent HTTP/1.1 200 OK for the processed request." ,ioe);
                      }
                    }
                    return;
                  }
                  // Result 1 also writes 200 OK first and then calls subscribeAgain; a failure
                  // there is traced at level 1 whatever the debug switch says.
                  case 1: {
                    try{
                      OutputStream os = session.getOutputStream();
                      os.write(UPnPConstants.BA_HTTP_11_OK_RN_RN);
                    }catch(IOException ioe){
                      if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                        Logger.trace(0, "NotifyReader.java", 148, "NotifyReader", "parseRequest", "Cannot sent the confirmation for the renewing the subscription." ,ioe);
                      }
                    }
                    try {
                      sm.subscribeAgain();
                    }catch(Exception e){
                      Logger.trace(1, "NotifyReader.java", 153, "NotifyReader", "parseRequest", "Unable to renew an invalidated subscription", e);
                    }
                    return;
                  }
                  // Result 2 sets se, which ends the loop so the sender gets 412.
                  case 2:
                    se = true;
                    isPreconditionFailed = true;
                    break;
                  default:
                    isPreconditionFailed = true;
                    break;
                }

              }else{
                break;
              }
              isPreconditionFailed = true;
            }
          }
        }

      }

      // Once the loop is left without returning, the 412 or 400 status bytes are written; a write
      // failure only produces a debug trace.
      try{
        OutputStream os = session.getOutputStream();
        os.write((isPreconditionFailed)? UPnPConstants.BA_ERROR_412: UPnPConstants.BA_ERROR_400);
      }catch(Exception e){
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
          Logger.trace(0, "NotifyReader.java", 97, "NotifyReader", "parseRequest", "An error while sending the error code.", e);
        }
      }
    }
  }
}
