package com.zalnoren.mbs.services.media.util.activator;

import com.zalnoren.mbs.services.media.LogPlugin;
import com.zalnoren.mbs.services.media.MediaPlugin;
import com.zalnoren.mbs.services.media.util.AbstractPlayer;
import com.zalnoren.util.ref.Log;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * MediaPlugin that provides instances of a declared implementation class. 
 */
class MediaPluginImpl implements MediaPlugin {

	/**
	 * Resolved once at class load; a missing interface fails with NoClassDefFoundError rather than
	 * a checked exception.
	 */
	private static final String CLAZZ = classForName(
	"com.zalnoren.mbs.services.media.MediaPlugin").getName();

	/** Class name of the target implementation.
	 */
	private final String className;
	
	/** Registration properties.
	 */
	private final Hashtable props;
	
	/** Global log used to set the log field of LogPlugins.
	 */
	private final Log log;
	
	/**  BundleContext used to register this Object in the SR.
	 */
	private final BundleContext bc;
	
	/**
	 * Constructor.
	 */
	MediaPluginImpl (String className, Hashtable props, Log log, BundleContext bc) {
		this.className = className;
		this.props = props;
		this.log = log;
		this.bc = bc;
	}
	
	/** Registration of this object in the SR.
	 */
	ServiceRegistration register () {
		ServiceRegistration reg = null;
		// Returns null without a context; the caller logs that as a failed registration.
		if (this.bc != null) {
			reg = this.bc.registerService(CLAZZ, this, this.props);
		}
		return reg;
	}
	
	/**
	 * Provides an instance of the actual implementation of the plugin.
	 *
	 * @return the actual implementation instance.
	 */
	public Object newInstance() {
		/* For each request a new instance is returned
		 */
		try {
		    // Loaded with Class.forName from this class's loader, so the implementation must be
		    // visible to it and have a public no-argument constructor.
		    Object obj = Class.forName(this.className).newInstance();
		    if (obj instanceof LogPlugin) {
		    	((LogPlugin) obj).setLog(this.log);
		    } 
		    if (obj instanceof AbstractPlayer) { // players get the BundleContext
		    	((AbstractPlayer)obj).bc = this.bc;
		    }
		    return obj;
		} catch (Throwable e) {
		    // Every failure, including errors, is logged and turned into a null result; callers
		    // must handle null.
		    this.log.error("Error instantiating media plugin: " + this.className, e);
		    return null;
		}
	}
	
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// Turns the checked exception into an error so it can be used in a static field
			// initializer.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
