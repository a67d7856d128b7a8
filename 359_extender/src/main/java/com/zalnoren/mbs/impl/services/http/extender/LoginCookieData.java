package com.zalnoren.mbs.impl.services.http.extender;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * User defined type storing the data for each user auto login cookie.
 * 
 */
final class LoginCookieData {
	
// -- data
	
	/** The cookie id */
	private String id;
	/**  Allowed host, can be null */
	private String host;
	/**  Allowed user name */
	private String userName;
	/**  Allowed User-Agent */
	private String userAgent;
	/**  The cookie creation timestamp */
	private long timestamp = Time.getTick();
	
	/** the db node */
	private static final String [] ROOT_NODE = new String[] {  };
	/**
	 * If this version node is absent, the stored data is treated as an older layout and wiped.
	 */
	private static final String [] VER_NODE = new String[] { "VER" };
	/**
	 * These path arrays are shared and their first element is overwritten with the cookie id on
	 * each use, so every access must hold the lock on ID_NODE.
	 */
	private static final String [] ID_NODE = new String[] { null };
	private static final String [] USER_NODE = new String[] { null, "userName" };
	private static final String [] HOST_NODE = new String[] { null, "host" };
	private static final String [] UAGENT_NODE = new String[] { null, "userAgent" };
	/**
	 * The stored key is timestampt, and renaming it would hide timestamps already saved.
	 */
	private static final String [] TIME_NODE = new String[] { null, "timestampt" };

	/** cache containing cookies that have been used, so no need to reload them */
	private static Map cache = new WeakHashMap();

	/**
	 * Deletes every stored cookie entry once, then writes version 1 so later starts keep the data.
	 */
	static void init( DB db ) throws IOException {
		synchronized( ID_NODE ) {
			if( ! db.isPresent( VER_NODE ) ) {
				String [] ids = db.list( ROOT_NODE, (byte) 0 );
				for( int i = 0; i < ids.length; i++ ) {
					ID_NODE[ 0 ] = ids[ i ];
					db.delete( ID_NODE );
				}
				// set the version
				db.setValue( VER_NODE, 1 );
			}
		}
	}


	/**
	 * Constructs an empty instance.
	 */
	public LoginCookieData() {}

	/**
	 * Constructs with pre-defined values.
	 *
	 * @param id The cookie id
	 * @param host Allowed host, can be null
	 * @param userName Allowed user name
	 * @param userAgent Allowed User-Agent
	 */
	public LoginCookieData( String id, String host, String userName, String userAgent ) {
		this.id = id;
		this.host = host;
		this.userName = userName;
		this.userAgent = userAgent;
	}

	/**
	 * Returns null when the id is neither cached nor stored. The cache is weak, so an entry may be
	 * reloaded from the DB later.
	 */
	static final LoginCookieData getById( String id, DB db ) throws IOException {
		LoginCookieData ret;
		synchronized( ID_NODE ) { ret = ( LoginCookieData ) cache.get( id ); }
		if( null == ret ) {
			synchronized( ID_NODE ) {
				ID_NODE[ 0 ] = id;
				if( db.isPresent( ID_NODE ) ) {
					ret = new LoginCookieData().load( id, db );
					cache.put( id, ret );
				}
			}
		}
			
		return ret;
	}

	private final LoginCookieData load( String id, DB db ) throws IOException {
		synchronized( ID_NODE ) {
			// All paths get the id in their first element before any read, since other threads may
			// have left another id there.
			ID_NODE[ 0 ] = USER_NODE[ 0 ] = UAGENT_NODE[ 0 ] = HOST_NODE[ 0 ] 
			        = TIME_NODE[ 0 ]= id;
			this.id = id;
			
			userName = ( String ) db.getValue( USER_NODE );
			userAgent = ( String ) db.getValue( UAGENT_NODE );
			host = ( String ) db.getValue( HOST_NODE );
			timestamp = db.getLongValue( TIME_NODE );
		}
		return this;
	}

	void save( DB db ) throws IllegalArgumentException, IOException {
		synchronized( ID_NODE ) {
			ID_NODE[ 0 ] = USER_NODE[ 0 ] = UAGENT_NODE[ 0 ] = HOST_NODE[ 0 ]
			                = TIME_NODE[ 0 ] = id;
			
			// The id node is written first with no value, as the parent of the field nodes.
			db.setValue( ID_NODE, null, (byte) 0 );
			db.setValue( USER_NODE, userName, (byte) 2 ); 
			db.setValue( UAGENT_NODE, userAgent, (byte) 2 ); 
			db.setValue( HOST_NODE, host, (byte) 2 ); 
			db.setValue( TIME_NODE, timestamp );
		}
	}
	
	void delete( DB db ) throws IOException {
		synchronized( ID_NODE ) {
			// Removing from the cache first stops getById from returning the deleted cookie.
			cache.remove( id );
			ID_NODE[ 0 ] = id;
			db.delete( ID_NODE );
		}
	}

	/**
	 * Two nulls count as equal, so a cookie stored without a host matches only requests without a
	 * host.
	 */
	private static final boolean eq( String s1, String s2 ) {
		return null == s1 ? null == s2 : s1.equals( s2 );
	}

	/**
	 * Checks whether the provided parameters match the ones stored in this.
	 * 
	 * @param host The host name to be checked
	 * @param userAgent The user agent to be checked
	 * @param expirationTimeSeconds The cookie lifetime in seconds
	 * @return If all parameters match the stored ones and timestamp is not expired
	 */
	public final boolean isValid( String host, String userAgent, long expirationTimeSeconds ) {
		// Expiry is in seconds and ticks are compared in milliseconds; for example a cookie made
		// at tick 1000 with 60 seconds lifetime is valid until tick 61000.
		return eq( this.host, host ) && eq( this.userAgent, userAgent ) && 
		          ( timestamp + expirationTimeSeconds * 1000 ) > Time.getTick();
	}

	/**
	 * Returns the unique identifier of the login cookie.
	 * 
	 * @return The unique identifier of the login cookie.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns the IP or host name of the machines on which this login cookie is valid.
	 * 
	 * @return The IP or host name of the machines on which this login cookie is valid.
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Returns the name of the user for which this cookie is valid.
	 * 
	 * @return The name of the user for which this cookie is valid.
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Returns the identifier of the user agents for which this login cookie is valid.
	 * 
	 * @return The identifier of the user agents for which this login cookie is valid.
	 */
	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * Returns the timestamp when this cookie has been created.
	 * 
	 * @return The timestamp when this cookie has been created.
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long timestampt) {
		this.timestamp = timestampt;
	}
    
}
