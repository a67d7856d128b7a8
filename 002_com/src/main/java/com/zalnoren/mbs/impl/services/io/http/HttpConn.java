/*
 * Common close contract that lets HttpProvider close client and server connections alike.
 */
package com.zalnoren.mbs.impl.services.io.http;

import java.io.IOException;

public interface HttpConn {
    public boolean isClosed();
    public void close(boolean remove) throws IOException;
}
