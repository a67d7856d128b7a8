/*
 * Handles a subscribe request. It first rejects any top-level key other than params, userkey and
 * command, then turns params into subscription parameters and asks the socket to create the
 * subscriptions. The params value may be a single topic string, an array of topic strings, a
 * single JSON object or an array of JSON objects, and object entries are converted by Util.
 * Topic-list subscriptions are built with null as the second constructor argument.
 */
package com.zalnoren.mbs.services.wa.events.versions.v1.text;

import com.zalnoren.mbs.services.eventadmin.remote.SubscriptionParameters;
import com.zalnoren.mbs.services.wa.events.EventsException;
import com.zalnoren.mbs.services.wa.events.EventsWebSocket;
import com.zalnoren.mbs.services.wa.events.util.CloseData;
import com.zalnoren.mbs.services.wa.events.util.Util;
import com.zalnoren.mbs.services.wa.events.versions.EventCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Text version 1 subscribe command.
 *
 */
public class V1TextSubscribeCommand extends EventCommand<String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(V1TextSubscribeCommand.class);

    @Override
    public void execute(JSONObject jsonObject, EventsWebSocket<String> eventsWebSocket, String userKey) {
        LOGGER.debug("Received a subscribe command: {}", jsonObject.toString());
        // Validation runs before the params check, so an extra key such as "topic" fails with
        // INVALID_SUBSCRIPTION_PROPS even when params is missing.
        validateJsonObjectProperties(jsonObject, userKey);
        // This check is case-sensitive while the key check ignores case, so a request keyed
        // "Params" passes validation and then fails here with MISSING_PARAMS.
        if (!jsonObject.has("params")) {
            throw new EventsException(CloseData.MISSING_PARAMS.getCode(), CloseData.MISSING_PARAMS.getReason(), userKey);
        }

        Object parameters = jsonObject.get("params");

        if (parameters instanceof JSONArray) {
            parseJsonArray((JSONArray) parameters, userKey, eventsWebSocket);
            return;
        }

        if (parameters instanceof String) {
            SubscriptionParameters subscriptionParameters = getSubscriptionParametersWithTopic((String)parameters);
            eventsWebSocket.createSubscription(subscriptionParameters, userKey);
            return;
        }

        if (parameters instanceof JSONObject) {
            // A lone object is wrapped in a one-element array so that it takes the same path as an
            // array of objects.
            parseJsonArray(new JSONArray().put(parameters), userKey, eventsWebSocket);
            return;
        }
        // Any other params type, such as a number or a boolean, fails with INVALID_PARAMS_FORMAT.
        throw new EventsException(CloseData.INVALID_PARAMS_FORMAT.getCode(), CloseData.INVALID_PARAMS_FORMAT.getReason(), userKey);

    }

    private void validateJsonObjectProperties(JSONObject jsonObject, String userKey) {
        Set jsonKeys = jsonObject.keySet();
        for (Object key : jsonKeys) {
            if (!(key instanceof String)) {
                throw new EventsException(CloseData.INVALID_SUBSCRIPTION_PROPS.getCode(), CloseData.INVALID_SUBSCRIPTION_PROPS.getReason(), userKey);
            }

            String keyStr = (String) key;

            if (!keyStr.equalsIgnoreCase("params") &&
                    !keyStr.equalsIgnoreCase("userkey") &&
                    !keyStr.equalsIgnoreCase("command")) {
                throw new EventsException(CloseData.INVALID_SUBSCRIPTION_PROPS.getCode(), CloseData.INVALID_SUBSCRIPTION_PROPS.getReason(), userKey);
            }
        }
    }

    private void parseJsonArray(JSONArray parameters, String userKey, EventsWebSocket<String> eventsWebSocket) {
        // An empty array, including params given as [], fails with EMPTY_PARAMS before any element
        // is read.
        if (parameters.length() == 0) {
            throw new EventsException(CloseData.EMPTY_PARAMS.getCode(), CloseData.EMPTY_PARAMS.getReason(),
                    userKey);
        }

        // The first element alone chooses the path. ["a","b"] becomes one subscription with two
        // topics, [{...},{...}] becomes a collection built by Util, and a leading number fails
        // with INVALID_PARAMS_ARRAY.
        Object firstParam = parameters.get(0);
        if (firstParam instanceof String) {
            SubscriptionParameters subscriptionParameters = getSubscriptionParametersWithTopics(parameters, userKey);
            eventsWebSocket.createSubscription(subscriptionParameters, userKey);
            return;
        }

        if (firstParam instanceof JSONObject) {
            Collection<SubscriptionParameters> subscriptionParameterses = Util.getSubscriptionParameterses(parameters, userKey);
            eventsWebSocket.createSubscription(subscriptionParameterses, userKey);
            return;
        }

        throw new EventsException(CloseData.INVALID_PARAMS_ARRAY.getCode(), CloseData.INVALID_PARAMS_ARRAY.getReason(), userKey);
    }

    private SubscriptionParameters getSubscriptionParametersWithTopics(JSONArray parameters, String userKey) {
        List<String> topics = Util.getStrings(parameters, userKey);
        return new SubscriptionParameters(topics, null);
    }
    private SubscriptionParameters getSubscriptionParametersWithTopic(String parameters) {
        List<String> topics = new ArrayList<>();
        topics.add(parameters);
        return new SubscriptionParameters(topics, null);
    }

}
