/*
 * Stand-in for the framework's extension API (the host framework is Apache Felix; this stand-in works on the
 * standard OSGi API).
 */
package com.zalnoren.mbs.framework;

import org.osgi.framework.ServiceListener;

/**
 * A service listener that asks for the framework's extended service events. On a standard OSGi framework it is
 * registered and called like any {@link ServiceListener}.
 */
public interface ExtServiceListener extends ServiceListener {
}
