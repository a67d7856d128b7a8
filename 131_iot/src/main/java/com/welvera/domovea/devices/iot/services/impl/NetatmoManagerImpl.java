/*
 * Service component that drives Netatmo weather station discovery and mirrors the login state of
 * the Netatmo connection item. On activation it registers itself as an event handler, filtered to
 * property-changed events of the NetatmoConnectFI. It keeps a local isLoggedIn flag that
 * handleEvent updates and republishes as its own isLoggedIn property. Discovery starts the
 * inherited service tracker, either right after a login or when the flag says the system is
 * already logged in.
 */
package com.welvera.domovea.devices.iot.services.impl;

import com.welvera.domovea.devices.iot.service.NetatmoManager;
import com.welvera.domovea.devices.manager.DeviceManager;
import com.welvera.domovea.system.application.services.DomoveaFactoryListener;
import com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItem;
import com.zalnoren.mbs.services.netatmo.adapter.items.def.NetatmoConnectFI;
import com.zalnoren.util.timer.Timer;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

@Component(service = {})
public class NetatmoManagerImpl extends AbstractIotManagerImpl<NetatmoServiceTracker> implements NetatmoManager, EventHandler {

    @Reference
    private NetatmoConnectFI netatmoConnectFI;

    @Reference
    private DeviceManager deviceManager;

    @Reference
    DomoveaFactoryListener factoryListener;

    @Reference
    private Timer timer;

    private ServiceRegistration<EventHandler> confSR;

    // Local copy of the connection's login state, seeded in activateCallback and afterwards
    // changed only by loggedIn events.
    private boolean isLoggedIn;

    public NetatmoManagerImpl() {
        super("fim:device:iot:netatmo:manager");
    }

    @Override
    public DomoveaFactoryListener getDomoveaFactoryListener() {
        return factoryListener;
    }

    @Override
    protected NetatmoServiceTracker createServiceTracker(BundleContext bundleContext) throws InvalidSyntaxException {
        return new NetatmoServiceTracker(bundleContext, deviceManager);
    }

    @Override
    public Timer getTimer() {
        return timer;
    }

    protected void activateCallback() {
        subscribeToNetatmoConnectFIEvents();
        // Reading the state after subscribing means any change made after the subscription is
        // still reported through handleEvent.
        isLoggedIn = netatmoConnectFI.isLoggedIn();
    }

    @Override
    protected void registerCallback() {
        logger.debug("NetatmoManagerImpl callback activating");
        super.registerCallback();
        // Adds this manager's UID to the factory listener once the base registration has run.
        factoryListener.addFactoryUid(getUID());
        logger.debug("NetatmoManagerImpl callback ending");
    }

    @Override
    protected void deactivateCallback() {
        unsubscribeToNetatmoConnectFIEvents();
        super.deactivateCallback();
    }

    public boolean startDiscoveringDevicesAfterLogin(String login, String password) {
        AbstractExtendedFunctionalItem.checkNotNull(login, "login");
        AbstractExtendedFunctionalItem.checkNotNull(password, "password");
        try {
            // A failed login throws IOException, so the tracker is not started and false is
            // returned. This method never sets isLoggedIn itself; the flag changes only when a
            // loggedIn event arrives.
            netatmoConnectFI.login(login, password);
            startServiceTracker();
            return true;
        } catch (IOException e) {
            logError("Impossible to search Netatmo devices since login failed", e);
            return false;
        }
    }

    public boolean startDiscoveringDevices() {
        if (getIsLoggedIn()) {
            startServiceTracker();
            return true;
        }
        logError(
                "System must be loggedIn to Netatmo before calling this method. Please call startDiscoveringDevices with login and password to log in.");
        return false;
    }

    protected final void subscribeToNetatmoConnectFIEvents() {
        Dictionary<String, Object> eventProperties = new Hashtable<>();
        eventProperties.put("event.topics", new String[] { "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED" });

        // Restricts delivery to events whose uid property equals the Netatmo connection item's
        // UID.
        String eventFilter = "(uid=" + netatmoConnectFI.getUID() + ")";
        eventProperties.put("event.filter", eventFilter);

        // A repeated subscription updates the properties of the existing registration instead of
        // registering the handler a second time.
        if (confSR == null) {
            confSR = bundleContext.registerService(EventHandler.class, this, eventProperties);
        } else {
            confSR.setProperties(eventProperties);
        }
    }

    private void unsubscribeToNetatmoConnectFIEvents() {
        if (confSR != null) {
            confSR.unregister();
            confSR = null;
        }
    }

    // Returns true whether or not a logout was needed; when the connection is already logged out,
    // no call is made to it.
    public boolean logout() {
        if (netatmoConnectFI.isLoggedIn()) {
            netatmoConnectFI.logout();
        }
        return true;
    }

    @Override
    public void handleEvent(Event event) {
        String propertyName = (String) event.getProperty("property.name");
        Object newValue = event.getProperty("property.value.new");

        switch (propertyName) {
        case "loggedIn":
            // Casting the event value to boolean unboxes it, so a loggedIn event must carry a
            // non-null Boolean.
            updateIsLoggedInValue((boolean) newValue);
            break;
        default:
            // nothing to do
            break;
        }

    }

    private void updateIsLoggedInValue(boolean newValue) {
        boolean oldValue = isLoggedIn;
        isLoggedIn = newValue;

        // A notification is only emitted on a real transition; for example a loggedIn=true event
        // while already logged in produces none.
        if (isLoggedIn != oldValue) {
            propertyChanged("isLoggedIn", isLoggedIn, oldValue, false);
        }
    }

    public boolean getIsLoggedIn() {
        return isLoggedIn;
    }

}
