package com.hg.osgi.fwk.services.rest.upnp;

import com.hg.osgi.fwk.rest.upnp.dto.UPnPDeviceDTO;
import com.hg.osgi.fwk.rest.upnp.dto.UPnPDeviceFilterDTO;

import java.util.List;

/**
 * Describes contract to retrieve upnp devices from the backend through REST API.
 */
public interface UPnPControllerRestService {

    /**
     * Returns the UPnP devices list.
     *
     * @param upnpDeviceFilterDTO the upnp device filter dto. Filter UPnP Devices.
     *                            If requested model number is upper to the device model number, the device
     *                            is not retrieved (Version class is used to compare model numbers).
     * @return The upnp list of devices.
     */
    List<UPnPDeviceDTO> getUPnPDevices(UPnPDeviceFilterDTO upnpDeviceFilterDTO);

}
