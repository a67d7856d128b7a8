package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionAccess;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionFactory;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionManager;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeEventsDispatcher;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.util.driver.EventConstants;
import com.zalnoren.util.ref.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * Connection manager that also watches bundle lifecycle events, because firmware images for the
 * coordinators are supplied as resources of other bundles.
 */
public class EmberCoordinatorConnectionManager extends CoordinatorConnectionManager
                                               implements BundleListener {

  /**
   * Helper that is used to manage {@link FirmwareResourceManager.Resource} objects.
   */
  protected FirmwareResourceManager frManager;

  /**
   * Default constructor for the manager.
   * 
   * @param fpidCOMM the factory PID for the communication instances.
   * @param fpidPAN the factory PID for the ZigBee PAN. 
   * @param name the name of the manager.
   * @param connectionFactory the connection factory that will be used by this manager.
   * @param driverEventsDispatcher the event dispatcher of the driver.
   * @param tracker the basic tracker that keeps track of various information.
   * @param bc the bundle context.
   * @param log the log service that is used for logging.
   */
  public EmberCoordinatorConnectionManager(final String fpidCOMM, final String fpidPAN,
      final String name, final CoordinatorConnectionFactory connectionFactory,
      final ZigBeeEventsDispatcher driverEventsDispatcher, final BasicTracker tracker,
      final BundleContext bc, final Log log) {

    super(fpidCOMM, fpidPAN, name, connectionFactory, driverEventsDispatcher, tracker, bc, log);

    // The listener is added and the firmware manager created under the shared lock, so a bundle
    // event arriving right after registration waits until frManager is assigned.
    synchronized (this.lock) {

      bc.addBundleListener(this);

      this.frManager = new FirmwareResourceManager(bc, log);

    }
  }

  /**
   * Remove the registered in the constructor listener.
   */
  public void close() {
    // Only the bundle listener is removed here; connections held by the base manager are not
    // touched.
    this.bc.removeBundleListener(this);
  }

  /**
   * This method is called when there is a change in the state of an bundle. See
   * {@link BundleEvent}. This method is used for analize the changes in the state of the bundles.
   * 
   * @param event the <code>BundleEvent</code> object that contains information about the current
   *          state of the <code>Bundle</code>.
   */
  public void bundleChanged(final BundleEvent event) {

    switch (event.getType()) {

      // An installed or updated bundle may bring new or changed firmware, so its resources are
      // rescanned; an update first drops the resources of the old bundle content inside refresh.
      case (BundleEvent.INSTALLED) : {
        this.refresh(event.getBundle());
        break;
      }

      case (BundleEvent.UPDATED) : {
        this.refresh(event.getBundle());
        break;
      }

      // An uninstalled bundle can no longer serve its resources, so they are removed and the
      // remaining bundles are rescanned if something was lost.
      case (BundleEvent.UNINSTALLED) : {
        this.clean(event.getBundle());
        break;
      }

      default :
        break;
    }
  }

  /**
   * This method is used for getting the version of the best available firmware for the specified
   * security setting and connection type. For this the method uses
   * {@link FirmwareResourceManager#getProvidedFirmwareVersion(boolean, boolean)}.
   *
   * @param secured if the Ember security algorithm will be used or not.
   * @param isSpi if the firmware is for a coordinator connected over SPI or not.
   *
   * @return the version of the best known firmware for the specified settings.
   *
   * @see FirmwareResourceManager#getProvidedFirmwareVersion(boolean, boolean)
   */
  String getProvidedFirmwareVersion(boolean secured, boolean isSpi) {

    String providedFirmwareVersion;

    // The lock keeps the lookup consistent with concurrent refresh and clean calls that modify the
    // resource set.
    synchronized (this.lock) {

      providedFirmwareVersion = this.frManager.getProvidedFirmwareVersion(secured, isSpi);

    }

    return providedFirmwareVersion;
  }
  
  /**
   * This method is used for getting the URL of the best available firmware for the specified
   * security setting and connection type. For this the method uses
   * {@link FirmwareResourceManager#getProvidedFirmware(boolean, boolean)}.
   *
   * @param secured if the Ember security algorithm will be used or not.
   * @param isSpi if the firmware is for a coordinator connected over SPI or not.
   *
   * @return the URL of the best known firmware for the specified settings.
   *
   * @see FirmwareResourceManager#getProvidedFirmware(boolean, boolean)
   */
  URL getProvidedFirmware(boolean secured, boolean isSpi) {

    URL providedFirmware;

    synchronized (this.lock) {

      providedFirmware = this.frManager.getProvidedFirmware(secured, isSpi);

    }

    return providedFirmware;
  }

  /**
   * This method is used for cleaning the known resources for an specified bundle. After that it tries
   * to check if any of the clients that uses the current manager can use some of the new resources.
   * For cleaning the resources the method uses {@link FirmwareResourceManager#clean(Bundle)}.
   *
   * @param provider the bundle for which the resources will be cleaned.
   *
   * @see FirmwareResourceManager#clean(Bundle)
   * @see #refresh(Bundle)
   */
  private void clean(final Bundle provider) {

    // The resource manager is changed under the lock, but the follow-up refresh runs outside it,
    // because refresh takes the lock itself and then restarts connections.
    List changes = null;

    synchronized (this.lock) {

      changes = frManager.clean(provider);

    }

    if ((changes != null) && !changes.isEmpty()) { // if list is null or empty will not be any changes

      // A null provider makes refresh search all bundles, so another bundle's firmware can replace
      // the removed one.
      this.refresh(null);

    }
  }

  /**
   * This method is used for refreshing the information for known resources. If the passed bundle is
   * not null then this method will try to set any resources that are provided from this bundle. If
   * the bundle from where the method will try to set the resources is not null this method also will
   * clean all the resources set previously from this bundle. After that this method is used for
   * checking if the clients for the resources can use some of the new resources. For setting and
   * cleaning the resources the method uses {@link FirmwareResourceManager#setFirmwareResources(Bundle)}
   * and {@link FirmwareResourceManager#clean(Bundle)}.
   *
   * @param provider the bundle for which the resources will be set.
   *
   * @see FirmwareResourceManager#setFirmwareResources(Bundle)
   * @see FirmwareResourceManager#clean(Bundle)
   * @see #clean(Bundle)
   */
  private void refresh(final Bundle provider) {

    List sChangesClean = null;
    List sChangesUpdate = null;

    List ccToUpdate = new ArrayList();

    // Resource changes and the choice of connections to update happen under the lock; the restarts
    // below run after it is released so that slow connection teardown does not block other lock
    // users.
    synchronized (this.lock) {

      // For a known bundle its old resources are dropped before its current ones are read, so an
      // updated bundle does not leave stale entries.
      if (provider != null) {

        sChangesClean = this.frManager.clean(provider);
        sChangesUpdate = this.frManager.setFirmwareResources(provider);

      } else {

        // With no provider, every bundle is searched again; this path is used after a clean and
        // for the recursive refresh below.
        sChangesUpdate = this.frManager.findFirmwareResource(this.bc);

      }

      if (sChangesUpdate != null) {

        for (Iterator i = sChangesUpdate.iterator(); i.hasNext();) {

          this.addChangedConnections(ccToUpdate, (FirmwareResourceManager.Resource) i.next());

        }
      }
    }

    for (Iterator i = ccToUpdate.iterator(); i.hasNext();) {

      CoordinatorConnectionAccess connection = (CoordinatorConnectionAccess) i.next();
      // The PAN service pid is read before destroyConnection, and the same properties are passed
      // to updated so the connection is recreated with its old configuration and can then load the
      // newer firmware.
      String pid = (String) connection.getConnectionProperties().get("panServicePid");

      if (this.log.getDebug()) {

        this.log.debug("Updating connection with pid " + pid, null);
      }

      // The order matters: the connection is destroyed first, listeners are told it is
      // disconnected for a configuration update, and only then is it recreated.
      this.destroyConnection(connection);

      this.driverEventsDispatcher.postDisconnectedEvent(connection.getConnectionProperties(),
          EventConstants.CONFIGURATION_UPDATED,
          "Updating firmware.",
          null);

      this.updated(pid, connection.getConnectionProperties());
    }

    // If a resource removed in this pass had the same id as one added in it, or something was
    // removed and nothing added, the set may now lack firmware that another bundle offers, so a
    // full rescan follows; it recurses only with a null provider.
    if (this.search(sChangesClean, sChangesUpdate)) {

      this.refresh(null);

    }
  }

  /**
   * This method searches that is there any EM2xx coordinator communication instance that can be
   * updates the firmware using the new resource. This happens when the found firmware resource is
   * newer than the current firmware on the coordinator.
   *
   * @param ccToUpdate the list that will be filled with information about EM2xx coordinator
   *          communication instances that can be upgraded using the new firmware.
   * @param resource the resource between which comparisdon the procedure will happen.
   */
  private void addChangedConnections(List ccToUpdate, FirmwareResourceManager.Resource resource) {

    // Only Ember connections are checked; isForUpdate decides whether this resource is newer than
    // the firmware on that coordinator. A connection that matches several resources is added once
    // per match.
    for (Iterator it = this.connections.iterator(); it.hasNext();) {

      CoordinatorConnectionAccess cca = (CoordinatorConnectionAccess) it.next();

      if (cca instanceof EmberCoordinatorConnection) {

        if (resource.isForUpdate((EmberCoordinatorConnection) cca)) {

          this.log.info("Coordiantor connection need firmware upgrade from version "
              + cca.getConnectionProperties().get("firmwareVersion")
              + " to " + resource.getVersion());
          ccToUpdate.add(cca);

        }
      }
    }
  }

  /**
   * This method checks whether a new refresh is needed after the resources from the first list were
   * cleaned and the ones from the second list were set. It returns true if the first list is not
   * empty and the second list is null, or if at least one resource of the first list is also found
   * in the second list. For comparing the resources the method uses
   * {@link #search(FirmwareResourceManager.Resource, List)}.
   *
   * @param bases the first list of resources that will be used for comparison.
   * @param in the second list of resources that will be used for comparison.
   *
   * @return true if a new refresh is needed and false otherwise.
   *
   * @see #search(FirmwareResourceManager.Resource, List)
   */
  private boolean search(List bases, List in) {

    // Null or empty bases means nothing was removed, so no rescan is needed whatever the second
    // list holds.
    if ((bases != null) && (!bases.isEmpty())) {

      // Resources were removed and none were set, so the rescan must look for replacements.
      if (in == null) {

        return true;

      }

      for (Iterator i = bases.iterator(); i.hasNext();) {

        if (this.search((FirmwareResourceManager.Resource) i.next(), in)) {

          return true;

        }
      }
    }

    return false;
  }

  /**
   * This method performs the procedure of searching for specific resource in a list. It uses simple
   * string comparison for the id's of the resources for the search.
   *
   * @param resource the resource that must be found.
   * @param resources the list that is used for searching a resource in.
   *
   * @return true if the resource is found in the list and false otherwise.
   */
  private boolean search(FirmwareResourceManager.Resource resource, List resources) {

    for (Iterator i = resources.iterator(); i.hasNext();) {

      FirmwareResourceManager.Resource iRes = (FirmwareResourceManager.Resource) i.next();

      // Resources are matched only by id; versions and providers are not compared.
      if (resource.getId().equals(iRes.getId())) {

        return true;

      }
    }

    return false;
  }
}
