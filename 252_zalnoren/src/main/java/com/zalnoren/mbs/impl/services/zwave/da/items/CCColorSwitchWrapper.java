/*
 * Wraps a CCColorSwitch so that every call reaching it carries a fixed send context on the network
 * controller. Each instance method sets the controller's send context, delegates to the target
 * with the same arguments, and resets the context to null in a finally block. The context is
 * therefore cleared whether the target returns or throws. The two static parsers forward straight
 * to CCColorSwitch and Color without touching the controller.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.commandclasses.CCColorSwitch;
import com.zalnoren.mbs.services.zwave.commandclasses.Color;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

@LogSource
public class CCColorSwitchWrapper {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CCColorSwitchWrapper.class);
	/**
	 * Opaque value handed to the controller for the duration of each delegated call; it is stored
	 * as given and may be null.
	 */
	private final Object context;
	private final ZWaveNetworkAccess zwNetAccess;
	private final CCColorSwitch target;

	public CCColorSwitchWrapper(CCColorSwitch target, ZWaveNetworkAccess zwNet, Object context) {
		this.target = target;
		this.context = context;
		this.zwNetAccess = zwNet;
	}

	/**
	 * Resets to null rather than restoring an earlier value, so any send context set on the
	 * controller before a wrapper call is gone once the call ends.
	 */
	private void clearContext() {
		zwNetAccess.getController().setSendContext(null);
	}

	private void setContext() {
		zwNetAccess.getController().setSendContext(context);
	}

	public CCColorSwitch.SupportedColorsReport getCachedSupportedColors() {
		try {
			// Context is set inside the try so the finally always pairs it with a clear; the same
			// pattern repeats in every instance method below.
			setContext();
			return target.getCachedSupportedColors();
		} finally {
			clearContext();
		}
	}

	public CCColorSwitch.SupportedColorsReport getSupportedColors() throws IOException {
		try {
			setContext();
			return target.getSupportedColors();
		} finally {
			clearContext();
		}
	}

	public Color getColor(int colorId) throws IOException {
		try {
			setContext();
			return target.getColor(colorId);
		} finally {
			clearContext();
		}
	}

	public Color[] getAllColors() throws IOException {
		try {
			setContext();
			return target.getAllColors();
		} finally {
			clearContext();
		}
	}

	public void setColor(Color color, long transitionDuration) throws IOException {
		try {
			setContext();
			target.setColor(color, transitionDuration);
		} finally {
			clearContext();
		}
	}

	public void setColors(Color[] colors, long transitionDuration) throws IOException {
		try {
			setContext();
			target.setColors(colors, transitionDuration);
		} finally {
			clearContext();
		}
	}

	public void startLevelChange(int startLevelChangeType, boolean ignoreStartLevel, Color startLevel, long transitionDuration) throws IOException {
		try {
			setContext();
			target.startLevelChange(startLevelChangeType, ignoreStartLevel, startLevel, transitionDuration);
		} finally {
			clearContext();
		}
	}

	public void stopLevelChange(int colorId) throws IOException {
		try {
			setContext();
			target.stopLevelChange(colorId);
		} finally {
			clearContext();
		}
	}

	/**
	 * Static, so there is no controller to set a context on; these only forward to the parsing
	 * methods of CCColorSwitch and Color.
	 */
	public static int[] parseBitmask(byte[] bitmask) {
		return CCColorSwitch.SupportedColorsReport.parseBitmask(bitmask);
	}

	public static Color parseColorReport(byte[] frames, int version) {
		return Color.parseColorReport(frames, version);
	}

	public void validateColor(Color color) throws IOException {
		try {
			setContext();
			target.validateColor(color);
		} finally {
			clearContext();
		}
	}

	public void validateTransitionDuration(long transitionDuration) {
		try {
			setContext();
			target.validateTransitionDuration(transitionDuration);
		} finally {
			clearContext();
		}
	}

	public boolean isDurationSupported(int operaionId) {
		try {
			setContext();
			return target.isDurationSupported(operaionId);
		} finally {
			clearContext();
		}
	}

	public void validateNumberOfColorComponets(int colorsCount) {
		try {
			setContext();
			target.validateNumberOfColorComponets(colorsCount);
		} finally {
			clearContext();
		}
	}

	public void validateColorId(int colorId) throws IOException {
		try {
			setContext();
			target.validateColorId(colorId);
		} finally {
			clearContext();
		}
	}

}
