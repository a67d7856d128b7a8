/*
 * Maps raw Z-Wave numeric fields onto DA enum and data types and back. Each id lookup is a switch
 * that returns null for ids outside its cases, so callers must handle null. Door-lock handles are
 * packed as bits. maskToHandles reads the low four bits of an inside mode and an outside mode
 * through idToHandle, while handlesToMask builds one mask from each handle's getId. Switch points
 * convert between the DA Time-based form and the command class form with byte hour and minute.
 */
package com.zalnoren.mbs.services.zwave.da.items.type.utils;

import com.zalnoren.mbs.services.zwave.da.items.ColorSwitch;
import com.zalnoren.mbs.services.zwave.da.items.DoorLock;
import com.zalnoren.mbs.services.zwave.da.items.PowerLevel;
import com.zalnoren.mbs.services.zwave.da.items.Protection;
import com.zalnoren.mbs.services.zwave.da.items.ThermostatMode;
import com.zalnoren.mbs.services.zwave.da.items.data.Time;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds only static conversion helpers and keeps no state.
 */
public final class ZWaveConversionUtil {
	
	/**
	 * Component numbers 0 to 8 map in order; for example, 2 gives RED. Any other number returns
	 * null.
	 */
	public static final ColorSwitch.Component getComponent(int componentNumber) {
		switch(componentNumber) {
		case 0 : return ColorSwitch.Component.WARM_WHITE;
		case 1 : return ColorSwitch.Component.COLD_WHITE;
		case 2 : return ColorSwitch.Component.RED;
		case 3 : return ColorSwitch.Component.GREEN;
		case 4 : return ColorSwitch.Component.BLUE;
		case 5 : return ColorSwitch.Component.AMBER;
		case 6 : return ColorSwitch.Component.CYAN;
		case 7 : return ColorSwitch.Component.PURPLE;
		case 8 : return ColorSwitch.Component.INDEXED;
		}
		return null;
	}
	
	/**
	 * A value of 0 means normal power, and values 1 to 9 map to the matching dBm reduction. Any
	 * other value gives null.
	 */
	public static final PowerLevel.Level valueToPowerLevel(int value) {
		switch(value) {
		case 0: return PowerLevel.Level.NORMAL_POWER;
		case 1: return PowerLevel.Level.MINUS_1_DBM;
		case 2: return PowerLevel.Level.MINUS_2_DBM;
		case 3: return PowerLevel.Level.MINUS_3_DBM;
		case 4: return PowerLevel.Level.MINUS_4_DBM;
		case 5: return PowerLevel.Level.MINUS_5_DBM;
		case 6: return PowerLevel.Level.MINUS_6_DBM;
		case 7: return PowerLevel.Level.MINUS_7_DBM;
		case 8: return PowerLevel.Level.MINUS_8_DBM;
		case 9: return PowerLevel.Level.MINUS_9_DBM;
		}
		return null;
	}
	
	/**
	 * Only three protection states are mapped; any other value gives null.
	 */
	public static final Protection.State protectionV1ValueToState(int value) {
		switch(value) {
		case 0 : return Protection.State.UNPROTECTED;
		case 1 : return Protection.State.PROTECTION_BY_SEQUENCE;
		case 2 : return Protection.State.NO_OPERATION_POSSIBLE;
		}
		return null;
	}
	
	public static final Set<DoorLock.Handle> maskToHandles(int insideHandlesMode, int outsideHandlesMode) {
		Set<DoorLock.Handle> handles = new HashSet<DoorLock.Handle>();
		// Returns early when both modes are zero. The loops below would produce the same empty
		// set.
		if(insideHandlesMode == 0 && outsideHandlesMode == 0) {
			return handles;
		}
		DoorLock.Handle handle = null;
		// Only bits 0 to 3 are tested. For example, an inside mode of 5 (bits 0 and 2) yields
		// INSIDE_1 and INSIDE_3.
		for(int i = 0; i < 4; i++) {
			if((insideHandlesMode & (1 << i)) != 0) {
				handle = idToHandle(i);
				if(handle != null) {
					handles.add(handle);
				}
			}
		}
		for(int i = 0; i < 4; i++) {
			if((outsideHandlesMode & (1 << i)) != 0) {
				// Outside bit i maps to id i+4, so an outside mode of 1 yields OUTSIDE_1.
				handle = idToHandle(i + 4);
				if(handle != null) {
					handles.add(handle);
				}
			}
		}
		return handles;
	}
	
	public static final int handlesToMask(Set<DoorLock.Handle> handles) {
		if(handles == null || handles.size() == 0) {
			return 0;
		}
		int result = 0;
		for(DoorLock.Handle handle : handles) {
			// Each handle sets the bit at its getId value, combining inside and outside handles
			// into a single mask.
			result |= 1 << handle.getId();
		}
		return result;
	}
	
	public static final DoorLock.Handle idToHandle(int id) {
		switch(id) {
		case 0: return DoorLock.Handle.INSIDE_1;
		case 1: return DoorLock.Handle.INSIDE_2;
		case 2: return DoorLock.Handle.INSIDE_3;
		case 3: return DoorLock.Handle.INSIDE_4;
		case 4: return DoorLock.Handle.OUTSIDE_1;
		case 5: return DoorLock.Handle.OUTSIDE_2;
		case 6: return DoorLock.Handle.OUTSIDE_3;
		case 7: return DoorLock.Handle.OUTSIDE_4;
		}
		return null;
	}
	
	public static final com.zalnoren.mbs.services.zwave.commandclasses.SwitchPoint[] arraySPDataToCCSPArray(
			com.zalnoren.mbs.services.zwave.da.items.data.SwitchPoint[] sps) {
		// A null array yields null rather than an empty array.
		if(sps == null) {
			return null;
		}
		com.zalnoren.mbs.services.zwave.commandclasses.SwitchPoint[] result =
				new com.zalnoren.mbs.services.zwave.commandclasses.SwitchPoint[sps.length];
		int i = 0;
		for(com.zalnoren.mbs.services.zwave.da.items.data.SwitchPoint sp : sps) {
			// Hour and minute are narrowed to byte, and any seconds in the Time are dropped.
			result[i++] = new com.zalnoren.mbs.services.zwave.commandclasses.SwitchPoint((byte)sp.getTime().getHour(),
					(byte)sp.getTime().getMinute(), sp.getValue());
		}
		return result;
	}
	public static final List<com.zalnoren.mbs.services.zwave.da.items.data.SwitchPoint> arrayCCSPToListDataSP(
			com.zalnoren.mbs.services.zwave.commandclasses.SwitchPoint[] ccSps) {
		if(ccSps == null) {
			return null;
		}
		List<com.zalnoren.mbs.services.zwave.da.items.data.SwitchPoint> result = 
				new ArrayList<com.zalnoren.mbs.services.zwave.da.items.data.SwitchPoint>(ccSps.length);
		for(com.zalnoren.mbs.services.zwave.commandclasses.SwitchPoint sp: ccSps) {
			// Masking with 0xFF reads the byte fields as unsigned 0 to 255 before building the
			// Time, whose seconds are set to 0.
			result.add(new com.zalnoren.mbs.services.zwave.da.items.data.SwitchPoint(new Time(sp.hour & 0xFF, sp.minute & 0xFF, 0), sp.setBack));
		}
		return result;
	}
	
	/**
	 * Mode ids 0 to 13 and 15 are mapped; 14 and any other id give null.
	 */
	public static final ThermostatMode.Mode modeIdToEnum(int mode) {
		switch (mode) {
			case 0 :
				return ThermostatMode.Mode.OFF;
			case 1 :
				return ThermostatMode.Mode.HEAT;
			case 2 :
				return ThermostatMode.Mode.COOL;
			case 3 :
				return ThermostatMode.Mode.AUTO;
			case 4 :
				return ThermostatMode.Mode.AUXILIARY_HEAT;
			case 5 :
				return ThermostatMode.Mode.RESUME;
			case 6 :
				return ThermostatMode.Mode.FAN_ONLY;
			case 7 :
				return ThermostatMode.Mode.FURNACE;
			case 8 :
				return ThermostatMode.Mode.DRY_AIR;
			case 9 :
				return ThermostatMode.Mode.MOIST_AIR;
			case 10 :
				return ThermostatMode.Mode.AUTO_CHANGEOVER;
			case 11 :
				return ThermostatMode.Mode.ENERGY_SAVE_HEAT;
			case 12 :
				return ThermostatMode.Mode.ENERGY_SAVE_COOL;
			case 13 :
				return ThermostatMode.Mode.AWAY;
			case 15 :
				return ThermostatMode.Mode.FULL_POWER;
		}
		return null;
	}
	
	public static final Set<ThermostatMode.Mode> idsToModesSet(int[] ids) {
		if(ids == null) {
			return null;
		}
		Set<ThermostatMode.Mode> modes = new HashSet<ThermostatMode.Mode>(ids.length);
		for(int i = 0; i < ids.length; i++) {
			// An unknown id adds null to the set, and duplicate ids collapse, so the set can be
			// smaller than the array.
			modes.add(modeIdToEnum(ids[i]));
		}
		return modes;
	}
}
