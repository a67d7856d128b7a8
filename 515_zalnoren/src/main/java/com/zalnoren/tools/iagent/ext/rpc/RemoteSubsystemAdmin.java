/*
 * Declares remote install, uninstall and start of subsystems addressed by long ids, with install
 * also taking a parent id.
 */
package com.zalnoren.tools.iagent.ext.rpc;

import com.zalnoren.tools.iagent.rpc.RemoteServiceIDProvider;

import java.io.InputStream;

public interface RemoteSubsystemAdmin extends RemoteServiceIDProvider {

    public Object install(long parentId, String location, InputStream in);

    public Object uninstall(long id);

    public Object start(long id);
}
