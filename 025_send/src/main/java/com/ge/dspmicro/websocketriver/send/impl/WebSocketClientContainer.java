package com.ge.dspmicro.websocketriver.send.impl;

import javax.websocket.WebSocketContainer;

import org.eclipse.jetty.websocket.jsr356.ClientContainer;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

/**
 * The websocket client container the websocket rivers open their sessions with: the build's
 * websocket implementation, started while the component is active.
 */
@Component(service = WebSocketContainer.class)
public class WebSocketClientContainer extends ClientContainer {

    @Activate
    public void activate() throws Exception {
        // The container's lifecycle follows the component's: started on activation, stopped on
        // deactivation.
        start();
    }

    @Deactivate
    public void deactivate() throws Exception {
        stop();
    }
}
