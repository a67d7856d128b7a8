package com.welvera.domovea.devices.functional;

import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Attributes;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Audio interface.
 */
@Item
@Name("Audio")
@Version("1.2.0")
@Description("Device used to control audio device.")
public interface Audio extends Switchable {

    // Properties

	
    /**
     * The <code>isOnOffSupported</code> property. Read-only property that gets the boolean value stating if switchOn and switchOff methods
     * are supported.
     */
    @Property
    @Description("This value states if this audio device accepts switchOn/switchOff methods.")
    @Attribute(name = "device-check-read-only", value = "true")
    public static final String PROPERTY_IS_ONOFF_SUPPORTED = "isOnOffSupported";
    
    /**
     * Returns the boolean value stating if switchOn and switchOff methods are supported.
     * 
     * @return True if switchOn and switchOff methods are supported, false otherwise.
     */
    @Getter(value = PROPERTY_IS_ONOFF_SUPPORTED)
    public boolean getIsOnOffSupported();

    
    
    /**
     * The <code>isFavoriteSupported</code> property. Read-only property that gets the boolean value stating if playFavorite method is
     * supported.
     */
    @Property
    @Description("This value states if this audio device accepts playFavorite method.")
    @Attribute(name = "device-check-read-only", value = "true")
    public static final String PROPERTY_IS_FAVORITE_SUPPORTED = "isFavoriteSupported";

    /**
     * Returns the boolean value stating if playFavorite method is supported.
     * 
     * @return True if playFavorite method is supported, false otherwise.
     */
    @Getter(value = PROPERTY_IS_FAVORITE_SUPPORTED)
    public boolean getIsFavoriteSupported();
    

    
    
    /**
     * The <code>volume</code> property. Gets the audio device volume.
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Numeric(min = "0", max = "100")
    @Description("This value represents the volume of the audio device (in percentage value [0-100]).")
    public static final String PROPERTY_VOLUME = "volume";
    
    /**
     * Gets the audio device volume.
     * 
     * @return the audio device volume.
     */
    @Getter(PROPERTY_VOLUME)
    public Integer getVolume();

    /**
     * Sets the volume for the audio device.
     * 
     * @param volume
     *            The audio device volume.
     */
    @Operation
    @Attribute(name = "device-domain", value = "true")
    @Description("Sets the volume for the audio device.")
    public void setVolume(
            @Numeric(min = "0", max = "100") 
            @Description("The volume to set [0-100].")
            int volume);
    

    
    
    /**
     * The <code>isMute</code> property. Gets the property that shows whether the audio device is muted or not.
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description("True value represents the audio device is muted, otherwise the audio device is not muted.")
    public static final String PROPERTY_IS_MUTE = "isMute";
    
    /**
     * Gets whether the audio device is muted or not.
     * 
     * @return True value represents the audio device is muted, otherwise the audio device is not muted.
     */
    @Getter(PROPERTY_IS_MUTE)
    public Boolean getIsMute();

    /**
     * Sets or unsets mute mode.
     * 
     * @param mute
     *            True to set mute mode, false to unset mute mode.
     */
    @Operation
    @Attribute(name = "device-domain", value = "true")
    @Description("Sets or unsets mute mode")
    public void setMute(
            @Description("true to set mute mode, false to unset mute mode.")
            boolean mute);

	
    
    
    /**
     * Jumps to next audio source.
     */
    @Operation
    @Attribute(name = "device-domain", value = "true")
    @Description("Jumps to next audio source.")
    public void nextSource();
    
    /**
     * Jumps to previous audio source.
     */
    @Operation
    @Attribute(name = "device-domain", value = "true")
    @Description("Jumps to previous audio source.")
    public void previousSource();
	
    
    
    
    /**
     * The <code>isPlaying</code> property. Gets the property that shows if the audio device is currently playing
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description("True means music is playing, false if not playing")
    public static final String PROPERTY_IS_PLAYING = "isPlaying";

    /**
     * Gets whether music is currently playing or not.
     * 
     * @return True value means the audio device is currently playing
     */
    @Getter(PROPERTY_IS_PLAYING)
    public Boolean getIsPlaying();

    /**
     * Starts playing
     */
    @Operation
    @Attribute(name = "device-domain", value = "true")
    @Description("Starts playing")
    public void play();

    
    /**
     * Pauses play
     */
    @Operation
    @Attribute(name = "device-domain", value = "true")
    @Description("Pauses play")
    public void pause();
	
    
    
    
    /**
     * The <code>isShuffleActive</code> property. Gets the property that shows whether shuffle is active or not
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description("True means shuffle is active, false when inactive")  
    public static final String PROPERTY_IS_SHUFFLE_ACTIVE = "isShuffleActive";
    
    /**
     * Gets whether shuffle is active or not.
     * 
     * @return True value means shuffle is active, false when inactive
     */
    @Getter(PROPERTY_IS_SHUFFLE_ACTIVE)
    public Boolean getIsShuffleActive();

    /**
     * Sets shuffle mode active or inactive.
     * 
     * @param active
     *            true to activate shuffle mode, false to disable shuffle.
     */
    @Operation
    @Attribute(name = "device-domain", value = "true")
    @Description("Sets shuffle mode active or inactive")
    public void setShuffleActive(
            @Description("true to activate shuffle mode, false to disable shuffle.")
            boolean active);
    
	
    
    
	
    /**
     * The <code>isRepeatActive</code> property. Gets the property that shows whether repeat is active or not
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description("True means repeat is active, false when inactive")  
    public static final String PROPERTY_IS_REPEAT_ACTIVE = "isRepeatActive";
    
    /**
     * Gets whether repeat is active or not.
     * 
     * @return True value means repeat is active, false when inactive
     */
    @Getter(PROPERTY_IS_REPEAT_ACTIVE)
    public Boolean getIsRepeatActive();

    /**
     * Sets repeat mode active or inactive.
     * 
     * @param active
     *            true to activate repeat mode, false to disable repeat.
     */
    @Operation
    @Attribute(name = "device-domain", value = "true")
    @Description("Sets repeat mode active or inactive")
    public void setRepeatActive(
            @Description("true to activate repeat mode, false to disable repeat.")
            boolean active);
    
    
    
	
    /**
     * Jumps to next audio track.
     */
    @Operation
    @Attribute(name = "device-domain", value = "true")
    @Description("Jumps to next audio track.")
    public void nextTrack();
    
    /**
     * Jumps to previous audio track.
     */
    @Operation
    @Attribute(name = "device-domain", value = "true")
    @Description("Jumps to previous audio track.")
    public void previousTrack();
    
    
    
	/**
     * Plays the favorite passed as parameter.
     * 
     * @param index
     * 			  The index of the favorite to play.
     */
    @Operation
    @Attributes( {
        // The "param-type-0" attribute refers to the first parameter, index, and tags it as an
        // array index, which fits its 0-based range of 0 to 5, so six favorites can be addressed
        // (the third favorite is index 2). If parameters are added before index, this attribute's
        // position suffix must follow it. Both attributes are wrapped in @Attributes because this
        // method carries more than one. Callers can check getIsFavoriteSupported to see whether
        // this device accepts this operation.
        @Attribute(name = "device-domain", value = "true"),
        @Attribute(name = "param-type-0", value = "array-index")
    })
    @Description("Plays the favorite passed as parameter.")
    public void playFavorite(
            @Numeric(min = "0", max = "5", step = "1") @Description("Favorite index to play (0-based) [0-5].") 
            int index);

	
    
    
    
    /**
     * The <code>songTitle</code> property. 
     * Gets the current song title 
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description("The currently playing title")
    public static final String PROPERTY_SONG_TITLE= "songTitle";
    
    /**
     * Gets the current song title.
     * 
     * @return the current song title.
     */
    @Getter(PROPERTY_SONG_TITLE)
    public String getSongTitle();
    
    
    
    
    /**
     * The <code>artistName</code> property. 
     * Gets the current artist name 
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description("The current artist")
    public static final String PROPERTY_ARTIST_NAME= "artistName";
    
    /**
     * Gets the current artist name
     * 
     * @return the current artist name
     */
    @Getter(PROPERTY_ARTIST_NAME)
    public String getArtistName();
    
    
    
    
    /**
     * The <code>playlistTitle</code> property. 
     * Gets the current playlist title
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description("The current playlist title")
    public static final String PROPERTY_PLAYLIST_TITLE = "playlistTitle";
    
    /**
     * Gets the current playlist title
     * 
     * @return the current playlist title
     */
    @Getter(PROPERTY_PLAYLIST_TITLE)
    public String getPlaylistTitle();

    
    
    /**
     * Changes the volume by the given amount.
     * 
     * @param delta
     *            The volume change, positive to increase, negative to decrease.
     */
    public void incrementOrDecrementVolume(int delta);
}
