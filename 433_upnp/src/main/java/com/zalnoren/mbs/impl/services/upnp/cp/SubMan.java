/*
 * Manages one UPnP event subscription for a single service. It parses the service's event URL,
 * sends SUBSCRIBE, renewal SUBSCRIBE and UNSUBSCRIBE requests over sockets, and checks the
 * sequence numbers of incoming events. subscribe() and unsubscribe() set flags under the sunc lock
 * and queue this object on Shared.tp, where run() takes the subscribe or unsubscribe path
 * according to doSubs. After a successful subscription, updateTimer schedules a timer callback
 * shortly before expiry, and timer() queues a renewal. The SID is registered in the shared
 * Statics.sidSubMan and Statics.servSubMan tables under the sidSubMan lock, and processRequest
 * converts event values by the service's state variable types before handing them to the service.
 */
package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.cp.api.SSV;
import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPServiceImpl;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPExecutionContext;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpClient;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpSession;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implements Runnable so that one object can be queued on the thread pool for both subscribing and
 * unsubscribing, and TimerListener so that the renewal timer can call back into it.
 */
public class SubMan implements Runnable, TimerListener {
	static private int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.cp.SubMan");
	private static final String SUBSCRIBING_NAME_PREFIX = "[UPnPDriver.ControlPoint] - Re/Subscribing for events from ";
	private static final String UNSUBSCRIBING_NAME_PREFIX = "[UPnPDriver.ControlPoint] -  Unsubscribe. SID=";
	
    public String toString() {
        return super.toString() + "\r\n\tSID: \t\t" + sid + "\r\n\tSERVICE: \t\t" + source.getUDN() + "->" + source.getId();
    }
	/**
	 * Drops the references and resets every flag; run() calls it after an unsubscribe requested
	 * with selfDestruct true.
	 */
	public void destroy() {
		source = null;
		host = null;
		path = null;
		sid = null;
        autoDestruct = false;
		running = false;
		terminated = true;
        inSubscribe = false;
        inUnsubscribe= false;
        subscribed = false;
	}
	
	public boolean isSubscribed() {
		return subscribed;
	}
	
	/**
	 * Once cleared, doUnsubscribe sends no UNSUBSCRIBE request and only cleans up the local
	 * tables, and processRequest accepts events without checking or delivering them.
	 */
	public void disableNet() {
		enableNet = false;
	}

	public static final int MAX_SUBSCRIPTION_TIME_DEF_VAL = 1800; // in sec.
    
    public static final int SUBMAN_OK = 0;
    public static final int SUBMAN_RESUBSCRIBE = 1;
    public static final int SUBMAN_ERROR = 2;
    
    private static final int TIMER_EVENT_TYPE = 1;
    /**
     * The value at which the event sequence counter wraps back to 1 in processRequest.
     */
    private static final long MAX_EVENT_NUMBER = 0xffFFffFFl;

    private UPnPServiceImpl source ;
    private String host;
    private final int port;
    private String path;
    private long seq = 0l;
    private String sid = null;

    private boolean doSubs = true;
    private boolean running = true; // is working atm

    private boolean terminated = false;
    private boolean inSubscribe = false;
    private boolean inUnsubscribe = false;
    private boolean subscribed = false;
    private boolean reSubscribe = false;
    private boolean enableNet = true;

    /**
     * Determines if the sub manager should be destroyed after the next unsubscribe operation.
     */
    private boolean autoDestruct = false;

    /**
     * Static, so every instance asks for the same TIMEOUT in its SUBSCRIBE and renewal headers.
     */
    public static long maxSubscriptionTime = MAX_SUBSCRIPTION_TIME_DEF_VAL;
    
    /**
     * Incremented and decremented by doSubscribe and counts subscription loops across all
     * instances.
     */
    static volatile int subsInProgress = 0;

    /**
     * The absolute expiry of the current subscription in epoch milliseconds, set by expiryTime
     * from the server's TIMEOUT reply.
     */
    private volatile long timeout = 0;

    private final UPnPExecutionContext upnpExecContext;

    /**
     * Splits the event URL once, so later requests reuse host, port and path; a malformed URL is
     * rethrown as an IOException that keeps the original as its cause.
     */
    public SubMan(UPnPServiceImpl src, UPnPExecutionContext upnpExecContext) throws IOException {
        source = src;
        this.upnpExecContext = upnpExecContext;

        try {
            URL tmp = new URL(source.getEventUrl());
            host = tmp.getHost();
            // A URL without an explicit port reports -1, so HTTP's default port 80 is used
            // instead.
            port = tmp.getPort() == -1 ? 80 : tmp.getPort();
            // getFile keeps any query string, so the request line carries the full path and query.
            path = tmp.getFile();
        } catch (MalformedURLException mue) {
            if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
                Logger.trace(0, "SubMan.java", 129, "SubMan", "SubMan", "", mue);
            IOException ioe = new IOException("Ivalid Subscribtion URL: "
                                              + mue.getMessage());
            ioe.initCause(mue);
            throw ioe;
        }
    }


    /**
     * Renewal request: it carries the current SID instead of a CALLBACK. parseResp strips "uuid:"
     * from the SID, so the prefix is added back here.
     */
    private byte[] getRHeader() { //RESUBSRIBE HEADER
        return  ("SUBSCRIBE " + path + " HTTP/1.1" +
                 "\r\n" +
                 "HOST: " + host + ":" + port +
                 "\r\n" +
                 "SID: uuid:" + sid +
                 "\r\n" +
                 "CONNECTION: close" +
                 "\r\n" +
                 "TIMEOUT: Second-" + maxSubscriptionTime +
                 "\r\n" + "\r\n"
                ).getBytes();
    }

    /**
     * Builds the UNSUBSCRIBE request for the current SID; run() captures the SID before
     * doUnsubscribe clears it.
     */
    private byte[] getNHreader() { // NON SUBSCRIBE HEADER
        return (
                   "UNSUBSCRIBE " + path + " HTTP/1.1" +
                   "\r\n" +
                   "HOST: " + host + ":" + port +
                   "\r\n" +
                   "CONNECTION: close" +
                   "\r\n" +
                   "SID: uuid:" + sid +
                   "\r\n" + "\r\n"
               ).getBytes();

    }

    /**
     * Initial SUBSCRIBE request, used only while sid is null. The callback URL is built for the
     * interface the device is reached through, so notifications come back on that interface.
     */
    private byte[] getSHreader(InetAddress iface) { // SUBSCRIBE HEADER
        return ("SUBSCRIBE " + path + " HTTP/1.1" +
                "\r\n" +
                "HOST: " + host + ":" + port +
                "\r\n" +
                "CALLBACK: <" + Statics.getEventSinck(iface) +
                ">" +
                "\r\n" +
                "NT: upnp:event" +
                "\r\n" +
                "CONNECTION: close" +
                "\r\n" +
                "TIMEOUT: Second-" + maxSubscriptionTime +
                "\r\n" + "\r\n"
               ).getBytes();
    }

    private void updateTimer() {
        if (!isSubscribed()) {//not subscribed - stop the resubscription timer
            upnpExecContext.removeTimerListener(this, TIMER_EVENT_TYPE);
        } else {
            // resubscribe 8 seconds before the subscription expires, or right away if that time has passed
            long notifyAfter = timeout - 8000L - System.currentTimeMillis();
            // For example, a Second-1800 reply gives a timeout of now plus 1,800,000 ms and a
            // notifyAfter of 1,792,000 ms. A reply of 5 seconds gives a negative value, so the
            // renewal starts at once.
            if (notifyAfter > 0) {
                if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
                    Logger.trace(0, "SubMan.java", 201, "SubMan", "updateTimer", "Add timer listener for notification after: " + notifyAfter);

                upnpExecContext.addTimerListener(this, TIMER_EVENT_TYPE, notifyAfter);
            } else {
                if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
                    Logger.trace(0, "SubMan.java", 204, "SubMan", "updateTimer", "Remove the timer listener, if set.");

                upnpExecContext.removeTimerListener(this, TIMER_EVENT_TYPE);
                timer(TIMER_EVENT_TYPE);
            }
        }
    }

    /**
     * Marks the next run as a renewal and clears terminated so the doSubscribe loop is entered.
     */
    public void timer(int event) {
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
            Logger.trace(0, "SubMan.java", 211, "SubMan", "timer", "Received timer notification!");

        reSubscribe = true;
        terminated = false;
        subscribe();
    }

    public void subscribe() {
        synchronized(sunc) {
            // The inSubscribe guard keeps a second subscribe task from being queued while one is
            // pending; doSubscribe and run() clear it when done.
            if (!inSubscribe) {
                inSubscribe = true;
                doSubs = true;
                running = true; //set here!!!
                Shared.tp.execute(this, SUBSCRIBING_NAME_PREFIX + source.getParentDevice().getUDN() + "->" + source.getId());
            }
        }
    }

    /**
     * The timer is removed first, so no renewal can start after an unsubscribe has been requested.
     */
    public void unsubscribe(boolean selfDestruct) {
        synchronized(sunc) {
            upnpExecContext.removeTimerListener(this, TIMER_EVENT_TYPE);

            if (!inUnsubscribe && subscribed) {
                // running or terminated means a subscribe task is queued or still being cancelled.
                // The task is then cancelled instead: the queued run skips the SUBSCRIBE loop,
                // leaves subscribed false and removes the timer, and no UNSUBSCRIBE is sent.
                if (running || terminated) {
                    // mark as terminated in order to ensure that we will exit after resubscription is completed
                    terminated = true;
                    running = false;
                } else {
                    // doSubs false sends the next run() down the doUnsubscribe path.
                    doSubs = false;
                    inUnsubscribe = true;
                    running = true; //set here!!!
                    autoDestruct = selfDestruct;
                    Shared.tp.execute(this, UNSUBSCRIBING_NAME_PREFIX + sid);
                }
            }
        }
    }

    /**
     * Blocks until run() clears running and calls notifyAll, or until Shared.stopTimeout has
     * passed. The remaining time is recomputed after each wakeup, so with a 5000 ms limit and a
     * wakeup at 2000 ms, it waits 3000 ms more.
     */
    public void waitFor() {
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
            Logger.trace(0, "SubMan.java", 250, "SubMan", "waitFor", "trying to lock sunc object");

        synchronized(sunc) {
            try {
                long startTime = Time.getTick();
                long elapsedTime = 0;

                while (running && elapsedTime < Shared.stopTimeout) {
                    sunc.wait(Shared.stopTimeout - elapsedTime);
                    elapsedTime = Time.getTick() - startTime;
                }

                if (running) {
                    Logger.trace(2, "SubMan.java", 260, "SubMan", "waitFor", "Still running after " + Shared.stopTimeout + " ms stopping timeout.", null);
                }
            } catch (InterruptedException e) {}
        }
    }

    void subscribeAgain() throws IOException {
        source.updateSubMan();
    }

    /**
     * The lock held by subscribe, unsubscribe, waitFor and the whole of run(), so at most one
     * run() of this object executes at a time.
     */
    private final Object sunc = new Object();

    /**
     * Subscribes or resubscribes for events, retrying after IO errors.
     */
    private void doSubscribe() {
    	Object sync = new Object();
        int subscribtionFailCount = 0;
        Object[] resp = new Object[2];

        // subscribed is cleared before the loop, so during a renewal isSubscribed reports false
        // until the reply is accepted.
        subsInProgress++;
        //SUBSCRIBE:
        subscribed = false;
        // The loop runs until a request succeeds (terminated is set), a non-IO error occurs, or
        // the retry limit is exceeded.
        while (!terminated && (!subscribed || reSubscribe)) {
            Socket sock = null;
            HttpSession hr = null;
            try {
                sock = Shared.nip.createSocket(InetAddress.getByName(host),
                                               source.getParentDevice().getNetworkInterface(),
                                               port, 0); //may throw IO Exception

                // A null sid means no subscription is registered, so a new SUBSCRIBE is sent;
                // otherwise the existing SID is renewed.
                if (sid == null) { //IF NOT RESUBSCRIBTION
                    if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
                        Logger.trace(0, "SubMan.java", 289, "SubMan", "doSubscribe", "Subscribing for events from "
                                     + source.getParentDevice().getUDN() + "->" + source.getId(), null);

                    hr = HttpClient.parse(sock, getSHreader(source.getParentDevice().getNetworkInterface()), null);

                    // The parse and table update happen under the table lock, so other users of
                    // the tables never see this SID half-registered.
                    synchronized(Statics.sidSubMan) {
                        if (parseResp(hr, resp) != 0) {
                            throw new IOException();
                        }
                        if (resp[0] != null && resp[0].toString().length() > 0) {
                            Object tmp = Statics.sidSubMan.get(resp[0]);
                            if (tmp != null) {
                                Statics.sidSubMan.remove(sid);
                                Statics.servSubMan.remove(source);
                            }
                            // A new subscription resets the expected event sequence to 0.
                            sid = (String) resp[0];
                            seq = 0l;
                            timeout = expiryTime((String) resp[1]);
                            Statics.sidSubMan.put(sid, this);
                            Statics.servSubMan.put(source, this);
                            subscribed = true;
                            // terminated doubles as the success signal that ends the loop.
                            terminated = true;
                            // The session is closed and nulled here, so closeSession in the
                            // finally block has nothing left to close.
                            hr.close();
                            hr = null;
                        }
                    }
                } else { // IF RESUBSCRIBE
                    if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
                        Logger.trace(0, "SubMan.java", 315, "SubMan", "doSubscribe", "Resubscribing for events from "
                                     + source.getUDN() + "->" + source.getId(), null);

                    hr = HttpClient.parse(sock, getRHeader(), null); //RESUBSCRIBE
                    synchronized(Statics.sidSubMan) {
                        // A refused renewal drops the SID from both tables and clears it, so the
                        // next pass through the loop sends a fresh SUBSCRIBE instead of another
                        // renewal.
                        if (parseResp(hr, resp) != 0) {
                            Statics.sidSubMan.remove(sid);
                            Statics.servSubMan.remove(source);
                            sid = null;
                            throw new IOException("The server refused the request with: " + hr.getCommandString());
                        }
                        // A renewal keeps the SID and the sequence counter and only moves the
                        // expiry time.
                        timeout = expiryTime((String) resp[1]);
                        subscribed = true;
                        terminated = true;
                        reSubscribe = false;
                    }
                }
            } catch (IOException ioe) {
                if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
                    Logger.trace(0, "SubMan.java", 332, "SubMan", "doSubscribe",
                                 "An IO error while subscribing for events.", ioe);
                
                // Only IO failures count toward the retry limit; any other error ends the loop at
                // once.
                subscribtionFailCount++;
            } catch (Throwable t) {
                if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
                    Logger.trace(0, "SubMan.java", 335, "SubMan", "doSubscribe",
                                 "An error while subscribing for events.", t);
                
                break;
            } finally {
               closeSession(sock, hr);
            }

            // After success the loop condition is false, so continue skips the retry wait and
            // exits.
            if (terminated) {
                continue;
            }

            // With subscribtionMaxRetries at 3, the fourth failed attempt makes the count 4 and
            // ends the loop, so there are at most four attempts with three waits between them.
            if (subscribtionFailCount > Shared.subscribtionMaxRetries) {
                break;
            }

            try {
                synchronized(sync) {
                    if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
                        Logger.trace(0, "SubMan.java",346, "SubMan", "doSubscribe",
                                     "Re/subscribing for events from " + source.getUDN() + "->" + source.getId() +
                                     "\r\n Failed!\t\nwill wait for 2 minutes and retry " + (Shared.subscribtionMaxRetries - subscribtionFailCount) +
                                     " more times", null);

                    // sync is a local object that nothing else can notify, so this is a fixed
                    // two-minute pause unless the thread is interrupted.
                    sync.wait(120000L); //WAITING FOR 2 min and try to subscribe again
                }
            } catch (Exception e) {}
        }

        subsInProgress--;
        // The guard is cleared here so that the timer callback triggered from updateTimer can
        // queue a new task.
        inSubscribe = false;
    }
    // The seconds are capped at Integer.MAX_VALUE (about 68 years), so an unlimited subscription
    // overflows neither here nor in the timer, which counts the delay in nanoseconds.
    private static long expiryTime(String secs) {
        return System.currentTimeMillis()
               + Math.min(Shared.parseLong(secs, MAX_SUBSCRIPTION_TIME_DEF_VAL), Integer.MAX_VALUE) * 1000L;
    }

    /**
     * Only the session is closed when one exists; the socket is closed directly only when no
     * session was ever created for it.
     */
    private void closeSession(Socket sock, HttpSession hr){
        try {
            if (hr != null) {
                 hr.close();
            }
            else if (sock != null) {
                sock.close();
            }
        } catch (Exception e) {
            Logger.trace(1, "SubMan.java",368, "SubMan", "closeSession",
                         "An error while closing the HTTP session.", e);
        }
    }

    /**
     * This method runs sub, unsub and resub.
     */
    public void run() {
        synchronized(sunc) {
            try {
                // doSubs is chosen by subscribe() or unsubscribe() before the task is queued.
                if (doSubs) {
                    if (Logger.measurements) {
                        long startTime = Time.getTick();
                        doSubscribe();
                        long elapsedTime = Time.getTick() - startTime;

                        Logger.measure(getMeasurementMessage(null), elapsedTime);
                    } else {
                        doSubscribe();
                    }

                    // Called after doSubscribe, so the timer is scheduled only if the subscription
                    // succeeded and is removed if it failed.
                    updateTimer();
                } else {
                    if (Logger.measurements) {
                        long startTime = Time.getTick();
                        // Captured before doUnsubscribe sets sid to null, so the measurement
                        // message can still name the SID.
                        String cachedSID = sid;
                        doUnsubscribe();
                        long elapsedTime = Time.getTick() - startTime;

                        Logger.measure(getMeasurementMessage(cachedSID), elapsedTime);
                    } else {
                        doUnsubscribe();
                    }
                }
            } finally {
                // cleanup flags to ensure that this is no subscribe won't remain forever
                running = false;
                // These flags are reset even if a step above throws, so later subscribe or
                // unsubscribe calls are not blocked forever and waitFor wakes up.
                terminated = false;
                inUnsubscribe= false;
                inSubscribe = false;

                sunc.notifyAll();
            }

            // autoDestruct is set only by unsubscribe(true), so a plain unsubscribe leaves the
            // object usable.
            if (this.autoDestruct) {
                if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
                    Logger.trace(0, "SubMan.java", 404, "SubMan", "run", "self-destruct for " + this);

                destroy();
            }
        }
    }

    private void doUnsubscribe() {
        // When the network is disabled, no request is sent, but the local tables are still cleaned
        // up below.
        if (enableNet) {
            if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
                Logger.trace(0, "SubMan.java", 412, "SubMan", "doUnsubscribe", "Unsubscribing from \r\n" +
                             "SERVICE: " + source.getUDN() + "->" + source.getId() + "\r\nSID: " + sid, null);

            Socket sock = null;
            HttpSession hr = null;

            try {
                if (Shared.nip != null) {
                    sock = Shared.nip.createSocket(InetAddress.getByName(host),
                                                source.getParentDevice().getNetworkInterface(),
                                                port, 0);
                    hr = HttpClient.parse(sock, getNHreader(), null);
                }
            } catch (Exception e) {
                // A failed UNSUBSCRIBE is only logged; the local state is cleared regardless.
                Logger.trace(2, "SubMan.java", 422, "SubMan", "doUnsubscribe", "An error while unsubscribing to host: " + host + "; SID: " + sid, e);
            } finally {
                closeSession(sock, hr);
            }
        }

        if (Statics.sidSubMan != null) {
            synchronized(Statics.sidSubMan) {
                if (sid != null) {
                    Statics.sidSubMan.remove(sid);
                    Statics.servSubMan.remove(source);
                }
            }
        }

        sid = null;

        inUnsubscribe = false;
        subscribed = false;
    }

    /**
     * Parses the HTTP response of the current subscription attempt.
     *
     * @param  hr   the HTTP response to parse
     * @param  out  where to put the results
     *
     * @return  0 on success, 5 if the reply contains a '5', -1 otherwise
     */
    private int parseResp(HttpSession hr, Object[] out) {
        // -1 is returned for replies that have neither "200" nor any '5' in their status line.
        int result = -1;

        String cmd = hr.getCommandString();
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
            Logger.trace(0, "SubMan.java", 456, "SubMan", "parseResp", "In SubMan->parseResp() command:" + cmd, null);

        // Any status line containing "200" counts as success. A TIMEOUT of "Second-1800" becomes
        // "1800", and an SID of "uuid:abc" becomes "abc".
        if (cmd.indexOf("200") != -1) {
            result = SUBMAN_OK;
            String hsid = (String)hr.getHeaders().get("SID");
            String time = (String)hr.getHeaders().get("TIMEOUT");

            // Long.MAX_VALUE as text is later capped by expiryTime to Integer.MAX_VALUE seconds.
            if (time == null) { // device supports unlimited subscription
                time = String.valueOf(Long.MAX_VALUE);
            } else if (time.startsWith("SECOND-") || time.toUpperCase().startsWith("SECOND-")) {
               // Shave off the Second- part of the timeout
               time = time.substring("SECOND-".length());
            }

            if (hsid.startsWith("uuid:"))
                hsid = hsid.substring("uuid:".length());

            out[0] = hsid;
            out[1] = time;
        } else if (cmd.indexOf('5') > -1) {
            // Do this in all 5... replies.
            out[0] = out[1] = null;
            result = 5;
        }

        return result;
    }

    public int processRequest(Dictionary event, long sq) {
        // When the network is disabled, every event is acknowledged without checking its sequence
        // number or delivering it.
        if (!enableNet)
            return SUBMAN_OK;

        if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
            Logger.trace(0, "SubMan.java", 484, "SubMan", "processRequest", "Event seq:\r\n" +
                         "\tReceived: " + sq + "\tExpected: " + seq, null);

        // Only the expected sequence number is accepted. A mismatch leaves seq unchanged and asks
        // the caller to resubscribe, which restarts the count from 0.
        if (sq == seq) {
            Enumeration keys = event.keys();
            Hashtable result = new Hashtable(event.size());

            Object[] tmp = new Object[1];
            while (keys.hasMoreElements()) {
                String nam = (String) keys.nextElement();

                SSV ssv = source.getSSVByName(nam);
                // A single unknown variable name rejects the whole event: nothing is delivered and
                // seq does not advance.
                if (ssv == null)
                    return SUBMAN_ERROR;

                String val = (String) event.get(nam);
                Shared.determineType(ssv.getUPnPDataType(), val, tmp);
                // Values whose type cannot be determined are skipped, but the event still counts
                // and seq still advances.
                if (tmp[0] != null) {
                    result.put(ssv, tmp[0]);
                } else {
                    Logger.trace(2, "SubMan.java", 500, "SubMan", "processRequest", "Unknown event type: " + ssv.getUPnPDataType() + ". The event value will be skipped!", null);
                }
            }
            seq++;
            // On wrap, the counter goes to 1 rather than 0. For example, seq 4294967294 becomes
            // 4294967295, which is reset to 1.
            if (seq == MAX_EVENT_NUMBER) {
                seq = 1l;
            }

            source.sstUpdate(result);
            return SUBMAN_OK;
        } else {
            return SUBMAN_RESUBSCRIBE;
        }

    }

    private StringBuilder getMeasurementMessage(String sid) {
        StringBuilder measurementMessage = new StringBuilder();

        measurementMessage.append(doSubs ? "Subscription to service: " : "Unsubscription to service: ");
        measurementMessage.append(source.getUDN());
        measurementMessage.append("->");
        measurementMessage.append(source.getId());

        // run() passes null for a subscription, so the current SID is used; for an unsubscription
        // it passes the SID captured before it was cleared.
        if (null == sid) {
            sid = this.sid;
        }

        if (null != sid) {
            measurementMessage.append(" with SID: ");
            measurementMessage.append(sid);
        }
        measurementMessage.append(" on: ");
        measurementMessage.append(source.getEventUrl());

        return measurementMessage;
    }
}
