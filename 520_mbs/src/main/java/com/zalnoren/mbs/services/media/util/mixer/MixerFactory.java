package com.zalnoren.mbs.services.media.util.mixer;

import java.io.IOException;

import javax.microedition.media.control.VolumeControl;

/**
 * Volume controls of the platform's sound mixer, one per mixer channel (e.g. "Master"). The level
 * is set through the ALSA mixer tool (amixer).
 */
public class MixerFactory {

	private MixerFactory() {
	}

	/** A volume control of the mixer channel. */
	public static VolumeControl getVolumeControl(final String channel) {
		return new VolumeControl() {
			// -1 until setLevel is called; the channel's present level is never read.
			private int level = -1;
			private boolean muted;

			public void setMute(boolean mute) {
				amixer(mute ? "mute" : "unmute");
				muted = mute;
			}

			public boolean isMuted() {
				return muted;
			}

			public int setLevel(int value) {
				// Clamped to 0..100: 150 becomes 100 and -5 becomes 0. It is sent as a percentage.
				value = Math.max(0, Math.min(100, value));
				amixer(value + "%");
				level = value;
				return level;
			}

			public int getLevel() {
				return level;
			}

			private void amixer(String value) {
				try {
					Process p = Runtime.getRuntime().exec(new String[] { "amixer", "-q", "sset", channel, value });
					// Waits for amixer to end, so the stored level and muted follow the command.
					p.waitFor();
				} catch (IOException e) {
					throw new IllegalStateException("No mixer: " + e.getMessage());
				} catch (InterruptedException e) {
					// The interrupt flag is restored; the value is still recorded as set.
					Thread.currentThread().interrupt();
				}
			}
		};
	}
}
