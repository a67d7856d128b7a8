package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.services.onvif.OnvifException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runnable implementation for send Discovery probes to ONVIF devices.
 */
public class DiscoveryBroadcastThread implements Runnable {
    /**
     * Error message when the multicast address cannot be resolved.
     */
    private static final String UNKNOWN_HOST = "Cannot initialize multicast address for ONVIF Discovery";

    /**
     * Random generator for the probe message IDs.
     */
    private static final SecureRandom RND = new SecureRandom();

    /**
     * WS Discovery multicast address.
     */
    private static final String WS_DISCOVERY_ADDRESS = "239.255.255.250";

    /**
     * Waiting timeout in ms.
     */
    private static final int WAITING_TIMEOUT = 30000;

    /**
     * Datagram socket.
     */
    private DatagramSocket socket;

    /**
     * Multicast address.
     */
    private InetAddress multicastAddress;

    /**
     * Multicast port.
     */
    private int multicastPort;

    /**
     * Datagram responses handler thread.
     */
    private DiscoveryHandlerThread handler;

    /**
     * Onvif Discovery Service implementation.
     */
    private OnvifDiscoveryServiceImpl onvifDiscoveryImpl;

    /**
     * True is Thread is running.
     */
    private boolean running;

    /**
     * Configuration.
     */
    private Configuration configuration;

    /** Trhead lock for handlers start */ 
    private boolean handlerStarted;
    /**
     * Guards handlerStarted for the wait in run(); setHandlerStarted signals handlerCondition
     * under this lock so the broadcast thread wakes once the receiver is ready.
     */
    private Lock handlerLock = new ReentrantLock();
    private Condition handlerCondition = handlerLock.newCondition();
    
    /**
     * Creates an instance of <code>DiscoveryBroadcastThread</code>.
     * 
     * @param onvifDiscoveryImpl the Onvif Discovery Service implementation.
     * @param configuration the Onvif Discovery Service configuration.
     * @throws OnvifException
     */
    public DiscoveryBroadcastThread(final OnvifDiscoveryServiceImpl onvifDiscoveryImpl,
        final Configuration configuration) throws OnvifException {
        this.configuration = configuration;
        multicastPort = configuration.getDiscoveryMulticastPort();
        try {
            // Resolved once here so a bad literal fails construction with OnvifException instead
            // of failing later in run().
            multicastAddress = getInetMulticastAddress();                              // ex: /239.255.255.250

        } catch (final UnknownHostException e) {
            // The UnknownHostException cause is dropped; only the fixed message reaches the
            // caller.
            throw new OnvifException(UNKNOWN_HOST, null);
        }

        this.onvifDiscoveryImpl = onvifDiscoveryImpl;
    }

    @Override
    public void run() {
        try {
            // Set before any I/O so the catch below can tell a real failure from a close triggered
            // by stopBroadcasting().
            running = true;
            final String discoveryLocalAddress = configuration.getDiscoveryLocalAddress();

            Log.info("ONVIF Discovery using network IP: " + discoveryLocalAddress);
            Log.info("ONVIF Discovery using multicast Port: " + multicastPort);

            // The same socket both sends probes and receives replies, so it is bound to the
            // configured local address and the discovery port; devices answer to this source port.
            socket = new DatagramSocket(multicastPort, InetAddress.getByName(discoveryLocalAddress));
            if (!socket.isBound()) {
                throw new IOException("Cannot bind DatagramSocket to " + multicastPort + ", "
                    + InetAddress.getByName(configuration.getDiscoveryLocalAddress()));
            }

            Log.debug("Start Datagram socket " + socket.getLocalSocketAddress());
            Log.debug("Start Datagram socket " + socket.getLocalSocketAddress());

            // The receiver must be started before any probe goes out, otherwise early replies
            // could arrive before anyone calls receive().
            runHandlerThread();

            handlerLock.lock();
            try {
                // Loops against spurious wakeups; each await is capped at one minute but the loop
                // repeats until the flag is set.
                while(!isHandlerStarted()) {
                   handlerCondition.await(1, TimeUnit.MINUTES);
                }
            } catch (InterruptedException e) {
            } finally {
                handlerLock.unlock();
            }

            // Reached with false only after an interrupt, which turns into an IOException and
            // stops discovery.
            if(!isHandlerStarted()) {
                throw new IOException("Cannot start Onvif discovery UDP Handler thread.");
            }

            // One random prefix per run; the two probes differ only in the last digit, e.g. prefix
            // + "1" and prefix + "2".
            final String uuidPrefix = generateUUIDPrefix();
            String uuid = "";
            final String[] probeTypes = {"dp0:NetworkVideoTransmitter", "dp0:Device"};
            final String[] wsdls = {"http://www.pellatec.org/ver10/network/wsdl", "http://www.pellatec.org/ver10/device/wsdl"};

            uuid = uuidPrefix + "1";
            sendProbe(uuid, probeTypes[0], wsdls[0]);
            Log.debug("Probe dp0:NetworkVideoTransmitter sent! = " + uuid);

            uuid = uuidPrefix + "2";
            sendProbe(uuid, probeTypes[1], wsdls[1]);
            Log.debug("Probe tds:Device sent! = " + uuid);
        } catch (final IOException e) {
            // After stopBroadcasting() closes the socket, the resulting IOException is expected
            // and is neither logged nor allowed to trigger stopDiscovery again.
            if (running) {
                Log.error("Error sending ONVIF discovery probes!", e);
                onvifDiscoveryImpl.stopDiscovery();
            }
        }
        Log.debug("ONVIF Discovery Broadcast Thread stopped!");
    }

    /**
     * Run discovery UDP Handler thread.
     */
    private void runHandlerThread() {
        handler = new DiscoveryHandlerThread(socket, WAITING_TIMEOUT, onvifDiscoveryImpl, this);
        // The handler gets the shared socket and a back reference so it can report readiness
        // through setHandlerStarted.
        Activator.getThreadPoolManager().execute(handler, 5, "ONVIF Discovery Handler Thread.");
    }

    /**
     * Stop broadcasting.
     */
    public void stopBroadcasting() {
        // Cleared first so threads woken by the socket close below treat their IOException as a
        // normal shutdown.
        running = false;

        if (handler != null) {
            // The handler also closes the same socket; closing a DatagramSocket twice has no
            // effect, so both closes are harmless.
            handler.stopHandlerThread();
            handler = null;
        }

        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /**
     * Create an <code>InetAddress</code> using multicast ip WS_DISCOVERY_ADDRESS.
     * 
     * @return the <code>InetAddret</code> object.
     * @throws UnknownHostException if address is not valid.
     */
    private static InetAddress getInetMulticastAddress() throws UnknownHostException {
        return InetAddress.getByName(WS_DISCOVERY_ADDRESS);
    }

    /**
     * Generate Discover probe packet.
     * 
     * @param uuid the UUID prefix.
     * @param type the probe type.
     * @param wsdl the WSDL.
     * @return the probe string.
     */
    private static String generateProbe(final String uuid, final String type, final String wsdl) {
        final StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" "
            + "xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" "
            + "xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\">");
        sb.append(" <s:Header>");
        sb.append("   <a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe"
            + "</a:Action>");
        // The MessageID is the uuid given by the caller, so replies can be matched to the probe
        // that caused them.
        sb.append("   <a:MessageID>").append(uuid).append("</a:MessageID>");
        sb.append
            (
                "   <a:ReplyTo>"
                    + "     <a:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</a:Address>"
                    + "   </a:ReplyTo>"
            )
        ;
        sb.append
            (
                "   <a:To s:mustUnderstand=\"1\">urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To> </s:Header>"
            )
        ;
        sb.append(" <s:Body>");
        sb.append("   <Probe xmlns=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\">");
        sb.append("     <d:Scopes>onvif://www.pellatec.org/</d:Scopes>");
        // The dp0 prefix used in the type, e.g. "dp0:Device", is bound here to the given WSDL
        // namespace, so type and wsdl must be passed as a pair.
        sb.append("     <d:Types xmlns:dp0=\"").append(wsdl).append("\">").append(type).append("</d:Types>");
        sb.append("   </Probe>");
        sb.append(" </s:Body>");
        sb.append("</s:Envelope>");
        return sb.toString();
    }

    /**
     * Send Discovery probe packet.
     * 
     * @param uuid the UUID prefix.
     * @param probeType the probe type.
     * @param wsdl the WSDL.
     * @throws IOException if some error occurred.
     */
    private void sendProbe(final String uuid, final String probeType, final String wsdl) throws IOException {
        final String probeMessage = generateProbe(uuid, probeType, wsdl);
        // Uses the platform default charset although the XML declaration says UTF-8; the content
        // is ASCII only, so the bytes come out the same.
        final byte[] data = probeMessage.getBytes();
        Log.debug("Send probe: " + uuid + " " + probeType + " \r\n" + probeMessage);
        final DatagramPacket dp = new DatagramPacket(data, data.length, multicastAddress, multicastPort);
        socket.send(dp);
    }

    /**
     * Generate UUID prefix.
     * 
     * @return the UUID prefix.
     */
    private static String generateUUIDPrefix() {
        final StringBuilder builder = new StringBuilder();
        builder.append("uuid:aaaaaaaa-");
        // Only six random bytes in total; the rest of the prefix is fixed text, giving e.g.
        // "uuid:aaaaaaaa-3f0a-91c2-07be-00000000000".
        builder.append(generateRandomAsHex(2));
        builder.append("-");
        builder.append(generateRandomAsHex(2));
        builder.append("-");
        builder.append(generateRandomAsHex(2));
        builder.append("-00000000000");
        return builder.toString();
    }

    /**
     * Generate random hex.
     * 
     * @param size the size of the random.
     * @return the random string.
     */
    private static String generateRandomAsHex(final int size) {
        final byte[] b = new byte[size];
        RND.nextBytes(b);

        // convert each byte into hex format and append it to result
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < size; i++) {
            // The mask turns negative bytes into 0..255 and the padding keeps two digits, e.g.
            // byte 0x0A gives "0a" and byte -1 gives "ff".
            String s = Integer.toHexString(b[i] & 0xFF);
            if (s.length() < 2) {
                s = "0" + s;
            }
            sb.append(s);
        }
        return sb.toString();
    }

    boolean isHandlerStarted() {
        return handlerStarted;
    }

    void setHandlerStarted(boolean handlerStarted) {
        // The flag is written outside the lock and has no volatile, so visibility to the waiter
        // relies on the lock acquired right after the write.
        this.handlerStarted = handlerStarted;
        handlerLock.lock();
        try {
            // Only a true value wakes the waiter; setting false signals nothing.
            if(this.handlerStarted) {
                handlerCondition.signalAll();
            }
        } finally {
            handlerLock.unlock();
        }
    }
}
