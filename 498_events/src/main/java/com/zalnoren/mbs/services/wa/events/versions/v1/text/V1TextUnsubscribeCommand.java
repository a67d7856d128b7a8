/*
 * Handles an unsubscribe request by reading params as one subscription id or an array of ids, then
 * asking the socket to destroy them for the request's user key.
 */
package com.zalnoren.mbs.services.wa.events.versions.v1.text;

import com.zalnoren.mbs.services.wa.events.EventsException;
import com.zalnoren.mbs.services.wa.events.EventsWebSocket;
import com.zalnoren.mbs.services.wa.events.util.CloseData;
import com.zalnoren.mbs.services.wa.events.util.Util;
import com.zalnoren.mbs.services.wa.events.versions.EventCommand;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Text version 1 unsubscribe command.
 *
 */
public class V1TextUnsubscribeCommand extends EventCommand<String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(V1TextUnsubscribeCommand.class);

    @Override
    public void execute(JSONObject jsonObject, EventsWebSocket<String> eventsWebSocket, String userKey) {
        LOGGER.debug("Received an unsubscribe command: {}", jsonObject.toString());

        // The passed-in key is replaced by one read again from the object under the same rule:
        // only a string userkey is kept, otherwise null.
        userKey = jsonObject.has("userkey") && jsonObject.get("userkey") instanceof String ? jsonObject.getString("userkey") : null;

        Object parameters;

        try {
            // The get call throws JSONException when params is absent, and that is reported as
            // MISSING_UNSUB_PARAMS.
            parameters = jsonObject.get("params");
        } catch (JSONException e) {
            throw new EventsException(CloseData.MISSING_UNSUB_PARAMS.getCode(), CloseData.MISSING_UNSUB_PARAMS.getReason(), userKey, e);
        }

        if (parameters instanceof String) {
        	eventsWebSocket.destroySubscription(userKey, (String) parameters);
        	return;
        }

        if (parameters instanceof JSONArray) {
            // Array elements go through Util.getStrings and are passed as one array, so
            // ["s1","s2"] removes both in a single call.
            List<String> paramStrings = Util.getStrings((JSONArray) parameters, userKey);
            eventsWebSocket.destroySubscription(userKey, paramStrings.toArray(new String[paramStrings.size()]));
            return;
        }

        // Any other params type, such as a number or an object, fails with
        // INVALID_SUBSCRIPTION_ID_FORMAT.
        throw new EventsException(CloseData.INVALID_SUBSCRIPTION_ID_FORMAT.getCode(), CloseData.INVALID_SUBSCRIPTION_ID_FORMAT.getReason(), userKey);
    }
}
