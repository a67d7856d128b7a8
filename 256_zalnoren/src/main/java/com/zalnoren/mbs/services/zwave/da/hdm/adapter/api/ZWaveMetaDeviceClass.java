package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api;

import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.zwave.commandclasses.ZWaveCommandClass;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.security.SecurityUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * This class provides common functionalities for the products' implementations.
 * It gives access to command classes, get-after-set handling and exception
 * factories, and helps classes that extend it to focus on product specific
 * logic.
 */
@LogSource
@ConsumerType
public abstract class ZWaveMetaDeviceClass implements ZWaveDeviceClassSpi {

	/**
	 * The get-after-set delays below are read once, when the class loads. Changing the system
	 * properties afterwards has no effect until a restart.
	 */
	private static final SecurityUtil securityUtil = new SecurityUtil(false);
	
	/**
	 * Long.decode accepts decimal, 0x or # hex, and leading-0 octal. A malformed property value
	 * makes class initialisation fail. The default of 1500 gives a 1.5 s wait.
	 */
	protected final static long getAfterSetDelay_secure = Long.decode(securityUtil.getProperty("mbs.zwave.security.get.after.set.delay",
																			"1500"));
	
	protected final static long getAfterSetDelay_FLiRS = Long.decode(securityUtil.getProperty("mbs.zwave.flirs.get.after.set.delay",
																			"1000"));
	
	/**
	 * The defaults of 0 for sleeping and mains-powered devices mean no wait; see the delay > 0
	 * check.
	 */
	protected final static long getAfterSetDelay_sleeping = Long.decode(securityUtil.getProperty(	"mbs.zwave.sleeping.get.after.set.delay",
																			"0"));
	
	protected final static long getAfterSetDelay_mains	= Long.decode(securityUtil.getProperty("mbs.zwave.mains.get.after.set.delay",
																	"0"));

	/**
	 * {@link ZWaveNetworkAccess} to perform network operation on behalf of this
	 * {@link ZWaveDeviceClassSpi}.
	 */
	protected ZWaveNetworkAccess	zwNetAccess;

	/**
	 * Home Id of the {@link com.zalnoren.mbs.services.zwave.ZWaveController} to
	 * which the device is connected.
	 */
	protected int							homeId;

	/**
	 * Node Id of device controlled by this {@link ZWaveDeviceClassSpi}.
	 */
	protected int							nodeId;

	/**
	 * The {@link MessageListenerConfiguration} that should be registered with
	 * corresponding {@link ZWaveNetworkAccess}
	 */
	protected MessageListenerConfiguration	msgListenerConfig;

	/**
	 * Can be used to retrieve supported {@link ZWaveCommandClass} by
	 * corresponding device, using the secure variant if the network access is
	 * secure.
	 * 
	 * @param id
	 *            of {@link ZWaveCommandClass} required
	 * @return a {@link ZWaveCommandClass} object if it is supported and
	 *         <code>null</code> otherwise
	 */
	protected <T extends ZWaveCommandClass> T getCommandClass(int id) {

		T result;
		// Requires init to have run and dispose not yet to have run, otherwise zwNetAccess is
		// null. The cast is unchecked, so a wrong T only fails later, where the caller uses the
		// result.
		if (zwNetAccess.isSecure())
			result = (T) zwNetAccess.getDevice().getSecureZWaveCommandClass(id, zwNetAccess.getChannel());
		else
			result = (T) zwNetAccess.getDevice().getZWaveCommandClass(id, zwNetAccess.getChannel());

		return result;

	}

	/**
	 * Factory method for creating a {@link ZWaveDeviceClassSpiException}. The
	 * returned object will reference this spi.
	 * 
	 * @param code
	 *            code of the created exception.
	 * @param cause
	 *            of {@link ZWaveDeviceClassSpiException}.
	 * @param format
	 *            format of message of {@link ZWaveDeviceClassSpiException}.
	 * @param params
	 *            format parameters of {@link ZWaveDeviceClassSpiException}.
	 * @return a new {@link ZWaveDeviceClassSpiException} object.
	 */
	protected ZWaveDeviceClassSpiException createZWaveDeviceSpiException(	int code,
																			Throwable cause,
																			String format,
																			Object... params) {
		return new ZWaveDeviceClassSpiException(	this,
																zwNetAccess,
																code,
																cause,
																format,
																params);

	}

	/**
	 * Factory method for creating a {@link UnsupportedOperationException}. The
	 * returned object will reference this spi.
	 * 
	 * @param message
	 *            message of the {@link UnsupportedOperationException}.
	 * @return a new {@link UnsupportedOperationException} object.
	 */
	protected UnsupportedOperationException createUnsupportedOperationException(String message) {
		// Here the prefix is this object's toString rather than its class as in the other
		// factories, so the messages are formatted differently.
		return new UnsupportedOperationException(String.format(	"[%s::%s] - %s",
																				this,
																				zwNetAccess,
																				message));

	}

	/**
	 * Factory method for creating a {@link IllegalArgumentException}. The
	 * returned object will reference this spi.
	 * 
	 * @param message
	 *            message of the {@link IllegalArgumentException}.
	 * @return a new {@link IllegalArgumentException} object.
	 */
	protected IllegalArgumentException createIllegalArgumentException(String message) {
		return new IllegalArgumentException(String.format(	"[%s::%s] - %s",
																			this,
																			zwNetAccess,
																			message));

	}

	/**
	 * Factory method for creating a {@link ZWaveInsufficientInformationException}.
	 * The returned object will reference this spi.
	 * 
	 * @param cause
	 *            of {@link ZWaveInsufficientInformationException}.
	 * @param format
	 *            format of message of {@link ZWaveInsufficientInformationException}.
	 * @param params
	 *            format parameters of {@link ZWaveInsufficientInformationException}.
	 * @return a new {@link ZWaveInsufficientInformationException} object.
	 */
	protected ZWaveInsufficientInformationException createZWaveInsufficientInformationException(	Throwable cause,
																									String format,
																									Object... params) {
		return new ZWaveInsufficientInformationException(	this,
																					zwNetAccess,
																					cause,
																					format,
																					params);

	}

	/**
	 * Factory method for creating a {@link ZWaveUnsupportedDeviceException}. The
	 * returned object will reference this spi.
	 * 
	 * @param cause
	 *            of {@link ZWaveUnsupportedDeviceException}.
	 * @param format
	 *            format of message of {@link ZWaveUnsupportedDeviceException}.
	 * @param params
	 *            format parameters of {@link ZWaveUnsupportedDeviceException}.
	 * @return a new {@link ZWaveUnsupportedDeviceException} object.
	 */
	protected ZWaveUnsupportedDeviceException createZWaveUnsupportedDeviceException(	Throwable cause,
																						String format,
																						Object... params) {
		return new ZWaveUnsupportedDeviceException(	this,
																	zwNetAccess,
																	cause,
																	format,
																	params);

	}

	protected void getAfterSet() {
		// -1 and version 1 are passed as the defaults for the no-argument call.
		getAfterSet(-1, 1);
	}

	protected void getAfterSet(int cmd, int version) {

		long delay = 0;

		// The order sets precedence: secure beats FLiRS, which beats sleeping, which beats mains.
		// A secure FLiRS device therefore waits 1500 ms by default, not 1000.
		if (zwNetAccess.isSecure())
			delay = getAfterSetDelay_secure;
		else if (zwNetAccess.getDevice().isFliRS())
			delay = getAfterSetDelay_FLiRS;
		else if (zwNetAccess.getDevice().isSleepingDevice())
			delay = getAfterSetDelay_sleeping;
		else
			delay = getAfterSetDelay_mains;

		getAfterSet(delay, cmd, version);
	}

	protected void getAfterSet(long delay, int cmd, int version) {

		// This blocks the calling thread for the whole delay. An interrupt ends the wait early, is
		// swallowed, and the thread's interrupt flag stays cleared.
		if (delay > 0)
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}

		try {
			// Every failure of the get is discarded, so the caller of a set is never told whether
			// verification worked.
			doGetAfterSet(cmd, version);
		} catch (Exception e) {
		}
	}

	/**
	 * Perform a Get request after a Set request. It is used in order to ensure
	 * that the device is in expected state after Set
	 * 
	 * @throws Exception
	 */
	protected abstract void doGetAfterSet(int cmd, int version) throws Exception;

	/**
	 * @return int array containing channel 0 and, if it is not 0, the channel
	 *         of the network access
	 */
	protected int[] getMessageListenerChannels() {
		// Example: channel 0 gives {0}, and channel 3 gives {0, 3}. This avoids listing channel 0
		// twice.
		return zwNetAccess.getChannel() == 0
				? new int[]{0}
				: new int[]{0, zwNetAccess.getChannel()};
	}

	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException,
																		ZWaveUnsupportedDeviceException {
		// The order matters: the two ids below are read through the access just stored. They are
		// snapshots and do not change if the device later changes.
		zwNetAccess = zWaveNetworkAccess;
		nodeId = zwNetAccess.getDevice().getNodeID();
		homeId = zwNetAccess.getController().getHouseId();
	}

	@Override
	public void dispose() {
		// After dispose, any helper that uses zwNetAccess throws NullPointerException. nodeId and
		// homeId keep their old values.
		zwNetAccess = null;
	}

	/**
	 * @return the unique id of this object; <code>null</code> by default.
	 */

	public String getUID() {
		return null;
	}

	/**
	 * @return defined name; <code>null</code> by default.
	 */

	public String getName() {
		return null;
	}

	/**
	 * Sets defined name.
	 * 
	 * @param name
	 */
	public void setName(String name) {
		// do nothing
	}

	/**
	 * @return a Set of String values that are used to tag the device;
	 *         <code>null</code> by default.
	 */

	public Set<String> getTags() {
		return null;
	}

	/**
	 * Sets a Set of String values to be used to tag the device.
	 * 
	 * @param tags
	 */
	public void setTags(Set<String> tags) {
		// do nothing
	}

	/**
	 * @return list of object classes
	 */

	public List<String> getObjectClass() {
		return null;
	}

	/**
	 * @return attributes of the device; <code>null</code> by default.
	 */

	public Map<String, ?> getAttributes() {
		return null;
	}

	/**
	 * @return {@link ItemMetadata} of the device; <code>null</code> by default.
	 */

	public ItemMetadata getItemMetadata() {
		return null;
	}

	@Override
	public String getUIDPostfix() {
		return null;
	}

}
