package com.zalnoren.mbs.services.zwave.da.items.data;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * <p>
 * SoundSwitchToneVolume represents the volume of a tone.
 * </p>
 * 
 *
 */
@Version("1.0.0")
public final class SoundSwitchToneVolume {
	
	/** The volume of the tone.*/
	private final int volume;
	
	/** The id of the tone.*/
	private final int id;

	/**
	 * Constructs SoundSwitchToneVolume.
	 * 
	 * @param id tone id
	 * @param volume volume of the tone
	 */
	@Constructor( { "id", "volume" })
	public SoundSwitchToneVolume(int id, int volume) {
		// Both the id and the volume must fall in 0 to 255, one unsigned byte; otherwise the
		// constructor throws before any field is set.
		validateId(id);
		validateValue(volume, false);
		this.id = id;
		this.volume = volume;
	}

	/**
	 * Returns identity of the tone.
	 * 
	 * @return id
	 */
	@Description("The id of the tone.")
	public int getId() {
		return id;
	}

	/**
	 * Returns volume of the tone.
	 * 
	 * @return volume
	 */
	@Description("The current volume.")
	public int getVolume() {
		return volume;
	}

	/* (non-Javadoc)
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		result = prime * result + volume;
		return result;
	}

	/* (non-Javadoc)
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SoundSwitchToneVolume)) {
			return false;
		}
		SoundSwitchToneVolume other = (SoundSwitchToneVolume) obj;
		if (id != other.id) {
			return false;
		}
		if (volume != other.volume) {
			return false;
		}
		return true;
	}
	
	/**
	 * Validates identities.
	 * 
	 * @param id tone id
	 * 
	 * @throws IllegalArgumentException
	 *              if the given identity is not valid tone identity
	 */
	public static void validateId(int id) {
		// This is public so callers can check a tone id on its own, with the same 0 to 255 rule
		// used for volume.
		validateValue(id, true);
	}
	
	
	/**
	 * Validates values.
	 * 
	 * @param value given
	 * @param isId given is identity or volume
	 * 
	 * @throws IllegalArgumentException
	 *              if the given identity is not valid tone value/id
	 */
	private static void validateValue(int value, boolean isId) {
		// Range is inclusive at both ends, so 0 and 255 pass and -1 or 256 throw.
		if ((value >= 0) && (value <= 0xff)){
			return;
		}
		throw new IllegalArgumentException("Invalid " 
				+ (isId ? "tone identifier: " : "volume: ")
				+ value);
	}
	
}
