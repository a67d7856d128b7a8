package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zwave.da.items.data.SoundSwitchToneInfo;
import com.zalnoren.mbs.services.zwave.da.items.data.SoundSwitchToneVolume;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Same item name as SoundSwitch, but the play property carries tone and volume together instead of
 * a bare id.
 */
@Item
@Name("Z-Wave Sound Switch")
@Version("1.0.0")
@Description("Provides support for the Z-Wave Sound Switch Command Class, Version 2.")
@ProviderType
public interface SoundSwitchV2 extends FunctionalItem {

    /**
     * Tone id that mutes or is ignored.
     */
    static final int MUTE_OR_IGNORE_TONE_ID = 0x00;
    /**
     * Volume value meaning the last non-zero volume or that the volume is ignored.
     */
    static final int LAST_NON_ZERO_OR_IGNORE_VOLUME = 0xFF;

    /**
     * Read-only count of tones the node supports.
     */
    @Property(access = "R")
    @Description(value = "The number of supported tones.")
    String PROPERTY_TONES_NUMBER = "tonesNumber";

    /**
     * Requests the number of supported tones.
     * 
     * @return the number of supported tones
     * @throws IOException
     */
    int getTonesNumber() throws IOException;

    /**
     * Default tone and volume, readable and writable with events.
     */
    @Property(access = "RWE")
    @Description(value = "The current configuration.")
    String PROPERTY_CONFIGURATION = "configuration";

    /**
     * Requests the configuration of the default tone and volume.
     * 
     * @return the default configuration
     * @throws IOException
     */
    SoundSwitchToneVolume getConfiguration() throws IOException;

    /**
     * Sets the configuration of the default tone and volume.
     * 
     * @param configuration
     *            the new configuration
     * @throws IOException
     */
    void setConfiguration(SoundSwitchToneVolume configuration) throws IOException;

    /**
     * Requested info for a desired tone identifier.
     * 
     * @param toneId
     *            the toneId that identifies one of the tunes stored in the posessing node
     * @return the config info for the desired tone identifier
     * @throws IOException
     */
    @Operation
    @Description(value = "Gets a tone information.")
    SoundSwitchToneInfo getToneInfo(@Description(value = "The id of the requested tone.") int toneId) throws IOException;

    /**
     * Unlike version 1, this property takes a SoundSwitchToneVolume, so volume can be given per
     * play request.
     */
    @Property(access = "RWE")
    @Description(value = "The current tone being played.")
    String PROPERTY_TONE_PLAY = "tonePlay";

    /**
     * Requests the currently playing tone.
     * 
     * @see SoundSwitchToneVolume
     * @return the currently playing tone
     * @throws IOException
     */
    SoundSwitchToneVolume getTonePlay() throws IOException;

    /**
     * Sets the tone that the node should play.
     * 
     * @see SoundSwitchToneVolume
     * @param tonePlay
     *            the tone to play
     * @throws IOException
     */
    void setTonePlay(SoundSwitchToneVolume tonePlay) throws IOException;
}
