package com.ge.dspmicro.machinegateway.api;

import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IPongNotification;
import com.ge.dspmicro.validateroute.api.PongMessage;
import com.ge.dspmicro.validateroute.api.ValidateRouteException;
import com.ge.dspmicro.validateroute.api.util.ValidateRouteResources;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An end-to-end ping that travels from the machine gateway through the adapters' subscriptions
 * as a data value, so it follows the same path as real data.
 */
public class E2EPingMessage extends PDataValue implements IPingMessage {

    /** Parameter naming the machine adapter to check. */
    public static final String PARAM_ADAPTER = "adapter";
    /** Parameter naming the data subscription to check. */
    public static final String PARAM_SUBSCRIPTION = "subscription";
    /** Parameter naming the spillway to check. */
    public static final String PARAM_SPILLWAY = "spillway";

    /** The hops of the route, in the order the ping passes them. */
    public enum DATA_HOP {
        /**
         * The order of the constants follows the path the ping takes.
         */
        GATEWAY, ADAPTER, SUBSCRIPTION, SPILLWAY_PRE_PROCESSOR
    }

    /**
     * Each ping gets its own random id when it is built; pongs carry the ping itself, so receivers
     * can match them by this id.
     */
    private final UUID pingId = UUID.randomUUID();
    private final Map<String, Object> params = new HashMap<String, Object>();
    private IPongNotification pongNotification;

    @Override
    public UUID getPingId() {
        return pingId;
    }

    @Override
    public Map<String, Object> getParams() {
        // The live map is returned, not a copy; the parameters are set through it.
        return params;
    }

    @Override
    public IPongNotification getPongNotification() {
        return pongNotification;
    }

    public void setPongNotification(IPongNotification pongNotification) {
        this.pongNotification = pongNotification;
    }

    @Override
    public void pong(String currentHopName, PongMessage.PongStatus pongStatus, String message)
            throws ValidateRouteException {
        // Without a notification target a pong cannot be delivered, so this throws instead of
        // dropping it silently.
        if (pongNotification == null) {
            throw new ValidateRouteException(ValidateRouteResources.getInstance()
                    .getString("PingMessage.null_pong_notification"));
        }
        pongNotification.notify(this, new PongMessage(currentHopName, pongStatus, message));
    }
}
