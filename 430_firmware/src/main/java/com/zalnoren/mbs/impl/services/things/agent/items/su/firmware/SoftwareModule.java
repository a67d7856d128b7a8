/*
 * Tracks one firmware installation request for a software-updatable item, holding its correlation
 * id, module id, download URL and latest operation status. install starts the device update and
 * reports STARTED. Device status events arrive through fuStatusChanged, are mapped to operation
 * statuses and handed by updateStatus to the owning item, which stores the module, records the
 * status and drops the module once it is finished. writeObject and readObject persist the module
 * under the path owner uid / modules / name, and a cancel request's correlation id is kept so that
 * a later FINISHED_CANCELED carries it.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.su.firmware;

import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdate;
import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdateStatus;
import com.zalnoren.mbs.services.things.agent.items.su.entities.OperationStatus;
import com.zalnoren.mbs.services.things.agent.items.su.entities.SoftwareModuleId;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Software Module wrapper class that persists the module and installation data.
 */
public class SoftwareModule implements Externalizable {
  private static final Logger LOGGER = LoggerFactory.getLogger(SoftwareUpdatableProvider.class);

  private final FirmwareUpdate fwUpdate;
  private final SoftwareUpdatableImpl su;

  private OperationStatus status;
  private String correlationId;
  private String cidCancel;
  private SoftwareModuleId moduleId;
  private String url;

  final String name;
  /**
   * DB key for this module, for example [owner uid, "modules", "fw/1.2"]; the owner uses it for
   * both storing and deleting.
   */
  final String[] path;

  SoftwareModule(String name, FirmwareUpdate fu, SoftwareUpdatableImpl su) {
    fwUpdate = fu;
    this.su  = su;
    this.name = name;
    path = new String[] {su.getUID(), SoftwareUpdatableImpl.MODULES_LITERAL, name};
  }

  /**
   * Used for a new install request: the name is derived from the module id as "name/version", and
   * the install request's id becomes the correlation id.
   */
  SoftwareModule(String id, SoftwareModuleId moduleId, String url, FirmwareUpdate fwUpdate, SoftwareUpdatableImpl su) {
    this(id(moduleId), fwUpdate, su);
    this.correlationId = id;
    this.moduleId = moduleId;
    this.url = url;
  }

  /**
   * The cancel id is stored before the device is asked to cancel, so that a FINISHED_CANCELED
   * reported afterwards uses it. If the call throws, the id is cleared and CANCEL_REJECTED is
   * reported under the cancel id, while the module keeps its current status.
   */
  void cancel(String correlationId) {
    LOGGER.info("[TA Firmware] [Module: {}] Cancel module installation with correlation id {}", name, correlationId);
    cidCancel = correlationId;
    try {
      fwUpdate.cancel();
    } catch (Exception e) {
      cidCancel = null;
      su.suStatusChanged(new OperationStatus(correlationId, OperationStatus.Status.CANCEL_REJECTED, moduleId, null,
                                             0, "Failed to cancel install operation: " + e.getMessage(), null), this);
      LOGGER.warn("[TA Firmware] [Module: {}] Failed to cancel install operation!", name, e);
    }
  }

  void install() {
    LOGGER.info("[TA Firmware] [Module: {}] Install module with correlation id {}", name, correlationId);
    // STARTED is stored before the device call, so the module already counts as active both for
    // incoming device events and after a reload.
    updateStatus(OperationStatus.Status.STARTED, 0, null, null, true);
    LOGGER.debug("[TA Firmware] [Module: {}] Start firmware update: {}", name, url);
    try {
      fwUpdate.start(url);
    } catch (Exception e) {
      LOGGER.error("Fail to start firmware update of {} with download link: {}", fwUpdate.getUID(), url, e);
      // A failed start is stored as FINISHED_ERROR, which makes the module finished, so the owner
      // deletes it and schedules the next queued module.
      updateStatus(OperationStatus.Status.FINISHED_ERROR, 0,
                   "Fail to start firmware update of " + fwUpdate.getUID() + " with download link: " + url, null, true);
    }
  }

  /**
   * The status is always forwarded to the owner; store only controls whether the module is written
   * to the DB first.
   */
  void updateStatus(OperationStatus.Status oss, int progress, String message, String statusCode, boolean store) {
    // For example, with install id "A" and cancel id "B", FINISHED_CANCELED carries "B" and every
    // other status carries "A"; without a cancel request every status carries "A".
    String cid = cidCancel != null && oss == OperationStatus.Status.FINISHED_CANCELED ? cidCancel : correlationId;
    status = new OperationStatus(cid, oss, moduleId, null, progress, message, statusCode);
    if (store) {
      LOGGER.debug("[TA Firmware] [Module: {}] Update module DB.", name);
      su.db(db -> db.setValue(path, this, (byte) 20));
    }
    su.suStatusChanged(status, this);
  }

  void fuStatusChanged(FirmwareUpdateStatus fuStatus) {
    // Events are ignored unless the module is active, so a queued module with a null status does
    // not react to the device's events.
    if (isActive()) {
      OperationStatus.Status oss = to(fuStatus);
      // The module is written only when the mapped status differs from the stored one, so repeated
      // INSTALLING progress events are forwarded but not persisted. The error code is always
      // turned into a string, even when there is no error.
      updateStatus(oss, fuStatus.getProgress(), fuStatus.getErrorMessage(), Integer.toString(fuStatus.getErrorCode()),
                   status == null || oss != status.getStatus());
    }
  }

  /**
   * Any device state not listed here maps to null.
   */
  static OperationStatus.Status to(FirmwareUpdateStatus fuStatus) {
    switch (fuStatus.getState()) {
      case SUCCEEDED:
        return OperationStatus.Status.FINISHED_SUCCESS;
      case FAILED:
        return OperationStatus.Status.FINISHED_ERROR;
      case CANCELED:
        return OperationStatus.Status.FINISHED_CANCELED;
      case RUNNING:
        return OperationStatus.Status.INSTALLING;
      case PENDING:
        return OperationStatus.Status.INSTALLING_WAITING;
    }
    return null;
  }

  boolean isActive() {
    // CANCELING counts as active, so a module being cancelled still receives the device's final
    // status.
    return is(status, OperationStatus.Status.STARTED, OperationStatus.Status.INSTALLING,
              OperationStatus.Status.INSTALLING_WAITING, OperationStatus.Status.CANCELING);
  }

  boolean isFinished() {
    return is(status, OperationStatus.Status.FINISHED_SUCCESS, OperationStatus.Status.FINISHED_CANCELED,
              OperationStatus.Status.FINISHED_ERROR, OperationStatus.Status.FINISHED_REJECTED,
              OperationStatus.Status.FINISHED_WARNING);
  }

  /**
   * A null status never matches, so both isActive and isFinished return false before any status is
   * set.
   */
  static boolean is(OperationStatus status, OperationStatus.Status... ss) {
    if (status != null) {
      OperationStatus.Status cs = status.getStatus();
      for (OperationStatus.Status s : ss) {
        if (cs == s) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * For example, name "fw" with version "1.2" gives "fw/1.2". The owner uses this string for the
   * module name, the DB key and duplicate lookup.
   */
  static String id(SoftwareModuleId id) {
    return new StringBuilder(id.getName()).append('/').append(id.getVersion()).toString();
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (other instanceof SoftwareModule) {
      SoftwareModule otherModule = (SoftwareModule) other;
      return name == otherModule.name || (name != null && name.equals(otherModule.name));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int result = 17;
    if (null != name) {
      result = 31 * result + name.hashCode();
    }
    return result;
  }

  @Override
  public String toString() {
    return name;
  }

  @Override
  public void writeObject(OutputStream os) throws Exception {
    PDataStream.writeString(correlationId, os);
    PDataStream.writeString(moduleId.getName(), os);
    PDataStream.writeString(moduleId.getVersion(), os);
    PDataStream.writeString(url, os);
    PDataStream.writeString(status == null ? null : status.getStatus().name(), os);
  }

  @Override
  public void readObject(InputStream is) throws Exception {
    correlationId = PDataStream.readString(is);
    moduleId = new SoftwareModuleId(PDataStream.readString(is), PDataStream.readString(is));
    url = PDataStream.readString(is);
    String oss = PDataStream.readString(is);
    if (oss != null) {
      status = new OperationStatus(correlationId, OperationStatus.Status.valueOf(oss), moduleId, null, 0, null, null);
    }
  }
}
