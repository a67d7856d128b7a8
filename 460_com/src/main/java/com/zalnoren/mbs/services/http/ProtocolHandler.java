package com.zalnoren.mbs.services.http;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public interface ProtocolHandler {

    /**
     * Property names that are looked up in properties or argument maps.
     */
    public static final String HTTP_UPGRADE_PROTOCOL = "http.upgrade.protocol";
    public static final String CLIENT_ADDRESS = "mbs.http.client.address";

    /**
     * @return true if the protocol will handle the session, false otherwise
     */
    public boolean handleUpgrade(AppSession session, String protocol, Map<String, String> args,
            InputStream in, OutputStream out);

    /**
     * This callback may be used for releasing resources.
     *
     * @param sessionId the ID of the session
     */
    public void close(String sessionId);
}
