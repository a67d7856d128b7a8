package com.zalnoren.mbs.services.iagent.rpc;

import com.zalnoren.tools.iagent.rpc.RemoteServiceIDProvider;

import java.io.IOException;
import java.util.Dictionary;

import org.osgi.framework.InvalidSyntaxException;

/**
 * Remote service that provides the configuration properties
 * for a given configuration PID.
 */
public interface RemoteConfigAdmin extends RemoteServiceIDProvider {

    /**
     * Returns the properties stored for aConfigPID; the lookup can fail with a filter syntax error
     * or an I/O error.
     */
    Dictionary getConfigurationProperties(String aConfigPID)
    throws InvalidSyntaxException, IOException;
    
}
