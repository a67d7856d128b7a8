/*
 * Defines the shutter capability as two boolean state properties and three movement operations.
 * The properties are whether the state is known and whether the shutter is closed, each read
 * through a getter that names its constant; open, close and stop are the operations. The interface
 * extends nothing, and HomeItemGroup and HomeItemExcludableShutter combine it with HomeItem.
 */
package com.welvera.domovea.homeitems;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Item
@Name("HomeItemShutter")
@Version("1.0.0")
@Description("A FunctionalItem representing a HomeItemShutter managed by HomeItemAdmin.")
@SwaggerIgnore
public interface HomeItemShutter {
	
	/**
	 *  Indicates whether the shutter state of the HomeItem is known
	 */
	@Property(access = "RE")
	@Description("True value represents that the shutter state is known, otherwise the shutter state is unknow.")
	public static final String PROPERTY_SHUTTER_STATE_KNOWN = "isShutterStateKnown";
	
	/**
	 * Indicates whether the HomeItem is closed
	 */
	@Property(access = "RE")
	@Description("True value represents that the HomeItem is closed, otherwise the HomeItem is opened.")
	public static final String PROPERTY_CLOSED = "isClosed";
	
	/**
	 * Check this first, because false means the closed/opened state is unknown.
	 */
	@Getter(PROPERTY_SHUTTER_STATE_KNOWN)
	boolean getIsShutterStateKnown();
	
	/**
	 * True means closed and false means opened, and that reading holds only while the state is
	 * known.
	 */
	@Getter(PROPERTY_CLOSED)
	boolean getIsClosed();
	
	/**
	 * Open the HomeItem.
	 */
	@Operation
	@Description("Open the HomeItem.")
	void open();
	
	/**
	 * Close the HomeItem.
	 */
	@Operation
	@Description("Close the HomeItem.")
	void close();
	
	/**
	 * Stop the HomeItem.
	 */
	@Operation
	@Description("Stop the HomeItem.")
	void stop();

}
