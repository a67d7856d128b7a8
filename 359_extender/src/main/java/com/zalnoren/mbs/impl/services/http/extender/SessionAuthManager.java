/*
 * Records a user Authorization in the HTTP session and the current request under the OSGi
 * remote-user and authorization attribute names, and remembers each such session in a weakly keyed
 * set. invalidateSessions later ends every remembered session and empties the set, with all set
 * access locked on the set itself.
 */
package com.zalnoren.mbs.impl.services.http.extender;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.osgi.service.useradmin.Authorization;

/**
 * Helper class that stores authorizations in <code>HttpSession</code>s
 * and keeps track of these sessions so they can be invalidated. */
public class SessionAuthManager {
    /** Weakly referenced, so the sessions can be garbage collected. */
    private Set<HttpSession> sessions = Collections.newSetFromMap(new WeakHashMap<HttpSession, Boolean>());

    /**
     * Does nothing when auth is null; otherwise getSession() creates a session if none exists.
     */
    public void setAuthorization(HttpServletRequest request, Authorization auth) {
        if (null != auth) {
            String user = auth.getName();
            HttpSession session = request.getSession();
            session.setAttribute("org.osgi.service.http.authentication.remote.user", user);
            session.setAttribute("org.osgi.service.useradmin.authorization", auth);
            request.setAttribute("org.osgi.service.http.authentication.remote.user", user);
            request.setAttribute("org.osgi.service.useradmin.authorization", auth);
            // Registers the session so a later invalidateSessions call can end it.
            addSession(session);
        }
    }

    public void addSession(HttpSession session) {
        synchronized (sessions) {
            sessions.add(session);
        }
    }

    public void removeSession(HttpSession session) {
        synchronized (sessions) {
            sessions.remove(session);
        }
    }

    public void invalidateSessions() {
        HttpSession[] s = null;
        synchronized (sessions) {
            // Copies and clears under the lock, so invalidate calls run without holding it.
            s = sessions.toArray(new HttpSession[sessions.size()]);
            sessions.clear();
        }
        for (HttpSession session : s) {
            try {
                // An IllegalStateException means the session is already invalid and is ignored;
                // other failures are only debug-logged.
                session.invalidate();
            } catch (IllegalStateException e) {
            } catch (Throwable e) {
                Util.logDebug("Error while invalidating session!", e);
            }
        }
    }
}
