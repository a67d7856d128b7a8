package com.welvera.domovea.migration.service.impl;

import com.google.common.base.Objects;
import com.welvera.domovea.devices.enums.CameraDriverEnum;
import com.welvera.domovea.devices.functional.Camera;
import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.domovea.devices.manager.DeviceManager;
import com.welvera.domovea.devices.objects.DeviceConfigurationBean;
import com.welvera.domovea.mapping.exception.MappingUnmarshalException;
import com.welvera.domovea.mapping.info.DeviceInfoV1;
import com.welvera.domovea.mapping.info.DeviceInfoV2;
import com.welvera.domovea.mapping.service.MappingService;
import com.welvera.domovea.migration.domov1.ddb.camera.CameraV1;
import com.welvera.domovea.migration.domov1.ddb.camera.catalog.CameraCompressionUrlV1;
import com.welvera.domovea.migration.domov1.ddb.camera.catalog.CameraModelV1;
import com.welvera.domovea.migration.domov1.ddb.camera.catalog.CameraRotationUrlV1;
import com.welvera.domovea.migration.domov1.ddb.camera.catalog.CameraTemplateV1;
import com.welvera.domovea.migration.domov1.ddb.camera.catalog.CatalogV1;
import com.welvera.domovea.migration.domov1.ddb.device.DeviceConfigurationParameterV1;
import com.welvera.domovea.migration.domov1.ddb.device.DeviceConfigurationV1;
import com.welvera.domovea.migration.domov1.ddb.device.DeviceV1;
import com.welvera.domovea.migration.service.ImportDomoveaV1Service;
import com.welvera.domovea.utils.enums.ExternalSourceEnum;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.json.JSONObject;
import org.slf4j.event.Level;

/**
 * This import process is in charge of importing devices coming from Domovea V1.
 */
public class DomoveaV1DeviceImportProcess extends AbstractImportProcess {

    public static final int IMPORT_DEVICES_INDEX = 10;
    public static final int IMPORT_DEVICES_WEIGHT = 500;
    public static final String IMPORT_DEVICES_LABEL = "SERVER.IMPORT.D1.IMPORTDEVICES.LABEL";

    //Services

    private DeviceManager deviceManager;
    private MappingService mappingService;

    //Devices

    private Set<String> excludedDevicesUidV2;
    private Map<Integer, String> devicesUrnV1ByIdV1;
    private Map<String, CommonDeviceFunctional> devicesV2ByUrnV1;

    //Cameras

    private Set<String> excludedCamerasUidV2;
    private Map<Integer, String> camerasUrnV1ByIdV1;
    private Map<String, CommonDeviceFunctional> camerasV2ByUrnV1;

    /**
     * 
     * @param importDomoveaV1Service The import service that manages this import process.
     * @param mappingService The mapping service, needed to convert v1 devices to v2 devices.
     * @param deviceManager The device manager, needed to create devices.
     */
    public DomoveaV1DeviceImportProcess(
            ImportDomoveaV1Service importDomoveaV1Service,
            MappingService mappingService,
            DeviceManager deviceManager) {
        super(importDomoveaV1Service);

        this.deviceManager = deviceManager;
        this.mappingService = mappingService;

        this.excludedDevicesUidV2 = new HashSet<>();
        this.devicesUrnV1ByIdV1 = new HashMap<>();
        this.devicesV2ByUrnV1 = new HashMap<>();
        
        this.excludedCamerasUidV2 = new HashSet<>();
        this.camerasUrnV1ByIdV1 = new HashMap<>();
        this.camerasV2ByUrnV1 = new HashMap<>();
    }

    /**
     * Start the devices and cameras import process.
     * 
     * @param devices List of devices of the V1 database.
     * @param cameras List of cameras of the V1 database.
     */
    public void startProcess(List<DeviceV1> devices, List<CameraV1> cameras) {
        int cpt = 0;
        startProgressStep(IMPORT_DEVICES_INDEX);
        
        // A null list counts as zero items, so the progress maximum still reflects only the lists
        // that were given.
        int devicesSize = (devices != null) ? devices.size() : 0;
        int camerasSize = (cameras != null) ? cameras.size() : 0;
        setProgressStepMax(IMPORT_DEVICES_INDEX, devicesSize + camerasSize);
        
        if (devices != null) {
            for (DeviceV1 deviceV1 : devices) {
                cpt++;

                log(Level.INFO, String.format("Device %d/%d - Importing %s (name: %s)", cpt, devices.size(), deviceV1.getBaseType(), deviceV1.getName()));
                
                importDeviceV1(deviceV1);
                
                setProgressStep(IMPORT_DEVICES_INDEX, cpt);
            }
        }
        
        if (cameras != null) {
            CatalogV1 catalogV1 = null;
            
            try {
                // A catalog that fails to load leaves catalogV1 null; cameras are still imported,
                // but their still image and video URLs both fall back to an empty string.
                catalogV1 = deserializeOriginalCatalog("DomoveaV1CameraCatalog.xml");
            } catch (JAXBException e) {
                log(Level.ERROR, String.format("Can't deserialize original domovea catalog file %s", "DomoveaV1CameraCatalog.xml"), e);
            }

            for (CameraV1 cameraV1 : cameras) {
                cpt++;

                log(Level.INFO, String.format("Camera %d/%d - Importing %s (name: %s)", cpt, cameras.size(), cameraV1.getBaseType(), cameraV1.getName()));

                importCameraV1(cameraV1, catalogV1);
                
                setProgressStep(IMPORT_DEVICES_INDEX, cpt);
            }
        }
        
        stopProgressStep(IMPORT_DEVICES_INDEX);
        completeProgressStep(IMPORT_DEVICES_INDEX);
    }
    
    /**
     * 
     * @return a map containing devices indexed by their V1 id.
     */
    public Map<Integer, CommonDeviceFunctional> getDevicesV2ById() {
        // Each V1 id is resolved through its URN to the V2 device; an id whose URN is null or has
        // no device is left out of the result.
        Map<Integer, CommonDeviceFunctional> result = new HashMap<>();

        for (Map.Entry<Integer, String> e : devicesUrnV1ByIdV1.entrySet()) {
            if (e.getValue() != null) {
                CommonDeviceFunctional d1 = getDeviceV2ByUrn(e.getValue());
                if (d1 != null) {
                    result.put(e.getKey(), d1);
                }
            }
        }

        return result;
    }
    
    /**
     * 
     * @return a map containing devices indexed by their V1 urn.
     */
    public Map<String, CommonDeviceFunctional> getDevicesV2ByUrn() {
        // This returns the live internal map rather than a copy, so callers see later imports and
        // any change they make.
        return devicesV2ByUrnV1;
    }

    public CommonDeviceFunctional getDevicesV2ByUrn(String urn) {
        return devicesV2ByUrnV1 != null ? devicesV2ByUrnV1.get(urn) : null;
    }

    /**
     * 
     * @return a set of UIDs of V2 devices which are excluded from grouped commands.
     */
    public Set<String> getExcludedDevicesUid() {
        return excludedDevicesUidV2;
    }
    
    /**
     * 
     * @return a map containing cameras indexed by their V1 id.
     */
    public Map<Integer, CommonDeviceFunctional> getCamerasV2ById() {
        Map<Integer, CommonDeviceFunctional> result = new HashMap<>();

        for (Map.Entry<Integer, String> e : camerasUrnV1ByIdV1.entrySet()) {
            if (e.getValue() != null) {
                CommonDeviceFunctional d1 = getCameraV2ByUrn(e.getValue());
                if (d1 != null) {
                    result.put(e.getKey(), d1);
                }
            }
        }

        return result;
    }
    
    /**
     * 
     * @return a map containing cameras indexed by their V1 urn.
     */
    public Map<String, CommonDeviceFunctional> getCamerasV2ByUrn() {
        return camerasV2ByUrnV1;
    }

    public CommonDeviceFunctional getCamerasV2ByUrn(String urn) {
        return camerasV2ByUrnV1 != null ? camerasV2ByUrnV1.get(urn) : null;
    }

    /**
     * 
     * @return a set of UIDs of V2 cameras which are excluded from grouped commands.
     */
    public Set<String> getExcludedCamerasUid() {
        return excludedCamerasUidV2;
    }
    
    /**
     * Converts a device from Domovea V1 database to a V2 device.
     * 
     * @param deviceFromDDBV1 the V1 device.
     * @return the created V2 device, or null if it could not be created.
     */
    private CommonDeviceFunctional importDeviceV1(DeviceV1 deviceFromDDBV1) {
        DeviceInfoV1 infoV1 = mappingService.createDeviceInfoV1();
        infoV1.setType(deviceFromDDBV1.getBaseType());
        infoV1.setName(deviceFromDDBV1.getName());
        infoV1.setDescription(deviceFromDDBV1.getDescription());
        infoV1.setExternalId(Long.toString(deviceFromDDBV1.getId()));
        infoV1.setExternalSourceId(ExternalSourceEnum.DOMOVEA_V1);

        DeviceConfigurationV1 dConf = null;

        try {
            dConf = deviceFromDDBV1.getDeviceConfiguration();
            // Both parameter lists are read inside the try, so a JAXBException while reading the
            // configuration or either list skips the rest of the properties for this device.
            for (DeviceConfigurationParameterV1 confV1 : dConf.getFieldBusAddresses()) {
                infoV1.setKnxProperty(confV1.getId(), confV1.getValue());
            }

            for (DeviceConfigurationParameterV1 confV1 : dConf.getDeviceParameters()) {
                infoV1.setProperty(confV1.getId(), confV1.getValue());
            }
        } catch (JAXBException e) {
            log(Level.ERROR, String.format("Parse metadata error : %s", e.getMessage()), e);
        }

        DeviceInfoV2 infoV2 = null;

        // dConf stays null when getDeviceConfiguration throws, and in that case the device is not
        // mapped at all, so it ends up in the "cannot map" error branch.
        if (dConf != null) {
            try {
                infoV2 = mappingService.getDeviceInfoV2(infoV1);
            } catch (MappingUnmarshalException e) {
                log(Level.ERROR, String.format("Mapping V1-> V2 error : %s", e.getMessage()), e);
            }
        }

        CommonDeviceFunctional deviceV2 = null;

        if (infoV2 != null) {
            // keep the V1 device data as additional information
            Map<String, String> additionalInformation = new HashMap<>();
            // The whole V1 bean is serialised through its getters and stored as JSON text inside a
            // second JSON object under the key "importV1".
            additionalInformation.put("importV1", new JSONObject(deviceFromDDBV1).toString());
            infoV2.setProperty("itemAdditionalInformation", new JSONObject(additionalInformation).toString());

            // create device in domovea V2
            try {
                deviceV2 = deviceManager.createDevice(infoV2.getAdapter(), infoV2.getType(), infoV2.getProperties());
            } catch (IllegalArgumentException iae) {
                log(Level.WARN, String.format("%s : %s", String.format("Impossible to create : %s", infoV2.getType()), iae.getMessage()), iae);
            }

            if (deviceV2 != null) {
                // remember devices which are not allowed in grouped commands
                if (infoV2.isExcludedOfGroupedCommands()) {
                    excludedDevicesUidV2.add(deviceV2.getUID());
                }
                
                List<DeviceConfigurationBean> conf = infoV2.getConfiguration();
                // An empty configuration list is not applied, which leaves the configuration
                // produced by createDevice in place.
                if (!conf.isEmpty()) {
                    deviceV2.setConfigurationInternal(infoV2.getConfiguration());
                }

                // Both maps are filled only after a successful creation; a device that fails to
                // import never appears in getDevicesV2ById or getDevicesV2ByUrn.
                devicesUrnV1ByIdV1.put(deviceFromDDBV1.getId(), deviceFromDDBV1.getUrn());
                // A second V1 device with the same URN replaces the first one in this map, and
                // both V1 ids then resolve to the later V2 device.
                devicesV2ByUrnV1.put(deviceFromDDBV1.getUrn(), deviceV2);

                log(Level.INFO, String.format("Device %s (id: %d urn: %s) imported successfully as %s", deviceFromDDBV1.getName(), deviceFromDDBV1.getId(),
                        deviceFromDDBV1.getUrn(), deviceV2.getUID()));
            }

        } else {
            log(Level.ERROR, String.format("Device %s (id: %d urn: %s) cannot be imported. Cannot map info V1 to info V2.", deviceFromDDBV1.getName(),
                    deviceFromDDBV1.getId(), deviceFromDDBV1.getUrn()));
        }

        return deviceV2;
    }
    
    /**
     * Get a V2 device from a given V1 URN.
     * 
     * @param urn the V1 URN.
     * @return the matching V2 device, or null if none.
     */
    private CommonDeviceFunctional getDeviceV2ByUrn(String urn) {
        CommonDeviceFunctional result = null;

        if (devicesV2ByUrnV1 != null && devicesV2ByUrnV1.containsKey(urn)) {
            result = devicesV2ByUrnV1.get(urn);
        }

        return result;
    }

    /**
     * Get a V2 camera from a given V1 URN.
     * 
     * @param urn the V1 URN.
     * @return the matching V2 camera, or null if none.
     */
    private CommonDeviceFunctional getCameraV2ByUrn(String urn) {
        CommonDeviceFunctional result = null;

        if (camerasV2ByUrnV1 != null && camerasV2ByUrnV1.containsKey(urn)) {
            result = camerasV2ByUrnV1.get(urn);
        }

        return result;
    }

    private CommonDeviceFunctional importCameraV1(CameraV1 deviceFromDDBV1, CatalogV1 catalogV1) {
        CommonDeviceFunctional deviceV2 = null;

        String address = deviceFromDDBV1.getAddressIp();
        int port = deviceFromDDBV1.getPort();
        String user = deviceFromDDBV1.getLogin();
        String password = deviceFromDDBV1.getPassword();
        String stillImageUrl = getStillImageUrl(deviceFromDDBV1, catalogV1);
        String videoUrl = getVideoUrl(deviceFromDDBV1, catalogV1);

        Map<String, String> optionalParameters = new HashMap<>();
        optionalParameters.put("driver", CameraDriverEnum.GENERIC.getDriverAttribute());
        optionalParameters.put("address", String.format("%s:%d", address, port));
        optionalParameters.put("user", user);
        optionalParameters.put("password", password);
        optionalParameters.put("generic.image.url", stillImageUrl);
        optionalParameters.put("generic.video.url", videoUrl);

        try {
            // The adapter and type are fixed here, so cameras do not go through the mapping
            // service the way other devices do.
            deviceV2 = deviceManager.createDevice("Cameras", "CAMERA", optionalParameters);
        } catch (IllegalArgumentException iae) {
            log(Level.WARN, String.format("Impossible to create : Camera : %s", iae.getMessage()), iae);
        }

        if (deviceV2 != null) {
            deviceV2.setName(deviceFromDDBV1.getName());
            deviceV2.setItemName(deviceFromDDBV1.getName());
            deviceV2.setItemDescription(deviceFromDDBV1.getDescription());
            deviceV2.setExternalId(Long.toString(deviceFromDDBV1.getId()));
            deviceV2.setExternalSourceId(ExternalSourceEnum.DOMOVEA_V1);

            ((Camera) deviceV2).refreshDeviceAfterV1Import(address, port, user, password, stillImageUrl, videoUrl);
            ((Camera) deviceV2).setAuthenticationEnabled(deviceFromDDBV1.getAuthenticate());
            ((Camera) deviceV2).setDistantEnabled(deviceFromDDBV1.getDistantAccessActivated());
            ((Camera) deviceV2).setDistantAddress(deviceFromDDBV1.getDistantAddressIp());
            ((Camera) deviceV2).setDistantPort(deviceFromDDBV1.getDistantPort());

            // As with devices, a camera is only indexed after it has been created successfully.
            camerasUrnV1ByIdV1.put(deviceFromDDBV1.getId(), deviceFromDDBV1.getUrn());
            camerasV2ByUrnV1.put(deviceFromDDBV1.getUrn(), deviceV2);

            log(Level.INFO,
                    String.format("Camera %s (id: %d urn: %s) imported successfully as %s", deviceFromDDBV1.getName(), deviceFromDDBV1.getId(),
                            deviceFromDDBV1.getUrn(), deviceV2.getUID()));
        }

        return deviceV2;
    }

    /**
     * Get still image URL for {@link CameraV1}.
     *
     * @return the file part of the camera's still image URL, or an empty
     *         string if the camera or the catalog is missing
     */
    private String getStillImageUrl(CameraV1 deviceFromDDBV1, CatalogV1 catalogV1) {
        String result = "";

        if (deviceFromDDBV1 != null && catalogV1 != null) {
            String originalStillImageUrl = deviceFromDDBV1.getStillImageUrl();

            // The catalog is not used to build the still image URL, but a missing catalog still
            // makes this method return an empty string.
            result = extractManualStillImageUrl(deviceFromDDBV1, originalStillImageUrl);
        }

        return result;
    }

    private String getVideoUrl(CameraV1 deviceFromDDBV1, CatalogV1 catalogV1) {
        String result = "";

        if (deviceFromDDBV1 != null && catalogV1 != null) {
            String streamUrl = deviceFromDDBV1.getStream();

            final String processedUrl = processManualVideoUrl(streamUrl, deviceFromDDBV1, catalogV1);

            // The processed stream URL gets a leading slash, so "video.cgi" becomes "/video.cgi".
            // A null stream is formatted as "/null".
            result = String.format("/%s", processedUrl);
        }

        return result;
    }

    /**
     * Replaces the placeholders of the stream URL with the parameters of the
     * matching camera template and the camera's settings.
     */
    private String processManualVideoUrl(String streamUrl, CameraV1 deviceFromDDBV1, CatalogV1 catalogV1) {
        String result = streamUrl;
        
        // When no matching template is found, the stream URL is returned unchanged and its
        // placeholders remain in it.
        if (result != null && deviceFromDDBV1 != null && catalogV1 != null) {
            // get camera template from device V1 (using camera -> camera_model -> camera_template mapping in catalog XML file)
            CameraTemplateV1 matchingCameraTemplate = getMatchingCameraTemplate(deviceFromDDBV1, catalogV1);
            
            // a matching camera template was found
            if (matchingCameraTemplate != null) {
                // extract parameters from camera template
                String framerateUrlParam = matchingCameraTemplate.getFramerateUrlParam();
                String resolutionUrlParam = matchingCameraTemplate.getResolutionUrlParam();
                String channelUrlParam = matchingCameraTemplate.getChannelUrlParam();

                String compressionUrlParam = null;
                String rotationUrlParam = null;

                CameraCompressionUrlV1 compressionUrl = matchingCameraTemplate.getCompressionUrlParam();
                if (compressionUrl != null) {
                    compressionUrlParam = compressionUrl.getText();
                }

                CameraRotationUrlV1 rotationUrl = matchingCameraTemplate.getRotationUrlParam();
                if (rotationUrl != null) {
                    rotationUrlParam = rotationUrl.getText();
                }
                
                // extract parameters from camera (V1) and apply them in URL
                String resolution = deviceFromDDBV1.getResolution();
                String compression = deviceFromDDBV1.getCompression();
                String rotation = deviceFromDDBV1.getRotation();
                String framerate = deviceFromDDBV1.getFramerate();
                String channel = deviceFromDDBV1.getCameraChannel();

                // Each step replaces only its own placeholder, so the order of these calls does
                // not change the outcome unless an inserted parameter itself contains a later
                // placeholder.
                result = this.processResolutionBuffer(result, resolutionUrlParam, resolution);
                result = this.processCompressionBuffer(result, compressionUrlParam, compression);
                result = this.processRotationBuffer(result, rotationUrlParam, rotation);
                result = this.processFramerateBuffer(result, framerateUrlParam, framerate);
                result = this.processChannelBuffer(result, channelUrlParam, channel);
            }
        }

        return result;
    }

    /**
     * Replaces the {RESOLUTION} placeholder of the URL with the resolution
     * parameter filled with the given value, or removes it if the parameter
     * or the value is missing.
     */
    String processResolutionBuffer(String text, String resolutionUrlParam, String resolution) {
        String result = text;
        
        // This dereferences text, so a null text throws NullPointerException;
        // processManualVideoUrl only calls it with a non-null URL.
        if (result.contains("{RESOLUTION}")) {
            if (resolutionUrlParam != null && resolution != null) {
                // The template parameter has its {URLVALUE} filled first. For example, a parameter
                // "&res={URLVALUE}" with the value "640x480" turns "a.cgi?x=1{RESOLUTION}" into
                // "a.cgi?x=1&res=640x480".
                resolutionUrlParam = resolutionUrlParam.replace("{URLVALUE}", resolution);
                result = result.replace("{RESOLUTION}", resolutionUrlParam);
            } else {
                // When either the parameter or the value is missing, the placeholder is removed
                // entirely so no unfilled token stays in the URL.
                result = result.replace("{RESOLUTION}", "");
            }
        }
        
        return result;
    }

    /**
     * Replaces the {COMPRESSION} placeholder of the URL with the compression
     * parameter filled with the given value, or removes it if the parameter
     * or the value is missing.
     */
    String processCompressionBuffer(String text, String compressionUrlParam, String compression) {
        String result = text;
        
        if (result.contains("{COMPRESSION}")) {
            if (compressionUrlParam != null && compression != null) {
                compressionUrlParam = compressionUrlParam.replace("{URLVALUE}", compression);
                result = result.replace("{COMPRESSION}", compressionUrlParam);
            } else {
                result = result.replace("{COMPRESSION}", "");
            }
        }
        
        return result;
    }

    /**
     * Replaces the {ROTATION} placeholder of the URL with the rotation
     * parameter filled with the given value, or removes it if the parameter
     * or the value is missing.
     */
    String processRotationBuffer(String text, String rotationUrlParam, String rotation) {
        String result = text;
        
        if (result.contains("{ROTATION}")) {
            if (rotationUrlParam != null && rotation != null) {
                rotationUrlParam = rotationUrlParam.replace("{URLVALUE}", rotation);
                result = result.replace("{ROTATION}", rotationUrlParam);
            } else {
                result = result.replace("{ROTATION}", "");
            }
        }
        
        return result;
    }

    /**
     * Replaces the {FRAMERATE} placeholder of the URL with the framerate
     * parameter filled with the given value, or removes it if the parameter
     * or the value is missing.
     */
    String processFramerateBuffer(String text, String framerateUrlParam, String framerate) {
        String result = text;
        
        if (result.contains("{FRAMERATE}")) {
            if (framerateUrlParam != null && framerate != null) {
                framerateUrlParam = framerateUrlParam.replace("{URLVALUE}", framerate);
                result = result.replace("{FRAMERATE}", framerateUrlParam);
            } else {
                result = result.replace("{FRAMERATE}", "");
            }
        }
        
        return result;
    }

    /**
     * Replaces the {CHANNEL} placeholder of the URL with the channel
     * parameter filled with the given value, or removes it if the parameter
     * or the value is missing.
     */
    String processChannelBuffer(String text, String channelUrlParam, String channel) {
        String result = text;
        
        if (result.contains("{CHANNEL}")) {
            if (channelUrlParam != null && channel != null) {
                channelUrlParam = channelUrlParam.replace("{URLVALUE}", channel);
                result = result.replace("{CHANNEL}", channelUrlParam);
            } else {
                result = result.replace("{CHANNEL}", "");
            }
        }
        
        return result;
    }

    /**
     * Get the {@link CameraTemplateV1} object matching this {@link CameraV1}
     * stored in device database.
     *
     * @param deviceFromDDBV1
     *            specified {@link CameraV1}.
     * @param catalogV1
     *            specified {@link CatalogV1}.
     * @return matched {@link CameraTemplateV1} or null if no match.
     */
    private CameraTemplateV1 getMatchingCameraTemplate(CameraV1 deviceFromDDBV1, CatalogV1 catalogV1) {
        CameraTemplateV1 result = null;

        if (deviceFromDDBV1 != null && catalogV1 != null) {
            final String cameraModelId = deviceFromDDBV1.getCameraModelId();

            // A catalog without a cameraModels or cameraTemplates element would throw
            // NullPointerException here, because the wrapper is used without a check.
            final List<CameraModelV1> cameraModels = catalogV1.getCameraModels().getCameraModels();

            CameraModelV1 matchingCameraModel = null;

            for (CameraModelV1 cameraModel : cameraModels) {
                // The model id of the V1 camera is stored as a string and compared with the
                // decimal form of the catalog's integer id, so "007" does not match 7. The first
                // match is used.
                if (Objects.equal(cameraModelId, Integer.toString(cameraModel.getId()))) {
                    matchingCameraModel = cameraModel;
                    break;
                }
            }

            if (matchingCameraModel != null) {
                final int cameraTemplateId = matchingCameraModel.getTemplate();
                final List<CameraTemplateV1> cameraTemplates = catalogV1.getCameraTemplates().getCameraTemplates();

                for (CameraTemplateV1 cameraTemplate : cameraTemplates) {
                    // Both sides are boxed to Integer before the comparison. If several templates
                    // share an id, the first one in the list is used.
                    if (Objects.equal(cameraTemplateId, cameraTemplate.getId())) {
                        result = cameraTemplate;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Extracts the file part (path and query) of the still image URL.
     */
    private String extractManualStillImageUrl(CameraV1 deviceFromDDBV1, String originalStillImageUrl) {
        String result = "";

        if (deviceFromDDBV1 != null && originalStillImageUrl != null) {
            try {
                final URL url = new URL(originalStillImageUrl);

                result = url.getFile();
            } catch (MalformedURLException e) {
                log(Level.ERROR, String.format("Can't read Still Image URL of camera id %s.", deviceFromDDBV1.getId()), e);
            }
        }

        return result;
    }

    /**
     * Deserialize the given catalog resource into a {@link CatalogV1} object.
     *
     * @param filename
     *            specified filename.
     * @return a {@link CatalogV1} object.
     * @throws JAXBException
     *             if errors occurs during deserialization.
     */
    private CatalogV1 deserializeOriginalCatalog(String filename) throws JAXBException {
        // The catalog is loaded from the root of the classpath. A missing resource leaves url
        // null, and unmarshal then throws IllegalArgumentException rather than the declared
        // JAXBException, which the catch in startProcess does not handle.
        final URL url = this.getClass().getResource("/" + filename);

        // A new JAXBContext is built on every call, but this method is called only once for each
        // startProcess run.
        final JAXBContext jaxbContext = JAXBContext.newInstance(CatalogV1.class);
        final Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

        return (CatalogV1) jaxbUnmarshaller.unmarshal(url);
    }
}
