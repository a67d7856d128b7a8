/*
 * Exposes the tenant and device ids received from the broker as a Config named mbs.things.agent;
 * the device id is served under the key gatewayId, and any other key yields null.
 */
package com.zalnoren.mbs.impl.services.things.agent.connector.mqtt;

import com.zalnoren.mbs.services.things.agent.config.Config;

class ThingsAgentConfig extends Config implements ThingsAgentConstants {

    private final String tenantId;
    private final String deviceId;

    public ThingsAgentConfig(String tenantId, String deviceId) {
        super("mbs.things.agent");
        this.tenantId = tenantId;
        this.deviceId = deviceId;
    }

    @Override
    protected Object getObject(String key) {
        switch (key) {
            case "tenantId":
                return tenantId;
            case "gatewayId":
                return deviceId;
            default:
                return null;
        }
    }

}
