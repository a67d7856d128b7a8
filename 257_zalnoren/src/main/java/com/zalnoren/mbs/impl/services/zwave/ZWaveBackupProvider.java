/*
 * Backs up and restores the Z-Wave database as a BackupProvider. Both operations first check that
 * a DB is present, then stop all controllers through the optional DriverHandle, and reinitialize
 * them once the DB call is done. restore accepts data versions 1 through DATA_VERSION. A version-1
 * stream is read as a zip archive whose first entry holds the DB, and later versions go straight
 * to the DB. The DB can be swapped through setDb; a null DB makes both operations throw before any
 * controller is stopped.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.zipio.ZipIOFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

@LogSource
public class ZWaveBackupProvider implements BackupProvider {
	  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveBackupProvider.class);
  
	/**
	 * Hook for stopping and reinitializing the controller drivers around DB access; a null handle
	 * skips both steps.
	 */
	static interface DriverHandle {
		void forceStop();
		void forceReinit();
	}
	
	private final DriverHandle dh;
	private DB db;
	
  public ZWaveBackupProvider(DB db, DriverHandle driverHandle) {
	if(logger.enabled)
	    logger.trace_debug("constructor... ");
	this.db = db;
	this.dh = driverHandle;
  }
  
  public DB getDb() {
    return db;
  }

  public void setDb(DB db) {
    this.db = db;
  }

  public void backup(OutputStream out) throws Exception {
	logger.trace_info("backup DB");
    if(db==null) {
        throw new Exception("ZWave DB is missing.");
    }
    
    if(logger.enabled)
        logger.trace_debug("Will stop all controllers");
        
    // Controllers are reinitialized in the finally block even when db.backup or flush throws.
    try{
      if(dh!=null){
        dh.forceStop();
        if(logger.enabled)
            logger.trace_debug("All controllers force-stopped");
      }
      db.backup(out);
      if(logger.enabled)
          logger.trace_debug("PASS - backup DB");
      out.flush();
    }finally{
        if(logger.enabled)
            logger.trace_debug("Will force reinit all controllers");
      if(dh!=null){
        dh.forceReinit();
        if(logger.enabled)
            logger.trace_debug("All controllers force-reinitialized");
      }
    }
  }

  /**
   * Newest DB data version; data versions from 1 up to this one can be restored.
   */
  private static final int DATA_VERSION = 2;
  
  
  public boolean restore(InputStream in, String dataVerStr) throws Exception{
	if(logger.enabled)
        logger.trace_debug("restore DB");
	if(db==null) {
        throw new Exception("ZWave DB is missing.");
    }
	
	// A non-numeric version string makes parseInt throw NumberFormatException, so nothing is
	// restored.
	int dbDataVersion = Integer.parseInt(dataVerStr);
	if(dbDataVersion < 1 ||  dbDataVersion > DATA_VERSION ){
	  throw new Exception("Incompatible ZWave DB version.");
	}else{
	  if(dbDataVersion == 1){	//Get it from the ZipInputStream!
	    if(logger.enabled)
	        logger.trace_debug( "DB Data Version is 1 - will restore from ZipInputStream");
	    ZipInputStream  zin =  ZipIOFactory.createZipInputStream(in);
	    // An archive with no entries is logged and skipped, and restore still returns true.
	    if(zin.getNextEntry() != null){
	        performRestore(zin);
	    }else{
	      logger.trace_error("There is no Entry in the ZipInputStream provided! No restore will be ");
	    }
	  }else{ // dbDataVersion == DATA_VERSION
	    if(logger.enabled)
	        logger.trace_debug( "DB Data Version is %d - will restore from the provided input stream", dbDataVersion);
	    performRestore(in);
	  }
	}
	
	// Every path that does not throw returns true.
	return true;
  }

  /**
   * As in backup, the finally block reinitializes the controllers even if db.restore
   * throws.
   */
  private void performRestore(InputStream in) throws IOException{
	  
    DriverHandle dh = this.dh;
    if(logger.enabled)
        logger.trace_debug("Will stop all active controllers");
    try{
    if(dh != null){
      dh.forceStop();
      if(logger.enabled)
          logger.trace_debug("All controllers force-stopped");
    }

    db.restore(in);
    if(logger.enabled)
        logger.trace_debug("PASS - restore DB");
    }finally{
    if(logger.enabled)
        logger.trace_debug("Will force reinit all controllers");
    if(dh != null){
      dh.forceReinit();
      if(logger.enabled)
          logger.trace_debug("All controllers force-reinitialized");
    }
    }
  }
  
  /**
   * Reports 2, the version whose stream performRestore reads directly.
   */
  public String getDataVersion() {
    return Integer.toString(DATA_VERSION);
  }
  
}
