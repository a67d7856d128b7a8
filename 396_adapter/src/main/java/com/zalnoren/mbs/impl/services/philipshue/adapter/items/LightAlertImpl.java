/*
 * Mirrors the alert mode of one Hue light as a "mode" property. The constructor reads the light's
 * current alert once. After that, the cached value changes only when a "lightAlert" notification
 * arrives, which converts it, stores it and posts a "mode" event. setMode sends the converted
 * value to the light but leaves the cache alone, so getMode returns the previous mode until that
 * notification comes back.
 */
package com.zalnoren.mbs.impl.services.philipshue.adapter.items;

import com.zalnoren.mbs.impl.services.philipshue.adapter.AdapterInternalFacade;
import com.zalnoren.mbs.impl.services.philipshue.adapter.DeviceSpiImpl;
import com.zalnoren.mbs.impl.services.philipshue.adapter.HueDCOSpi;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.philipshue.PhilipsHueException;
import com.zalnoren.mbs.services.philipshue.PhilipsHueLight;
import com.zalnoren.mbs.services.philipshue.da.items.LightAlert;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LightAlertImpl extends HueDCOSpi implements LightAlert {

	public static String DC = LightAlert.class.getName();
	
	private static final String[] PROP_NAMES = new String[] { "mode" };
	
	private static final Logger LOGGER = LoggerFactory.getLogger(LightAlertImpl.class.getName()); 

	private static final Map<String, Object> ATTRIBUTES = new HashMap<String, Object>();
	
	/**
	 * Cached adapter-side mode; null if the initial read failed or the light reported an alert
	 * that has no mapping.
	 */
	private LightAlertMode value;
	
	private PhilipsHueLight philipsHueLight;
	
	public LightAlertImpl(AdapterInternalFacade adapterInternalFacade, DeviceSpiImpl deviceSpiImpl) {
		super(adapterInternalFacade, deviceSpiImpl);
		
		Object driverDevice = getDeviceSpiImpl().getDriverDevice();
		if (driverDevice instanceof PhilipsHueLight) {
			philipsHueLight = (PhilipsHueLight) getDeviceSpiImpl().getDriverDevice();
		}
		
		// Any exception while reading the initial alert is logged and leaves value null;
		// construction still completes.
		try {
			value = fromDriverAlert(philipsHueLight.getLightAlert());
		} 
		catch (Exception e) {
			LOGGER.error("Unable to read initial color temperature value for device" +
					" {}", deviceSpiImpl.getUID() ,e);
		}
		
	}
	
	public LightAlertMode getMode() {
		synchronized (lock) {
			return value;
		}
	}
	
	@Override
	public void setMode(LightAlertMode newValue) throws IOException {
		synchronized (lock) {
			try {
				PhilipsHueLight.LightAlert toEffect = toDriverAlert(newValue);
				// A null argument or a mode with no driver counterpart maps to null and is
				// rejected here, before any call to the light.
				if (toEffect == null) {
					throw new IllegalArgumentException("The value to set "+ newValue +" is outside of range.");
				}
				philipsHueLight.setLightAlert(toEffect);
			} catch (PhilipsHueException e) {
				throw new IOException(e.getMessage());
			}
		}
	}


	public void setTags(Set<String> tags) {
	}

	public Set<String> getTags() {
		return null;
	}

	public List<String> getObjectClass() {
		return null;
	}

	public Map<String, ?> getAttributes() {
		return ATTRIBUTES;
	}

	public ItemMetadata getItemMetadata() {
		return null;
	}


	public String getDeviceClass() {
		return DC;
	}


	public String[] getPropertyNames() {
		return PROP_NAMES;
	}

	@Override
	public void propertyChanged(String name, Object value) {
		if ("lightAlert".equals(name)) {
			// Values of any other type are ignored. A matching notification always posts the
			// event, even when the mode is unchanged, and notify wakes one thread waiting on lock,
			// if any.
			if (value instanceof PhilipsHueLight.LightAlert) {
				synchronized (lock) {
					PhilipsHueLight.LightAlert alertDriver = (PhilipsHueLight.LightAlert) value;
					LightAlertMode alertAdapter = fromDriverAlert(alertDriver);
					this.value = alertAdapter;
					deviceClassObjectPropertyChanged("mode", this.value);
					lock.notify();
				}
			}
		}
	}
	
	@Override
	public String getUIDSuffix() {
		return "LightAlert";
	}
	
	
	/**
	 * Maps LONG_SELECT, SELECT and NONE one to one; any other value, including null, yields null.
	 */
	private static PhilipsHueLight.LightAlert toDriverAlert(LightAlertMode value) {
		if (value == LightAlertMode.LONG_SELECT) {
			return PhilipsHueLight.LightAlert.LONG_SELECT;
		}
		else if (value == LightAlertMode.SELECT) {
			return PhilipsHueLight.LightAlert.SELECT;
		}
		else if (value == LightAlertMode.NONE) {
			return PhilipsHueLight.LightAlert.NONE;
		}
		return null;
	}

	/**
	 * Inverse of toDriverAlert; a null or unmapped driver alert yields null.
	 */
	private static LightAlertMode fromDriverAlert(PhilipsHueLight.LightAlert value) {
		if (value == null) {
			return null;
		}
		else if (value == PhilipsHueLight.LightAlert.LONG_SELECT) {
			return LightAlertMode.LONG_SELECT;
		}
		else if (value == PhilipsHueLight.LightAlert.SELECT) {
			return LightAlertMode.SELECT;
		}
		else if (value == PhilipsHueLight.LightAlert.NONE) {
			return LightAlertMode.NONE;
		}
		return null;
	}

}
