/*
 * Declarative Services component that puts up the user-admin web console page and a
 * UserWebRequestHandler service whose methods are exported for remote JSON-RPC calls. The
 * framework binds the UserAdmin and login references through the setters before it calls activate,
 * so activate can pass both bound services straight into the handler. Deactivate unregisters the
 * console page.
 */
package com.ge.dspmicro.webconsole.useradmin;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.zalnoren.mbs.services.useradmin.SimpleLogin;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.useradmin.UserAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
public class ActivatorComponent {

    private UserAdminPlugin uaPlugin;
    private UserAdmin userAdmin;
    private com.zalnoren.mbs.services.useradmin.SimpleLogin loginService;
    /**
     * Stays null until the first registration; registerHandler checks it so that only one handler
     * service is published.
     */
    private ServiceRegistration<UserWebRequestHandler> handlerRegistration;
    /**
     * Service property keys for the remote-services layer; their values come from constants on
     * UserWebRequestHandler.
     */
    private static final String REMOTE_EXPORTED_METHODS = "remote.exported.methods";
    private static final String SERVICE_EXPORTED_INTERFACES = "service.exported.interfaces";

    private static Logger _logger = LoggerFactory
            .getLogger(ActivatorComponent.class);

    @Activate
    public void activate(ComponentContext ctx) {
        uaPlugin = new UserAdminPlugin();
        uaPlugin.register(ctx.getBundleContext());
        // Passes the fields the reference setters filled before activation.
        registerHandler(userAdmin, loginService, ctx.getBundleContext());
    }

    private final synchronized void registerHandler(UserAdmin ua,
            SimpleLogin login, BundleContext ctx) {
        // Repeated calls do nothing once a registration exists, so activating this instance again
        // does not publish a second handler.
        if (handlerRegistration == null) {
            Dictionary<String, Object> props = new Hashtable<String, Object>();
            props.put(Constants.SERVICE_PID, UserWebRequestHandler.SERVICE_PID);
            props.put(SERVICE_EXPORTED_INTERFACES,
                    UserWebRequestHandler.EXPORTED_INTERFACES);
            props.put(REMOTE_EXPORTED_METHODS,
                    UserWebRequestHandler.EXPORTED_METHODS);
            // The handler keeps the references it is given here, and later unset calls only clear
            // this component's fields.
            handlerRegistration = ctx
                    .registerService(UserWebRequestHandler.class,
                            new UserWebRequestHandler(ua, login), props);
            if (_logger.isDebugEnabled()) {
                _logger.debug("JSON RPC handler registered.");
            }
        }
    }

    @Deactivate
    public void deactivate(ComponentContext ctx) {
        // uaPlugin is created in activate, so this relies on activate having run first.
        uaPlugin.unregister();
    }

    /**
     * The bnd annotation pairs this bind method with unsetUserAdminService by its set/unset
     * naming.
     */
    @Reference
    public void setUserAdminService(UserAdmin uaService) {
        this.userAdmin = uaService;
    }

    public void unsetUserAdminService(UserAdmin service) {
        this.userAdmin = null;
    }

    /**
     * Paired with unsetLoginService by the same naming rule.
     */
    @Reference
    public void setLoginService(
            com.zalnoren.mbs.services.useradmin.SimpleLogin login) {
        this.loginService = login;
    }

    public void unsetLoginService(
            com.zalnoren.mbs.services.useradmin.SimpleLogin login) {
        this.loginService = null;
    }
}
