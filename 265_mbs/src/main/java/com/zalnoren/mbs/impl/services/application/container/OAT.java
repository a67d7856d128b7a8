package com.zalnoren.mbs.impl.services.application.container;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.services.application.container.ApplicationContainer;
import com.zalnoren.mbs.services.application.container.ApplicationMetadata;
import com.zalnoren.mbs.services.application.container.OATService;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.Bundle;

/**
 * The implementation of the OATService and some OAT common functionality
 * 
 */
public class OAT {
  
  /**
   * The calls to the OATService interface are actually the additions to the
   * job queue of this class
   */
  protected class OATServiceImpl implements OATService {    
    public ApplicationMetadata registerApplication(String appClass, Bundle appBundle, String appId, 
       ApplicationContainer container) {
      checkActive();
      checkValidBundle(appBundle);
      if(appBundle == null ||
          appClass.intern() == "" || container == null) {
        throw new IllegalArgumentException(
        "One or more arguments were null!");
      }
      // This try/finally block demonstrates how to measure the performance of 
      // various parts of the code.
      logBegin("registerApplication");
      long begin = Time.getTick();
      try {
         return regApp(appClass, appBundle, appId, container);
      } finally {
         logEnd(Time.getTick()-begin, "registerApplication");
      }
    }

    public void unregisterApplication(ApplicationMetadata appMetadata) {
      checkActive();
      if(appMetadata == null) {
        throw new IllegalArgumentException(
            "null fot ApplicationMetadata is unacceptable");
      }
      unregApp(appMetadata);
    }

    public void addInstance(ApplicationMetadata appMetadata, Object appInstance, String instanceId, Map startupArguments) {
      checkActive();
      newInstance(appMetadata, appInstance, instanceId, startupArguments);
    }
    
    public void removeInstance(ApplicationMetadata appMetadata, Object appInstance) {
      checkActive();
      delInstance(appMetadata, appInstance);
    }
    
    public void removeBundle(Bundle bundle, ApplicationContainer container) {
      checkActive();
      clearBundle(bundle, container);
    }

  }
  
  /**
   * Checks whether the bundle is valid - that it does not have the the 
   * Bundle-Activator, Service-Component and Export-Package headers.
   * @param appBundle the bundle to be checked.
   */
  private void checkValidBundle(Bundle appBundle) {
    // An application bundle may not carry any of these three manifest headers. The presence of any
    // one of them rejects the registration.
    if (fFrameworkAccess.hasHeader(appBundle, "Bundle-Activator") 
                    || fFrameworkAccess.hasHeader(appBundle, "Service-Component") 
                    || fFrameworkAccess.hasHeader(appBundle, "Export-Package") ) {
      throw new IllegalArgumentException("The application bundle is not valid! It has manifest headers which are not allowed.");
    }    
  }

  /**
   * If some job time outs, an exception will be thrown.
   */
  static final int JOB_TIME_OUT = PropertyUtils.getInteger(
      Activator.fBc,
      "mbs.oat.job.timeout", 5000);

  /**
   * instance_to_context and bundle_to_metadata are the only parts of the
   * lifecycle management logic, which can be modified from many threads some
   * attention should be payed
   */
  Hashtable instance_to_context;

  Hashtable bundle_to_metadata;

  /**
   * This service can be used
   */
  boolean active = true;

  FrameworkAccess fFrameworkAccess; 
  
  Thread worker = null;

  /**
   * The debug mode of this class, controlled by the mbs.oat.debug.OAT property.
   */
  private boolean fDebug = Activator.fAllDebug
      || PropertyUtils.getBoolean(Activator.fBc, "mbs.oat.debug.OAT");
  
 
  /**
   * The measurements property, controlled by the mbs.OAT.enableMeasurements 
   * property.
   */
  private boolean fEnableMeasurements = Activator.fAllDebug || 
  		PropertyUtils.getBoolean(Activator.fBc, "mbs.OAT.enableMeasurements");

  /**
   * Only one serious Thread which serve all OAT services
   */
  ActionQueue actionQ; 
  
  /**
   * Just initialize some common resources. The OAT uses another services
   * for many common tasks.
   */
  protected OAT(FrameworkAccess fwa) {
    fFrameworkAccess = fwa;
    instance_to_context = new Hashtable(10);
    bundle_to_metadata = new Hashtable(10);
  }

  /**
   * for debug purposes only.
   */
  protected Hashtable getContextMap() {
    return instance_to_context;
  }

  /**
   * delInstance is a part of removeInstance service implementation, but only the
   * context have to be removed in the critical section. End of application
   * context lifecycle.
   */
  protected void delInstance(Object appInstance) {
    instance_to_context.remove(appInstance);
  };

  /**
   * The real delete instance logic is here. 
   */
  protected void delInstance(ApplicationMetadata appMetadata, Object appInstance) {
    if (fDebug) {
      Pin.println(NLS.fmt(
          "delInstance({0}, {1})", appMetadata, appInstance));
    }
    if (appInstance != null && appMetadata != null) {
    	OatJob job = getJob();
    	job.deleteInstance(appMetadata, appInstance, this);
    	actionQ.addJobAndWait(job, job.getTimeOut());
    	job.waitToFinish();
    } else {
      // Both arguments are required. A null one is reported as a NullPointerException, not
      // IllegalArgumentException.
      throw new NullPointerException("the application instance or ApplicationMetadata cannot be null!");
    }
  }
   
  /**
   * The real new instance logic is here 
   */
  protected void newInstance(ApplicationMetadata appMetadata, Object appInstance, String instanceId, Map startupArguments) { 
    if (fDebug) {
      Pin.println(NLS.fmt(
          "newInstance({0}, {1}, {2})", appMetadata, appInstance, startupArguments));
    }
    OatJob job = getJob();
    job.newInastance(appMetadata, appInstance, instanceId, startupArguments, this);
    actionQ.addJobAndWait(job, job.getTimeOut());
    job.waitToFinish();
    // Only a RuntimeException recorded by the job reaches the caller. Any other Throwable stored
    // in except is not rethrown.
    if (job.except != null && (job.except instanceof RuntimeException) ) {
      RuntimeException rte = (RuntimeException) job.except;
      throw rte;    
    }
  }
  
  /**
   * The real unregister application logic is here 
   */
  protected void unregApp(ApplicationMetadata appMetadata) {
  	if (fDebug) {
  		Pin.println(NLS.fmt("unregApp({0}", appMetadata));
  	}
  	if(appMetadata == null)
  	  return;
  	ContainerSpecificMetadata meta = null;
  	synchronized (bundle_to_metadata) {
  		if(appMetadata instanceof ContainerSpecificMetadata.ApplicationMetadataImpl) {
  			ContainerSpecificMetadata.ApplicationMetadataImpl metaimpl = (ContainerSpecificMetadata.ApplicationMetadataImpl)appMetadata;
  			// fActive makes unregistering idempotent. A second call on the same metadata finds it
  			// inactive and queues nothing. The object is marked destroyed under the lock, but the
  			// job is queued after the lock is released.
  			if(metaimpl.fActive) {
  			  metaimpl.destoy();
  			  meta = metaimpl.getMetadata(this);
  			}
  		}
  	}
  	if(meta != null) {
  		OatJob j = getJob();
  		j.killCSMetadata(meta);
  		actionQ.addJobAndWait(j, j.getTimeOut());
  		j.waitToFinish();
  	}
  }
  
  
  /**
   * The register application logic is here.
   */
  protected ApplicationMetadata regApp(String appClass,Bundle appBundle, String appId, ApplicationContainer container) {
    if (fDebug) {
      Pin.println(NLS.fmt("regApp({0}, {1}, {2})", appClass, appBundle, container));
    }
    synchronized (bundle_to_metadata) {
      Hashtable metas =  (Hashtable) bundle_to_metadata.get(appBundle);
      Metadata meta = null;
      ContainerSpecificMetadata csmeta = null;
      //the app.xml have already been parsed
      if (metas != null) {   
        if (fDebug) {
          Pin.println(NLS.fmt(
              "regApp() - apps.xml of {0} have allready been parsed", 
              appBundle));
        }
        meta = (Metadata) metas.get(appClass);
        // If there was no bundle metadata for this class 
    	// This is to allow apps with no metadata such as OSGi pure component.
        if (meta != null) {
          // A class can be exported at most once per container. A second registerApplication for
          // the same class and container fails here.
          if (meta.has(container)) {
            //The meta-data have already registered in this container
            throw new IllegalArgumentException("This container have already registered that application"); 
          }
          csmeta = meta.export(container);
          csmeta.setApplicationId(appId);
          OatJob j = getJob();
          j.setCSMetadata(csmeta);
          // These registration jobs are queued with timeout 0 while still holding the
          // bundle_to_metadata lock, unlike the other paths that pass job.getTimeOut().
          actionQ.addJobAndWait(j, 0);
        } else {
          // create metadata for this class and keep it for future references
    	  if (fDebug) {
    		  Pin.println(NLS.fmt(
    				  "regApp() - {0} has no metadata create empty one", appClass));

    	  }
          // Classes without an apps.xml entry get an empty Metadata. It is kept in the bundle
          // table so later registrations reuse it.
          meta = DebugClasses.createMetadata(appClass, null, appBundle, this);
          metas.put(appClass, meta);
          csmeta = meta.export(container);
          csmeta.setApplicationId(appId);
          OatJob j = getJob();
          j.setMetadata(meta);
          actionQ.addJobAndWait(j, 0);          
          j = getJob();
          j.setCSMetadata(csmeta);
          actionQ.addJobAndWait(j, 0);          
        }
      } else {
        // this AppBundle have not been parsed yet    
        if (worker == null) {
          // The queue and its worker thread are created lazily, on the first registration of a
          // bundle not yet parsed. This runs under the bundle_to_metadata lock, so only one queue
          // and one thread are ever created.
          actionQ = new ActionQueue();
          worker = (Thread) AccessController.doPrivileged(new PrivilegedAction(){
            public Object run() {
              // Dedicated worker with a 60 * 1024 byte stack size request. It is created inside
              // doPrivileged so the caller's permissions do not limit thread creation.
              Thread th = new Thread(null, actionQ, "OAT - ActionQueue thread", 60 * 1024);    
              th.start();
              return th;
            }
          });
        }
        // read cached metadata - directly the resource is in OSGi-INF/app/apps.xml
        if (fEnableMeasurements) {
        	logBegin("readBundleMetadatas");
        }
        long begin = Time.getTick();
        metas = readBundleMetadatas(appBundle);
        if (fEnableMeasurements) {
        	logEnd(Time.getTick() - begin, "readBundleMetadatas");
        }
        if(metas == null) {
          metas = new Hashtable(5);
        }
        // The table is stored even when empty, so later registrations from this bundle take the
        // already-parsed branch and do not read the DB or apps.xml again.
        bundle_to_metadata.put(appBundle, metas);
        meta = (Metadata) metas.get(appClass);
        if (meta == null) {
          /* This case holds in the case the Runner class is registered.
           * But there is no app.xml 
           * */
        	if (fDebug) {
        		Pin.println(NLS.fmt("create empty Metadata for class {0}", appClass));
        	}
          meta = DebugClasses.createMetadata(appClass, null, appBundle, this);
          metas.put(appClass, meta);
        }
        csmeta = meta.export(container);
        csmeta.setApplicationId(appId);
        OatJob j = getJob();
        // The Metadata job is queued before the container-specific one, so the matching done by
        // setCSMetadata runs after the metadata is known to the queue.
        j.setMetadata(meta);
        actionQ.addJobAndWait(j, 0);
        // The CSMetadata creation does the matching between container-app and meta instances
        j = getJob();
        j.setCSMetadata(csmeta);
        actionQ.addJobAndWait(j, 0);          
      }
      return csmeta.getApplicationMetadata();    
    }
  }

  /**
   * Reads cached metadata records  
   * @param bundle
   * @return the unmarshaled metadata
   */
  protected Hashtable getCachedMetas(Bundle bundle) {
    Hashtable result = null;
    DB db = Activator.getDB();
    if (db != null) {
      // DB path is {bundle location, key}. With the key null it addresses the bundle node and all
      // of its children.
      String [] bundleNode  = {bundle.getLocation(), null};
      try {
        if (db.isPresent(bundleNode)) {
          bundleNode[1] = "TIME_STAMP";
          Long time = (Long) db.getValue(bundleNode);
          // A cache hit requires the stored TIME_STAMP to equal the bundle's current last-modified
          // value exactly. On any mismatch the whole bundle node is deleted, so
          // readBundleMetadatas parses apps.xml again and cacheMetas writes fresh entries.
          if (time.longValue() == bundle.getLastModified()) {
            MetadataWriter mw = new MetadataWriter();
            mw.oat = this;       	  
            mw.bundle = bundle;
            bundleNode[1] = "metadata";
            db.getValue(bundleNode, mw);        
            result = mw.metas;
          } else {
        	//the bundle has been saved but have some changes should be readed once more 
            bundleNode[1] = null;
            db.delete(bundleNode);
          }
        }
      }
      catch (IOException e) {
      }
      catch (IllegalArgumentException iae) {
        //probably the bundle have been uninstalled - delete all cached
        bundleNode[1] = null;
        // An IllegalArgumentException from the DB drops the whole bundle node; bundleNode[1] was
        // reset to null above. A failing delete is ignored and the method returns null.
        try {
          db.delete(bundleNode);
        } catch (IOException e) {
        } 
      }
    }
    return result;
  }
    
  /**
   * Put the assembled meta-data from app.xml int the DB
   * @param bundle the source application bundle 
   * @param metas all application Metadata objects.
   */
  protected void cacheMetas(Bundle bundle, Hashtable metas) {
    DB db = Activator.getDB();
    if (db != null) {
      String [] bundleNode  = {bundle.getLocation(), null};
      try {
        if (db.isPresent(bundleNode)) {
          // The old node is removed first so no stale child entries survive next to the new
          // TIME_STAMP and metadata values.
          db.delete(bundleNode);
        }
       
        bundleNode[1] = "TIME_STAMP";
        // This is the value getCachedMetas later compares with bundle.getLastModified() to decide
        // whether the cache is still valid.
        db.setValue(bundleNode, bundle.getLastModified());
      
        bundleNode[1] = "metadata";
        MetadataWriter mw = new MetadataWriter();
        mw.metas = metas;
        db.setValue(bundleNode, mw, (byte)20);
      }
      catch (IOException e) {
      }
    }
  }
  
  /**
   * Gets all Hashtable <Application class name, ApplicationMetadata> for 
   * the specified application bundle.
   * @param bundle the OSGi bundle
   * @return the Hashtable <Application class name, ApplicationMetadata>
   */
  protected Hashtable readBundleMetadatas(Bundle bundle) {
    long begin = Time.getTick();
    
    Hashtable metas = getCachedMetas(bundle);
    // From here begin holds the elapsed cache-read time, not a start tick. That is why line 434
    // passes it directly as a duration.
    begin = Time.getTick() - begin;
    if (metas == null) { // the app are not parsed and are not cached
    try{
      InputStream is = getXMLInputStream(bundle);
      // A bundle without apps.xml yields null metas. Nothing is cached for it, and the DB is
      // consulted again on the next read.
      if (is != null) {
      	begin = Time.getTick(); 
      	try {
        	metas = new ApplicationXMLReader().read(is, bundle, this);
    	} finally {
    		if (fEnableMeasurements) {
    			logEnd(Time.getTick() - begin, "Parse apps.xml");
    		}
    	}
        if (fDebug) {
          Pin.println(NLS.fmt("readed applications \r\n{0}", metas));
        }
      } else {
        if (fDebug) {
          Pin.println(NLS.fmt(
              "OAT::readBundleMetadatas - {0} does not contain app.xml or read error", bundle));          
        }
      }
    } catch(IOException e){
    }
    if (metas != null) {
      cacheMetas(bundle, metas); 	
    } 
    } else {
      if (fEnableMeasurements) {
    	  logEnd(begin, "Readed metadata form DB cache for:");
      }
      if (fDebug) {
        Pin.println("OAT::readBundleMetadatas - have cached metas");
      }
    }
    return metas;  	
  }
  
  /**
   * Method get input stream on the file OSGI-INF/app/apps.xml
   * @return InputStream on the resource file.
   */
  private InputStream getXMLInputStream(Bundle bundle) {
    long begin = Time.getTick();
	InputStream result = null;
	URL xml_url = null;
	try{
      // Any failure of the FrameworkAccess lookup is treated like a missing resource, so the
      // lookup falls back to Bundle.getResource.
      result = fFrameworkAccess.getResource(bundle, "OSGI-INF/app/apps.xml");
    }catch(Throwable e){
      //in lip mixed mode OSGI-INF/app/apps.xml is not a simple file
      //so frameworkAccess fails we try with the next approach
      result = null;
    }
    // begin now holds the elapsed time of the first lookup. It is logged at line 480 only when
    // that lookup succeeded.
    begin = Time.getTick() - begin;
    
    if (result == null) {
      begin = Time.getTick();
      xml_url = bundle.getResource("OSGI-INF/app/apps.xml");
      if (fEnableMeasurements) {
    	  logEnd(Time.getTick() - begin, "xml_url = bundle.getResource(\"OSGI-INF/app/apps.xml\")");
      }
      if (xml_url != null) {
      	begin = Time.getTick();
        try {
          result = xml_url.openStream();
        }
        catch (IOException e) {
        } finally {
        	if (fEnableMeasurements) {
        		logEnd(Time.getTick() - begin, "xml_url.openStream()");
        	}
        }
      }
    } else {
    	if (fEnableMeasurements) {
    		logEnd(begin, "Get resource thought the FrameworkAccess service:");
    	}
    }
    return result;
  }

  /**
   * clear the cahche of given bundle
   * @param bundle
   */
  protected void clearCache(Bundle bundle) {
    // Cache entries are deleted only while the system bundle (id 0) is ACTIVE. During framework
    // startup or shutdown the cached metadata stays in the DB.
    if (Activator.fBc.getBundle(0).getState() == Bundle.ACTIVE) {
      DB db = Activator.getDB();
      if (db != null) {
        String [] node = {bundle.getLocation()};
        try {
          db.delete(node);
        }
        catch(IOException io) {
          
        }        
      }
    }
  }

  /**
   * This is the getService() call of the ServiceFactory implementation
   * This service is just to do enter the job in the queue.
   */
  protected OATService getService() {
    OATService result = null;
   
    // After destroy() no new service objects are handed out, and callers get null.
    if (active) {
      result = newOATServiceImpl();
    }
    return result;
  }

  protected OATService newOATServiceImpl() {
    return new OATServiceImpl();
  }

  protected void destroy() {
    // The flag is cleared first, so new calls through checkActive fail while the queue finishes
    // the shutdown job. That job is awaited before the queue itself is destroyed.
    active = false;
    // This is the stop() call of the ServiceFactory implementation
    if (actionQ != null) {
    	OatJob j = getJob();
    	j.setOAT(this);
    	actionQ.addJobAndWait(j, j.getTimeOut());		
    	j.waitToFinish();
    	actionQ.destroy();
    }    
  }
  
  final void checkActive() {
    if (!active) {
      throw new IllegalStateException("This service is a zombbie!");
    }
  }
  
  /**
   * Remove all metadata of a bundle for a container
   * @param bundle
   * @param container
   */
  private void clearBundle(Bundle bundle, ApplicationContainer container) {
    if (fDebug) {
     Pin.println(NLS.fmt("676:OAT::clearBundle - {0}  {1}", bundle, container));
    }
    // This is a no-op until the first registration has created the action queue, or when either
    // argument is null.
    if (bundle != null && container != null && actionQ != null) {
    	OatJob job = getJob();
    	job.clearBundle(bundle, container);
    	actionQ.addJobAndWait(job, job.getTimeOut());
    	job.waitToFinish();
    }
  }
  
	/**
	 * Used to log measurements 
	 * @param time the measured time
	 * @param message the message text
	 */
	final void logEnd(long time, String message) {
		if (fEnableMeasurements) {
			// The elapsed time is converted to a string before formatting.
			Activator.fLog.measure(NLS.fmt("{0}{1} miliseconds: ", message, "" + time));
		}
	}
    
    /**
     * Used to log the start of the measurements in a function or a set of statements.
     * @param message the message text
     */
    final void logBegin(String message) {
      if (fEnableMeasurements) {
        Activator.fLog.measure(message);
      }
    }

  /**
   * Job hierarchy extension point... 
   * @return
   */
  protected OatJob getJob() {
	// Every call returns a new, initialized job, and subclasses may override this to supply OatJob
	// subclasses. Jobs are never reused.
	OatJob job = new OatJob(this);
	job.initContext();
	return job;
  }
  
}
