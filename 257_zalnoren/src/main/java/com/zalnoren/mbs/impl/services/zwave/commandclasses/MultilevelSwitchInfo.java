package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMultilevelSwitch;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class holds information for the Multilevel Switch command class and also
 * implements the {@link CCMultilevelSwitch} interface in order to provide the
 * appropriate command class specific API functionality for that CC.
 */
@CommandClass(CCMultilevelSwitch.COMMAND_CLASS_MULTILEVEL_SWITCH)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Multilevel Switch")
@PlaceHolder(false)
@LogSource
public class MultilevelSwitchInfo extends TZWaveCommandClass implements
		ClassInfoProvider, CCMultilevelSwitch {

	/**
	 * The logger associated with this class.
	 */
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(
			MultilevelSwitchInfo.class);

	/**
	 * Creates an instance of this supporting class.
	 * 
	 * @param ctrl
	 *            The associated controller instance.
	 * @param dev
	 *            The associated node instance.
	 * @param instance
	 *            The endpoint associated with this command class instance.
	 * @param isSecure
	 *            <code>true</code> if this is a Secure CC instance.
	 */
	public MultilevelSwitchInfo(ZWaveCtrl ctrl, ZWaveDev dev, int instance, boolean isSecure) {
		super(ctrl, dev.zwdev, instance, isSecure);
	}

	/**
	 * Fill the cache with data returned from the node. If the return value is
	 * <code>false</code>, there is no point in attempting to fill the cache
	 * again.
	 */
	public boolean fillCache() {
		return false;
	}

	/**
	 * Restores the state of the command class instance.
	 */
	public void restore(InputStream is) throws IOException {
	}

	/**
	 * Stores the state of the command class instance.
	 */
	public void store(OutputStream os) throws IOException {
	}

	/**
	 * Returns a string representation of the data contained in this class.
	 */
	public StringBuffer toString(StringBuffer sb) {
		return sb;
	}

	public int getCommandClass() {
		return COMMAND_CLASS_MULTILEVEL_SWITCH;
	}

	/**
	 * Resets the failure counter for the respective command class report.
	 */
	public void resetFailCounter() {
		fic.resetCounters();
	}
	
	// ////////////////////////////////////////////////////////////////////////
	// API
	// ////////////////////////////////////////////////////////////////////////

	/** see {@link CCMultilevelSwitch#off}  */
	public void off() throws IOException {
		// 0x00 is the level sent to turn the switch off.
		setLevel(0x00);
	}

	/** see {@link CCMultilevelSwitch#on}  */
	public void on() throws IOException {
		// 0xff is sent as-is for "on", not as a numeric level like 0–99.
		setLevel(0xff);
	}

	/** see {@link CCMultilevelSwitch#status}  */
	public int status() throws IOException {
		ZWaveMessage [] resp = new ZWaveMessage[1]; 
		sendMayBeMultiChannel(COMMAND_CLASS_MULTILEVEL_SWITCH, 2, null, resp);
		if(checkExpectedReport(COMMAND_CLASS_MULTILEVEL_SWITCH, 3, resp[0])){
			byte [] params = resp[0].getParameters();
			// The level byte is masked to 0–255 so a value like 0xff is not returned as -1.
			return params[0] & 0xff;
		}
		throw handleUnexpectedMessageAndException(resp[0]);
	}

	/** see {@link CCMultilevelSwitch#setLevel(int)}  */
	public void setLevel(int level) throws IOException {
		// SET is sent without waiting for a response
		sendMayBeMultiChannel(COMMAND_CLASS_MULTILEVEL_SWITCH, 1, new byte[]{(byte) level}, null);
	}
}
