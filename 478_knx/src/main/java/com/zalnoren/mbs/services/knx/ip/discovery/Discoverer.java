package com.zalnoren.mbs.services.knx.ip.discovery;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.ip.Constants;
import com.zalnoren.mbs.services.knx.ip.InetSocketAddress;
import com.zalnoren.mbs.services.knx.ip.PackageBuilder;
import com.zalnoren.util.time.Time;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Discoverer class is responsible for the discovery and description of KNXnet/IP devices.
 */
public class Discoverer implements Constants {

    /** The logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger("KNX/IP-Discoverer");

    /** The KNXnet/IP multicast target. */
    private static final InetSocketAddress KNX_IP_MULTICAST_TARGET;

    static {
        InetSocketAddress x = null;
        try {
            // This is the standard KNXnet/IP multicast group and port that search requests are
            // sent to.
            x = new InetSocketAddress("224.0.23.12", 3671);
        } catch (UnknownHostException e) {
            LOGGER.error("Cannot create KNX IP Multicast InetSocketAddress 224.0.23.12:3671", e);
            e.printStackTrace();
        }
        // The field stays null if creation failed, and a later search then fails when it sends to
        // this target.
        KNX_IP_MULTICAST_TARGET = x;
    }

    /** The adapter address to use. */
    private InetAddress localAddress;
    /** The buffer the outgoing frames are built into. */
    private final ByteArrayOutputStream baos;
    /** The <code>PackageBuilder</code> instance writing into the <a>baos</a> field. */
    private final PackageBuilder builder;

    /**
     * Creates a new instance.
     * 
     * @param bindAddress the address to bind to (might be <code>null</code>).
     * @throws IOException if cannot resolve the given hostname.
     */
    public Discoverer(final String bindAddress) throws IOException {
        // Init transport
        if (null == bindAddress) {
            // With no bind address given, a non-loopback interface address is tried first, and the
            // local host address is used only if none is found.
            localAddress = getLocalAddress();
            if (null == localAddress) {
                localAddress = InetAddress.getLocalHost();
            }
        } else {
            // A hostname here may need a name lookup, and this can throw UnknownHostException,
            // which is an IOException.
            localAddress = InetAddress.getByName(bindAddress);
        }
        LOGGER.info("[KNX][Discoverer] New discoverer bound to local address {}.", localAddress);

        // Init frame builder
        baos = new ByteArrayOutputStream();
        // The builder writes into the shared buffer, which sendPacket drains and then resets.
        builder = new PackageBuilder(baos);
    }

    /**
     * Gets the address the discoverer has bound to.
     * 
     * @return The local address.
     */
    public InetAddress getAddress() {
        return localAddress;
    }

    /**
     * Searches for non-loopback address.
     * 
     * @return The first site-local address if found, otherwise the first other non-loopback
     *         address, or null if there is none.
     */
    private static InetAddress getLocalAddress() {
        InetAddress result = null;
        // Search for the first non-loopback address
        LOGGER.debug("[KNX][Discoverer] Searching for non-loopback address...");
        try {
            final Enumeration<NetworkInterface> netInterfaces = NetworkInterface
                    .getNetworkInterfaces();
            while (netInterfaces.hasMoreElements()) {
                final NetworkInterface netInterface = netInterfaces.nextElement();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("[KNX][Discoverer] Processing network interface {}...", netInterface);
                }
                for (Enumeration<InetAddress> inetAddresses = netInterface.getInetAddresses();
                        inetAddresses.hasMoreElements();) {
                    final InetAddress inetAddress = inetAddresses.nextElement();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("[KNX][Discoverer] Processing address {} - loopback={}, site-local={}, link-local={}...",
                                inetAddress,
                                inetAddress.isLoopbackAddress(),
                                inetAddress.isSiteLocalAddress(),
                                inetAddress.isLinkLocalAddress());
                    }
                    // Wildcard and loopback addresses are skipped because they cannot be used as a
                    // reachable reply address in the request.
                    if ((!inetAddress.isAnyLocalAddress()) && (!inetAddress.isLoopbackAddress())) {
                        // prefer site-local addresses
                        if (inetAddress.isSiteLocalAddress()) {
                            // The first site-local address ends the search at once, even when
                            // another non-loopback address was seen earlier.
                            return inetAddress;
                        }
                        if (result == null) {
                            // Only the first other non-loopback address is kept, as a fallback.
                            result = inetAddress;
                        }
                    }
                }
            }
        } catch (final SocketException e) {
            LOGGER.warn("[KNX][Discoverer] Cannot find non-loopback address.", e);
        }
        return result;
    }

    /**
     * Initiates a search request and reads all available search responses.
     * 
     * @param timeout the timeout for originating a search request and receiving responses.
     * @return the response array.
     * @throws IOException if an I/O error occurs.
     */
    public SearchResponse[] search(final int timeout) throws IOException {
        // Create the socket (the SO_TIMEOUT option is set later)
        // Note: The socket will be bound to an anonymous port.
        final MulticastSocket socket = new MulticastSocket();
        try {
            socket.setSoTimeout(timeout);

            // Create local address
            InetSocketAddress address = new InetSocketAddress(localAddress, socket.getLocalPort());
            // The builder and its buffer are shared by every call on this instance, so building
            // and sending have to happen as one locked step.
            synchronized (builder) {
                // Send search request
                builder.searchReq(1, address);
                sendPacket(socket, KNX_IP_MULTICAST_TARGET);
            }

            // Loop, receive responses until the timeout expires.
            List<SearchResponse> result = null;
            long end = Time.getTick() + timeout;
            // The loop runs until the deadline, so a search always lasts about the full timeout,
            // even after responses have arrived.
            while (end > Time.getTick()) {
                try {
                    // Each receive blocks for up to the socket timeout; a timeout is swallowed
                    // below and the deadline is checked again.
                    DatagramPacket packet = rcvPacket(socket);
                    if (null == result) {
                        result = new ArrayList<SearchResponse>(2);
                    }
                    // A malformed response throws IllegalFrameException out of the loop and ends
                    // the whole search.
                    result.add(new SearchResponse(packet.getData(), packet.getLength()));
                } catch (final InterruptedIOException ee) {
                    // Method MulticastSocket.setSoTimeout() has been called with a nonzero timeout
                    // value. By default this option is disabled (i.e., its value is 0 which means
                    // that the option will never time out).
                }
            }

            // Create the result
            SearchResponse[] ret = null;
            // Set the received responses
            if (null != result) {
                ret = result.toArray(new SearchResponse[result.size()]);
            }
            // If no response arrived, null is returned, not an empty array.
            return ret;
        } finally {
            socket.close();
        }
    }

    /**
     * Loads the description of the device in the given target address.
     * 
     * @param target <code>InetSocketAddress</code> instance of the target.
     * @param timeout the timeout interval in milliseconds.
     * @return the description response.
     * @throws IOException if an I/O error occurs, including an InterruptedIOException occurring if
     *             the timeout expires.
     */
    public DescriptionResponse describe(final InetSocketAddress target, final int timeout)
            throws IOException {
        // Create socket (the SO_TIMEOUT option is set later)
        // Note: The socket will be bound to an anonymous port.
        final DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(timeout);
            // Get a description request frame
            InetSocketAddress address = new InetSocketAddress(localAddress, socket.getLocalPort());
            synchronized (builder) {
                // Send the description request
                builder.descriptionReq(1, address);
                // The request goes straight to the target device, not to the multicast group.
                sendPacket(socket, target);
            }

            // Receive the description response
            DatagramPacket packet = rcvPacket(socket);
            // Only the first datagram received is parsed; if it is not a description response, an
            // exception is thrown.
            return new DescriptionResponse(packet.getData(), packet.getLength());
        } finally {
            socket.close();
        }
    }

    /**
     * Sends the frame built in the buffer to the specified socket address.
     * 
     * @param s the datagram socket to send through.
     * @param target the target address.
     * @throws IOException if an I/O error occurs.
     */
    private void sendPacket(final DatagramSocket s, final InetSocketAddress target)
            throws IOException {
        // Get the data from the ByteArrayOutputStream
        final byte[] data = baos.toByteArray();
        // The reset clears the buffer for the next frame, so frames built later do not carry stale
        // bytes.
        baos.reset();

        // Create and send the datagram
        final DatagramPacket packet = new DatagramPacket(data, data.length, target.getAddress(),
                target.getPort());
        s.send(packet);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[KNX][Discoverer] TX: {}", KnxUtil.toHex(data));
        }
    }

    /**
     * Receives a datagram from the provided datagram socket.
     * 
     * @param s the datagram socket to receive from.
     * @return the datagram.
     * @throws IOException if an I/O error occurs, including an InterruptedIOException occurring if
     *             the timeout expires.
     */
    private DatagramPacket rcvPacket(final DatagramSocket s) throws IOException {
        // Receive a packet
        final DatagramPacket packet = new DatagramPacket(new byte[128], 128);
        s.receive(packet);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[KNX][Discoverer] RX: {}",
                    KnxUtil.toHex(packet.getData(), 0, packet.getLength()));
        }
        return packet;
    }
}
