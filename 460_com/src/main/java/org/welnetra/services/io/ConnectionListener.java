package org.welnetra.services.io;

import java.util.EventListener;

import javax.microedition.io.Connection;

/**
 * The {@code ConnectionListener} interface is used to check any association
 * of created/closed connections with the manager.
 */
public interface ConnectionListener extends EventListener {

    /**
     * Values for the operation argument of notify. Listeners compare against these exact numbers,
     * so the two codes must stay distinct.
     */
    int CONNECTION_CREATED = 0;

    int CONNECTION_CLOSED = 1;

    /**
     * This method is called by notifier when a connection object was created
     * or closed.
     *
     * @param name The connection String.
     * @param operation The operation to be notified:
     *                  CONNECTION_CREATED or CONNECTION_CLOSED:
     * @param connection The Connection object.
     */
    void notify(String name, int operation, Connection connection);

}
