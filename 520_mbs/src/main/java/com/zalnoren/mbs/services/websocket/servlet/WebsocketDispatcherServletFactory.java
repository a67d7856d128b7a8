package com.zalnoren.mbs.services.websocket.servlet;

import java.util.Dictionary;

/**
 * Service that makes a {@link WebsocketDispatcherServlet} for each HTTP runtime.
 */
public interface WebsocketDispatcherServletFactory {

    /**
     * @param httpRuntimeServiceProperties the service properties of the HTTP runtime
     * @return the dispatcher servlet for that runtime
     * @throws Exception if the servlet cannot be made
     */
    WebsocketDispatcherServlet createDispatcherServletForHttpRuntime(
            Dictionary<String, Object> httpRuntimeServiceProperties) throws Exception;

    /**
     * Releases a servlet made by {@link #createDispatcherServletForHttpRuntime(Dictionary)}.
     */
    void releaseDispatcherServlet(WebsocketDispatcherServlet servlet);
}
