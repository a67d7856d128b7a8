package com.zalnoren.mbs.services.zwave.commandclasses;

import com.zalnoren.mbs.services.zwave.MessageBackSink;
import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.util.Threads;

/**
 * A simple class which is passed to all sub implementations of command classes
 * it simply holds device specific information such as current device,
 * controller and instance of the device
 */
public class ZWaveDeviceInfo {
	/**
	 * All fields are final and set only in the constructor; the getters return the stored
	 * references.
	 */
	private final ZWaveController ctrl;
	private final ZWaveDevice dev;
	private final MessageBackSink messageSink;
	private final int instance;
	private final boolean secure;
	private final Threads threads;

	public ZWaveDeviceInfo(ZWaveController ctrl, ZWaveDevice dev,
			MessageBackSink messageSink, int instance, boolean secure, Threads threads) {
		super();
		this.ctrl = ctrl;
		this.dev = dev;
		this.messageSink = messageSink;
		this.instance = instance;
		this.secure = secure;
		this.threads = threads;
	}

	public ZWaveController getCtrl()
	{
		return ctrl;
	}

	public ZWaveDevice getDev()
	{
		return dev;
	}

	public MessageBackSink getMessageSink()
	{
		return messageSink;
	}

	public int getInstance()
	{
		return instance;
	}

	/**
	 * Returns the secure flag given to the constructor.
	 */
	public boolean isaIsSecure()
	{
		return secure;
	}

	public Threads getThreads()
	{
		return threads;
	}
}
