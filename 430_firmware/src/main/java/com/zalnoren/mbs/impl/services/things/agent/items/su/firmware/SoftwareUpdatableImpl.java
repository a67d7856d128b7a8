/*
 * Exposes one firmware-updatable device as a software-updatable functional item that accepts
 * install and cancel requests for one module at a time. Requests are checked for a single module
 * with one artifact and an http or https link, stored in the DB and appended to a queue whose head
 * is started on a single-thread executor. Device status events are fanned out to the queued
 * modules, which report back through suStatusChanged. That method updates the lastOperation,
 * lastFailedOperation and installedDependencies properties, deletes finished modules and schedules
 * the next one. On construction, stored modules are reloaded and the device's current status is
 * replayed.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.su.firmware;

import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdate;
import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdateStatus;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.things.agent.items.su.SoftwareUpdatable;
import com.zalnoren.mbs.services.things.agent.items.su.actions.SoftwareArtifactAction;
import com.zalnoren.mbs.services.things.agent.items.su.actions.SoftwareModuleAction;
import com.zalnoren.mbs.services.things.agent.items.su.actions.SoftwareRemoveAction;
import com.zalnoren.mbs.services.things.agent.items.su.actions.SoftwareUpdateAction;
import com.zalnoren.mbs.services.things.agent.items.su.entities.DependencyDescription;
import com.zalnoren.mbs.services.things.agent.items.su.entities.Links;
import com.zalnoren.mbs.services.things.agent.items.su.entities.OperationStatus;
import com.zalnoren.mbs.services.things.agent.items.su.entities.SoftwareModuleId;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoftwareUpdatableImpl extends AbstractFunctionalItem implements SoftwareUpdatable {
  private static final SecurityManager SECURITY_MANAGER = System.getSecurityManager();
  private static final Logger LOGGER = LoggerFactory.getLogger(SoftwareUpdatableProvider.class);

  static final String TYPE            = "firmware";
  static final String MODULES_LITERAL = "modules";
  static final String INSTALLED       = "installed";

  /**
   * Replaced as a whole rather than mutated, so a caller holding an earlier map keeps a consistent
   * view. It stays empty while the device reports no firmware version.
   */
  private Map<String, DependencyDescription> installedDependencies = Collections.unmodifiableMap(new HashMap<>());
  /**
   * A single thread, so installNext tasks run one after another.
   */
  private final ExecutorService tp;

  /**
   * Pending modules in request order; the head is the one being installed.
   */
  private final List<SoftwareModule> modules = new ArrayList<>();
  private final FirmwareUpdate fwUpdate;
  private final DB db;

  private OperationStatus lOperation         = null;
  private OperationStatus lFailedOperation   = null;

  public SoftwareUpdatableImpl(FirmwareUpdate fu, DB db, BundleContext bc, FunctionalItemAdminSpi spi) {
    super(fu.getUID() + ":SoftwareUpdatable", Arrays.asList(SoftwareUpdatable.class.getName(), FunctionalItem.class.getName()));
    fwUpdate = fu;
    this.db = db;
    updateInstalledDependency();
    // The executor must exist before load, because replaying a stored status can reach
    // suStatusChanged and schedule installNext.
    tp = Executors.newSingleThreadExecutor();
    register(bc, spi);
    LOGGER.debug("[TA Firmware] [Updatable: {}] Registered", getUID());
    // Runs last, after registration, since replayed statuses raise property changes on the
    // registered item.
    load();
  }

  public static SoftwareUpdatableImpl create(FirmwareUpdate fu, DB db, BundleContext bc, FunctionalItemAdminSpi spi) {
    return new SoftwareUpdatableImpl(fu, db, bc, spi);
  }

  @Override
  public Map<String, ?> getAttributes() {
    return SoftwareUpdatableProvider.getMappingAttributes(fwUpdate);
  }

  @Override
  public String getSoftwareModuleType() {
    checkFIPermission("softwareModuleType", "READ");
    return SoftwareUpdatableImpl.TYPE;
  }

  @Override
  public Map<String, DependencyDescription> getInstalledDependencies() {
    checkFIPermission("installedDependencies", "READ");
    return installedDependencies;
  }

  @Override
  public Map<String, DependencyDescription> getContextDependencies() {
    checkFIPermission("contextDependencies", "READ");
    return Collections.EMPTY_MAP;
  }

  @Override
  public OperationStatus getLastOperation() {
    checkFIPermission("lastOperation", "READ");
    return lOperation;
  }

  @Override
  public OperationStatus getLastFailedOperation() {
    checkFIPermission("lastFailedOperation", "READ");
    return lFailedOperation;
  }

  @Override
  public void download(SoftwareUpdateAction update) {
    LOGGER.debug("[TA Firmware] [Updatable: {}] Download request {}", getUID(), update.getCorrelationId());
    // Only installation from a URL is supported, so download is refused with an exception.
    throw new UnsupportedOperationException();
  }

  @Override
  public synchronized void install(SoftwareUpdateAction update) {
    LOGGER.debug("[TA Firmware] [Updatable: {}] Install request {}", getUID(), update.getCorrelationId());
    checkFIPermission("install", "EXEC");
    if (SECURITY_MANAGER != null) {
      AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
        // action throws IllegalArgumentException when the request has zero modules or more than
        // one, and that exception reaches the caller.
        installSoftwareModule(update.getCorrelationId(), action(update));
        return null;
      });
    } else {
      installSoftwareModule(update.getCorrelationId(), action(update));
    }
  }

  @Override
  public synchronized void cancel(SoftwareUpdateAction update) {
    LOGGER.debug("[TA Firmware] [Updatable: {}] Cancel request {}", getUID(), update.getCorrelationId());
    checkFIPermission("cancel", "EXEC");
    if (SECURITY_MANAGER != null) {
      AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
        cancelSoftwareModule(update.getCorrelationId(), action(update).getSoftwareModule());
        return null;
      });
    } else {
      cancelSoftwareModule(update.getCorrelationId(), action(update).getSoftwareModule());
    }
  }

  @Override
  public void remove(SoftwareRemoveAction software) {
    LOGGER.debug("[TA Firmware] [Updatable: {}] Remove request {}", getUID(), software.getCorrelationId());
    throw new UnsupportedOperationException();
  }

  @Override
  public void cancelRemove(SoftwareRemoveAction software) {
    LOGGER.debug("[TA Firmware] [Updatable: {}] Cancel Remove request {}", getUID(), software.getCorrelationId());
    throw new UnsupportedOperationException();
  }

  void clear() {
    LOGGER.debug("[TA Firmware] [Updatable: {}] Unregister", getUID());
    // shutdownNow drops scheduled installNext tasks, but the stored modules stay in the DB, so the
    // next instance reloads them.
    tp.shutdownNow();
    unregister();
  }

  synchronized void fuStatusChanged(FirmwareUpdateStatus status) {
    // Iterates over a copy because a module's callback can remove it from the list through
    // suStatusChanged.
    new ArrayList<>(modules).forEach(m -> m.fuStatusChanged(status));
  }

  interface StorageTask {
    void execute(DB db) throws IOException, SecurityException;
  }

  /**
   * The lock covers both the task and the save. IOException and SecurityException are logged and
   * swallowed, so callers carry on as if the data were stored.
   */
  void db(StorageTask task) {
    db.lock();
    try {
      task.execute(db);
      db.save();
    } catch (SecurityException | IOException e) {
      LOGGER.error("Fail to execute DB operation(s)!", e);
    } finally {
      db.unlock();
    }
  }

  /**
   * module is null for a duplicate rejection, so that case only updates the properties and leaves
   * the queue untouched.
   */
  void suStatusChanged(OperationStatus status, SoftwareModule module) {
    OperationStatus oldStatus = lOperation;
    lOperation = status;
    propertyChanged("lastOperation", status, oldStatus, false);
    if (status != null) {
      LOGGER.debug("[TA Firmware] [Updatable: {}] [Module: {}] Set lastOperation to (Status: {}, CorrelationId: {})",
                   getUID(), module, status.getStatus(), status.getCorrelationId());
      // Failure statuses, including a rejected cancel, are also kept as the last failed operation.
      if (SoftwareModule.is(status, OperationStatus.Status.FINISHED_ERROR, OperationStatus.Status.FINISHED_REJECTED,
                            OperationStatus.Status.CANCEL_REJECTED)) {
        oldStatus = lFailedOperation;
        lFailedOperation = status;
        propertyChanged("lastFailedOperation", status, oldStatus, false);
      }
      // On success the installed dependency is recomputed from the device's attributes, which are
      // expected to show the new version.
      if (SoftwareModule.is(status, OperationStatus.Status.FINISHED_SUCCESS)) {
        Map<String, DependencyDescription> idOld = installedDependencies;
        updateInstalledDependency();
        propertyChanged("installedDependencies", installedDependencies, idOld, false);
      }
      if (module != null && module.isFinished()) {
        LOGGER.debug("[TA Firmware] [Updatable: {}] [Module: {}] Delete module from DB on finished.", getUID(), module);
        db(db -> db.delete(module.path));
        modules.remove(module);
        if (!modules.isEmpty()) {
          modules.forEach(m -> LOGGER.debug("[TA Firmware] [Module: {}] Pending", m));
          // The next start goes through the executor instead of running inline, so the thread that
          // reported the finish returns before the next update begins.
          tp.execute(this::installNext);
        }
      }
    } else {
      LOGGER.debug("[TA Firmware] [Updatable: {}] [Module: {}] Clear lastOperation status", getUID(), module);
    }
  }

  private void updateInstalledDependency() {
    // Without a firmware version the previous map is kept as it is.
    String version = (String) fwUpdate.getAttributes().get("firmware.version");
    if (version == null) {
      // Return without installed version
      return;
    }
    String name = (String) fwUpdate.getAttributes().get("model");
    if (name == null) {
      name = SoftwareUpdatableImpl.TYPE;
    }
    String group = (String) fwUpdate.getAttributes().get("firmware.vendor");
    if (group == null) {
      group = (String) fwUpdate.getAttributes().get("hardware.vendor");
      if (group == null) {
        group = "unknown";
      }
    }
    // For example, with no vendor or model and version "1/2", the key is "unknown.firmware:1/2",
    // which is stored as "unknown.firmware:1%2F2".
    String key = new StringBuilder(group).append('.').append(name).append(':').append(version).toString();
    DependencyDescription dd = new DependencyDescription(group, name, version, SoftwareUpdatableImpl.TYPE);
    installedDependencies = Collections.unmodifiableMap(Collections.singletonMap(key.replace("/", "%2F"), dd));
  }

  /**
   * Runs on the executor: the head is read under the lock when the task runs, and a head that
   * already started is left alone.
   */
  private void installNext() {
    SoftwareModule next;
    synchronized (this) {
      // The device start itself runs outside the monitor, so firmware calls do not hold the lock.
      next = modules.isEmpty() || modules.get(0).isActive() ? null : modules.get(0);
    }
    if (next != null) {
      next.install();
    }
  }

  /**
   * Matches on "name/version", so two versions of the same module count as distinct entries.
   */
  private SoftwareModule find(String name) {
    for (SoftwareModule module : modules) {
      if (name.equals(module.name)) return module;
    }
    return null;
  }

  private void load() {
    LOGGER.debug("[TA Firmware] [Updatable: {}] Load previously stored modules.", getUID());
    db(db -> {
      String[] names = db.list(new String[] {getUID(), MODULES_LITERAL}, (byte) 2);
      // Each stored child becomes a module whose fields readObject fills in; the queue follows the
      // order of the DB listing.
      for (String name : names) {
        LOGGER.debug("[TA Firmware] [Module: {}] Load module from DB.", name);
        SoftwareModule module = new SoftwareModule(name, fwUpdate, this);
        modules.add(module);
        db.getValue(module.path, module);
      }
    });
    try {
      // Replays the device's current status so that a module stored as active picks up a result
      // reached while the item was not running.
      FirmwareUpdateStatus status = fwUpdate.getStatus();
      if (status != null) {
        fuStatusChanged(status);
      }
    } catch (IOException e) {
      LOGGER.error("Failed to get firmware update status!", e);
    }
  }

  private SoftwareModuleAction action(SoftwareUpdateAction update) {
    List<SoftwareModuleAction> modules = update.getSoftwareModules();
    if (modules == null || modules.isEmpty()) {
      LOGGER.debug("[TA Firmware] Missing software module!");
      throw new IllegalArgumentException("Missing software module!");
    } else if (modules.size() > 1) {
      LOGGER.debug("[TA Firmware] Multiple modules are not supported in single operation!");
      throw new IllegalArgumentException("Multiple modules are not supported in single operation!");
    }
    // Both the null/empty and the size checks ensure that index 0 exists.
    return update.getSoftwareModules().get(0);
  }

  private void installSoftwareModule(String cid, SoftwareModuleAction action) {
    String name = SoftwareModule.id(action.getSoftwareModule());
    List<SoftwareArtifactAction> artifacts = action.getArtifacts();

    if (artifacts == null || artifacts.isEmpty()) {
      LOGGER.debug("[TA Firmware] [Module: {}] Module without artifacts!", name);
      throw new IllegalArgumentException("Module [" + name + "] do not have artifacts!");
    } else if (artifacts.size() > 1) {
      LOGGER.debug("[TA Firmware] [Module: {}] Multiple artifacts are not supported in single module!", name);
      throw new IllegalArgumentException("Multiple artifacts are not supported in single module: " + name);
    }

    // A duplicate is reported as FINISHED_REJECTED rather than thrown, and the queued module is
    // not affected.
    if (find(name) != null) {
      LOGGER.debug("[TA Firmware] [Module: {}] Software module is already in progress!", name);
      suStatusChanged(new OperationStatus(cid, OperationStatus.Status.FINISHED_REJECTED,
                                          action.getSoftwareModule(), null,  0, "Software module " + name +
                                          " is already in progress!", null), null);
      return;
    }

    Map<String, Links> links = action.getArtifacts().get(0).getDownload();
    // HTTPS is preferred over HTTP, and other protocols are ignored.
    Links link = links.get(SoftwareArtifactAction.Protocol.HTTPS.name());
    if (link == null) {
      link = links.get(SoftwareArtifactAction.Protocol.HTTP.name());
    }
    if (link == null) {
      LOGGER.debug("[TA Firmware] [Module: {}] Missing supported artifact url (http, https)", name);
      throw new IllegalArgumentException("Missing supported artifact URL (http, https) in module: " + name);
    }

    SoftwareModule module = new SoftwareModule(cid, action.getSoftwareModule(), link.getUrl(), fwUpdate, this);
    LOGGER.debug("[TA Firmware] [Module: {}] Add module to DB.", name);
    // Persisted before it is queued, so a restart still finds the request.
    db(db -> db.setValue(module.path, module, (byte) 20));
    // The head is scheduled only when the queue is empty; otherwise the finishing module triggers
    // the next start. Adding after execute still works because install holds this monitor, which
    // installNext needs before it can read the list.
    if (modules.isEmpty()) {
      tp.execute(this::installNext);
    } else {
      modules.forEach(m -> LOGGER.debug("[TA Firmware] [Module: {}] Pending", m));
    }
    modules.add(module);
  }

  private void cancelSoftwareModule(String cid, SoftwareModuleId moduleId) {
    String name = SoftwareModule.id(moduleId);
    SoftwareModule module = find(name);
    if (module == null) {
      LOGGER.debug("[TA Firmware] [Module: {}] Unknown software module", name);
      throw new IllegalArgumentException("Unknown software module: " + name);
    }
    // CANCELING is reported first, whether the module is running or only queued.
    suStatusChanged(new OperationStatus(cid, OperationStatus.Status.CANCELING, moduleId, null,  0, null, null), module);
    if (module.isActive()) {
      // For a running module the final status comes later from the device through fuStatusChanged.
      module.cancel(cid);
    } else {
      LOGGER.debug("[TA Firmware] [Module: {}] Delete module from DB on cancel.", name);
      db(db -> db.delete(module.path));
      modules.remove(module);
      // A queued module's own status is still null, so isFinished is false and suStatusChanged
      // does not try to delete it a second time.
      suStatusChanged(new OperationStatus(cid, OperationStatus.Status.FINISHED_CANCELED, moduleId, null,  0, null, null), module);
    }
  }
}
