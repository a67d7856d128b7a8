/*
 * Drives one physical LED by writing the brightness and trigger attribute files in the LED's
 * control directory, then records the resulting state on the PhysicalLed object so that it mirrors
 * what was written. updateLed chooses one of three branches from the requested Led, all file
 * access goes through a shared FileUtils instance, and getFileContent reads back the first line of
 * a file.
 */
package com.hg.osgi.fwk.services.inputsoutputs.impl.util;

import com.hg.osgi.fwk.services.inputsoutputs.Led;
import com.hg.osgi.fwk.services.inputsoutputs.LedColor;
import com.hg.osgi.fwk.services.inputsoutputs.LedState;
import com.hg.osgi.fwk.services.inputsoutputs.PhysicalLed;
import com.hg.osgi.fwk.utils.file.FileUtils;

import java.io.IOException;

public class FileIOHandler {

    private FileUtils fileUtils = new FileUtils();

    public static final String FILE_VALUE = "value";
    public static final String VALUE_UP = "1";
    public static final String VALUE_DOWN = "0";
	
    public static final String FILE_DELAY_OFF = "delay_off";
    public static final String FILE_DELAY_ON = "delay_on";
    public static final String FILE_TRIGGER = "trigger";
    public static final String FILE_BRIGHTNESS = "brightness";

    public static final String TRIGGER_TIMER = "timer";
    public static final String TRIGGER_NONE = "none";
    public static final String BRIGHTNESS_ON = "1";
    public static final String BRIGHTNESS_OFF = "0";
    

    public void updateLed(final Led newLed, final PhysicalLed physicalLed) throws IOException {
        // The LED is turned off for an OFF request and also whenever the requested color differs
        // from this LED's own color, unless ORANGE is requested. For example, RED requested on a
        // GREEN LED turns it off, while ORANGE lets an LED of either color follow the requested
        // state.
        if(newLed.getState().equals(LedState.OFF) || (!newLed.getColor().equals(physicalLed.getColor()) && !newLed.getColor().equals(LedColor.ORANGE))) {
            writeFile(physicalLed.getPath(), FILE_BRIGHTNESS, BRIGHTNESS_OFF);
            writeFile(physicalLed.getPath(), FILE_TRIGGER, TRIGGER_NONE);
            physicalLed.setState(LedState.OFF);
        }
        else if (newLed.getState().equals(LedState.ON)) {
			writeFile(physicalLed.getPath(), FILE_BRIGHTNESS, BRIGHTNESS_ON);
        	writeFile(physicalLed.getPath(), FILE_TRIGGER, TRIGGER_NONE);
        	physicalLed.setState(LedState.ON);
        }
        else if (newLed.getState().equals(LedState.BLINKING)) {
            // Only the trigger file is written here, and the blinking speed is kept on
            // physicalLed.
            writeFile(physicalLed.getPath(), FILE_TRIGGER, TRIGGER_TIMER);
            physicalLed.setState(LedState.BLINKING);
            physicalLed.setBlinkingSpeed(newLed.getBlinkingSpeed());
        }
    }

	private void writeFile(String ledPath, String file, String value) throws IOException {
	    fileUtils.writeFile(ledPath, file, value);
	}

	/**
	 * Returns only the first line as FileUtils reads it; an IOException propagates to the caller.
	 */
	public String getFileContent(String directory, String file) throws IOException {
	    return fileUtils.getFirstLine(directory, file);
	}
}
