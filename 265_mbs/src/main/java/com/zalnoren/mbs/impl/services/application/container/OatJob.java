/*
 * Carries one pending request from the OAT so that it runs on the OAT's own thread, and the same
 * job object is reused from one request to the next. A caller picks the work by calling one
 * setter, such as setMetadata or clearBundle, which stores a type code and its operands under the
 * getSync() lock. doRun then switches on that code and calls the matching do method. Each do
 * method resets the type to UNITIALIZED_JOB and copies its operands into locals, clearing most of
 * those fields before acting. waitToFinish lets another thread block until doRun's finally block
 * clears running, or until the job timeout passes.
 */
package com.zalnoren.mbs.impl.services.application.container;

import com.zalnoren.mbs.services.application.container.ApplicationContainer;
import com.zalnoren.mbs.services.application.container.ApplicationMetadata;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.osgi.application.ApplicationContext;
import org.osgi.application.ApplicationServiceEvent;
import org.osgi.application.ApplicationServiceListener;
import org.osgi.framework.Bundle;

/**
 * OAT job is a job meant for async execution in the OATs own thread.
 *
 * The OAT job must decide what kind of task must be executed.
 * It select the next method to be invoked.
 *
 * When decision is made, the target method is executed
 */
class OatJob extends Job {

  /**
   * Current processing type
   */
  private int fType;

  /**
   * Constant that shows that current job is unitialized
   */
  private static final int UNITIALIZED_JOB = -1;

  /**
   * Current processing container specific metadata
   */
  private ContainerSpecificMetadata fConainerMetadata;

  /**
   * Current processing metadata
   */
  private Metadata fMetadata;

  /**
   * Constant that shows that the current processing job
   * should notify the container's dependent services for a ContainerSpecificMetadata
   */
  private static final int PROCCESS_CONTAINER_SPECIFIC_METADATA = 1;

  /**
   * Constant that shows that  the current processing job
   * shuold executed Metadata.register() method
   */
  private static final int PROCCESS_METADATA = 0;

  /**
   * OAT for processing
   */
  private OAT fOat;

  /**
   * In case this job shows that OAT must be cleaned up fOat
   * holds reference to the the reference to OAT
   */
  private static final int OAT_CLEANUP = 2;

  /**
   * In case this job shows that a bundle must be cleaned up fBundle
   * holds reference to the bundle and fContainer to the container
   */
  private static final int BUNDLE_CLEANUP = 9;

  /**
   * Type codes for destroying a Metadata (set by metaDestroy) and for killing all instances of a
   * ContainerSpecificMetadata and then unregistering it (set by killCSMetadata).
   */
  private static final int META_DESTROY = 5;
  private static final int CSMETADATA_KILL = 6;

  /**
   * Type codes set by newInastance and deleteInstance; both use fApplicationMetadata, fAppInstance
   * and fOat as operands.
   */
  private static final int NEW_INSTANCE = 7;
  private static final int DELETE_INSTANCE = 8;

  /**
   * Application metadata
   */
  private ApplicationMetadata fApplicationMetadata;

  /**
   * startup arguments
   */
  private Map fArguments;

  /**
   * Application instance
   */
  private Object fAppInstance;

  /**
   * Context of the scheduling, for debugging
   */
  private Exception fContext;

  /**
   * Bundle to clear
   */
  private Bundle fBundle;

  /**
   * Type code set by notifyDependentServices; its operands are fContainer, fApplicationMetadata
   * and fRegister.
   */
  private static final int SERVICE_NOTIFY = 10;

  /**
   * Type code set by requestStopApplication; its operands are fContainer, fAppInstance and
   * fConainerMetadata.
   */
  private static final int APPLICATION_STOP = 12;

  /**
   * Container
   */
  private ApplicationContainer fContainer;

  /**
   * register
   */
  private boolean fRegister;

  /**
   * OAT whose bundle_to_metadata and instance_to_context maps the bundle-cleanup and instance jobs
   * read and change; this is distinct from fOat, the operand passed with each request.
   */
  private OAT parent;

  /**
   * Instance id that doNewInastance hands to createInstance; it is cleared once read.
   */
  private String instanceId;

  /**
   * Debug tracing is on when global debugging is on or when the framework property is true, and it
   * is read once when the class loads.
   */
  private static final boolean fDebug = Activator.fAllDebug
      || PropertyUtils.getBoolean(Activator.fBc, "mbs.oat.debug.OatJob"); //$NON-NLS-1$

  /**
   * Creates new job.
   */
  public OatJob(OAT parent) {
    super();
    this.parent = parent;
  }

  /**
   * Set's ContainerSpecificMetadata to be processed
   */
  protected void setCSMetadata(ContainerSpecificMetadata csmeta) {
    // The type and operand are written under the same lock that doRun takes on entry, so the job
    // thread sees both values together.
    synchronized (getSync()) {
      this.fType = PROCCESS_CONTAINER_SPECIFIC_METADATA;
      this.fConainerMetadata = csmeta;
    }
  }

  /**
   * Sets the Metadata to be processed
   */
  protected void setMetadata(Metadata meta) {
    synchronized (getSync()) {
      this.fType = PROCCESS_METADATA;
      this.fMetadata = meta;
    }
  }

  /**
   * Sets the OAT that it must be unloaded
   */
  protected void setOAT(OAT oat) {
    synchronized (getSync()) {
      this.fType = OatJob.OAT_CLEANUP;
      this.fOat = oat;
    }
  }

  /**
   * Upper bound, in the units of Time.getTick(), on how long waitToFinish waits; every job shares
   * it through OAT.JOB_TIME_OUT.
   */
  public long getTimeOut() {
    return OAT.JOB_TIME_OUT;
  }

  /**
   * True from construction until the end of doRun's finally block; doRun sets it again on entry,
   * so a reused job reports running while it executes. It is guarded by getSync().
   */
  private boolean running = true;

  /**
   * Waits until the job finishes with processing or the time out expires
   */
  public void waitToFinish() {
    // Returns at once if the job is not running; otherwise it waits in slices of at most 100 ms,
    // re-checking running and the elapsed ticks each time, so a missed notifyAll costs at most one
    // slice. It also returns on timeout or on interrupt, and the interrupt is swallowed.
    synchronized (getSync()) {
      if (running) {
        try {
          long start = Time.getTick();
          do {
            // wait releases getSync(), which lets doRun's finally block take it, clear running and
            // call notifyAll.
            getSync().wait(100);
          } while (running && (Time.getTick() - start) < getTimeOut());
        } catch (InterruptedException ie) {
          //ignore
        }
      }
    }
  }

  public void metaDestroy(Metadata meta) {
    synchronized (getSync()) {
      fType = META_DESTROY;
      fMetadata = meta;
    }
  }

  public void killCSMetadata(ContainerSpecificMetadata meta) {
    synchronized (getSync()) {
      fType = CSMETADATA_KILL;
      fConainerMetadata = meta;
    }
  }

  /**
   * Queues creation of an application instance; doNewInastance later rejects an instance that is
   * already mapped to a context.
   */
  public void newInastance(ApplicationMetadata meta, Object inst,
                           String instanceID, Map startup, OAT oat) {
    synchronized (getSync()) {
      fType = NEW_INSTANCE;
      fApplicationMetadata = meta;
      fAppInstance = inst;
      fArguments = startup;
      fOat = oat;
      this.instanceId = instanceID;
     }
  }

  public void deleteInstance(ApplicationMetadata meta, Object inst, OAT oat) {
    synchronized (getSync()) {
      fType = DELETE_INSTANCE;
      fApplicationMetadata = meta;
      fOat = oat;
      fAppInstance = inst;
    }
  }

  /**
   * Records the current stack as an Exception so that an uninitialized run can log where the job
   * was scheduled; doRun clears it when done.
   */
  public void initContext() {
    this.fContext = new Exception();// debug puporses only
  }

  public void clearBundle(Bundle bnd, ApplicationContainer ap){
    synchronized(getSync()) {
      fType = BUNDLE_CLEANUP;
      this.fBundle = bnd;
      this.fContainer = ap;
    }
  }

  public void notifyDependentServices(ApplicationContainer c, ApplicationMetadata appm,
                                      boolean register){
    synchronized (getSync()) {
      this.fType = SERVICE_NOTIFY;
      this.fContainer = c;
      this.fApplicationMetadata = appm;
      this.fRegister = register;
    }
  }

  public void requestStopApplication(ApplicationContainer c, Object instance, ContainerSpecificMetadata csmeta) {
    synchronized (getSync()) {
      fType = APPLICATION_STOP;
      fContainer = c;
      fAppInstance = instance;
      fConainerMetadata = csmeta;
    }
  }

  /**
   * Operands for APPLICATION_SERVICE_LISTENER jobs, set by invokeApplicationServiceListner.
   */
  private ApplicationServiceListener fApplicationServiceListener;
  private ApplicationServiceEvent fApplicationServiceEventEx;

  /**
   * @param listener listener to invoke
   * @param ev event to deliver to the listener
   */
  public void invokeApplicationServiceListner(ApplicationServiceListener listener,
      ApplicationServiceEvent ev){
    synchronized(getSync()) {
      fType = APPLICATION_SERVICE_LISTENER;
      this.fApplicationServiceListener = listener;
      this.fApplicationServiceEventEx = ev;
    }
  }

  /**
   * Executes OAT job
   */
  public void doRun() {
    // Marked running under the lock before dispatch, so waitToFinish blocks for this run.
    synchronized (getSync()) {
      running = true;
    }

    // Pin.enter runs only when pin tracing is on, while Pin.leave in the finally block runs every
    // time; leave does nothing for a thread that has no trace.
    if (Pin.debug)
      Pin.enter("OAT - job", "doRun()"); //$NON-NLS-1$ //$NON-NLS-2$

    try {
      switch (fType) {
        // Reached when doRun runs with no setter called since the last run, because each do method
        // resets fType; the stored scheduling stack, if any, is logged.
        case UNITIALIZED_JOB: {
          if (fContext != null)
            com.zalnoren.mbs.impl.services.application.container.Activator.fLog.debug(fContext.getMessage(), fContext);
          if (fDebug) {
            Pin.println("131:OAT$OatJob::doRun - UNINITIALIZED JOB!"); //$NON-NLS-1$
            if (fContext != null)
              com.zalnoren.mbs.impl.services.application.container.Activator.fLog.debug(fContext.getMessage(), fContext);
          }
          break;
        }
        case META_DESTROY: {
          doMetaDestroy();
          break;
        }
        case CSMETADATA_KILL: {
          doKillCSMeta();
          break;
        }

        case PROCCESS_CONTAINER_SPECIFIC_METADATA: {
          doProcessCSMetadata();
          break;
        }
        case PROCCESS_METADATA: {
          doProcessMetadata();
          break;
        }
        case OAT_CLEANUP: {
          doClearOAT();
          break;
        }
        case NEW_INSTANCE: {
          doNewInastance();
          break;
        }
        case DELETE_INSTANCE: {
          doDeleteInstance();
          break;
        }
        case BUNDLE_CLEANUP: {
          doClearBundle();
          break;
        }
        case SERVICE_NOTIFY: {
        	doNotifyDependentServices();
        	break;
        }
        case APPLICATION_STOP: {
          doRequestStopApplication();
          break;
        }
        case APPLICATION_SERVICE_LISTENER: {
          doInvokeApplicationServiceListner();
        }
      } //switch(...)
    } finally {
      // Runs even when a do method throws, for example the IllegalStateException from
      // doNewInastance, so running is cleared and waiters are released; the exception then leaves
      // doRun.
      synchronized (getSync()) {
        Pin.leave();
        this.fContext = null;
        this.running = false;
        getSync().notifyAll();
      }
    }
  }

  private void doRequestStopApplication() {
    fType = UNITIALIZED_JOB;

    ApplicationContainer container = fContainer;
    Object appInstance = fAppInstance;
    ContainerSpecificMetadata csmeta = fConainerMetadata;

    fContainer = null;
    fAppInstance = null;

    // The container stops the instance first, then the container-specific metadata drops it, and
    // last its context is removed from the owning OAT's instance map.
    container.requestStopApplication(appInstance);
    csmeta.deleteInstance(appInstance);
    csmeta.fParentMetadata.fOAT.instance_to_context.remove(appInstance);
  }

  private void doNotifyDependentServices() {
    fType = UNITIALIZED_JOB;

    ApplicationContainer container = fContainer;
    ContainerSpecificMetadata.ApplicationMetadataImpl appMetadata =
        (ContainerSpecificMetadata.ApplicationMetadataImpl) fApplicationMetadata;
    boolean register = fRegister;

    fRegister = false;
    fApplicationMetadata = null;
    fContainer = null;

    container.notifyDependentServices(appMetadata, register);
  }

  private void doClearBundle() {
    fType = UNITIALIZED_JOB;
    Bundle bundle = this.fBundle;
    ApplicationContainer container = this.fContainer;

    this.fBundle = null;
    this.fContainer = null;

    // Holds the lock on the parent's bundle map across the whole check-and-remove, so threads that
    // lock the same map never see a half-cleaned bundle entry.
    synchronized (parent.bundle_to_metadata) {
      Hashtable ht = (Hashtable) parent.bundle_to_metadata.get(bundle);
      if (ht != null) {
        Enumeration en = ht.keys();
        boolean fullremove = true;
        while (en.hasMoreElements()) {
          Object key = en.nextElement();
          Metadata meta = (Metadata) ht.get(key);
          // removeContainer comes first in the &&, so it is called for every metadata even after
          // fullremove turns false; for example, results true, false, true give false, and nothing
          // is destroyed.
          fullremove = meta.removeContainer(container) && fullremove;
        }
        // Only when every metadata of the bundle reported true are all of them removed and
        // destroyed, the bundle entry dropped, and the parent's cache for that bundle cleared.
        if (fullremove) {
          Enumeration enn = ht.keys();
          while (enn.hasMoreElements()) {
            Metadata meta = (Metadata) ht.remove(enn.nextElement());
            meta.destroy();
          }
          parent.bundle_to_metadata.remove(bundle);
          parent.clearCache(bundle);
        }
      }
    }
  }

  private void doDeleteInstance() {
    fType = UNITIALIZED_JOB;
    ContainerSpecificMetadata.ApplicationMetadataImpl appMetadata =
        (ContainerSpecificMetadata.ApplicationMetadataImpl) fApplicationMetadata;
    Object appInstance = fAppInstance;
    OAT oat = fOat;

    fApplicationMetadata = null;
    fAppInstance = null;
    fOat = null;

    // The context mapping is removed whether or not the instance is deleted afterwards.
    ApplicationContextImpl cx =
        (ApplicationContextImpl) parent.instance_to_context.remove(appInstance);
    if (fDebug)
      Pin.println(NLS.fmt("OAT$OatJob::doRun - context {0} {1}", cx, "" + (cx != null && cx.isInRemove()))); //$NON-NLS-1$ //$NON-NLS-2$
    // Deletion is skipped when no context was registered for the instance or when that context is
    // already being removed.
    if ((cx != null) && ( !cx.isInRemove())) {
      ContainerSpecificMetadata csmeta = appMetadata.getMetadata(oat);
      if (fDebug)
        Pin.println(NLS.fmt("OAT$OatJob::doRun - csmeta {0}", csmeta)); //$NON-NLS-1$
      if (csmeta != null) {
        if (fDebug)
          Pin.println("OAT$OatJob::doRun - "); //$NON-NLS-1$
        csmeta.deleteInstance(appInstance);
        oat.delInstance(appInstance);
      }
    }
  }

  private void doNewInastance() {
    fType = UNITIALIZED_JOB;

    ContainerSpecificMetadata.ApplicationMetadataImpl appMetadata =
        (ContainerSpecificMetadata.ApplicationMetadataImpl) fApplicationMetadata;
    Object appInstance = fAppInstance;
    Map startupArguments = fArguments;
    OAT oat = fOat;
    String instanceID = this.instanceId;

    this.instanceId = null;
    this.fOat = null;
    this.fApplicationMetadata = null;
    this.fAppInstance = null;
    this.fArguments = null;

    // An instance already mapped to a context is rejected with IllegalArgumentException, and a
    // bundle that is not active gives IllegalStateException; either exception leaves doRun after
    // its finally block.
    Object obj = parent.instance_to_context.get(appInstance);

    if (obj == null) {
      ContainerSpecificMetadata csmeta = appMetadata.getMetadata(oat);
      if (csmeta.isBundleActive()) {
        ApplicationContext context =
            csmeta.createInstance(appInstance, instanceID, startupArguments);
        parent.instance_to_context.put(appInstance, context);
      } else
        throw new IllegalStateException(
            "The bundle of this metadata is stopping, has been stopped or has been uninstalled"); //$NON-NLS-1$
    } else
      throw new IllegalArgumentException(NLS.fmt("This instance have been registered allready {0}", appInstance)); //$NON-NLS-1$
  }

  private void doKillCSMeta() {
    fType = UNITIALIZED_JOB;
    ContainerSpecificMetadata csmeta = fConainerMetadata;
    this.fConainerMetadata = null;

    // All instances are killed before the metadata is unregistered.
    csmeta.killall(true);
    csmeta.unregister();
  }

  private void doMetaDestroy() {
    fType = UNITIALIZED_JOB;
    Metadata meta = fMetadata;
    fMetadata = null;
    meta.destroy();
  }

  private void doClearOAT() {
    fType = UNITIALIZED_JOB;
    OAT oat = fOat;
    fOat = null;

    /* destroy all metadatas*/
    synchronized (oat.bundle_to_metadata) {
      // Metadatas from every bundle are gathered first and destroyed only after the walk, so no
      // destroy() call runs while the key iterator is open; the map lock stays held during the
      // destroys.
      if (oat.bundle_to_metadata.size() > 0) {
        Vector all_metas = new Vector(oat.bundle_to_metadata.size());
        Iterator en = oat.bundle_to_metadata.keySet().iterator();
        while (en.hasNext()) {
          Map metas = (Map) oat.bundle_to_metadata.get(en.next());
          for (Iterator values = metas.values().iterator(); values.hasNext();) {
              all_metas.addElement(values.next());
          }
        }
        for (int i = 0; i < all_metas.size(); i++) {
          Metadata old_meta = (Metadata) all_metas.elementAt(i);
          old_meta.destroy();
        }
      }
    }
  }

  private void doProcessCSMetadata() {
    fType = UNITIALIZED_JOB;
    ContainerSpecificMetadata csmeta = fConainerMetadata;
    this.fConainerMetadata = null;

    if (fDebug) {
      Pin.println(NLS.fmt("processing ContainerSpecificMetadata {0}",csmeta)); //$NON-NLS-1$
    }

    // Notifies the container's dependent services with the application metadata and whether it is
    // startable; any Throwable is logged here instead of leaving the job.
    try {
      csmeta.fContainer.notifyDependentServices(csmeta.getApplicationMetadata(),
          csmeta.startable());
    } catch (Throwable e) {
      com.zalnoren.mbs.impl.services.application.container.Activator.fLog.error("Possible problem with a container", e); //$NON-NLS-1$
    }
  }

  private void doProcessMetadata() {
    fType = UNITIALIZED_JOB;
    if (fDebug) {
      Pin.println(NLS.fmt("PROCESSING Metadata {0}", fMetadata)); //$NON-NLS-1$
    }
    Metadata meta = fMetadata;
    fMetadata = null;
    meta.register();
  }

  /**
   * Type code set by invokeApplicationServiceListner; its case comes last in doRun's switch.
   */
  private static final int APPLICATION_SERVICE_LISTENER = 13;

  private void doInvokeApplicationServiceListner() {
    fType = UNITIALIZED_JOB;
    ApplicationServiceEvent event = fApplicationServiceEventEx;
    ApplicationServiceListener listener = fApplicationServiceListener;
    this.fApplicationServiceEventEx = null;
    this.fApplicationServiceListener = null;

    // A Throwable thrown by the listener is logged rather than propagated.
    try {
      listener.serviceChanged(event);
    } catch (Throwable e){
      com.zalnoren.mbs.impl.services.application.container.Activator.fLog.error(
            "An exception while executing a ApplicationServiceListener", e); //$NON-NLS-1$
    }
  }

}
