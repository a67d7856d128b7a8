/*
 * Base for a single client command, run with its parsed JSON request, the receiving socket and the
 * user key.
 */
package com.zalnoren.mbs.services.wa.events.versions;

import com.zalnoren.mbs.services.wa.events.EventsWebSocket;

import org.json.JSONObject;

/**
 * An events command.
 *
 */
public abstract class EventCommand<T> {

    public abstract void execute(JSONObject jsonObject, EventsWebSocket<T> eventsWebSocket, T userKey);
}
