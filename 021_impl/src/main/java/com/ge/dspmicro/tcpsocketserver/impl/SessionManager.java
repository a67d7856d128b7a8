/*
 * Keeps the open client connections of one TCP socket server and services them without blocking.
 * New connections join through createManagedSession. iterateAll is called repeatedly; on each pass
 * it reads from every session, passes complete messages to their handlers, writes the replies and
 * drops sessions that ended or went idle. In RAW mode each read goes to one handler as it arrived;
 * in PROTOBUF mode the bytes are split into framed messages routed by service ID. All access to
 * the session list is synchronized on the manager.
 */
package com.ge.dspmicro.tcpsocketserver.impl;

import com.ge.dspmicro.tcpsocketserver.api.ITCPSocketHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client sessions of one TCP socket server, serviced from the server's thread: each pass
 * reads what the clients sent, hands every complete message to its handler and writes the
 * replies back; sessions closed by their client or idle past the server's timeout are closed.
 * A pass that found nothing to read sleeps for the configured idle time.
 */
class SessionManager {

    private static final Logger _logger = LoggerFactory.getLogger(SessionManager.class);

    private final SocketServerConfig config;
    /**
     * Guarded by this; iterateAll removes entries through its iterator.
     */
    private final List<Session> sessions = new ArrayList<Session>();

    SessionManager(SocketServerConfig config) {
        this.config = config;
    }

    /** Takes a new client connection, or closes it when the server has its maximum of sessions. */
    synchronized void createManagedSession(TCPSocketServerImpl server, SocketChannel channel) {
        // The check and the add happen under the same lock, so the count never passes the maximum.
        // For example, with a maximum of 10 the eleventh client is closed at once.
        if (sessions.size() >= config.getMaxSessions()) {
            _logger.warn(TCPSocketServerResources.getInstance().getString("SessionManager.max.sessions", server.getServerPort(),
                    sessions.size()));
            close(channel);
            return;
        }
        try {
            // Non-blocking, so a read or write in iterateAll returns at once instead of holding up
            // every other session.
            channel.configureBlocking(false);
            sessions.add(new Session(server, channel));
        } catch (IOException e) {
            _logger.error(TCPSocketServerResources.getInstance().getString("TCPSocketServerImpl.incoming.error"), server.getServerPort(), e);
            close(channel);
        }
    }

    /** Services every session once; sleeps for the idle time when none had anything to read. */
    void iterateAll() {
        // Set when any session read at least one byte; only then is the sleep skipped.
        boolean busy = false;
        synchronized (this) {
            Iterator<Session> it = sessions.iterator();
            while (it.hasNext()) {
                Session session = it.next();
                boolean open;
                try {
                    int read = session.service();
                    busy |= read > 0;
                    // A session ends at end of stream (-1) or when its last read is older than the
                    // idle timeout. For example, with 30000 ms a client silent for 30001 ms is
                    // closed.
                    open = read >= 0 && System.currentTimeMillis() - session.lastUsed <= session.server.getIdleTimeoutMs();
                } catch (IOException e) {
                    // An I/O error ends only this session; the loop goes on with the rest.
                    _logger.debug("[SOCKET_SERVER]: session closed", e);
                    open = false;
                }
                if (!open) {
                    close(session.channel);
                    // Removing through the iterator drops the entry without a
                    // ConcurrentModificationException.
                    it.remove();
                }
            }
        }
        // The sleep runs outside the lock, so sessions can be added while the thread waits.
        if (!busy) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.getIdleSleepMs());
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the server's loop can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Closes every session. */
    synchronized void closeAllSessions() {
        for (Session session : sessions) {
            close(session.channel);
        }
        sessions.clear();
    }

    /** Lets go of the sessions; the manager is not used afterwards. */
    synchronized void close() {
        // Unlike closeAllSessions, this only forgets the sessions and does not close their
        // channels.
        sessions.clear();
    }

    private static void close(SocketChannel channel) {
        try {
            // Errors on close are ignored, so one failing channel does not stop the others from
            // closing.
            channel.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    /** One client connection and the bytes read from it that do not make a message yet. */
    private class Session {

        final TCPSocketServerImpl server;
        final SocketChannel channel;
        /**
         * Sized for one largest message plus its 8-byte header, so a complete framed message
         * always fits.
         */
        final ByteBuffer in;
        /**
         * Set at creation and renewed by each read that gets bytes; writes do not renew it.
         */
        long lastUsed = System.currentTimeMillis();
        /** Reply bytes the client has not taken yet, or null. */
        ByteBuffer pending;

        Session(TCPSocketServerImpl server, SocketChannel channel) {
            this.server = server;
            this.channel = channel;
            in = ByteBuffer.allocate(config.getMaxMsgBytes() + 8);
        }

        /** @return the bytes read, or -1 when the session must end */
        int service() throws IOException {
            // Leftover reply bytes go first. While any remain nothing is read, so a client that
            // does not take its replies gets no further requests handled.
            if (pending != null) {
                channel.write(pending);
                if (pending.hasRemaining()) {
                    return 0;
                }
                pending = null;
            }
            int read = channel.read(in);
            // 0 means nothing arrived and -1 means end of stream; both go back to iterateAll
            // unchanged.
            if (read <= 0) {
                return read;
            }
            lastUsed = System.currentTimeMillis();
            // Switches the buffer from filling to draining; clear or compact below switches it
            // back.
            in.flip();
            if (config.getMode() == SocketServerConfig.Mode.RAW) {
                // RAW mode has no framing: whatever one read brought, whether part of a message or
                // several, goes to the raw handler as a single array.
                byte[] data = new byte[in.remaining()];
                in.get(data);
                in.clear();
                ITCPSocketHandler handler = server.getRawSocketService();
                if (handler != null) {
                    send(handler.processMessage(data), -1);
                }
                return read;
            }
            // PROTOBUF: 4-byte length, 4-byte service ID, then the message.
            while (in.remaining() >= 8) {
                // The absolute getInt calls read the header without moving the position, so an
                // incomplete message stays whole for the next read.
                int length = in.getInt(in.position());
                int serviceID = in.getInt(in.position() + 4);
                // A negative or too-long length cannot be framed, so the session is ended.
                if (length < 0 || length > config.getMaxMsgBytes()) {
                    _logger.warn(TCPSocketServerResources.getInstance().getString("SessionManager.message.too.long", length,
                            config.getMaxMsgBytes()));
                    return -1;
                }
                // For example, the header says 100 bytes but only 60 follow it: 68 remaining is
                // less than 108, so the loop stops and waits for more.
                if (in.remaining() < 8 + length) {
                    break;
                }
                // The header is skipped only once the whole message is known to be here.
                in.position(in.position() + 8);
                byte[] message = new byte[length];
                in.get(message);
                ITCPSocketHandler handler = server.getServiceByID(serviceID);
                // A message for an unknown service is dropped after its bytes are consumed, and
                // the session stays open.
                if (handler == null) {
                    _logger.warn(TCPSocketServerResources.getInstance().getString("SessionManager.unknown.service", serviceID));
                } else {
                    send(handler.processMessage(message), serviceID);
                }
            }
            // Moves the unread part of a message to the front and readies the buffer for the next
            // read.
            in.compact();
            return read;
        }

        /** Writes a reply, framed with the service ID unless it is -1 (RAW mode). */
        private void send(byte[] reply, int serviceID) throws IOException {
            if (reply == null) {
                return;
            }
            // Room for the 8-byte header is allocated even in RAW mode, where it stays unused.
            ByteBuffer out = ByteBuffer.allocate(reply.length + 8);
            if (serviceID != -1) {
                // The reply header has the same layout as a request: reply length, then service
                // ID.
                out.putInt(reply.length).putInt(serviceID);
            }
            out.put(reply).flip();
            // Unsent earlier bytes go ahead of the new reply, so replies reach the client in
            // order.
            if (pending != null) {
                ByteBuffer all = ByteBuffer.allocate(pending.remaining() + out.remaining());
                all.put(pending).put(out).flip();
                out = all;
            }
            channel.write(out);
            // Whatever the non-blocking write could not send is kept for the next service call.
            pending = out.hasRemaining() ? out : null;
        }
    }
}
