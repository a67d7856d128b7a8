package com.zalnoren.mbs.impl.services.da.hdmapi.hooks.add;

import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HomeDeviceImpl;

/**
 * Elements added in the {@link HookThread}'s queue. These elements describe tasks but not include the code for their processing.
 */
public class ThreadElement {
	/**
	 * Task TASK_SET_HANDLER, used for {@link HomeDeviceAddHook#setHandler(com.zalnoren.mbs.services.hdm.hooks.ConnectionHandler)}.
	 */
	public static final byte TASK_SET_HANDLER = 1;
	
	/**
	 * Task TASK_DEVICE_AVAILABLE, used for {@link HomeDeviceAddHook#deviceAvailable(HomeDevice)}.
	 */
	public static final byte TASK_DEVICE_AVAILABLE = 2;
	
	/**
	 * Task TASK_DEVICE_ACCEPTED, used for {@link ConnectionHandler#deviceAccepted(HomeDevice)}.
	 */
	public static final byte TASK_DEVICE_ACCEPTED = 3;

	/**
	 * Currently added task.
	 */
	private byte task;
	
	/**
	 * Currently used HomeDeviceImpl.
	 */
	private HomeDeviceImpl device;
	
	/**
	 * Currently used HomeDeviceAddHook.
	 */
	private HookElement hookElement;
	
	/**
	 * Gets the current task.
	 * @return the current task.
	 */
	public byte getTask() {
		return task;
	}

	/**
	 * Sets the current task.
	 * @param task the current task.
	 */
	public void setTask(byte task) {
		this.task = task;
	}

	/**
	 * Gets the current used HomeDeviceImpl.
	 * @return the current used HomeDeviceImpl.
	 */
	public HomeDeviceImpl getDevice() {
		return device;
	}
	
	/**
	 * Sets the current used HomeDeviceImpl.
	 * @param device the current used HomeDeviceImpl.
	 */
	public void setDevice(HomeDeviceImpl device) {
		this.device = device;
	}

	/**
	 * Gets the current used HomeDeviceAddHook.
	 * @return the current used HomeDeviceAddHook.
	 */
	public HookElement getHookElement() {
		return hookElement;
	}

	/**
	 * Sets the current used HomeDeviceAddHook.
	 * @param hookElement the current used HomeDeviceAddHook.
	 */
	public void setHookElement(HookElement hookElement) {
		this.hookElement = hookElement;
	}

	/**
	 * Sets the string representation to the passed string buffer 
	 * @param sb the string buffer. It should be allocated in advance. 
	 */
	public void toString(StringBuffer sb) {
		// Copies the fields into locals first so that a concurrent reset of a pooled element
		// cannot change a value between the null check and its use.
		byte _task = task;
		HomeDeviceImpl _device = device;
		HookElement _hookElement = hookElement;

		sb.append("task: ");
		switch (_task) {
			case TASK_SET_HANDLER:
				sb.append("SET HANDLER"); break;
			case TASK_DEVICE_AVAILABLE:
				sb.append("DEVICE AVAILABLE"); break;
			case TASK_DEVICE_ACCEPTED:
				sb.append("DEVICE ACCEPTED"); break;
			default:
				// Prints the raw code for any task value outside 1 to 3 instead of failing.
				sb.append("Device Access INTERNAL ERROR (").append(_task).append(')');
		}
		sb.append(", device: ");
		// Null fields are printed as "null", since pooled elements may not have every field set.
		if (_device == null) {
			sb.append("null");
		} else {
			sb.append('\'').append(_device.getUID()).append('\'');
		}
		
		sb.append(", HomeDeviceAddHook: ");
		if (_hookElement == null) {
			sb.append("null");
		} else {
			// Appends getHook() via StringBuffer.append(Object), so a null hook prints as "null".
			sb.append(_hookElement.getHook());
		}
	}
}
