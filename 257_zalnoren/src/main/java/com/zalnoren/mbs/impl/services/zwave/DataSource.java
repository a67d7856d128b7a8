/*
 * Keeps Z-Wave data in a shared DB under string-array paths: node data, link-quality counters, the
 * network key, firmware-update markers, per-home device config states, maintainer state and cached
 * association info. setDB must run first. Most methods throw IOException "DB unavailable!" when db
 * is null, but the config-state, maintainer and supported-info methods use db directly.
 * setNetworkKey writes the key to a file in a directory named by a system property before writing
 * it to the DB. getNetworkKey reads that file only when the DB read fails or db is null, so
 * setSystemPropertiesAccess must also run before any key access.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.zwave.util.SystemPropertiesAccess;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Database access for Z-Wave data. The network key may additionally be kept in an alternative
 * storage location on the disk.
 */
@LogSource
public class DataSource {

    /**
     * Every trace call is guarded by logger.enabled, so its arguments, such as
     * Integer.toHexString, are only built when logging is on.
     */
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(DataSource.class);

	/** the name of the DB */
	public final static String ZWAVE_DB_ALIAS = "zwave";
	
	public final static int DATA_VERSION = 2;
	public final static int DATA_VERSION_1 = 1;

	/**
	 * Root segment of config-state paths, which have the form devConfigStates/homeId/nodeId.
	 */
	private final static String DEV_CONFIG_STATES = "devConfigStates";
	private final static String DEV_SECURE_STATES = "devSecureStates";

	/**
	 * Set by setDB and null until then; every DB access in this class goes through this one
	 * handle.
	 */
	private static DB db = null;

	/**
	 * Both alternative-storage helpers call this without a null check, so it must be set before a
	 * network key is read through the fallback or written at all.
	 */
	private static SystemPropertiesAccess sysProps = null;
	
	/** System property for defining the directory where to write the network key as alternative storage. */
	private static final String PROP_NETWORK_KEY_STORAGE_LOCATION = "mbs.zwave.network.key.storage.location";
	
	/** The name of the file containing the network key */
	private static final String NETWORK_KEY_FILE_NAME = "network.key";
	
	
	/**
	 * Builds the path shared by readNode, writeNode and cleanNode, so all three address the same
	 * entry; for example, node 5 gives {"nodes", "5"}.
	 */
	private static String[] getNodeName( int node ) {
		String[] name = { "nodes", "" + node };
		return name;
	}

	/**
	 * Synchronized on the class, the same lock held by readNode, writeNode, cleanNode and the
	 * config-state methods.
	 */
	public synchronized static void setDB( DB db ) {
		DataSource.db = db;
	}
	
	public synchronized static void setSystemPropertiesAccess( SystemPropertiesAccess sysProps ) {
	    if ( logger.enabled ) logger.trace_debug_new("DataSource.java", 107, 23, "Setting sysPropsAccess in DataSource");
        DataSource.sysProps = sysProps;
	}

	/**
	 * The entry is deserialized into the caller's Externalizable instead of being returned.
	 */
	public synchronized static void readNode( Externalizable data, int node )
		throws IOException
	{
		if ( db != null )
			db.getValue( getNodeName( node ), data );
		else
			throw new IOException( "DB unavailable!" );
	}

	/**
	 * Unlike readNode and writeNode, a null db does nothing here and throws nothing.
	 */
	public synchronized static void cleanNode( int node )
		throws IOException
	{
		if ( db != null ) {
			try {
				db.delete( getNodeName( node ) );
			} catch ( Exception e ) {
				// errors on delete are ignored
			}
		}
	}
	
	public synchronized static void writeNode( Externalizable data, int node )
		throws IOException
	{
		if ( db != null )
			db.setValue( getNodeName( node ), data, (byte) 20 );
		else
			throw new IOException( "DB unavailable!" );
	}
	
	/**
	 * Keeps an integer counter at linkQuallity/node/key and adds one to it per call. The first
	 * call creates the counter, which then holds 1; the next call reads 1 and stores 2.
	 */
	public static void writeString( int node, String key, String value ) throws IOException {
		if ( db != null ) {
			Integer nodeData = getNodeData( node, key );
			// A null reading is treated as no counter yet. Null-valued entries are created at the
			// single-segment paths "linkQuallity", the node number and the key, and counting
			// starts from 0.
			if ( nodeData == null ) {
				db.setValue( new String[] { "linkQuallity" }, null, (byte) 0 );
				db.setValue( new String[] { String.valueOf( node ) }, null, (byte) 0 );
				db.setValue( new String[] { key }, null, (byte) 0 );
				nodeData = new Integer( 0x0 );
			}
			int counter = nodeData.intValue();
			// The pre-increment stores the old value plus one, so the first write stores 1.
			db.setValue( new String[] { "linkQuallity", "" + node, key }, new Integer( ++counter ), (byte) 4 );
		} else {
			throw new IOException( "DB unavailable!" );
		}
	}
	
	public static Integer getNodeData( int node, String key ) throws IOException {
		if ( db != null ) {
			// The stored value is cast to Integer, so a non-Integer value at this path raises
			// ClassCastException.
			return ( Integer )db.getValue( new String[] { "linkQuallity", String.valueOf( node ), key } );
		} else {
			throw new IOException( "DB unavailable!" );
		}
	}

    /**
     * Read the network key. This method gets the networkKey from the DB and if that fails,
     * tries to get it from the 'alternative storage' location on the disk. See {@link #PROP_NETWORK_KEY_STORAGE_LOCATION} for details.
     * 
     * @return the network key, or null if it could not be read
     */
	public static byte[] getNetworkKey() {
        
        if ( logger.enabled ) logger.trace_debug_new("DataSource.java", 199, 8, "Reading network key");
        
		// key stays null unless the DB read or the file read fills it, so a null result means
		// neither source produced a key.
		NetworkKeyExt networkKey = new NetworkKeyExt();
		if ( db != null ) {
			try {
				// Deserializes through NetworkKeyExt.readObject, which always reads 16 bytes.
				db.getValue( new String[] { "network", "key" }, networkKey );
                if ( logger.enabled ) logger.trace_debug_new("DataSource.java", 206, 8, "Successful DB-read network key.");
			} catch ( Exception e ) {
			    
			    // Any exception from the DB read, not just IOException, triggers the file
			    // fallback.
			    if ( logger.enabled ) logger.trace_debug_new("DataSource.java", 208, 8, e, "Failed DB-read read network key.");
	            // get it from alternative storage, if possible
			    getNetworkKeyFromAlternativeStorage( networkKey );
			    
			}
		} else {
		    
		    if ( logger.enabled ) logger.trace_debug_new("DataSource.java", 212, 8, "Unavailable network key - DB is NULL.");
		    // get it from alternative storage, if possible
		    getNetworkKeyFromAlternativeStorage( networkKey );
		    
		}
		
        // A missing key is logged as length 0.
        if ( logger.enabled ) logger.trace_debug_new("DataSource.java", 216, 8, "Read network key, length: %d", Integer.valueOf( networkKey.key != null ? networkKey.key.length : 0 ));
		
        return networkKey.key;
	}

    /**
     * The file path is the location plus file.separator plus "network.key"; "/data/keys" gives
     * "/data/keys/network.key" on Unix. The buffer is sized by available(). Every exception is
     * logged and swallowed, so the caller sees only whether networkKey.key was set.
     */
    private static void getNetworkKeyFromAlternativeStorage( NetworkKeyExt networkKey ) {
        // system property of alternative storage location
        String netKeyStorageLocation = sysProps.getPropertyAsString( PROP_NETWORK_KEY_STORAGE_LOCATION, null );
        if ( logger.enabled ) logger.trace_debug_new("DataSource.java", 226, 9, "Attempt to read networkKey from ALTERNATIVE storage location: %s", netKeyStorageLocation );
        if ( netKeyStorageLocation != null ) {
            // there is a location set -> get the key from it
            FileInputStream fis = null;
            try {
                File f = new File( netKeyStorageLocation + System.getProperty( "file.separator" ) + NETWORK_KEY_FILE_NAME );
                
                // A missing or unreadable file leaves networkKey.key untouched and logs a hint.
                if ( f.exists() && f.canRead() ) {
                    
                    fis = new FileInputStream( f );
                    networkKey.key = new byte[fis.available()];
                    fis.read( networkKey.key );
                    
                    if ( logger.enabled ) logger.trace_debug_new("DataSource.java", 237, 9, "Successfully read netKey from ALTERNATIVE storage.");
                    
                } else {
                    
                    if ( logger.enabled ) logger.trace_debug_new("DataSource.java", 239, 9, "Cannot read netKey from ALTERNATIVE storage. Check file existence, permissions.");
                    
                }
                
            }  catch ( Exception e ) {
                
                if ( logger.enabled ) logger.trace_debug_new("DataSource.java", 242, 9, e, "Failed read network key from ALTERNATIVE storage");
                
            } finally {
                // Closing in finally releases the stream even when the read throws; close errors
                // are ignored.
                if ( fis != null ) {
                    
                    try {
                        fis.close();
                    } catch (IOException e) {
                        // ignore
                    }
                    
                }
            }
            
        } else {
            if ( logger.enabled ) logger.trace_debug_new("DataSource.java", 253, 9, "Skipped read networkKey from alternative storage. Missing the system property: %s", PROP_NETWORK_KEY_STORAGE_LOCATION);
        }
    }

    /**
     * The file write comes before the DB check, so the key reaches the alternative file even when
     * db is null and this method then throws.
     */
    public static void setNetworkKey( byte[] key ) throws IOException {

        if ( logger.enabled ) logger.trace_debug_new("DataSource.java", 260, 21, "write networkKey, length: %d", Integer.valueOf( key != null ? key.length : 0 ));
        
        NetworkKeyExt networkKey = new NetworkKeyExt();
        networkKey.key = key;

        // write the key on ALTERNATIVE location (if set) on the disk
        setNetworkKeyInAlternativeStorage( key );
        
        // write it in the database
        if ( db != null )
            db.setValue( new String[] { "network", "key" }, networkKey, (byte) 20 );
        else
            throw new IOException( "DB unavailable!" );

    }
    public static void storeFirmwareUpdateRunning( int homeId, int nodeId ) throws IOException {
        if ( db != null ) {
            // The marker holds an empty string; only its presence matters, as
            // isFirmwareUpdateRunning tests for non-null.
            db.setValue( new String[] { "firmware", "updating", String.valueOf( homeId ), String.valueOf( nodeId ) }, "", (byte) 2 );
        } else {
            throw new IOException( "DB unavailable!" );
        }
    }
    public static boolean isFirmwareUpdateRunning( int homeId, int nodeId ) throws IOException {
        if ( db != null ) {
            return db.getValue( new String[] { "firmware", "updating", String.valueOf( homeId ), String.valueOf( nodeId ) } ) != null;
        } else {
            throw new IOException( "DB unavailable!" );
        }
    }
    public static int[] listFirmwareUpdateRunning( int homeId ) throws IOException {
        if ( db != null ) {
            // The child names under firmware/updating/homeId are node ids. A null listing returns
            // null instead of an empty array, and a non-numeric name throws NumberFormatException.
            String[] nodes = db.list( new String[] { "firmware", "updating", String.valueOf( homeId ) }, (byte) 1 );
            int[] nodeIds = null;
            if ( nodes != null ) {
                nodeIds = new int[ nodes.length ];
                for ( int i = 0, len = nodeIds.length; i < len; i++ ) {
                    nodeIds[i] = Integer.parseInt( nodes[i] );
                }
            }
            return nodeIds;
        } else {
            throw new IOException( "DB unavailable!" );
        }
    }
    public static void clearFirmwareUpdateRunning( int homeId, int nodeId ) throws IOException {
        if ( db != null ) {
            db.delete( new String[] { "firmware", "updating", String.valueOf( homeId ), String.valueOf( nodeId ) } );
        } else {
            throw new IOException( "DB unavailable!" );
        }
    }
    public static void clearFirmwareUpdateRunning( int homeId ) throws IOException {
        if ( db != null ) {
            // Deletes the homeId-level entry instead of the entry of one node.
            db.delete( new String[] { "firmware", "updating", String.valueOf( homeId ) } );
        } else {
            throw new IOException( "DB unavailable!" );
        }
    }
    
    /**
     * Creates the file if it is missing, then replaces its content with the key bytes. Failures
     * are only logged, so setNetworkKey goes on to the DB write either way.
     */
    private static void setNetworkKeyInAlternativeStorage( byte[] key ) {
        
        // system property of alternative storage location
        String netKeyStorageLocation = sysProps.getPropertyAsString( PROP_NETWORK_KEY_STORAGE_LOCATION, null );
        if ( logger.enabled ) logger.trace_debug_new("DataSource.java", 347, 22, "Write network key in ALTERNATIVE storage location: %s", netKeyStorageLocation );
        if ( netKeyStorageLocation != null ) {
            // there is a location set -> write the key on it
            FileOutputStream fos = null;
            try {
                File file = new File( netKeyStorageLocation + System.getProperty( "file.separator" ) + NETWORK_KEY_FILE_NAME );
                
                // createNewFile lets the canWrite check below apply to a new file as well as an
                // existing one.
                if ( !file.exists() )
                    file.createNewFile();
                
                if ( file.canWrite() ) {
                    
                    fos = new FileOutputStream( file );
                    fos.write( key );
                    fos.flush();
                    
                    if ( logger.enabled ) logger.trace_debug_new("DataSource.java", 362, 22, "Successfully written networkKey in ALTERNATIVE storage.");
                    
                } else {
                    
                    if ( logger.enabled ) logger.trace_debug_new("DataSource.java", 364, 22, "ALTERNATIVE storage not writable. Check permissions.");
                    
                }
            } catch ( Exception e ) {
                
                if ( logger.enabled ) logger.trace_debug_new("DataSource.java", 367, 22, "Failed write networkKey in ALTERNATIVE storage.");
                
            } finally {
                if ( fos != null ) {
                    
                    try {
                        fos.close();
                    } catch (IOException e) {
                        // ignore
                    }
                    
                }
            }
        } else {
            if ( logger.enabled ) logger.trace_debug_new("DataSource.java", 378, 22, "Skipped write networkKey in ALTERNATIVE storage. Missing system property: %s", PROP_NETWORK_KEY_STORAGE_LOCATION);
        }
    }
    
	//network key stored as externalizable, 16 bytes
	private static class NetworkKeyExt implements Externalizable {
		
		public byte[] key = null;
		
		public void readObject( InputStream is ) throws Exception {
			key = new byte[ 16 ];
			for ( int i = 0; i < key.length; ++i ) {
				key[i] = PDataStream.readByte(is);
			}
		}

		public void writeObject( OutputStream os ) throws Exception {
			for ( int i = 0; i < key.length; ++i ) {
				PDataStream.writeByte( key[i], os );
			}
		}
	}
	
	/////////////////// Device NodeConfigState /////////////////
	
	//devConfigStates/homeId/nodeId
	private static String[]  getDeviceConfigStateName( int homeId, int nodeId ) {
		
		// For example, homeId 7 and nodeId 3 give {"devConfigStates", "7", "3"}.
		return ( new String[] { DEV_CONFIG_STATES, Integer.toString( homeId ), Integer.toString( nodeId ) } );
		
	}
	
	//devConfigStates/homeId
	private static String[]  getDeviceConfigStateHomeIdName( int homeId ) {
		return ( new String[] { DEV_CONFIG_STATES, Integer.toString( homeId ) } );
	}
	
	//reads nodeConfigState from DB
	public synchronized static int readDeviceConfigState( int homeId, int nodeId  )
		throws IOException {
        if ( logger.enabled ) logger.trace_debug_new("DataSource.java", 430, 15, "Reading configState of node: %d, homeId: %s", nodeId, Integer.toHexString( homeId ) );
		// There is no db null check, so a missing DB throws NullPointerException here instead of
		// IOException.
		int res = db.getIntValue( getDeviceConfigStateName( homeId, nodeId ) );
		return res;
		
	}
	
	//writes nodeConfigState of a node in DB
	public synchronized static void writeDeviceConfigState( int homeId, int nodeId, int configState ) throws IOException {
	    if ( logger.enabled ) logger.trace_debug_new("DataSource.java", 441, 25, "Writing configState %s of node %d, homeId %s", configState, nodeId, Integer.toHexString( homeId ) );
	    // Uses the setValue overload that takes an int and no flag byte.
	    db.setValue( getDeviceConfigStateName( homeId, nodeId ), configState );
		
	}

	//removes nodeConfigState of a node from DB
	public synchronized static void cleanDeviceConfigState( int homeId, int nodeId  )
		throws IOException {
        if ( logger.enabled ) logger.trace_debug_new("DataSource.java", 451, 1, "Cleaning configState of node %d, homeId %s", nodeId, Integer.toHexString( homeId ) );
		db.delete( getDeviceConfigStateName( homeId, nodeId ) );
	}

	//reads all devConfigStates on network
	public synchronized static Map readNetworkDevicesConfigStates( int homeId )
		throws IOException {
	   if ( logger.enabled ) logger.trace_debug_new("DataSource.java", 459, 17, "Reading configStates of network: %s", Integer.toHexString( homeId ) );
	    Map node2state = new HashMap();
		
		String[] childrenPrivateNames = db.list( getDeviceConfigStateHomeIdName( homeId ), (byte) 2 );
		for ( int i = 0; childrenPrivateNames != null && i < childrenPrivateNames.length; ++i ) {
			
			int nodeId = Integer.parseInt( childrenPrivateNames[ i ] );
			int state = db.getIntValue( getDeviceConfigStateName( homeId, nodeId ) );
			if ( logger.enabled ) logger.trace_debug_new("DataSource.java", 468, 17, "Putting node= %d, state= %d", nodeId, state );
			node2state.put( Util.intValueOf( nodeId ), Util.intValueOf( state ) );
			
		}
		 
		return node2state;
		
	}
	
	//writes new node@state in database
	public synchronized static void writeNetworkDevicesConfigStates( int homeId, Map node2state )
		throws IOException {
	    if ( logger.enabled ) logger.trace_debug_new("DataSource.java", 480, 27, "Writing node2state of network %s", Integer.toHexString( homeId ) );
	    // Only the entries in the map are written; stored states for other nodes are left as they
	    // are. Keys and values must be Integer, or the casts throw.
	    Iterator iter = node2state.keySet().iterator();
		while ( iter.hasNext() ) {
			 
			Integer nodeId = (Integer)iter.next();
			Integer state = (Integer)node2state.get( nodeId );
			db.setValue( getDeviceConfigStateName( homeId, nodeId.intValue() ), state.intValue() );
			
			 
		}
		
	}
	
	//remove all nodeConfigStates in db
	public synchronized static void cleanNetworkDevicesConfigStates( int homeId ) 
		throws IOException {
        if ( logger.enabled ) logger.trace_debug_new("DataSource.java", 493, 2, "Cleaning configStates of network: %s", Integer.toHexString( homeId ) );
		// Deletes the homeId-level entry that holds the per-node config states of that network.
		db.delete( getDeviceConfigStateHomeIdName( homeId ) );
	}

	//////////////////// Maintainer State ///////////////

	private final static String[] getMaintainerStateName( final int houseId ) {
		// This path starts with the house id, unlike the other paths here, which start with a
		// fixed root segment.
		return new String[] { String.valueOf( houseId ), "Maintainer", "State" };
	}

	/**
	 * Not synchronized and not null-checked, like writeMaintainerState.
	 */
	public static void readMaintainerState( final int houseId, final Externalizable externalizable ) throws IOException {
		db.getValue( getMaintainerStateName( houseId ), externalizable );
	}

	public static void writeMaintainerState( final int houseId, final Externalizable externalizable ) throws IOException {
		db.setValue( getMaintainerStateName( houseId ), externalizable, (byte) 20 );
	}

	//////////////////// CommandClasses Caching /////////////

	private final static String[] getSupportedClassInfoNode( final int homeId, final String className ) {
		// Path segments are homeId, the fixed segment "supported-plamen" and the class name passed
		// in.
		return new String[] { String.valueOf( homeId ), "supported-plamen", className };
	}

	public static void readSupportedAssociationInfo( final int homeId, final Externalizable info ) throws IOException {
		db.getValue( getSupportedClassInfoNode( homeId, "Association-pl" ), info );
	}

	public static void writeSupportedAssociationInfo( final int homeId, final Externalizable info ) throws IOException {
		db.setValue( getSupportedClassInfoNode( homeId, "Association-pl" ), info, (byte) 20 );
		// Persists at once through db.save(); no other method in this class calls save.
		db.save();
	}
}
