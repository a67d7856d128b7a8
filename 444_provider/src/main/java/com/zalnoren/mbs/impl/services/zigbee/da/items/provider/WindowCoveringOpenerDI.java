/*
 * Adapts a ZigBee Window Covering cluster (258) device to the Opener interface, exposing one
 * "state" property and the open, close and stop operations, which map to cluster commands 0, 1 and
 * 2. Position reports arrive through deviceChanged, which infers whether the covering is moving,
 * stopped or at an end of its range. Lift and tilt are tracked in separate event slots and
 * combined into one state when the device has both. Each OPENING or CLOSING state arms a per-slot
 * Timer notification; if no end position is reported first, the callback promotes the state to
 * OPEN or CLOSED. The Timer comes from a ServiceTracker opened in activate and closed in
 * deactivate, so timeouts only work while a Timer service is present.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.da.items.Opener;
import com.zalnoren.mbs.services.da.items.OpenerState;
import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.DeviceListener;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.zcl.haprofile.WindowCovering;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class WindowCoveringOpenerDI extends AbstractDeviceClassObjectV3 implements Opener, ServiceTrackerCustomizer, TimerListener, DeviceListener, WindowCovering {
  
  /**
   * Values of window covering type attribute 0, mapped to functional item attributes and tags in
   * initFunctionalItemData; any other value leaves both empty.
   */
  private static final int TYPE_ROLLERSHADE = 0x00;
  private static final int TYPE_ROLLERSHADE_2MOTOR = 0x01;
  private static final int TYPE_ROLLERSHADE_EXTERIOR = 0x02;
  private static final int TYPE_ROLLERSHADE_EXTERIOR_2MOTOR = 0x03;
  private static final int TYPE_DRAPERY = 0x04;
  private static final int TYPE_AWNING = 0x05;
  private static final int TYPE_SHUTTER = 0x06;
  private static final int TYPE_BLIND_TILT = 0x07;
  private static final int TYPE_BLIND_TILT_LIFT = 0x08;
  private static final int TYPE_PROJECTOR_SCREEN = 0x09;
  
	/**
	 * refreshTimerListener passes this as 30000 ms; a move that reports no end position within it
	 * is promoted to OPEN or CLOSED.
	 */
	private static final int TIMEOUT = 30; //seconds
 
  /**
   * Pending action per slot, read and cleared by the timer callback; EVENT_EMPTY means nothing is
   * armed.
   */
  private static final int EVENT_EMPTY = 0;	
  private static final int EVENT_OPEN = 1;	
  private static final int EVENT_CLOSE = 2;	
  private static final int EVENT_REFRESH_ACTUATOR = 3;	
	/**
	 * Slot numbers index the events array and are also the event id registered with the Timer, so
	 * the callback knows which slot fired.
	 */
	private static final int EVENT_SLOT_LIFT = 0;
	private static final int EVENT_SLOT_TILT = 1;
	private static final int EVENT_SLOT_LIFT_TILT = 2;
 
  private final BundleContext bc;
  private final ServiceTracker tracker;
  private Timer timer;
  private final boolean lift;
  private final boolean tilt;
  /**
   * One pending event per slot, guarded by its own monitor because the timer callback reads it
   * before taking the object lock.
   */
  private int[] events = new int[3];
  private OpenerState openerState = OpenerState.UNDEFINED;
  private OpenerState openerStateTilt = OpenerState.UNDEFINED;
  /**
   * Indexes shared by values and setValues: lift percentage, lift position, tilt percentage and
   * tilt position (attributes 8, 3, 9 and 4).
   */
  private static final int LIFT_PERCENT_INDEX = 0;
  private static final int LIFT_INDEX = 1;
  private static final int TILT_PERCENT_INDEX = 2;
  private static final int TILT_INDEX = 3;
  /**
   * Last reported position per index, updated only by reports that carry no command ids.
   */
  private Quantity[] values = new Quantity[4]; 
  /**
   * Target position from the last command-driven report, cleared once a report reaches it.
   */
  private Quantity[] setValues = new Quantity[4]; 
  private final Map<String, String> fiAttributes;
  /**
   * Stays null unless the type is one of the two-motor roller shades, so getTags can return null.
   */
  private Set<String> fiTags = null;

  public WindowCoveringOpenerDI(final HomeDeviceSpiAccess zbHomeDevice,
      final HomeDeviceAdminSpiAccess spi, final boolean lift, final boolean tilt, final BundleContext bc, final Log log) {
    // 258 is the Window Covering cluster
    super(zbHomeDevice, spi, Opener.class.getName(), null,
        258, log);
    this.lift = lift;
    this.tilt = tilt;
    this.bc = bc;
    fiAttributes = new HashMap<String, String>();  
    // This object is the tracker customizer, so addingService and removedService set and clear the
    // timer field.
    tracker = new ServiceTracker(bc, Timer.class.getName(), this);
  }

  /**
   * Reads the covering type once to fill attributes and tags, and returns true even when the read
   * throws or yields null, so activation is not blocked by a missing type.
   */
  protected boolean prepare() {
    try {
      // attribute 0 is the window covering type
      Object oType = readPreparedAttributes(getAttributeIdentifiers(0), null)[0];
      if (oType != null) {
        int iType = ((Integer)oType).intValue();
        initFunctionalItemData(iType);
      }
    } catch (IOException e) {
      log.warning("[WindowCoveringOpenerDI] Failed to read Window Covering type of device " + zbHomeDevice.getUID(), e);
    }
    return true;
  }
  
  public void activate() {
    tracker.open();
    super.activate();
  }
  
  public void deactivate() {
    tracker.close();
    super.deactivate();
  }

  public String[] getPropertyNames() {
    return new String[]{"state"};
  }

  public String[] getOperationNames() {
    return new String[]{"open", "close", "stop"};
  }

  protected AttributeIdentifier[] getAttributeIdsForProperty(String property) {
    return null;
  }

  protected CommandIdentifier getCommandIdForOperation(String operation) {
    if ("open".equals(operation)) {
      return getCommandIdentifier(0);
    }
    if ("close".equals(operation)) {
      return getCommandIdentifier(1);
    }
    if ("stop".equals(operation)) {
      return getCommandIdentifier(2);
    }
    return null;
  }

  /**
   * With both lift and tilt, the state is derived on every call from the two slot states rather
   * than stored.
   */
  public synchronized OpenerState getState() throws IOException {
		if (lift && tilt) {
			return getLiftTiltState();
		}
    return openerState;
  }

  /**
   * UNDEFINED wins, then lift movement or STOPPED, then tilt movement or STOPPED; if both are at
   * ends they must agree. For example, lift STOPPED and tilt OPENING gives OPENING, while lift
   * OPEN and tilt CLOSED gives STOPPED.
   */
  private OpenerState getLiftTiltState() {
		if (openerState == OpenerState.UNDEFINED || openerStateTilt == OpenerState.UNDEFINED) {
			return OpenerState.UNDEFINED;
		}
		if (openerState == OpenerState.STOPPED && (openerStateTilt == OpenerState.OPENING || openerStateTilt == OpenerState.CLOSING)) {
			return openerStateTilt;
		}
		if (openerState == OpenerState.STOPPED || openerState == OpenerState.OPENING || openerState == OpenerState.CLOSING) {
			return openerState;
		}
		if (openerStateTilt == OpenerState.OPENING || openerStateTilt == OpenerState.CLOSING || openerStateTilt == OpenerState.STOPPED) {
			return openerStateTilt;
		}
		return openerStateTilt == openerState? openerState : OpenerState.STOPPED;
	}

  /**
   * The state changes only after the command succeeds; if executeOperation throws, no timer is
   * armed. Both slots are set because the command moves the whole covering.
   */
  public void open() throws IOException {
    executeOperation("open", null, null, true, true);
    setOpenerState(OpenerState.OPENING, EVENT_SLOT_LIFT_TILT);
  }

  public void close() throws IOException {
    executeOperation("close", null, null, true, true);
    setOpenerState(OpenerState.CLOSING, EVENT_SLOT_LIFT_TILT);
  }

  public void stop() throws IOException {
    executeOperation("stop", null, null, true, true);
    setOpenerState(OpenerState.STOPPED, EVENT_SLOT_LIFT_TILT);
  }

  public Map<String, ?> getAttributes() {
    return fiAttributes;
  }

  public Set<String> getTags() {
    return fiTags;
  }

  /**
   * Takes and clears the slot's event under the events lock, so a reschedule racing with this
   * callback cannot be lost or handled twice.
   */
  public void timer(int eventSlot) {
    int event;
    synchronized (events) {
      event = events[eventSlot];
      events[eventSlot] = EVENT_EMPTY;
    }
    if (event != EVENT_EMPTY) {
			synchronized (this) {
				switch (event) {
        case EVENT_OPEN: 
				  setOpenerState(OpenerState.OPEN, eventSlot);
        break;
        case EVENT_CLOSE:
          setOpenerState(OpenerState.CLOSED, eventSlot);
				break;
        // A refresh only re-posts the cluster event for the slot, leaving the state unchanged.
        case EVENT_REFRESH_ACTUATOR:
					synchronized (this) {
        		postEvent(eventSlot);
					}
        break;
        }
      }
    }
  }

  /**
   * Only a Timer service is stored; the service is returned so the tracker keeps tracking it.
   */
  public synchronized Object addingService(ServiceReference sRef) {
    Object service = bc.getService(sRef);
    if (service instanceof Timer) {
      timer = (Timer)service;
    }
    return service;
  }

  public void modifiedService(ServiceReference sRef, Object service) {
  }

  /**
   * Cancels pending notifications in all three slots while the old timer is still set, because
   * refreshTimerListener does nothing once timer is null.
   */
  public synchronized void removedService(ServiceReference sRef, Object service) {
    bc.ungetService(sRef);
    if (service instanceof Timer && timer != null) {
			refreshTimerListener(EVENT_EMPTY, EVENT_SLOT_LIFT);
			refreshTimerListener(EVENT_EMPTY, EVENT_SLOT_TILT);
			refreshTimerListener(EVENT_EMPTY, EVENT_SLOT_LIFT_TILT);
      timer = null;
    }
  }

	private synchronized void setOpenerState(OpenerState openerState, int eventSlot) {
		setOpenerState(openerState, eventSlot, true);
	}

  /**
   * Re-arms or cancels the slot's timeout first, then updates the stored state. A property change
   * goes out only when the visible state actually changes. postEvent is false for report-driven
   * end states.
   */
  private synchronized void setOpenerState(OpenerState openerState, int eventSlot, boolean postEvent) {
    // OPENING and CLOSING arm a timeout that later yields OPEN or CLOSED; every other state
    // cancels a pending one.
    switch (openerState) {
    case OPENING: 
      refreshTimerListener(EVENT_OPEN, eventSlot);
    break;
    case CLOSING:
      refreshTimerListener(EVENT_CLOSE, eventSlot);
    break;
    case STOPPED:
      refreshTimerListener(EVENT_EMPTY, eventSlot);
    break;
    case OPEN:
    case CLOSED:
      refreshTimerListener(EVENT_EMPTY, eventSlot);
    break;
    }
		// Only the field for the given slot is updated; LIFT_TILT sets both. The change is judged
		// on the combined state, so a tilt change hidden by lift movement sends nothing.
		if (lift && tilt) {
			OpenerState initialOpenerState = getLiftTiltState();
			if (eventSlot == EVENT_SLOT_LIFT && openerState != this.openerState) {
				this.openerState = openerState;
			} else if (eventSlot == EVENT_SLOT_TILT && openerState != openerStateTilt) {
				openerStateTilt = openerState;
			} else if (eventSlot == EVENT_SLOT_LIFT_TILT && (openerState != this.openerState || openerState != openerStateTilt)) {
				this.openerState = openerState;
				openerStateTilt = openerState;
			}
			openerState = getLiftTiltState();
			if (openerState != initialOpenerState) {
				spi.deviceClassObjectPropertyChanged(zbHomeDevice, this, "state", openerState);
				if (postEvent) {
					postEvent(eventSlot);
				}
			}
		} else if (openerState != this.openerState) {
			this.openerState = openerState;
			spi.deviceClassObjectPropertyChanged(zbHomeDevice, this, "state", openerState);
			// Cluster events are posted only when the device reports lift or tilt positions.
			if ((lift || tilt) && postEvent) {
				postEvent(eventSlot);
			}
		}
	}

  /**
   * Posts only settled states (OPEN, CLOSED, STOPPED) and checks the lift field, which is also the
   * only field when lift and tilt are not both present. The attribute ids come from the slot.
   */
  private void postEvent(int eventSlot) {
    if (OpenerState.OPEN == this.openerState || OpenerState.CLOSED == this.openerState || OpenerState.STOPPED == this.openerState) {
      Map<String, Object> properties = new HashMap<String, Object>();
      properties.put("clusterId", new Integer(258));
      properties.put("attributeIds", getAttributeIds(eventSlot));
      properties.put("state", this.openerState);
      postClusterChangedEvent(Collections.unmodifiableMap(properties));
    }
  }

  // 3/8: current lift position/percentage, 4/9: current tilt position/percentage
  private Object getAttributeIds(int eventSlot) {
    switch (eventSlot) {
      case EVENT_SLOT_LIFT:
        return new int[] {3, 8};
      case EVENT_SLOT_TILT:
        return new int[] {4, 9};
      case EVENT_SLOT_LIFT_TILT:
        return new int[] {3, 8, 4, 9};
    }
    return null;
  }

  /**
   * Does nothing without a Timer service. A listener is removed only when the slot holds a pending
   * event, and a new one is registered only for a non-empty event.
   */
  private void refreshTimerListener(int event, int eventSlot) { 
    if (timer != null) {
      synchronized (events) {
        if (events[eventSlot] != EVENT_EMPTY) {
          timer.removeListener(this, eventSlot);
        }
        if (event != EVENT_EMPTY) {
          events[eventSlot] = event;
          timer.addNotifyListener(this, 5, 0, TIMEOUT * 1000L, eventSlot);
        }
      }
    }
  }

  /**
   * Handles only single-attribute reports from cluster 258 whose attribute is one of 3, 4, 8 or 9
   * and that carry a value. A range, when given, defines closed as its minimum and open as its
   * maximum.
   */
  public void deviceChanged(Map properties) {
		if (!lift && !tilt) {
			return;
		}
    Integer clusterId = (Integer)properties.get("clusterId");
    int[] attributeIds = (int[])properties.get("attributeIds");

    if (clusterId == null || clusterId.intValue() != 258 || attributeIds == null) { 
      return;
    }

    Quantity value = (Quantity)properties.get("value"); 
	  // Only attributeIds[0] is mapped here; reports with more than one id are rejected on the
	  // next line.
	  int index = getValueIndex(attributeIds[0]);
    if (attributeIds.length != 1 || value == null || index == -1) {
      return;
    }

	  Quantity valueOpen = null;
	  Quantity valueClosed = null;
	  Range range = (Range)properties.get("range");
	  if (range != null) {
		  valueClosed = range.getMin();
		  valueOpen = range.getMax();
	  }

	  int eventSlot = getEventSlot(attributeIds[0]);
    int[] commandIds = (int[])properties.get("commandIds");
    // Reports with command ids are treated as movement targets. For example, with a last value of
    // 20, a target of 80 gives compare > 0 and OPENING, and 5 gives CLOSING. An equal value,
    // unless it is a range end, arms a refresh and reports STOPPED. values is not updated here.
    if (commandIds != null) { 
      setValues[index] = value;
      int compare = values[index] == null? 0 : value.compareTo(values[index]);
      if (compare > 0 || value.equals(valueOpen)) {
        setOpenerState(OpenerState.OPENING, eventSlot);
      } else if (compare < 0 || value.equals(valueClosed)) { 
        setOpenerState(OpenerState.CLOSING, eventSlot);
      } else {
        synchronized (value) {
          refreshTimerListener(EVENT_REFRESH_ACTUATOR, eventSlot);
        }
        setOpenerState(OpenerState.STOPPED, eventSlot);
      }
    } else if (value.equals(values[index])) { 
      // Repeated report of the stored position: only range ends change the state, so a repeated
      // mid-range value does nothing.
      if (value.equals(valueOpen)) {
        setOpenerState(OpenerState.OPEN, eventSlot, false);
      } else if (value.equals(valueClosed)) {
        setOpenerState(OpenerState.CLOSED, eventSlot, false);
      }
    } else {
			// A new position: reaching the pending target clears it, but the local copy is kept
			// for the stop check below.
			Quantity lastSetValue = setValues[index];
			if (value.equals(lastSetValue)) {
				setValues[index] = null;
			}
      if (value.equals(valueOpen)) {
        setOpenerState(OpenerState.OPEN, eventSlot, false);
      } else if (value.equals(valueClosed)) {
        setOpenerState(OpenerState.CLOSED, eventSlot, false);
      } else { 
        // Mid-range stop is inferred when the report has event source 1 with no pending target, or
        // when the target was reached. Otherwise the covering is assumed to be still moving.
        Integer eventSource = (Integer)properties.get("eventSource");
        if ((eventSource != null && eventSource.intValue() == 1 && lastSetValue == null) || value.equals(lastSetValue)) {
          setValues[index] = null;
          setOpenerState(OpenerState.STOPPED, eventSlot, false);
        } 
      }
      values[index] = value;
    }
  }

	/**
	 * Unknown attribute ids fall back to the combined slot, though deviceChanged has already
	 * filtered them out.
	 */
	private int getEventSlot(int attributeId) {
		switch (attributeId) {
		case 3:
		case 8:
  		return EVENT_SLOT_LIFT;
		case 4:
		case 9:
			return EVENT_SLOT_TILT;
		}
		return EVENT_SLOT_LIFT_TILT;
	}

	/**
	 * Returns -1 for attributes other than the four position ids, which makes deviceChanged ignore
	 * the report.
	 */
	private int getValueIndex(int attributeId) {
		switch (attributeId) {
		case 8:
			return LIFT_PERCENT_INDEX;
		case 3:
			return LIFT_INDEX;
		case 9:
			return TILT_PERCENT_INDEX;
		case 4:
			return TILT_INDEX;
		}
		return -1;
	}

  /**
   * Attributes are added to the map created in the constructor, and tags are created only for the
   * two-motor types; blind tilt and tilt-lift share the same attributes.
   */
  private void initFunctionalItemData(int type) {
		switch (type) {
		case TYPE_ROLLERSHADE:
			fiAttributes.put("da.operates", "rollershade");
			fiAttributes.put("da.characteristic", "interior");
			break;
		case TYPE_ROLLERSHADE_2MOTOR:
			fiAttributes.put("da.operates", "rollershade");
			fiAttributes.put("da.characteristic", "interior");
			fiTags = new HashSet<String>();
			fiTags.add("2-motor");
			break;
		case TYPE_ROLLERSHADE_EXTERIOR:
		 	fiAttributes.put("da.operates", "rollershade");
			fiAttributes.put("da.characteristic", "exterior");
			break;
		case TYPE_ROLLERSHADE_EXTERIOR_2MOTOR:
		 	fiAttributes.put("da.operates", "rollershade");
			fiAttributes.put("da.characteristic", "exterior");
			fiTags = new HashSet<String>();
			fiTags.add("2-motor");
			break;
		case TYPE_DRAPERY:
			fiAttributes.put("da.operates", "drapery");
			break;
		case TYPE_AWNING:
		  fiAttributes.put("da.operates", "awning");
			break;
		case TYPE_SHUTTER:
			fiAttributes.put("da.operates", "shutter");
			break;
		case TYPE_BLIND_TILT:
		case TYPE_BLIND_TILT_LIFT:
			fiAttributes.put("da.operates", "blind");
			break;
		case TYPE_PROJECTOR_SCREEN:
			fiAttributes.put("da.operates", "projector-screen");
			break;
		}
  }
}
