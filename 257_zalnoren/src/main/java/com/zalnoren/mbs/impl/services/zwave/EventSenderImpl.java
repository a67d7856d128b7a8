/*
 * Turns numeric Z-Wave driver event codes into OSGi Event Admin events, and can hold them back
 * while a delay is active. Callers use fireEvent, which either queues an EventData snapshot or
 * calls doFireEvent at once; delay and go bracket a section during which events queue, and the go
 * that brings the count to zero replays the queue. doFireEvent drops filtered codes, picks a
 * handle method that builds the topic and property dictionary, then sends or posts the result. Add
 * and replace progress codes, and the first of the two network message events, are published
 * inside their handle methods; most property sets start from getDefaultProperties.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.BitSet;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.osgi.service.event.Event;

/**
 * The EventSender is used to fire OSGi Event Admin events and to manage the delay state of the event dispatching.
 */
@LogSource
public class EventSenderImpl implements EventsSender {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(EventSenderImpl.class);
	
	/**
	 * The list of events.
	 */
	private final Vector list = new Vector();
	
	/**
	 * Indicates whether the events are delayed or not.
	 */
	private boolean delay = false;
	
	/**
	 * The number of delay actions.
	 */
	private int delayCount = 0;
	
	/**
	 * Indexed by event type: doFireEvent returns at once for any type whose bit is set here. The
	 * BitSet grows past 255 if a higher bit is set.
	 */
	private final BitSet filter = new BitSet(255);
	
	/**
	 * 2047 equals 0x7FF, the low eleven bits that fireEvent keeps when it strips the 0x800
	 * no-delay flag.
	 */
	private static final int IGNORE_DELAY_MASK = 2047;
	
	/**
	 * Snapshot of one delayed fireEvent call, kept in list until go replays it through doFireEvent
	 * with the same arguments.
	 */
	private class EventData {
		
		public EventData(final int aType, final ZWaveCtrl aCtrl, final Object aValue, final int aChannel, final boolean aSync) {
			type = aType;
			ctrl = aCtrl;
			value = aValue;
			channel = aChannel;
			sync = aSync;
			// The init flag is captured when the event is queued, not when it is replayed, so a
			// later setProcessingInit call does not change the mbs.zwave.in.init property of
			// events already waiting.
			initData = processingInitData;
		}

		/**
		 * The associated event type.
		 */
		public final int type;
		
		/**
		 * The event's controller.
		 */
		public final ZWaveCtrl ctrl;
		
		/**
		 * The event value.
		 */
		public final Object value;
		
		/**
		 * The event channel.
		 */
		public final int channel;
		
		/**
		 * The event's synchronous state.
		 */
		public final boolean sync;

		private final boolean initData;

	}
	
	@Override
	public synchronized void delay() {
		// Calls nest. For example, delay, delay, go leaves the count at 1 and events keep queuing;
		// only the second go replays them.
		delayCount++;
		delay = true;
	}
	
	@Override
	public synchronized void go() {
		// Only the go that brings the count exactly to zero clears the flag and replays; any other
		// value only logs.
		delayCount--;
		if (delayCount == 0) {
			if (logger.enabled) {
				logger.trace_debug_new("EventSenderImpl.java", 108, 8, "delayCount 0 fire all events", new Object[0]);
			}
			delay = false;
			// Queued events are replayed in arrival order, including entries with a null value.
			// Because this method holds the monitor, an event fired from a
			// handler during replay is dispatched directly, since delay is already false.
			for (int i = 0; i < list.size(); i++) {
				EventData d = (EventData) list.elementAt(i);
				if (logger.enabled) {
					logger.trace_debug_new("EventSenderImpl.java", 115, 8, "invoke doFire", new Object[0]);
				}
				doFireEvent(d.type, d.ctrl, d.value, d.channel, d.sync, d.initData);
			}
			list.clear();
		} else if (delayCount < 0) {
			// A count below zero only logs with a stack trace, and the flag and the queue are left
			// untouched. Each extra go must be balanced by an extra delay before a later go can
			// reach zero and replay.
			if (logger.enabled) {
				logger.trace_debug_new("EventSenderImpl.java", 127, 8, new Exception("trace"), " delayCount: %d",
						new Object[]{Integer.valueOf(delayCount)});
			}
		} else {
			// A positive count means an outer delay is still open, so events keep queuing.
			if (logger.enabled) {
				logger.trace_debug_new("EventSenderImpl.java", 129, 8, " delayCount: %d",
						new Object[]{Integer.valueOf(delayCount)});
			}
		}
	}

	@Override
	public synchronized void fireEvent(final int type, final ZWaveCtrl ctrl, final Object value) {
		// Short form for events with no channel; they are posted asynchronously rather than sent.
		fireEvent(type, ctrl, value, 0, false);
	}
	
	@Override
	public synchronized void fireEvent(final int type, final ZWaveCtrl ctrl, final Object value, final int channel, final boolean sync) {
		// events flagged with 0x800 are never delayed
		final boolean ignoreDelay = (type & 0x800) == 0x800;

		// Queued events keep their type as given. The direct path below masks off the 0x800 flag
		// before dispatch.
		if (delay && !ignoreDelay) {
			if (logger.enabled) {
				logger.trace_debug_new("EventSenderImpl.java", 163, 5, "DELAY evtType: %s, delay: %b",
						new Object[]{Util.toHexString(type), Boolean.valueOf(delay)});
			}
			list.add(new EventData(type, ctrl, value, channel, sync));
		} else {
			if (logger.enabled) {
				logger.trace_debug_new("EventSenderImpl.java", 154, 5, new Exception("dump"),
						"No delay sending message directly", new Object[0]);
			}
			// Masking with 0x7ff removes the no-delay flag. For example, 0x803 is dispatched as
			// type 3 (device up), and 0x800 is not part of the type used for the filter or the
			// switch.
			doFireEvent(type & 0x7ff, ctrl, value, channel, sync, processingInitData);
			if (logger.enabled) {
				logger.trace_debug_new("EventSenderImpl.java", 161, 5, "DONE", new Object[0]);
			}
		}
		
	}
	
	/**
	 * Fires an Event Admin event.
	 * 
	 * @param type
	 *            the type of the event.
	 * @param ctrl
	 *            the event's controller.
	 * @param value
	 *            the event's value.
	 */
	public void doFireEvent(final int type, final ZWaveCtrl ctrl, final Object value) {
		// Uses channel 0, asynchronous posting and init false, whatever setProcessingInit was set
		// to.
		doFireEvent(type, ctrl, value, 0, false, false);
	}
	
	/**
	 * Fires an Event Admin event.
	 * 
	 * @param type
	 *            the type of the event.
	 * @param ctrl
	 *            the event's controller.
	 * @param value
	 *            the event's value.
	 * @param channel
	 *            the event's channel.
	 * @param sync
	 *            the event's synchronous state.
	 * @param init
	 *            whether the event belongs to the init data processing.
	 */
	public synchronized void doFireEvent(final int type, final ZWaveCtrl ctrl,
			final Object value, final int channel, final boolean sync, boolean init) {
		if (logger.enabled) {
			logger.trace_debug_new("EventSenderImpl.java", 194, 4, "Start, type: %s",
					new Object[]{Util.toHexString(type)});
		}
		// A null controller or a filtered type produces no event and no error.
		if (ctrl == null || filter.get(type)) {
			return;
		}

		Dictionary props = null;
		Event zwEvent = null;
		ZWaveDev dev = null;
		// Types 0x31 to 0x3F (49 to 63) and 0x81 to 0x86 (129 to 134) are published synchronously
		// inside their tracking methods. zwEvent stays null, so the dispatch at the end is
		// skipped.
		if (type > 0x30 && type < 0x40) {
			handleAddTracking(type, ctrl, value, init);
		} else if (type > 0x80 && type < 0x87) {
			handleReplaceTracking(type, ctrl, value, init);
		} else {
			// Each case builds one Event. Types with no case, such as 15, 16 or 86, leave zwEvent
			// null, and nothing is sent.
			switch (type) {
			case 1:
				zwEvent = handleDeviceAdded(ctrl, value, init);
				break;
				
			case 2:
				zwEvent = handleDeviceRemoved(ctrl, value, init);
				break;
				
			case 3:
				zwEvent = handleDeviceUp(ctrl, value, init);
				break;
				
			case 4:
				zwEvent = handleDeviceCommandClassInfo(ctrl, value, init);
				break;
				
			case 5:
				// The caller's map is changed in place: houseId and the init flag are added to it.
				// It is then used as the property set, so the default timeouts and service.id are
				// not added.
				Map learnModeProps = (Map)value;
				learnModeProps.put("mbs.zwave.houseId", new Integer(ctrl.getZWaveControllerEx().getHouseId()));
				learnModeProps.put("mbs.zwave.in.init", init ? Boolean.TRUE : Boolean.FALSE);
				
				// The topic ends with the controller's own node id.
				zwEvent = new Event("mbs/zwave/control/mode/" + ctrl.getZWaveControllerEx().getNodeId(), learnModeProps);
				
				break;
				
			case 6:
				zwEvent = handleNIFReceived(ctrl, value, init);
				break;
				
			case 7:
				// The value map is used as the properties as it is, with none of the default
				// properties.
				zwEvent = new Event("mbs/zwave/net/load", (Map)value);
				break;
				
			case 8: 
				zwEvent = handleWakeupDevicePassed(ctrl, value, init);
				break;
				
			case 9:
				zwEvent = handleControllerInfoChanged(ctrl, init);
				break;
				
			case 10:
				zwEvent = handleControllerInitEnd(ctrl, init);
				break;
				
			case 11:
				zwEvent = handleDeviceReplaced(ctrl, value, init);
				break;
				
			case 12:
				zwEvent = handleControllerInitError(ctrl, init);
				break;
				
			case 13:
				zwEvent = handleRFDI(ctrl, value, init, true);
				break;
			case 14:
				zwEvent = handleRFDI(ctrl, value, init, false);
				break;
				
			case 17:
				// handleNetworkMessage has already posted the plain network event. What comes back
				// is the channel-aware event, which is then dispatched here according to sync.
				zwEvent = handleNetworkMessage(ctrl, value, channel, init);
				break;
				
			case 33:
				zwEvent = handleDriverConnecting(ctrl, init);
				break;
				
			case 34:
				zwEvent = handleDriverConnected(ctrl, init);
				break;
				
			case 35:
				zwEvent = handleDriverDisconnected(ctrl, init);
				break;
				
			case 81:
				zwEvent = handleDeviceConfiguring(ctrl, value, init);
				break;
				
			case 82:
				zwEvent = handleDeviceConfigurationSuccess(ctrl, value, init);
				break;
				
			case 83:
				zwEvent = handleDeviceConfigurationFail(ctrl, value, init);
				break;
				
			case 84:
				zwEvent = handleDeviceConfigurationNone(ctrl, value, init);
				break;
				
			case 85:
				zwEvent = handleDeviceConfigurationReset(ctrl, value, init);
				break;
				
			case 87:
				zwEvent = handleNetworkMaintainenceStage("mbs/zwave/progress/stage1/start", ctrl, init);
				break;
				
			case 91:
				zwEvent = handleNetworkMaintainenceStage("mbs/zwave/progress/stage1/end", ctrl, init);
				break;
				
			case 88:
				zwEvent = handleNetworkMaintainenceStageDevice("mbs/zwave/progress/stage1/device", ctrl, value, init);
				break;
				
			case 89:
				zwEvent = handleNetworkMaintainenceStageDevice("mbs/zwave/progress/stage1/device/done", ctrl, value, init);
				break;
				
			case 90:
				zwEvent = handleNetworkMaintainenceStageDevice("mbs/zwave/progress/stage1/device/failed", ctrl, value, init);
				break;
				
			case 92:
				zwEvent = handleNetworkMaintainenceStage("mbs/zwave/progress/stage2/start", ctrl, init);
				break;
				
			case 96:
				zwEvent = handleNetworkMaintainenceStage("mbs/zwave/progress/stage2/end", ctrl, init);
				break;
			
			case 93:
				zwEvent = handleNetworkMaintainenceStageDevice("mbs/zwave/progress/stage2/device", ctrl, value, init);
				break;
			
			case 94:
				zwEvent = handleNetworkMaintainenceStageDevice("mbs/zwave/progress/stage2/device/done", ctrl, value, init);
				break;
			
			case 95:
				zwEvent = handleNetworkMaintainenceStageDevice("mbs/zwave/progress/stage2/device/failed", ctrl, value, init);
				break;
				
			case 97:
				zwEvent = handleNetworkMaintainenceStage("mbs/zwave/progress/stage3/start", ctrl, init);
				break;
				
			case 121:
				zwEvent = handleNetworkMaintainenceStage("mbs/zwave/progress/stage3/end", ctrl, init);
				break;
				
			case 98:
				zwEvent = handleNetworkMaintainenceStageDevice("mbs/zwave/progress/stage3/device", ctrl, value, init);
				break;
				
			case 99:
				zwEvent = handleNetworkMaintainenceStageDevice("mbs/zwave/progress/stage3/device/done", ctrl, value, init);
				break;
			
			case 100:
				zwEvent = handleNetworkMaintainenceStageDevice("mbs/zwave/progress/stage3/device/failed", ctrl, value, init);
				break;
				
			case 123:
				// For firmware update types 123 to 126, the caller's map is the whole property
				// set.
				zwEvent = new Event("mbs/zwave/device/firmware/update/running", (Map)value);
				break;
				
			case 126:
				zwEvent = new Event("mbs/zwave/device/firmware/update/succeedded", (Map)value);
				break;
				
			case 125:
				zwEvent = new Event("mbs/zwave/device/firmware/update/failed", (Map)value);
				break;
				
			case 124:
				zwEvent = new Event("mbs/zwave/device/firmware/update/cancelled", (Map)value);
				break;
				
			default:
				break;
			}
		}

		if (logger.enabled) {
			logger.trace_debug_new("EventSenderImpl.java", 471, 4, "Event: %s", new Object[]{zwEvent});
		}
        // The Event Admin reference is read once here. While it is null, events built above are
        // silently dropped.
        org.osgi.service.event.EventAdmin eventAdmin = Activator.eventAdmin;
        if (eventAdmin != null && zwEvent != null) {
			// When Java security is active, the dispatch runs inside doPrivileged, so Event Admin
			// permission checks stop at this code's protection domain rather than at the callers
			// on the stack.
			if (Activator.isJavaSecurityAvailable()) {
				final org.osgi.service.event.EventAdmin eventAdmin_f = eventAdmin;
				final Event event = zwEvent;
				final boolean isSync = sync;
				AccessController.doPrivileged(new PrivilegedAction<Object>() {
					@Override
					public Object run() {
						// sendEvent returns only after all handlers have run. Since this method is
						// synchronized, other threads calling fireEvent, delay or go wait for
						// those handlers. postEvent queues the event and returns.
						if (isSync) {
							eventAdmin_f.sendEvent(event);
						} else {
							eventAdmin_f.postEvent(event);
						}

						return null;
					}
				});
			} else {
				if (sync) {
					eventAdmin.sendEvent(zwEvent);
				} else {
					eventAdmin.postEvent(zwEvent);
				}
			}
        }
	}

	/**
	 * Shared by types 13 and 14. The published status is true for 13 and false for 14. value must
	 * be a ZWaveDev.
	 */
	private Event handleRFDI(final ZWaveCtrl ctrl, final Object value, boolean init, boolean start) {
		Event zwEvent;
		final ZWaveDev dev = (ZWaveDev)value;
		Dictionary props = getDefaultProperties(ctrl, 2, 1, init);
		if (logger.enabled) {
			logger.trace_debug_new("EventSenderImpl.java", 518, 30, "WakeupDevicePassed dev: %s", new Object[]{dev});
		}
		props.put("mbs.zwave.houseId", new Integer(ctrl.zWaveController.getHouseId()));
		props.put("mbs.zwave.device", dev.getZWaveDevice());
		props.put("mbs.zwave.controller.rfdi.status", new Boolean(start));
		zwEvent = new Event("mbs/zwave/control/rfdi", props);
		return zwEvent;
	}

	/**
	 * Controller-level events such as this one carry only the house id on top of the defaults.
	 */
	private Event handleControllerInitEnd(final ZWaveCtrl ctrl, boolean init) {
		Event zwEvent;
		Dictionary props =getDefaultProperties(ctrl, 1, 1, init);
		if (logger.enabled) {
			logger.trace_debug_new("EventSenderImpl.java", 543, 11, "handleControllerInitEnd", new Object[0]);
		}
		props.put("mbs.zwave.houseId", new Integer(ctrl.getZWaveControllerEx().getHouseId()));
		zwEvent = new Event("mbs/zwave/control/init_end", props);
		return zwEvent;
	}

	/**
	 * Fired for type 12 with the error_empty_list topic and the house id as its only extra
	 * property.
	 */
	private Event handleControllerInitError(final ZWaveCtrl ctrl, boolean init) {
		Event zwEvent;
		Dictionary props =getDefaultProperties(ctrl, 1, 1, init);
		if (logger.enabled) {
			logger.trace_debug_new("EventSenderImpl.java", 562, 12, "handleControllerInitError", new Object[0]);
		}
		props.put("mbs.zwave.houseId", new Integer(ctrl.getZWaveControllerEx().getHouseId()));
		zwEvent = new Event("mbs/zwave/control/error_empty_list", props);
		return zwEvent;
	}

	private Event handleControllerInfoChanged(final ZWaveCtrl ctrl, boolean init) {
		Event zwEvent;
		Dictionary props =getDefaultProperties(ctrl, 1, 1, init);
		if (logger.enabled) {
			logger.trace_debug_new("EventSenderImpl.java", 579, 10, "Controller_Info_Changed ", new Object[0]);
		}
		props.put("mbs.zwave.houseId", new Integer(ctrl.getZWaveControllerEx().getHouseId()));
		zwEvent = new Event("mbs/zwave/control/controller/info/changed", props);
		return zwEvent;
	}

	/**
	 * value must be a ZWaveDev; its public device object is published under mbs.zwave.device.
	 */
	private Event handleWakeupDevicePassed(final ZWaveCtrl ctrl, final Object value, boolean init) {
		Event zwEvent;
		final ZWaveDev dev = (ZWaveDev)value;
		Dictionary props =getDefaultProperties(ctrl, 2, 1, init);
		if (logger.enabled) {
			logger.trace_debug_new("EventSenderImpl.java", 602, 32, "WakeupDevicePassed dev: %s", new Object[]{dev});
		}
		props.put("mbs.zwave.houseId", new Integer(ctrl.getZWaveControllerEx().getHouseId()));
		props.put("mbs.zwave.device", dev.getZWaveDevice());
		zwEvent = new Event("mbs/zwave/control/wakeup/device/passed", props);
		return zwEvent;
	}

	/**
	 * Shared by the stage start and end types 87, 91, 92, 96, 97 and 121. The caller passes in the
	 * topic.
	 */
	private Event handleNetworkMaintainenceStage(final String topic, final ZWaveCtrl ctrl, boolean init) {
		Event zwEvent;
		Dictionary props =getDefaultProperties(ctrl, 1, 1, init);
		if (logger.enabled) {
			logger.trace_debug_new("EventSenderImpl.java", 623, 27, "NetworkMaintainenceStage Event: %s",
					new Object[]{topic});
		}
		props.put("mbs.zwave.houseId", new Integer(ctrl.getZWaveControllerEx().getHouseId()));
		zwEvent = new Event(topic, props);
		return zwEvent;
	}

	/**
	 * Shared by the per-device stage types 88 to 90, 93 to 95 and 98 to 100. value must be a
	 * ZWaveDev.
	 */
	private Event handleNetworkMaintainenceStageDevice(final String topic, final ZWaveCtrl ctrl, final Object value, boolean init) {
		Event zwEvent = null;
		final ZWaveDev dev = (ZWaveDev)value;
		Dictionary props =getDefaultProperties(ctrl, 2, 1, init);
		if (logger.enabled) {
			logger.trace_debug_new("EventSenderImpl.java", 644, 28, "NetworkMaintainenceStage DeviceEvent: %s",
					new Object[]{topic});
		}
		props.put("mbs.zwave.houseId", new Integer(ctrl.getZWaveControllerEx().getHouseId()));
		props.put("mbs.zwave.device", dev.getZWaveDevice());
		zwEvent = new Event(topic, props);
		return zwEvent;
	}

	/**
	 * Sends the inclusion progress event for the given type synchronously.
	 * 
	 * @param type
	 * @param ctrl
	 * @param value
	 */
	private void handleAddTracking(int type, final ZWaveCtrl ctrl, final Object value, boolean init) {
		Event zwEvent = null;
		// dev may be null for codes that carry no device, and then no node id is published. Types
		// 54, 56, 57 and 58 read dev below, so they need a ZWaveDev value.
		final ZWaveDev dev = (ZWaveDev)value;
		
		Dictionary props = getDefaultProperties(ctrl, 2, init);
		if (ctrl.getControllerId() != null) {
			props.put(CONTROLLER_ID, ctrl.getControllerId());
		}
		props.put("mbs.zwave.houseId", new Integer(ctrl.getZWaveControllerEx().getHouseId()));
		if (dev != null) {
			props.put("mbs.zwave.node.id", new Integer(dev.nodeId));
		}
		String topic = null;
		
		// Codes 50 and 63 fall in the routed range but have no case. They leave topic null, and
		// nothing is sent.
		switch (type) {
		case 49:
			topic = "mbs/zwave/progress/add/allowed";
			break;
		case 51:
			topic = "mbs/zwave/progress/add/disallowed";
			break;
			
		case 61:
			topic = "mbs/zwave/progress/add/done";
			break;
			
		case 62:
			topic = "mbs/zwave/progress/add/error";
			break;
			
		case 53:
			topic = "mbs/zwave/progress/add/deviceNew";
			break;
			
		case 52: 
			topic = "mbs/zwave/progress/add/deviceKnown";
			break;
			
		case 55:
			topic = "mbs/zwave/progress/add/SecureInclusionStarted";
			break;
	        
		case 56:
			topic = "mbs/zwave/progress/add/SecureCCInfoRead";
			// The secure class list is published only when the device reports one.
			int[] sClasses = dev.zwdev.getSecureClasses();
			if (sClasses != null) {
				props.put("mbs.zwave.commandclasses", sClasses);
			}
			break;
			
		case 54: 
			topic = "mbs/zwave/progress/add/CCInfoRead";
			props.put("mbs.zwave.commandclasses", dev.zwdev.getCommandClasses());
			break;
			
		case 57:
			// A class of -1 here means no class was set since the last publish. It is logged with
			// a stack trace but still published as -1.
			if (dev.fillCacheProcessingClass == -1) {
				if (logger.enabled) {
					logger.trace_debug_new("EventSenderImpl.java", 726, 9, new Exception(),
							"dev.fillCacheProcessingClass is -1", new Object[0]);
				}
			}
			topic = "mbs/zwave/progress/add/FillingCacheForCC";
			props.put("mbs.zwave.classId", new Integer(dev.fillCacheProcessingClass));
			// Resetting after the read means each stored class id is published once. The next
			// FillingCache event needs a fresh value.
			dev.fillCacheProcessingClass = -1;
			break;
			
		case 58: 
			if (dev.fillCacheProcessingClass == -1) {
				if (logger.enabled) {
					logger.trace_debug_new("EventSenderImpl.java", 737, 9, new Exception(),
							"dev.fillCacheProcessingClass is -1", new Object[0]);
				}
			}
			topic = "mbs/zwave/progress/add/SecureFillingCacheForCC";
			props.put("mbs.zwave.classId", new Integer(dev.fillCacheProcessingClass));
			dev.fillCacheProcessingClass = -1;
			break;
			
		case 59: 
			topic = "mbs/zwave/progress/add/FillingCacheDone";
			break;
			
		case 60: 
			topic = "mbs/zwave/progress/add/FillingCacheStart";
			break;
			
		default:
			break;
		}

        org.osgi.service.event.EventAdmin eventAdmin = Activator.eventAdmin;
        if (eventAdmin != null && topic != null) {
			zwEvent = new Event(topic, props);
			if (logger.enabled) {
				logger.trace_debug_new("EventSenderImpl.java", 764, 9, " event: %s", new Object[]{zwEvent});
			}
			// This event is always sent synchronously and without doPrivileged, regardless of the
			// caller's sync flag and of Java security.
			eventAdmin.sendEvent(zwEvent);
        }
	}

	/**
	 * Handles types 129 to 134, the whole range doFireEvent routes here, so each of them gets a
	 * topic. Properties match handleAddTracking apart from the command class and cache details.
	 */
	private void handleReplaceTracking(int type, final ZWaveCtrl ctrl, final Object value, boolean init) {
		Event zwEvent = null;
		final ZWaveDev dev = (ZWaveDev)value;
		
		Dictionary props =getDefaultProperties(ctrl, 2, init);
		if (ctrl.getControllerId() != null) {
			props.put(CONTROLLER_ID, ctrl.getControllerId());
		}
		props.put("mbs.zwave.houseId", new Integer(ctrl.getZWaveControllerEx().getHouseId()));
		if (dev != null) {
			props.put("mbs.zwave.node.id", new Integer(dev.nodeId));
		}
		
		String topic = null;
		
		switch (type) {
		case 129:
			topic = "mbs/zwave/progress/replace/allowed";
			break;
		case 130:
			topic = "mbs/zwave/progress/replace/disallowed";
			break;
			
		case 133:
			topic = "mbs/zwave/progress/replace/done";
			break;
			
		case 134:
			topic = "mbs/zwave/progress/replace/error";
			break;
	        
		case 131:
			topic = "mbs/zwave/progress/replace/deviceKnown";
			break;
			
		case 132:
			topic = "mbs/zwave/progress/replace/deviceNew";
			break;
			
		default:
			break;
		}

        org.osgi.service.event.EventAdmin eventAdmin = Activator.eventAdmin;
        if (eventAdmin != null && topic != null) {
			zwEvent = new Event(topic, props);
			if (logger.enabled) {
				logger.trace_debug_new("EventSenderImpl.java", 828, 31, " event: %s", new Object[]{zwEvent});
			}
			// Sent synchronously, like the add tracking events, while the caller's monitor is
			// held.
			eventAdmin.sendEvent(zwEvent);
        }
	}

	private Event handleDriverDisconnected(final ZWaveCtrl ctrl, boolean init) {
		// Driver state events add the controller id and service pid when present, on top of the
		// defaults.
		Dictionary props =getDefaultProperties(ctrl, 3, init);
		if (ctrl.getControllerId() != null) {
			props.put(CONTROLLER_ID, ctrl.getControllerId());
		}
		if (ctrl.pid != null) {
			props.put("service.pid", ctrl.pid);
		}
		props.put("disconnected.message", "DISCONNECTED");
		Event zwEvent = new Event("com/zalnoren/util/driver/EventConstants/DISCONNECTED", props);
		return zwEvent;
	}

	private Event handleDriverConnected(final ZWaveCtrl ctrl, boolean init) {
		Dictionary props =getDefaultProperties(ctrl, 2, init);
		if (ctrl.getControllerId() != null) {
			props.put(CONTROLLER_ID, ctrl.getControllerId());
		}
		if (ctrl.pid != null) {
			props.put("service.pid", ctrl.pid);
		}
		// props always holds the two timeouts and the init flag from getDefaultProperties, so its
		// size is never zero and the dictionary is always passed.
		Event zwEvent = new Event("com/zalnoren/util/driver/EventConstants/CONNECTED", props.size() > 0 ? props : null);
		return zwEvent;
	}

	private Event handleDriverConnecting(final ZWaveCtrl ctrl, boolean init) {
		Dictionary props =getDefaultProperties(ctrl, 2, init);
		if (ctrl.getControllerId() != null) {
			props.put(CONTROLLER_ID, ctrl.getControllerId());
		}
		if (ctrl.pid != null) {
			props.put("service.pid", ctrl.pid);
		}
		Event zwEvent = new Event("com/zalnoren/util/driver/EventConstants/CONNECTING", props.size() > 0 ? props : null);
		return zwEvent;
	}

	/**
	 * Fired for a received node information frame. The topic ends with the sending node's id, for
	 * example mbs/zwave/control/nif/7 for node 7.
	 */
	private Event handleNIFReceived(final ZWaveCtrl ctrl, final Object value, boolean init) {
		final ZWaveDev dev = (ZWaveDev)value;
		Dictionary props = getDefaultProperties(ctrl, 2, 1, init);
		if (logger.enabled) {
			logger.trace_debug_new("EventSenderImpl.java", 926, 26, "Received NIF frame for device: %s",
					new Object[]{dev});
		}
		props.put("mbs.zwave.houseId", new Integer(ctrl.getZWaveControllerEx().getHouseId()));
		props.put("mbs.zwave.device", dev.getZWaveDevice());
		Event zwEvent = new Event("mbs/zwave/control/nif/" + dev.nodeId, props);
		return zwEvent;
	}

	private Event handleDeviceRemoved(final ZWaveCtrl ctrl, final Object value, boolean init) {
		ZWaveDev dev = null;
		// value must be a ZWaveDev, or a Map whose mbs.zwave.device entry is one, because the
		// device is read unconditionally further down.
		Dictionary props = getDefaultProperties(ctrl, 3, 1, init);
		// usually value is instance of ZWaveDev but in some cases like when is reset the remote device needs
		// more information and it is given as Map of properties
		if (value instanceof ZWaveDev) {
			dev = (ZWaveDev)value;
			if (logger.enabled) {
				logger.trace_debug_new("EventSenderImpl.java", 951, 20, "Event removed device: %s", new Object[]{dev});
			}
		} else if (value instanceof Map) {
			Map removeDevProps = (Map)value;
			dev = (ZWaveDev)removeDevProps.get("mbs.zwave.device");
                        String cause = (String)removeDevProps.get("mbs.zwave.remove.device.cause");
			if (cause != null) {
				// Only this exact cause string is copied into the event; any other cause is
				// ignored.
				if (cause.equals("Device Reset Locally")) {
					if (logger.enabled) {
						logger.trace_debug_new("EventSenderImpl.java", 957, 20,
								"Event device removed, cause: Device Reset Locally, device: %s", new Object[]{dev});
					}
                                	props.put("mbs.zwave.remove.device.cause", cause);
				}
			}
		} 
		props.put("mbs.zwave.houseId", new Integer(ctrl.getZWaveControllerEx().getHouseId()));
		// If value was neither a ZWaveDev nor a Map, dev is still null when it is read here.
		props.put("mbs.zwave.device", dev.getZWaveDevice());

		Event zwEvent = new Event("mbs/zwave/control/remove", props);
		return zwEvent;
	}

	private Event handleDeviceReplaced(final ZWaveCtrl ctrl, final Object value, boolean init) {
		final ZWaveDev dev = (ZWaveDev)value;
		Dictionary props = getDefaultProperties(ctrl, 2, 1, init);
		if (logger.enabled) {
			logger.trace_debug_new("EventSenderImpl.java", 986, 21, "Device replaced event %s", new Object[]{dev});
		}
		props.put("mbs.zwave.houseId", new Integer(ctrl.getZWaveControllerEx().getHouseId()));
		props.put("mbs.zwave.device", dev.getZWaveDevice());
	   	Event zwEvent = new Event("mbs/zwave/control/replace", props);
		return zwEvent;
	}

	private Event handleDeviceAdded(final ZWaveCtrl ctrl, final Object value, boolean init) {
		final ZWaveDev dev = (ZWaveDev)value;
		Dictionary props =getDefaultProperties(ctrl, 2, 1, init);
		if (logger.enabled) {
			logger.trace_debug_new("EventSenderImpl.java", 1010, 13, "Device added event %s", new Object[]{dev});
		}
		props.put("mbs.zwave.houseId", new Integer(ctrl.getZWaveControllerEx().getHouseId()));
		props.put("mbs.zwave.device", dev.getZWaveDevice());
		Event zwEvent = new Event("mbs/zwave/control/add", props);
		return zwEvent;
	}

	/**
	 * The class-info and awake topics both end with the node id, so handlers can subscribe per
	 * node.
	 */
	private Event handleDeviceCommandClassInfo(final ZWaveCtrl ctrl, final Object value, boolean init) {
		final ZWaveDev dev = (ZWaveDev)value;
		Dictionary props =getDefaultProperties(ctrl, 2, 1, init);
		props.put("mbs.zwave.houseId", new Integer(ctrl.getZWaveControllerEx().getHouseId()));
		props.put("mbs.zwave.device", dev.getZWaveDevice());
		Event zwEvent = new Event("mbs/zwave/control/classinfo/" + dev.nodeId, props);
		return zwEvent;
	}

	private Event handleDeviceUp(final ZWaveCtrl ctrl, final Object value, boolean init) {
		final ZWaveDev dev = (ZWaveDev)value;
		Dictionary props =getDefaultProperties(ctrl, 2, 1, init);
		props.put("mbs.zwave.houseId", new Integer(ctrl.getZWaveControllerEx().getHouseId()));
		props.put("mbs.zwave.device", dev.getZWaveDevice());
		Event zwEvent = new Event("mbs/zwave/control/awake/" + dev.nodeId, props);
		return zwEvent;
	}
	
	/**
	 * Posts the network message event and returns the channel-aware variant of it.
	 */
	private final Event handleNetworkMessage(final ZWaveCtrl ctrl, final Object value, int channel, boolean init) {
		// value must be a ZWaveMessage. A message without a source node yields null, so
		// doFireEvent sends nothing.
		ZWaveMessage msg = (ZWaveMessage) value;
		final ZWaveDevice srcNode = msg.getSource();
		Event zwEvent = null;
		if (srcNode != null) {
			int nodeId = srcNode.getNodeID();
			int cmdClass = msg.getCmdClass();
			int cmd = msg.getCmdId();
			// For example, node 5, command class 37 and command 3 give mbs/zwave/net/5/37/3.
			String topic = "mbs/zwave/net/" + nodeId + "/" + cmdClass + "/" + cmd;

			Dictionary props =getDefaultProperties(ctrl, 2, 1, init);
			props.put("mbs.zwave.houseId", new Integer(ctrl.getZWaveControllerEx().getHouseId()));
			props.put("mbs.zwave.message", msg);
			zwEvent = new Event(topic, props);
			if (logger.enabled) {
				logger.trace_debug_new("EventSenderImpl.java", 1093, 29, "Network event: %s", new Object[]{zwEvent});
			}

			// The plain topic is always posted asynchronously, whatever sync flag doFireEvent was
			// given.
			final org.osgi.service.event.EventAdmin eventAdmin = Activator.eventAdmin;
			final Event event = zwEvent;
			if (eventAdmin != null && zwEvent != null) {
				if (Activator.isJavaSecurityAvailable()) {
					AccessController.doPrivileged(new PrivilegedAction<Object>() {
						@Override
						public Object run() {
							eventAdmin.postEvent(event);

							return null;
						}
					});
				} else {
					eventAdmin.postEvent(zwEvent);
				}
			}
			
			// Reuses the same props dictionary. With channel 0, the example above becomes
			// mbs/zwave/net-v2/5/0/37/3, and doFireEvent dispatches it.
			zwEvent = new Event("mbs/zwave/net-v2/" + nodeId
					+ "/" + channel
					+ "/" + cmdClass
					+ "/" + cmd,
				props);
		}
		return zwEvent;
	}
	
	private Event handleDeviceConfiguring(final ZWaveCtrl ctrl, final Object value, boolean init) {
		// The configuration events publish the house id under a homeid key rather than
		// mbs.zwave.houseId, and pass value through unchanged as the node id.
		Dictionary props = getDefaultProperties(ctrl, 2, 1, init);
		props.put("mbs.zwave.device.configuration.network.homeid", new Integer(ctrl.getZWaveControllerEx().getHouseId()));
		props.put("mbs.zwave.device.configuration.nodeid", value);
		Event evt = new Event("mbs/zwave/device/configuration/configuring", props);
		return evt;
	}

	private Event handleDeviceConfigurationSuccess(final ZWaveCtrl ctrl, final Object value, boolean init) {
		Dictionary props = getDefaultProperties(ctrl, 2, 1, init);
		props.put("mbs.zwave.device.configuration.network.homeid", new Integer(ctrl.getZWaveControllerEx().getHouseId()));
		props.put("mbs.zwave.device.configuration.nodeid", value);
		Event evt = new Event("mbs/zwave/device/configuration/result/success", props);
		return evt;
	}

	private Event handleDeviceConfigurationFail(final ZWaveCtrl ctrl, final Object value, boolean init) {
		Dictionary props = getDefaultProperties(ctrl, 2, 1, init);
		props.put("mbs.zwave.device.configuration.network.homeid", new Integer(ctrl.getZWaveControllerEx().getHouseId()));
		props.put("mbs.zwave.device.configuration.nodeid", value);
		Event evt = new Event("mbs/zwave/device/configuration/result/fail", props);
		return evt;
	}

	private Event handleDeviceConfigurationNone(final ZWaveCtrl ctrl, final Object value, boolean init) {
		// Unlike the other configuration events, value here is a Dictionary; its node id and state
		// entries are copied across.
		Dictionary resNoneProps = (Dictionary)value;
		Dictionary props = getDefaultProperties(ctrl, 3, 1, init);
		props.put("mbs.zwave.device.configuration.network.homeid", new Integer(ctrl.getZWaveControllerEx().getHouseId()));
		props.put("mbs.zwave.device.configuration.nodeid", resNoneProps.get("mbs.zwave.device.configuration.nodeid"));
		props.put("mbs.zwave.device.configuration.state", resNoneProps.get("mbs.zwave.device.configuration.state"));
	
		Event evt = new Event("mbs/zwave/device/configuration/result/none", props);
		return evt;
	}

	private Event handleDeviceConfigurationReset(final ZWaveCtrl ctrl, final Object value, boolean init) {
		Dictionary props = getDefaultProperties(ctrl, 2, 1, init);
		props.put("mbs.zwave.device.configuration.network.homeid", new Integer(ctrl.getZWaveControllerEx().getHouseId()));
		props.put("mbs.zwave.device.configuration.nodeid", value);
	
		Event evt = new Event("mbs/zwave/device/configuration/reset", props);
		return evt;
	}

	EventSenderImpl() {
	}

	void dispose() {
	}

	@Override
	public void addFilter(int from, int to) {
		if (logger.enabled) {
			logger.trace_debug_new("EventSenderImpl.java", 1237, 1, "From %d to %d.",
					new Object[]{Integer.valueOf(from), Integer.valueOf(to)});
		}
		// BitSet ranges are half-open. addFilter(81, 86) blocks types 81 to 85, and a negative
		// from or from greater than to throws IndexOutOfBoundsException.
		filter.set(from, to);
	}

	@Override
	public void removeFilter(int from, int to) {
		if (logger.enabled) {
			logger.trace_debug_new("EventSenderImpl.java", 1246, 33, "From %d to %d.",
					new Object[]{Integer.valueOf(from), Integer.valueOf(to)});
		}
		// Clears the same half-open range, so removeFilter(81, 86) lets types 81 to 85 through
		// again.
		filter.clear(from, to);
	}

	private static final Object CONTROLLER_ID = "controller.id";
	/**
	 * Filled lazily by the first getDefaultProperties call and then shared by every instance and
	 * controller.
	 */
	private static Integer ZWAVE_EVENT_HANDLER_TIMEOUT = null;
	private static final String PROPERTY_EA_SYNCLISTENER_TIMEOUT = "mbs.eventadmin.synclistener.timeout";
	private static final String PROPERTY_EA_LISTENER_TIMEOUT = "mbs.eventadmin.listener.timeout";
	private static final int DEFAULT_EA_LISTENER_TIMEOUT_300S = 300;

	/**
	 * Stamped into each event as mbs.zwave.in.init, either when it is queued or when it is
	 * dispatched directly.
	 */
	private boolean processingInitData = false;
	@Override
	public void setProcessingInit(boolean b) {
		processingInitData = b;
	}
	@Override
	public boolean getProcessingInit() {
		return processingInitData;
	}
	
	private static final Dictionary getDefaultProperties(final ZWaveCtrl ctrl,
			final int count, final boolean init) {
		// A negative load factor selects the Hashtable constructor that takes only an initial
		// capacity.
		return getDefaultProperties(ctrl, count, -1, init);
	}

	private static final Dictionary getDefaultProperties(final ZWaveCtrl ctrl,
			final int count, final float hTableLoadFactor, final boolean init) {
		if (ZWAVE_EVENT_HANDLER_TIMEOUT == null) {
			// The timeout comes from the first controller that reaches this point; later
			// controllers reuse it even if their own setting differs. It falls back to 300.
			int timeout = ctrl.listener.getPropertyAsInt("mbs.zwave.driver.eventHandlerTimeout", DEFAULT_EA_LISTENER_TIMEOUT_300S);
			ZWAVE_EVENT_HANDLER_TIMEOUT = new Integer(timeout);
		}
		// count is only a capacity hint: the two extra slots are for the two timeout entries, and
		// more entries than that are still accepted.
		Dictionary props = hTableLoadFactor < 0 ? new Hashtable(
				count + 2) : new Hashtable(count + 2, hTableLoadFactor);
		// The same value is used as both the synchronous and the asynchronous listener timeout.
		props.put(PROPERTY_EA_SYNCLISTENER_TIMEOUT, ZWAVE_EVENT_HANDLER_TIMEOUT);
		props.put(PROPERTY_EA_LISTENER_TIMEOUT, ZWAVE_EVENT_HANDLER_TIMEOUT);
		
		if (ctrl.serviceId != null) {
			props.put("service.id", ctrl.serviceId);
		}

		// Every default set carries the init flag, so handlers can tell events produced during
		// init data processing from others.
		props.put("mbs.zwave.in.init", init ? Boolean.TRUE : Boolean.FALSE);
		
		return props;
	}
}
