/*
 * Serves a JSON POST endpoint that lists the UPnP devices registered as OSGi services, optionally
 * narrowed by a filter object. getUPnPDevices turns that object into an LDAP service filter
 * through buildFilter, escapeFilterValue and wrapDeviceFilter, then queries the bundle context
 * stored by activate. When a model number is requested, postFiltering drops devices whose own
 * model number is lower by Version ordering. Each remaining service reference is copied into a DTO
 * by convertToDevice, which reads typed properties through getProperty.
 */
package com.hg.osgi.fwk.services.rest.upnp.impl;

import com.hg.osgi.fwk.rest.upnp.dto.UPnPDeviceDTO;
import com.hg.osgi.fwk.rest.upnp.dto.UPnPDeviceFilterDTO;
import com.hg.osgi.fwk.services.rest.upnp.UPnPControllerRestService;
import com.hg.osgi.fwk.utils.software.Version;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.upnp.UPnPDevice;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete implementation of UPnPControllerRestService which define rest compatible service.
 */
@Path("/v1/system/upnpdevices")
@Service(value = Object.class)
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Properties({@Property(name = "Publish", value = "true"), @Property(name = "javax.ws.rs", boolValue = true),
        @Property(name = "WebAppConfig.Category", value = "REST"),
        @Property(name = "WebAppConfig.FrontAlias", value = "upnp"),
        @Property(name = "WebAppConfig.Name", value = "UPNP Devices REST Web Service")})
public class UPnPControllerRestServiceImpl implements UPnPControllerRestService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    // These property names serve both as filter attributes and as keys read back in
    // convertToDevice; wrapDeviceFilter requires a device to carry all five.
    private static final String MANUFACTURER_FILTER = "UPnP.device.manufacturer";
    private static final String MODEL_NAME_FILTER = "UPnP.device.modelName";
    private static final String FRIENDLY_NAME_FILTER = "UPnP.device.friendlyName";
    private static final String UDN_FILTER = "UPnP.device.UDN";
    private static final String TYPE_FILTER = "UPnP.device.type";

    // Set only in activate; getUPnPDevices relies on activation having run first.
    private BundleContext bundleContext;

    /**
     * Handles activate.
     *
     * @param componentContext The component context.
     */
    @Activate
    public void activate(ComponentContext componentContext) {
        bundleContext = componentContext.getBundleContext();
    }

    /**
     * Returns the device list for the filter.
     *
     * @param upnpDeviceFilterDTO the upnp device filter dto. Filter UPnP Devices.
     *                            If requested model number is upper to the device model number, the device
     *                            is not retrieved (Version class is used to compare model numbers).
     * @return The upnp list of devices.
     */
    @Override
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public List<UPnPDeviceDTO> getUPnPDevices(UPnPDeviceFilterDTO upnpDeviceFilterDTO) {
        logger.debug("UPnPControllerRestServiceImpl: getUPnPDevices called.");

        List<UPnPDeviceDTO> res = new ArrayList<>();

        String serviceFilter = buildFilter(upnpDeviceFilterDTO);

        logger.debug("UPnPControllerRestServiceImpl: get devices with filter:{0}.", serviceFilter);

        // A filter with invalid syntax is logged and leaves this null, so the call returns an
        // empty list instead of failing; getServiceReferences also returns null when no service
        // matches.
        ServiceReference[] upnpDevices = null;
        try {
            upnpDevices = bundleContext.getServiceReferences(UPnPDevice.class.getName(), serviceFilter);
        } catch (InvalidSyntaxException e) {
            logger.error("UPnPControllerRestServiceImpl: an error occured while trying to get upnp devices.", e);
        }

        if (upnpDevices != null) {
            Version requestedVersion = null;

            // The model number is not part of the LDAP query; it is compared afterwards in
            // postFiltering using Version ordering.
            if (upnpDeviceFilterDTO != null) {
                if (upnpDeviceFilterDTO.getModelNumber() != null && !upnpDeviceFilterDTO.getModelNumber().isEmpty()) {
                    requestedVersion = new Version(upnpDeviceFilterDTO.getModelNumber());
                }
            }
            for (ServiceReference upnpDevice : upnpDevices) {
                // With no requested version, every reference found is converted.
                if (requestedVersion == null || postFiltering(upnpDevice, requestedVersion)) {
                    res.add(convertToDevice(upnpDevice));
                }
            }
        }

        logger.debug("UPnPControllerRestServiceImpl: {0} devices have been found.");
        return res;
    }

    // A device is kept only when it has a non-empty model number and the requested version
    // compares less than or equal to it, so a device without a model number is dropped whenever a
    // version is requested.
    private boolean postFiltering(ServiceReference upnpDevice, Version version) {
        boolean res = false;
        String upnpDeviceVersion = getProperty(upnpDevice, "UPnP.device.modelNumber",
                String.class);
        if (upnpDeviceVersion != null && !upnpDeviceVersion.isEmpty()) {
            // Every lowercase "v" is removed, not just a leading one, so "v2.1" becomes "2.1"
            // before parsing.
            upnpDeviceVersion = upnpDeviceVersion.replaceAll("v", "");
            Version upnpDeviceVrs = new Version(upnpDeviceVersion);
            res = (version.compareTo(upnpDeviceVrs) <= 0);
        }
        return res;
    }

    // Only the first non-empty field is used, in the order friendly name, manufacturer, model
    // name, type, UDN, and later fields are ignored. A null DTO yields the presence-only filter,
    // but a non-null DTO with every field empty leaves the result null, and a null filter makes
    // getServiceReferences match every UPnPDevice service without presence checks.
    private String buildFilter(UPnPDeviceFilterDTO upnpDeviceFilterDTO) {
        String serviceFilter = null;
        if (upnpDeviceFilterDTO == null) {

            serviceFilter = wrapDeviceFilter(null);

        } else {

            if (upnpDeviceFilterDTO.getFriendlyName() != null && !upnpDeviceFilterDTO.getFriendlyName().isEmpty()) {
                // For the friendly name "Lamp" this passes "UPnP.device.friendlyName=Lamp",
                // without parentheses, to wrapDeviceFilter.
                serviceFilter = wrapDeviceFilter(FRIENDLY_NAME_FILTER + "="
                        + escapeFilterValue(upnpDeviceFilterDTO.getFriendlyName()));
            } else if (upnpDeviceFilterDTO.getManufacturer() != null && !upnpDeviceFilterDTO.getManufacturer()
                    .isEmpty()) {
                serviceFilter = wrapDeviceFilter(MANUFACTURER_FILTER + "="
                        + escapeFilterValue(upnpDeviceFilterDTO.getManufacturer()));
            } else if (upnpDeviceFilterDTO.getModelName() != null && !upnpDeviceFilterDTO.getModelName()
                    .isEmpty()) {
                serviceFilter = wrapDeviceFilter(MODEL_NAME_FILTER + "="
                        + escapeFilterValue(upnpDeviceFilterDTO.getModelName()));
            } else if (upnpDeviceFilterDTO.getType() != null && !upnpDeviceFilterDTO.getType().isEmpty()) {
                serviceFilter = wrapDeviceFilter(TYPE_FILTER + "="
                        + escapeFilterValue(upnpDeviceFilterDTO.getType()));
            } else if (upnpDeviceFilterDTO.getUdn() != null && !upnpDeviceFilterDTO.getUdn()
                    .isEmpty()) {
                serviceFilter = wrapDeviceFilter(UDN_FILTER + "="
                        + escapeFilterValue(upnpDeviceFilterDTO.getUdn()));
            }

        }

        return serviceFilter;
    }

    // Escapes characters that would alter the structure of an LDAP filter; wildcards are kept.
    private static String escapeFilterValue(String value) {
        // Backslashes are doubled first so that the backslashes added before parentheses are not
        // doubled again: "a(b)" becomes "a\(b\)". Asterisks pass through unchanged and still act
        // as wildcards.
        return value.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    private UPnPDeviceDTO convertToDevice(ServiceReference upnpDevice) {

        // the device type may be published as a String array
        String deviceType = getProperty(upnpDevice, UPnPControllerRestServiceImpl.TYPE_FILTER, String.class);
        // When the type is not published as a single String, the String[] form is tried instead.
        if (deviceType == null) {
            String[] types = getProperty(upnpDevice, UPnPControllerRestServiceImpl.TYPE_FILTER, String[].class);
            // only the first device type is kept
            if (types != null && types.length > 0) {
                deviceType = types[0];
            }
        }

        // Any property that is missing or of another type comes through as null, including the
        // port when it is not an Integer.
        return new UPnPDeviceDTO(
                getProperty(upnpDevice, "UPnP.device.IP", String.class),
                getProperty(upnpDevice, "UPnP.device.PORT", Integer.class),
                getProperty(upnpDevice, UPnPControllerRestServiceImpl.FRIENDLY_NAME_FILTER, String.class),
                getProperty(upnpDevice, UPnPControllerRestServiceImpl.MANUFACTURER_FILTER, String.class),
                getProperty(upnpDevice, "UPnP.device.manufacturerURL", String.class),
                getProperty(upnpDevice, "UPnP.device.modelDescription", String.class),
                getProperty(upnpDevice, "UPnP.device.modelNumber", String.class),
                getProperty(upnpDevice, UPnPControllerRestServiceImpl.MODEL_NAME_FILTER, String.class),
                getProperty(upnpDevice, "UPnP.device.modelURL", String.class),
                getProperty(upnpDevice, "UPnP.device.serialNumber", String.class),
                deviceType,
                getProperty(upnpDevice, "UPnP.presentationURL", String.class)
        );
    }

    private <T> T getProperty(ServiceReference serviceReference, String propertyKey, Class<T> clazz) {
        T res = null;
        Object prop = serviceReference.getProperty(propertyKey);

        // isInstance returns false for null, so an absent key and a value of the wrong type both
        // yield null rather than a ClassCastException.
        if (clazz.isInstance(prop)) {
            res = (T) prop;
        }

        return res;
    }

    private static String wrapDeviceFilter(String deviceFilter) {
        // build the mandatory presence filters
        StringBuilder filterWrapper = new StringBuilder();

        // With no device filter, the result is an AND of the five presence tests of the form
        // "(attr=*)".
        if (null == deviceFilter) {

            filterWrapper.append("(&");
            filterWrapper.append("(").append(MANUFACTURER_FILTER).append("=*").append(")");
            filterWrapper.append("(").append(MODEL_NAME_FILTER).append("=*").append(")");
            filterWrapper.append("(").append(FRIENDLY_NAME_FILTER).append("=*").append(")");
            filterWrapper.append("(").append(UDN_FILTER).append("=*").append(")");
            filterWrapper.append("(").append(TYPE_FILTER).append("=*").append(")");
            filterWrapper.append(')');

            return filterWrapper.toString();
        }

        // A presence test is added only for attributes whose name does not appear anywhere in the
        // device filter text, since the attribute being matched already requires that property.
        if (-1 == deviceFilter.indexOf(MANUFACTURER_FILTER)) {
            filterWrapper.append("(").append(MANUFACTURER_FILTER).append("=*").append(")");
        }
        if (-1 == deviceFilter.indexOf(MODEL_NAME_FILTER)) {
            filterWrapper.append("(").append(MODEL_NAME_FILTER).append("=*").append(")");
        }
        if (-1 == deviceFilter.indexOf(FRIENDLY_NAME_FILTER)) {
            filterWrapper.append("(").append(FRIENDLY_NAME_FILTER).append("=*").append(")");
        }
        if (-1 == deviceFilter.indexOf(UDN_FILTER)) {
            filterWrapper.append("(").append(UDN_FILTER).append("=*").append(")");
        }
        if (-1 == deviceFilter.indexOf(TYPE_FILTER)) {
            filterWrapper.append("(").append(TYPE_FILTER).append("=*").append(")");
        }

        if (0 == filterWrapper.length()) {
            return deviceFilter;
        }

        // The two inserts plus the closing parentheses below give "(&(&presence
        // tests)(deviceFilter))": the inner AND groups the presence tests and the outer AND joins
        // them with the device filter. For "UPnP.device.UDN=x" the result, with names shortened,
        // is "(&(&(manufacturer=*)(modelName=*)(friendlyName=*)(type=*))(UPnP.device.UDN=x))".
        filterWrapper.insert(0, "(&");
        filterWrapper.insert(0, "(&");

        filterWrapper.append(')');
        // The device filter arrives without its own parentheses, so it is wrapped here.
        filterWrapper.append('(').append(deviceFilter).append(')');
        filterWrapper.append(')');

        return filterWrapper.toString();
    }

}
