package com.zalnoren.mbs.impl.services.zwave;

public interface EventsSender {

	/**
	 * <p>
	 * The factor that indicates that the current event should be pushed immediately upon calling {@link #fireEvent}.
	 * </p>
	 */
	static final int IGNORE_DELAY_FLAG = 0x800;

	/**
	 * <p>
	 * The base for all control events including parent internal ones (like initialization, etc.).
	 * </p>
	 */
	static final int CONTROL_EVENT_BASE		= 0x000;
	/**
	 * <p>
	 * A controller node has been added.
	 * </p>
	 */
	static final int DEVICE_ADDED			= 0x001;
	/**
	 * <p>
	 * A controller node has been removed.
	 * </p>
	 */
	static final int DEVICE_REMOVED			= 0x002;
	/**
	 * <p>
	 * A controller node has become alive.
	 * </p>
	 */
	static final int DEVICE_AWAKE			= 0x003;
	/**
	 * <p>
	 * A device command class information has been received.
	 * </p>
	 */
	static final int DEVICE_COMMAND_CLASS_INFO = 0x004;
	/**
	 * <p>
	 * The controller mode has been changed.
	 * </p>
	 */
	static final int CONTROLLER_MODE		= 0x005;
	/**
	 * <p>
	 * The device node information frame has been received.
	 * </p>
	 */
	static final int DEVICE_NIF_RECEIVED	= 0x006;
	/**
	 * <p>
	 * The network load has been changed.
	 * </p>
	 */
	static final int NETWORK_LOAD			= 0x007;
	/**
	 * <p>
	 * An awake device has passed the operation timeout.
	 * </p>
	 */
	static final int DEVICE_AWAKE_PASSED	= 0x008;
	/**
	 * <p>
	 * The controller information (home id, libs versions, etc.) has been changed.
	 * </p>
	 */
	static final int CONTROLLER_INFO_CHANGED = 0x009;
	/**
	 * <p>
	 * The controller initialization has ended.
	 * </p>
	 */
	static final int CONTROLLER_INIT_END	= 0x00A;
	/**
	 * <p>
	 * An device has been replaced.
	 * </p>
	 */
	static final int DEVICE_REPLACED		= 0x00B;
	/**
	 * <p>
	 * The controller list upon start has returned empty.
	 * </p>
	 */
	static final int CONTROLLER_ERROR_EMPTY_DEV_LIST = 0x00C;
	/**
	 * <p>
	 * The controller reconfiguration restoration state has started.
	 * </p>
	 * <p>
	 * The lifetime of this state is between this {@link #RFDI_START} and {@link #RFDI_END} event.
	 * </p>
	 */
	static final int RFDI_START = 0x00D;
	/**
	 * <p>
	 * The controller reconfiguration restoration state has ended.
	 * </p>
	 * <p>
	 * The lifetime of this state is between this {@link #RFDI_START} and {@link #RFDI_END} event.
	 * </p>
	 */
	static final int RFDI_END = 0x00E;

	/**
	 * <p>
	 * The base for all network (or mesh) events including parent internal ones (like incoming command classes).
	 * </p>
	 */
	static final int NETWORK_EVENT_BASE		= 0x010;
	/**
	 * <p>
	 * A device command class has been received.
	 * </p>
	 * 
	 * <p>
	 * Unlike {@link #DEVICE_COMMAND_CLASS_INFO}, this message indicates that a device has sent a message that contains a
	 * command class message.
	 * </p>
	 */
	static final int NETWORK_MESSAGE		= 0x011;

	/**
	 * <p>
	 * The base for all driver events.
	 * </p>
	 */
	static final int DRIVER_EVENT_BASE		= 0x020;
	/**
	 * <p>
	 * The controller driver has started connecting.
	 * </p>
	 */
	static final int DRIVER_CONNECTING		= 0x021;
	/**
	 * <p>
	 * The controller driver has a connection established.
	 * </p>
	 */
	static final int DRIVER_CONNECTED		= 0x022;
	/**
	 * <p>
	 * The controller driver has lost the connection.
	 * </p>
	 */
	static final int DRIVER_DISCONNECTED	= 0x023;

	/**
	 * <p>
	 * The base of all ADD tracking events.
	 * </p>
	 */
	static final int ADD_TRACKING_BASE		= 0x030;
	/**
	 * <p>
	 * The ADD scheduled final handling was allowed.
	 * </p>
	 */
	static final int ADD_TRACKING_ALLOWED	= 0x031;
	/**
	 * <p>
	 * The ADD scheduled final handling was not allowed.
	 * </p>
	 */
	static final int ADD_TRACKING_DISALLOWED = 0x033;
	/**
	 * <p>
	 * The ADD operation was scheduled for a device that already exists and is already known but its final result will be just consumed
	 * and no further processed.
	 * </p>
	 */
	static final int ADD_TRACKING_ADD_FOR_ALREADY_KNOWN_DEVICE_NO_FURTHER_PROCESSING = 0x034;
	/**
	 * <p>
	 * The ADD operation was successfully scheduled for a new previously unknown device.
	 * </p>
	 */
	static final int ADD_TRACKING_ADD_FOR_NEW_DEVICE = 0x035;
	/**
	 * <p>
	 * The ADD operation has read the device command class information.
	 * </p>
	 */
	static final int ADD_TRACKING_COMMAND_CLASS_INFO_READ = 0x036;
	/**
	 * <p>
	 * The ADD operation has started a secure inclusion.
	 * </p>
	 */
	static final int ADD_TRACKING_START_SECURE_INCLUSION = 0x037;
	/**
	 * <p>
	 * The ADD operation has read the secure command class information.
	 * </p>
	 */
	static final int ADD_TRACKING_SECURE_CLASS_INFO_READ = 0x038;
	/**
	 * <p>
	 * The Cache is filling the device command classes.
	 * </p>
	 */
	static final int ADD_TRACKING_FILLING_CACHE_FOR_COMMAND_CLASS = 0x039;
	/**
	 * <p>
	 * The Cache is filling the secure device command classes.
	 * </p>
	 */
	static final int ADD_TRACKING_FILLING_CACHE_FOR_SECURE_COMMAND_CLASS = 0x03A;
	/**
	 * <p>
	 * The Cache filling is done.
	 * </p>
	 */
	static final int ADD_TRACKING_FILLING_CACHE_DONE = 0x03B;
	/**
	 * <p>
	 * The Cache filling has started.
	 * </p>
	 */
	static final int ADD_TRACKING_FILLING_CACHE_START = 0x03C;
	/**
	 * <p>
	 * The Cache has successfully finished processing a previously initiated device ADD.
	 * </p>
	 */
	static final int ADD_TRACKING_DEVICE_ADD_DONE = 0x03D;
	/**
	 * <p>
	 * The ADD has suffered an error and the tracking is terminated early.
	 * </p>
	 */
	static final int	ADD_TRACKING_COMMAND_EARLY_TERMINATION_DUE_TO_ERROR = 0x03E;
	/**
	 * <p>
	 * The end of the ADD tracking events.
	 * </p>
	 */
	static final int ADD_TRACKING_END		= 0x040;

	/**
	 * <p>
	 * The base of the device configuration events.
	 * </p>
	 */
	static final int DEVICE_CONFIGURATION_EVENT_BASE	= 0x050;
	/**
	 * <p>
	 * A device configuration task is initiated.
	 * </p>
	 * <p>
	 * This is not a controller API rather device task.
	 * </p>
	 */
	static final int DEVICE_CONFIGURING					= 0x051;
	/**
	 * <p>
	 * The device configuration has finished successfully.
	 * </p>
	 */
	static final int DEVICE_CONFIGURATION_RESULT_SUCCESS= 0x052;
	/**
	 * <p>
	 * The device configuration has failed.
	 * </p>
	 */
	static final int DEVICE_CONFIGURATION_RESULT_FAIL	= 0x053;
	/**
	 * <p>
	 * The device configuration has finished with nothing to be done for this device.
	 * </p>
	 */
	static final int DEVICE_CONFIGURATION_RESULT_NONE	= 0x054;
	/**
	 * <p>
	 * The device configuration status has been reset.
	 * </p>
	 */
	static final int DEVICE_CONFIGURATION_RESET			= 0x055;
	/**
	 * <p>
	 * The base of the network maintenance events.
	 * </p>
	 * <p>
	 * The first available, not already used &gt; 0 number is 101.
	 * </p>
	 */
	static final int NETWORK_MAINTENANCE_BASE					= 0x056;
	/**
	 * <p>
	 * Network maintenance stage 1 process started.
	 * </p>
	 */
	static final int NETWORK_MAINTENANCE_STAGE1_START			= 0x057;
	/**
	 * <p>
	 * Network maintenance stage 1 device started mark.
	 * </p>
	 */
	static final int NETWORK_MAINTENANCE_STAGE1_DEVICE			= 0x058;
	/**
	 * <p>
	 * Network maintenance stage 1 device done mark.
	 * </p>
	 */
	static final int NETWORK_MAINTENANCE_STAGE1_DEVICE_DONE		= 0x059;
	/**
	 * <p>
	 * Network maintenance stage 1 device failed mark.
	 * </p>
	 */
	static final int NETWORK_MAINTENANCE_STAGE1_DEVICE_FAILED	= 0x05A;
	/**
	 * <p>
	 * Network maintenance stage 1 process ended.
	 * </p>
	 */
	static final int NETWORK_MAINTENANCE_STAGE1_END				= 0x05B;
	/**
	 * <p>
	 * Network maintenance stage 2 process started.
	 * </p>
	 */
	static final int NETWORK_MAINTENANCE_STAGE2_START			= 0x05C;
	/**
	 * <p>
	 * Network maintenance stage 2 device started mark.
	 * </p>
	 */
	static final int NETWORK_MAINTENANCE_STAGE2_DEVICE			= 0x05D;
	/**
	 * <p>
	 * Network maintenance stage 2 device done mark.
	 * </p>
	 */
	static final int NETWORK_MAINTENANCE_STAGE2_DEVICE_DONE		= 0x05E;
	/**
	 * <p>
	 * Network maintenance stage 2 device failed mark.
	 * </p>
	 */
	static final int NETWORK_MAINTENANCE_STAGE2_DEVICE_FAILED	= 0x05F;
	/**
	 * <p>
	 * Network maintenance stage 2 process ended.
	 * </p>
	 */
	static final int NETWORK_MAINTENANCE_STAGE2_END				= 0x060;
	/**
	 * <p>
	 * Network maintenance stage 3 process started.
	 * </p>
	 */
	static final int NETWORK_MAINTENANCE_STAGE3_START			= 0x061;
	/**
	 * <p>
	 * Network maintenance stage 3 device started mark.
	 * </p>
	 */
	static final int NETWORK_MAINTENANCE_STAGE3_DEVICE			= 0x062;
	/**
	 * <p>
	 * Network maintenance stage 3 device done mark.
	 * </p>
	 */
	static final int NETWORK_MAINTENANCE_STAGE3_DEVICE_DONE		= 0x063;
	/**
	 * <p>
	 * Network maintenance stage 3 device failed mark.
	 * </p>
	 */
	static final int NETWORK_MAINTENANCE_STAGE3_DEVICE_FAILED	= 0x064;
	/** [RESERVED]
	 * <p>
	 * A stub event.
	 * </p>
	 */
	static final int NETWORK_MAINTENANCE_STAGE3_END				= 0x079;

	/**
	 * <p>
	 * The base of the events related to firmware update.
	 * </p>
	 * <p>
	 * The first available, not already used &gt; 0 number is 127.
	 * </p>
	 */
	static final int DEVICE_FIRMWARE_UPDATE_BASE		= 0x07A;
	/**
	 * <p>
	 * A device firmware update is running.
	 * </p>
	 */
	static final int DEVICE_FIRMWARE_UPDATE_RUNNING		= 0x07B;
	/**
	 * <p>
	 * The device firmware update was canceled.
	 * </p>
	 */
	static final int DEVICE_FIRMWARE_UPDATE_CANCELED	= 0x07C;
	/**
	 * <p>
	 * The firmware update process failed.
	 * </p>
	 */
	static final int DEVICE_FIRMWARE_UPDATE_FAILED		= 0x07D;
	/**
	 * <p>
	 * The firmware update was successful.
	 * </p>
	 */
	static final int DEVICE_FIRMWARE_UPDATE_SUCCEEDED	= 0x07E;

	/**
	 * <p>
	 * The base of all REPLACE tracking events.
	 * </p>
	 * <p>
	 * The first available, not already used &gt; 0 number is 136.
	 * </P>
	 */
	static final int REPLACE_TRACKING_BASE		= 0x080;
	/**
	 * <p>
	 * The REPLACE scheduled final handling was allowed.
	 * </p>
	 */
	static final int REPLACE_TRACKING_ALLOWED	= 0x081;
	/**
	 * <p>
	 * The REPLACE scheduled final handling was not allowed.
	 * </p>
	 */
	static final int REPLACE_TRACKING_DISALLOWED = 0x082;
	/**
	 * <p>
	 * The REPLACE operation was scheduled for a device that already exists and is already known but its final result will be just consumed
	 * and no further processed.
	 * </p>
	 */
	static final int REPLACE_TRACKING_REPLACE_FOR_ALREADY_KNOWN_DEVICE_NO_FURTHER_PROCESSING = 0x083;
	/**
	 * <p>
	 * The REPLACE operation was successfully scheduled for a new previously unknown device.
	 * </p>
	 */
	static final int REPLACE_TRACKING_REPLACE_FOR_NEW_DEVICE = 0x084;
	/**
	 * <p>
	 * The Cache has successfully finished processing a previously initiated device REPLACE.
	 * </p>
	 */
	static final int REPLACE_TRACKING_DEVICE_REPLACE_DONE = 0x085;
	/**
	 * <p>
	 * The REPLACE has suffered an error and the tracking is terminated early.
	 * </p>
	 */
	static final int REPLACE_TRACKING_COMMAND_EARLY_TERMINATION_DUE_TO_ERROR = 0x086;

	/** [RESERVED]
	 * <p>
	 * A stub event.
	 * </p>
	 */
	static final int REPLACE_TRACKING_END		= 0x087;
	/**
	 * <p>
	 * The removal cause used when a device has been reset locally.
	 * </p>
	 */
	static final String REMOVE_DEVICE_CAUSE_DEVICE_RESET_LOCALLY = "Device Reset Locally";

	/**
	 * Takes no arguments and returns nothing. Its effect depends entirely on the implementation.
	 */
	void delay();

	/**
	 * Takes no arguments and returns nothing. It is declared next to delay(), and its effect
	 * likewise depends on the implementation.
	 */
	void go();

	/**
	 * <p>
	 * Sends an event to the sender's listeners.
	 * </p>
	 * 
	 * @param type	The event type
	 * @param source	The source the event produced from
	 * @param data	The event data
	 */
	void fireEvent(int type, ZWaveCtrl source, Object data);

	/**
	 * <p>
	 * Sends an event to the sender's listeners, applying the given delay.
	 * </p>
	 * 
	 * @param type			The event type
	 * @param source		The source the event produced from
	 * @param data			The event data
	 * @param delay			The delay in milliseconds
	 * @param strict		The strict delay mode
	 */
	void fireEvent(int type, ZWaveCtrl source, Object data, int delay, boolean strict);

	/**
	 * <p>
	 * Adds an event filter for the given event type and data hash code.
	 * </p>
	 * 
	 * @param eventType event type
	 * @param hashCode hashCode of the data object that has to be met
	 */
	void addFilter(int eventType, int hashCode);

	/**
	 * Takes the same (eventType, hashCode) pair as addFilter. Callers should pass exactly the
	 * values they registered.
	 */
	void removeFilter(int eventType, int hashCode);

	/**
	 * <p>
	 * This method is used to notify if the event processing is in initialization state.
	 * </p>
	 * 
	 * @param process	whether the event processing is in initialization state
	 */
	void setProcessingInit(boolean process);

	/**
	 * <p>
	 * This method is used to get information whether the event processing is in initialization state.
	 * </p>
	 * 
	 * @return whether the event processing is in initialization state
	 */
	boolean getProcessingInit();
}
