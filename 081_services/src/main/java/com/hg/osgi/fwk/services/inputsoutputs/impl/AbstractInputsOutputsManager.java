/*
 * Keeps one Led per LedFunction, each tied to a red and a green PhysicalLed, and mirrors two
 * hardware switches into state fields. setLed finds the stored entry by function and writes the
 * new state to both physical LEDs through fileIOHandler. It then copies state, color and blinking
 * speed into that entry and posts a LED event. Switch changes arrive through doHandleEvent, which
 * reads the changed directory's value file, maps its content to a switch state and posts a switch
 * event. The LED list starts empty, so initLeds must run before any lookup; a subclass supplies
 * EventAdmin and sets fileIOHandler and ledFilePaths.
 */
package com.hg.osgi.fwk.services.inputsoutputs.impl;

import com.hg.osgi.fwk.services.inputsoutputs.AbstractLedFilePaths;
import com.hg.osgi.fwk.services.inputsoutputs.FrontSwitchState;
import com.hg.osgi.fwk.services.inputsoutputs.InputsOutputsManager;
import com.hg.osgi.fwk.services.inputsoutputs.Led;
import com.hg.osgi.fwk.services.inputsoutputs.LedColor;
import com.hg.osgi.fwk.services.inputsoutputs.LedEvents;
import com.hg.osgi.fwk.services.inputsoutputs.LedFunction;
import com.hg.osgi.fwk.services.inputsoutputs.NetworkSwitchState;
import com.hg.osgi.fwk.services.inputsoutputs.PhysicalLed;
import com.hg.osgi.fwk.services.inputsoutputs.exception.InputOutputException;
import com.hg.osgi.fwk.services.inputsoutputs.impl.util.FileIOHandler;
import com.hg.osgi.fwk.utils.events.AbstractEventHandlerProxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractInputsOutputsManager extends AbstractEventHandlerProxy implements InputsOutputsManager
{
	private final Logger						logger				= LoggerFactory.getLogger(getClass());
	/**
	 * Filled by initLeds; getLeds returns this live list rather than a copy, so callers see and
	 * can change the manager's entries.
	 */
	List<Led>									leds				= new ArrayList<Led>();
	/**
	 * Both switch defaults hold until initSwitchers or a file event reads the switch files.
	 */
	NetworkSwitchState							networkSwitchState	= NetworkSwitchState.NONE;
	FrontSwitchState							frontSwitchState	= FrontSwitchState.ONLINE;
	FileIOHandler								fileIOHandler;
	AbstractLedFilePaths						ledFilePaths;

	protected abstract EventAdmin getEventAdmin();

	public List<Led> getLeds()
	{
		return leds;
	}

	@Override
	public Led getLedByFunction(LedFunction function)
	{
		// Probe that holds only the function; indexOf finds a stored entry only if Led.equals
		// matches on what this constructor sets. The stored instance itself is returned, and null
		// comes back when no entry has that function, for example before initLeds.
		Led searchedLed = new Led(function);
		int pos = leds.indexOf(searchedLed);
		if (pos < 0)
		{
			return null;
		}

		return leds.get(pos);
	}

	public void setLeds(List<Led> leds) throws InputOutputException
	{
		// Entries are applied one by one, so a failure midway leaves the earlier ones already
		// written.
		if (leds == null || leds.isEmpty())
			throw new InputOutputException("The new State LED is null or Empty");

		for (Led led : leds)
		{
			setLed(led);
		}
	}

	@Override
	public Led setLed(Led newLed) throws InputOutputException
	{

		if (newLed == null)
			throw new InputOutputException("The new State LED is null");
		
		// Only the function of newLed selects the target; the stored entry's own red and green
		// physical LEDs are the ones written.
		Led ledToUpdate = getLedByFunction(newLed.getFunction());
		if (ledToUpdate == null)
			throw new InputOutputException("The LED " + newLed.getFunction() + " doesn't exist");

		try
		{
			// Both file writes happen before the in-memory entry changes, so an IOException leaves
			// the stored state as it was, though the first write may already be done.
			fileIOHandler.updateLed(newLed, ledToUpdate.getRedLed());
			fileIOHandler.updateLed(newLed, ledToUpdate.getGreenLed());
			ledToUpdate.setState(newLed.getState());
			ledToUpdate.setColor(newLed.getColor());
			ledToUpdate.setBlinkingSpeed(newLed.getBlinkingSpeed());
			sendEventLed("com/welvera/osgi/fw/services/inputsoutputsmanager/LedEvent/" + LedEvents.STATE_CHANGED, newLed);
			return ledToUpdate;
		} catch (IOException e)
		{
			throw new InputOutputException("Error while updating Led", e);
		}
	}

	public void doHandleEvent(Event event)
	{
		// Read errors are logged here rather than thrown back to the event dispatcher.
		String directory = (String) event.getProperty("path");
		try
		{
			changeSwitchState(directory);
		} catch (IOException e)
		{
			logger.error("get file content error", e);
		}
	}

	public void changeSwitchState(String directory) throws IOException
	{
		// Reads the file named value inside the directory; the two checks below run independently,
		// so a path configured for both switches updates both.
		String content = fileIOHandler.getFileContent(directory, "value");
		if (directory.equals(getLedsFilePaths().getPathFrontSwitch()))
		{
			changeFrontSwitchState(content);
		}
		if (directory.equals(getLedsFilePaths().getPathNetworkSwitch()))
		{
			changeNetworkSwitchState(content);
		}
	}

	private void changeNetworkSwitchState(String content)
	{
		// Only the exact text "0" selects ROUTER; null or anything else, such as "0" followed by a
		// newline, gives NONE.
		if (content != null && content.equals("0"))
		{
			networkSwitchState = NetworkSwitchState.ROUTER;
		}
		else
		{
			networkSwitchState = NetworkSwitchState.NONE;
		}
		logger.debug("change NetworkSwitch {0}", networkSwitchState);
		sendEventSwitch("com/welvera/osgi/fw/services/inputsoutputsmanager/NetworkSwitchEvent/STATE_CHANGED",
				networkSwitchState.toString());
	}

	private void changeFrontSwitchState(String content)
	{
		// Exact "0" means OFFLINE; null or any other content means ONLINE.
		if (content != null && content.equals("0"))
		{
			frontSwitchState = FrontSwitchState.OFFLINE;
		}
		else
		{
			frontSwitchState = FrontSwitchState.ONLINE;
		}
		logger.debug("change FrontSwitch {0}", frontSwitchState);
		sendEventSwitch("com/welvera/osgi/fw/services/inputsoutputsmanager/FrontSwitchEvent/STATE_CHANGED",
				frontSwitchState.toString());
	}

	private void sendEventSwitch(String prefix, String state)
	{
		Map<String, String> props = new HashMap<String, String>();
		props.put("state", state);
		Event event = new Event(prefix, props);
		// postEvent delivers asynchronously, so listeners may see the event after this method has
		// returned.
		this.getEventAdmin().postEvent(event);
		logger.debug("send event  {0} {1}", new Object[] { prefix, state });
	}

	private void sendEventLed(String topic, Led led)
	{
		// Values here are the Led's own objects, while switch events carry their state as a
		// string.
		Map<String, Object> props = new HashMap<>();
		props.put("color", led.getColor());
		props.put("function", led.getFunction());
		props.put("blinking_speed", led.getBlinkingSpeed());
		props.put("state", led.getState());

		Event event = new Event(topic, props);
		this.getEventAdmin().postEvent(event);
		logger.debug("Event sent {0} with values {1}", event, props);
	}

	public FrontSwitchState getFrontSwitchState()
	{
		return frontSwitchState;
	}

	@Override
	public NetworkSwitchState getNetworkSwitchState()
	{
		return networkSwitchState;
	}

	/**
	 * Init a Led for each LedFunction and associate the green and the red leds
	 */
	public void initLeds()
	{
		// Replaces the list instead of clearing it, so a list previously returned by getLeds no
		// longer reflects the manager. An enum with N values yields N entries, each with green and
		// red paths from ledFilePaths.
		leds = new ArrayList<Led>();
		for (LedFunction function : LedFunction.values())
		{
			PhysicalLed greenLed = new PhysicalLed(ledFilePaths.getLedPath(function, LedColor.GREEN), LedColor.GREEN);
			PhysicalLed redLed = new PhysicalLed(ledFilePaths.getLedPath(function, LedColor.RED), LedColor.RED);
			leds.add(new Led(function, redLed, greenLed));
		}
	}

	public void initSwitchers()
	{
		try
		{
			// Front switch is read first; an IOException there skips the network read, which then
			// stays at NONE.
			changeSwitchState(getLedsFilePaths().getPathFrontSwitch());
			changeSwitchState(getLedsFilePaths().getPathNetworkSwitch());

		} catch (IOException e)
		{
			logger.error("The initialization of the switchers failed", e);
		}
	}
}
