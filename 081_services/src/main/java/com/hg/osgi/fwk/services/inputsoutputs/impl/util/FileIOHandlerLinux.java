/*
 * Maps each LED function and color pair to its LED control directory and supplies fixed GPIO
 * directory paths for the front and network switches. The table is filled once in a static block,
 * and getLedPath looks it up with a freshly built SimpleEntry key. The lookup works because
 * SimpleEntry's equals and hashCode compare both the key and the value, so a new entry matches the
 * stored one.
 */
package com.hg.osgi.fwk.services.inputsoutputs.impl.util;

import com.hg.osgi.fwk.services.inputsoutputs.AbstractLedFilePaths;
import com.hg.osgi.fwk.services.inputsoutputs.LedColor;
import com.hg.osgi.fwk.services.inputsoutputs.LedFunction;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

public class FileIOHandlerLinux extends AbstractLedFilePaths {

    /**
     * Holds ten entries: the five functions POWER, TRAFFIC, ETHERNET1, ETHERNET2 and WAN, each
     * with GREEN and with RED.
     */
    static Map<Map.Entry<LedFunction, LedColor>, String> map;

	/**
	 * Unlike the LED directories, the two switch paths sit under /tmp/sys rather than /sys.
	 */
	private final static String PATH_FRONT_SWITCH = "/tmp/sys/class/gpio/gpio234/"; 
    private final static String PATH_NETWORK_SWITCH = "/tmp/sys/class/gpio/gpio235/";
    
    static {    
        map = new HashMap<>();

        map.put(new AbstractMap.SimpleEntry<LedFunction,LedColor>(LedFunction.POWER, LedColor.GREEN), "/sys/class/leds/led-green-1/");
        map.put(new AbstractMap.SimpleEntry<LedFunction,LedColor>(LedFunction.TRAFFIC, LedColor.GREEN), "/sys/class/leds/led-green-2/");
        map.put(new AbstractMap.SimpleEntry<LedFunction,LedColor>(LedFunction.ETHERNET1, LedColor.GREEN), "/sys/class/leds/led-green-3/");
        map.put(new AbstractMap.SimpleEntry<LedFunction,LedColor>(LedFunction.ETHERNET2, LedColor.GREEN), "/sys/class/leds/led-green-4/");
        map.put(new AbstractMap.SimpleEntry<LedFunction,LedColor>(LedFunction.WAN, LedColor.GREEN), "/sys/class/leds/led-green-5/");
        
        map.put(new AbstractMap.SimpleEntry<LedFunction,LedColor>(LedFunction.POWER, LedColor.RED), "/sys/class/leds/led-red-1/");
        map.put(new AbstractMap.SimpleEntry<LedFunction,LedColor>(LedFunction.TRAFFIC, LedColor.RED), "/sys/class/leds/led-red-2/");
        map.put(new AbstractMap.SimpleEntry<LedFunction,LedColor>(LedFunction.ETHERNET1, LedColor.RED), "/sys/class/leds/led-red-3/");
        map.put(new AbstractMap.SimpleEntry<LedFunction,LedColor>(LedFunction.ETHERNET2, LedColor.RED), "/sys/class/leds/led-red-4/");
        map.put(new AbstractMap.SimpleEntry<LedFunction,LedColor>(LedFunction.WAN, LedColor.RED), "/sys/class/leds/led-red-5/");
    }
    
    @Override
    public String getPathFrontSwitch() {
        return PATH_FRONT_SWITCH;
    }

    @Override
    public String getPathNetworkSwitch() {
        return PATH_NETWORK_SWITCH;
    }

    /**
     * Get the path to the led control directory for the given function and color
     */
    @Override
    public String getLedPath(final LedFunction function, final LedColor color) {
        // Returns null for any pair that is not in the table, such as any function paired with
        // ORANGE, so callers must handle a missing path.
        return map.get(new AbstractMap.SimpleEntry<>(function, color));
    }
}
