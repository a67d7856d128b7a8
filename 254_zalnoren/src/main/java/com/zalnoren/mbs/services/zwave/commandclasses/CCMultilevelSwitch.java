/*
 * Declares a multilevel switch command class: its class id, command ids, and a level-change
 * direction bit. Callers switch it on or off, read its level as an int, or set a level.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCMultilevelSwitch extends ZWaveCommandClass {

	public final static int COMMAND_CLASS_MULTILEVEL_SWITCH = 0x26;

	/* COMMANDS */

	public final static int SET = 0x01;

	public final static int GET = 0x02;

	public final static int REPORT = 0x03;

	public final static int START_LEVEL_CHANGE = 0x04;

	public final static int STOP_LEVEL_CHANGE = 0x05;

	/* BIT MASKS */

	public final static int START_LEVEL_CHANGE_LEVEL_UP_DOWN_BIT_MASK = 0x40;

	public void on() throws IOException;

	public void off() throws IOException;

	public int status() throws IOException;

	public void setLevel(int level) throws IOException;
}
