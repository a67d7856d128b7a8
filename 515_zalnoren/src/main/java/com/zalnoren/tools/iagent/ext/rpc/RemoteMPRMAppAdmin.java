package com.zalnoren.tools.iagent.ext.rpc;

import com.zalnoren.tools.iagent.rpc.RemoteServiceIDProvider;

import java.io.InputStream;

/**
 * The remote version of the MPRM Application Management Agent service
 */
public interface RemoteMPRMAppAdmin extends RemoteServiceIDProvider {

    public Object install(InputStream data, Boolean asBuffer);

    /**
     * Same parameters as the overload above in reverse order; the call site's argument order picks
     * which one runs.
     */
    public Object install(Boolean asBuffer, InputStream data);

    public Object uninstall(String appId);

    public Object getInstalledApplications();

    public Object getName(String appId);
}
