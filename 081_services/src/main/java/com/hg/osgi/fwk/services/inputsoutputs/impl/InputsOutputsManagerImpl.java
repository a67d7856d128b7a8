/*
 * Declarative Services component that wires the abstract manager to concrete pieces. It creates
 * the file handler and the path source, asks the watch service to watch the two switch
 * directories, and registers itself as an EventHandler for file-modified events limited to those
 * paths. On activation it then builds the LED list and reads the initial switch states; on
 * deactivation it removes the handler registration. WatchService and EventAdmin arrive through the
 * bind methods.
 */
package com.hg.osgi.fwk.services.inputsoutputs.impl;

import com.hg.osgi.fwk.file.services.watchservice.WatchService;
import com.hg.osgi.fwk.file.services.watchservice.WatchServiceEvents;
import com.hg.osgi.fwk.services.inputsoutputs.AbstractLedFilePaths;
import com.hg.osgi.fwk.services.inputsoutputs.impl.util.FileIOHandler;
import com.hg.osgi.fwk.services.inputsoutputs.impl.util.FileIOHandlerLinux;

import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the InputsOutputsManager interface.
 * 
 */
@Component
@Service
public class InputsOutputsManagerImpl extends AbstractInputsOutputsManager
{
	private final Logger				logger	= LoggerFactory.getLogger(getClass());

	/**
	 * The handler registration below matches only events on this exact topic.
	 */
	private static final String			TOPIC	= "com/welvera/file/services/watchservice/WatchServiceEvent/" + WatchServiceEvents.FILE_MODIFIED;

	/**
	 * Kept so deactivate can unregister; null while not registered.
	 */
	private ServiceRegistration			eventHandler;

	@Reference
	WatchService						watchService;
	@Reference
	EventAdmin							eventAdmin;

	public InputsOutputsManagerImpl()
	{
		// FileIOHandlerLinux serves as the AbstractLedFilePaths source for every path lookup.
		this.ledFilePaths = new FileIOHandlerLinux();
		this.fileIOHandler = new FileIOHandler();
	}

	/**
	 * Activation
	 */
	@Activate
	public void activate(ComponentContext ctxt)
	{
		// Without a context there is no BundleContext to register with, so activation fails with
		// IllegalArgumentException.
		if (ctxt != null)
		{
			registerToWatchService(watchService);
			BundleContext bundleContext = ctxt.getBundleContext();
			registerEventHandler(bundleContext);
			logger.debug("Init Complete");
			logger.debug("Leds : size {0}", leds.size());
			logger.debug("Network : {0}", networkSwitchState);
			logger.debug("Front :  {0}", frontSwitchState);
			// LEDs and switch states are built after the handler is registered; a file event
			// arriving in between needs only fileIOHandler and ledFilePaths, both set in the
			// constructor.
			initLeds();
			// Init the state of networkSwitch and frontSwitch
			initSwitchers();
		}
		else throw new IllegalArgumentException("Component Context is null");

	}

	@Deactivate
	public void deactivate()
	{
		// The null check and reset make a repeated deactivate call do nothing.
		if (this.eventHandler != null)
		{
			eventHandler.unregister();
			eventHandler = null;
		}
	}

	/**
	 * Register to the watch service in order we' ll be able to get the directories change events notifications
	 * 
	 * @param watchService
	 */
	private void registerToWatchService(WatchService watchService)
	{
		watchService.addWatch(ledFilePaths.getPathNetworkSwitch());
		watchService.addWatch(ledFilePaths.getPathFrontSwitch());
	}

	private void registerEventHandler(BundleContext bc)
	{
		Dictionary dict = new Hashtable();
		dict.put("event.topics", TOPIC);
		// LDAP OR filter: an event passes when its path property equals either switch directory;
		// with paths A and B it reads (|(path=A)(path=B)).
		dict.put("event.filter", "(|(path=" + ledFilePaths.getPathFrontSwitch() + ")"
				+ "(path=" + ledFilePaths.getPathNetworkSwitch() + "))");
		this.eventHandler = bc.registerService(EventHandler.class.getName(), this, dict);
	}

	@Override
	public AbstractLedFilePaths getLedsFilePaths()
	{
		return ledFilePaths;
	}

	@Override
	protected EventAdmin getEventAdmin()
	{
		return this.eventAdmin;
	}

	protected void bindWatchService(WatchService watchService)
	{
		this.watchService = watchService;
	}

	protected void unbindWatchService(WatchService watchService)
	{
		// Clears only when the departing instance is the bound one, so a replacement bound first
		// is kept.
		if (this.watchService == watchService)
		{
			this.watchService = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin)
	{
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin)
	{
		if (this.eventAdmin == eventAdmin)
		{
			this.eventAdmin = null;
		}
	}

}
