package com.zalnoren.mbs.impl.services.da.daspi.mapping;

import com.zalnoren.mbs.impl.services.da.daspi.DASpiLog;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.DASpiMappingContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.osgi.framework.BundleContext;

/**
 * Drives a fragment Activator by reflection, through a no-arg constructor plus
 * start(DASpiMappingContext, BundleContext) and stop(). A small state machine lets open and close
 * race safely.
 */
public class FragmentPlugin
{
	private static final int	STATE_OPENED	= 1;
	
	private static final int	STATE_STARTING	= 2;
	
	private static final int	STATE_STARTED	= 3;
	
	private static final int	STATE_STOPPING	= 4;
	
	private static final int	STATE_CLOSED	= 5;
	
	private String				pluginName;
	private Method				startMethod;
	private Method				stopMethod;
	private Object				plugin;
	private int					state;
	private Object				stateLock;
	
	/**
	 * This throws if the class lacks the public constructor or either method. In that case no
	 * plugin instance exists and no state is set.
	 */
	public FragmentPlugin(String pluginName, Class<?> pluginClass) throws Throwable
	{
		this.pluginName = pluginName;
		
		Constructor<?> constructor = pluginClass.getConstructor();
		
		this.startMethod = pluginClass.getMethod("start", new Class[] { DASpiMappingContext.class, BundleContext.class });
		this.stopMethod = pluginClass.getMethod("stop", new Class[] {});
		
		plugin = constructor.newInstance(new Object[] {});
		
		this.state = STATE_OPENED;
		this.stateLock = new Object();
	}
	
	public void open(DASpiMappingContext mappingContext, BundleContext bc)
	{
		// Start the plugin only if it has just been opened
		synchronized (stateLock)
		{
			if (state != STATE_OPENED)
			{
				if (DASpiLog.getDebugMapping())
				{
					debugMapping("The plugin will not be started", state);
				}
				return;
			}

			state = STATE_STARTING;
		}

		// start is invoked outside the lock, so close() can run meanwhile. That sets CLOSED, and
		// the block below then sees it.
		boolean hasError = true;
		try
		{
			// invoke the start method
			startMethod.invoke(plugin, new Object[] { mappingContext, bc });
			hasError = false;
		}
		catch (Throwable t)
		{
			DASpiLog.errorMapping(t.getMessage(), t);
			hasError = true;
		}
		
		boolean hasToStop = false;
		// mark as started; a close requested during start still has to stop the plugin
		synchronized (stateLock)
		{
			switch (state)
			{
				case STATE_STARTING:
				{
					// the start method returned
					state = STATE_STARTED;
					// A failed start is still stopped, so the plugin can release whatever it set
					// up partially.
					hasToStop = hasError;
				}
				break;
				
				case STATE_CLOSED:
				{
					// The state is set to STARTED only so that the close() below passes its
					// STARTED check and actually calls stop.
					state = STATE_STARTED;
					hasToStop = true;
				}
				break;
				
				// Any other state means a close is already stopping it, so nothing is left to do
				// here.
				default:
					return;
			}
		}
		
		// Stop the plugin if start failed or close was requested during start
		if (hasToStop)
		{
			close();
		}
	}

	public void close()
	{
		// Stop the plugin only if it is started
		synchronized (stateLock)
		{
			if (state != STATE_STARTED && DASpiLog.getDebugMapping())
			{
				debugMapping("The plugin will not be stopped at this moment", state);
			}

			switch (state)
			{
				// Nothing to stop yet. During STARTING, open() notices CLOSED after start returns
				// and then performs the stop itself.
				case STATE_OPENED:
				case STATE_STARTING:
					// The plugin is not started yet, so it does not have to be stopped here
					state = STATE_CLOSED;
					return;
				case STATE_STARTED:
					state = STATE_STOPPING;
					break;
				// STOPPING or CLOSED, so another thread owns or has finished the stop, and stop is
				// never called twice.
				default:
					return;
			}
		}
		
		try
		{
			// invoke the stop method
			stopMethod.invoke(plugin, new Object[] {});
		}
		catch (Throwable t)
		{
			DASpiLog.errorMapping(t.getMessage(), t);
		}
		
		
		synchronized (stateLock)
		{
			state = STATE_CLOSED;
		}
	}
	
	private void debugMapping(String message, int state)
	{
		String stateText = "";
		
		switch (state)
		{
			case STATE_OPENED:
				stateText = "opened";
				break;
			
			case STATE_STARTING:
				stateText = "starting";
				break;
			
			case STATE_STARTED:
				stateText = "started";
				break;
			
			case STATE_STOPPING:
				stateText = "stopping";
				break;
			
			case STATE_CLOSED:
				stateText = "closed";
				break;
		}
		
		DASpiLog.debugMapping("[" + pluginName + "] " + message + ". It is " + stateText);
	}
}
