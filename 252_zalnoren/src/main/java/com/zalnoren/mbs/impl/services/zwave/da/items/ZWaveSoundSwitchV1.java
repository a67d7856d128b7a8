/*
 * Drives a Sound Switch device: it reads and writes the tone configuration (tone id plus volume),
 * starts tones, reads tone info and reports the number of tones. doInitialRead stores the result
 * or exception of the first configuration and tone-play reads. The next getConfiguration or
 * getTonePlay call hands that stored outcome back once under the sync lock, then clears it, and
 * later calls query the device. doFakeInitialRead stores exceptions in the same way for sleeping
 * devices. Each setter sends its command and then calls getAfterSet with a code, and doGetAfterSet
 * uses that code to re-read and publish the property. Reports the device sends unasked arrive
 * through messagesReceived and are published as property changes too.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCSoundSwitch;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListenerConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.da.items.SoundSwitch;
import com.zalnoren.mbs.services.zwave.da.items.data.SoundSwitchToneInfo;
import com.zalnoren.mbs.services.zwave.da.items.data.SoundSwitchToneVolume;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Set;

@ZWaveCommandClassId(CCSoundSwitch.COMMAND_CLASS_SOUND_SWITCH)
@ZWaveRequiredCommandClasses(CCSoundSwitch.COMMAND_CLASS_SOUND_SWITCH)
@ZWaveCommandClassVersion(1)
@LogSource
public class ZWaveSoundSwitchV1 extends ZWaveMetaDeviceClass implements SoundSwitch, MessageListener {
	
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveSoundSwitchV1.class);
	
	/**
	 * Guards the one-time hand-off of initial-read results in getConfiguration and getTonePlay.
	 */
	private final Object sync = new Object();
	
	private IOException firstGetConfigurationException = null; // initial read exception.
	private SoundSwitchToneVolume firstConfigurationValue = null; // initial read result.
	private boolean isFirstGetConfiguration = false; // flag set to true if first init read is performed, is used to decide whether to do get for configuration.
	
	/**
	 * These work like the three configuration fields above, but for tone play; -1 means no value
	 * was read.
	 */
	private IOException firstGetTonePlayException = null;
	private int firstTonePlayValue = -1;
	private boolean isFirstGetTonePlay = false;
	
	/**
	 * Stays -1 until the count is known; getTonesNumber retries while it is still -1.
	 */
	private int tonesNumber = -1;
	
	private CCSoundSwitch ccSoundSwitch;
	
	@Override
	public void init(ZWaveNetworkAccess zwNetAccess) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
		super.init(zwNetAccess);
		
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveSoundSwitchV1.java", 69, 9, "Initializing - ZWaveSoundSwitchV1", new Object[0]);
		}
		
		ccSoundSwitch = (CCSoundSwitch) getCommandClass(CCSoundSwitch.COMMAND_CLASS_SOUND_SWITCH);
		
		// Registers this object for messages on the device's channels, so that reports the device
		// sends unasked reach messagesReceived.
		msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), 121, new int[] {
				4,
				7,
				10,
				2
			});
		
		this.zwNetAccess.setListener(this, msgListenerConfig);
		
		// get the tone number
		try {
			initializeTonesNumber();
		} catch (IOException ioe) {
			// The failure is only logged, so init still completes; getTonesNumber retries the
			// query later.
			if (logger.enabled) {
				logger.trace_debug_new("ZWaveSoundSwitchV1.java", 85, 9, ioe, "Could not initialize supported tones number!", new Object[0]);
			}
		}
	}
	
	public int getTonesNumber() throws IOException {
		if (tonesNumber == -1) {
			initializeTonesNumber();
		}
		return tonesNumber;
	}
	
	public SoundSwitchToneVolume getConfiguration() throws IOException {
		// The outer check avoids taking the lock once the stored result has been used; the inner
		// check makes sure that only one caller receives it.
		if (isFirstGetConfiguration) {
			synchronized (sync) {
				if (isFirstGetConfiguration) {
					try {
						if (null != firstGetConfigurationException) {
							throw firstGetConfigurationException;
						} else {
							return firstConfigurationValue;
						}
					} finally {
						// Runs whether the stored value is returned or the stored exception
						// rethrown, so either one is delivered only once.
						isFirstGetConfiguration = false;
						firstConfigurationValue = null;
						firstGetConfigurationException = null;
					}
				}
			}
		}
		
		return reportToToneVolume(ccSoundSwitch.getConfiguration());
	}
	
	public void setConfiguration(SoundSwitchToneVolume configuration) throws IOException {
		if (configuration == null) {
			throw new IllegalArgumentException("Configuration argument must not be null.");
		}
		
		ccSoundSwitch.setConfiguration(configuration.getVolume(), configuration.getId());
		// Code 5 makes doGetAfterSet re-read the configuration and publish it as "configuration".
		getAfterSet(5, 0);
	}
	
	public SoundSwitchToneInfo getToneInfo(int toneID) throws IOException {
		// The id is checked by SoundSwitchToneVolume.validateId before any request is sent.
		SoundSwitchToneVolume.validateId(toneID);
		return reportToToneInfo(ccSoundSwitch.getToneInfo(toneID));
	}
	
	public int getTonePlay() throws IOException {
		if (isFirstGetTonePlay) {
			synchronized (sync) {
				if (isFirstGetTonePlay) {
					try {
						if (null != firstGetTonePlayException) {
							throw firstGetTonePlayException;
						} else {
							return firstTonePlayValue;
						}
					} finally {
						isFirstGetTonePlay = false;
						firstTonePlayValue = -1;
						firstGetTonePlayException = null;
					}
				}
			}
		}
		
		return ccSoundSwitch.getTonePlay();
	}
	
	public void setTonePlay(int id) throws IOException {
		SoundSwitchToneVolume.validateId(id);
		
		ccSoundSwitch.setTonePlay(id);
		// Code 8 makes doGetAfterSet re-read tone play and publish it as "tonePlay".
		getAfterSet(8, 0); 
	}


	public Class<?> getDeviceClassInterface() {
		return SoundSwitch.class;
	}
	
	public void processWakeUp() {
	}

	public void processNIF() {
	}

	public void doInitialRead() {
		// Each read is attempted on its own, so a failed configuration read still lets the
		// tone-play read run; a failure is stored as an exception, and for tone play the value
		// stays -1.
		try {
			firstConfigurationValue = reportToToneVolume(ccSoundSwitch.getConfiguration());
		} catch (IOException e) {
			firstGetConfigurationException = e;
		}
		// The flag is set even after a failure, so the next getter rethrows the stored exception.
		isFirstGetConfiguration = true;
		
		try {
			firstTonePlayValue = ccSoundSwitch.getTonePlay();
		} catch (IOException e) {
			firstGetTonePlayException = e;
		}
		
		isFirstGetTonePlay = true;
	}

	public void doFakeInitialRead() {
		// Stored exceptions make the first getter call after this fail once; later calls query the
		// device.
		firstGetConfigurationException = new IOException("Fake initial read Exception for sleeping device.");
		isFirstGetConfiguration = true;
		
		
		firstGetTonePlayException = new IOException("Fake initial read Exception for sleeping device.");
		isFirstGetTonePlay = true;
	}

	public void poll() throws Exception {
	}

	protected void doGetAfterSet(int cmd, int params) throws Exception {
		if (5 == cmd) {
			zwNetAccess.deviceClassObjectPropertyChanged("configuration", reportToToneVolume(ccSoundSwitch.getConfiguration()));
		} else if (8 == cmd) {
			zwNetAccess.deviceClassObjectPropertyChanged("tonePlay", ccSoundSwitch.getTonePlay());
		}
	}
	
	public void messagesReceived(Set<ZWaveMessage> msgSet, Object threadKey) {
		for (ZWaveMessage msg : msgSet) {
			if (msg.getCmdClass() == CCSoundSwitch.COMMAND_CLASS_SOUND_SWITCH) {
				byte[] param = msg.getParameters();
				// Command 7 needs exactly two bytes: param[0] becomes the volume and param[1] the
				// tone id, both read unsigned; e.g. bytes 0x32, 0x03 give tone 3 at volume 50.
				if (msg.getCmdId() == 7 && param != null && param.length == 2) {
					zwNetAccess.deviceClassObjectPropertyChanged("configuration", new SoundSwitchToneVolume(param[1] & 0xFF, param[0] & 0xFF));
				} else if (msg.getCmdId() == 10 && param != null && param.length == 1) {
					zwNetAccess.deviceClassObjectPropertyChanged("tonePlay", param[0] & 0xFF);
				} else {
					// Other Sound Switch commands, or payloads of the wrong length, are only
					// logged.
					if (logger.enabled) {
						logger.trace_debug_new("ZWaveSoundSwitchV1.java", 254, 11, "Unexpected message with CC Sound Switch: command id: %d, received by listener: %s", new Object[]{msg.getCmdId(), this});
					}
				}
			} else {
				if (logger.enabled) {
					logger.trace_debug_new("ZWaveSoundSwitchV1.java", 257, 11, "Unexpected message with CC: %d, command id: %d, received by listener: %s", new Object[]{ msg.getCmdClass(), msg.getCmdId(), this});
				}
			}
		}
	}
	
	private void initializeTonesNumber() throws IOException {
		// A cached count of -1 means none is cached, so the device is queried; an IOException
		// there leaves tonesNumber at -1.
		tonesNumber = ccSoundSwitch.getCachedTonesNumber();
		if (tonesNumber == -1) {
			tonesNumber = ccSoundSwitch.getTonesNumber();
		}
	}
	
	static SoundSwitchToneVolume reportToToneVolume(CCSoundSwitch.ToneVolumeReport report) {
		return new SoundSwitchToneVolume(report.toneId, report.volume);
	}
	
	static SoundSwitchToneInfo reportToToneInfo(CCSoundSwitch.ToneInfoReport report) {
		return new SoundSwitchToneInfo(report.toneId, report.duration, report.name);
	}

}
