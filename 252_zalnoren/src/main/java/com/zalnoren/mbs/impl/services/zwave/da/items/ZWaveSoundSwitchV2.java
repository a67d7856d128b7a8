/*
 * Exposes a device's sound-switch command class as a SoundSwitchV2 item: it reads and writes the
 * configuration and tone-play values, reads tone info and the tone count, and publishes
 * "configuration" and "tonePlay" property changes. init gets the command-class object and
 * registers this instance as listener for four report commands. messagesReceived turns two of
 * those reports into property changes. doInitialRead or doFakeInitialRead stores one value or
 * exception per property, and the next getter call returns that stored result once before later
 * calls query the device. Each setter sends its command and then calls getAfterSet, and
 * doGetAfterSet re-reads the changed property and publishes it.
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
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.da.items.SoundSwitchV2;
import com.zalnoren.mbs.services.zwave.da.items.data.SoundSwitchToneInfo;
import com.zalnoren.mbs.services.zwave.da.items.data.SoundSwitchToneVolume;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Set;

@ZWaveCommandClassId(CCSoundSwitch.COMMAND_CLASS_SOUND_SWITCH)
@ZWaveRequiredCommandClasses(CCSoundSwitch.COMMAND_CLASS_SOUND_SWITCH)
@ZWaveCommandClassVersion({2,(int)0x80000000L})
@ZWaveImplementedCommandClassVersion(2)
@LogSource
public class ZWaveSoundSwitchV2 extends ZWaveMetaDeviceClass implements SoundSwitchV2, MessageListener {
	private final static ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveSoundSwitchV2.class);

	// One lock shared by both first-read caches; the getters test their flag again inside it so
	// that a single caller consumes each stored result.
	private final Object sync = new Object();
    // Holds the IOException from the initial configuration read, or the fake one from
    // doFakeInitialRead, until getConfiguration rethrows it and resets it to null.
    private IOException firstGetConfigurationException = null;
	private SoundSwitchToneVolume firstConfigurationValue = null;
	// True while a stored configuration result waits to be returned; the initial-read methods set
	// it only after the value or exception field has been written.
	private boolean isFirstGetConfiguration = false;
	
    // Same one-shot cache as the configuration fields above, for the value read through
    // getTonePlayV2.
    private IOException firstGetTonePlayException = null;
	private SoundSwitchToneVolume firstTonePlayValue = null;
	private boolean isFirstGetTonePlay = false;
    
	// -1 until the number of tones has been retrieved
	private int tonesNumber = -1; 

    // Command-class object taken from the base class in init; all device reads and writes in this
    // class go through it.
    private CCSoundSwitch ccSoundSwitch;

    @Override
    public void init(ZWaveNetworkAccess zWaveNetworkAccess)
        throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
        super.init(zWaveNetworkAccess);
    	if(logger.enabled) logger.trace_debug_new("ZWaveSoundSwitchV2.java", 71, 9, "Initializing - ZWaveSoundSwitchV2", new Object[0]); //$NON-NLS-1$
        this.ccSoundSwitch = (CCSoundSwitch) getCommandClass(CCSoundSwitch.COMMAND_CLASS_SOUND_SWITCH);
        // tone info, configuration, tone play and tones number reports
        int[] cmdList = new int[] {
    		4,
			7,
			10,
			2
    	};
        // Listens on this item's channels for command class 121 with the four command ids above;
        // messagesReceived publishes only ids 7 and 10 and logs the rest.
        this.msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), 121, cmdList);
        this.zwNetAccess.setListener(this, msgListenerConfig);
        // The listener is registered before the tone count is read; a failed read is only logged
        // and leaves tonesNumber at -1, so getTonesNumber retries later.
        try {
			initializeTonesNumber();
		} catch (final IOException ioe) {
			if(logger.enabled) logger.trace_debug_new("ZWaveSoundSwitchV2.java", 87, 9, ioe, "Could not initialize supported tones number!", new Object[0]); //$NON-NLS-1$
		}
    }

    @Override
	public int getTonesNumber() throws IOException {
    	// While the count is still -1 the read is repeated on each call and any IOException
    	// reaches the caller; any other stored value is returned without contacting the device.
    	if(tonesNumber == -1) {
    		initializeTonesNumber();
    	}
		return tonesNumber;
	}

	@Override
	public SoundSwitchToneVolume getConfiguration() throws IOException {
		// The first call after an initial read returns the stored value or rethrows the stored
		// exception, and the finally block clears all three fields on both paths so the next call
		// reads the device. The flag is tested again under the lock because another thread may
		// have consumed the cache between the two checks.
		if (isFirstGetConfiguration) {
            synchronized (sync) {
                if (isFirstGetConfiguration) {
                    try {
                        if (firstGetConfigurationException != null) {
                            throw firstGetConfigurationException;
                        }
                        return firstConfigurationValue;
                    } finally {
                        isFirstGetConfiguration = false;
                        firstConfigurationValue = null;
                        firstGetConfigurationException = null;
                    }
                }
            }
        }		
		// Normal path: queries the device and converts the report with the static helper in
		// ZWaveSoundSwitchV1.
		return ZWaveSoundSwitchV1.reportToToneVolume(ccSoundSwitch.getConfiguration());
	}

	@Override
	public void setConfiguration(SoundSwitchToneVolume configuration) throws IOException {
		if(configuration == null) {
			throw new IllegalArgumentException("Configuration argument must not be null."); //$NON-NLS-1$
		}
		// Passes volume before id, the reverse of the argument order used for setTonePlayV2 below.
		this.ccSoundSwitch.setConfiguration(configuration.getVolume(), configuration.getId());		
		// Command 5 selects the configuration branch of doGetAfterSet, which re-reads the
		// configuration and publishes it.
		getAfterSet(5, 0);
	}

	@Override
	public SoundSwitchToneInfo getToneInfo(int toneId) throws IOException {
		// The id is checked with SoundSwitchToneVolume.validateId before any request is sent.
		SoundSwitchToneVolume.validateId(toneId);
		return ZWaveSoundSwitchV1.reportToToneInfo(this.ccSoundSwitch.getToneInfo(toneId));
	}

	@Override
	public SoundSwitchToneVolume getTonePlay() throws IOException {
		// Same one-shot cache logic as getConfiguration, applied to the tone-play fields.
		if (isFirstGetTonePlay) {
            synchronized (sync) {
                if (isFirstGetTonePlay) {
                    try {
                        if (firstGetTonePlayException != null) {
                            throw firstGetTonePlayException;
                        }
                        return firstTonePlayValue;
                    } finally {
                        isFirstGetTonePlay = false;
                        firstTonePlayValue = null;
                        firstGetTonePlayException = null;
                    }
                }
            }
        }
		return ZWaveSoundSwitchV1.reportToToneVolume(this.ccSoundSwitch.getTonePlayV2());
	}

	@Override
	public void setTonePlay(SoundSwitchToneVolume configuration) throws IOException {
		if(configuration == null) {
			throw new IllegalArgumentException("Configuration argument must not be null."); //$NON-NLS-1$
		}
		// Passes id before volume; command 8 then selects the tone-play branch of doGetAfterSet.
		this.ccSoundSwitch.setTonePlayV2(configuration.getId(), configuration.getVolume());
		getAfterSet(8, 0);
	}

    @Override
    public Class<?> getDeviceClassInterface() {
        return SoundSwitchV2.class;
    }

    // Wake-up and node-information events need no action here, and neither does processNIF below.
    @Override
    public void processWakeUp() {
    }

    @Override
    public void processNIF() {
    }

    @Override
	public void doInitialRead() {
        // The two reads are independent, so a failed configuration read does not stop the
        // tone-play read. Each flag is set whether its read succeeded or failed, so the next
        // getter call returns either the value or the stored exception.
        try {
            this.firstConfigurationValue = ZWaveSoundSwitchV1.reportToToneVolume(this.ccSoundSwitch.getConfiguration());
        } catch (final IOException ioe) {
            this.firstGetConfigurationException = ioe;
        }
        this.isFirstGetConfiguration = true;
        try {
        	this.firstTonePlayValue = ZWaveSoundSwitchV1.reportToToneVolume(this.ccSoundSwitch.getTonePlayV2());
        } catch (final IOException ioe) {
            this.firstGetTonePlayException = ioe;
        }
        this.isFirstGetTonePlay = true;		
	}

    @Override
    public void doFakeInitialRead() {
        // Stores exceptions instead of reading, so the first getConfiguration and getTonePlay
        // calls rethrow them and later calls query the device.
        this.firstGetConfigurationException = new IOException("Fake initial read Exception for sleeping device."); //$NON-NLS-1$
        this.isFirstGetConfiguration = true;
        
        this.firstGetTonePlayException = new IOException("Fake initial read Exception for sleeping device."); //$NON-NLS-1$
        this.isFirstGetTonePlay = true;        
    }
    
    // No periodic polling; values are updated by incoming reports and by the re-read after each
    // set.
    @Override
    public void poll() throws Exception {
    }
    
    @Override
    protected void doGetAfterSet(int cmd, int retryCount) throws Exception {
        // 5: configuration set, 8: tone play set
        if (5 == cmd) {
            this.zwNetAccess.deviceClassObjectPropertyChanged("configuration", ZWaveSoundSwitchV1.reportToToneVolume(this.ccSoundSwitch.getConfiguration())); //$NON-NLS-1$
        } else if (8 == cmd) {            
            this.zwNetAccess.deviceClassObjectPropertyChanged("tonePlay", ZWaveSoundSwitchV1.reportToToneVolume(this.ccSoundSwitch.getTonePlayV2())); //$NON-NLS-1$
		} 
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener#messagesReceived
     * (java.util.Set, java.lang.Object)
     */
    @Override
    public void messagesReceived(final Set<ZWaveMessage> messages, final Object ctx) {
        for (final ZWaveMessage msg : messages) {
            if (msg.getCmdClass() == CCSoundSwitch.COMMAND_CLASS_SOUND_SWITCH) {
                final byte[] param = msg.getParameters();
                // Only two-byte payloads are accepted. The configuration report passes param[1] as
                // the first constructor argument and param[0] as the second, and "& 0xFF" maps
                // signed bytes to 0..255, so byte -1 becomes 255.
                if (msg.getCmdId() == 7 && param != null && param.length == 2) {
                    this.zwNetAccess.deviceClassObjectPropertyChanged("configuration", new SoundSwitchToneVolume(param[1] & 0xFF, param[0] & 0xFF)); //$NON-NLS-1$
                } else if (msg.getCmdId() == 10 && param != null && param.length == 2) {
                    // The tone-play report keeps the byte order: param[0] goes first and param[1]
                    // second.
                    this.zwNetAccess.deviceClassObjectPropertyChanged("tonePlay", new SoundSwitchToneVolume(param[0] & 0xFF, param[1] & 0xFF)); //$NON-NLS-1$
                } else {
                    // Covers the registered ids 4 and 2, which are not turned into property
                    // changes, and ids 7 or 10 with a payload that is not two bytes long.
                    if (logger.enabled) logger.trace_debug_new("ZWaveSoundSwitchV2.java", 260, 11, "Unexpected message with CC Sound Switch: command id: %d, received by listener: %s", //$NON-NLS-1$
                    		new Object[]{Integer.valueOf(msg.getCmdId()), this});
                }
            } else {
                if (logger.enabled) logger.trace_debug_new("ZWaveSoundSwitchV2.java", 263, 11, "Unexpected message with CC: %d, command id: %d, received by listener: %s", //$NON-NLS-1$
                		new Object[]{Integer.valueOf(msg.getCmdClass()), Integer.valueOf(msg.getCmdId()), this});
            }
        }
    }
    
    // Uses the count the command class already holds. A cached value of -1 means none is held, so
    // the device is asked, and an IOException from that request propagates.
    private void initializeTonesNumber() throws IOException {
    	tonesNumber = ccSoundSwitch.getCachedTonesNumber();
		if (tonesNumber == -1) {
			tonesNumber = ccSoundSwitch.getTonesNumber();
		}
    }
}
