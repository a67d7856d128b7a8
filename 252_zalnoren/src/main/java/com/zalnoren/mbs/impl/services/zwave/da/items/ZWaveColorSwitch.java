/*
 * Exposes a device's color switch command class as a ColorSwitch. Each call checks its component
 * and value arguments, then sends get, set or level-change requests through the command class.
 * init fetches the command class and tries to build the set of supported components from the
 * device's supported-colors report. If that fails, supportedColors stays null, component checks
 * accept any non-null component, and getSupportedColorComponents tries the lookup again. Nothing
 * is read at startup, on poll, on wake-up or after a set, so values come only from explicit get
 * and bulkGet calls.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.commandclasses.CCColorSwitch;
import com.zalnoren.mbs.services.zwave.commandclasses.Color;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.da.items.ColorSwitch;
import com.zalnoren.mbs.services.zwave.da.items.data.ColorValue;
import com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveConversionUtil;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@ZWaveCommandClassId(CCColorSwitch.COMMAND_CLASS_COLOR_SWITCH)
@ZWaveRequiredCommandClasses({CCColorSwitch.COMMAND_CLASS_COLOR_SWITCH})
@ZWaveCommandClassVersion(Integer.MIN_VALUE)
@ZWaveImplementedCommandClassVersion(3)
@LogSource
public class ZWaveColorSwitch extends ZWaveMetaDeviceClass implements ColorSwitch {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveColorSwitch.class);

    private CCColorSwitch ccColorSwitch;

    /** Represents a set of all supported color components by the device. */
    private Set<ColorSwitch.Component> supportedColors;

    @Override
    public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
        super.init(zWaveNetworkAccess);

        if(logger.enabled) logger.trace_debug_new("Initializing - ZWaveColorSwitch");

        // The cast relies on the command class found under this id being a CCColorSwitch.
        ccColorSwitch = (CCColorSwitch) getCommandClass(CCColorSwitch.COMMAND_CLASS_COLOR_SWITCH);

        // A failure here does not fail init: the exception is logged, supportedColors stays null,
        // and getSupportedColorComponents tries again on first use.
        try {
        	 initSupportedColors();
        } catch (IOException e) {
        	if (logger.enabled) logger.trace_debug_new(e, "The supported colors could not be initialized!");
        }
    }

    // The initial read, fake read, poll, read-after-set and wake-up hooks all do nothing for this
    // command class.
    @Override
    public void doInitialRead() {
    }

    @Override
    public void doFakeInitialRead() {
    }
    
    @Override
    public void poll() throws Exception {
    }

    @Override
    protected void doGetAfterSet(int cmd, int version) throws Exception {
    }
    
    public Class<?> getDeviceClassInterface(){
    	return ColorSwitch.class;
    }

    @Override
    public void processWakeUp() {
    }

	@Override
	public void processNIF() {
	}

	@Override
	public Set<ColorSwitch.Component> getSupportedColorComponents()
			throws IOException {
		// Retries the lookup for the case where init could not read the report; here an
		// IOException reaches the caller, and once the set is built it is reused without asking
		// the device again.
		if (supportedColors == null) {
			initSupportedColors();
		}
		if (logger.enabled) logger.trace_debug_new("Will return supported colors %s", supportedColors);
		// The returned set is unmodifiable, so callers cannot change what validateComponentId
		// accepts.
		return supportedColors;
	}

	@Override
	public int get(ColorSwitch.Component componentId) throws IOException {
		validateComponentId(componentId);
		// One request for the single component; the reported currentValue is returned.
		Color color = ccColorSwitch.getColor(componentId.getId());
		if (logger.enabled) logger.trace_debug_new("Received color value %s ", color);
		return color.currentValue;
	}
	
	// Null is always rejected, but membership is checked only once supportedColors is known, so
	// before a successful lookup any non-null component is accepted.
	private void validateComponentId(ColorSwitch.Component componentId) throws IllegalArgumentException {
		if (componentId == null) {
			throw new IllegalArgumentException("The component id cannot be null!");
		}
		if (supportedColors != null && !supportedColors.contains(componentId)) {
			throw new IllegalArgumentException("The color component id is not supported by the device!");
		}
	}
	
	private void validateComponentValue(int value) throws IllegalArgumentException{
		// Accepts 0..255 inclusive, so 255 passes while 256 or -1 throw.
		if( value < 0 || value > 255) {
			throw new IllegalArgumentException("The provided value is invalid!");
		}
	}

	@Override
	public void set(ColorSwitch.Component componentId, int value)
			throws IOException {
		validateComponentId(componentId);
		validateComponentValue(value);
		// Sends the new level for the single component with a duration of 0.
		ccColorSwitch.setColor(new Color(componentId.getId(), value), 0 /*no duration*/);
	}

	@Override
	public Set<ColorValue> bulkGet(ColorSwitch.Component... componentIds) throws IOException {
		// Null or empty input returns null rather than an empty set.
		if (componentIds == null || componentIds.length == 0) {
			if (logger.enabled) logger.trace_debug_new("No components to get the values for. Will return null!");
			return null;
		}
		if (logger.enabled) logger.trace_debug_new("Will get the values for the provided color components...");
		// Every id is checked before any request, so one unsupported id fails the whole call
		// without contacting the device.
		for (ColorSwitch.Component c: componentIds) {
			validateComponentId(c);
		}
		Set<ColorValue> values = new HashSet<ColorValue>();
		// One getColor request per component, in argument order; an IOException part way through
		// discards the values already read.
		for (ColorSwitch.Component c: componentIds) {
			values.add(new ColorValue(c, ccColorSwitch.getColor(c.getId()).currentValue));
		}
		return values;
	}

	@Override
	public void bulkSet(ColorValue... colorComponentValues) throws IOException {
		if (colorComponentValues == null || colorComponentValues.length == 0) {
			if (logger.enabled) logger.trace_debug_new("No input colors to set are provided.");
			return;
		}
		
		ColorValue colorValue = null;
		// Every entry is checked first, null entries included, so a bad entry anywhere means
		// nothing is sent.
		for (int i = 0; i < colorComponentValues.length; i++) {
			colorValue = colorComponentValues[i];
			if (colorValue == null) {
				throw new IllegalArgumentException("A null value for a color component is provided!");
			}
			validateComponentId(colorValue.getId());
			validateComponentValue(colorValue.getValue());
		}
		
		// All components go to the device in a single setColors call with no duration, rather than
		// one set per component.
		Color[] colors = new Color[colorComponentValues.length];
		for (int i = 0; i < colorComponentValues.length; i++) {
			colors[i] = new Color(colorComponentValues[i].getId().getId(), colorComponentValues[i].getValue());
		}
		ccColorSwitch.setColors(colors, 0/* no duration */);
	}

	@Override
	public void startChange(ColorSwitch.Component componentId, ColorSwitch.Direction direction, boolean ignoreStartLevel,
			int startLevel) throws IOException {
		validateComponentId(componentId);

		if (direction == null) {
			throw new IllegalArgumentException("No direction is provided!");
		}

		// startLevel is range-checked even when ignoreStartLevel is true, so a startLevel of 300
		// is rejected in either case.
		validateComponentValue(startLevel);
		if (logger.enabled) logger.trace_debug("Will start level change %s for component %s with start level %d and ignore startLevel set to %b",
				direction == ColorSwitch.Direction.UP ? "up"
						: "down", componentId, startLevel, ignoreStartLevel);
		// The direction's numeric value and a Color holding the start level are sent together,
		// with duration 0.
		ccColorSwitch.startLevelChange(direction.getValue(), ignoreStartLevel, new
				Color(componentId.getId(), startLevel), 0 /* no duration */);

		if (logger.enabled) logger.trace_debug_new("Level change started for component id %s", componentId);
	}

	@Override
	public void stopChange(ColorSwitch.Component componentId) throws IOException {
		validateComponentId(componentId);
		if (logger.enabled) logger.trace_debug_new("Will stop level change for color component id %s", componentId);
		// Stops the level change for this one component only.
		ccColorSwitch.stopLevelChange(componentId.getId());
		if (logger.enabled) logger.trace_debug_new("Successfully stopped level change for color component id %s ", componentId);
	}
	
	private void initSupportedColors() throws IOException {
		if (logger.enabled) logger.trace_debug_new("Initializing supported color ids...");
		
		// Use the cached report if there is one, otherwise request it from the device.
		CCColorSwitch.SupportedColorsReport suppColorsReport = ccColorSwitch.getCachedSupportedColors();
		// Prefers the cached supported-colors report and asks the device only when nothing is
		// cached.
		if (suppColorsReport == null) {
			suppColorsReport = ccColorSwitch.getSupportedColors(); 
		}
		
		// parseBitmask turns the report's bitmask into an array of component ids, and each id is
		// then mapped to a Component.
		int[] supportedColorsMask = CCColorSwitch.SupportedColorsReport.parseBitmask(suppColorsReport.supportedColorsBitmask);
		
		Set<ColorSwitch.Component> result = new HashSet<ColorSwitch.Component>();
		ColorSwitch.Component component = null;
		for (int i = 0; i < supportedColorsMask.length; i++) {
			component = ZWaveConversionUtil.getComponent(supportedColorsMask[i]);
			// Ids with no Component mapping are logged and left out instead of failing the lookup.
			if (component != null) {
				result.add(component);
			} else {
				if (logger.enabled) logger.trace_debug_new("The device %s reported an undefined color component ID %d",
						zwNetAccess.getDevice(), supportedColorsMask[i]);
			}
		}
		
		// Assigned only after the whole loop, so an exception earlier leaves the previous value in
		// place, which is null on first use.
		this.supportedColors = Collections.unmodifiableSet(result);
	}

}
