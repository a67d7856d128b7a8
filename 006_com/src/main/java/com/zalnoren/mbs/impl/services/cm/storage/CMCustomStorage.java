/*
 * Persists configuration records through a PersistenceManager as one dictionary per pid, keyed by
 * pid, fpid, props, loc, state and caller. ensureStorageInit reads every stored dictionary once
 * and checks its field types. Each record that passes is handed to
 * ConfigurationAdminImpl.createLoadedConfiguration; when that reports the configuration as
 * unbound, the record is written back without a location and with state 4. storeConfiguration
 * merges the fields selected by a bit mask into the stored dictionary, and generateNextPID keeps
 * its counter in a separate dictionary. Every access to the manager happens under the single lock
 * object.
 */
package com.zalnoren.mbs.impl.services.cm.storage;

import com.zalnoren.mbs.impl.services.cm.CMUtil;
import com.zalnoren.mbs.impl.services.cm.ConfigurationAdminImpl;
import com.zalnoren.mbs.services.cm.spi.PersistenceManager;
import com.zalnoren.mbs.services.cm.util.ConfigurationStorage;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.service.cm.Configuration;

/**
 * Persistence Manager dependent configurations storage implementation.
 *
 */
public class CMCustomStorage implements ConfigurationStorage
{
	private final PersistenceManager pManager;
	private final BenchmarkUtil benchmark;
		
	/** Synchronization lock. */
	private final Object lock = new Object();

	
	/**
	 * Map properties
	 */
	private static final String PR_PID = "pid";
	/**
	 * Keys inside each per-pid dictionary; storeConfiguration always writes the pid under PR_PID,
	 * and the loader requires it to be a String.
	 */
	private static final String PR_FPID = "fpid";
	private static final String PR_PROPS = "props";
	private static final String PR_LOC = "loc";
	private static final String PR_STATE = "state";
	private static final String PR_CALLER = "caller";
	
	
    /**
     * Name of the dictionary that holds the last generated pid under NEXT_ID, in the form GEN_PID
     * plus a decimal counter, e.g. CM_GENERATED_PID_5.
     */
    private static final String DICT_ID_NAME = "NEXT_ID";
    private static final String NEXT_ID = "next_id";
    private static final String GEN_PID = "CM_GENERATED_PID_";
    /**
     * In-memory counter for the next generated pid; generateNextPID raises it to one past the
     * stored value before using it.
     */
    private long idCounter = 0;
    /**
     * Becomes true only after a complete loading pass, so later calls return at once; it is read
     * and written under the lock.
     */
    private boolean inited = false;

	public CMCustomStorage(PersistenceManager pManager, BenchmarkUtil benchmark)
	{
		this.pManager = pManager;
		this.benchmark = benchmark;
	}
	
	public void ensureStorageInit() throws IOException
	{
		Object pid = null;
		Dictionary<String, Object> current = null;
		Object location = null;
		Object fPid = null;
		Object state = null;
		Object callerLocation = null;
		ExternalizableDictionary ext = null;
		Enumeration<Dictionary<String, Object>> configs = null;
		synchronized (lock) 
		{
			if(inited)
			{
				return;
			}

			benchmark.begin("ensureStorageInit");
	        configs = pManager.getDictionaries();
		}
		
        try
		{
	        // A dictionary is skipped by continue unless pid and caller are Strings, state is a
	        // Number, loc and fpid are null or Strings, and props is null or a Dictionary.
	        while(configs!= null && configs.hasMoreElements()) 
	        {
	        	// Reset so that a record without props passes null rather than the previous
	        	// record's properties.
	        	ext = null;
	        	synchronized(lock)
	        	{
					current = configs.nextElement();
		            pid = current.get(PR_PID);
		            if (pid instanceof String)
		            {
		        		location = current.get(PR_LOC);
		        		if ((location == null) || (location instanceof String))
		        		{
		        			fPid = current.get(PR_FPID);
		        			if ((fPid == null) || (fPid instanceof String))
		            		{
		            			state = current.get(PR_STATE);
		                		if (state instanceof Number)
		                		{
		                			callerLocation = current.get(PR_CALLER);
		                			if (callerLocation instanceof String)
		                			{
		                				 Object props = current.get(PR_PROPS);
		                				 if ((props == null) || (props instanceof Dictionary))
		                				 {
		                					 if (props != null)
		                					 {
			                					 // Copies props into an ExternalizableDictionary;
			                					 // each key is cast to String, so a non-String key
			                					 // throws ClassCastException and ends the pass.
			                					 ext = new ExternalizableDictionary(((Dictionary)props).size());
				                        		 Enumeration keys = ((Dictionary)props).keys();
			                					 while (keys != null && keys.hasMoreElements()) 
			                        			 {
			                        				 Object key = keys.nextElement();
			                        				 ext.put((String)key, ((Dictionary)props).get(key));
			                        			 }
		                					 }
		                				 }
		                				 else
		                				 {
		                					 continue;
		                				 }
		                			}
		                			else
		                			{
		                				continue;
		                			}
		                		}
		                		else
		                		{
		                			continue;
		                		}
		        				
		            		}
		        			else
		        			{
		        				continue;
		        			}
		        		}
		        		else
		        		{
		        			continue;
		        		}
		            }
		            else 
		            {
		            	continue;	
		            }
	        			            	
            	}
            	
            	// Runs outside the lock; a true result means the configuration is to be stored as
            	// unbound.
            	boolean unbound = ConfigurationAdminImpl.createLoadedConfiguration(
            		(String)fPid, (String)pid, (String)location, ((Number)state).intValue(),
            		(String)callerLocation, ext
            		);
            	if (unbound)
            	{
            		synchronized(lock)
                	{
            			//unbind
                		current.remove(PR_LOC);
                		// Unbinding drops the location and sets state 4, then rewrites the
                		// dictionary under the same pid.
                		current.put(PR_STATE, new Integer(4));
                		pManager.store((String)pid, current);
                    }
            	}	           
			}	        
		}
		finally
		{
			benchmark.end("ensureStorageInit");
		}
        // all loaded
        synchronized (lock)
        {
        	// Reached only if the loop completes; an exception leaves inited false, so the next
        	// call starts the load again.
        	inited = true;
        }
	}

	public void deleteConfiguration(Configuration config) throws IOException
	{
		synchronized(lock)
		{
			// Deletes by pid without checking that a dictionary exists.
			pManager.delete(CMUtil.getPid(config));
		}			
	}

	/**
	 * The counter continues after the last id read back from the NEXT_ID dictionary, so after
	 * a restart no earlier value is handed out again. The stored dictionary only records the
	 * last id handed out.
	 */
	public String generateNextPID() throws IOException
	{
		synchronized (lock)
		{
	        Dictionary<String, Object> propsID =  pManager.exists(DICT_ID_NAME) ? 
	        	pManager.load(DICT_ID_NAME) : new Hashtable<String, Object>(1);
	        Object last = propsID.get(NEXT_ID);
	        if (last instanceof String && ((String)last).startsWith(GEN_PID))
	        {
	        	// Example: stored value CM_GENERATED_PID_9 and counter 3 give max(3, 10) = 10, so
	        	// CM_GENERATED_PID_10 is returned and stored; a non-numeric suffix makes parseLong
	        	// throw NumberFormatException.
	        	idCounter = Math.max(idCounter, Long.parseLong(((String)last).substring(GEN_PID.length())) + 1);
	        }
	        String generated = (GEN_PID + (idCounter++));
	        propsID.put(NEXT_ID, generated);
	        pManager.store(DICT_ID_NAME, propsID);
	        return generated;
		}		
	}

	/**
	 * The full rewrite starts by deleting the stored dictionary, so fields that are now null in
	 * the configuration (caller, fpid) do not survive; the delete and the store take the lock
	 * separately.
	 */
	public void storeConfiguration(Configuration config) throws IOException
	{
		//remove existing storage by pid if exist
		String pid = CMUtil.getPid(config);
		synchronized(lock)
		{
			pManager.delete(pid);
		}
		storeConfiguration(config, (byte)7);//PR_STATE | PR_LOC  | PR_PROPS
	}

	/**
	 * Mask bits: 1 writes state, 2 writes location, 4 writes properties, and only exactly 7 also
	 * writes caller and fpid; the existing dictionary is loaded first, so unselected fields keep
	 * their stored values (e.g. mask 2 rewrites only loc and pid).
	 */
	public void storeConfiguration(Configuration config, byte mask) throws IOException
	{
		String pid = CMUtil.getPid(config);
		synchronized(lock)
		{
	        Dictionary<String, Object> props =  pManager.exists(pid) ? 
	        	pManager.load(pid) : new Hashtable<String, Object>(5);
		
			props.put(PR_PID, pid);
			if ((mask & 1) > 0)
			{
				props.put(PR_STATE, new Integer(CMUtil.getState(config)));
			}
			if ((mask & 2) > 0)
			{
				String loc = CMUtil.getLocation(config);
				if (loc != null)
				{
					props.put(PR_LOC, loc);
				}
				else
				{
					// A null location removes the key, which the loader accepts as null.
					props.remove(PR_LOC);
				}
			}
			// Caller and fpid are written only when non-null; a record stored without a String
			// caller is skipped by ensureStorageInit.
			if (mask == 7)
			{
				String loc = CMUtil.getCallerLocation(config);
				if (loc != null)
				{
					props.put(PR_CALLER, loc);
				}
				String fPid = CMUtil.getFPid(config);
				if (fPid != null)
				{
					props.put(PR_FPID, fPid);
				}
			}
			if ((mask & 4) > 0)
			{
				ExternalizableDictionary ext = CMUtil.getProperties(config);
				if (ext != null)
				{
					// Properties are copied into a plain Hashtable for the manager;
					// ensureStorageInit converts them back into an ExternalizableDictionary.
					Dictionary dict = new Hashtable(ext.size());
					Enumeration keys = ext.keys();
					while (keys != null && keys.hasMoreElements()) 
					{
						String key = (String)keys.nextElement();
						dict.put(key, ext.get(key));
					}
					props.put(PR_PROPS, dict);
				}
				else
				{
					props.remove(PR_PROPS);
				}
			}
			pManager.store(pid, props);
         }		
	}

	/**
	 * The persistence manager is supplied through the constructor, so there is nothing here to
	 * release.
	 */
	public void close() {}
}
