/*
 * Delivers one UPnP event NOTIFY to a single subscriber over a new socket, and also serves as the
 * factory for its own pool entries. Instances come from getInstance as an ObjectCreator, are
 * filled by setSubs and then run. run writes the HTTP request, reads the reply, and then returns
 * the instance to EventManager.EVENT_SENDERS_POOL. The subscriber's seq and errorsCount are
 * changed in place, and failed deliveries can end the subscription through the static evMan.
 */
package com.zalnoren.mbs.impl.services.upnp.export;

import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPConstants;
import com.zalnoren.util.pool.ObjectCreator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * EventSender class is responsible for sending <i>NOTIFY</i> messages to
 * subscribers.
 */
class EventSender implements Runnable, ObjectCreator {

    /** Store EventSender.java debug index. */
    private static int ___dbgindex = Logger.addDebugProperty(
            "mbs.upnp.debug.export.EventSender");

    /** Event listener subscription for which will send event. */
    private Subscriber sub = null;

    /** NOTIFY xml data. */
    private byte[] xml = null;

    /** Event manager instance. */
    public static EventManager evMan = null;

    /**
     * Return a new instance of the <code>EventSender</code> class.
     *
     * @return a new instance of the <code>EventSender</code> class.
     */
    public Object getInstance() {
        // Each call builds a blank sender. setSubs must fill both fields before run, because run
        // dereferences them without null checks.
        return new EventSender();
    } //getInstance method

    /**
     * Set subscription and NOTIFY XML data that will be send to listener.
     *
     * @param sub subscription that will hold the listener for which we will
     *            send the event,
     * @param xml NOTIFY xml message that will hold changed variable values.
     */
    public void setSubs(Subscriber sub, byte[] xml) {
        // These values last only until the next run finishes, since run clears both fields in its
        // finally block.
        this.sub = sub;
        this.xml = xml;
    } //setSubs method

    /**
     * Send NOTIFY to subscription (<code>sub</code>).
     */
    public void run() {
        Socket sock = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            InetAddress target =
                InetAddress.getByName(sub.host);
            // The socket uses the subscriber's recorded interface and port. A failure here or in
            // name resolution falls to the outer catch and counts as a send error.
            sock = Shared.nip.createSocket(target, sub.iface, sub.port, 0);
            os = sock.getOutputStream();
            // The sequence number is raised before the headers are written, so the SEQ header
            // carries the new value: a subscriber at seq 3 receives SEQ: 4. The increment stays
            // even if a later write fails.
            sub.seq++;
            os.write(("NOTIFY " + sub.callBack + " HTTP/1.1\r\n").getBytes());
            os.write(("HOST: " + sub.hostPort + "\r\n").getBytes());
            os.write("CONTENT-TYPE: text/xml\r\n".getBytes());
            // The length is the byte count of the XML array, which matches the body written after
            // the blank line that ends the headers.
            os.write(
                ("CONTENT-LENGTH: " + xml.length + "\r\n").getBytes());
            os.write(UPnPConstants.BA_HTTP_CONNECTION_CLOSE_RN);
            os.write(("NT: upnp:event\r\n" +
                "NTS: upnp:propchange\r\n" +
                "SID: uuid:" + sub.sid + "\r\n" +
                "SEQ: " + sub.seq + "\r\n\r\n").getBytes());
            os.write(xml);
            try {
                StringBuilder sb = new StringBuilder();
                is = sock.getInputStream();
                // A 500 millisecond read timeout keeps a silent subscriber from holding this
                // thread. The loop below treats a timeout as the end of the reply.
                sock.setSoTimeout(500);
                try {
                    // The reply is gathered one byte at a time, each byte widened to a char, until
                    // end of stream or a timeout.
                    int c = is.read();
                    while (c != -1) {
                        sb.append((char) c);
                        try {
                            c = is.read();
                        } catch (InterruptedIOException iioe) {
                            // read timed out: evaluate what has been received so far
                            break;
                        }
                    }
                    // A reply that lacks the text 200 OK anywhere, including an empty reply, drops
                    // the subscription at once without checking errorsCount. If evMan is unset,
                    // nothing is removed.
                    if (sb.toString().indexOf("200 OK") == -1) {
                        if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                            Logger.trace(0,
                                "EventManager.java", 792, "EventSender",
                                "run",
                                "NOTIFY response:\r\n" + sb, null);
                        }
                        if (evMan != null) {
                            evMan.unsubscribe(null, sub.sid);
                        }
                    }
                } catch (Exception e) {
                    Logger.trace(1,
                            "EventManager.java", 798, "EventSender", "run",
                            "An error while NOTIFY response is read!", e);
                    // The count is kept on the subscriber object, and the subscription is removed
                    // when it goes from 4 to 5.
                    sub.errorsCount ++;
                    if (sub.errorsCount > 4) {
                        if (evMan != null) {
                            evMan.unsubscribe(null, sub.sid);
                        }
                    }
                }
            } catch (IOException ioe) {
                // Reached when the input stream or the timeout cannot be set up. It is counted
                // like a read failure, and the trace is written only when this class's debug
                // property is on.
                sub.errorsCount ++;
                if (sub.errorsCount > 4) {
                    if (evMan != null) {
                        evMan.unsubscribe(null, sub.sid);
                    }
                }
                if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                    Logger.trace(0, "EventManager.java",
                        809, "EventSender",
                        "run",
                        "An error while notify response is read!",
                        ioe);
                }
            }
        } catch (IOException ioe) {
            Logger.trace(1,
                    "EventManager.java", 812, "EventSender",
                    "run",
                    "An error while sending notify message!",
                    ioe);
            // Covers resolving the host, connecting and writing the request, with the same
            // threshold of five errors.
            sub.errorsCount ++;
            if (sub.errorsCount > 4) {
                if (evMan != null) {
                    evMan.unsubscribe(null, sub.sid);
                }
            }
        } finally {
            // Clearing the fields before release keeps the pooled instance from holding the last
            // subscriber or payload.
            sub = null;
            xml = null;
            try {
                // A failure to return the instance to the pool is only logged, so the closes below
                // still run.
                EventManager.EVENT_SENDERS_POOL.releaseObject(this);
            } catch (Throwable tr) {
                Logger.trace(1,
                        "EventManager.java", 823, "EventSender", "run",
                        "An error while releasing EventSender instance " +
                        "to the pool!", tr);
            }
            // Each close has its own try, so one failing close does not skip the others. The null
            // checks cover failures that happen before a resource was opened.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                    Logger.trace(1,
                            "EventManager.java", 829, "EventSender",
                            "run",
                            "An error while closing EventSender input stream!",
                            ioe);
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ioe) {
                    Logger.trace(1,
                            "EventManager.java", 836, "EventSender",
                            "run",
                            "An error while closing EventSender output stream!",
                            ioe);
                }
            }
            if (sock != null) {
                try {
                    sock.close();
                } catch (IOException ioe) {
                    Logger.trace(1,
                            "EventManager.java", 843, "EventSender",
                            "run",
                            "An error while closing EventSender socket!",
                            ioe);
                }
            }
        }
    } //run method
} //EventSender class
