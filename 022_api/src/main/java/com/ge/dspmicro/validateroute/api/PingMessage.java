/*
 * Carries caller-supplied parameters and a callback for one ping; calling pong wraps the hop name,
 * status and text in a PongMessage and hands it, together with this ping, to that callback. Each
 * instance gets a random id when created, which a setter can replace.
 */
package com.ge.dspmicro.validateroute.api;

import com.ge.dspmicro.validateroute.api.util.ValidateRouteResources;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PingMessage implements IPingMessage, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A fresh random UUID is drawn for every new instance.
     */
    private UUID pingId = UUID.randomUUID();
    private Map<String, Object> params = new HashMap<String, Object>();
    private IPongNotification pongNotification;

    public PingMessage(Map<String, Object> params, IPongNotification pongNotification) {
        // Assignment keeps the caller's map reference, replacing the empty default map.
        this.params = params;
        this.pongNotification = pongNotification;
    }

    @Override
    public UUID getPingId() {
        return this.pingId;
    }

    public void setPingId(UUID pingId) {
        this.pingId = pingId;
    }

    @Override
    public Map<String, Object> getParams() {
        return this.params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public IPongNotification getPongNotification() {
        return this.pongNotification;
    }

    public void setPongNotification(IPongNotification pongNotification) {
        this.pongNotification = pongNotification;
    }

    @Override
    public void pong(String currentHopName, PongMessage.PongStatus pongStatus, String message) throws ValidateRouteException  {
        PongMessage pongMessage = new PongMessage(currentHopName, pongStatus, message);

        // With no callback set, there is nowhere to deliver the pong, so a ValidateRouteException
        // with a localized message is thrown.
        if(this.pongNotification == null) {
            throw new ValidateRouteException(ValidateRouteResources.getInstance()
                    .getString("PingMessage.null_pong_notification"));
        }

        // Passing this lets the receiver match the pong to its ping id and parameters.
        this.pongNotification.notify(this, pongMessage);
    }

}
