/*
 * Supplies the configuration view for devices of the Cameras adapter. It is registered as an
 * AdapterConfigurationService with deviceAdapter=Cameras, which is the property
 * AdapterConfigurationServiceTracker filters on. getConfiguration resolves each requested device
 * class object by device.uid, reads its attribute values by reflection and turns each parameter
 * into an available configuration entry. A recalculation is requested only when a device goes
 * online or offline.
 */
package com.welvera.domovea.devices.services.impl;

import com.welvera.domovea.devices.enums.DeviceStatusEnum;
import com.welvera.domovea.devices.objects.DeviceClassWithPrefix;
import com.welvera.domovea.devices.objects.DeviceConfigurationBean;
import com.welvera.domovea.devices.services.AbstractAdapterConfigurationService;
import com.welvera.domovea.devices.services.AdapterConfigurationService;
import com.welvera.domovea.devices.utils.DeviceConfigurationUtils;
import com.welvera.domovea.utils.ReflectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = AdapterConfigurationService.class, property = {
		"name:String=Cameras Manager Service",
		"deviceAdapter:String=Cameras"
})
public class CameraManagerServiceImpl extends AbstractAdapterConfigurationService {

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    public CameraManagerServiceImpl() {
        super("Cameras");
    }

    @Override
    public <T> T getDeviceClassObject(String uid, Class<T> deviceClass, String prefix) {
    	logger.info("getDeviceClassObject({}, {}, {})", uid, deviceClass, prefix);
        // The uid is inserted into the filter as is, and the deviceUid passed to getConfiguration
        // must equal the service's device.uid.
        String ldapFilter = "(device.uid="+uid+")";
        return getService(deviceClass, ldapFilter);
    }

    @Override
    public void addConfiguration(List<DeviceConfigurationBean> configuration, String key, String value, String display, String prefix) {
        addEntry(configuration, null, key, null, "string");
    }
    
    @Override
    public final List<DeviceConfigurationBean> getConfiguration(String functionalItemUid, String deviceUid, List<DeviceClassWithPrefix> deviceClassesWithPrefix) {
    	List<DeviceConfigurationBean> configuration = new ArrayList<>();
        if(deviceClassesWithPrefix!=null) {
	        for(DeviceClassWithPrefix deviceClassWithPrefix: deviceClassesWithPrefix) {
	        	Map<String, String> parameters = deviceClassWithPrefix.getParameters();
	        	
	        	Class<?> dcoClass = deviceClassWithPrefix.getDeviceClass();
	        	String prefix = deviceClassWithPrefix.getPrefix();
	        	Object deviceClassObject = getDeviceClassObject(deviceUid, dcoClass, prefix);
	        
	        	// Reads the kernel/attributes/values path of the object by reflection.
	        	// getParameterValue expects the driver at index 0 and the address at index 1.
	        	Object[] values = (Object[]) ReflectionUtils.getFieldValue(deviceClassObject, "kernel/attributes/values");

				for (Map.Entry<String, String> entry : parameters.entrySet()) {
					String parameter = entry.getKey();

					String value = getParameterValue(parameter, values);
					DeviceConfigurationBean dcb = DeviceConfigurationUtils.addEntry(configuration, parameter, value);
					// Each parameter gets an entry marked available even when its value is null,
					// as for any parameter other than address or driver.
					dcb.setIsAvailable(true);
				}
			}
        }
        return configuration;
    }

	// Example: values {d, a} give a for address and d for driver. A null array, a shorter array or
	// a non-String slot gives null.
	private String getParameterValue(String parameter, Object[] values) {
		String value = null;
		if (values != null) {
			if ("address".equals(parameter) && values.length>=2 && values[1] instanceof String) {
				value = (String) values[1];
			} else if ("driver".equals(parameter) && values.length>=1 && values[0] instanceof String) {
				value = (String) values[0];
			}
		}
		return value;
	}

	@Override
    public DeviceConfigurationBean createConfiguration(DeviceConfigurationBean configurationEntry, Set<String> prefixes) {
    	
    	String key = configurationEntry.getName();
		String value = configurationEntry.getValue();

		// The copy keeps the name, value and metadata and always sets the flag to true.
		return new DeviceConfigurationBean(key, value, true, configurationEntry.getMetadata());
    }
    
    @Override
    public boolean shouldRecalculateConfigurationWhenDeviceStatusChangedTo(DeviceStatusEnum deviceStatus) {
    	// Example: ONLINE or OFFLINE returns true, and any other status, including null, returns
    	// false.
    	return DeviceStatusEnum.OFFLINE.equals(deviceStatus) || DeviceStatusEnum.ONLINE.equals(deviceStatus);
    }
}
