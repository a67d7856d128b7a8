/*
 * Acts as the WebSocket container's factory for EventsWebSocket endpoints. Each
 * getEndpointInstance call creates a new endpoint bound to the shared subscription manager and
 * records it in a list guarded by that list's own lock. closeWebSocket stops one endpoint and
 * forgets it; close() stops every recorded endpoint.
 */
package com.zalnoren.mbs.impl.websockets.events.endpoint;

import java.util.ArrayList;
import java.util.List;

import javax.websocket.server.ServerEndpointConfig;

public class EventWebSocketsConfigurator extends ServerEndpointConfig.Configurator {

    private final List<EventsWebSocket> webSockets = new ArrayList<>();
    private RemoteEventSubscriptionManager subscriptionManager;

    public EventWebSocketsConfigurator(RemoteEventSubscriptionManager subscriptionManager) {

        this.subscriptionManager = subscriptionManager;
    }

    public void close() {

        for (EventsWebSocket ws : webSockets) {

            ws.stop();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getEndpointInstance(Class<T> endpointClass) throws InstantiationException {

        if (endpointClass != EventsWebSocket.class) {

            // Only EventsWebSocket can be created; any other endpoint class is refused with an
            // IllegalArgumentException.
            throw new IllegalArgumentException("Unknown endpoing class: " + endpointClass);
        }

        EventsWebSocket ws = new EventsWebSocket(subscriptionManager);
        synchronized (webSockets) {

            webSockets.add(ws);
        }

        return endpointClass.cast(ws);
    }

    public void closeWebSocket(EventsWebSocket webSocket) {

        // Stopped before removal, so its subscriptions are destroyed even though it stays in the
        // list until the lock is taken.
        webSocket.stop();
        synchronized (webSockets) {

            webSockets.remove(webSocket);
        }
    }
}
