/*
 * Reads framework properties into static flags at bundle start, then builds UserAdminImpl,
 * registers it as the UserAdmin service, obtains the resource manager and can register a backup
 * provider. The static fields form shared state that the other classes in the package read after
 * start. An event redispatcher starts lazily, only when some EventHandler subscribes to a
 * UserAdmin topic, and stops when the last such handler leaves. The time array holds timing marks
 * only while start runs with measurements enabled.
 */
package com.zalnoren.mbs.impl.services.useradmin;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.SecurityUtil;
import com.zalnoren.util.time.Time;

import java.io.File;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * BundleActivator class. Called by the framework at bundle start and stop;
 * 
 *         Initializes user admin.
 */
public class Activator implements BundleActivator
{
	private UserAdminImpl ua;

	static ServiceRegistration sr;
	static Log log;
	static BundleContext bc;
	static Bundle bundle;
	ServiceReference resManagerRef;	
	static ResourceManager resManager;
	static UserAdminReDispatcher uaReDispatcher;
	
	public static boolean LOG_DEBUG;
	
	static boolean startup = false;
	static long[] time = null;
	
	static boolean storeDBinDataRootDir;
	static File externDir;
	/**
	 * Logs the ticks since the previous mark and advances it: the old time[0] moves to time[1] and
	 * time[0] takes the current tick. Call only while time is non-null, that is, during start with
	 * measurements on.
	 */
	static void timeLog1(String prefix){
		time[1] = time[0];
		log.measure(prefix + ": " + ((time[0] = Time.getTick()) - time[1]));
	}
	
	/**
	 * Splits one interval into phases using time[2] through time[4], which this class leaves at
	 * zero. With old mark 100, marks 130, 170, 190 and now 220, it logs 30+50=80, then 40, 20 and
	 * a total of 120.
	 */
	static void timeLog2(String prefix1, String prefix2, String prefix3, String prefix4){
		time[1] = time[0];
		log.measure(prefix1 + ": " + (time[2] - time[1] + ((time[0] = Time.getTick()) - time[3])));
		log.measure(prefix2 + ": " + (time[3] - time[2]));
		log.measure(prefix3 + ": " + (time[4] - time[3]));
		log.measure(prefix4 + ": " + (time[0] - time[1]));
	}

	static boolean dbCritical = false;
	static boolean dbBackup = false;
	static boolean allowAdministratorDeletion = false;

	static boolean security = false;
	static SecurityUtil securityUtil;
	
	/**
	 * Called by the framework at user admin bundle start. Creates instance of
	 * UserAdminImpl and initializes variables;
	 */
	public void start(BundleContext bc)
	{
		// Either measurement property turns timing on; without it the time array stays null and
		// every timing call below is skipped.
		startup = PropertyUtils.getBoolean(bc, "mbs.measurements.full") ||
				PropertyUtils.getBoolean(bc, "mbs.measurements.bundles");
		
		if(startup){
			long tmp = Time.getTick();
			// time[0] is the moving mark and time[5] keeps the start tick, so the total for the
			// whole method can be logged at the end.
			time = new long[]{tmp, 0, 0, 0, 0, tmp};
		}

		Activator.bc = bc;
		log = new Log(bc, false);
		if (PropertyUtils.getBoolean(bc, "mbs.ua.debug.onconsole"))
			log.setPrintLevel(4);
		
		LOG_DEBUG = PropertyUtils.getBoolean(bc, "mbs.ua.debug");
		if (LOG_DEBUG)
			log.setLogLevel(4);

		securityUtil = new SecurityUtil(true);
		// Security is enabled only when a ConditionalPermissionAdmin service is present at start,
		// and GroupImpl permissions are set up only in that case.
		security = bc.getServiceReference("org.osgi.service.condpermadmin.ConditionalPermissionAdmin") != null;
		if(security){			
			GroupImpl.initPerm();
		}
		storeDBinDataRootDir = PropertyUtils.getBoolean(bc, "mbs.useradmin.storeDBinDataRootDir");
		String externDirName = PropertyUtils.getProperty(bc, "mbs.useradmin.externDB");
		if(externDirName != null){
			externDir = new File(externDirName);
			// If the path is neither a directory nor creatable, a warning is logged and externDir
			// falls back to null.
			if(!externDir.isDirectory() && !externDir.mkdirs()){
				log.warning(NLS.fmt("Can't create external DB directory {0}", externDir.getAbsolutePath()), null);
				externDir = null;
			}
		}
		// dbCritical defaults to true and needs exactly lowercase "true", while the
		// administrator-deletion flag also defaults to true but ignores case.
		dbCritical = PropertyUtils.getProperty(bc, "mbs.useradmin.db.critical", "true").equals("true");
		dbBackup = PropertyUtils.getBoolean(bc, "mbs.useradmin.db.backup");
		allowAdministratorDeletion = PropertyUtils.getProperty(Activator.bc, "mbs.useradmin.administrator.delete", "true")
				.equalsIgnoreCase("true");
				
		if(startup){
			timeLog1("[UserAdmin Activator] [BEGIN - start method] Creating Log instance took");
		}
			
		if(startup)	log.debug("[UserAdmin Activator] [BEGIN - UserAdminImpl] Creating UserAdminImpl", null);
		ua = new UserAdminImpl(bc, log);
			
		if(startup)	timeLog2("[UserAdmin Activator] Loading referent classes took",
				"[UserAdmin Activator] Loading users from DB Service took",
				"[UserAdmin Activator] Creating anonymous user took",
				"[UserAdmin Activator] [END - UserAdminImpl] Creating UserAdminImpl took");
		
		sr = bc.registerService("org.osgi.service.useradmin.UserAdmin", ua, null);
		
		if(startup)	timeLog1("[UserAdmin Activator] Registering UserAdmin Service took");
				
		if(startup){
			log.measure(NLS.fmt("[UserAdmin Activator] " +
				"[END - start method] UserAdminActivator.start() method executed for: {0}",
				time[0] - time[5] + ""));
			
			// The array is released after the final measurement, so no timing helper may run after
			// start.
			time = null;
		}
						
		bundle = bc.getBundle();
		// The resource manager is looked up once; if it is absent now, resManager stays null and
		// callers must check for null.
		resManagerRef = bc.getServiceReference(ResourceManager.class.getName());
        if (resManagerRef != null)
            resManager = (ResourceManager)bc.getService(resManagerRef);
        
        ServiceReference slref = bc.getServiceReference("com.zalnoren.mbs.services.useradmin.SimpleLogin");
        if(slref != null)
        	bc.getService(slref);

        if(PropertyUtils.getBoolean(bc, "mbs.backupadmin")){
			Hashtable properties = new Hashtable(2);
    		properties.put("mbs.backupadmin.provider.aliases", "com.zalnoren.mbs.useradm");
        	bc.registerService(BackupProvider.class.getName(), new BackupProviderImpl(ua), properties);
        }
	}
	
	/**
	 * Called by the framework at user admin stop. Unregisters user admin service.
	 */
	public void stop(BundleContext bc)
	{
		// The redispatcher is stopped before the service is unregistered and the implementation is
		// closed.
		if(uaReDispatcher != null){
			uaReDispatcher.stop(bc);
			uaReDispatcher = null;
		}

		sr.unregister();
		ua.close();
		log.close();
		// The INVALID flag is set only after close, and then the references are cleared.
		ua.INVALID = true;
		Class ise = IllegalStateException.class;
		log = null;
		ua = null;
		sr = null;
		// The service is released only if it was obtained in start.
		if(resManager != null){
			bc.ungetService(resManagerRef);
			resManagerRef = null;
			resManager = null;
		}
		bundle = null;
		securityUtil = null;
	}
	
	/**
	 * Uses double-checked creation: a cheap unlocked test plus a handler scan, then a recheck
	 * under the bc lock, so that concurrent registrations create only one redispatcher. The
	 * listener for EventHandler services is added only when a redispatcher is created.
	 */
	static void initReDispatcher(){
	    if(uaReDispatcher == null && checkEventHandlers(null)){
	        synchronized(bc){
	            if(uaReDispatcher == null){
                    try{
                        uaReDispatcher = new UserAdminReDispatcher();	
                        uaReDispatcher.start(bc);
                        bc.addServiceListener(new EventHandlerListener(), "(objectclass=org.osgi.service.event.EventHandler)");
                    }
                    catch(Exception e){
                        log.error("[UserAdmin Activator] Error while starting the event redispatcher", e);
                    }
	            }
	        }
		}
	}
	
    /**
     * If stop throws, the reference is kept and the error is logged.
     */
    static synchronized void stopReDispatcher(){
        if(uaReDispatcher != null){
            try{
                uaReDispatcher.stop(bc);
                uaReDispatcher = null;
            }
            catch(Exception e){
                log.error("[UserAdmin Activator] Error while stoping the event redispatcher", e);               
            }
        }
    }

    /**
     * Returns true if any registered EventHandler, other than referenceToSkip, has an event.topics
     * entry matching UserAdmin topics. A failure on one reference is logged and the scan
     * continues; no handlers or a syntax error give false.
     */
    static boolean checkEventHandlers(ServiceReference referenceToSkip){
        ServiceReference[] sr;
        try{
            sr = bc.getServiceReferences("org.osgi.service.event.EventHandler", null);
        }
        catch(InvalidSyntaxException e){
            return false;
        }
        if(sr == null || sr.length <= 0){
            return false;
        }
        for (int i = 0; i < sr.length; i++) {
            try{
                ServiceReference sRef = sr[i];
                // Identity comparison; during UNREGISTERING the departing handler is still listed
                // and must be ignored.
                if(referenceToSkip == sr[i])continue;
                Object reftopic = sRef.getProperty("event.topics");
                // Both String array topics and a single String topic property are checked.
                if(reftopic != null && reftopic instanceof String[]){
                    String[] topics = (String[])reftopic;
                    for (int j = 0; j < topics.length; j++) {
                        if(matchTopic(topics[j]))return true;
                    }
                }
                else if(reftopic instanceof String && matchTopic((String)reftopic))return true;
            }
            catch(Throwable t){
                log.error("[UserAdmin Activator] Error while checking topics", t);
            }
        }
        return false;
    }
    
    static boolean matchTopic(String topicProp){
        int ind = topicProp.indexOf('*');
        if(ind == 0 && topicProp.length() == 1)return true;
        
        if(ind > 0){
            String prefix = topicProp.substring(0, ind);
            if("org/osgi/service/useradmin/UserAdmin/".startsWith(prefix)) return true;
        }
        else{
            if(topicProp.startsWith("org/osgi/service/useradmin/UserAdmin/")) return true;
        }
        
        return false;
    }
}
