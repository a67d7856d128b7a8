package com.zalnoren.mbs.services.zwave.da.items.data;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Information about one tone of a sound switch: its id, its duration in seconds and its name.
 */
@Version("1.0.0")
public final class SoundSwitchToneInfo {

	/** The id of the tone. */
	private final int id;

	/** The duration of the tone in seconds. */
	private final int duration;

	/** The name of the tone. */
	private final String name;

	/**
	 * No equals or hashCode here: two infos with the same fields are equal only when they are the
	 * same object.
	 */
	@Constructor({"id", "duration", "name"})
	public SoundSwitchToneInfo(int id, int duration, String name) {
		this.id = id;
		this.duration = duration;
		// Stored as given and may be null; toString then prints null.
		this.name = name;
	}

	@Description("The id of the tone.")
	public int getId() {
		return id;
	}

	@Description("The duration of the tone in seconds.")
	public int getDuration() {
		return duration;
	}

	@Description("The name of the tone.")
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "SoundSwitchToneInfo{id=" + id + ", duration=" + duration + ", name=" + name + '}';
	}
}
