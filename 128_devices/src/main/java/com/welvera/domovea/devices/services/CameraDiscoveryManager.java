package com.welvera.domovea.devices.services;

import com.hg.osgi.fwk.utils.swagger.SwaggerUID;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;

/**
 * Camera discovery functional item. It manages the ONVIF peripheral observer and the removal of
 * cameras the user did not accept.
 */
@Item
@Name("Camera Discovery Manager")
@Description("Camera Discovery manager.")
@Version("1.0.0")
@SwaggerUID(value = "fim:camera:discovery:manager", prefixOperationId = "cameraDiscoveryManager")
public interface CameraDiscoveryManager extends BaseDeviceDiscoveryManager {

    /**
     * Property name defining the enumeration of available camera drivers.
     */
    @Property
    @Description("The enumeration of available camera drivers.")
    String PROPERTY_DRIVERS_ENUM = "driversEnum";

    /**
     * Gets Driver Enumeration property.
     * 
     * @return the enumeration of available drivers.
     */
    @Getter(PROPERTY_DRIVERS_ENUM)
    List<String> getDriversEnum();

    /**
     * Starts the ONVIF camera peripheral admin observer.
     */
    @Operation
    @Description("Starts the ONVIF camera peripheral admin observer")
    void startPeripheralAdminObserver();

    /**
     * Stops the ONVIF camera peripheral admin observer.
     */
    @Operation
    @Description("Stops the ONVIF camera peripheral admin observer")
    void stopPeripheralAdminObserver();

    /**
     * Removes all the not accepted/validated cameras (i.e. all the cameras that were not imported, created manually or
     * discovered & accepted by the user).
     */
    @Operation
    @Description(value = "Finds and removes all the cameras that were not imported, created manually or discovered"
            + " & accepted by the user")
    void removeAllUnacceptedCameras();

}
