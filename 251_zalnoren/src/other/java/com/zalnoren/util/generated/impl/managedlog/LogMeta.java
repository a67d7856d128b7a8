/*
 * Builds three lookup tables once, in a static block that runs when the class is first
 * initialized, and exposes them only through public static fields, since the class has no methods.
 * The block fills them in a fixed order. First come 35 entries mapping a full class name to an
 * array of names, then 14 entries mapping a dotted tag to a description. Last come 35 entries that
 * reuse the first table's keys with arrays of the same contents. Nothing here reads the tables
 * back, so all lookups happen in code that uses these fields.
 */
package com.zalnoren.util.generated.impl.managedlog;

import java.util.HashMap;

/**
 * Class LogMeta provides in-memory collections of
 * the names, tags and descriptions used for creating class-oriented
 * loggers in the current bundle.
 */
public class LogMeta {
  /**
   * The map associating fully qualified class names to string arrays
   * containing the simple class name followed by the names of its members.
   */
  public final static HashMap<String, String[]> class2names = new HashMap<String, String[]>();

  /**
   * The map associating logger tags to their descriptions.
   */
  public final static HashMap<String, String> tag2desc = new HashMap<String, String>();

  /**
   * The map associating fully qualified class names to the string arrays
   * used as their logger tags.
   */
	public final static HashMap<String, String[]> class2tags = new HashMap<String, String[]>();

	static {
		// The three map fields are declared above this block, and Java runs static field
		// initializers and static blocks in the order they appear. Each map therefore already
		// exists when these put calls run. If the block were moved above the declarations, it
		// would not compile, because it would use the fields before their declarations. Index 0 of
		// every array here equals the last dotted segment of its key.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.danfoss.DanfossRoomSensorEmulation", new String[]{"DanfossRoomSensorEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processCentralSceneButton","processNIF","processWakeUp","sendKeyEvent"});
		// Worked example: this array has length 6. Index 0 holds Activator, and indices 1 to 5 run
		// from getPropertyAsBoolean to stop. Code that wants only member names should start at
		// index 1, not 0, or it will treat the simple class name as a member.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.Activator", new String[]{"Activator","getPropertyAsBoolean","getPropertyAsInt","getPropertyAsString","start","stop"});
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.ZWaveMeWallControllerCSKeyInput", new String[]{"ZWaveMeWallControllerCSKeyInput","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processCentralSceneButton","processNIF","processWakeUp","sendKeyEvent"});
		// Every put builds its own array with its own array creation expression. This key and the
		// other key in the same package ending in RemoteKeyInputDCO hold equal lists after index
		// 0, but as separate objects. Writing into one array leaves the other unchanged.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.nodon.NodOnSoftRemoteKeyInputDCO", new String[]{"NodOnSoftRemoteKeyInputDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getState","getSupportedEvents","handleCentralScene","init","messagesReceived","poll","processCentralSceneButton","processNIF","processWakeUp","sendKeyEvent"});
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.remotec.ActuatorEmulation", new String[]{"ActuatorEmulation","init","messagesReceived"});
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.remotec.SwitchEmulationPT8001P8020", new String[]{"SwitchEmulationPT8001P8020","init","messagesReceived"});
		// The last two elements name members of a nested type, written as the nested name, then
		// "::", then the member. The first of them repeats the nested name on both sides of the
		// separator. A lookup by a plain member name such as toString will not match these
		// elements, because the prefix is part of the string.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.digitalhomesystems.PanicButtonEmulation", new String[]{"PanicButtonEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","EncapsulationCommand::EncapsulationCommand","EncapsulationCommand::toString"});
		// This array holds only the simple name, so it has length 1 and index 1 does not exist.
		// Code that reads member names must check the length first, or an
		// ArrayIndexOutOfBoundsException is thrown. Five keys in this table have single-element
		// arrays.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.devolo.KeyFobEmulationPT0100P0101", new String[]{"KeyFobEmulationPT0100P0101"});
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.devolo.KeyFobEmulationPT0100P0102", new String[]{"KeyFobEmulationPT0100P0102"});
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.duwi.DuwiWallControllerKeyInputDCO", new String[]{"DuwiWallControllerKeyInputDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.vision.VisionKeyFobEmulation", new String[]{"VisionKeyFobEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","handleCentralScene","handleSceneActivation","init","messagesReceived","poll","processCentralSceneButton","processNIF","processWakeUp","sendKeyEvent"});
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.merten.MertenPushButtonDCO", new String[]{"MertenPushButtonDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","init","isDetected","messagesReceived","poll","processNIF","processWakeUp"});
		// This key and the one ending in Activator sit directly in the package ending in custom.
		// Every other key has one more package segment before the simple class name.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.ZWaveDeviceClassFIMCustomSpiProvider", new String[]{"ZWaveDeviceClassFIMCustomSpiProvider","createInstance","getDeviceClassToSpiMap","getSpiClasses","getSupportedDeviceClasses","getSupportedTypes","getUID","isSupportedSpi"});
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.AeonPanicButtonKeyInputDCO", new String[]{"AeonPanicButtonKeyInputDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.remotec.SwitchACIRExtenderPT0101P8377", new String[]{"SwitchACIRExtenderPT0101P8377","dispose","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","init","isOn","messagesReceived","off","on","poll","processNIF","processWakeUp","setState"});
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.nodon.NodOnOctanRemoteKeyInputDCO", new String[]{"NodOnOctanRemoteKeyInputDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getState","getSupportedEvents","handleCentralScene","init","messagesReceived","poll","processCentralSceneButton","processNIF","processWakeUp","sendKeyEvent"});
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.ZWaveMEWallControllerKeyInputDCO", new String[]{"ZWaveMEWallControllerKeyInputDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.DoorBellBooleanStateEmulation", new String[]{"DoorBellBooleanStateEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","init","isDetected","messagesReceived","poll","processNIF","processWakeUp"});
		// This key carries only its name, while the key in the same package ending in EUDCO lists
		// 14 members. No array here is derived from another, so each entry has to be kept up to
		// date on its own.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.fibaro.FibaroSwipeKeyInputINDCO", new String[]{"FibaroSwipeKeyInputINDCO"});
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.merten.MertenMTN506119Emulation", new String[]{"MertenMTN506119Emulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.MinimoteEmulation", new String[]{"MinimoteEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.ZWaveMEWallControllerDCO", new String[]{"ZWaveMEWallControllerDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","init","isDetected","messagesReceived","poll","processNIF","processWakeUp"});
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.duwi.DuwiWallControllerDCO", new String[]{"DuwiWallControllerDCO","dispose","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","init","isDetected","messagesReceived","poll","processNIF","processWakeUp"});
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.AeonKeyFobEmulation", new String[]{"AeonKeyFobEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		// Member names such as init, poll and messagesReceived recur in many of these arrays. Each
		// array is therefore a per-class list, not a global index. Finding which classes have a
		// given member means scanning every value.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.digitalhomesystems.PanicWatchEmulation", new String[]{"PanicWatchEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","pressKey","processNIF","processWakeUp","releaseKey"});
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.WallMoteQuadMultiLevelControlReportEmulation", new String[]{"WallMoteQuadMultiLevelControlReportEmulation","init","messagesReceived","setLevel"});
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.WallMoteQuadKeyInputEmulation", new String[]{"WallMoteQuadKeyInputEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getKeyName","getKeypadEventType","getSupportedEvents","handleCentralScene","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.homeseer.DetectorEmulation", new String[]{"DetectorEmulation","dispose","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","init","isDetected","messagesReceived","poll","processNIF","processWakeUp"});
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.merten.MertenPushButtonKeyInputDCO", new String[]{"MertenPushButtonKeyInputDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.KeyFobEmulationPT0100P0004", new String[]{"KeyFobEmulationPT0100P0004"});
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.AeonKeyFobINEmulation", new String[]{"AeonKeyFobINEmulation"});
		// This is the largest array in the first table, with 20 elements: index 0 plus 19 member
		// names, ending with setValue at index 19.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.danfoss.Danfoss206ThermostatSetpointDI", new String[]{"Danfoss206ThermostatSetpointDI","dispose","doFakeInitialRead","doGetAfterSet","doInitialRead","getAttributes","getDeviceClassInterface","getRange","getSetpoint","getType","getUIDPostfix","getValue","init","initAttributes","initUIDPostfix","messagesReceived","poll","processNIF","processWakeUp","setValue"});
		// After index 0, the member names in each array ascend in character order, comparing
		// characters by code. Uppercase letters sort before lowercase ones, so doInitialRead comes
		// before doublePressKey here: at the third character, 'I' (73) is less than 'u' (117).
		// Names of a nested type's members go after the plain ones, as in the entry ending in
		// PanicButtonEmulation.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.KeyFobEmulationPT0100P0001", new String[]{"KeyFobEmulationPT0100P0001","doFakeInitialRead","doGetAfterSet","doInitialRead","doublePressKey","doublePressLongKey","getDeviceClassInterface","getSupportedEvents","init","initKeyEvents","longPressKey","messagesReceived","poll","processNIF","processWakeUp","releaseKey","shortPressKey"});
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.nodon.NodOnWallSwitchDCO", new String[]{"NodOnWallSwitchDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","handleCentralScene","init","messagesReceived","poll","processCentralSceneButton","processNIF","processWakeUp","sendKeyEvent"});
		// This is the last put into class2names, which now holds 35 distinct keys, so no put has
		// replaced an earlier one. HashMap iteration order is not the order of these puts.
		// Anything that needs to list classes in this order must sort them or use another map
		// type.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.fibaro.FibaroSwipeKeyInputEUDCO", new String[]{"FibaroSwipeKeyInputEUDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getKeyName","getKeypadEventType","getSupportedEvents","handleCentralScene","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		// Each tag key is a dotted string, and every other tag extends the shortest tag by exactly
		// one segment. Each description is the shortest tag's description followed by a readable
		// form of that extra segment. Here, for example, one lowercase segment becomes three
		// capitalized words.
		tag2desc.put("zwave.da.adapter.fim.custom.digitalhomesystems","Z-Wave DA Adapter FIM Custom Digital Home Systems");
		// This is the shortest tag and the common prefix of the other 13. For each longer tag
		// except the one ending in base, its last segment also appears as the package segment just
		// before the class name in at least one class key. No code here links the tags to the
		// class keys, so that match is kept only by hand.
		tag2desc.put("zwave.da.adapter.fim.custom","Z-Wave DA Adapter FIM Custom");
		tag2desc.put("zwave.da.adapter.fim.custom.danfoss","Z-Wave DA Adapter FIM Custom Danfoss");
		tag2desc.put("zwave.da.adapter.fim.custom.remotec","Z-Wave DA Adapter FIM Custom Remotec");
		tag2desc.put("zwave.da.adapter.fim.custom.homeseer","Z-Wave DA Adapter FIM Custom Homeseer");
		tag2desc.put("zwave.da.adapter.fim.custom.aeonlabs","Z-Wave DA Adapter FIM Custom Aeonlabs");
		tag2desc.put("zwave.da.adapter.fim.custom.vision","Z-Wave DA Adapter FIM Custom Vision");
		tag2desc.put("zwave.da.adapter.fim.custom.duwi","Z-Wave DA Adapter FIM Custom Duwi");
		tag2desc.put("zwave.da.adapter.fim.custom.zwaveme","Z-Wave DA Adapter FIM Custom ZWaveMe");
		tag2desc.put("zwave.da.adapter.fim.custom.fibaro","Z-Wave DA Adapter FIM Custom Fibaro");
		tag2desc.put("zwave.da.adapter.fim.custom.merten","Z-Wave DA Adapter FIM Custom Merten");
		tag2desc.put("zwave.da.adapter.fim.custom.devolo","Z-Wave DA Adapter FIM Custom Devolo");
		// This tag ending in base matches no package segment among the class keys in this file.
		// Its description follows the same pattern as the rest.
		tag2desc.put("zwave.da.adapter.fim.custom.base","Z-Wave DA Adapter FIM Custom Base");
		// tag2desc ends with 14 distinct keys, so no put has overwritten another. A later put with
		// an existing key would replace the description and return the old one, as HashMap.put
		// does. Order of the puts has no effect on later lookups.
		tag2desc.put("zwave.da.adapter.fim.custom.nodon","Z-Wave DA Adapter FIM Custom Nodon");
		// From here on, each put repeats a class2names key, in the same key order, with an array
		// of equal contents. For any of these 35 keys, the two maps give arrays that compare equal
		// under Arrays.equals. They are still separate objects, built by separate expressions, so
		// changing one table's array or entry does not change the other. An edit must be made in
		// both tables to keep them matching.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.danfoss.DanfossRoomSensorEmulation", new String[]{"DanfossRoomSensorEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processCentralSceneButton","processNIF","processWakeUp","sendKeyEvent"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.Activator", new String[]{"Activator","getPropertyAsBoolean","getPropertyAsInt","getPropertyAsString","start","stop"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.ZWaveMeWallControllerCSKeyInput", new String[]{"ZWaveMeWallControllerCSKeyInput","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processCentralSceneButton","processNIF","processWakeUp","sendKeyEvent"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.nodon.NodOnSoftRemoteKeyInputDCO", new String[]{"NodOnSoftRemoteKeyInputDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getState","getSupportedEvents","handleCentralScene","init","messagesReceived","poll","processCentralSceneButton","processNIF","processWakeUp","sendKeyEvent"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.remotec.ActuatorEmulation", new String[]{"ActuatorEmulation","init","messagesReceived"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.remotec.SwitchEmulationPT8001P8020", new String[]{"SwitchEmulationPT8001P8020","init","messagesReceived"});
		// This entry equals its first-table counterpart only because the nested-type strings are
		// spelled the same way here, separator included. Changing how those strings are written in
		// one table alone would break that element-by-element equality.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.digitalhomesystems.PanicButtonEmulation", new String[]{"PanicButtonEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","EncapsulationCommand::EncapsulationCommand","EncapsulationCommand::toString"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.devolo.KeyFobEmulationPT0100P0101", new String[]{"KeyFobEmulationPT0100P0101"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.devolo.KeyFobEmulationPT0100P0102", new String[]{"KeyFobEmulationPT0100P0102"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.duwi.DuwiWallControllerKeyInputDCO", new String[]{"DuwiWallControllerKeyInputDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.vision.VisionKeyFobEmulation", new String[]{"VisionKeyFobEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","handleCentralScene","handleSceneActivation","init","messagesReceived","poll","processCentralSceneButton","processNIF","processWakeUp","sendKeyEvent"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.merten.MertenPushButtonDCO", new String[]{"MertenPushButtonDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","init","isDetected","messagesReceived","poll","processNIF","processWakeUp"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.ZWaveDeviceClassFIMCustomSpiProvider", new String[]{"ZWaveDeviceClassFIMCustomSpiProvider","createInstance","getDeviceClassToSpiMap","getSpiClasses","getSupportedDeviceClasses","getSupportedTypes","getUID","isSupportedSpi"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.AeonPanicButtonKeyInputDCO", new String[]{"AeonPanicButtonKeyInputDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.remotec.SwitchACIRExtenderPT0101P8377", new String[]{"SwitchACIRExtenderPT0101P8377","dispose","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","init","isOn","messagesReceived","off","on","poll","processNIF","processWakeUp","setState"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.nodon.NodOnOctanRemoteKeyInputDCO", new String[]{"NodOnOctanRemoteKeyInputDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getState","getSupportedEvents","handleCentralScene","init","messagesReceived","poll","processCentralSceneButton","processNIF","processWakeUp","sendKeyEvent"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.ZWaveMEWallControllerKeyInputDCO", new String[]{"ZWaveMEWallControllerKeyInputDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.DoorBellBooleanStateEmulation", new String[]{"DoorBellBooleanStateEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","init","isDetected","messagesReceived","poll","processNIF","processWakeUp"});
		// As in the first table, this array has length 1. The second table has single-element
		// arrays for the same five keys, so the same length check applies to its values.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.fibaro.FibaroSwipeKeyInputINDCO", new String[]{"FibaroSwipeKeyInputINDCO"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.merten.MertenMTN506119Emulation", new String[]{"MertenMTN506119Emulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.MinimoteEmulation", new String[]{"MinimoteEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.ZWaveMEWallControllerDCO", new String[]{"ZWaveMEWallControllerDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","init","isDetected","messagesReceived","poll","processNIF","processWakeUp"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.duwi.DuwiWallControllerDCO", new String[]{"DuwiWallControllerDCO","dispose","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","init","isDetected","messagesReceived","poll","processNIF","processWakeUp"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.AeonKeyFobEmulation", new String[]{"AeonKeyFobEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.digitalhomesystems.PanicWatchEmulation", new String[]{"PanicWatchEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","pressKey","processNIF","processWakeUp","releaseKey"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.WallMoteQuadMultiLevelControlReportEmulation", new String[]{"WallMoteQuadMultiLevelControlReportEmulation","init","messagesReceived","setLevel"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.WallMoteQuadKeyInputEmulation", new String[]{"WallMoteQuadKeyInputEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getKeyName","getKeypadEventType","getSupportedEvents","handleCentralScene","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.homeseer.DetectorEmulation", new String[]{"DetectorEmulation","dispose","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","init","isDetected","messagesReceived","poll","processNIF","processWakeUp"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.merten.MertenPushButtonKeyInputDCO", new String[]{"MertenPushButtonKeyInputDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.KeyFobEmulationPT0100P0004", new String[]{"KeyFobEmulationPT0100P0004"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.AeonKeyFobINEmulation", new String[]{"AeonKeyFobINEmulation"});
		// Like its counterpart in the first table, this is the 20-element array. Both tables hold
		// their largest array under the same key.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.danfoss.Danfoss206ThermostatSetpointDI", new String[]{"Danfoss206ThermostatSetpointDI","dispose","doFakeInitialRead","doGetAfterSet","doInitialRead","getAttributes","getDeviceClassInterface","getRange","getSetpoint","getType","getUIDPostfix","getValue","init","initAttributes","initUIDPostfix","messagesReceived","poll","processNIF","processWakeUp","setValue"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.KeyFobEmulationPT0100P0001", new String[]{"KeyFobEmulationPT0100P0001","doFakeInitialRead","doGetAfterSet","doInitialRead","doublePressKey","doublePressLongKey","getDeviceClassInterface","getSupportedEvents","init","initKeyEvents","longPressKey","messagesReceived","poll","processNIF","processWakeUp","releaseKey","shortPressKey"});
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.nodon.NodOnWallSwitchDCO", new String[]{"NodOnWallSwitchDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","handleCentralScene","init","messagesReceived","poll","processCentralSceneButton","processNIF","processWakeUp","sendKeyEvent"});
		// After this last put the static block ends and class initialization completes. The JVM
		// makes everything written during initialization visible to any thread that then uses the
		// class. HashMap has no locking of its own, so any puts made after initialization need
		// their own coordination when several threads share these maps.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.fibaro.FibaroSwipeKeyInputEUDCO", new String[]{"FibaroSwipeKeyInputEUDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getKeyName","getKeypadEventType","getSupportedEvents","handleCentralScene","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
	}
}
