/*
 * Keeps remote management consoles in step with the DM server configurations: a map from each
 * server's getId() key to its Server object is filled from the configuration registry at
 * construction and kept current by the registry listener callbacks added, updated and removed.
 * Remote calls to list, get, add, remove, update, connect and disconnect are turned into
 * configuration registry or tracked connection manager calls, and most failures come back as Error
 * objects rather than exceptions. Server changes and session begin or end are turned into small
 * dictionaries and queued on the activator's event synchronizer under "remote_server_event". The
 * constructor registers the service and opens the tracker; unregister undoes this and clears the
 * registry reference, after which registry-backed calls throw IllegalStateException.
 */
package com.zalnoren.tools.iagent.ext.remoteconfig.rpc.internal;

import com.zalnoren.syncml.dm.client.manager.ConfigurationListener;
import com.zalnoren.syncml.dm.client.manager.ConfigurationRegistry;
import com.zalnoren.syncml.dm.client.manager.Connection;
import com.zalnoren.syncml.dm.client.manager.ConnectionManager;
import com.zalnoren.syncml.dm.client.manager.Server;
import com.zalnoren.tools.iagent.event.EventData;
import com.zalnoren.tools.iagent.event.EventSynchronizer;
import com.zalnoren.tools.iagent.ext.remoteconfig.rpc.RemoteServerAdmin;
import com.zalnoren.tools.iagent.ext.rpc.internal.Activator;
import com.zalnoren.tools.iagent.ext.rpc.internal.NLSMessages;
import com.zalnoren.tools.iagent.ext.rpc.internal.Unregisterable;
import com.zalnoren.tools.iagent.rpc.AbstractRemoteAdmin;
import com.zalnoren.tools.iagent.rpc.RemoteCapabilitiesManager;
import com.zalnoren.tools.iagent.util.DebugUtils;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * This is implementation of the RemoteServerAdmin interface. It tracks
 * the registry service for the servers and sends notification events for
 * adding, updating or removing servers, as well as information for
 * connecting and disconnecting to remote servers.
 *  
 */
public final class RemoteServerAdminImpl extends AbstractRemoteAdmin
     implements RemoteServerAdmin, ConfigurationListener, Unregisterable {
    // fields used to generate events for the server admin
    private static final String EVENT_TYPE_KEY = "type";
    /**
     * The value stored under this key is the server's getId(), the same key used in dmServersMap
     * and returned as "$key", not its getServerId().
     */
    private static final String EVENT_SERVER_ID = "server.id";
    /**
     * Present in an event only when a non-null message is given, as with the error summary sent on
     * session end.
     */
    private static final String EVENT_MESSAGE_KEY = "message";
    // constants for the error code that might be sent with method
    // call
    /**
     * Error code for not available server
     */
    private static final int NO_SUCH_SERVER_CODE = -30001;
    /**
     * Error code for connection error
     */
    private static final int CONNECTION_ERROR_CODE = -30002;
    /**
     * Error code for a failed operation
     */
    private static final int OPERATION_FAILED_CODE = -30002;
    // constants for the type of the events that might be send to
    // the remote management consoles
    /**
     * Events that indicates that a new server has been added
     */
    protected static final int SERVER_ADDED = 1;
    /**
     * Event that indicates that a server has been updated
     */
    protected static final int SERVER_UPDATED = 1 << 1;
    /**
     * Event that indicates that a server has been removed
     */
    protected static final int SERVER_REMOVED = 1 << 2;
    /**
     * Event that indicates that a connection to a server has been
     * established
     */
    protected static final int SERVER_CONNECTED = 1 << 3;
    /**
     * Event that indicates that the current connection has been closed
     */
    protected static final int SERVER_DISCONNECTED = 1 << 4;
    // stores the classes exported by this service
    private static final Class[] CLASSES= new Class[] {
        RemoteServerAdmin.class
    };
    // map to store the currently available servers
    private final HashMap dmServersMap = new HashMap();
    // bundle context
    private final BundleContext context;
    // currently used configuration registry service
    private ConfigurationRegistry configRegistry;
    // tracker for the connection manager service
    private final ServiceTracker connManagerTrack;
    // registration for the remote server admin 
    private ServiceRegistration registration;
    // session advisor for this remote service
    private DMSessionAdvisor sessionAdvisor;
    
    /**
     * Only RemoteServerAdmin is listed, so only that interface's methods are exported remotely.
     */
    public Class[] remoteInterfaces() {
        return CLASSES;
    }

    /**
     * Creates new instance of this class using the specified objects as
     * configuration
     * @param bc the BundleContext used to register this service
     * @param servObject the service object for the configuration registry
     */
    public RemoteServerAdminImpl(BundleContext bc, Object servObject) {
        if (DebugUtils.DEBUG_ENABLED) {
            DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_RegRemoteAdmin);
        }
        // Both arguments are checked before any field is set, so a bad call fails before the
        // tracker is opened or the service is registered.
        if (bc == null) {
            throw new NullPointerException("bc");
        }
        if (servObject == null) {
            throw new NullPointerException("servObject");
        }
        this.context = bc;
        // Throws ClassCastException if the object given is not a ConfigurationRegistry.
        this.configRegistry = ((ConfigurationRegistry)servObject);
        
        // track the connection manager service
        connManagerTrack = new ServiceTracker(bc,
                ConnectionManager.class.getName(),
                null);
        // The tracker is opened before registration so getConnectionManager can find the
        // connection manager as soon as remote calls arrive.
        connManagerTrack.open();
        // register this as a remote servers admin service and
        // populate the server data map
        synchronized (dmServersMap) {
            // Registration, advisor creation and the initial map fill run while holding the
            // dmServersMap lock, the same lock listServers takes, so a listing started inside that
            // block sees the map only after it is filled.
            registration = context.registerService(RemoteServerAdmin.class.getName(),
                this, null);
            if (DebugUtils.DEBUG_ENABLED) {
                DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_RemoteAdminRegDone);
            }
            // create the session advisor
            sessionAdvisor = new DMSessionAdvisor(this);
            // populate the server maps
            initServersMap();
        }
        // The capability is advertised only after setup succeeds; unregister sets it back to
        // FALSE.
        RemoteCapabilitiesManager capMan = Activator.getCapabilitiesManager();
        if (capMan != null) {
            capMan.setCapability("remote.configuration.server.support", Boolean.TRUE);
        }
    }
    
    /**
     * Synchronized on this, the same monitor as getConfigRegistry and getServiceRegistration, so
     * once it returns those see a null registry or registration and registry-backed calls throw
     * IllegalStateException.
     */
    public synchronized void unregister() {
        if (DebugUtils.DEBUG_ENABLED) {
            DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_UnregRemoteAdmin);
        }
        // Clearing the field after unregistering means a second unregister call skips this step
        // instead of unregistering twice.
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
        if (connManagerTrack != null) {
            connManagerTrack.close();
        }
        configRegistry = null;
        RemoteCapabilitiesManager capMan = Activator.getCapabilitiesManager();
        if (capMan != null) {
            capMan.setCapability("remote.configuration.server.support", Boolean.FALSE);
        }
        if (DebugUtils.DEBUG_ENABLED) {
            DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_UnregRemoteAdminDone);
        }
    }
    
    /**
     * Returns null rather than an empty array when no servers are known; entries come from
     * getServerInfo in HashMap iteration order, which is unspecified.
     */
    public Dictionary[] listServers(){
        if (dmServersMap.size() == 0) {
            return null;
        }
        Dictionary result[];
        synchronized (dmServersMap) {
            Collection dmServers = dmServersMap.values();
            // construct the result
            result = new Dictionary[dmServers.size()];

            // The array is sized from the same collection inside the lock, so the index cannot run
            // past its end.
            int i=0;
            for (Iterator iterator = dmServers.iterator(); iterator.hasNext();) {
                Server dmServer = (Server) iterator.next();
                result[i++] = getServerInfo(dmServer);
            }
        }
        return result;
    }
    
    /**
     * With useUniqueId false the cached map is skipped and the lookup goes straight to the
     * registry.
     */
    public Dictionary getServer(String aServerId) {
        return getServer(aServerId, false);
    }
    
    /**
     * With useUniqueId true the cached servers are first scanned by getServerId(), not by map key;
     * for example "srv1" matches a Server whose getServerId() is "srv1". Otherwise, or on a miss,
     * the registry is asked with the same flag, and null is returned if neither finds a server.
     */
    public Dictionary getServer(String aServerId, boolean useUniqueId) {
        Server dmServer = null;
        if (useUniqueId) {
            Collection servers = dmServersMap.values();
            for (Iterator iterator = servers.iterator(); iterator.hasNext();) {
                Server nextServer = (Server) iterator.next();
                if (aServerId.equals(nextServer.getServerId())) {
                    dmServer = nextServer;
                    break;
                }
                    
            }
        }
        if (dmServer == null) {
            dmServer = getConfigRegistry().getDMServer(aServerId, useUniqueId);
        }
        return getServerInfo(dmServer);
    }
    
    /**
     * Builds a new Server from the dictionary and asks the registry to store it; the local map is
     * not changed here, entries enter it through the added callback. Success returns the new
     * server's getId() key, failure an Error.
     */
    public Object addServer(Dictionary serverData) {
        if (DebugUtils.DEBUG_ENABLED) {
            DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_AddDebug);
        }
        Server dmServer = createServer(serverData);
        
        boolean result = getConfigRegistry().addConfiguration(dmServer);
        if (DebugUtils.DEBUG_ENABLED) {
            // Boxed only so the result can be passed to NLS.fmt for the debug line.
            Boolean r = result ? Boolean.TRUE : Boolean.FALSE; 
            DebugUtils.debug(this,
                NLS.fmt(NLSMessages.RemoteServerAdminImpl_ResultDebug, r));
        }
        if (result == true) {
            return dmServer.getId();
        } else {
            return new com.zalnoren.tools.iagent.Error(
                CONNECTION_ERROR_CODE,
                NLS.fmt(NLSMessages.RemoteServerAdminImpl_AddFailed, dmServer.getServerId()));
        }
    }
    
    /**
     * The key is the "$key" value from getServerInfo; an unknown key gives a NO_SUCH_SERVER_CODE
     * Error without touching the registry.
     */
    public Object removeServer(Object aServerKey) {
        if (DebugUtils.DEBUG_ENABLED) {
            DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_RemoveDebug);
        }
        Server server = (Server) dmServersMap.get(aServerKey);
        if (server == null) {
            String errorMessage = NLS.fmt(NLSMessages.RemoteServerAdminImpl_NoServerWithId, 
                    aServerKey);
            if (DebugUtils.DEBUG_ENABLED) {
                DebugUtils.debug(this, errorMessage);
            }
            return new com.zalnoren.tools.iagent.Error(NO_SUCH_SERVER_CODE, errorMessage);
        }

        boolean result = getConfigRegistry().removeConfiguration(server);
        if (DebugUtils.DEBUG_ENABLED) {
            Boolean r = result ? Boolean.TRUE : Boolean.FALSE; 
            DebugUtils.debug(this,
                NLS.fmt(NLSMessages.RemoteServerAdminImpl_ResultDebug, r));
        }
        if (result == true) {
            // Drops the entry directly after a successful removal; if the removed callback also
            // runs, its second HashMap.remove finds nothing and changes nothing.
            removeServerMapping(server);
            return Boolean.TRUE;
        }
        return new com.zalnoren.tools.iagent.Error(OPERATION_FAILED_CODE,
            NLS.fmt(NLSMessages.RemoteServerAdminImpl_RemoveFailed, 
                server.getServerId()));
    }

    /**
     * Finds the cached server by the "$key" entry and returns false if it is unknown; otherwise
     * its fields are overwritten from the dictionary before the registry is asked to store the
     * change.
     */
    public boolean updateServer(Dictionary serverData) {
        if (DebugUtils.DEBUG_ENABLED) {
            DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_UpdateDebug);
        }
        Server server = (Server) dmServersMap.get(serverData.get("$key"));
        if (server == null) {
            return false;
        }
        setServerData(server, serverData);
        
        boolean result = getConfigRegistry().updateConfiguration(server);
        if (DebugUtils.DEBUG_ENABLED) {
            Boolean r = result ? Boolean.TRUE : Boolean.FALSE; 
            DebugUtils.debug(this,
                NLS.fmt(NLSMessages.RemoteServerAdminImpl_ResultDebug, r));
        }
        return result;
    }
    
    /**
     * An unknown key gives a NO_SUCH_SERVER_CODE Error; otherwise the result is TRUE when the
     * connection manager returns a non-null connection.
     */
    public Object connect(Object aServerKey) {
        if (DebugUtils.DEBUG_ENABLED) {
            DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_ConnectDebug);
        }
        Server server = (Server) dmServersMap.get(aServerKey);
        if (server == null) {
            String errorMessage = NLS.fmt(NLSMessages.RemoteServerAdminImpl_NoServerWithId, 
                aServerKey);
            if (DebugUtils.DEBUG_ENABLED) {
                DebugUtils.debug(this, errorMessage);
            }
            return new com.zalnoren.tools.iagent.Error(NO_SUCH_SERVER_CODE, errorMessage);
        }

        // Passing the shared session advisor makes session begin and end on this connection come
        // back as SERVER_CONNECTED and SERVER_DISCONNECTED events.
        boolean connect = (getConnectionManager().connect(server, sessionAdvisor) != null);
        return connect ? Boolean.TRUE : Boolean.FALSE;
    }
    
    /**
     * Only the manager's current connection can be closed, and only when its server's getId()
     * equals the given key.
     */
    public Object disconnect(Object aServerKey) {
        if (DebugUtils.DEBUG_ENABLED) {
            DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_DisconnectDebug);
        }
        // get the current connection from the manager
        Connection connection = getConnectionManager().getCurrentConnection();
        // get the server corresponding to the specified key
        Server server = (Server) dmServersMap.get(aServerKey);
        // With no current connection at all, the result is a NO_SUCH_SERVER_CODE Error built from
        // the no-such-server message.
        if (connection == null) {
            String errorMessage = NLS.fmt(NLSMessages.RemoteServerAdminImpl_NoServerWithId, 
                aServerKey);
            if (DebugUtils.DEBUG_ENABLED) {
                DebugUtils.debug(this, errorMessage);
            }
            return new com.zalnoren.tools.iagent.Error(NO_SUCH_SERVER_CODE, errorMessage);
        }
        // check if the current server and the specified server match
        if ((server != null) && server.getId().equals(connection.getServer().getId())) {
            // An IOException while closing becomes a CONNECTION_ERROR_CODE Error carrying the
            // exception's localized message; an unknown key or a key for a different server falls
            // to the else branch with the no-connection message.
            try {
                connection.disconnect();
            } catch (IOException e) {
                if (DebugUtils.DEBUG_ENABLED) {
                    DebugUtils.debug(this, 
                        NLSMessages.RemoteServerAdminImpl_DisconnectDebug + e.getLocalizedMessage());
                }
                return new com.zalnoren.tools.iagent.Error(
                    CONNECTION_ERROR_CODE,
                    NLS.fmt(NLSMessages.RemoteServerAdminImpl_ErrorTryingToDisconnect,
                        server.getServerId()), e.getLocalizedMessage());
            }
        } else {
            String errorMessage = NLS.fmt(NLSMessages.RemoteServerAdminImpl_NoConnectionForServer, 
                aServerKey);
            if (DebugUtils.DEBUG_ENABLED) {
                DebugUtils.debug(this, errorMessage);
            }
            return new com.zalnoren.tools.iagent.Error(NO_SUCH_SERVER_CODE, errorMessage);
        }
        return Boolean.TRUE;
    }

    /**
     * Returns the getId() key of the connected server, the same key connect and disconnect accept,
     * or null when nothing is connected.
     */
    public Object getCurrentConnectionServer() {
        if (DebugUtils.DEBUG_ENABLED) {
            DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_GetCurrConDebug);
        }
        Connection connection = getConnectionManager().getCurrentConnection();
        String key = null;
        if (connection != null) {
            Server connectedServer = connection.getServer();
            key = connectedServer.getId();
        }
        return key;
    }
    
    /**
     * Read from a system property on each call, so the result is null when that property is not
     * set.
     */
    public Object getDeviceId() {
        return System.getProperty("syncml.dm.device.devid");
    }
    
    /**
     * Adds the server to the map, or replaces an entry with the same key, before the SERVER_ADDED
     * event is queued.
     */
    public void added(Server aServer) {
        if (DebugUtils.DEBUG_ENABLED) {
            DebugUtils.debug(this,
                NLS.fmt(NLSMessages.RemoteServerAdminImpl_ServerAddedEvent, aServer.getServerId()));
        }
        addServerMapping(aServer);
        sendEvent(aServer, SERVER_ADDED);
    }

    public void removed(Server aServer) {
        if (DebugUtils.DEBUG_ENABLED) {
            DebugUtils.debug(this,
                NLS.fmt(NLSMessages.RemoteServerAdminImpl_ServerRemoved, aServer.getServerId()));
        }
        // The mapping is removed before the event is queued, so a console reacting to
        // SERVER_REMOVED no longer finds the server in listServers.
        removeServerMapping(aServer);
        sendEvent(aServer, SERVER_REMOVED);
    }
    
    public void updated(Server aServer) {
        if (DebugUtils.DEBUG_ENABLED) {
            DebugUtils.debug(this, 
                NLSMessages.RemoteServerAdminImpl_ServerUpdated + aServer.getServerId());
        }
        // Replaces the cached object stored under the same getId() key with the instance supplied
        // by the registry.
        addServerMapping(aServer);
        sendEvent(aServer, SERVER_UPDATED);
    }
    
    /**
     * Synchronized with unregister, so it returns null once unregister has run.
     */
    protected synchronized ServiceRegistration getServiceRegistration() {
        return registration;
    }
    
    protected void sendEvent(Server aServer, int type){
        sendEvent(aServer, type, null);
    }
    
    protected void sendEvent(Server aServer, int type, String message) {
        // When no synchronizer is available the event is dropped and only a debug line is written.
        EventSynchronizer synchronizer = Activator.getSynchronizer();
        if (synchronizer != null) { 
            Dictionary convertedServerEvent = createServerEvent(aServer, type, message);
            if (DebugUtils.DEBUG_ENABLED) {
                DebugUtils.debug(this, NLS.fmt(NLSMessages.RemoteServerAdminImpl_PostEvent,
                    DebugUtils.convertForDebug(convertedServerEvent), "remote_server_event"));
            }
            // Every event from this class is queued under the same "remote_server_event" name;
            // consoles tell events apart by the "type" entry.
            synchronizer.enqueue(new EventData(convertedServerEvent, "remote_server_event"));
        } else {
            if(DebugUtils.DEBUG_ENABLED){
                DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_EventSyncDisabled);
            }
        }
    }
    
    // methods returns the current configuration registry, and if it
    // is missing raise an IllegalStateException
    private synchronized  ConfigurationRegistry getConfigRegistry() {
        // The registry reference is null only after unregister, so calls that reach the registry
        // after that fail with IllegalStateException.
        if (configRegistry == null) {
            if (DebugUtils.DEBUG_ENABLED) {
                DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_RemoteAdminUnregDone);
            }
            throw new IllegalStateException(
                    NLSMessages.RemoteServerAdminImpl_RemoteAdminUnregDone);
        }
        return configRegistry;
    }

    // methods returns the current connection manager, and if it
    // is missing raise an IllegalStateException
    private ConnectionManager getConnectionManager() {
        // The tracker is queried on each call, so a connection manager that comes or goes after
        // construction is picked up; with none available an IllegalStateException is thrown.
        ConnectionManager connManager = (ConnectionManager) connManagerTrack.getService();
        if (connManager == null) {
            if (DebugUtils.DEBUG_ENABLED) {
                DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_ConnectionManagerNotAvail);
            }
            throw new IllegalStateException(
                NLSMessages.RemoteServerAdminImpl_ConnectionManagerNotAvail);
        }
        return connManager;
    }
    
    // initializes the servers map with the servers from the
    // configuration registry
    private void initServersMap() {
        // Passes this object as the ConfigurationListener argument; a null or empty result leaves
        // the map empty.
        Server dmServers[] = getConfigRegistry().getAllDMServers(this);
        if ((dmServers == null) || (dmServers.length == 0)) {
            return;
        }
        for (int i = 0; i < dmServers.length; i++) {
            Server dmServer = dmServers[i];
            addServerMapping(dmServer);
        }
    }

    private static Dictionary getServerInfo(Server server) {
        if (server == null) {
            return null;
        }
        // Capacity 8 with load factor 1 holds the eight entries below without a rehash. Hashtable
        // rejects null values, so each getter here must return non-null.
        Dictionary info = new Hashtable(8, 1f);
        // Add only the metadata that needs to be visualized to the remote
        // admin consoles:
        info.put("$key", server.getId());
        info.put("server.id", server.getServerId());
        info.put("server.name", server.getName());
        info.put("server.targetURI", server.getTargetURI());
        info.put("server.username", server.getUsername());
        info.put("server.password", server.getPassword());
        info.put("server.serverPass", server.getServerPass());
        info.put("server.authType", server.getAuthType());
        return info;
    }
    
    /**
     * Missing dictionary keys become null fields, since Dictionary.get returns null for them; a
     * non-String value throws ClassCastException.
     */
    private static Server createServer(Dictionary serverData) {
        String name = (String) serverData.get("server.name");
        String targetURI = (String) serverData.get("server.targetURI");
        String username = (String) serverData.get("server.username");
        String password = (String) serverData.get("server.password");
        String serverId = (String) serverData.get("server.id");
        String serverPass = (String) serverData.get("server.serverPass");
        String authType = (String) serverData.get("server.authType");
        return new Server(name, targetURI, username, password, serverId, serverPass, authType);
    }

    /**
     * Every field is overwritten, so a key missing from the dictionary sets that field to null;
     * the same Server instance is returned.
     */
    private static Server setServerData(Server server, Dictionary serverData) {
        server.setName((String) serverData.get("server.name"));
        server.setTargetURI((String) serverData.get("server.targetURI"));
        server.setUsername((String) serverData.get("server.username"));
        server.setPassword((String) serverData.get("server.password"));
        server.setServerId((String) serverData.get("server.id"));
        server.setServerPass((String) serverData.get("server.serverPass"));
        server.setAuthType((String) serverData.get("server.authType"));
        return server;
    }

    
    private static Dictionary createServerEvent(Server aServer, int type, String aMessage) {
        // Capacity 3 with load factor 1 fits the type, server id and message entries. For example,
        // a session start on server key "k1" gives type 8, which is 1 << 3, and server.id "k1"
        // with no message.
        Dictionary props = new Hashtable(3, 1f);
        props.put(EVENT_TYPE_KEY, new Integer(type));
        if (aServer != null) {
            props.put(EVENT_SERVER_ID, aServer.getId());
        }
        if (aMessage != null) {
            props.put(EVENT_MESSAGE_KEY, aMessage);
        }
        return props;
    }
    
    /**
     * HashMap.put replaces any server already stored under the same getId() key, which is how
     * updates and repeated adds land on one entry.
     */
    private Object addServerMapping(Server aServer) {
        String key = aServer.getId();
        dmServersMap.put(key, aServer);
        return key;
    }
    
    /**
     * Removing a key that is not present leaves the map unchanged.
     */
    private void removeServerMapping(Server aServer) {
        dmServersMap.remove(aServer.getId());
    }

}
