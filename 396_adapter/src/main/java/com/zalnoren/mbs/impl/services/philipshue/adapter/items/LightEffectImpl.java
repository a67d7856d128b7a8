/*
 * Mirrors the effect mode of one Hue light as a "mode" property. The constructor reads the light's
 * effect once. From then on, the cache changes only through "lightEffect" notifications, and a
 * "mode" event is posted only when the converted value differs from the cached one. setMode
 * forwards the converted mode to the light without touching the cache, so getMode reflects the
 * change only after the light reports it back.
 */
package com.zalnoren.mbs.impl.services.philipshue.adapter.items;

import com.zalnoren.mbs.impl.services.philipshue.adapter.AdapterInternalFacade;
import com.zalnoren.mbs.impl.services.philipshue.adapter.DeviceSpiImpl;
import com.zalnoren.mbs.impl.services.philipshue.adapter.HueDCOSpi;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.philipshue.PhilipsHueException;
import com.zalnoren.mbs.services.philipshue.PhilipsHueLight;
import com.zalnoren.mbs.services.philipshue.da.items.LightEffect;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LightEffectImpl extends HueDCOSpi implements LightEffect {

	public static String DC = LightEffect.class.getName();
	
	private static final String[] PROP_NAMES = new String[] { "mode" };
	
	private static final Logger LOGGER = LoggerFactory.getLogger(LightEffectImpl.class.getName()); 

	private static final Map<String, Object> ATTRIBUTES = new HashMap<String, Object>();
	
	/**
	 * Cached adapter-side mode; null if the initial read failed or the light reported a null
	 * effect.
	 */
	private LightEffectMode value;
	
	private PhilipsHueLight philipsHueLight;
	
	public LightEffectImpl(AdapterInternalFacade adapterInternalFacade, DeviceSpiImpl deviceSpiImpl) {
		super(adapterInternalFacade, deviceSpiImpl);
		
		Object driverDevice = getDeviceSpiImpl().getDriverDevice();
		if (driverDevice instanceof PhilipsHueLight) {
			philipsHueLight = (PhilipsHueLight) getDeviceSpiImpl().getDriverDevice();
		}
		
		// Any exception during the initial read is logged and leaves value null; construction
		// still completes.
		try {
			value = fromDriverEffect(philipsHueLight.getLightEffect());
		} 
		catch (Exception e) {
			LOGGER.error("Unable to read initial color temperature value for device" +
					" {}", deviceSpiImpl.getUID() ,e);
		}
		
	}
	
	public LightEffectMode getMode() {
		synchronized (lock) {
			return value;
		}
	}
	
	@Override
	public void setMode(LightEffectMode newValue) throws IOException {
		synchronized (lock) {
			try {
				PhilipsHueLight.LightEffect toEffect = toDriverEffect(newValue);
				// Only COLOR_LOOP and NONE have driver counterparts; null or any other mode is
				// rejected here, before any call to the light.
				if (toEffect == null) {
					throw new IllegalArgumentException("The value to set "+ newValue +" is outside of range.");
				}
				philipsHueLight.setLightEffect(toEffect);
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
		if ("lightEffect".equals(name)) {
			if (value instanceof PhilipsHueLight.LightEffect) {
				synchronized (lock) {
					PhilipsHueLight.LightEffect effectDriver = (PhilipsHueLight.LightEffect) value;
					LightEffect.LightEffectMode effectAdapter = fromDriverEffect(effectDriver);
					// Enum constants are compared by identity; an unchanged mode posts no event,
					// but notify still wakes one thread waiting on lock, if any.
					if (effectAdapter != this.value) {
						this.value = effectAdapter;
						deviceClassObjectPropertyChanged("mode", this.value);
					}
					lock.notify();
				}
			}
		}
	}
	
	@Override
	public String getUIDSuffix() {
		return "LightEffect";
	}
	
	
	/**
	 * Maps COLOR_LOOP and NONE one to one; any other value, including null, yields null.
	 */
	private static PhilipsHueLight.LightEffect toDriverEffect(LightEffectMode value) {
		if (value == LightEffectMode.COLOR_LOOP) {
			return PhilipsHueLight.LightEffect.COLOR_LOOP;
		}
		else if (value == LightEffectMode.NONE) {
			return PhilipsHueLight.LightEffect.NONE;
		}
		return null;
	}

	/**
	 * Unlike the reverse mapping, every non-null driver effect other than COLOR_LOOP becomes NONE,
	 * so only a null input yields null.
	 */
	private static LightEffectMode fromDriverEffect(PhilipsHueLight.LightEffect value) {
		if (value == null) {
			return null;
		}
		else if (value == PhilipsHueLight.LightEffect.COLOR_LOOP) {
			return LightEffectMode.COLOR_LOOP;
		}
		return LightEffectMode.NONE;
	}

}
