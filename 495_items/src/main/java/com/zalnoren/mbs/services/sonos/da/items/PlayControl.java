/*
 * Declares the playback item for a Sonos device: readable properties for queue, state, mode,
 * volume, position, mute and current track, setters for mode, volume and mute, and operations that
 * drive playback. Property constants carry access strings and, for volume, a numeric range, while
 * the operation constants name the matching methods. The nested State enum reports playback status
 * with display text, and Mode lists the play modes setMode accepts.
 */
package com.zalnoren.mbs.services.sonos.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.List;

@Item
@Name("PlayControl")
@Description("Play Control")
@Version("1.0.0")
public interface PlayControl extends FunctionalItem {
	
	@Property
	@Description("Current queue.")
	public final static String PROPERTY_QUEUE = "queue";
	
	@Property
	@Description("Device Sate.")
	public final static String PROPERTY_STATE = "state";
	
	/**
	 * Mode, volume and mute share the access string "RWE" and each has a setter below; properties
	 * with no access value have only a getter.
	 */
	@Property(access = "RWE")
	@Description("Device Mode.")
	public final static String PROPERTY_MODE = "mode";
	
	/**
	 * Volume is limited to whole numbers from 0 to 100; setVolume repeats the same range on its
	 * parameter.
	 */
	@Property(access = "RWE")
	@Description("Device Volume.")
	@Numeric(min = "0", step = "1", max = "100")
	public final static String PROPERTY_VOLUME = "volume";
	
	/**
	 * Position uses "RE" and has no setter; its getter may throw IOException, unlike the other
	 * getters.
	 */
	@Property(access = "RE")
	@Description("Track position.")
	public final static String PROPERTY_POSITION = "position";
	
	@Property(access = "RWE")
	@Description("Mute state.")
	public final static String PROPERTY_MUTE = "mute";

	@Property
	@Description("Track meta info.")
	public final static String PROPERTY_CURRENT_TRACK = "currentTrack";
	
	public final static String OPERATION_PLAY = "play";
	
	public final static String OPERATION_STOP = "stop";	
	
	public final static String OPERATION_PAUSE = "pause";
	
	public final static String OPERATION_NEXT = "next";
	
	public final static String OPERATION_PREVIOUS = "previous";
	
	public final static String OPERATION_PLAY_RINGTONE = "playRingtone";
	
	public final static String OPERATION_CLEAR_QUEUE = "clearQueue";
	
	
	List<TrackMetaInfo> getQueue();
	
	TrackMetaInfo getCurrentTrack();
	
	PlayControl.State getState();
	
	PlayControl.Mode getMode();
	
	void setMode(@Description("Mode to be set.") PlayControl.Mode mode) throws IOException;
	
	int getVolume();
	
	void setVolume(@Description("Volume to be set.") @Numeric(min = "0", max = "100", step = "1") int volume) throws IOException;
	
	@Description("Time played from the selected track.")
	String getPosition() throws IOException;
	
	/**
	 * Names the property "mute", the PROPERTY_MUTE value, since the method itself is named isMute
	 * rather than getMute.
	 */
	@Getter("mute")
	boolean isMute();
	
	void setMute(@Description("Mute value to be set.") boolean mute) throws IOException;
	
	@Description("Start Playing.")
	@Operation
	void play() throws IOException;	
	
	@Operation
	@Description("Pause playing.")
	void pause() throws IOException;
	
	
	@Operation
	@Description("Stop playing.")
	void stop() throws IOException;
	
	@Description("Play next song.")
	@Operation
	void next() throws IOException;
	
	@Description("Play previous song.")
	@Operation
	void previous() throws IOException;
	
	@Operation
	@Description("Play a ringtone.")
	void playRingtone(@Description("URL To the track to be played. e.g. '//deviceId/Music/myRingtone.mp3'") String url) throws IOException;
	
	@Operation
	@Description("Clear the selected items.")
	void clearQueue() throws IOException;
	
	
	/**
	 * toString returns the text passed to each constant, so printing a State gives e.g. "Playing",
	 * while name() and valueOf still use the constant names such as PLAYING.
	 */
	enum State {
		PLAYING("Playing"),
		PAUSED("Paused"),
		STOPPED("Stopped"),
		TRANSITIONING("Transitioning"),
		UNKNOWN("Uknown");
		
		private String string;
		
		State(String string) {
			this.string = string;
		}
		
		public String toString() {
			return string;
		}
	}
	
	/**
	 * No custom text here, so toString gives the constant name, e.g. REPEAT_ALL.
	 */
	enum Mode {
		NORMAL, REPEAT_ONE, REPEAT_ALL
		, SHUFFLE, SHUFFLE_NOREPEAT
	}
}
