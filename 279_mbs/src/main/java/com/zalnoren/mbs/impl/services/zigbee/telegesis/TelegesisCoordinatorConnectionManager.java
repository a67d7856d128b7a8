/*
 * Keeps the Telegesis coordinator connections in step with the firmware resources that installed
 * bundles provide. The constructor registers the manager as a bundle listener and creates a
 * FirmwareResourceManager while holding the inherited lock. Install and update events re-read the
 * bundle's resources, and uninstall events drop them. When the plain or secured resource changes,
 * each connection that the resource marks for update is destroyed, reported as disconnected and
 * re-created through updated with its own properties. registerConnection publishes an opened
 * connection under two service interfaces and then starts device discovery. close removes the
 * bundle listener.
 */
package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionAccess;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionFactory;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionManager;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeEventsDispatcher;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisNativeInterface;
import com.zalnoren.util.driver.EventConstants;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.SecurityUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceRegistration;

public class TelegesisCoordinatorConnectionManager extends CoordinatorConnectionManager implements BundleListener {
    private static final SecurityUtil security = new SecurityUtil(false);

    /**
     * Firmware resource store. Every read and change here happens while holding lock.
     */
    protected FirmwareResourceManager frManager;

	public TelegesisCoordinatorConnectionManager(String fpidCOMM, String fpidPAN, String name, CoordinatorConnectionFactory connectionFactory, ZigBeeEventsDispatcher driverEventsDispatcher, BasicTracker tracker, BundleContext bc, Log log) {
		super(fpidCOMM, fpidPAN, name, connectionFactory, driverEventsDispatcher, tracker, bc, log);

		// The listener is added before frManager exists. A bundle event that arrives in between
		// reaches clean or refresh, which block on this same lock until the constructor has
		// assigned frManager.
		synchronized (lock) {
			bc.addBundleListener(this);

			frManager = new FirmwareResourceManager(bc, log);
		}
	}

	public void close() {
		bc.removeBundleListener(this);
	}

	/**
	 * Only INSTALLED, UPDATED and UNINSTALLED are handled. Every other event type is ignored.
	 */
	public void bundleChanged(BundleEvent event) {
        final int type = event.getType();
        if (type == BundleEvent.INSTALLED
                || type == BundleEvent.UPDATED) {
            refresh(event.getBundle());
        } else if (type == BundleEvent.UNINSTALLED) {
            clean(event.getBundle());
        }
	}

	/**
	 * A null connection is ignored. If service registration throws, the error is logged and the
	 * connection is neither recorded nor announced. A discovery failure is only logged, and the
	 * connection stays registered.
	 */
	protected void registerConnection(final CoordinatorConnectionAccess connection) {
		if (connection == null) {
			return;
		}
		if (log.getDebug()) {
	        log.debug("Opened coordinator connection with properties : " + connection.getConnectionProperties(), null);
		}
        final ServiceRegistration sReg;
        try {
            sReg = security.registerService(new String[] {CoordinatorConnection.class.getName(),
                    TelegesisNativeInterface.class.getName()}, connection, connection.getConnectionProperties(), bc);
        } catch (Exception e) {
            log.error("Error while executing privileged action of Telgesis CoordinatorConnection service registration.", e);
            return;
        }

        // The registration is recorded against the connection, and listeners are notified, only
        // after registration succeeds.
        connectionToRegistration.put(connection, sReg);
        notifyConnectionRegistered(connection);
        try {
            connection.getNodeDiscoveryService().discoverDevices();
        } catch (ZigBeeException zbe) {
            log.error("Error during initial discovery for coordinator connection with properties :" + connection.getConnectionProperties(), zbe);
        }
	}

	String getProvidedFirmwareVersion(boolean secured) {
		synchronized (lock) {
			return frManager.getProvidedFirmwareVersion(secured);
		}
	}

	URL getProvidedFirmware(boolean secured) {
		synchronized (lock) {
			return frManager.getProvidedFirmware(secured);
		}
	}

	/**
	 * A nonzero status from frManager.clean leads to a full rescan of all bundles through
	 * refresh(null), so another provider's resource can take the place of the removed one.
	 */
	private void clean(Bundle provider) {
		int status = 0;
		synchronized (lock) {
			status = frManager.clean(provider);
		}
		if (status != 0) {
			// need to refresh all
			refresh(null);
		}
	}

	/**
	 * With a provider, that bundle's resources are dropped and then read again; with null, every
	 * bundle is searched through bc. In status1, bit 1 covers the plain resource and bit 2 the
	 * secured one. Affected connections are gathered under the lock but destroyed and re-created
	 * after it is released.
	 */
	private void refresh(Bundle provider) {
		int status0 = 0;
		int status1 = 0;

		List ccToUpdate = new ArrayList();

		synchronized (lock) {
			if (provider != null) {
				status0 = frManager.clean(provider);
				status1 = frManager.setFirmwareResources(provider);
			} else {
				status1 = frManager.findFirmwareResource(bc);
			}

			// bit 1 marks the plain firmware resource, bit 2 the secured one
			if (frManager.iFirmwareResource != null) {
				if ((status1 & 1) == 1) {
					addChangedConnections(ccToUpdate, frManager.iFirmwareResource);
				}
			}
	        if (frManager.iFirmwareResourceSecured != null) {
	            if ((status1 & 2) == 2) {
	                addChangedConnections(ccToUpdate, frManager.iFirmwareResourceSecured);
	            }
	        }
		}

        // For each connection in turn: destroy it, post a disconnected event tagged
        // CONFIGURATION_UPDATED, then call updated with its panServicePid and properties so it is
        // rebuilt.
        for (Iterator i = ccToUpdate.iterator(); i.hasNext();) {
            CoordinatorConnectionAccess connection = (CoordinatorConnectionAccess)i.next();
    		String pid = (String)connection.getConnectionProperties().get("panServicePid");
    	    if (log.getDebug()) {
    	        log.debug("Updating connection with pid " + pid, null);
    	    }
    		destroyConnection(connection);
    		driverEventsDispatcher.postDisconnectedEvent(connection.getConnectionProperties(), EventConstants.CONFIGURATION_UPDATED, "Updating firmware.", null);
    		updated(pid, connection.getConnectionProperties());
        }
        // A rescan follows when status0 has a bit that status1 lacks. For example, status0 = 3 and
        // status1 = 1 gives 3 & 1 = 1, which differs from 3, so refresh(null) runs. With status0 =
        // 0 the test is always false.
        if (provider != null && (status0 & status1) != status0) {
			// need to refresh all
			refresh(null);
		}
	}

    /**
     * Runs under lock from refresh. It adds every current connection for which the resource's
     * isForUpdate is true, logging the old and new firmware versions.
     */
    private void addChangedConnections(List ccToUpdate, FirmwareResourceManager.Resource resource) {
        for (Iterator it = connections.iterator(); it.hasNext();) {
            CoordinatorConnectionAccess cca = (CoordinatorConnectionAccess)it.next();
            if (resource.isForUpdate(cca)) {
                log.info("Coordiantor connection need firmware upgrade from version " + cca.getConnectionProperties().get("firmwareVersion")
                        + " to " + resource.getVersion());
                ccToUpdate.add(cca);
            }
        }
    }
}
