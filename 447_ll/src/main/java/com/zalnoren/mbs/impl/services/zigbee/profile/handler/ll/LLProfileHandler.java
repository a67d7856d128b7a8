/*
 * Rewrites outgoing requests for profile 0xC05E so that every cluster except 0x1000 is sent under
 * profile 0x0104, while responses get no translation here.
 */
package com.zalnoren.mbs.impl.services.zigbee.profile.handler.ll;

import com.zalnoren.mbs.services.zigbee.ConnectedProfileHandler;
import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;

import org.osgi.service.component.annotations.Component;

@Component(service = ConnectedProfileHandler.class, property = "profileId=49246")
public class LLProfileHandler implements ConnectedProfileHandler {
    static final int ZLLC_ID = 0x1000;
    static final int HA_ID = 0x0104;
    static final int LL_ID = 0xc05e;


    @Override
    public int getProfileId() {
        // 0xC05E equals 49246, matching the profileId property on the component annotation.
        return LL_ID;
    }

    @Override
    public ZigBeeMessage processRequestData(CoordinatorConnection cc, ZigBeeMessage request) throws ZigBeeException {
        // Example: profile 0xC05E with cluster 0x0006 becomes 0x0104, but cluster 0x1000 keeps
        // 0xC05E.
        if (LL_ID == request.getProfileId()
                && request.getClusterId() != ZLLC_ID) {
            request.setProfileId(HA_ID);
        }

        return request;
    }

    @Override
    public void requestInvalidated(
            CoordinatorConnection cc, ZigBeeMessage request) {
    }

    @Override
    public ZigBeeMessage processResponseData(
            CoordinatorConnection cc, ZigBeeMessage response) throws ZigBeeException {
        // Returns null for every response rather than the response passed in.
        return null;
    }
}
