/*
 * Keeps configurations in a DB obtained from a DBManager service: a root node with one child per
 * pid, holding loc, state, caller, fpid and props sub-nodes, plus a top-level CM_NEXT_ID counter.
 * The constructor opens a ServiceTracker; addingService binds the first usable DBManager and reads
 * the counter, and removedService saves and releases the DB. While no DB is bound, loading,
 * deleting, storing and pid generation throw IOException. ensureStorageInit walks the root's
 * children once and passes each to ConfigurationAdminImpl.createLoadedConfiguration, marking
 * unbound ones. Depending on the flushDB property, writes are saved either after each operation or
 * only on service removal.
 */
package com.zalnoren.mbs.impl.services.cm.storage;

import com.zalnoren.mbs.impl.services.cm.CMUtil;
import com.zalnoren.mbs.impl.services.cm.ConfigurationAdminImpl;
import com.zalnoren.mbs.services.cm.util.ConfigurationStorage;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.IOException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistence Manager independent configurations storage implementation.
 *
 */
public class CMDefaultStorage implements ConfigurationStorage, ServiceTrackerCustomizer<DBManager, DBManager>
{
	private static final Logger logger = LoggerFactory.getLogger(CMDefaultStorage.class);

	
	/**
	 * Used to get and unget DBManager services, to read the two boolean properties, and to resolve
	 * the data file when the DB goes in the data root directory.
	 */
	private final BundleContext bc;
	private final BenchmarkUtil benchmark;

	/** Synchronization lock. */
	private final Object lock = new Object();
	

	/*
	 * property to decide where DB should be created 
	 * true   -  dataRootDir
	 * false  -  like other custom DBs
	 */
	private final boolean storeDBinDataRootDir;

	
	/*
	 * property to decide whether configurations DB should be flushed 
	 * true   -  on each modification
	 * false  -  once on service removal
	 */
	private final boolean flushDB;
	
	/**
	 * Set to null by close, which makes a second close a no-op.
	 */
	private ServiceTracker<DBManager, DBManager> dbTracker;
	/**
	 * db and dbManager are set together in addingService and cleared together in removedService,
	 * always under the lock.
	 */
	private DB db;
	private DBManager dbManager;

	
	private volatile boolean inited = false;

	
	/**
	 * DB properties
	 */
	private static final String DB_NAME = "config";
	
	
	/**
	 * DB nodes
	 */
	private static final String NODE_ROOT = "root";
	private static final String NODE_LOC = "loc";
	private static final String NODE_STATE = "state";
	private static final String NODE_CALLER = "caller";
	private static final String NODE_FPID = "fpid";
	private static final String NODE_PROPS = "props";
	
	/**
	 * Path of the generated-id counter; it lies outside the root node, so the loader never treats
	 * it as a configuration.
	 */
	private static final String [] CM_NEXT_ID = new String [] {"CM_NEXT_ID"};
    private static final String GEN_PID = "CM_GENERATED_PID_";
    
    /**
     * Reused path buffers: target is root/pid/field and tPid is root/pid; they are shared between
     * calls and only filled in under the lock.
     */
    private String [] target = new String [] 	{NODE_ROOT, null, null};
    private String [] tPid = new String [] 		{NODE_ROOT, null};
    /**
     * Number used in the next generated pid; loaded from CM_NEXT_ID when a DB is bound.
     */
    private long nextId = 0;

	public CMDefaultStorage(BundleContext bc, BenchmarkUtil benchmark)
	{
		this.bc = bc;
		this.benchmark = benchmark;
		
		// Both flags are read once here, so later property changes have no effect on this
		// instance.
		storeDBinDataRootDir = PropertyUtils.getBoolean(bc, "mbs.config.storeDBinDataRootDir");
		flushDB = PropertyUtils.getBoolean(bc, "mbs.config.flushDB");
		
		// open() calls addingService for already registered DBManagers before the constructor
		// returns, which is why both flags are assigned first.
		this.dbTracker = new ServiceTracker<DBManager, DBManager>(bc, DBManager.class, this);
		this.dbTracker.open();
	}
	
	public void close()
	{
		if (dbTracker != null)
		{
			dbTracker.close();
			dbTracker = null;
		}
	}

	
	/**
	 * Holds the lock only in short steps: it reads a node's fields under the lock, calls the
	 * loader outside it, and takes the lock again to move to the next sibling.
	 */
	private void loadDBConfigurations() throws IOException
	{
		DBNode root = null;
		DBNode node = null;
		DBNode child = null;
		String location = null;
		String fPid = null;
		String callerLocation = null;
		int state = -1;
		ExternalizableDictionary props = null;
		boolean valid = false;

		synchronized(this.lock)
		{
			// A missing or invalid root means nothing has been stored, so it returns without
			// loading anything.
			root = db.getNode(new String[]{NODE_ROOT});
			if (root == null || !root.isValid())
			{
				return;
			}
			node = root.firstChild();
		}
		
		while (node != null)
		{
			valid = false;
			fPid = null;
			location = null;
			callerLocation = null;
			props = null;
			state = -1;
			
			synchronized(this.lock)
			{
				if (node.isValid())
				{
					valid = true;
					
	                child = node.find(NODE_LOC);
					// Type 2 matches the code used when storeConfiguration writes strings; a node
					// of another type reads as null.
					location = (child != null) && (child.getType() == 2 ) 
						? (String)child.getValue() : null;

					child =  node.find(NODE_FPID);
					fPid = (child != null) && (child.getType() == 2 ) 
						? (String)child.getValue() : null;
								
					child =  node.find(NODE_STATE);
					// A missing or wrongly typed state becomes 0, while the string fields fall
					// back to null.
					state = (child != null) && (child.getType() == 4 ) 
						? child.getIntValue() : 0;
					
					child = node.find( NODE_CALLER);
					callerLocation = (child != null) && (child.getType() == 2 ) 
								? (String)child.getValue() : null;				
					
					props = new ExternalizableDictionary();
					child = node.find(NODE_PROPS);
					if((child != null) && (child.getType() == 20 ))
					{
						child.getValue(props);
					}
					else
					{
						// Props stay null when the node is absent or not type 20, the code
						// storeConfiguration uses for properties.
						props = null;
					}
					
				}
			}
			
			if (valid)
			{
				//create loaded configurations				
				boolean unbound = ConfigurationAdminImpl.createLoadedConfiguration(
					fPid, node.getName(), location, state,
					callerLocation, props
					);
				
	            if (unbound)
	            {
	            	synchronized(this.lock)
	            	{
	        			//unbind
	        			child = node.find(NODE_LOC);
	        			if (child != null)
	        			{
	        				child.delete();
	        			}
	        			// Unbinding deletes the location node and sets state to 4 at
	        			// root/pid/state.
	        			target[1] = node.getName();
	        			target[2] = NODE_STATE;
	        			db.setValue(target, 4);
	                }
	            }
			}
			
            synchronized(this.lock)
        	{
            	 // The next sibling is taken only after any unbinding writes to the current node.
            	 node = node.next();
        	}            
		}
	}

	
	public void ensureStorageInit()throws IOException
	{
        synchronized (this.lock)
        {
        	if (this.inited)
        	{
        		return;
        	}
        	// A null db fails here, and deleteConfiguration and storeConfiguration depend on this
        	// because they call ensureStorageInit first.
        	if (db == null)
        	{
        		throw new IOException("DB unavailable!");
        	}
        }

		try
		{
			benchmark.begin("ensureStorageInit");
			loadDBConfigurations();
		}
		finally
		{
			benchmark.end("ensureStorageInit");
		}
        // all loaded
        synchronized (this.lock)
        {
        	// Reached only if loading completes; an exception leaves inited false, so the next
        	// call retries.
        	this.inited = true;
        }
	}
		

	public void deleteConfiguration(Configuration config) throws IOException
	{
		ensureStorageInit();
		synchronized(this.lock)
		{
			if (db == null)
			{
        		throw new IOException("DB unavailable!");
        	}
			tPid [1] = CMUtil.getPid(config);
        	// Removes the node at root/pid; the path buffer keeps that pid until the next use.
        	db.delete(tPid);

        	// flush on each operation if set property is true 
        	if(flushDB)
			{
				db.save();
			}
        }
	}
	

	public String generateNextPID()	throws IOException
	{
		synchronized (this.lock)
		{
			if (db == null)
			{
        		throw new IOException("DB unavailable!");
        	}
        	// Example: nextId 5 returns CM_GENERATED_PID_5 and stores 6, so the DB holds the next
        	// unused number; this path does not call ensureStorageInit.
        	String pid = (GEN_PID + this.nextId);
        	db.setValue(CM_NEXT_ID, ++this.nextId);
        	
	    	// flush on each operation if set property is true
	        if(flushDB)
	        {
				db.save();
			}
        	return pid;
		}		
	}

	
	public void storeConfiguration(Configuration config) throws IOException
	{
		storeConfiguration(config, (byte) 7);															// PR_STATE | PR_LOC | PR_PROPS
	}
	

	/**
	 * Mask bits: 1 writes state, 2 writes location, 4 writes properties, and only exactly 7 also
	 * writes caller and fpid; nothing is deleted first, so a stored caller or fpid stays when the
	 * configuration now has none.
	 */
	public void storeConfiguration(Configuration config, byte mask) throws IOException
	{
		this.ensureStorageInit();
		synchronized(this.lock)
		{
			if (db == null)
			{
        		throw new IOException("DB unavailable!");
        	}
			// Slot 2 of the path is overwritten before each write, so each field lands under
			// root/pid/field.
			target [1] = CMUtil.getPid(config);
			if ((mask & 1) > 0)
			{
				target [2] = NODE_STATE;
				db.setValue(target, CMUtil.getState(config));
			}
			if ((mask & 2) > 0)
			{
				target [2] = NODE_LOC;
				String loc = CMUtil.getLocation(config);
				if (loc != null)
				{
					db.setValue(target, loc, (byte) 2);
				}
				else
				{
					db.delete(target);
				}
			}
			if (mask == 7)
			{
				target [2] = NODE_CALLER;
				String loc = CMUtil.getCallerLocation(config);
				if (loc != null)
				{
					db.setValue(target, loc, (byte) 2);
				}
				
				target [2] = NODE_FPID;
				String fPid = CMUtil.getFPid(config);
				if (fPid != null)
				{
					db.setValue(target, fPid, (byte) 2);
				}
			}
			if ((mask & 4) > 0)
			{
				target [2] = NODE_PROPS;
				Externalizable ext = CMUtil.getProperties(config);
				if (ext != null)
				{					
					// Stored with type 20, which loadDBConfigurations requires before reading the
					// properties back.
					db.setValue(target, ext, (byte) 20);
				}
				else
				{
					db.delete(target);
				}
			}
			// flush on each operation if set property is true 
	    	if(flushDB)
			{
				db.save();
			}
		}
	}
	
	
	public final void modifiedService(ServiceReference<DBManager> ref, DBManager dbMan) {}

    /**
     * Binds only the first available DBManager; later ones are still returned so they are tracked,
     * and removedService ignores them because they are not the owner.
     */
    public final DBManager addingService(ServiceReference<DBManager> ref)
	{
    	DBManager dbMan = this.bc.getService(ref);
    	synchronized(this.lock)
    	{
			if ((db == null) && (dbMan != null))
			{
				try
				{
					// With storeDBinDataRootDir the DB file is placed at the bundle's data file
					// named config.
					this.db = storeDBinDataRootDir ? 
						dbMan.getCustomDB(DB_NAME, this.bc.getDataFile(DB_NAME)) : dbMan.getCustomDB(DB_NAME);
					this.dbManager = dbMan;
					// get next id so that id's to be unique
					Object val = db.getValue(CM_NEXT_ID);
					if (val instanceof Number)
					{
						this.nextId = ((Number)val).longValue();
					}
				}
				catch (IOException ioe)
				{
					// On failure db stays null and no manager is recorded, so the storage stays
					// unbound until another DBManager arrives.
					logger.error("[CONFIG ERROR] Could not get custom DB!", DB_NAME, ioe);
				}
        	}
		}
				
		return dbMan;
	}

	public final void removedService(ServiceReference<DBManager> ref, DBManager dbMan)
	{
		synchronized(this.lock)
    	{
			// Only the manager that supplied the current DB triggers a save and release.
			boolean owner = (dbMan != null) && (dbMan == this.dbManager);
			if(owner && this.db != null)
			{
				// Saved whatever flushDB says; this is the single flush used when per-operation
				// flushing is off.
				this.db.save();
				this.db = null;
			}
			
	     	if(owner)
			{
				this.dbManager = null;
				try
				{
					dbMan.ungetCustomDB(DB_NAME);
				}
				catch(IOException ioe)
				{
					logger.warn("[CM] Error ungetting db {}!", DB_NAME, ioe);
				}
			}	
		}
		// Every tracked reference is released, owner or not, after the lock is dropped.
		this.bc.ungetService(ref);
	}
}
