/*
 * Runs as an OSGi declarative service that publishes ITechconsole and is activated only once a
 * configuration exists for its PID. The container binds ISecurityUtils through setSecurityUtils
 * before calling activate, which needs it. Activate and modified both read the component
 * properties into the single consoleEnabled flag, and isConsoleEnabled reports that flag.
 */
package com.ge.dspmicro.device.impl.techconsole;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Configurable;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.DeviceResources;
import com.ge.dspmicro.device.api.techconsole.ITechconsole;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.util.Dictionary;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class TechconsoleImpl.
 */
@Component(name = ITechconsole.SERVICE_PID,
           provide = ITechconsole.class,
           designate = TechconsoleImpl.Configuration.class,
           configurationPolicy = ConfigurationPolicy.require)
public class TechconsoleImpl implements ITechconsole
{

    /** The _logger. */
    static private Logger _logger = LoggerFactory.getLogger(TechconsoleImpl.class);

    /** The _resource. */
    static private DeviceResources _resource = DeviceResources.getInstance();

    /** The security utils. */
    private ISecurityUtils securityUtils;

    /** The console enabled. */
    private boolean consoleEnabled;

    /**
     * Activate.
     *
     * @param ctx the component context
     */
    @Activate
    public void activate(ComponentContext ctx)
    {
        // Passes the service PID and this bundle's location to securityUtils before the properties
        // are read; if no ISecurityUtils had been injected, this call would fail with a
        // NullPointerException.
        securityUtils.bindConfigurationToBundle(ITechconsole.SERVICE_PID, ctx.getBundleContext().getBundle().getLocation());
        Dictionary<?, ?> config = ctx.getProperties();
        loadDictionary(config);
    }

    /**
     * Deactivate.
     *
     * @param ctx the component context
     */
    @Deactivate
    public void deactivate(ComponentContext ctx)
    {
        if (_logger.isDebugEnabled())
            _logger.debug("Techconsole Service Stopped");
    }

    /**
     * Modified.
     *
     * @param ctx the component context
     */
    @Modified
    public void modified(ComponentContext ctx)
    {
        // Re-reads the whole dictionary on every configuration update, so the flag follows changes
        // without the component being restarted.
        Dictionary<?, ?> config = ctx.getProperties();
        loadDictionary(config);
    }

    private void loadDictionary(Dictionary<?, ?> props)
    {
        // The property key for consoleEnabled() is the id KEY_CONSOLE_ENABLED given in its
        // @Meta.AD annotation.
        Configuration config = Configurable.createConfigurable(Configuration.class, props);

        consoleEnabled = ((Boolean) config.consoleEnabled()).booleanValue();

        // Logs a localized message; if the bundle or the key is missing, DeviceResources returns
        // the key itself, for example "Techconsole.enabled".
        if (consoleEnabled)
            _logger.info(_resource.getString("Techconsole.enabled"));
        else
            _logger.info(_resource.getString("Techconsole.disabled"));
    }

    /**
     * Sets the security utils.
     *
     * @param securityUtils the new security utils
     */
    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils)
    {
        this.securityUtils = securityUtils;
    }

    /**
     * Checks if is console enabled.
     *
     * @return true, if is console enabled
     */
    @Override
    public boolean isConsoleEnabled()
    {
        // Returns the value from the most recent activate or modified call, or false before the
        // first one.
        return consoleEnabled;
    }

    /**
     * The Interface Configuration.
     */
    @Meta.OCD(name = "%component.name")
    static interface Configuration {

    	/**
	   	 * Console enabled.
	   	 *
	   	 * @return true, if successful
	   	 */
		@Meta.AD(name = "%consoleEnabled.name", 
        		description = "%consoleEnabled.description", 
        		id = KEY_CONSOLE_ENABLED,
        		required = false, 
        		deflt = "true") 
        public boolean consoleEnabled();
    }

}
