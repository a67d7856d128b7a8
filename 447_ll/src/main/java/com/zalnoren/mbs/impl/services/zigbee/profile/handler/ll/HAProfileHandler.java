package com.zalnoren.mbs.impl.services.zigbee.profile.handler.ll;

import com.zalnoren.mbs.services.zigbee.ConnectedProfileHandler;
import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.NodeDiscoveryService;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptor;

import org.osgi.service.component.annotations.Component;

/**
 * 260 is 0x0104, the same HA profile id checked below, so this registration property and
 * getProfileId must change together.
 */
@Component(service = ConnectedProfileHandler.class, property = "profileId=260")
public class HAProfileHandler implements ConnectedProfileHandler {
    public int getProfileId() {
        return 260;
    }

    /**
     * Process the response data
     *
     * @param connection - related coordinator connection.
     * @param response   - the response
     * @return response - the response, with its profile id switched to the LL profile
     * when it comes from an LL device.
     * @throws ZigBeeException - top level API exception
     */
    @Override
    public ZigBeeMessage processResponseData(CoordinatorConnection connection, ZigBeeMessage response) throws ZigBeeException {
        // Only HA-profile responses are candidates; any other profile id is returned untouched.
        if (response.getProfileId() == 0x0104) {
            if (isLLDeviceResponse(connection, response)) {
                // The source endpoint advertises the LL profile, so the response is relabelled to
                // match what the LL side expects.
                response.setProfileId(0xC05E);
            }
        }
        return response;
    }

    /**
     * Process the request data
     *
     * @param connection - related coordinator connection
     * @param request    - the request
     * @return request - the request, unchanged
     * @throws ZigBeeException - top level API exception
     */
    @Override
    public ZigBeeMessage processRequestData(CoordinatorConnection connection, ZigBeeMessage request) throws ZigBeeException {
        return request;
    }

    @Override
    public void requestInvalidated(CoordinatorConnection connection, ZigBeeMessage request) {
    }

    /**
     * Looks the sender up by network address first and falls back to the IEEE address only when
     * that finds nothing. With neither address known, or no device found, the response counts as
     * non-LL.
     */
    private boolean isLLDeviceResponse(CoordinatorConnection connection, ZigBeeMessage response) {
        NodeDiscoveryService nodeDiscoveryService = connection.getNodeDiscoveryService();
        ZigBeeDevice zbDevice = null;
        if (response.getNetworkAddress() != null) {
            zbDevice = nodeDiscoveryService.getDeviceByNetworkAddress(response.getNetworkAddress());
        }

        byte[] ieeeAddress = response.getIEEEAddress();
        if (zbDevice == null && ieeeAddress != null) {
            zbDevice = nodeDiscoveryService.getDeviceByIEEEAddress(ieeeAddress);
        }

        if (zbDevice != null) {
            // The decision is per endpoint: a device may expose LL on one endpoint and HA on
            // another, and a missing descriptor counts as non-LL.
            SimpleDescriptor sd = zbDevice.getSimpleDescriptor(response.getSourceEndpoint());
            return sd != null && sd.getApplicationProfileId() == 0xC05E;
        }
        return false;
    }
}
