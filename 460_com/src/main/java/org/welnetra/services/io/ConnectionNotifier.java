package org.welnetra.services.io;

/**
 * The {@code ConnectionNotifier} interface provide a way to register a
 * listener for events for creating and closing connection objects.
 *
 * @see org.welnetra.services.io.ConnectionListener
 */
public interface ConnectionNotifier {

    /**
     * Registers listener object to be notified when a connection object has
     * been created or closed.
     *
     * @param listener The listener.
     */
    void addConnectionListener(ConnectionListener listener);

    /**
     * Removes listener registration.
     *
     * @param listener The listener.
     */
    void removeConnectionListener(ConnectionListener listener);
}
