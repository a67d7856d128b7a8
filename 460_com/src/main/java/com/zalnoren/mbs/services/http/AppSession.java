package com.zalnoren.mbs.services.http;

import javax.servlet.http.HttpSession;

/**
 * The <code>AppSession</code> interface provides servlet container specific session information.
 * http sessions created with this interface can have to two types - real and virtual. The real
 * session is a typical HTTP session which is associated with an application context and have a
 * session time out. The runtime container uses non-reliable storage for the real http sessions,
 * therefore a server restart invalidates all of them. On the other hand, the virtual session is
 * not associated with an application context and does not have a time out. It can be Serializable
 * and activated across server restarts.
 */
public interface AppSession extends HttpSession {

    /**
     * Informs the application this session has been accessed some way. This provides bundle
     * developers with a way of handling the fact that when a real session is created, {@link
     * HttpSession#isNew()} or {@link HttpSession#getId()} returns the temporary, virtual
     * (disassociated from any application context) id, but once a web application accesses the
     * session, the id is actually scoped to the application context and must be changed.
     * <p>
     * This mechanism is used by applications to determine exactly when the web app application has
     * accessed a session.
     * </p>
     *
     * @param applicationName an app/bundle id, as passed to {@link
     * HttpService#createDefaultHttpContext(String)}
     *
     * @throws IllegalArgumentException if parameter applicationName is null
     * @throws IllegalStateException    for sessions created with
     *                                  {@link com.zalnoren.mbs.services.http.HttpHelper#createSession(String)}
     */
    void accessed(String applicationName);
}
