/*
 * Implements the JSON text protocol. Incoming text is parsed into a JSON object, its user key and
 * command are read, and the command is dispatched to the subscribe or unsubscribe command object
 * held in fields. Parse and validation failures become an EventsException that carries a close
 * code and, when known, the user key. The send methods build small JSON replies (a subscription
 * id, an expired id, an error, removed ids) and hand them to the socket's sendEventText, echoing
 * the user key whenever one is given.
 */
package com.zalnoren.mbs.services.wa.events.versions.v1.text;

import com.zalnoren.mbs.services.wa.events.EventsException;
import com.zalnoren.mbs.services.wa.events.EventsWebSocket;
import com.zalnoren.mbs.services.wa.events.util.CloseData;
import com.zalnoren.mbs.services.wa.events.versions.ProtocolVersionHandler;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Text version 1 version handler.
 *
 */
public class V1TextProtocolVersionHandler extends ProtocolVersionHandler<String> {

    private final V1TextSubscribeCommand subscribeCommand = new V1TextSubscribeCommand();

    private final V1TextUnsubscribeCommand unsubscribeCommand = new V1TextUnsubscribeCommand();

    private static final String SUBSCRIBE = "subscribe";

    private static final String UNSUBSCRIBE = "unsubscribe";

    private static final String SUCCESSFUL = "successful";

    private static final String UNSUCCESSFUL = "unsuccessful";

    private static final String SUB_ID = "subid";

    private static final String SUB_EXP = "subexp";

    private static final String ERR_MSG = "errmsg";

    private static final String ERR_CODE = "errcode";

    private static final Logger LOGGER = LoggerFactory.getLogger(V1TextProtocolVersionHandler.class);

    @Override
    public void executeCommand(String message, EventsWebSocket<String> eventsWebSocket) {
        JSONObject jsonObject = getJSONObject(message);
        // Only a string userkey is kept. A missing, numeric or object value becomes null, so later
        // errors carry no key.
        String userKey = jsonObject.has("userkey") && jsonObject.get("userkey") instanceof String ? jsonObject.getString("userkey") : null;

        String cmd = getCommand(jsonObject, userKey);

        // Matching ignores case, so "Subscribe" or "UNSUBSCRIBE" also dispatch. Any other string
        // fails with UNSUPPORTED_COMMAND.
        if (SUBSCRIBE.equalsIgnoreCase(cmd)) {
            subscribeCommand.execute(jsonObject, eventsWebSocket, userKey);
        } else if (UNSUBSCRIBE.equalsIgnoreCase(cmd)) {
            unsubscribeCommand.execute(jsonObject, eventsWebSocket, userKey);
        } else {
            throw new EventsException(CloseData.UNSUPPORTED_COMMAND.getCode(), CloseData.UNSUPPORTED_COMMAND.getReason(), userKey);
        }
    }

    private JSONObject getJSONObject(String message) {
        try {
            return new JSONObject(message);
        } catch (JSONException e) {
            // Unparsable text fails with INVALID_SUBSCRIPTION_FORMAT and the parser's message. No
            // user key is attached, because none could be read yet.
            throw new EventsException(CloseData.INVALID_SUBSCRIPTION_FORMAT.getCode(), e.getMessage(), e);
        }
    }

    /**
     * A missing command key gives MISSING_COMMAND, while a value that getString rejects is
     * reported as UNSUPPORTED_COMMAND instead.
     */
    private String getCommand(JSONObject jsonObject, String userKey) {
        if (!jsonObject.has("command")) {
            throw new EventsException(CloseData.MISSING_COMMAND.getCode(), CloseData.MISSING_COMMAND.getReason(), userKey);
        }

        try {
            return jsonObject.getString("command");
        } catch (JSONException e) {
            throw new EventsException(CloseData.UNSUPPORTED_COMMAND.getCode(), CloseData.UNSUPPORTED_COMMAND.getReason(), userKey, e);
        }
    }

    @Override
    public void sendSubscriptionResponse(String subId, String userKey, EventsWebSocket<String> eventsWebSocket) {
        JSONObject jsonObject = new JSONObject();
        // For example, subId "s1" with key "k" yields an object with subid "s1" and userkey "k",
        // and a null key leaves userkey out.
        jsonObject.put(SUB_ID, subId);

        if (userKey != null) {
            jsonObject.put("userkey", userKey);
        }
        String response = jsonObject.toString();
        LOGGER.debug("Sending a subscription response to the client: {}", response);
        eventsWebSocket.sendEventText(response, false);
    }

    @Override
    public void sendExpiredSubscriptionResponse(String subId, EventsWebSocket<String> eventsWebSocket) {
        JSONObject notificationObject = new JSONObject();
        notificationObject.put(SUB_EXP, subId);
        String notification = notificationObject.toString();

        // This passes true to sendEventText, unlike the subscription and removal replies, which
        // pass false.
        eventsWebSocket.sendEventText(notification, true);
    }

    @Override
    public void sendError(EventsException ex, EventsWebSocket<String> eventsWebSocket) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(ERR_MSG, ex.getMessage());
        // The errcode value comes from getCode() on the exception's code object, next to its
        // message under errmsg.
        jsonObject.put(ERR_CODE, ex.getCode().getCode());

        String userKey = ex.getUserKey();
        if (userKey != null) {
            jsonObject.put("userkey", userKey);
        }

        String err = jsonObject.toString();
        eventsWebSocket.sendEventText(err, true);
        LOGGER.debug("Sent subscription error: {}.", err);
    }

    @Override
    public void sendRemovedSubscriptions(List<String> successful, List<String> errors, String userKey, EventsWebSocket<String> eventsWebSocket) {
        String response = generateResponseObject(successful, errors, userKey);
        eventsWebSocket.sendEventText(response, false);
    }

    /**
     * Empty lists are left out. Successful ["a"] with no errors and a null key yields only a
     * successful entry, and two empty lists with no key give an empty object.
     */
    private String generateResponseObject(List<String> successful, List<String> errors, String userKey) {
        JSONObject jsonObject = new JSONObject();

        if (successful.size() > 0) {
            jsonObject.put(SUCCESSFUL, successful.toArray(new String[successful.size()]));
        }

        if (errors.size() > 0) {
            jsonObject.put(UNSUCCESSFUL, errors.toArray(new String[errors.size()]));
        }

        if (userKey != null) {
            jsonObject.put("userkey", userKey);
        }

        return jsonObject.toString();
    }
}
