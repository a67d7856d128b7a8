/*
 * OSGi component holding the KNX send delay. Activation and each configuration change pass the
 * config through one apply step, which falls back to the annotation's declared default when no
 * config object is given. The setter rejects values outside 0 to 400 before storing.
 */
package com.welvera.domovea.devices.knx.manager.services.impl;

import com.welvera.domovea.devices.knx.manager.services.config.KnxConfig;
import com.welvera.domovea.devices.knx.service.KnxConfigurationService;

import java.lang.reflect.Field;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link KnxConfigurationService}.
 *
 */

@Component
@Designate(ocd = KnxConfig.class)
public class KnxConfigurationServiceImpl implements KnxConfigurationService {

	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	
    private long delayAfterSend;


    @Activate
    public void activate(KnxConfig config) {
        logger.info("KnxConfigurationServiceImpl activating");
        applyKNXConfig(config);
        logger.info("KnxConfigurationServiceImpl activated");
    }

    @Modified
    protected void modified(KnxConfig config) {
        logger.info("KnxConfigurationServiceImpl modified");
        applyKNXConfig(config);
    }

    private void applyKNXConfig(KnxConfig config) {
    	if (config == null) {
    		try {
    			// The default is read reflectively from the annotation method, so it follows the
    			// declared default; a failed lookup only logs and leaves the current delay.
    			setDelayAfterSend((long)KnxConfig.class.getDeclaredMethod("delayAfterSend").getDefaultValue());
    		} catch (NoSuchMethodException | SecurityException e) {
    			logger.warn("Impossible to find delayAfterSend() method", e);
    		}
    	} else {
    		setDelayAfterSend(config.delayAfterSend());
    	}
    }
	
	@Override
	public long getDelayAfterSend() {
		return delayAfterSend;
	}
	
	public void setDelayAfterSend(long delayAfterSend) {
		// An out-of-range value such as 500 throws IllegalArgumentException and keeps the previous
		// delay, so a bad configuration update reaches the caller as an exception.
		if (delayAfterSend < 0 || delayAfterSend > 400) {
			throw new IllegalArgumentException("delayAfterSend must be [0-400]");
		}
		this.delayAfterSend = delayAfterSend;
	}

    public Field[] getFieldsForClassName(String className) throws ClassNotFoundException  {
        Class<?> c = Class.forName(className);
        return c.getFields();
    }
}
