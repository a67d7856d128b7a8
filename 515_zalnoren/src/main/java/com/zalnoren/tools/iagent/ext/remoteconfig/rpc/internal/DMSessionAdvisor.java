package com.zalnoren.tools.iagent.ext.remoteconfig.rpc.internal;

import com.zalnoren.syncml.common.SyncMLEvent;
import com.zalnoren.syncml.dm.client.manager.Connection;
import com.zalnoren.syncml.dm.client.manager.SessionAdvisor;
import com.zalnoren.tools.iagent.ext.rpc.internal.NLSMessages;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

import org.osgi.service.event.Event;

/**
 * This class implements a SessionAdvisor that listens for all DM sessions
 * and notifies a remote client with events regarding the operation
 * of the DM client. It also collects the error type events and sends them
 * to the remote client when the session end event is received.
 */
public final class DMSessionAdvisor implements SessionAdvisor {
    
    private final RemoteServerAdminImpl serverAdmin;
    /**
     * Distinct error types seen in the current session, newest first. Cleared on session begin and
     * again after the end event is sent.
     */
    private final List errors = new ArrayList();
    
    public DMSessionAdvisor(RemoteServerAdminImpl serverAdmin) {
        this.serverAdmin = serverAdmin;
    }

    public void begin(int state) {
    }
    
    public void handleEvent(Connection aConnection, SyncMLEvent anEvent) { 
        if (DebugUtils.DEBUG_ENABLED) {
            DebugUtils.debug(this, NLSMessages.DMSessionAdvisor_SyncMLDebug + anEvent.toString());
        }
        // Event IDs other than 32, 1 and 35 are ignored, including 33 and 34.
        switch (anEvent.getEventID()) {
        case 32 : // session begin
            errors.clear();
            serverAdmin.sendEvent(aConnection.getServer(), 
                    RemoteServerAdminImpl.SERVER_CONNECTED);
            break;
        case 1 : // error event
            addErrorMessage(anEvent);
            break;
        case 33 :
        case 34 : 
            break;

        case 35 : // session end
            serverAdmin.sendEvent(aConnection.getServer(), 
                    RemoteServerAdminImpl.SERVER_DISCONNECTED, formatErrorMessage());
            // Cleared only after sending, so the message covers every error type since session
            // begin.
            errors.clear();
            break;
        }
    }
    
    private void addErrorMessage(SyncMLEvent anEvent) {
        // Assumes every error SyncMLEvent is also an OSGi Event; any other kind throws
        // ClassCastException.
        Event event = (Event) anEvent;
        String type = (String) event.getProperty("Type");
        if ((type != null) && (!errors.contains(type))) {
            // Null types and repeats are skipped. Inserting at index 0 puts the latest type first.
            errors.add(0, type);
        }
    }
    
    private String formatErrorMessage() {
        StringBuffer errorMessages = new StringBuffer();
        for (int i=0; i<errors.size(); i++) {
            errorMessages.append(errors.get(i));
            errorMessages.append('\n');
            errorMessages.append('\n');
        }
        // The trim drops the trailing blank line. For errors [B, A] the result is "B\n\nA". No
        // errors yields null, so createServerEvent then adds no message key.
        String message = errorMessages.toString().trim();
        return (message.length() == 0) ? null : message;
    }

    public void end() {
    }

}
