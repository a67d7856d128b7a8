/*
 * Starts the core metatype service: reads configuration properties, acquires the framework access
 * service and builds the metadata manager. It then registers the manager under MetaDataManager and
 * MetaTypeService, together with a MetaTypeUtils and an ObjectClassCreator service. Each step is
 * timed through the shared benchmark, which start creates before anything else. Static fields
 * expose the context, log, manager and settings to the rest of the package. With lazyInit the
 * manager's own start is deferred until finishInit is first called; otherwise it runs during
 * start. Any exception from start0 is logged, stop is run to undo partial work, and the exception
 * is rethrown.
 */
package com.zalnoren.mbs.impl.services.metatype;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.services.metatype.MetaDataManager;
import com.zalnoren.mbs.services.metatype.MetaTypeUtils;
import com.zalnoren.mbs.services.metatype.ObjectClassCreator;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.metatype.MetaTypeService;

public class Activator implements BundleActivator
{
	static Log log;
	public static BundleContext context;
	/**
	 * Shared with finishInit; stop closes and clears it, so finishInit must not run after stop.
	 */
	static MetaDataManagerImpl mdManager;
	private ServiceRegistration<?> mdReg;
	private ServiceRegistration<?> utilReg;

	private ServiceRegistration<?> regObjectClassCreator = null;
	private ObjectClassCreator objectClassCreator = null;
	
	//Framework access
    private ServiceReference<?> fwAccessRef;
    public static FrameworkAccess fwAccess;
    static BenchmarkUtil benchmark;
    
    //Initialization synchronization
    private static Object LOCK = new Object();
    /**
     * Volatile so that the unlocked first check in finishInit sees the value written inside the
     * lock.
     */
    private static volatile boolean initDone = false;

    // config parameter - lazyInit
    static boolean lazyInit = false;

    //start /stop bundle related
	public void start(BundleContext bCtx) throws Exception{
        // scanMetaDataDir stays true unless the property is set to "false"
        String scanMetaDataDirS = PropertyUtils.getProperty(bCtx,"mbs.metatype.scanMetaDataDir");
        if(scanMetaDataDirS!=null){
            if(scanMetaDataDirS.equalsIgnoreCase("false")){
                scanMetaDataDir = false;
            }
        }
        emptyArray = PropertyUtils.getBoolean(bCtx,"mbs.metatype.mtp.emptyArray");
        // config parameter - lazyInit
        lazyInit = PropertyUtils.getBoolean(bCtx, "mbs.metatype.lazyInit");
        benchmark = new BenchmarkUtil(bCtx, "metatype.core");
        log = new Log(bCtx);
        context = bCtx;
        // Records failure so that the finally block can tear down whatever start0 managed to set
        // up before it threw.
        boolean hasError = false;
        try {
            benchmark.begin("Activator.start");
            start0(bCtx);
        }
        catch (Exception t) {
            hasError = true;
            log.error("Error when starting metatype bundle", t);
            throw t;
        }
        finally {
            benchmark.end("Activator.start");
            if (hasError) {
                // Runs after benchmark.end. Stop checks every field for null, so it copes with a
                // start that failed partway.
                stop(bCtx);
            }
        }
	}    

    private void start0(BundleContext bCtx) throws Exception
	{
        try {
            benchmark.begin("Activator.getFrameworkAccess");
            fwAccessRef = bCtx.getServiceReference(FrameworkAccess.class.getName());
            // fwAccess stays null when no FrameworkAccess service is registered at this moment.
            fwAccess = (fwAccessRef != null) ? (FrameworkAccess)bCtx.getService(fwAccessRef) : null;
        }
        finally {
            benchmark.end("Activator.getFrameworkAccess");
        }
        
        try {
            benchmark.begin("Activator.mdm.init");
			// The manager must exist before finishInit, MetaTypeUtilsImpl and the registrations
			// below, which all use it.
			mdManager = new MetaDataManagerImpl(bCtx, benchmark);
		}
        finally {
            benchmark.end("Activator.mdm.init");
		}
		// config parameter - lazyInit
        if (!lazyInit) {
            // Without lazyInit the manager is started here, before any service is registered.
            finishInit();
        }
        MetaTypeUtilsImpl mtUtils;
        try {
            benchmark.begin("Activator.util.init");
			mtUtils =  new MetaTypeUtilsImpl(mdManager, context);
		}
        finally {
            benchmark.end("Activator.util.init");
		}
		utilReg = bCtx.registerService(MetaTypeUtils.class.getName(), mtUtils, null);

		// One manager object is published under both interface names in a single registration.
		mdReg = bCtx.registerService(new String[] {MetaDataManager.class.getName(), MetaTypeService.class.getName()},
				mdManager, null);
	 try {
           benchmark.begin("Activator.objcreator.init");
		   objectClassCreator = new ObjectClassCreatorImpl();
		   regObjectClassCreator = bCtx.registerService(ObjectClassCreator.class.getName(),objectClassCreator, null);		   
	  } 
	  finally {
		   benchmark.end("Activator.objcreator.init");
	  }

	}

	/**
	 * Unregisters the manager and utility services before closing the manager, so new lookups stop
	 * before it shuts down.
	 */
	public void stop(BundleContext bCtx) throws Exception{
		if( null != mdReg){
            mdReg.unregister();
            mdReg = null;
        }
		if( null != utilReg){
            utilReg.unregister();
            utilReg = null;
        }
        if(null != mdManager){
		  mdManager.close();
		  mdManager = null;
        }
		if(null != regObjectClassCreator){
            regObjectClassCreator.unregister();
            regObjectClassCreator = null;
		}
        if (null != fwAccessRef) {
            bCtx.ungetService(fwAccessRef);
            fwAccessRef = null;
        }
        if (null != log) {
            log.close();
            log = null;
        }
        if (null != benchmark) {
            benchmark.close();
            benchmark = null;
        }
        // Resetting the flag lets finishInit start the new manager after a later start.
        initDone = false;
    }
    /**
     * Starts the metadata manager once.
     */
    static void finishInit(){
        // Fast path without taking the lock; the second check inside the lock stops two threads
        // from both starting the manager.
        if (initDone) {
            return;
        }
        synchronized (LOCK) {
            if (!initDone) {
                // Set once starting has ended, even on failure, so a failed start is logged and not retried.
                try {
                    benchmark.begin("Activator.mdm.start");
                    mdManager.start();
                }
                catch (Throwable t) {
                    // The error is only logged, so callers of finishInit continue even if the
                    // manager failed to start.
                    Activator.log.error("Error starting metadata manager", t);
                }
                finally {
                    benchmark.end("Activator.mdm.start");
                    initDone = true;
                }
            }
        }
    }

    // config parameter - mbs.metatype.mtp.emptyArray
    static boolean emptyArray = false;
    /**
     * Indicates if metadata directories are scanned.
     * Defaults to true; set to false when the property is "false".
     */
    static boolean scanMetaDataDir = true;
}
