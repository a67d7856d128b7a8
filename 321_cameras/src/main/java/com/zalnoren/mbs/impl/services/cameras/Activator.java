/*
 * Starts and stops the cameras bundle in OSGi and acts as its backup provider. On start it
 * registers an RTSP URL stream handler and opens a new CamerasManagerImpl. It also registers
 * itself as a BackupProvider unless a system property turns that off. Stop undoes these steps in
 * reverse order. Backup and restore both reach the "cameras" database through the DBManager
 * service, and restore rebuilds the manager around the restore. Two static helpers format
 * dictionaries and maps for logging, with credential values masked.
 */
package com.zalnoren.mbs.impl.services.cameras;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.cameras.DriverInfo;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.url.URLStreamHandlerService;

public class Activator implements BundleActivator, BackupProvider {

    /**
     * Used as the "url.handler.protocol" value, so the OSGi URL handlers service sends rtsp: URLs
     * to RTSPStreamHandler.
     */
    public static String RTSP_PROTOCOL = "rtsp";

    private static Logger logger;
    
    /**
     * Package-private static context, set at the start of start(). The registration helpers,
     * getCamerasDB and restore read it, and other classes in this package can too.
     */
    static BundleContext bc;

    private CamerasManagerImpl camerasManager;

    private ServiceRegistration rtspHandlerReg;

    private ServiceRegistration backupProviderReg;

    /**
     * The context and logger are set first so that every later step can use them and log.
     */
    public final void start(BundleContext bc) throws Exception {
        Activator.bc = bc;
        logger = new Logger(bc);
        
        registerRTSPURLStreamHandlerService();
        
        // Start Cameras Manager
        camerasManager = new CamerasManagerImpl(bc);
        camerasManager.open();

        // The default is "true", so the provider is registered unless the property is set to
        // something else. The match is case-sensitive: "false" disables it, and so does "TRUE".
        boolean backupProviderEnabled = "true".equals(System.getProperty("mbs.cameras.backup.enabled", "true"));
        if (backupProviderEnabled) {
            Hashtable props = new Hashtable();
            props.put("mbs.backupadmin.provider.aliases", "Cameras");
            Logger.info("Register BackupProvider", null);
            this.backupProviderReg = bc.registerService(BackupProvider.class.getName(), this, props);
        }
    }

    /**
     * Undoes start in reverse order. The logger is closed last because the unregister helper still
     * logs.
     */
    public final void stop(BundleContext bc) throws Exception {
        if (this.backupProviderReg != null) {
            this.backupProviderReg.unregister();
            this.backupProviderReg = null;
        }

        if (null != camerasManager) {
            camerasManager.close();
            camerasManager = null;
        }
        
        unregisterRTSPURLStreamHandlerService();

		if (logger != null) {
			Logger.close();
			logger = null;
		}
    }
    
    /**
     * Formats as vendor(version): vendor "X" with version "2" gives "X(2)". A null argument gives
     * the literal text "null".
     */
    public static String driverInfoToString(DriverInfo driverInfo) {
        if (driverInfo == null) {
            return "null"; //NOI18N
        }
        return driverInfo.getVendor() + "(" + driverInfo.getVersion() + ")"; //NOI18N
    }
    
    private void registerRTSPURLStreamHandlerService() {
        Logger.info("Register RTSP URL stream handler", null);
        Hashtable props = new Hashtable(1, 1.0f);
        props.put("url.handler.protocol", RTSP_PROTOCOL);
        rtspHandlerReg = bc.registerService(URLStreamHandlerService.class.getName(), new RTSPStreamHandler(), props);
    }
    
    private void unregisterRTSPURLStreamHandlerService() {
        if (rtspHandlerReg != null) {
            Logger.info("Unregister RTSP URL stream handler", null);
            rtspHandlerReg.unregister();
            rtspHandlerReg = null;
        }
    }

    public static String mapToString(Dictionary map) {
        if (map == null) {
            return "null"; //NOI18N
        }
        
        StringBuffer sb = new StringBuffer();
        sb.append("{"); //NOI18N
            for (Enumeration iter = map.keys(); iter.hasMoreElements();) {
                String key = (String) iter.nextElement();
                sb.append(key).append("="); //NOI18N
                Object value = map.get(key);
                if ((key.equals("password")) || (key.equals("user"))) { //NOI18N
                    sb.append("*"); //NOI18N
                } else {
                    sb.append(value);
                }
                if (iter.hasMoreElements()) {
                    sb.append(", "); //NOI18N
                }
            }
        
        sb.append("}"); //NOI18N
        
        return sb.toString();
    }
    
    /**
     * Map version of the Dictionary overload above, with the same String-key cast, masking and
     * separator rule.
     */
    public static String mapToString(Map map) {
        if (map == null) {
            return "null"; //NOI18N
        }
        
        StringBuffer sb = new StringBuffer();
        sb.append("{"); //NOI18N
            for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                sb.append(key).append("="); //NOI18N
                Object value = map.get(key);
                if ((key.equals("password")) || (key.equals("user"))) { //NOI18N
                    sb.append("*"); //NOI18N
                } else {
                    sb.append(value);
                }
                if (iter.hasNext()) {
                    sb.append(", "); //NOI18N
                }
            }
        
        sb.append("}"); //NOI18N
        
        return sb.toString();
    }

    /**
     * If no cameras DB can be reached, nothing is written and the method returns without error.
     */
    public void backup(OutputStream out) throws Exception {
        DB db = getCamerasDB();
        if (db != null) {
            Logger.info("Backup Camera DB", null);
            db.backup(out);
        }
    }

    /**
     * The manager is cleared and closed before the database is replaced. The finally block always
     * opens a fresh manager, even when restore throws, though the exception still propagates. The
     * method returns true even when the DB is missing, which is only logged, and it never reads
     * dataVersion.
     */
    public boolean restore(InputStream in, String dataVersion) throws Exception {
        Logger.info("Cameras restoring...", null);
        camerasManager.removedAll();
        camerasManager.close();
        try {
            DB db = getCamerasDB();
            if (db != null) {
                Logger.info("Restore cameras DB", null);
                db.restore(in);
            } else {
                Logger.error("Missing cameras DB", null);
            }
        } finally {
            camerasManager = new CamerasManagerImpl(bc);
            camerasManager.open();
        }
        Logger.info("Cameras restored", null);
        return true;
    }

    /**
     * A fixed version string that this bundle reports for its backups.
     */
    public String getDataVersion() {
        return "1.0.0";
    }

    /**
     * Returns null in three cases: no DBManager is registered, the service object is gone, or
     * getCustomDB throws. Both callers treat null as "no database".
     */
    private DB getCamerasDB() {
        ServiceReference ref = bc.getServiceReference(DBManager.class.getName());
        if (ref == null) {
            return null;
        }
        DBManager dbManager = (DBManager) bc.getService(ref);
        if (dbManager == null) {
            return null;
        }
        try {
            return dbManager.getCustomDB("cameras");
        } catch (Exception e) {
            Logger.error("Failed to get cameras DB", e);
            return null;
        }
    }
}
