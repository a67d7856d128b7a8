/*
 * Holds three static lookup tables keyed by string. class2names and class2tags map a fully
 * qualified class name to an array holding that class's simple name and its member names, and
 * tag2desc maps a dotted tag such as "zwave.cc" to a readable description. The field initializers
 * create the empty HashMaps first, then the static blocks run top to bottom during class
 * initialization, each adding one part's entries with put. There are no methods: callers read the
 * public fields directly, and any key that was never put yields null from get.
 */
package com.zalnoren.util.generated.impl.managedlog;

import java.util.HashMap;

/**
 * Source and tag names and tag descriptions used by the managed log.
 */
public class LogMeta {

    /**
     * Maps a fully qualified class name to its member-name array. final fixes only the reference,
     * so any code can still put, remove or overwrite entries, and HashMap.get returns null for a
     * name that was never stored.
     */
    public static final HashMap<String, String[]> class2names = new HashMap<String, String[]>();
    /**
     * Maps a dotted tag to its description. Keys are compared as whole strings with no prefix
     * matching or case folding, so "zwave.cc" finds its description while "zwave.cc." or
     * "ZWave.cc" returns null.
     */
    public static final HashMap<String, String> tag2desc = new HashMap<String, String>();
    
    /**
     * Keyed by fully qualified class name, like class2names. Every put in this class passes a
     * newly built array, so the arrays here are distinct objects from those in class2names even
     * where the strings match, and writing into one leaves the other unchanged.
     */
    public static final HashMap<String, String[]> class2tags = new HashMap<String, String[]>();
    
    static {
        // names
        String[] nameArr = new String[] {"Util","addElements","arrayContains","arrayEquals","bitSetToByteArray","bitSetToSetBitPositionsArray","byteArrayToBitSet","checksum","contains","crc16ccitt","dump","from5DigitIntArr","getHexChar","getSHA1","getValue","hexStringToByteArray","intArrayToList","intArrayToListOfIntegers","intArrayToSetOfIntegers","intValueOf","intValueOfConfigProp","parseBitmask","parseBitmaskSingle","parseNodeClassInformation","parseNodeControlledClassInformation","printBits","readInt","removeElements","to4HexString","to5DigitIntArr","toDescriptiveString","toFixedLenHEXString","toHexString","toIntArr","waitFor"};
        // Stores the array nameArr refers to at this point: 35 strings, "Util" followed by 34
        // method names in String.compareTo order. For example "to4HexString" precedes
        // "to5DigitIntArr" because '4' is below '5', and "intValueOf" precedes
        // "intValueOfConfigProp" because it is its prefix.
        class2names.put("com.zalnoren.mbs.services.zwave.util.Util",nameArr);
        

        // descriptions
        tag2desc.put("zwave.util","Z-Wave API Utilities");
        

        // tags
        nameArr = new String[] {"Util","addElements","arrayContains","arrayEquals","bitSetToByteArray","bitSetToSetBitPositionsArray","byteArrayToBitSet","checksum","contains","crc16ccitt","dump","from5DigitIntArr","getHexChar","getSHA1","getValue","hexStringToByteArray","intArrayToList","intArrayToListOfIntegers","intArrayToSetOfIntegers","intValueOf","intValueOfConfigProp","parseBitmask","parseBitmaskSingle","parseNodeClassInformation","parseNodeControlledClassInformation","printBits","readInt","removeElements","to4HexString","to5DigitIntArr","toDescriptiveString","toFixedLenHEXString","toHexString","toIntArr","waitFor"};
        // nameArr was pointed at a second array with the same 35 strings before this put, so the
        // Util tags entry does not alias its class2names array. Reassigning a local variable never
        // changes an array that is already stored in a map.
        class2tags.put("com.zalnoren.mbs.services.zwave.util.Util",nameArr);
        
    }
    
    // entries of part 251
    static {
		// First key of this part, under the da.items.custom package. 13 strings; the three do*
		// names sort as doFakeInitialRead, doGetAfterSet, doInitialRead because 'F' < 'G' < 'I'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.danfoss.DanfossRoomSensorEmulation", new String[]{"DanfossRoomSensorEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processCentralSceneButton","processNIF","processWakeUp","sendKeyEvent"});
		// Six strings. Other keys ending in ".Activator" occur in later parts, and element 0 is
		// "Activator" in each of them, so only the full package prefix tells these entries apart.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.Activator", new String[]{"Activator","getPropertyAsBoolean","getPropertyAsInt","getPropertyAsString","start","stop"});
		// 13 strings: the same member list as the first key of this part, with only the class name
		// at element 0 differing.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.ZWaveMeWallControllerCSKeyInput", new String[]{"ZWaveMeWallControllerCSKeyInput","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processCentralSceneButton","processNIF","processWakeUp","sendKeyEvent"});
		// 15 strings: the 13-name key-input list plus getState and handleCentralScene, each placed
		// by compareTo, getState just before getSupportedEvents since 't' < 'u'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.nodon.NodOnSoftRemoteKeyInputDCO", new String[]{"NodOnSoftRemoteKeyInputDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getState","getSupportedEvents","handleCentralScene","init","messagesReceived","poll","processCentralSceneButton","processNIF","processWakeUp","sendKeyEvent"});
		// Only three strings: the class name, init and messagesReceived.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.remotec.ActuatorEmulation", new String[]{"ActuatorEmulation","init","messagesReceived"});
		// Three strings, the same two method names as the previous key.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.remotec.SwitchEmulationPT8001P8020", new String[]{"SwitchEmulationPT8001P8020","init","messagesReceived"});
		// 13 strings: 11 declared on the class, then two for the nested EncapsulationCommand with
		// its constructor first. Splitting an entry on "::" yields the nested type name and the
		// member name.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.digitalhomesystems.PanicButtonEmulation", new String[]{"PanicButtonEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","EncapsulationCommand::EncapsulationCommand","EncapsulationCommand::toString"});
		// The array has length 1: it carries the class name and no member names.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.devolo.KeyFobEmulationPT0100P0101", new String[]{"KeyFobEmulationPT0100P0101"});
		// Also length 1. This key differs from the previous one only in the last digit of the
		// class name, so a lookup must spell it exactly.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.devolo.KeyFobEmulationPT0100P0102", new String[]{"KeyFobEmulationPT0100P0102"});
		// 12 strings: the key-input list without processCentralSceneButton.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.duwi.DuwiWallControllerKeyInputDCO", new String[]{"DuwiWallControllerKeyInputDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		// 15 strings, including handleSceneActivation, which sorts after handleCentralScene
		// because 'C' < 'S'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.vision.VisionKeyFobEmulation", new String[]{"VisionKeyFobEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","handleCentralScene","handleSceneActivation","init","messagesReceived","poll","processCentralSceneButton","processNIF","processWakeUp","sendKeyEvent"});
		// 11 strings in the detector form: isDetected takes the place of getSupportedEvents and
		// there is no sendKeyEvent.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.merten.MertenPushButtonDCO", new String[]{"MertenPushButtonDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","init","isDetected","messagesReceived","poll","processNIF","processWakeUp"});
		// Eight strings for this SPI provider; the default provider in the next part lists the
		// same seven method names under an osgi package key.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.ZWaveDeviceClassFIMCustomSpiProvider", new String[]{"ZWaveDeviceClassFIMCustomSpiProvider","createInstance","getDeviceClassToSpiMap","getSpiClasses","getSupportedDeviceClasses","getSupportedTypes","getUID","isSupportedSpi"});
		// 12 strings, the same member list as the other 12-name key-input classes of this part.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.AeonPanicButtonKeyInputDCO", new String[]{"AeonPanicButtonKeyInputDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		// 15 strings; "off" precedes "on" because 'f' < 'n', and setState is last as the only name
		// starting with 's'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.remotec.SwitchACIRExtenderPT0101P8377", new String[]{"SwitchACIRExtenderPT0101P8377","dispose","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","init","isOn","messagesReceived","off","on","poll","processNIF","processWakeUp","setState"});
		// 15 strings, the same methods as the other 15-name remote key whose list includes
		// getState.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.nodon.NodOnOctanRemoteKeyInputDCO", new String[]{"NodOnOctanRemoteKeyInputDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getState","getSupportedEvents","handleCentralScene","init","messagesReceived","poll","processCentralSceneButton","processNIF","processWakeUp","sendKeyEvent"});
		// 12 strings. This class name writes "ZWaveME" where the key-input key earlier in this
		// part writes "ZWaveMe"; HashMap keys are case-sensitive, so the two never collide.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.ZWaveMEWallControllerKeyInputDCO", new String[]{"ZWaveMEWallControllerKeyInputDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		// 11 strings in the detector form; isDetected follows init because 'n' < 's' in the second
		// letter.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.DoorBellBooleanStateEmulation", new String[]{"DoorBellBooleanStateEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","init","isDetected","messagesReceived","poll","processNIF","processWakeUp"});
		// Length-1 array: only the class name is stored for this key.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.fibaro.FibaroSwipeKeyInputINDCO", new String[]{"FibaroSwipeKeyInputINDCO"});
		// 12 strings in the key-input form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.merten.MertenMTN506119Emulation", new String[]{"MertenMTN506119Emulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		// 12 strings in the same key-input form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.MinimoteEmulation", new String[]{"MinimoteEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		// 11 strings in the detector form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.ZWaveMEWallControllerDCO", new String[]{"ZWaveMEWallControllerDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","init","isDetected","messagesReceived","poll","processNIF","processWakeUp"});
		// 12 strings: the detector form plus dispose, which sorts before doFakeInitialRead because
		// 'i' < 'o'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.duwi.DuwiWallControllerDCO", new String[]{"DuwiWallControllerDCO","dispose","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","init","isDetected","messagesReceived","poll","processNIF","processWakeUp"});
		// 12 strings in the key-input form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.AeonKeyFobEmulation", new String[]{"AeonKeyFobEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		// 13 strings; pressKey and releaseKey take the place of sendKeyEvent, and pressKey sorts
		// before processNIF since 'e' < 'o'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.digitalhomesystems.PanicWatchEmulation", new String[]{"PanicWatchEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","pressKey","processNIF","processWakeUp","releaseKey"});
		// Four strings: the class name, init, messagesReceived and setLevel.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.WallMoteQuadMultiLevelControlReportEmulation", new String[]{"WallMoteQuadMultiLevelControlReportEmulation","init","messagesReceived","setLevel"});
		// 15 strings; getKeyName precedes getKeypadEventType because after "getKey" 'N' (78) is
		// below 'p' (112).
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.WallMoteQuadKeyInputEmulation", new String[]{"WallMoteQuadKeyInputEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getKeyName","getKeypadEventType","getSupportedEvents","handleCentralScene","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		// 12 strings: the detector form with dispose.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.homeseer.DetectorEmulation", new String[]{"DetectorEmulation","dispose","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","init","isDetected","messagesReceived","poll","processNIF","processWakeUp"});
		// 12 strings in the key-input form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.merten.MertenPushButtonKeyInputDCO", new String[]{"MertenPushButtonKeyInputDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		// Length-1 array holding just the class name.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.KeyFobEmulationPT0100P0004", new String[]{"KeyFobEmulationPT0100P0004"});
		// Length-1 array holding just the class name.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.AeonKeyFobINEmulation", new String[]{"AeonKeyFobINEmulation"});
		// 20 strings, the longest list in this part; initAttributes precedes initUIDPostfix since
		// 'A' < 'U'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.danfoss.Danfoss206ThermostatSetpointDI", new String[]{"Danfoss206ThermostatSetpointDI","dispose","doFakeInitialRead","doGetAfterSet","doInitialRead","getAttributes","getDeviceClassInterface","getRange","getSetpoint","getType","getUIDPostfix","getValue","init","initAttributes","initUIDPostfix","messagesReceived","poll","processNIF","processWakeUp","setValue"});
		// 17 strings; doInitialRead precedes doublePressKey because 'I' (73) is below 'u' (117),
		// so uppercase letters sort first.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.KeyFobEmulationPT0100P0001", new String[]{"KeyFobEmulationPT0100P0001","doFakeInitialRead","doGetAfterSet","doInitialRead","doublePressKey","doublePressLongKey","getDeviceClassInterface","getSupportedEvents","init","initKeyEvents","longPressKey","messagesReceived","poll","processNIF","processWakeUp","releaseKey","shortPressKey"});
		// 14 strings: the 12-name key-input form plus handleCentralScene and
		// processCentralSceneButton.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.nodon.NodOnWallSwitchDCO", new String[]{"NodOnWallSwitchDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","handleCentralScene","init","messagesReceived","poll","processCentralSceneButton","processNIF","processWakeUp","sendKeyEvent"});
		// 15 strings, the same member names as the other 15-name class that has getKeyName.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.fibaro.FibaroSwipeKeyInputEUDCO", new String[]{"FibaroSwipeKeyInputEUDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getKeyName","getKeypadEventType","getSupportedEvents","handleCentralScene","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		// First of 14 tag2desc puts in this part; each key starts with
		// "zwave.da.adapter.fim.custom". HashMap does not keep put order, so a listing that needs
		// a fixed order must sort the keys.
		tag2desc.put("zwave.da.adapter.fim.custom.digitalhomesystems","Z-Wave DA Adapter FIM Custom Digital Home Systems");
		// Shared parent tag of this part. Its own parent "zwave.da.adapter.fim" is put in the next
		// part, so walking up a tag by dropping its last segment finds a description only where
		// one was stored.
		tag2desc.put("zwave.da.adapter.fim.custom","Z-Wave DA Adapter FIM Custom");
		// Subtag one dotted segment below the parent tag.
		tag2desc.put("zwave.da.adapter.fim.custom.danfoss","Z-Wave DA Adapter FIM Custom Danfoss");
		// Another one-segment subtag; the lookup key must match it character for character.
		tag2desc.put("zwave.da.adapter.fim.custom.remotec","Z-Wave DA Adapter FIM Custom Remotec");
		// Subtag description; a second put with the same key would replace this value.
		tag2desc.put("zwave.da.adapter.fim.custom.homeseer","Z-Wave DA Adapter FIM Custom Homeseer");
		// Subtag description for the package tree that has the most keys in this part.
		tag2desc.put("zwave.da.adapter.fim.custom.aeonlabs","Z-Wave DA Adapter FIM Custom Aeonlabs");
		// Subtag description.
		tag2desc.put("zwave.da.adapter.fim.custom.vision","Z-Wave DA Adapter FIM Custom Vision");
		// Subtag description.
		tag2desc.put("zwave.da.adapter.fim.custom.duwi","Z-Wave DA Adapter FIM Custom Duwi");
		// Subtag description; the description text, not the key, carries the mixed capitalization.
		tag2desc.put("zwave.da.adapter.fim.custom.zwaveme","Z-Wave DA Adapter FIM Custom ZWaveMe");
		// Subtag description.
		tag2desc.put("zwave.da.adapter.fim.custom.fibaro","Z-Wave DA Adapter FIM Custom Fibaro");
		// Subtag description.
		tag2desc.put("zwave.da.adapter.fim.custom.merten","Z-Wave DA Adapter FIM Custom Merten");
		// Subtag description.
		tag2desc.put("zwave.da.adapter.fim.custom.devolo","Z-Wave DA Adapter FIM Custom Devolo");
		// The "base" subtag sits beside the vendor-style subtags at the same depth.
		tag2desc.put("zwave.da.adapter.fim.custom.base","Z-Wave DA Adapter FIM Custom Base");
		// Last tag2desc put of this part.
		tag2desc.put("zwave.da.adapter.fim.custom.nodon","Z-Wave DA Adapter FIM Custom Nodon");
		// First class2tags put of this part. The entries follow the class2names puts above in the
		// same key order, and each array repeats its counterpart string for string as a separate
		// object.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.danfoss.DanfossRoomSensorEmulation", new String[]{"DanfossRoomSensorEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processCentralSceneButton","processNIF","processWakeUp","sendKeyEvent"});
		// Tags for the custom Activator, six strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.Activator", new String[]{"Activator","getPropertyAsBoolean","getPropertyAsInt","getPropertyAsString","start","stop"});
		// Tags for the CS key-input class, 13 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.ZWaveMeWallControllerCSKeyInput", new String[]{"ZWaveMeWallControllerCSKeyInput","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processCentralSceneButton","processNIF","processWakeUp","sendKeyEvent"});
		// Tags for the 15-name remote key with getState.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.nodon.NodOnSoftRemoteKeyInputDCO", new String[]{"NodOnSoftRemoteKeyInputDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getState","getSupportedEvents","handleCentralScene","init","messagesReceived","poll","processCentralSceneButton","processNIF","processWakeUp","sendKeyEvent"});
		// Tags for ActuatorEmulation, three strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.remotec.ActuatorEmulation", new String[]{"ActuatorEmulation","init","messagesReceived"});
		// Tags for SwitchEmulationPT8001P8020, three strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.remotec.SwitchEmulationPT8001P8020", new String[]{"SwitchEmulationPT8001P8020","init","messagesReceived"});
		// Tags for the panic button class, keeping the two nested EncapsulationCommand names at
		// the end.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.digitalhomesystems.PanicButtonEmulation", new String[]{"PanicButtonEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","EncapsulationCommand::EncapsulationCommand","EncapsulationCommand::toString"});
		// Length-1 tags array for this key fob class.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.devolo.KeyFobEmulationPT0100P0101", new String[]{"KeyFobEmulationPT0100P0101"});
		// Length-1 tags array, one digit away from the previous key.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.devolo.KeyFobEmulationPT0100P0102", new String[]{"KeyFobEmulationPT0100P0102"});
		// Tags for this wall controller key-input class, 12 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.duwi.DuwiWallControllerKeyInputDCO", new String[]{"DuwiWallControllerKeyInputDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		// Tags for the 15-name key fob with handleSceneActivation.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.vision.VisionKeyFobEmulation", new String[]{"VisionKeyFobEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","handleCentralScene","handleSceneActivation","init","messagesReceived","poll","processCentralSceneButton","processNIF","processWakeUp","sendKeyEvent"});
		// Tags for this push button class, 11 strings in the detector form.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.merten.MertenPushButtonDCO", new String[]{"MertenPushButtonDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","init","isDetected","messagesReceived","poll","processNIF","processWakeUp"});
		// Tags for the custom SPI provider, eight strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.ZWaveDeviceClassFIMCustomSpiProvider", new String[]{"ZWaveDeviceClassFIMCustomSpiProvider","createInstance","getDeviceClassToSpiMap","getSpiClasses","getSupportedDeviceClasses","getSupportedTypes","getUID","isSupportedSpi"});
		// Tags for this panic button key-input class, 12 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.AeonPanicButtonKeyInputDCO", new String[]{"AeonPanicButtonKeyInputDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		// Tags for the switch class with on, off and setState, 15 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.remotec.SwitchACIRExtenderPT0101P8377", new String[]{"SwitchACIRExtenderPT0101P8377","dispose","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","init","isOn","messagesReceived","off","on","poll","processNIF","processWakeUp","setState"});
		// Tags for the second 15-name remote key.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.nodon.NodOnOctanRemoteKeyInputDCO", new String[]{"NodOnOctanRemoteKeyInputDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getState","getSupportedEvents","handleCentralScene","init","messagesReceived","poll","processCentralSceneButton","processNIF","processWakeUp","sendKeyEvent"});
		// Tags for the "ZWaveME" key-input class, 12 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.ZWaveMEWallControllerKeyInputDCO", new String[]{"ZWaveMEWallControllerKeyInputDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		// Tags for the door bell class, 11 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.DoorBellBooleanStateEmulation", new String[]{"DoorBellBooleanStateEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","init","isDetected","messagesReceived","poll","processNIF","processWakeUp"});
		// Length-1 tags array for this swipe key class.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.fibaro.FibaroSwipeKeyInputINDCO", new String[]{"FibaroSwipeKeyInputINDCO"});
		// Tags for this emulation class, 12 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.merten.MertenMTN506119Emulation", new String[]{"MertenMTN506119Emulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		// Tags for MinimoteEmulation, 12 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.MinimoteEmulation", new String[]{"MinimoteEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		// Tags for the "ZWaveME" wall controller, 11 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.ZWaveMEWallControllerDCO", new String[]{"ZWaveMEWallControllerDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","init","isDetected","messagesReceived","poll","processNIF","processWakeUp"});
		// Tags for this wall controller, 12 strings with dispose.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.duwi.DuwiWallControllerDCO", new String[]{"DuwiWallControllerDCO","dispose","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","init","isDetected","messagesReceived","poll","processNIF","processWakeUp"});
		// Tags for this key fob emulation, 12 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.AeonKeyFobEmulation", new String[]{"AeonKeyFobEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		// Tags for the panic watch class with pressKey and releaseKey.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.digitalhomesystems.PanicWatchEmulation", new String[]{"PanicWatchEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","pressKey","processNIF","processWakeUp","releaseKey"});
		// Tags for the multi-level report class, four strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.WallMoteQuadMultiLevelControlReportEmulation", new String[]{"WallMoteQuadMultiLevelControlReportEmulation","init","messagesReceived","setLevel"});
		// Tags for the quad key-input class, 15 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.WallMoteQuadKeyInputEmulation", new String[]{"WallMoteQuadKeyInputEmulation","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getKeyName","getKeypadEventType","getSupportedEvents","handleCentralScene","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		// Tags for DetectorEmulation, 12 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.homeseer.DetectorEmulation", new String[]{"DetectorEmulation","dispose","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","init","isDetected","messagesReceived","poll","processNIF","processWakeUp"});
		// Tags for this push button key-input class, 12 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.merten.MertenPushButtonKeyInputDCO", new String[]{"MertenPushButtonKeyInputDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
		// Length-1 tags array.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.KeyFobEmulationPT0100P0004", new String[]{"KeyFobEmulationPT0100P0004"});
		// Length-1 tags array.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.AeonKeyFobINEmulation", new String[]{"AeonKeyFobINEmulation"});
		// Tags for the thermostat setpoint class, 20 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.danfoss.Danfoss206ThermostatSetpointDI", new String[]{"Danfoss206ThermostatSetpointDI","dispose","doFakeInitialRead","doGetAfterSet","doInitialRead","getAttributes","getDeviceClassInterface","getRange","getSetpoint","getType","getUIDPostfix","getValue","init","initAttributes","initUIDPostfix","messagesReceived","poll","processNIF","processWakeUp","setValue"});
		// Tags for KeyFobEmulationPT0100P0001, 17 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.KeyFobEmulationPT0100P0001", new String[]{"KeyFobEmulationPT0100P0001","doFakeInitialRead","doGetAfterSet","doInitialRead","doublePressKey","doublePressLongKey","getDeviceClassInterface","getSupportedEvents","init","initKeyEvents","longPressKey","messagesReceived","poll","processNIF","processWakeUp","releaseKey","shortPressKey"});
		// Tags for this wall switch class, 14 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.nodon.NodOnWallSwitchDCO", new String[]{"NodOnWallSwitchDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getSupportedEvents","handleCentralScene","init","messagesReceived","poll","processCentralSceneButton","processNIF","processWakeUp","sendKeyEvent"});
		// Last tags put of this part, for the 15-name swipe key-input class.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.custom.fibaro.FibaroSwipeKeyInputEUDCO", new String[]{"FibaroSwipeKeyInputEUDCO","doFakeInitialRead","doGetAfterSet","doInitialRead","getDeviceClassInterface","getKeyName","getKeypadEventType","getSupportedEvents","handleCentralScene","init","messagesReceived","poll","processNIF","processWakeUp","sendKeyEvent"});
	}

    // entries of part 252
    static {
		// Keys of this part sit mostly under da.items. 17 strings; getSupportedLocalStates
		// precedes getSupportedRFStates because 'L' < 'R'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveProtectionV2", new String[] { "ZWaveProtectionV2", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getState", "getSupportedLocalStates", "getSupportedRFStates", "init", "initSupportedStates", "messagesReceived", "poll", "processNIF", "processWakeUp", "propertyStateChanged", "setState", "validateInput" });
		// 12 strings, a subset of the V2 list above: the V2-only names such as validateInput are
		// absent.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveProtectionV1", new String[] { "ZWaveProtectionV1", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getState", "init", "messagesReceived", "poll", "processNIF", "processWakeUp", "setState" });
		// 19 strings; calculateValue sorts right after the class name, before dispose, since 'c' <
		// 'd'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveSensorV5", new String[] { "ZWaveSensorV5", "calculateValue", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getAttributes", "getDeviceClassInterface", "getRange", "getType", "getUIDPostfix", "getValue", "init", "initAttributes", "initType", "messagesReceived", "poll", "processNIF", "processWakeUp" });
		// 12 strings: the common device-item methods plus dispose and getState.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveThermostatState", new String[] { "ZWaveThermostatState", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getState", "init", "messagesReceived", "poll", "processNIF", "processWakeUp" });
		// 12 strings, the same member list as the state class above.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveThermostatFanState", new String[] { "ZWaveThermostatFanState", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getState", "init", "messagesReceived", "poll", "processNIF", "processWakeUp" });
		// Five strings, the list every aggregate-SPI key of this part has, except the sensor-alarm
		// one, which adds getUIDPostfix.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveMeterV2AggregateSpi", new String[] { "ZWaveMeterV2AggregateSpi", "dispose", "getChildInstances", "getDeviceClassInterface", "init" });
		// 24 strings; initType precedes initializeSupportedEvents since at the fifth character 'T'
		// (84) < 'i' (105).
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveNotification", new String[] { "ZWaveNotification", "activate", "deactivate", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getAttributes", "getDeviceClassInterface", "getStatus", "getSupportedEvents", "getType", "getUIDPostfix", "init", "initAttributes", "initType", "initializeSupportedEvents", "isActive", "messagesReceived", "poll", "processNIF", "processWakeUp", "propertyIsActiveChanged", "propertyStatusChanged" });
		// 15 strings; isDetected precedes isLowBattery because 'D' < 'L'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveBatteryLowDetector", new String[] { "ZWaveBatteryLowDetector", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getAttributes", "getDeviceClassInterface", "init", "initAttributes", "isDetected", "isLowBattery", "messagesReceived", "poll", "processNIF", "processWakeUp" });
		// Three strings: the class name, init and messagesReceived.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveActuator", new String[] { "ZWaveActuator", "init", "messagesReceived" });
		// 18 strings: 16 own names, with no messagesReceived, then two for the nested
		// FWUpdateListener, constructor first.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveFirmwareUpdate", new String[] { "ZWaveFirmwareUpdate", "cancel", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getStatus", "getVersion", "init", "poll", "processNIF", "processWakeUp", "registerFirmwareUpdateListener", "start", "unregisterFirmwareUpdateListener", "FWUpdateListener::FWUpdateListener", "FWUpdateListener::handleEvent" });
		// 15 strings; wakeUpReceived is last because 'w' is the highest first letter in the list.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveClock", new String[] { "ZWaveClock", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getTime", "getWeekday", "init", "messagesReceived", "poll", "processNIF", "processWakeUp", "setTime", "wakeUpReceived" });
		// 12 strings; getNodeId and setNodeId are the names beyond the shared device-item set.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveProtectionV2ExclusiveControl", new String[] { "ZWaveProtectionV2ExclusiveControl", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getNodeId", "init", "messagesReceived", "poll", "processNIF", "processWakeUp", "setNodeId" });
		// Six strings: the aggregate-SPI five plus getUIDPostfix, placed between
		// getDeviceClassInterface and init.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveSensorAlarmAggregateSpi", new String[] { "ZWaveSensorAlarmAggregateSpi", "dispose", "getChildInstances", "getDeviceClassInterface", "getUIDPostfix", "init" });
		// 19 strings; the list differs from the V5 sensor only by initUIDPostfix in place of
		// initType.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveSensor", new String[] { "ZWaveSensor", "calculateValue", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getAttributes", "getDeviceClassInterface", "getRange", "getType", "getUIDPostfix", "getValue", "init", "initAttributes", "initUIDPostfix", "messagesReceived", "poll", "processNIF", "processWakeUp" });
		// Two strings: the class name and init.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveProprietaryV2", new String[] { "ZWaveProprietaryV2", "init" });
		// Five strings in the aggregate-SPI form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveSensorV5AggregateSpi", new String[] { "ZWaveSensorV5AggregateSpi", "dispose", "getChildInstances", "getDeviceClassInterface", "init" });
		// 16 strings; setValue is last since 's' is the highest first letter present.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveHSBColorActuator", new String[] { "ZWaveHSBColorActuator", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getAttributes", "getDeviceClassInterface", "getRange", "getValue", "init", "initAttributes", "messagesReceived", "poll", "processNIF", "processWakeUp", "setValue" });
		// Keys come from two package trees. Most are under
		// com.zalnoren.mbs.impl.services.zwave.da.items, including its osgi subpackage.
		// ZWaveActuatorBase, ZWaveSwitchBase and the type.utils classes are under
		// com.zalnoren.mbs.services.zwave.da.items. A lookup must use the exact package of the
		// class it is looking for, because a name from the wrong tree returns null.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.osgi.ZWaveDeviceClassFIMDefaultSpiProvider", new String[] { "ZWaveDeviceClassFIMDefaultSpiProvider", "createInstance", "getDeviceClassToSpiMap", "getSpiClasses", "getSupportedDeviceClasses", "getSupportedTypes", "getUID", "isSupportedSpi" });
		// 14 strings; startTest follows setValue because 'e' < 't' in the second letter.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWavePowerLevel", new String[] { "ZWavePowerLevel", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getLatestTestResult", "getValue", "init", "messagesReceived", "poll", "processNIF", "processWakeUp", "setValue", "startTest" });
		// Key in the services tree, type.utils package; three strings, both getters ending in
		// "ScaleInfosMap".
		class2names.put("com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveMeterTypeUtil", new String[] { "ZWaveMeterTypeUtil", "getCharacteristicToScaleInfosMap", "getQuantityToScaleInfosMap" });
		// Services-tree key; 16 strings with no messagesReceived. setLevel precedes setValue since
		// 'L' < 'V'.
		class2names.put("com.zalnoren.mbs.services.zwave.da.items.base.ZWaveActuatorBase", new String[] { "ZWaveActuatorBase", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getAttributes", "getDeviceClassInterface", "getRange", "getValue", "init", "initAttributes", "poll", "processNIF", "processWakeUp", "setLevel", "setValue" });
		// Five strings in the aggregate-SPI form, keyed in the impl tree.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveThermostatSetpointAggregateSpi", new String[] { "ZWaveThermostatSetpointAggregateSpi", "dispose", "getChildInstances", "getDeviceClassInterface", "init" });
		// Three strings; convertColorUnitToDriverColors precedes convertDriverColorsToRGBColorUnit
		// because after "convert" 'C' < 'D'.
		class2names.put("com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveHSBColorUtil", new String[] { "ZWaveHSBColorUtil", "convertColorUnitToDriverColors", "convertDriverColorsToRGBColorUnit" });
		// 13 strings; the bare "get" precedes getDeviceClassInterface because a string sorts
		// before any longer string it is a prefix of.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveConfiguration", new String[] { "ZWaveConfiguration", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "get", "getDeviceClassInterface", "init", "poll", "processNIF", "processWakeUp", "reset", "set" });
		// 11 strings ending in reset, with no messagesReceived.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveMeterV2Reset", new String[] { "ZWaveMeterV2Reset", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "init", "poll", "processNIF", "processWakeUp", "reset" });
		// Three strings in the services-tree type.utils package, the same two getter names as the
		// meter util.
		class2names.put("com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveSensorTypesUtil", new String[] { "ZWaveSensorTypesUtil", "getCharacteristicToScaleInfosMap", "getQuantityToScaleInfosMap" });
		// 20 strings; reportToConfiguration precedes reportToState ('C' < 'S') and validateInput
		// precedes validateMode ('I' < 'M').
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveDoorLock", new String[] { "ZWaveDoorLock", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getConfiguration", "getDeviceClassInterface", "getState", "init", "messagesReceived", "poll", "processNIF", "processWakeUp", "propertyConfigurationChanged", "propertyStateChanged", "reportToConfiguration", "reportToState", "setConfiguration", "setMode", "validateInput", "validateMode" });
		// 16 strings; getDeviceClass appears as well as getDeviceClassInterface, the shorter one
		// first as its prefix.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveThermostatFanMode", new String[] { "ZWaveThermostatFanMode", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClass", "getDeviceClassInterface", "getMode", "getSupportedModes", "init", "initializeSupportedModes", "messagesReceived", "poll", "processNIF", "processWakeUp", "setMode" });
		// 17 strings: the sensor list without calculateValue and dispose.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveSensorAlarm", new String[] { "ZWaveSensorAlarm", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getAttributes", "getDeviceClassInterface", "getRange", "getType", "getUIDPostfix", "getValue", "init", "initAttributes", "initType", "messagesReceived", "poll", "processNIF", "processWakeUp" });
		// 16 strings; clear sorts before convertReportedTimeoutToMilliseconds because 'l' < 'o' in
		// the second letter.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveProtectionV2Timeout", new String[] { "ZWaveProtectionV2Timeout", "clear", "convertReportedTimeoutToMilliseconds", "convertTimeoutToCCFormat", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getTimeout", "init", "messagesReceived", "poll", "processNIF", "processWakeUp", "setInfiniteRFProtection", "setTimeout" });
		// 18 strings and none of the common device-item names; validateColor precedes
		// validateColorId as its prefix.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.CCColorSwitchWrapper", new String[] { "CCColorSwitchWrapper", "clearContext", "getAllColors", "getCachedSupportedColors", "getColor", "getSupportedColors", "isDurationSupported", "parseBitmask", "parseColorReport", "setColor", "setColors", "setContext", "startLevelChange", "stopLevelChange", "validateColor", "validateColorId", "validateNumberOfColorComponets", "validateTransitionDuration" });
		// Services-tree key; 13 strings, with "off" before "on" since 'f' < 'n'.
		class2names.put("com.zalnoren.mbs.services.zwave.da.items.base.ZWaveSwitchBase", new String[] { "ZWaveSwitchBase", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "init", "isOn", "off", "on", "poll", "processNIF", "processWakeUp" });
		// 16 strings; calculateBatteryLevel is the first method name, before dispose.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveBatteryLevel", new String[] { "ZWaveBatteryLevel", "calculateBatteryLevel", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getAttributes", "getDeviceClassInterface", "getRange", "getValue", "init", "initAttributes", "messagesReceived", "poll", "processNIF", "processWakeUp" });
		// 15 strings: the fan-mode list without getDeviceClass.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveThermostatMode", new String[] { "ZWaveThermostatMode", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getMode", "getSupportedModes", "init", "initializeSupportedModes", "messagesReceived", "poll", "processNIF", "processWakeUp", "setMode" });
		// Five strings in the aggregate-SPI form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveAlarmV2AggregateSpi", new String[] { "ZWaveAlarmV2AggregateSpi", "dispose", "getChildInstances", "getDeviceClassInterface", "init" });
		// 13 strings; getSupportedUsersNumber precedes getUserCode since 'S' < 'U'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveUserCode", new String[] { "ZWaveUserCode", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getSupportedUsersNumber", "getUserCode", "init", "initSupportedUsersNumber", "poll", "processNIF", "processWakeUp", "setUserCode" });
		// 19 strings; bulkGet and bulkSet sort first, and "set" precedes startChange since 'e' <
		// 't'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveColorSwitch", new String[] { "ZWaveColorSwitch", "bulkGet", "bulkSet", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "get", "getDeviceClassInterface", "getSupportedColorComponents", "init", "initSupportedColors", "poll", "processNIF", "processWakeUp", "set", "startChange", "stopChange", "validateComponentId", "validateComponentValue" });
		// Services-tree key with two strings: the class name and calculateValue.
		class2names.put("com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveThermostatSetpointTypeUtil", new String[] { "ZWaveThermostatSetpointTypeUtil", "calculateValue" });
		// 17 strings; getToneInfo, getTonePlay, getTonesNumber follow 'I' < 'P' < 's' after
		// "getTone".
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveSoundSwitchV2", new String[] { "ZWaveSoundSwitchV2", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getConfiguration", "getDeviceClassInterface", "getToneInfo", "getTonePlay", "getTonesNumber", "init", "initializeTonesNumber", "messagesReceived", "poll", "processNIF", "processWakeUp", "setConfiguration", "setTonePlay" });
		// 19 strings: the V2 list plus reportToToneInfo and reportToToneVolume.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveSoundSwitchV1", new String[] { "ZWaveSoundSwitchV1", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getConfiguration", "getDeviceClassInterface", "getToneInfo", "getTonePlay", "getTonesNumber", "init", "initializeTonesNumber", "messagesReceived", "poll", "processNIF", "processWakeUp", "reportToToneInfo", "reportToToneVolume", "setConfiguration", "setTonePlay" });
		// 20 strings; propertyValueChanged comes after processWakeUp because 'c' < 'p' in the
		// fourth letter.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveMeterV1", new String[] { "ZWaveMeterV1", "calculateValue", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getAttributes", "getDeviceClassInterface", "getRange", "getType", "getUIDPostfix", "getValue", "init", "initAttributes", "initUIDPostfix", "messagesReceived", "poll", "processNIF", "processWakeUp", "propertyValueChanged" });
		// 19 strings; getStatus sits between getRange and getUIDPostfix.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveMeterV2", new String[] { "ZWaveMeterV2", "calculateValue", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getAttributes", "getDeviceClassInterface", "getRange", "getStatus", "getUIDPostfix", "getValue", "init", "initAttributes", "initType", "messagesReceived", "poll", "processNIF", "processWakeUp" });
		// Three strings: class name, init and messagesReceived, the same as ZWaveActuator.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveSwitch", new String[] { "ZWaveSwitch", "init", "messagesReceived" });
		// 12 strings in the detector form with dispose.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveDetector", new String[] { "ZWaveDetector", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "init", "isDetected", "messagesReceived", "poll", "processNIF", "processWakeUp" });
		// 22 strings: the notification list without getSupportedEvents and
		// initializeSupportedEvents.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveAlarmV2", new String[] { "ZWaveAlarmV2", "activate", "deactivate", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getAttributes", "getDeviceClassInterface", "getStatus", "getType", "getUIDPostfix", "init", "initAttributes", "initType", "isActive", "messagesReceived", "poll", "processNIF", "processWakeUp", "propertyIsActiveChanged", "propertyStatusChanged" });
		// 18 strings; getChangeCounter, getDaySchedule, getDeviceClassInterface follow 'C' < 'D',
		// then "Da" < "De".
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveClimateControlSchedule", new String[] { "ZWaveClimateControlSchedule", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getChangeCounter", "getDaySchedule", "getDeviceClassInterface", "getOverride", "init", "messagesReceived", "poll", "processNIF", "processWakeUp", "propertyOverrideChanged", "setDaySchedule", "setOverride", "validateInput" });
		// 12 strings; getStatus is the only name beyond dispose and the shared device-item set.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveAlarmV1", new String[] { "ZWaveAlarmV1", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getStatus", "init", "messagesReceived", "poll", "processNIF", "processWakeUp" });
		// Six strings, the same content as the custom-package Activator entry but stored under the
		// osgi package key.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.osgi.Activator", new String[] { "Activator", "getPropertyAsBoolean", "getPropertyAsInt", "getPropertyAsString", "start", "stop" });
		// 15 strings; propertyStateChanged, setState and validateInput match the additions in the
		// protection V2 list.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveThermostatSetback", new String[] { "ZWaveThermostatSetback", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getState", "init", "messagesReceived", "poll", "processNIF", "processWakeUp", "propertyStateChanged", "setState", "validateInput" });
		// 11 strings; getRecord precedes getSupportedRecordsNumber because 'R' < 'S'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveDoorLockLogging", new String[] { "ZWaveDoorLockLogging", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getRecord", "getSupportedRecordsNumber", "init", "poll", "processNIF", "processWakeUp" });
		// 20 strings with initType, where the custom thermostat setpoint key has initUIDPostfix
		// instead.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveThermostatSetpoint", new String[] { "ZWaveThermostatSetpoint", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getAttributes", "getDeviceClassInterface", "getRange", "getSetpoint", "getType", "getUIDPostfix", "getValue", "init", "initAttributes", "initType", "messagesReceived", "poll", "processNIF", "processWakeUp", "setValue" });
		// Five strings; the last class2names put of this part.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveNotificationAggregateSpi", new String[] { "ZWaveNotificationAggregateSpi", "dispose", "getChildInstances", "getDeviceClassInterface", "init" });
		// Parent tag for the fim subtags of this part and the previous one.
		tag2desc.put("zwave.da.adapter.fim", "Z-Wave DA Adapter FIM");
		// Subtag formed by appending "osgi"; lookups need this exact string.
		tag2desc.put("zwave.da.adapter.fim.osgi", "Z-Wave DA Adapter FIM OSGi");
		// Subtag ending in "impl".
		tag2desc.put("zwave.da.adapter.fim.impl", "Z-Wave DA Adapter FIM Impl");
		// This tag ends in "type.util" while the package keys above end in "type.utils"; tags and
		// package names are separate strings, and neither map relates them.
		tag2desc.put("zwave.da.adapter.fim.type.util", "Z-Wave DA Adapter FIM Type Utils");
		// First class2tags put of this part; the tags entries follow the class2names puts above in
		// the same key order, each its own array.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveProtectionV2", new String[] { "ZWaveProtectionV2", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getState", "getSupportedLocalStates", "getSupportedRFStates", "init", "initSupportedStates", "messagesReceived", "poll", "processNIF", "processWakeUp", "propertyStateChanged", "setState", "validateInput" });
		// Tags for ZWaveProtectionV1, the 12-string list.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveProtectionV1", new String[] { "ZWaveProtectionV1", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getState", "init", "messagesReceived", "poll", "processNIF", "processWakeUp", "setState" });
		// Tags for ZWaveSensorV5; 19 strings including initType.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveSensorV5", new String[] { "ZWaveSensorV5", "calculateValue", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getAttributes", "getDeviceClassInterface", "getRange", "getType", "getUIDPostfix", "getValue", "init", "initAttributes", "initType", "messagesReceived", "poll", "processNIF", "processWakeUp" });
		// Tags for ZWaveThermostatState, 12 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveThermostatState", new String[] { "ZWaveThermostatState", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getState", "init", "messagesReceived", "poll", "processNIF", "processWakeUp" });
		// Tags for ZWaveThermostatFanState, 12 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveThermostatFanState", new String[] { "ZWaveThermostatFanState", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getState", "init", "messagesReceived", "poll", "processNIF", "processWakeUp" });
		// Tags for the meter V2 aggregate SPI, five strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveMeterV2AggregateSpi", new String[] { "ZWaveMeterV2AggregateSpi", "dispose", "getChildInstances", "getDeviceClassInterface", "init" });
		// Tags for ZWaveNotification, 24 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveNotification", new String[] { "ZWaveNotification", "activate", "deactivate", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getAttributes", "getDeviceClassInterface", "getStatus", "getSupportedEvents", "getType", "getUIDPostfix", "init", "initAttributes", "initType", "initializeSupportedEvents", "isActive", "messagesReceived", "poll", "processNIF", "processWakeUp", "propertyIsActiveChanged", "propertyStatusChanged" });
		// Tags for ZWaveBatteryLowDetector, 15 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveBatteryLowDetector", new String[] { "ZWaveBatteryLowDetector", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getAttributes", "getDeviceClassInterface", "init", "initAttributes", "isDetected", "isLowBattery", "messagesReceived", "poll", "processNIF", "processWakeUp" });
		// Tags for ZWaveActuator, three strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveActuator", new String[] { "ZWaveActuator", "init", "messagesReceived" });
		// Tags for ZWaveFirmwareUpdate, with the two FWUpdateListener names after the 16 own ones.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveFirmwareUpdate", new String[] { "ZWaveFirmwareUpdate", "cancel", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getStatus", "getVersion", "init", "poll", "processNIF", "processWakeUp", "registerFirmwareUpdateListener", "start", "unregisterFirmwareUpdateListener", "FWUpdateListener::FWUpdateListener", "FWUpdateListener::handleEvent" });
		// Tags for ZWaveClock, 15 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveClock", new String[] { "ZWaveClock", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getTime", "getWeekday", "init", "messagesReceived", "poll", "processNIF", "processWakeUp", "setTime", "wakeUpReceived" });
		// Tags for the exclusive-control class, 12 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveProtectionV2ExclusiveControl", new String[] { "ZWaveProtectionV2ExclusiveControl", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getNodeId", "init", "messagesReceived", "poll", "processNIF", "processWakeUp", "setNodeId" });
		// Tags for the sensor alarm aggregate SPI, six strings including getUIDPostfix.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveSensorAlarmAggregateSpi", new String[] { "ZWaveSensorAlarmAggregateSpi", "dispose", "getChildInstances", "getDeviceClassInterface", "getUIDPostfix", "init" });
		// Tags for ZWaveSensor, 19 strings including initUIDPostfix.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveSensor", new String[] { "ZWaveSensor", "calculateValue", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getAttributes", "getDeviceClassInterface", "getRange", "getType", "getUIDPostfix", "getValue", "init", "initAttributes", "initUIDPostfix", "messagesReceived", "poll", "processNIF", "processWakeUp" });
		// Tags for ZWaveProprietaryV2, two strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveProprietaryV2", new String[] { "ZWaveProprietaryV2", "init" });
		// Tags for the sensor V5 aggregate SPI, five strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveSensorV5AggregateSpi", new String[] { "ZWaveSensorV5AggregateSpi", "dispose", "getChildInstances", "getDeviceClassInterface", "init" });
		// Tags for ZWaveHSBColorActuator, 16 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveHSBColorActuator", new String[] { "ZWaveHSBColorActuator", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getAttributes", "getDeviceClassInterface", "getRange", "getValue", "init", "initAttributes", "messagesReceived", "poll", "processNIF", "processWakeUp", "setValue" });
		// Tags for the default SPI provider, keyed under the osgi subpackage.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.osgi.ZWaveDeviceClassFIMDefaultSpiProvider", new String[] { "ZWaveDeviceClassFIMDefaultSpiProvider", "createInstance", "getDeviceClassToSpiMap", "getSpiClasses", "getSupportedDeviceClasses", "getSupportedTypes", "getUID", "isSupportedSpi" });
		// Tags for ZWavePowerLevel, 14 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWavePowerLevel", new String[] { "ZWavePowerLevel", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getLatestTestResult", "getValue", "init", "messagesReceived", "poll", "processNIF", "processWakeUp", "setValue", "startTest" });
		// Tags for the meter type util, keyed in the services tree.
		class2tags.put("com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveMeterTypeUtil", new String[] { "ZWaveMeterTypeUtil", "getCharacteristicToScaleInfosMap", "getQuantityToScaleInfosMap" });
		// This key is in the com.zalnoren.mbs.services tree, not the impl tree, the same as in the
		// first block.
		class2tags.put("com.zalnoren.mbs.services.zwave.da.items.base.ZWaveActuatorBase", new String[] { "ZWaveActuatorBase", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getAttributes", "getDeviceClassInterface", "getRange", "getValue", "init", "initAttributes", "poll", "processNIF", "processWakeUp", "setLevel", "setValue" });
		// Tags for the thermostat setpoint aggregate SPI, five strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveThermostatSetpointAggregateSpi", new String[] { "ZWaveThermostatSetpointAggregateSpi", "dispose", "getChildInstances", "getDeviceClassInterface", "init" });
		// Tags for the HSB color util, a services-tree key.
		class2tags.put("com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveHSBColorUtil", new String[] { "ZWaveHSBColorUtil", "convertColorUnitToDriverColors", "convertDriverColorsToRGBColorUnit" });
		// Tags for ZWaveConfiguration, 13 strings with the bare get, reset and set.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveConfiguration", new String[] { "ZWaveConfiguration", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "get", "getDeviceClassInterface", "init", "poll", "processNIF", "processWakeUp", "reset", "set" });
		// Tags for ZWaveMeterV2Reset, 11 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveMeterV2Reset", new String[] { "ZWaveMeterV2Reset", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "init", "poll", "processNIF", "processWakeUp", "reset" });
		// Tags for the sensor types util, a services-tree key.
		class2tags.put("com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveSensorTypesUtil", new String[] { "ZWaveSensorTypesUtil", "getCharacteristicToScaleInfosMap", "getQuantityToScaleInfosMap" });
		// Tags for ZWaveDoorLock, 20 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveDoorLock", new String[] { "ZWaveDoorLock", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getConfiguration", "getDeviceClassInterface", "getState", "init", "messagesReceived", "poll", "processNIF", "processWakeUp", "propertyConfigurationChanged", "propertyStateChanged", "reportToConfiguration", "reportToState", "setConfiguration", "setMode", "validateInput", "validateMode" });
		// Tags for ZWaveThermostatFanMode, 16 strings including getDeviceClass.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveThermostatFanMode", new String[] { "ZWaveThermostatFanMode", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClass", "getDeviceClassInterface", "getMode", "getSupportedModes", "init", "initializeSupportedModes", "messagesReceived", "poll", "processNIF", "processWakeUp", "setMode" });
		// Tags for ZWaveSensorAlarm, 17 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveSensorAlarm", new String[] { "ZWaveSensorAlarm", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getAttributes", "getDeviceClassInterface", "getRange", "getType", "getUIDPostfix", "getValue", "init", "initAttributes", "initType", "messagesReceived", "poll", "processNIF", "processWakeUp" });
		// Tags for ZWaveProtectionV2Timeout, 16 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveProtectionV2Timeout", new String[] { "ZWaveProtectionV2Timeout", "clear", "convertReportedTimeoutToMilliseconds", "convertTimeoutToCCFormat", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getTimeout", "init", "messagesReceived", "poll", "processNIF", "processWakeUp", "setInfiniteRFProtection", "setTimeout" });
		// Tags for CCColorSwitchWrapper, 18 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.CCColorSwitchWrapper", new String[] { "CCColorSwitchWrapper", "clearContext", "getAllColors", "getCachedSupportedColors", "getColor", "getSupportedColors", "isDurationSupported", "parseBitmask", "parseColorReport", "setColor", "setColors", "setContext", "startLevelChange", "stopLevelChange", "validateColor", "validateColorId", "validateNumberOfColorComponets", "validateTransitionDuration" });
		// Tags for ZWaveSwitchBase, a services-tree key like ZWaveActuatorBase.
		class2tags.put("com.zalnoren.mbs.services.zwave.da.items.base.ZWaveSwitchBase", new String[] { "ZWaveSwitchBase", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "init", "isOn", "off", "on", "poll", "processNIF", "processWakeUp" });
		// Tags for ZWaveBatteryLevel, 16 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveBatteryLevel", new String[] { "ZWaveBatteryLevel", "calculateBatteryLevel", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getAttributes", "getDeviceClassInterface", "getRange", "getValue", "init", "initAttributes", "messagesReceived", "poll", "processNIF", "processWakeUp" });
		// Tags for ZWaveThermostatMode, 15 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveThermostatMode", new String[] { "ZWaveThermostatMode", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getMode", "getSupportedModes", "init", "initializeSupportedModes", "messagesReceived", "poll", "processNIF", "processWakeUp", "setMode" });
		// Tags for the alarm V2 aggregate SPI, five strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveAlarmV2AggregateSpi", new String[] { "ZWaveAlarmV2AggregateSpi", "dispose", "getChildInstances", "getDeviceClassInterface", "init" });
		// Tags for ZWaveUserCode, 13 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveUserCode", new String[] { "ZWaveUserCode", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getSupportedUsersNumber", "getUserCode", "init", "initSupportedUsersNumber", "poll", "processNIF", "processWakeUp", "setUserCode" });
		// Tags for ZWaveColorSwitch, 19 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveColorSwitch", new String[] { "ZWaveColorSwitch", "bulkGet", "bulkSet", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "get", "getDeviceClassInterface", "getSupportedColorComponents", "init", "initSupportedColors", "poll", "processNIF", "processWakeUp", "set", "startChange", "stopChange", "validateComponentId", "validateComponentValue" });
		// Tags for the thermostat setpoint type util, two strings.
		class2tags.put("com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveThermostatSetpointTypeUtil", new String[] { "ZWaveThermostatSetpointTypeUtil", "calculateValue" });
		// Tags for ZWaveSoundSwitchV2, 17 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveSoundSwitchV2", new String[] { "ZWaveSoundSwitchV2", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getConfiguration", "getDeviceClassInterface", "getToneInfo", "getTonePlay", "getTonesNumber", "init", "initializeTonesNumber", "messagesReceived", "poll", "processNIF", "processWakeUp", "setConfiguration", "setTonePlay" });
		// Tags for ZWaveSoundSwitchV1, 19 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveSoundSwitchV1", new String[] { "ZWaveSoundSwitchV1", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getConfiguration", "getDeviceClassInterface", "getToneInfo", "getTonePlay", "getTonesNumber", "init", "initializeTonesNumber", "messagesReceived", "poll", "processNIF", "processWakeUp", "reportToToneInfo", "reportToToneVolume", "setConfiguration", "setTonePlay" });
		// Tags for ZWaveMeterV1, 20 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveMeterV1", new String[] { "ZWaveMeterV1", "calculateValue", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getAttributes", "getDeviceClassInterface", "getRange", "getType", "getUIDPostfix", "getValue", "init", "initAttributes", "initUIDPostfix", "messagesReceived", "poll", "processNIF", "processWakeUp", "propertyValueChanged" });
		// Tags for ZWaveMeterV2, 19 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveMeterV2", new String[] { "ZWaveMeterV2", "calculateValue", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getAttributes", "getDeviceClassInterface", "getRange", "getStatus", "getUIDPostfix", "getValue", "init", "initAttributes", "initType", "messagesReceived", "poll", "processNIF", "processWakeUp" });
		// Tags for ZWaveSwitch, three strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveSwitch", new String[] { "ZWaveSwitch", "init", "messagesReceived" });
		// Tags for ZWaveDetector, 12 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveDetector", new String[] { "ZWaveDetector", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "init", "isDetected", "messagesReceived", "poll", "processNIF", "processWakeUp" });
		// Tags for ZWaveAlarmV2, 22 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveAlarmV2", new String[] { "ZWaveAlarmV2", "activate", "deactivate", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getAttributes", "getDeviceClassInterface", "getStatus", "getType", "getUIDPostfix", "init", "initAttributes", "initType", "isActive", "messagesReceived", "poll", "processNIF", "processWakeUp", "propertyIsActiveChanged", "propertyStatusChanged" });
		// Tags for ZWaveClimateControlSchedule, 18 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveClimateControlSchedule", new String[] { "ZWaveClimateControlSchedule", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getChangeCounter", "getDaySchedule", "getDeviceClassInterface", "getOverride", "init", "messagesReceived", "poll", "processNIF", "processWakeUp", "propertyOverrideChanged", "setDaySchedule", "setOverride", "validateInput" });
		// Tags for ZWaveAlarmV1, 12 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveAlarmV1", new String[] { "ZWaveAlarmV1", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getStatus", "init", "messagesReceived", "poll", "processNIF", "processWakeUp" });
		// Tags for the osgi Activator, six strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.osgi.Activator", new String[] { "Activator", "getPropertyAsBoolean", "getPropertyAsInt", "getPropertyAsString", "start", "stop" });
		// Tags for ZWaveThermostatSetback, 15 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveThermostatSetback", new String[] { "ZWaveThermostatSetback", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getState", "init", "messagesReceived", "poll", "processNIF", "processWakeUp", "propertyStateChanged", "setState", "validateInput" });
		// Tags for ZWaveDoorLockLogging, 11 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveDoorLockLogging", new String[] { "ZWaveDoorLockLogging", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getRecord", "getSupportedRecordsNumber", "init", "poll", "processNIF", "processWakeUp" });
		// Tags for ZWaveThermostatSetpoint, 20 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveThermostatSetpoint", new String[] { "ZWaveThermostatSetpoint", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getAttributes", "getDeviceClassInterface", "getRange", "getSetpoint", "getType", "getUIDPostfix", "getValue", "init", "initAttributes", "initType", "messagesReceived", "poll", "processNIF", "processWakeUp", "setValue" });
		// Last tags put of this part, for the notification aggregate SPI.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveNotificationAggregateSpi", new String[] { "ZWaveNotificationAggregateSpi", "dispose", "getChildInstances", "getDeviceClassInterface", "init" });
	}

    // entries of part 254
    static {
	   // Services-tree key with two strings. The impl-tree NotificationV3Info key in a later part
	   // is a separate entry with its own array.
	   class2names.put("com.zalnoren.mbs.services.zwave.commandclasses.CCNotificationV3", new String[] { "CCNotificationV3", "getNotification" } );
	   // 15 strings: seven own names, then eight for three nested types. The nested groups are not
	   // alphabetical here, since SupportedEventsReport comes before SupportedAlarmTypesReport, so
	   // only the names declared directly on the class can be assumed sorted.
	   class2names.put("com.zalnoren.mbs.services.zwave.commandclasses.CCAlarm", new String[] { "CCAlarm", "getAlarmType", "getCachedSupportedAlarmTypes", "getCachedSupportedEvents", "getSupportedAlarmTypes", "getSupportedEvents", "setAlarmType", "AlarmReport::AlarmReport", "AlarmReport::parseAlarmReport", "AlarmReport::toString", "SupportedEventsReport::SupportedEventsReport", "SupportedEventsReport::toString", "SupportedAlarmTypesReport::SupportedAlarmTypesReport", "SupportedAlarmTypesReport::parseBitmask", "SupportedAlarmTypesReport::toString" } );
	
	   // Leaf tag one segment below "zwave.cc".
	   tag2desc.put("zwave.cc.notification", "Z-Wave Notification Command Class");
	   // Parent of the notification tag above.
	   tag2desc.put("zwave.cc", "Z-Wave Command Classes");
	   // Tag for the API layer, one segment below the root.
	   tag2desc.put("zwave.api", "Z-Wave API");
	   // Root tag "zwave"; every tag2desc key in this class starts with it.
	   tag2desc.put("zwave", "Z-Wave");
	
	   // Tags for the notification key, two strings like its class2names entry.
	   class2tags.put("com.zalnoren.mbs.services.zwave.commandclasses.CCNotificationV3", new String[] { "CCNotificationV3", "getNotification" } );
	   // Tags for the alarm key, carrying the same nested "Type::member" names in the same order.
	   class2tags.put("com.zalnoren.mbs.services.zwave.commandclasses.CCAlarm", new String[] { "CCAlarm", "getAlarmType", "getCachedSupportedAlarmTypes", "getCachedSupportedEvents", "getSupportedAlarmTypes", "getSupportedEvents", "setAlarmType", "AlarmReport::AlarmReport", "AlarmReport::parseAlarmReport", "AlarmReport::toString", "SupportedEventsReport::SupportedEventsReport", "SupportedEventsReport::toString", "SupportedAlarmTypesReport::SupportedAlarmTypesReport", "SupportedAlarmTypesReport::parseBitmask", "SupportedAlarmTypesReport::toString" } );
	}

    // entries of part 255
    static {
   // class names:
   class2names.put("com.zalnoren.mbs.impl.services.zwave.config.provider.ZWCfgProperties",new String[] /* tags */ {"ZWCfgProperties","parse"});
   // Eight strings; toFixedLenHEXString also appears in the Util entry of the first block, and the
   // two are told apart only by the key.
   class2names.put("com.zalnoren.mbs.impl.services.zwave.config.provider.ZWCfgProvider",new String[] /* tags */ {"ZWCfgProvider","findConfigPropertiesURL","getConfigForDevice","getManufacturerSpecificInfo","getZWAutoconfigMfHeader","loadCustomConfigClass","toFixedLenHEXString","wrappedGetConfigForDevice"});
   // 11 strings; among the Activator keys in this class only this one lists addingService,
   // modifiedService and removedService. The last two names belong to the nested WakeUpConfig.
   class2names.put("com.zalnoren.mbs.impl.services.zwave.config.provider.Activator",new String[] /* tags */ {"Activator","addingService","getPropertyAsBoolean","getPropertyAsInt","getPropertyAsString","modifiedService","removedService","start","stop","WakeUpConfig::WakeUpConfig","WakeUpConfig::updated"});
   // tag names:
   class2tags.put("com.zalnoren.mbs.impl.services.zwave.config.provider.ZWCfgProperties",new String[] /* tags */ {"ZWCfgProperties","parse"});
   // Tags for the config provider, the same eight strings.
   class2tags.put("com.zalnoren.mbs.impl.services.zwave.config.provider.ZWCfgProvider",new String[] /* tags */ {"ZWCfgProvider","findConfigPropertiesURL","getConfigForDevice","getManufacturerSpecificInfo","getZWAutoconfigMfHeader","loadCustomConfigClass","toFixedLenHEXString","wrappedGetConfigForDevice"});
   // Tags for this Activator, the same 11 strings including the WakeUpConfig pair.
   class2tags.put("com.zalnoren.mbs.impl.services.zwave.config.provider.Activator",new String[] /* tags */ {"Activator","addingService","getPropertyAsBoolean","getPropertyAsInt","getPropertyAsString","modifiedService","removedService","start","stop","WakeUpConfig::WakeUpConfig","WakeUpConfig::updated"});
  }

    // entries of part 256
    static {
        // Seven strings written one per line; the layout has no effect on the array built.
        class2names.put("com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClassPreFIMCompatible", new String[] {
        "ZWaveMetaDeviceClassPreFIMCompatible"
        , "getOperationMetaData"
        , "getOperationNames"
        , "getPropertyMetaData"
        , "getPropertyNames"
        , "getType"
        , "getUIDPostfix"
        });
        // Key in the api.utils package; three strings.
        class2names.put("com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.utils.ZWaveHDMAdapterUtils", new String[] {
        "ZWaveHDMAdapterUtils"
        , "getCommandClassDeepSearch"
        , "getCommandClassSecurityPrioritySearch"
        });
        // 21 strings; the create* names sort by the letter after "create", 'I' < 'U' < 'Z', and
        // then "createZWaveD" < "createZWaveI" < "createZWaveU".
        class2names.put("com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass", new String[] {
        "ZWaveMetaDeviceClass"
        , "createIllegalArgumentException"
        , "createUnsupportedOperationException"
        , "createZWaveDeviceSpiException"
        , "createZWaveInsufficientInformationException"
        , "createZWaveUnsupportedDeviceException"
        , "dispose"
        , "doGetAfterSet"
        , "getAfterSet"
        , "getAttributes"
        , "getCommandClass"
        , "getItemMetadata"
        , "getMessageListenerChannels"
        , "getName"
        , "getObjectClass"
        , "getTags"
        , "getUID"
        , "getUIDPostfix"
        , "init"
        , "setName"
        , "setTags"
        });
        // Tag for the adapter API.
        tag2desc.put("zwave.da.adapter.api", "Z-Wave DA Adapter API");
        // API utils tag; the tag ends in "util" while the package key ends in "utils".
        tag2desc.put("zwave.da.adapter.api.util", "Z-Wave DA Adapter API Utils");
        // API base tag; none of the class keys in this part has a base package.
        tag2desc.put("zwave.da.adapter.api.base", "Z-Wave DA Adapter API Base");
        // Tags for the pre-FIM compatible key, the same seven strings.
        class2tags.put("com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClassPreFIMCompatible", new String[] {
        "ZWaveMetaDeviceClassPreFIMCompatible"
        , "getOperationMetaData"
        , "getOperationNames"
        , "getPropertyMetaData"
        , "getPropertyNames"
        , "getType"
        , "getUIDPostfix"
        });
        // Tags for the adapter utils key, three strings.
        class2tags.put("com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.utils.ZWaveHDMAdapterUtils", new String[] {
        "ZWaveHDMAdapterUtils"
        , "getCommandClassDeepSearch"
        , "getCommandClassSecurityPrioritySearch"
        });
        // Tags for the meta device class key, the same 21 strings.
        class2tags.put("com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass", new String[] {
        "ZWaveMetaDeviceClass"
        , "createIllegalArgumentException"
        , "createUnsupportedOperationException"
        , "createZWaveDeviceSpiException"
        , "createZWaveInsufficientInformationException"
        , "createZWaveUnsupportedDeviceException"
        , "dispose"
        , "doGetAfterSet"
        , "getAfterSet"
        , "getAttributes"
        , "getCommandClass"
        , "getItemMetadata"
        , "getMessageListenerChannels"
        , "getName"
        , "getObjectClass"
        , "getTags"
        , "getUID"
        , "getUIDPostfix"
        , "init"
        , "setName"
        , "setTags"
        });
    }

    // entries of part 257
    static {
		// The three maps are built in this static block, so they are filled before any other code
		// can read them. A reader that reaches LogMeta sees every entry below. Later writes
		// through these public fields get no such guarantee, because HashMap is not synchronized.
		// Nothing in this initializer puts any entries into this map, so a lookup here returns
		// null for every tag.
		// Key rule for both class maps: the key is the fully qualified class name. A lookup by
		// simple name, or for a class not listed here, returns null, so callers must handle a
		// missing entry.
		// Rules for each value array. Names declared directly on the class come first, with the
		// class name itself included. They are sorted by String.compareTo, so uppercase sorts
		// before '_' and '_' sorts before lowercase. Nested-type entries follow as
		// "Nested::method", with the nested constructor listed first. An overloaded method appears
		// only once, because names carry no signature.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExGETSTATE", 
				new String[]{"CommandExGETSTATE", "execute", "getCommandInfo", "getInstance"});
		// Nine strings in the form the *Info keys share: fillCache, getCommandClass,
		// resetFailCounter, restore, store and toString, plus getUTCDateTime and setUTCDateTime.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.TimeParametersInfo", 
				new String[]{"TimeParametersInfo", "fillCache", "getCommandClass", "getUTCDateTime", "resetFailCounter", "restore", "setUTCDateTime", "store", "toString"});
		// 11 strings; "crc16" precedes "crc16ccitt" because it is its prefix.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.CRC16EncapInfo", 
				new String[]{"CRC16EncapInfo", "crc16", "crc16ccitt", "decapsulate", "encapsulateAndSend", "fillCache", "getCommandClass", "resetFailCounter", "restore", "store", "toString"});
		// 11 strings; status precedes store because 'a' < 'o' in the third letter.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.BinarySwitchInfo", 
				new String[]{"BinarySwitchInfo", "fillCache", "getCommandClass", "off", "on", "resetFailCounter", "restore", "setOnOff", "status", "store", "toString"});
		// Five strings: the four names every CommandEx key in this part starts with, plus
		// printUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExVERSION", 
				new String[]{"CommandExVERSION", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Five strings, with printUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExUSERCODE", 
				new String[]{"CommandExUSERCODE", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Five strings; this command lists printHelp instead of printUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExMULTICHANNELASSOCIATION", 
				new String[]{"CommandExMULTICHANNELASSOCIATION", "execute", "getCommandInfo", "getInstance", "printHelp"});
		// Six strings: allowInsecure, getCommandClassId, getVersion, handleMessage and
		// updateConfig after the class name.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.DeviceResetLocally", 
				new String[]{"DeviceResetLocally", "allowInsecure", "getCommandClassId", "getVersion", "handleMessage", "updateConfig"});
		// 18 strings; storeWakeUpV1IntervalReport precedes storeWakeUpV2IntervalReport because '1'
		// < '2'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.WakeUpInfo", 
				new String[]{"WakeUpInfo", "doGetWakeUpInterval", "doSendWakeUpNoMoreInfo", "doSetWakeUpInterval", "fillCache", "getCachedWakeUpInterval", "getCommandClass", "getWakeUpInterval", "resetFailCounter", "restore", "restoreWakeUpIntervalReport", "sendWakeUpNoMoreInfo", "setCache", "setWakeUpInterval", "store", "storeWakeUpV1IntervalReport", "storeWakeUpV2IntervalReport", "toString"});
		// Nine strings: five own names, then four for the nested CIPData, constructor first and
		// the rest sorted.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.CCInfoProviderRegistryBase", 
				new String[]{"CCInfoProviderRegistryBase", "createInstance", "getCIPForCC", "isInRange", "register", "CIPData::CIPData", "CIPData::compareTo", "CIPData::equals", "CIPData::hashCode"});
		// Four strings, the base command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExAPPNIF", 
				new String[]{"CommandExAPPNIF", "execute", "getCommandInfo", "getInstance"});
		// Nine strings; "get" and "set" stand alone as single names.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.BasicInfo", 
				new String[]{"BasicInfo", "fillCache", "get", "getCommandClass", "resetFailCounter", "restore", "set", "store", "toString"});
		// Five strings with printUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExDOORLOCKLOGGING", 
				new String[]{"CommandExDOORLOCKLOGGING", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Ten strings; encapsulateAndSend precedes encapsulateAndSendV1 as its prefix, and both
		// precede encapsulateSendAndListen since 'A' < 'S'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiInstanceChannelBase", 
				new String[]{"MultiInstanceChannelBase", "encapsulate", "encapsulateAndSend", "encapsulateAndSendV1", "encapsulateSendAndListen", "encapsulateSendAndListenV1", "getCachedClassInstances", "getClassInstances", "getClassInstancesV1", "getEncapCmdSourceInstance"});
		// Four strings, the base command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSETLEARNMODE", 
				new String[]{"CommandExSETLEARNMODE", "execute", "getCommandInfo", "getInstance"});
		// Ten strings: six own, then DevInfoOutputStream before DevInfoInputStream. The nested
		// groups keep that order even though "I" sorts before "O".
		class2names.put("com.zalnoren.mbs.impl.services.zwave.DevDataStoreV10", 
				new String[]{"DevDataStoreV10", "restoreCommandClassInfo", "restoreGenericDeviceInfo", "storeCommandClassInfo", "storeDataVersion", "storeGenericDeviceInfo", "DevInfoOutputStream::DevInfoOutputStream", "DevInfoOutputStream::writeTo", "DevInfoInputStream::DevInfoInputStream", "DevInfoInputStream::readFrom"});
		// Four strings, the base command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExNETMAINTENANCE", 
				new String[]{"CommandExNETMAINTENANCE", "execute", "getCommandInfo", "getInstance"});
		// Five strings with printUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExALARM", 
				new String[]{"CommandExALARM", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Seven strings; unlike the other supported-class keys near it, this list has no
		// getVersion but adds run and testNodeSet.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.PowerLevel", 
				new String[]{"PowerLevel", "allowInsecure", "getCommandClassId", "handleMessage", "run", "testNodeSet", "updateConfig"});
		// Seven strings; execSet precedes execute because 'S' (83) < 'u' (117).
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATFANMODE", 
				new String[]{"CommandExTHERMOSTATFANMODE", "execSet", "execute", "getCommandInfo", "getInstance", "printBits", "printUsage"});
		// Nine strings: six own, then AssociationReportEx and R2FListener, the latter with its
		// constructor and responseToFollow.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiAssociationBase", 
				new String[]{"MultiAssociationBase", "getGroupings", "getMultiInstanceAssociation", "handleReport", "removeAssociation", "setAssociation", "AssociationReportEx::AssociationReportEx", "R2FListener::R2FListener", "R2FListener::responseToFollow"});
		// Length-1 array for this serial API data class.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.serialapi.NodeInfoData", 
				new String[]{"NodeInfoData"});
		// Four strings, the base command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExBATTERY", 
				new String[]{"CommandExBATTERY", "execute", "getCommandInfo", "getInstance"});
		// 23 strings: 17 own, then six for the nested SupportedAssociationInfo; getGroupNameUtf8
		// precedes getGroupProfile since 'N' < 'P'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.Association", 
				new String[]{"Association", "allowInsecure", "createGetResponseMessage", "createNoNodesInGroupMessage", "getCommandClassId", "getGroupNameUtf8", "getGroupProfile", "getLifelineNodeId", "getNodesFromData", "getVersion", "handleGet", "handleGroupingsGet", "handleMessage", "handleRemove", "handleSet", "storeData", "updateConfig", "SupportedAssociationInfo::SupportedAssociationInfo", "SupportedAssociationInfo::readNodes", "SupportedAssociationInfo::readObject", "SupportedAssociationInfo::readVersion1Data", "SupportedAssociationInfo::writeNodes", "SupportedAssociationInfo::writeObject"});
		// Seven strings including printArr before printUsage ('A' < 'U').
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSIMPLEAVCONTROL", 
				new String[]{"CommandExSIMPLEAVCONTROL", "execSet", "execute", "getCommandInfo", "getInstance", "printArr", "printUsage"});
		// 34 strings: 31 own and three for NetworkKeyExt. cleanNode precedes
		// clearFirmwareUpdateRunning since 'n' < 'r', and setDB precedes setNetworkKey since 'D' <
		// 'N'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.DataSource", 
				new String[]{"DataSource", "cleanDeviceConfigState", "cleanNetworkDevicesConfigStates", "cleanNode", "clearFirmwareUpdateRunning", "getDeviceConfigStateHomeIdName", "getDeviceConfigStateName", "getMaintainerStateName", "getNetworkKey", "getNetworkKeyFromAlternativeStorage", "getNodeData", "getNodeName", "getSupportedClassInfoNode", "isFirmwareUpdateRunning", "listFirmwareUpdateRunning", "readDeviceConfigState", "readMaintainerState", "readNetworkDevicesConfigStates", "readNode", "readSupportedAssociationInfo", "setDB", "setNetworkKey", "setNetworkKeyInAlternativeStorage", "setSystemPropertiesAccess", "storeFirmwareUpdateRunning", "writeDeviceConfigState", "writeMaintainerState", "writeNetworkDevicesConfigStates", "writeNode", "writeString", "writeSupportedAssociationInfo", "NetworkKeyExt::NetworkKeyExt", "NetworkKeyExt::readObject", "NetworkKeyExt::writeObject"});
		// 15 strings; execGet precedes execGetSupportedColors as its prefix, and execute follows
		// the exec* names with capital letters.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCOLORSWITCH", 
				new String[]{"CommandExCOLORSWITCH", "colorsToString", "exceedToLength", "execGet", "execGetSupportedColors", "execSet", "execStartLevelChange", "execStopLevelChange", "execute", "generateMask", "getColorsInfo", "getCommandInfo", "getInstance", "printColorsReport", "printUsage"});
		// Four strings, the base command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCANCELADDNODE", 
				new String[]{"CommandExCANCELADDNODE", "execute", "getCommandInfo", "getInstance"});
		// Three strings: the class name, encapsulateAndSend and setNext.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.DefaultMessageEncapsulator", 
				new String[]{"DefaultMessageEncapsulator", "encapsulateAndSend", "setNext"});
		// Three strings; progressChanged precedes statusChanged since 'p' < 's'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.FirmwareUpdateListenerImpl", 
				new String[]{"FirmwareUpdateListenerImpl", "progressChanged", "statusChanged"});
		// Six strings in the supported-class form with getVersion.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.WakeUp", 
				new String[]{"WakeUp", "allowInsecure", "getCommandClassId", "getVersion", "handleMessage", "updateConfig"});
		// 22 strings: 19 own, then three for DefaultReportListener. handleUnexpectedMessage
		// precedes handleUnexpectedMessageAndException as its prefix.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.TZWaveCommandClass", 
				new String[]{"TZWaveCommandClass", "checkCtrlState", "checkExpectedReport", "createMesage", "encapsulateMayBeMultiChannel", "fillValue", "getController", "getDevice", "getInstance", "getNodeInfo", "getValue", "handleUnexpectedMessage", "handleUnexpectedMessageAndException", "isSecure", "send", "sendAndListen", "sendMayBeMultiChannel", "sendMayBeMultiChannelAndListen", "toAssignReturnRoute", "DefaultReportListener::DefaultReportListener", "DefaultReportListener::createTimer", "DefaultReportListener::responseToFollow"});
		// 11 strings; getAlarm precedes getCachedSupportedTypes since 'A' < 'C'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.SensorAlarmInfo", 
				new String[]{"SensorAlarmInfo", "fillCache", "getAlarm", "getCachedSupportedTypes", "getCommandClass", "getSupportedTypes", "parseSupportedTypes", "resetFailCounter", "restore", "store", "toString"});
		// Five strings with printUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTIMEPARAMETERS", 
				new String[]{"CommandExTIMEPARAMETERS", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// 14 strings; createSetPayload sorts right after the class name and before fillCache.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ClimateControlScheduleInfo", 
				new String[]{"ClimateControlScheduleInfo", "createSetPayload", "fillCache", "getChangeCounter", "getCommandClass", "getDaySchedule", "getOverride", "parseReportPayload", "resetFailCounter", "restore", "setDaySchedule", "setOverride", "store", "toString"});
		// Four strings, the base command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCANCELREMOVENODE", 
				new String[]{"CommandExCANCELREMOVENODE", "execute", "getCommandInfo", "getInstance"});
		// Nine strings: the shared *Info names plus getSetback and setSetback.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatSetbackInfo", 
				new String[]{"ThermostatSetbackInfo", "fillCache", "getCommandClass", "getSetback", "resetFailCounter", "restore", "setSetback", "store", "toString"});
		// 12 strings: nine own, then three for SecurityDeencapsulator. handleMessage precedes
		// handleNONCE_GET because 'M' < 'N'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.Security", 
				new String[]{"Security", "allowInsecure", "getCommandClassId", "getInstance", "getVersion", "handleMessage", "handleNONCE_GET", "tryToDecryptMessageWithNormalKey", "updateConfig", "SecurityDeencapsulator::SecurityDeencapsulator", "SecurityDeencapsulator::encapsulateAndSend", "SecurityDeencapsulator::setNext"});
		// Five strings; this command lists printSendUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSEND", 
				new String[]{"CommandExSEND", "execute", "getCommandInfo", "getInstance", "printSendUsage"});
		// Nine strings; the nested BinarySensorReportImpl contributes only its constructor.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.BinarySensorInfo", 
				new String[]{"BinarySensorInfo", "fillCache", "get", "getCommandClass", "resetFailCounter", "restore", "store", "toString", "BinarySensorReportImpl::BinarySensorReportImpl"});
		// Three strings; configUpdated precedes getHandlerForClass.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.ApplicationCommandHandlersProvider", 
				new String[]{"ApplicationCommandHandlersProvider", "configUpdated", "getHandlerForClass"});
		// Eight strings; execGet, execList, execSet sort by 'G' < 'L' < 'S'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATSETPOINT", 
				new String[]{"CommandExTHERMOSTATSETPOINT", "execGet", "execList", "execSet", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Eight strings; getCCWakeUp precedes getCommandInfo because 'C' < 'o' in the fifth
		// letter.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExWAKEUP", 
				new String[]{"CommandExWAKEUP", "execGet", "execSet", "execute", "getCCWakeUp", "getCommandInfo", "getInstance", "printUsage"});
		// 21 strings: 16 own, then five for the nested Job; updateStage1Device precedes
		// updateStage2Device since '1' < '2'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.NetworkMaintainer", 
				new String[]{"NetworkMaintainer", "checkForStop", "doUpdateNetwork", "getAssociation", "getMultichannelAssociation", "readObject", "readQueue", "setControllerState", "stop", "updateNetwork", "updateStage1Device", "updateStage2Device", "wakeUpForDevice", "writeObject", "writeQueue", "writeStage3Queue", "Job::Job", "Job::equals", "Job::hashCode", "Job::readObject", "Job::writeObject"});
		// Five strings with printUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATSTATE", 
				new String[]{"CommandExTHERMOSTATSTATE", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Five strings: the supported-class form without getVersion.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.Version", 
				new String[]{"Version", "allowInsecure", "getCommandClassId", "handleMessage", "updateConfig"});
		// Six strings; the nested NodeFailedInfo adds only its constructor.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.FailedInvokeCounter", 
				new String[]{"FailedInvokeCounter", "addFailedCount", "checkFailedCount", "getTime", "resetCounters", "NodeFailedInfo::NodeFailedInfo"});
		// Length-1 array for this serial API data class.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.serialapi.MemoryIdData", 
				new String[]{"MemoryIdData"});
		// 20 strings: 16 own, then four nested names. getGroupings precedes getGroupingsReal as
		// its prefix.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.AssociationInfo", 
				new String[]{"AssociationInfo", "fillCache", "getAssociation", "getAssociationReal", "getCachedGroupings", "getCommandClass", "getGroupings", "getGroupingsReal", "getSpecificGroup", "handleReport", "removeAssociation", "resetFailCounter", "restore", "setAssociation", "store", "toString", "Res2FollowListener::Res2FollowListener", "AssociationReportImpl::AssociationReportImpl", "R2FListener::R2FListener", "R2FListener::responseToFollow"});
		// Four strings, the base command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExALLOWADDNODE", 
				new String[]{"CommandExALLOWADDNODE", "execute", "getCommandInfo", "getInstance"});
		// 13 strings; parseMode precedes parseSupportedModes since 'M' < 'S'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatFanModeInfo", 
				new String[]{"ThermostatFanModeInfo", "fillCache", "getCachedSupportedModes", "getCommandClass", "getMode", "getSupportedModes", "parseMode", "parseSupportedModes", "resetFailCounter", "restore", "setMode", "store", "toString"});
		// The longest array in this part, ending with nine nested types. Ordering example:
		// "ZWaveCtrl" (Z = 90) precedes "_allowAddNode" (_ = 95), which precedes
		// "addManagedRunnable" (a = 97); likewise handleApplicationCommandHandler, then
		// ...HandlerBridge ('B' = 66), then ...Handler_NEW.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl", 
				new String[]{"ZWaveCtrl", "_allowAddNode", "_allowRemoveNode", "_appNIF", "_assignRoute", "_calculateChecksum", "_cancelAddNode", "_cancelRemoveReplaceNode", "_checkNotifyForCancelledFirmwareUpdate", "_checkRemoveReplaceNode", "_cleanLocalImageFile", "_configDevice", "_createAssociation", "_deleteRoute", "_enableAutoRoute", "_enableSUCNode", "_fillFirmwareMD", "_firmwareUpdate", "_getCtrlAppNIF", "_getDeviceCount", "_getRoutingInfo", "_hasPairedDevices", "_isFailedNode", "_isFirmwareUpdateRunning", "_listAssociations", "_post", "_reinitDevice", "_removeAssociation", "_removeDeviceConfig", "_removeFailedNode", "_removeNode", "_replaceFailedNode", "_replaceNode", "_resetController", "_sendNIF", "_sendWithResponse", "_sendWithResponseToFollow", "_setApplicationNodeInfo", "_setDefaultApplicationNodeInfo", "_setLearnMode", "_setSUCNode", "_setSendContext", "_startNetworkMaintenance", "_streamToLocalImageFile", "addManagedRunnable", "addMessagePayloadToFrame", "addNetLoadTask", "caclulateNextDeviceForInterviewCheck", "calcRole", "checkChangeAutoRouteTxOption", "checkExpectedReport", "checkIfWUNMITooSoon", "checkLastBroadcastWakeUp", "checkLastWakeUpTooSoon", "cleanupAllDelayedMessages", "clearCurrentlyAddedDeviceInfo", "clearLastBroadcastWakeUp", "clearLastWakeUp", "clearWunmiSent", "completeInterviewIfNeeded", "createBroadcastFrameFromMessage", "createMulticastFrameFromMessage", "createSinglecastFrameFormMessage", "createVirtualDevice", "createZWaveDataFrame", "doInit", "exclusiveExec", "finishAddNode", "finishReplaceNode", "forceCapabilitiesUpdate", "getContextTargets", "getControllerCapabilities", "getControllerId", "getDeviceById", "getDeviceImplById", "getModeProperties", "getNetworkKey", "getNodeProtocolInfo", "getRadioFrequencyInfo", "getRemovingState", "getSecureInclusionStatus", "getSerialAPICapabilities", "getWrappedZWaveController", "getZWaveControllerEx", "getZWaveDeviceConfiguratorImpl", "handleAddNode", "handleApplicationCommandHandler", "handleApplicationCommandHandlerBridge", "handleApplicationCommandHandler_NEW", "handleApplicationControllerUpdate", "handleControllerReplication", "handleDeviceResetLocally", "handleIncommingCRC16EncapMessage", "handleIncommingSecureMessage", "handleLearnMode", "handleLocally", "handleMultichannelReport", "handleRemoveNode", "handleReplaceFailedNode", "handleRequestNodeNeighborUpdate", "handleUnsolicitedUpdateStateNodeInfoReceived", "handleUpdateStateAddDone", "handleUpdateStateDeleteDone", "handleUpdateStateSucId", "handleZWavePlusInfo", "internalStop", "isNodeConnectable", "isZWCtrlStopped", "listDevices", "messageFailed", "messageReceived", "messageSent", "processAppcliationCommandMessages_NEW", "readOrGenerateNetworkKey", "receivedData", "removeManagedRunnable", "requestNodeNeighborUpdate", "setControllerState", "setLastBroadcastWakeUp", "setLastWakeUp", "setRemovingState", "setSecureInclusionStatus", "setZWCtrlStopped", "specialPreInit", "stop", "updateNetworkFromSUCSIS", "waitIfDifferentDevice", "wunmiSent", "ApplicationCommandHandlerQueueProcessor::ApplicationCommandHandlerQueueProcessor", "ApplicationCommandHandlerQueueProcessor::run", "LearnModeReinitRunnable::LearnModeReinitRunnable", "LearnModeReinitRunnable::execute", "FrameProcessingRunnable::FrameProcessingRunnable", "FrameProcessingRunnable::run", "ReinitRunnable::ReinitRunnable", "ReinitRunnable::execute", "ResetReinitRunnable::ResetReinitRunnable", "ResetReinitRunnable::execute", "BackSinkImpl::BackSinkImpl", "BackSinkImpl::processMessage", "InitializationRunnable::InitializationRunnable", "InitializationRunnable::execute", "InitializationRunnable::processInitData", "InitializationRunnable::secondStageStartUp", "ZWaveControllerImpl::ZWaveControllerImpl", "ZWaveControllerImpl::_getTargets", "ZWaveControllerImpl::_messageFailed", "ZWaveControllerImpl::_messagePosted", "ZWaveControllerImpl::allowAddNode", "ZWaveControllerImpl::allowControllerShift", "ZWaveControllerImpl::allowRemoveNode", "ZWaveControllerImpl::assignReturnRoute", "ZWaveControllerImpl::cancelAddNode", "ZWaveControllerImpl::cancelFirmwareUpdate", "ZWaveControllerImpl::cancelMessage", "ZWaveControllerImpl::cancelRemoveNode", "ZWaveControllerImpl::cancelReplaceNode", "ZWaveControllerImpl::checkControllerState", "ZWaveControllerImpl::createAssociation", "ZWaveControllerImpl::deleteProvisioningEntry", "ZWaveControllerImpl::deleteReturnRoute", "ZWaveControllerImpl::fireMessageEvent", "ZWaveControllerImpl::firmwareUpdate", "ZWaveControllerImpl::forceNetworkUpdate", "ZWaveControllerImpl::getChipVersion", "ZWaveControllerImpl::getComPort", "ZWaveControllerImpl::getControllerState", "ZWaveControllerImpl::getControllerVersionString", "ZWaveControllerImpl::getDevice", "ZWaveControllerImpl::getDevices", "ZWaveControllerImpl::getHouseId", "ZWaveControllerImpl::getNodeId", "ZWaveControllerImpl::getProvisioningEntries", "ZWaveControllerImpl::getProvisioningEntry", "ZWaveControllerImpl::getRadioFrequency", "ZWaveControllerImpl::getRadioFrequencyBandwidth", "ZWaveControllerImpl::getRole", "ZWaveControllerImpl::getRoutingInfo", "ZWaveControllerImpl::getSUCNode", "ZWaveControllerImpl::getTxOptionAutoRoute", "ZWaveControllerImpl::getZWaveVersion", "ZWaveControllerImpl::isFailedNode", "ZWaveControllerImpl::isInclusion", "ZWaveControllerImpl::isOnOtherNetwork", "ZWaveControllerImpl::isPrimary", "ZWaveControllerImpl::isRealPrimary", "ZWaveControllerImpl::isRemovableReplaceableNode", "ZWaveControllerImpl::isSIS", "ZWaveControllerImpl::isSUC", "ZWaveControllerImpl::isSUCPresent", "ZWaveControllerImpl::isSUCSIS", "ZWaveControllerImpl::isSecondary", "ZWaveControllerImpl::listAssociations", "ZWaveControllerImpl::post", "ZWaveControllerImpl::removeAssociation", "ZWaveControllerImpl::removeFailedNode", "ZWaveControllerImpl::removeNode", "ZWaveControllerImpl::replaceFailedNode", "ZWaveControllerImpl::resetController", "ZWaveControllerImpl::sendNodeInfoFrame", "ZWaveControllerImpl::sendWithResponse", "ZWaveControllerImpl::sendWithResponseToFollow", "ZWaveControllerImpl::setApplicationNodeInfo", "ZWaveControllerImpl::setLearnMode", "ZWaveControllerImpl::setProvisioningEntry", "ZWaveControllerImpl::setSUCNode", "ZWaveControllerImpl::setSendContext", "ZWaveControllerImpl::setTxOptionAutoRoute", "ZWaveControllerImpl::startNetworkMaintenance", "ZWaveControllerImpl::updateDeviceInfo", "ZWaveControllerImpl::validateTimeOut", "ManagedRunnable::ManagedRunnable", "ManagedRunnable::cancel", "ManagedRunnable::execute", "ManagedRunnable::run"});
		// Seven strings; isCorrectParams and parseNodeId follow the four base command names.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExNEIGHBOURINFO", 
				new String[]{"CommandExNEIGHBOURINFO", "execute", "getCommandInfo", "getInstance", "isCorrectParams", "parseNodeId", "printNeighbours"});
		// Four strings, the base command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSETSUC", 
				new String[]{"CommandExSETSUC", "execute", "getCommandInfo", "getInstance"});
		// Nine strings; execCapture, execEncap, execFind sort by 'C' < 'E' < 'F'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExMULTICHANNEL", 
				new String[]{"CommandExMULTICHANNEL", "execCapture", "execEncap", "execFind", "execute", "getCommandInfo", "getInstance", "printArr", "printUsage"});
		// Six strings in the supported-class form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.MultiChannel", 
				new String[]{"MultiChannel", "allowInsecure", "getCommandClassId", "getVersion", "handleMessage", "updateConfig"});
		// Ten strings; checkIsVersionSupported sorts before fillCache.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.IndicatorInfo", 
				new String[]{"IndicatorInfo", "checkIsVersionSupported", "fillCache", "get", "getCommandClass", "resetFailCounter", "restore", "set", "store", "toString"});
		// Eight strings: the shared *Info names plus get.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.BatteryInfo", 
				new String[]{"BatteryInfo", "fillCache", "get", "getCommandClass", "resetFailCounter", "restore", "store", "toString"});
		// Ten strings; reportZWavePlusInfo precedes resetFailCounter because 'p' < 's' in the
		// third letter.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ZWavePlusInfo", 
				new String[]{"ZWavePlusInfo", "fillCache", "getCachedZWavePlusInfo", "getCommandClass", "getZWavePlusInfo", "reportZWavePlusInfo", "resetFailCounter", "restore", "store", "toString"});
		// Long array ending in three nested types: DataStore, ZWaveDeviceImpl and DelayedMessage.
		// createNonMultiChannelInfos precedes ctt_workaround_basicTypes_matches since 'r' < 't',
		// and getCIPForCC precedes getCIPForCC_OLD as its prefix.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.ZWaveDev", 
				new String[]{"ZWaveDev", "addAssociationTask", "addDelayedMessage", "checkAddEndpointCCsInSupported", "checkAddSecureCCVersion", "classesEqualsIgnoreCCBasic", "cleanupDelayedMessages", "createClassInfoProviders", "createEndpointInfos", "createMainChannelInfos", "createNonMultiChannelInfos", "ctt_workaround_basicTypes_matches", "doExclusiveSecureInclusion", "doInstancesFillCache", "doReadVersions", "doSecureInclusion", "doVersionsFillCache", "ensurezwCCSize", "ensurezwCCsSize", "ensurezwSecureCCsSize", "equals", "fillInfosCache", "getBuggyCmdsInfo", "getCIPForCC", "getCIPForCC_OLD", "getCommandClassInfo", "getQuallityStatistics", "getZWaveDevice", "hasClass", "hasSecureClass", "hashCode", "isMultiChannel", "isSecureMultiChannel", "messagePosted", "readFullDeviceInfo", "removeDelayedMessage", "resetCIPFailedCounters", "resetFailedCounters", "rfdiCheckAddEndpointCCsInSupported", "rfdiProcessManufacturerSpecific", "rfdiProcessMultiChannel", "rfdiProcessSecureClasses", "rfdiProcessSecureVersion", "rfdiProcessSecureVersionForNonSecureCC", "rfdiProcessSecurity", "rfdiProcessVersion", "rfdiRequestNodeInfo", "rfdiTrySecureCommunication", "run", "saveFailure", "storeDeviceInfo", "storeDeviceInfoInt", "toString", "updateInfo", "wakeEventReceived", "DataStore::DataStore", "DataStore::cleanStoredData", "DataStore::readObject", "DataStore::readStoredDeviceInfo", "DataStore::storeDeviceInfo", "DataStore::writeObject", "ZWaveDeviceImpl::ZWaveDeviceImpl", "ZWaveDeviceImpl::canControlCommandClass", "ZWaveDeviceImpl::canSecureControlCommandClass", "ZWaveDeviceImpl::copyArray", "ZWaveDeviceImpl::getBasicType", "ZWaveDeviceImpl::getCommandClasses", "ZWaveDeviceImpl::getConnectionStatistics", "ZWaveDeviceImpl::getControlledCommandClasses", "ZWaveDeviceImpl::getDataVersion", "ZWaveDeviceImpl::getGenericClass", "ZWaveDeviceImpl::getNodeID", "ZWaveDeviceImpl::getSecureClasses", "ZWaveDeviceImpl::getSecureControlledCommandClasses", "ZWaveDeviceImpl::getSecureInclusionStatus", "ZWaveDeviceImpl::getSecureZWaveCommandClass", "ZWaveDeviceImpl::getSecureZWaveCommandClassSpecial", "ZWaveDeviceImpl::getSecurityLevel", "ZWaveDeviceImpl::getSpecificClass", "ZWaveDeviceImpl::getVersion", "ZWaveDeviceImpl::getZWaveCommandClass", "ZWaveDeviceImpl::getZWaveCommandClassInDepth", "ZWaveDeviceImpl::getZWaveCommandClassSpecial", "ZWaveDeviceImpl::isAllInfoAvailable", "ZWaveDeviceImpl::isFliRS", "ZWaveDeviceImpl::isPlus", "ZWaveDeviceImpl::isSleepingDevice", "ZWaveDeviceImpl::supportsCommandClass", "ZWaveDeviceImpl::supportsSecureCommandClass", "ZWaveDeviceImpl::toDescriptiveString", "ZWaveDeviceImpl::toString", "DelayedMessage::DelayedMessage", "DelayedMessage::equals"});
		// Five strings; getCurrentTime, getPassedTime, getStartTime follow 'C' < 'P' < 'S'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.TimeCheck", 
				new String[]{"TimeCheck", "getCurrentTime", "getPassedTime", "getStartTime", "passed"});
		// 11 strings; getPowerLevel precedes getTestNodePowerLevel since 'P' < 'T'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.PowerLevelInfo", 
				new String[]{"PowerLevelInfo", "fillCache", "getCommandClass", "getPowerLevel", "getTestNodePowerLevel", "resetFailCounter", "restore", "setPowerLevel", "setTestNodePowerLevel", "store", "toString"});
		// Seven strings; execute precedes executeCCCommand and executeGet as their prefix, and 'C'
		// < 'G' orders those two.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCLIMATESCHEDULE", 
				new String[]{"CommandExCLIMATESCHEDULE", "execute", "executeCCCommand", "executeGet", "getCCSI", "getCommandInfo", "getInstance"});
		// Four strings, the base command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExREMOVENODE", 
				new String[]{"CommandExREMOVENODE", "execute", "getCommandInfo", "getInstance"});
		// 23 strings; stopLevelChange precedes store because 'p' < 'r' in the fourth letter.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ColorSwitchInfo", 
				new String[]{"ColorSwitchInfo", "convertDuration", "fillCache", "getAllColors", "getCachedSupportedColors", "getColor", "getCommandClass", "getSupportedColors", "isDurationSupported", "readByteArray", "resetFailCounter", "restore", "setColor", "setColors", "startLevelChange", "stopLevelChange", "store", "toString", "validateColor", "validateColorId", "validateNumberOfColorComponets", "validateTransitionDuration", "writeByteArray"});
		// Four strings, the base command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExON", 
				new String[]{"CommandExON", "execute", "getCommandInfo", "getInstance"});
		// Four strings, the base command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExALLOWCTRLSHIFT", 
				new String[]{"CommandExALLOWCTRLSHIFT", "execute", "getCommandInfo", "getInstance"});
		// 22 strings; restoreCommandClassInfoForSingleInstance precedes restoreCommandClassInfos
		// because after "Info" 'F' (70) < 's' (115).
		class2names.put("com.zalnoren.mbs.impl.services.zwave.DevDataStoreV9", 
				new String[]{"DevDataStoreV9", "readObject", "readSpecialCCInfos", "restoreCommandClassInfo", "restoreCommandClassInfoForMultipleInstances", "restoreCommandClassInfoForSingleInstance", "restoreCommandClassInfos", "restoreControlledClasses", "restoreGenericDeviceInfo", "restoreMultiChannelInfo", "restoreSecureClasses", "restoreSupportedClasses", "restoreVersionInfo", "storeCommandClassInfo", "storeCommandClassInfos", "storeControlledClasses", "storeDataVersion", "storeGenericDeviceInfo", "storeSecureClasses", "storeSpecialCCInfos", "storeSupportedClasses", "writeObject"});
		// Seven strings including main; next precedes nextBytes and nextLong as their prefix.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.InternalRandom", 
				new String[]{"InternalRandom", "addSeedMaterial", "internalReseed", "main", "next", "nextBytes", "nextLong"});
		// 12 strings; getFrame precedes getFrameBuffer and getFrameType as their prefix.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.ZWaveDataFrame", 
				new String[]{"ZWaveDataFrame", "addPayload", "createMessage", "getCtrlCommand", "getFrame", "getFrameBuffer", "getFrameType", "getPayload", "init", "isRequest", "parse", "toString"});
		// Seven strings: just the shared *Info names.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.DeviceResetLocallyInfo", 
				new String[]{"DeviceResetLocallyInfo", "fillCache", "getCommandClass", "resetFailCounter", "restore", "store", "toString"});
		// 18 strings; getVarShort precedes getVars because 'S' < 's', and the two R2FListener
		// names come last.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ConfigurationInfo", 
				new String[]{"ConfigurationInfo", "fillCache", "getCommandClass", "getVar", "getVarByte", "getVarInt", "getVarShort", "getVars", "handleReport", "resetFailCounter", "resetToDefault", "restore", "setVar", "setVars", "store", "toString", "R2FListener::R2FListener", "R2FListener::responseToFollow"});
		// Five strings with printUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATFANSTATE", 
				new String[]{"CommandExTHERMOSTATFANSTATE", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Nine strings; getLoggingRecord precedes getSupportedRecordsNumber.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.DoorLockLoggingInfo", 
				new String[]{"DoorLockLoggingInfo", "fillCache", "getCommandClass", "getLoggingRecord", "getSupportedRecordsNumber", "resetFailCounter", "restore", "store", "toString"});
		// Four strings, the base command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSTATUS", 
				new String[]{"CommandExSTATUS", "execute", "getCommandInfo", "getInstance"});
		// Five strings with printUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExMETER", 
				new String[]{"CommandExMETER", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Impl-tree key with three strings; the services-tree CCNotificationV3 entry is a
		// different key.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.NotificationV3Info", 
				new String[]{"NotificationV3Info", "getCommandClass", "getNotification"});
		// Eight strings: the shared *Info names plus getCachedGroupings.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiInstanceAssociationInfo", 
				new String[]{"MultiInstanceAssociationInfo", "fillCache", "getCachedGroupings", "getCommandClass", "resetFailCounter", "restore", "store", "toString"});
		// Here element 0 is "MAC" and the class name is element 1, because the names declared on
		// the class are sorted together and 'M' < 'S'. Code must not assume index 0 holds the
		// simple class name.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.SecurityInfo", 
				new String[]{"MAC", "SecurityInfo", "bytesToLong", "checkGenerateKeys", "decrypt", "encapsulate", "encapsulateAndSend", "encapsulateSendAndListen", "encrypt", "fillCache", "getCommandClass", "getCryptoPartAlignedTo16bytes", "getFullIV", "getInternalNonce", "getInternalNonceMessage", "getNonce", "getScheme", "getSecureInclusionLastCommand", "getSecureInclusionStatus", "getSupportedCommandClasses", "insertReceiverNonceID", "internalSend", "longToBytes", "removeInternalNonce", "reportNetworkKeyVerify", "reportNonce", "reportScheme", "reportSchemeSecure", "reportSupportedCommmandClasses", "resetFailCounter", "restore", "setNetworkKey", "setSchemeInherit", "store", "toString", "SecureRunnable::SecureRunnable", "SecureRunnable::run", "SecureRunnable::secureRun", "SupportedCCReport::SupportedCCReport", "SupportedCCReport::handleReport", "SupportedCCReport::responseToFollow", "Nonce::Nonce", "Nonce::equals", "Nonce::getOuterType", "Nonce::hashCode", "SequenceListener::SequenceListener", "SequenceListener::composeResponse", "SequenceListener::findMultiChannelOffset", "SequenceListener::getResponse", "SequenceListener::responseToFollow"});
		// Five strings with printUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExPOWERLEVEL", 
				new String[]{"CommandExPOWERLEVEL", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Four strings, the base command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExOFF", 
				new String[]{"CommandExOFF", "execute", "getCommandInfo", "getInstance"});
		// Six strings in the supported-class form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.ApplicationCommandHandler", 
				new String[]{"ApplicationCommandHandler", "allowInsecure", "getCommandClassId", "getVersion", "handleMessage", "updateConfig"});
		// Four strings, the base command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExISFAILED", 
				new String[]{"CommandExISFAILED", "execute", "getCommandInfo", "getInstance"});
		// 13 strings; removeZeroBytesInEnd precedes resetFailCounter since 'm' < 's' in the third
		// letter.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.SimpleAVControlInfo", 
				new String[]{"SimpleAVControlInfo", "fillCache", "getCachedSupportedAVCommands", "getCommandClass", "getReportsNumber", "getSupportedAVCommands", "parseSupportedAVCommands", "removeZeroBytesInEnd", "resetFailCounter", "restore", "setCommands", "store", "toString"});
		// Five strings with printUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExINDICATOR", 
				new String[]{"CommandExINDICATOR", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// 12 strings. The key writes "SetPoint" with a capital P, while the item keys write
		// "Setpoint"; lookups are case-sensitive.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatSetPointInfo", 
				new String[]{"ThermostatSetPointInfo", "fillCache", "getCachedSupportedTypes", "getCommandClass", "getSetPoint", "getSupportedTypes", "parseSupportedTypes", "resetFailCounter", "restore", "setSetPoint", "store", "toString"});
		// Four strings, the base command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExALLOWREMOVENODE", 
				new String[]{"CommandExALLOWREMOVENODE", "execute", "getCommandInfo", "getInstance"});
		// Two strings: the class name and toString.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.ZWaveCtrlPlusInfo", 
				new String[]{"ZWaveCtrlPlusInfo", "toString"});
		// 13 strings; reportFirmwareUpdateMD precedes reportFirmwareUpdateMD_V2 as its prefix.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.FirmwareUpdateMetadataInfo", 
				new String[]{"FirmwareUpdateMetadataInfo", "fillCache", "getCachedFirmwareMD", "getCommandClass", "getFirmwareMD", "getFirmwareUpdateMDRequest", "getVersion", "reportFirmwareUpdateMD", "reportFirmwareUpdateMD_V2", "resetFailCounter", "restore", "store", "toString"});
		// Four strings, the base command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCANCELREPLACENODE", 
				new String[]{"CommandExCANCELREPLACENODE", "execute", "getCommandInfo", "getInstance"});
		// 18 strings; reset precedes resetFailCounter, and restore precedes restoreV2, each as a
		// prefix.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MeterInfo", 
				new String[]{"MeterInfo", "fillCache", "getCachedRateType", "getCachedScale", "getCachedSupportedMeterScales", "getCachedType", "getCachedVersion", "getCommandClass", "getSupportedMeterScales", "readBitSet", "reset", "resetFailCounter", "restore", "restoreV2", "status", "store", "toString", "writeBitSet"});
		// Five strings with printSendUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCRC16", 
				new String[]{"CommandExCRC16", "execute", "getCommandInfo", "getInstance", "printSendUsage"});
		// Length-1 array for this serial API data class.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.serialapi.RemoveFailedNodeData", 
				new String[]{"RemoveFailedNodeData"});
		// 14 strings; getSignalingSubsystemState precedes getState because 'i' < 't' in the second
		// letter after "get".
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.BarrierOperatorInfo", 
				new String[]{"BarrierOperatorInfo", "fillCache", "getCachedSupportedSignalingSubsystemTypes", "getCommandClass", "getSignalingSubsystemState", "getState", "getSupportedSignalingSubsystemTypes", "parseSupportedTypes", "resetFailCounter", "restore", "setSignalingSubsystemState", "setState", "store", "toString"});
		// 40 strings: 21 own, then names for eight nested types. "Activator" precedes
		// "_checkProps" since 'A' < '_', and the _-names precede forceReinit;
		// ManagedServiceFactoryImpl has the most nested names, six.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.Activator", 
				new String[]{"Activator", "_checkProps", "_deleted", "_updated", "forceReinit", "forceStop", "forceStopAndRestart", "getBackupProviderServiceProps", "getControllerServiceProperties", "getDefaultConfig", "getPropertyAsBoolean", "getPropertyAsInt", "getPropertyAsString", "getTime", "isJavaSecurityAvailable", "registerService", "reinitController", "securityWrap", "start", "stop", "test", "ThreadPoolServiceListener::ThreadPoolServiceListener", "ThreadPoolServiceListener::serviceChanged", "ConfigProviderListener::ConfigProviderListener", "ConfigProviderListener::serviceChanged", "BuggyDeviceCommandsConfig::BuggyDeviceCommandsConfig", "BuggyDeviceCommandsConfig::updated", "EventManagerServiceListener::EventManagerServiceListener", "EventManagerServiceListener::serviceChanged", "ManagedServiceFactoryImpl::ManagedServiceFactoryImpl", "ManagedServiceFactoryImpl::deleted", "ManagedServiceFactoryImpl::enableUpdates", "ManagedServiceFactoryImpl::getName", "ManagedServiceFactoryImpl::stopAllUpdates", "ManagedServiceFactoryImpl::updated", "VersionsConfig::VersionsConfig", "VersionsConfig::updated", "ZWaveCtrlInfo::ZWaveCtrlInfo", "DBManagerServiceListener::DBManagerServiceListener", "DBManagerServiceListener::serviceChanged"});
		// Five strings with printHelp.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExASSOCIATION", 
				new String[]{"CommandExASSOCIATION", "execute", "getCommandInfo", "getInstance", "printHelp"});
		// Ten strings; validateValues is last as the only name starting with 'v'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ClockInfo", 
				new String[]{"ClockInfo", "fillCache", "get", "getCommandClass", "resetFailCounter", "restore", "set", "store", "toString", "validateValues"});
		// 36 strings: 30 own, then six for three nested types. fillCache precedes findEndpoints
		// because 'l' < 'n'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiChannelInfo", 
				new String[]{"MultiChannelInfo", "encapsulate", "encapsulateAndSend", "encapsulateAndSendV2", "encapsulateSendAndListen", "encapsulateSendAndListenV2", "fillCache", "findEndpoints", "getAllCachedClassInstances", "getCachedCapability", "getCachedClassEndpoints", "getCachedClassInstances", "getCachedEndpoints", "getCachedIdentical", "getCapability", "getClassInstances", "getClassInstancesV2", "getCommandClass", "getEncapCmdSourceInstance", "getEndpoints", "getSecureCapability", "getVersion", "handleReport", "isFillCacheExc", "resetFailCounter", "restore", "restoreVersion6", "restoreVersion7", "store", "toString", "DecapsulateR2FListener::DecapsulateR2FListener", "DecapsulateR2FListener::decapsulate", "DecapsulateR2FListener::responseToFollow", "R2FListener::R2FListener", "R2FListener::responseToFollow", "EndPointFindReportEx::EndPointFindReportEx"});
		// 26 strings. "_removeDeviceConfigurationState" and "removeDeviceConfigurationState" are
		// distinct entries told apart only by the underscore.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.ZWaveDeviceConfiguratorImpl", 
				new String[]{"ZWaveDeviceConfiguratorImpl", "_configureDevice", "_configureDeviceForPrimary", "_configureDeviceForSecondary", "_removeDeviceConfigurationState", "calcRetryAfterTimeStamp", "checkRetryAfterTimeStamp", "cleanUp", "configureCCAssociation", "configureCCConfiguration", "configureCCCustom", "configureCCWakeUp", "configureDevice", "doConfig", "getDeviceAssociationState", "getDeviceConfigurationState", "isManufacturerSpecificInfoAvailableOrNotSupported", "isThereCCDuplication", "readStoredNetworkDevicesConfigStates", "removeAllDeviceConfigurationStates", "removeDeviceConfigurationState", "resetAllDeviceConfigurationStates", "resetDeviceConfigurationState", "setAssociations", "setMCAssociations", "writeNetworkDevicesConfigStates"});
		// Five strings with printHelp.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSECURITY", 
				new String[]{"CommandExSECURITY", "execute", "getCommandInfo", "getInstance", "printHelp"});
		// 19 strings; sendNAC precedes sendSomeNAKs ('N' < 'S'), and both precede serialEvent
		// because 'n' < 'r' in the third letter.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.ZWave301Serial", 
				new String[]{"ZWave301Serial", "cancelCurrentWaitForResponse", "checkFrame", "close", "getExceptionMessage", "init", "receivedData", "recycleComPort", "sendDataAbort", "sendNAC", "sendSomeNAKs", "serialEvent", "waitForResponse", "wrapperdSerialEvent", "write", "writeWithResponse", "writeWithResponseAndACK", "writeWithResponseToFollow", "writeWithResponseToFollowAndACK"});
		// Four strings, the base command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSENDNIF", 
				new String[]{"CommandExSENDNIF", "execute", "getCommandInfo", "getInstance"});
		// 15 strings; impl-tree key, separate from the services-tree CCAlarm entry although
		// several names match.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.AlarmInfo", 
				new String[]{"AlarmInfo", "fillCache", "getAlarmType", "getCachedSupportedAlarmTypes", "getCachedSupportedEvents", "getCommandClass", "getSupportedAlarmTypes", "getSupportedEvents", "readByteArray", "resetFailCounter", "restore", "setAlarmType", "store", "toString", "writeByteArray"});
		// 11 strings; handleInfoGet, handleListGet, handleMessage, handleNameGet follow 'I' < 'L'
		// < 'M' < 'N'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.AssociationGroupInformation", 
				new String[]{"AssociationGroupInformation", "addGroupInfo", "allowInsecure", "getCommandClassId", "getVersion", "handleInfoGet", "handleListGet", "handleMessage", "handleNameGet", "initAssociationField", "updateConfig"});
		// 11 strings; off and on here as in the binary switch entry.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultilevelSwitchInfo", 
				new String[]{"MultilevelSwitchInfo", "fillCache", "getCommandClass", "off", "on", "resetFailCounter", "restore", "setLevel", "status", "store", "toString"});
		// Five strings with printUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATSETBACK", 
				new String[]{"CommandExTHERMOSTATSETBACK", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// 12 strings; getUserCode precedes getUserCodesNumber as its prefix.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.UserCodeInfo", 
				new String[]{"UserCodeInfo", "doGetUserCodesNumber", "fillCache", "getCachedUserCodesNumber", "getCommandClass", "getUserCode", "getUserCodesNumber", "resetFailCounter", "restore", "setUserCode", "store", "toString"});
		// 11 strings; the execBulk* names precede execGet because 'B' < 'G'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCONFIG", 
				new String[]{"CommandExCONFIG", "execBulkGet", "execBulkReset", "execBulkSet", "execGet", "execReset", "execSet", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// 11 strings; the getCached* names precede getCommandClass since 'a' < 'o' in the second
		// letter after "get".
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ManufacturerSpecificInfo", 
				new String[]{"ManufacturerSpecificInfo", "fillCache", "getCachedDeviceSpecificInfo", "getCachedManufacturerSpecificInfo", "getCommandClass", "getDeviceSpecificInfo", "getManufacturerSpecificInfo", "resetFailCounter", "restore", "store", "toString"});
		// 20 strings; readCCVersion1Data and writeCCVersion1Data precede their Version2 partners
		// because '1' < '2'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ProtectionInfo", 
				new String[]{"ProtectionInfo", "fillCache", "getCachedProtectionState", "getCachedSupportedProtection", "getCommandClass", "getExclusiveControl", "getState", "getSupportedProtection", "getTimeout", "readCCVersion1Data", "readCCVersion2Data", "resetFailCounter", "restore", "setExclusiveControl", "setState", "setTimeout", "store", "toString", "writeCCVersion1Data", "writeCCVersion2Data"});
		// Two strings: the class name and handleResponse.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.ZWaveCtrlAppStatusHandler", 
				new String[]{"ZWaveCtrlAppStatusHandler", "handleResponse"});
		// 14 strings: 11 own and three nested types with only their constructors,
		// Res2FollowListener and Res2FallowListener among them as distinct names.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiChannelAssociationInfo", 
				new String[]{"MultiChannelAssociationInfo", "fillCache", "getCachedGroupings", "getCommandClass", "getMultiChannelAssociation", "removeAssociation", "resetFailCounter", "restore", "setAssociation", "store", "toString", "Res2FollowListener::Res2FollowListener", "Res2FallowListener::Res2FallowListener", "AssociationReportEx2::AssociationReportEx2"});
		// Ten strings; the nested NotificationReportImpl adds only its constructor.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.CentralSceneInfo", 
				new String[]{"CentralSceneInfo", "fillCache", "getCachedSupportedScenes", "getCommandClass", "getSupportedScenes", "resetFailCounter", "restore", "store", "toString", "NotificationReportImpl::NotificationReportImpl"});
		// Nine strings: the shared *Info names plus getState and parseState.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatStateInfo", 
				new String[]{"ThermostatStateInfo", "fillCache", "getCommandClass", "getState", "parseState", "resetFailCounter", "restore", "store", "toString"});
		// Length-1 array: the class name only.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.ApplicationCommandHandlerResult", 
				new String[]{"ApplicationCommandHandlerResult"});
		// Two strings: the class name and toString.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.serialapi.InitData", 
				new String[]{"InitData", "toString"});
		// Four strings; cmdIdToString precedes printFuctions since 'c' < 'p'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.serialapi.CapabilitiesCommandData", 
				new String[]{"CapabilitiesCommandData", "cmdIdToString", "printFuctions", "toString"});
		// Four strings, the base command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExLQ", 
				new String[]{"CommandExLQ", "execute", "getCommandInfo", "getInstance"});
		// Four strings; this key differs from the previous one only in its last letter.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExLS", 
				new String[]{"CommandExLS", "execute", "getCommandInfo", "getInstance"});
		// Seven strings; performRestore precedes restore since 'p' < 'r'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.ZWaveBackupProvider", 
				new String[]{"ZWaveBackupProvider", "backup", "getDataVersion", "getDb", "performRestore", "restore", "setDb"});
		// Eight strings; removeAllClasses precedes removeAllSecureClasses since 'C' < 'S'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.ZWaveCtrlAppNIF", 
				new String[]{"ZWaveCtrlAppNIF", "addClasses", "addSecureClasses", "removeAllClasses", "removeAllSecureClasses", "removeClasses", "removeSecureClasses", "toString"});
		// 24 strings: 21 own and three for ClassVersionInfo. getClassVersion precedes getClasses
		// because 'V' (86) < 'e' (101) after "getClass".
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.VersionInfo", 
				new String[]{"VersionInfo", "areAllClassesVersionsAvailable", "assumeAllClassessAreVersion1", "doGetClassVersion", "doGetFirmwareVersions", "fillCache", "firmwareVersionsToString", "getCachedClassVersion", "getCachedFirmwareVersions", "getClassVersion", "getClasses", "getClassesLength", "getCommandClass", "getFirmwareVersions", "isFillCacheExc", "resetFailCounter", "restore", "restoreReport", "restoreVersionsArray", "store", "toString", "ClassVersionInfo::ClassVersionInfo", "ClassVersionInfo::compareTo", "ClassVersionInfo::equals"});
		// Length-1 array for this serial API data class.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.serialapi.ZWaveVersionData", 
				new String[]{"ZWaveVersionData"});
		// Two strings: the class name and createInstance.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.CCInfoProviderRegistry", 
				new String[]{"CCInfoProviderRegistry", "createInstance"});
		// 18 strings; the five getCached* names sort by their next letter: 'S' twice, then 'T',
		// then 'V'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultilevelSensorInfo", 
				new String[]{"MultilevelSensorInfo", "fillCache", "getCachedScale", "getCachedSupportedScales", "getCachedSupportedSensorTypes", "getCachedType", "getCachedVersion", "getCommandClass", "getSupportedScales", "getSupportedSensorTypes", "readByteArray", "resetFailCounter", "restore", "restoreV2", "status", "store", "toString", "writeByteArray"});
		// Six strings; printCIPs precedes printUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCC", 
				new String[]{"CommandExCC", "execute", "getCommandInfo", "getInstance", "printCIPs", "printUsage"});
		// 33 strings: 13 own, then four names each for five nested command types, every group led
		// by its constructor.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands", 
				new String[]{"ZWavePluggableCommands", "createAssociation", "dump", "executeCommand", "getCommandsInfo", "getGroupHelpMessage", "getGroupName", "getSecureCommandClassIfAvailable", "getZWaveCommandClass", "removeAssociation", "send", "setCtrls", "wrappedExecuteCommand", "CommandExINFO::CommandExINFO", "CommandExINFO::execute", "CommandExINFO::getCommandInfo", "CommandExINFO::getInstance", "CommandExRESET::CommandExRESET", "CommandExRESET::execute", "CommandExRESET::getCommandInfo", "CommandExRESET::getInstance", "CommandExENABLEUNSAFE::CommandExENABLEUNSAFE", "CommandExENABLEUNSAFE::execute", "CommandExENABLEUNSAFE::getCommandInfo", "CommandExENABLEUNSAFE::getInstance", "CommandExEXECUTELOWLEVEL::CommandExEXECUTELOWLEVEL", "CommandExEXECUTELOWLEVEL::execute", "CommandExEXECUTELOWLEVEL::getCommandInfo", "CommandExEXECUTELOWLEVEL::getInstance", "CommandExCONTROLLER::CommandExCONTROLLER", "CommandExCONTROLLER::execute", "CommandExCONTROLLER::getCommandInfo", "CommandExCONTROLLER::getInstance"});
		// Six strings; readSpecialCCInfos is first after the class name.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.DevDataStoreV13", 
				new String[]{"DevDataStoreV13", "readSpecialCCInfos", "restoreCommandClassInfos", "restoreMultiChannelInfo", "storeDataVersion", "storeSpecialCCInfos"});
		// Six strings; execSet precedes execute.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExPROTECTION", 
				new String[]{"CommandExPROTECTION", "execSet", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Ten strings; execGetSignalingSubsystemState precedes
		// execGetSupportedSignalingSubsystemTypes since 'i' < 'u' in the second letter after
		// "execGetS".
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExBARRIEROPERATOR", 
				new String[]{"CommandExBARRIEROPERATOR", "execGetSignalingSubsystemState", "execGetSupportedSignalingSubsystemTypes", "execSet", "execSetSignalingSubsystemState", "execute", "getCommandInfo", "getInstance", "printBits", "printUsage"});
		// Six strings; the name execSetc is stored as written.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExDOORLOCK", 
				new String[]{"CommandExDOORLOCK", "execSetc", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Four strings; restoreGenericDeviceInfo precedes storeDataVersion.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.DevDataStoreV11", 
				new String[]{"DevDataStoreV11", "restoreGenericDeviceInfo", "storeDataVersion", "storeGenericDeviceInfo"});
		// 12 strings; getCachedConfiguration precedes getCommandClass and getConfiguration.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.DoorLockInfo", 
				new String[]{"DoorLockInfo", "fillCache", "getCachedConfiguration", "getCommandClass", "getConfiguration", "getState", "resetFailCounter", "restore", "setConfiguration", "setState", "store", "toString"});
		// Five strings; readObject and writeObject bracket the list.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.DevDataStoreV12", 
				new String[]{"DevDataStoreV12", "readObject", "restoreCommandClassInfos", "storeDataVersion", "writeObject"});
		// Six strings; execSet precedes execute.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCLOCK", 
				new String[]{"CommandExCLOCK", "execSet", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Seven strings with printBits before printUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATMODE", 
				new String[]{"CommandExTHERMOSTATMODE", "execSet", "execute", "getCommandInfo", "getInstance", "printBits", "printUsage"});
		// 36 strings: 35 own and the EventData constructor. handleNIFReceived precedes
		// handleNetworkMaintainenceStage because 'I' < 'e', and handleRFDI precedes
		// handleReplaceTracking because 'F' < 'e'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.EventSenderImpl", 
				new String[]{"EventSenderImpl", "addFilter", "delay", "dispose", "doFireEvent", "fireEvent", "getDefaultProperties", "getProcessingInit", "go", "handleAddTracking", "handleControllerInfoChanged", "handleControllerInitEnd", "handleControllerInitError", "handleDeviceAdded", "handleDeviceCommandClassInfo", "handleDeviceConfigurationFail", "handleDeviceConfigurationNone", "handleDeviceConfigurationReset", "handleDeviceConfigurationSuccess", "handleDeviceConfiguring", "handleDeviceRemoved", "handleDeviceReplaced", "handleDeviceUp", "handleDriverConnected", "handleDriverConnecting", "handleDriverDisconnected", "handleNIFReceived", "handleNetworkMaintainenceStage", "handleNetworkMaintainenceStageDevice", "handleNetworkMessage", "handleRFDI", "handleReplaceTracking", "handleWakeupDevicePassed", "removeFilter", "setProcessingInit", "EventData::EventData"});
		// Nine strings, the same pattern as the thermostat state entry.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatFanStateInfo", 
				new String[]{"ThermostatFanStateInfo", "fillCache", "getCommandClass", "getState", "parseState", "resetFailCounter", "restore", "store", "toString"});
		// Six strings; getInstance follows getCommandClassId.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.ManufacturerSpecific", 
				new String[]{"ManufacturerSpecific", "allowInsecure", "getCommandClassId", "getInstance", "handleMessage", "updateConfig"});
		// 44 strings; zwPlusCCMustBeFirstInTheList precedes all zwave* names because 'P' (80) <
		// 'a' (97) after "zw".
		class2names.put("com.zalnoren.mbs.impl.services.zwave.ZWaveSerialAPI", 
				new String[]{"ZWaveSerialAPI", "assignDeleteReturnRoute", "assignReturnRoute", "capabilitiesCommand", "checkExpectedCommandId", "checkSupported", "deleteReturnRoute", "getControllerCapabilities", "getInitData", "getRadioFrequency", "getRadioFrequencyBandwidth", "getZWaveVersion", "isSupported", "memoryGetId", "postApiCall", "postApiCallWithSupportedCheck", "requestNodeInfo", "sendApiCall", "sendApiCallIgnorePartialResponseError", "sendCmdNVRGetValue", "softReset", "zwPlusCCMustBeFirstInTheList", "zwaveAddNodeToNetwork", "zwaveApplicationNodeInformation", "zwaveControllerChange", "zwaveEnableSUCNode", "zwaveExploreRequestInclusion", "zwaveGetNodeProtocolInfo", "zwaveGetRoutingInfo", "zwaveGetSucNodeId", "zwaveIsFailedNode", "zwaveRemoveFailedNode", "zwaveRemoveNodeFromNetwork", "zwaveReplaceFailedNode", "zwaveReplicationReceiveComplete", "zwaveRequestNetworkUpdate", "zwaveRequestNodeNeighborUpdate", "zwaveRfPowerLevelGet", "zwaveRfPowerLevelSet", "zwaveSendNodeInformation", "zwaveSendTestFrame", "zwaveSetDefault", "zwaveSetLearnMode", "zwaveSetSucNodeId"});
		// Four strings, the base command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExREMOVEFAILEDNODE", 
				new String[]{"CommandExREMOVEFAILEDNODE", "execute", "getCommandInfo", "getInstance"});
		// 13 strings; getAllCachedClassInstances precedes getCachedClassInstances since 'A' < 'C'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiInstanceInfo", 
				new String[]{"MultiInstanceInfo", "encapsulateAndSend", "encapsulateSendAndListen", "fillCache", "getAllCachedClassInstances", "getCachedClassInstances", "getClassInstances", "getCommandClass", "isFillCacheExc", "resetFailCounter", "restore", "store", "toString"});
		// 16 strings; isInteroperable, isModeSupported, isSupportedValue follow 'I' < 'M' < 'S'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatModeInfo", 
				new String[]{"ThermostatModeInfo", "fillCache", "getCachedSupportedModes", "getCommandClass", "getMode", "getSupportedModes", "isInteroperable", "isModeSupported", "isSupportedValue", "parseMode", "parseSupportedModes", "resetFailCounter", "restore", "setMode", "store", "toString"});
		// Six strings: four base command names and two for RunnableReplaceFailedNode.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExREPLACEFAILEDNODE", 
				new String[]{"CommandExREPLACEFAILEDNODE", "execute", "getCommandInfo", "getInstance", "RunnableReplaceFailedNode::RunnableReplaceFailedNode", "RunnableReplaceFailedNode::run"});
		// Length-1 array for this serial API data class.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.serialapi.NodeProtocolInfoData", 
				new String[]{"NodeProtocolInfoData"});
		// Two strings: the class name and toString.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.AssociationTask", 
				new String[]{"AssociationTask", "toString"});
		// 16 strings; fillAGICache precedes fillCache ('A' < 'C'), and getAGIForId precedes
		// getAssociationGroupInfo ('G' < 's').
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.AssociationGroupInfo", 
				new String[]{"AssociationGroupInfo", "doGetAssociationGroupInfo", "fillAGICache", "fillCache", "fillMissingAGICache", "getAGIForId", "getAssociationGroupInfo", "getAssociationGroupName", "getCommandClass", "getCommandListInfo", "initGroupsCount", "mergeReports", "resetFailCounter", "restore", "store", "toString"});
		// Seven strings: five own, including unreg, then two for the nested MyHandler.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExFWUPDATE", 
				new String[]{"CommandExFWUPDATE", "execute", "getCommandInfo", "getInstance", "unreg", "MyHandler::MyHandler", "MyHandler::handleEvent"});
		// First class2tags put of this part, for CommandExGETSTATE's four strings; the tags puts
		// repeat the class2names puts above in the same key order, each as its own array.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExGETSTATE", 
				new String[]{"CommandExGETSTATE", "execute", "getCommandInfo", "getInstance"});
		// Tags for TimeParametersInfo, nine strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.TimeParametersInfo", 
				new String[]{"TimeParametersInfo", "fillCache", "getCommandClass", "getUTCDateTime", "resetFailCounter", "restore", "setUTCDateTime", "store", "toString"});
		// Tags for CRC16EncapInfo, 11 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.CRC16EncapInfo", 
				new String[]{"CRC16EncapInfo", "crc16", "crc16ccitt", "decapsulate", "encapsulateAndSend", "fillCache", "getCommandClass", "resetFailCounter", "restore", "store", "toString"});
		// Tags for BinarySwitchInfo, 11 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.BinarySwitchInfo", 
				new String[]{"BinarySwitchInfo", "fillCache", "getCommandClass", "off", "on", "resetFailCounter", "restore", "setOnOff", "status", "store", "toString"});
		// Tags for CommandExVERSION, five strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExVERSION", 
				new String[]{"CommandExVERSION", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Tags for CommandExUSERCODE, five strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExUSERCODE", 
				new String[]{"CommandExUSERCODE", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Tags for CommandExMULTICHANNELASSOCIATION, with printHelp.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExMULTICHANNELASSOCIATION", 
				new String[]{"CommandExMULTICHANNELASSOCIATION", "execute", "getCommandInfo", "getInstance", "printHelp"});
		// Tags for the DeviceResetLocally supported class, six strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.DeviceResetLocally", 
				new String[]{"DeviceResetLocally", "allowInsecure", "getCommandClassId", "getVersion", "handleMessage", "updateConfig"});
		// Tags for WakeUpInfo, 18 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.WakeUpInfo", 
				new String[]{"WakeUpInfo", "doGetWakeUpInterval", "doSendWakeUpNoMoreInfo", "doSetWakeUpInterval", "fillCache", "getCachedWakeUpInterval", "getCommandClass", "getWakeUpInterval", "resetFailCounter", "restore", "restoreWakeUpIntervalReport", "sendWakeUpNoMoreInfo", "setCache", "setWakeUpInterval", "store", "storeWakeUpV1IntervalReport", "storeWakeUpV2IntervalReport", "toString"});
		// Tags for CCInfoProviderRegistryBase including the four CIPData names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.CCInfoProviderRegistryBase", 
				new String[]{"CCInfoProviderRegistryBase", "createInstance", "getCIPForCC", "isInRange", "register", "CIPData::CIPData", "CIPData::compareTo", "CIPData::equals", "CIPData::hashCode"});
		// Tags for CommandExAPPNIF, four strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExAPPNIF", 
				new String[]{"CommandExAPPNIF", "execute", "getCommandInfo", "getInstance"});
		// Tags for BasicInfo, nine strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.BasicInfo", 
				new String[]{"BasicInfo", "fillCache", "get", "getCommandClass", "resetFailCounter", "restore", "set", "store", "toString"});
		// Tags for CommandExDOORLOCKLOGGING, five strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExDOORLOCKLOGGING", 
				new String[]{"CommandExDOORLOCKLOGGING", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Tags for MultiInstanceChannelBase, ten strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiInstanceChannelBase", 
				new String[]{"MultiInstanceChannelBase", "encapsulate", "encapsulateAndSend", "encapsulateAndSendV1", "encapsulateSendAndListen", "encapsulateSendAndListenV1", "getCachedClassInstances", "getClassInstances", "getClassInstancesV1", "getEncapCmdSourceInstance"});
		// Tags for CommandExSETLEARNMODE, four strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSETLEARNMODE", 
				new String[]{"CommandExSETLEARNMODE", "execute", "getCommandInfo", "getInstance"});
		// Tags for DevDataStoreV10, with the output-stream group before the input-stream group as
		// in its names entry.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.DevDataStoreV10", 
				new String[]{"DevDataStoreV10", "restoreCommandClassInfo", "restoreGenericDeviceInfo", "storeCommandClassInfo", "storeDataVersion", "storeGenericDeviceInfo", "DevInfoOutputStream::DevInfoOutputStream", "DevInfoOutputStream::writeTo", "DevInfoInputStream::DevInfoInputStream", "DevInfoInputStream::readFrom"});
		// Tags for CommandExNETMAINTENANCE, four strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExNETMAINTENANCE", 
				new String[]{"CommandExNETMAINTENANCE", "execute", "getCommandInfo", "getInstance"});
		// Tags for CommandExALARM, five strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExALARM", 
				new String[]{"CommandExALARM", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Tags for the PowerLevel supported class, seven strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.PowerLevel", 
				new String[]{"PowerLevel", "allowInsecure", "getCommandClassId", "handleMessage", "run", "testNodeSet", "updateConfig"});
		// Tags for CommandExTHERMOSTATFANMODE, seven strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATFANMODE", 
				new String[]{"CommandExTHERMOSTATFANMODE", "execSet", "execute", "getCommandInfo", "getInstance", "printBits", "printUsage"});
		// Tags for MultiAssociationBase, nine strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiAssociationBase", 
				new String[]{"MultiAssociationBase", "getGroupings", "getMultiInstanceAssociation", "handleReport", "removeAssociation", "setAssociation", "AssociationReportEx::AssociationReportEx", "R2FListener::R2FListener", "R2FListener::responseToFollow"});
		// Length-1 tags array for NodeInfoData.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.serialapi.NodeInfoData", 
				new String[]{"NodeInfoData"});
		// Tags for CommandExBATTERY, four strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExBATTERY", 
				new String[]{"CommandExBATTERY", "execute", "getCommandInfo", "getInstance"});
		// Tags for the Association supported class, 23 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.Association", 
				new String[]{"Association", "allowInsecure", "createGetResponseMessage", "createNoNodesInGroupMessage", "getCommandClassId", "getGroupNameUtf8", "getGroupProfile", "getLifelineNodeId", "getNodesFromData", "getVersion", "handleGet", "handleGroupingsGet", "handleMessage", "handleRemove", "handleSet", "storeData", "updateConfig", "SupportedAssociationInfo::SupportedAssociationInfo", "SupportedAssociationInfo::readNodes", "SupportedAssociationInfo::readObject", "SupportedAssociationInfo::readVersion1Data", "SupportedAssociationInfo::writeNodes", "SupportedAssociationInfo::writeObject"});
		// Tags for CommandExSIMPLEAVCONTROL, seven strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSIMPLEAVCONTROL", 
				new String[]{"CommandExSIMPLEAVCONTROL", "execSet", "execute", "getCommandInfo", "getInstance", "printArr", "printUsage"});
		// Tags for DataSource, 34 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.DataSource", 
				new String[]{"DataSource", "cleanDeviceConfigState", "cleanNetworkDevicesConfigStates", "cleanNode", "clearFirmwareUpdateRunning", "getDeviceConfigStateHomeIdName", "getDeviceConfigStateName", "getMaintainerStateName", "getNetworkKey", "getNetworkKeyFromAlternativeStorage", "getNodeData", "getNodeName", "getSupportedClassInfoNode", "isFirmwareUpdateRunning", "listFirmwareUpdateRunning", "readDeviceConfigState", "readMaintainerState", "readNetworkDevicesConfigStates", "readNode", "readSupportedAssociationInfo", "setDB", "setNetworkKey", "setNetworkKeyInAlternativeStorage", "setSystemPropertiesAccess", "storeFirmwareUpdateRunning", "writeDeviceConfigState", "writeMaintainerState", "writeNetworkDevicesConfigStates", "writeNode", "writeString", "writeSupportedAssociationInfo", "NetworkKeyExt::NetworkKeyExt", "NetworkKeyExt::readObject", "NetworkKeyExt::writeObject"});
		// Tags for CommandExCOLORSWITCH, 15 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCOLORSWITCH", 
				new String[]{"CommandExCOLORSWITCH", "colorsToString", "exceedToLength", "execGet", "execGetSupportedColors", "execSet", "execStartLevelChange", "execStopLevelChange", "execute", "generateMask", "getColorsInfo", "getCommandInfo", "getInstance", "printColorsReport", "printUsage"});
		// Tags for CommandExCANCELADDNODE, four strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCANCELADDNODE", 
				new String[]{"CommandExCANCELADDNODE", "execute", "getCommandInfo", "getInstance"});
		// Tags for DefaultMessageEncapsulator, three strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.DefaultMessageEncapsulator", 
				new String[]{"DefaultMessageEncapsulator", "encapsulateAndSend", "setNext"});
		// Tags for FirmwareUpdateListenerImpl, three strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.FirmwareUpdateListenerImpl", 
				new String[]{"FirmwareUpdateListenerImpl", "progressChanged", "statusChanged"});
		// Tags for the WakeUp supported class, six strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.WakeUp", 
				new String[]{"WakeUp", "allowInsecure", "getCommandClassId", "getVersion", "handleMessage", "updateConfig"});
		// Tags for TZWaveCommandClass, 22 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.TZWaveCommandClass", 
				new String[]{"TZWaveCommandClass", "checkCtrlState", "checkExpectedReport", "createMesage", "encapsulateMayBeMultiChannel", "fillValue", "getController", "getDevice", "getInstance", "getNodeInfo", "getValue", "handleUnexpectedMessage", "handleUnexpectedMessageAndException", "isSecure", "send", "sendAndListen", "sendMayBeMultiChannel", "sendMayBeMultiChannelAndListen", "toAssignReturnRoute", "DefaultReportListener::DefaultReportListener", "DefaultReportListener::createTimer", "DefaultReportListener::responseToFollow"});
		// Tags for SensorAlarmInfo, 11 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.SensorAlarmInfo", 
				new String[]{"SensorAlarmInfo", "fillCache", "getAlarm", "getCachedSupportedTypes", "getCommandClass", "getSupportedTypes", "parseSupportedTypes", "resetFailCounter", "restore", "store", "toString"});
		// Tags for CommandExTIMEPARAMETERS, five strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTIMEPARAMETERS", 
				new String[]{"CommandExTIMEPARAMETERS", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Tags for ClimateControlScheduleInfo, 14 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ClimateControlScheduleInfo", 
				new String[]{"ClimateControlScheduleInfo", "createSetPayload", "fillCache", "getChangeCounter", "getCommandClass", "getDaySchedule", "getOverride", "parseReportPayload", "resetFailCounter", "restore", "setDaySchedule", "setOverride", "store", "toString"});
		// Tags for CommandExCANCELREMOVENODE, four strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCANCELREMOVENODE", 
				new String[]{"CommandExCANCELREMOVENODE", "execute", "getCommandInfo", "getInstance"});
		// Tags for ThermostatSetbackInfo, nine strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatSetbackInfo", 
				new String[]{"ThermostatSetbackInfo", "fillCache", "getCommandClass", "getSetback", "resetFailCounter", "restore", "setSetback", "store", "toString"});
		// Tags for the Security supported class, 12 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.Security", 
				new String[]{"Security", "allowInsecure", "getCommandClassId", "getInstance", "getVersion", "handleMessage", "handleNONCE_GET", "tryToDecryptMessageWithNormalKey", "updateConfig", "SecurityDeencapsulator::SecurityDeencapsulator", "SecurityDeencapsulator::encapsulateAndSend", "SecurityDeencapsulator::setNext"});
		// Tags for CommandExSEND, five strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSEND", 
				new String[]{"CommandExSEND", "execute", "getCommandInfo", "getInstance", "printSendUsage"});
		// Tags for BinarySensorInfo, nine strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.BinarySensorInfo", 
				new String[]{"BinarySensorInfo", "fillCache", "get", "getCommandClass", "resetFailCounter", "restore", "store", "toString", "BinarySensorReportImpl::BinarySensorReportImpl"});
		// Tags for ApplicationCommandHandlersProvider, three strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.ApplicationCommandHandlersProvider", 
				new String[]{"ApplicationCommandHandlersProvider", "configUpdated", "getHandlerForClass"});
		// Tags for CommandExTHERMOSTATSETPOINT, eight strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATSETPOINT", 
				new String[]{"CommandExTHERMOSTATSETPOINT", "execGet", "execList", "execSet", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Tags for CommandExWAKEUP, eight strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExWAKEUP", 
				new String[]{"CommandExWAKEUP", "execGet", "execSet", "execute", "getCCWakeUp", "getCommandInfo", "getInstance", "printUsage"});
		// Tags for NetworkMaintainer, 21 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.NetworkMaintainer", 
				new String[]{"NetworkMaintainer", "checkForStop", "doUpdateNetwork", "getAssociation", "getMultichannelAssociation", "readObject", "readQueue", "setControllerState", "stop", "updateNetwork", "updateStage1Device", "updateStage2Device", "wakeUpForDevice", "writeObject", "writeQueue", "writeStage3Queue", "Job::Job", "Job::equals", "Job::hashCode", "Job::readObject", "Job::writeObject"});
		// Tags for CommandExTHERMOSTATSTATE, five strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATSTATE", 
				new String[]{"CommandExTHERMOSTATSTATE", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Tags for the Version supported class, five strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.Version", 
				new String[]{"Version", "allowInsecure", "getCommandClassId", "handleMessage", "updateConfig"});
		// Tags for FailedInvokeCounter, six strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.FailedInvokeCounter", 
				new String[]{"FailedInvokeCounter", "addFailedCount", "checkFailedCount", "getTime", "resetCounters", "NodeFailedInfo::NodeFailedInfo"});
		// Length-1 tags array for MemoryIdData.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.serialapi.MemoryIdData", 
				new String[]{"MemoryIdData"});
		// Tags for AssociationInfo, 20 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.AssociationInfo", 
				new String[]{"AssociationInfo", "fillCache", "getAssociation", "getAssociationReal", "getCachedGroupings", "getCommandClass", "getGroupings", "getGroupingsReal", "getSpecificGroup", "handleReport", "removeAssociation", "resetFailCounter", "restore", "setAssociation", "store", "toString", "Res2FollowListener::Res2FollowListener", "AssociationReportImpl::AssociationReportImpl", "R2FListener::R2FListener", "R2FListener::responseToFollow"});
		// Tags for CommandExALLOWADDNODE, four strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExALLOWADDNODE", 
				new String[]{"CommandExALLOWADDNODE", "execute", "getCommandInfo", "getInstance"});
		// Tags for ThermostatFanModeInfo, 13 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatFanModeInfo", 
				new String[]{"ThermostatFanModeInfo", "fillCache", "getCachedSupportedModes", "getCommandClass", "getMode", "getSupportedModes", "parseMode", "parseSupportedModes", "resetFailCounter", "restore", "setMode", "store", "toString"});
		// Tags for ZWaveCtrl, the longest array of this part, with the same nine nested groups.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl", 
				new String[]{"ZWaveCtrl", "_allowAddNode", "_allowRemoveNode", "_appNIF", "_assignRoute", "_calculateChecksum", "_cancelAddNode", "_cancelRemoveReplaceNode", "_checkNotifyForCancelledFirmwareUpdate", "_checkRemoveReplaceNode", "_cleanLocalImageFile", "_configDevice", "_createAssociation", "_deleteRoute", "_enableAutoRoute", "_enableSUCNode", "_fillFirmwareMD", "_firmwareUpdate", "_getCtrlAppNIF", "_getDeviceCount", "_getRoutingInfo", "_hasPairedDevices", "_isFailedNode", "_isFirmwareUpdateRunning", "_listAssociations", "_post", "_reinitDevice", "_removeAssociation", "_removeDeviceConfig", "_removeFailedNode", "_removeNode", "_replaceFailedNode", "_replaceNode", "_resetController", "_sendNIF", "_sendWithResponse", "_sendWithResponseToFollow", "_setApplicationNodeInfo", "_setDefaultApplicationNodeInfo", "_setLearnMode", "_setSUCNode", "_setSendContext", "_startNetworkMaintenance", "_streamToLocalImageFile", "addManagedRunnable", "addMessagePayloadToFrame", "addNetLoadTask", "caclulateNextDeviceForInterviewCheck", "calcRole", "checkChangeAutoRouteTxOption", "checkExpectedReport", "checkIfWUNMITooSoon", "checkLastBroadcastWakeUp", "checkLastWakeUpTooSoon", "cleanupAllDelayedMessages", "clearCurrentlyAddedDeviceInfo", "clearLastBroadcastWakeUp", "clearLastWakeUp", "clearWunmiSent", "completeInterviewIfNeeded", "createBroadcastFrameFromMessage", "createMulticastFrameFromMessage", "createSinglecastFrameFormMessage", "createVirtualDevice", "createZWaveDataFrame", "doInit", "exclusiveExec", "finishAddNode", "finishReplaceNode", "forceCapabilitiesUpdate", "getContextTargets", "getControllerCapabilities", "getControllerId", "getDeviceById", "getDeviceImplById", "getModeProperties", "getNetworkKey", "getNodeProtocolInfo", "getRadioFrequencyInfo", "getRemovingState", "getSecureInclusionStatus", "getSerialAPICapabilities", "getWrappedZWaveController", "getZWaveControllerEx", "getZWaveDeviceConfiguratorImpl", "handleAddNode", "handleApplicationCommandHandler", "handleApplicationCommandHandlerBridge", "handleApplicationCommandHandler_NEW", "handleApplicationControllerUpdate", "handleControllerReplication", "handleDeviceResetLocally", "handleIncommingCRC16EncapMessage", "handleIncommingSecureMessage", "handleLearnMode", "handleLocally", "handleMultichannelReport", "handleRemoveNode", "handleReplaceFailedNode", "handleRequestNodeNeighborUpdate", "handleUnsolicitedUpdateStateNodeInfoReceived", "handleUpdateStateAddDone", "handleUpdateStateDeleteDone", "handleUpdateStateSucId", "handleZWavePlusInfo", "internalStop", "isNodeConnectable", "isZWCtrlStopped", "listDevices", "messageFailed", "messageReceived", "messageSent", "processAppcliationCommandMessages_NEW", "readOrGenerateNetworkKey", "receivedData", "removeManagedRunnable", "requestNodeNeighborUpdate", "setControllerState", "setLastBroadcastWakeUp", "setLastWakeUp", "setRemovingState", "setSecureInclusionStatus", "setZWCtrlStopped", "specialPreInit", "stop", "updateNetworkFromSUCSIS", "waitIfDifferentDevice", "wunmiSent", "ApplicationCommandHandlerQueueProcessor::ApplicationCommandHandlerQueueProcessor", "ApplicationCommandHandlerQueueProcessor::run", "LearnModeReinitRunnable::LearnModeReinitRunnable", "LearnModeReinitRunnable::execute", "FrameProcessingRunnable::FrameProcessingRunnable", "FrameProcessingRunnable::run", "ReinitRunnable::ReinitRunnable", "ReinitRunnable::execute", "ResetReinitRunnable::ResetReinitRunnable", "ResetReinitRunnable::execute", "BackSinkImpl::BackSinkImpl", "BackSinkImpl::processMessage", "InitializationRunnable::InitializationRunnable", "InitializationRunnable::execute", "InitializationRunnable::processInitData", "InitializationRunnable::secondStageStartUp", "ZWaveControllerImpl::ZWaveControllerImpl", "ZWaveControllerImpl::_getTargets", "ZWaveControllerImpl::_messageFailed", "ZWaveControllerImpl::_messagePosted", "ZWaveControllerImpl::allowAddNode", "ZWaveControllerImpl::allowControllerShift", "ZWaveControllerImpl::allowRemoveNode", "ZWaveControllerImpl::assignReturnRoute", "ZWaveControllerImpl::cancelAddNode", "ZWaveControllerImpl::cancelFirmwareUpdate", "ZWaveControllerImpl::cancelMessage", "ZWaveControllerImpl::cancelRemoveNode", "ZWaveControllerImpl::cancelReplaceNode", "ZWaveControllerImpl::checkControllerState", "ZWaveControllerImpl::createAssociation", "ZWaveControllerImpl::deleteProvisioningEntry", "ZWaveControllerImpl::deleteReturnRoute", "ZWaveControllerImpl::fireMessageEvent", "ZWaveControllerImpl::firmwareUpdate", "ZWaveControllerImpl::forceNetworkUpdate", "ZWaveControllerImpl::getChipVersion", "ZWaveControllerImpl::getComPort", "ZWaveControllerImpl::getControllerState", "ZWaveControllerImpl::getControllerVersionString", "ZWaveControllerImpl::getDevice", "ZWaveControllerImpl::getDevices", "ZWaveControllerImpl::getHouseId", "ZWaveControllerImpl::getNodeId", "ZWaveControllerImpl::getProvisioningEntries", "ZWaveControllerImpl::getProvisioningEntry", "ZWaveControllerImpl::getRadioFrequency", "ZWaveControllerImpl::getRadioFrequencyBandwidth", "ZWaveControllerImpl::getRole", "ZWaveControllerImpl::getRoutingInfo", "ZWaveControllerImpl::getSUCNode", "ZWaveControllerImpl::getTxOptionAutoRoute", "ZWaveControllerImpl::getZWaveVersion", "ZWaveControllerImpl::isFailedNode", "ZWaveControllerImpl::isInclusion", "ZWaveControllerImpl::isOnOtherNetwork", "ZWaveControllerImpl::isPrimary", "ZWaveControllerImpl::isRealPrimary", "ZWaveControllerImpl::isRemovableReplaceableNode", "ZWaveControllerImpl::isSIS", "ZWaveControllerImpl::isSUC", "ZWaveControllerImpl::isSUCPresent", "ZWaveControllerImpl::isSUCSIS", "ZWaveControllerImpl::isSecondary", "ZWaveControllerImpl::listAssociations", "ZWaveControllerImpl::post", "ZWaveControllerImpl::removeAssociation", "ZWaveControllerImpl::removeFailedNode", "ZWaveControllerImpl::removeNode", "ZWaveControllerImpl::replaceFailedNode", "ZWaveControllerImpl::resetController", "ZWaveControllerImpl::sendNodeInfoFrame", "ZWaveControllerImpl::sendWithResponse", "ZWaveControllerImpl::sendWithResponseToFollow", "ZWaveControllerImpl::setApplicationNodeInfo", "ZWaveControllerImpl::setLearnMode", "ZWaveControllerImpl::setProvisioningEntry", "ZWaveControllerImpl::setSUCNode", "ZWaveControllerImpl::setSendContext", "ZWaveControllerImpl::setTxOptionAutoRoute", "ZWaveControllerImpl::startNetworkMaintenance", "ZWaveControllerImpl::updateDeviceInfo", "ZWaveControllerImpl::validateTimeOut", "ManagedRunnable::ManagedRunnable", "ManagedRunnable::cancel", "ManagedRunnable::execute", "ManagedRunnable::run"});
		// Tags for CommandExNEIGHBOURINFO, seven strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExNEIGHBOURINFO", 
				new String[]{"CommandExNEIGHBOURINFO", "execute", "getCommandInfo", "getInstance", "isCorrectParams", "parseNodeId", "printNeighbours"});
		// Tags for CommandExSETSUC, four strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSETSUC", 
				new String[]{"CommandExSETSUC", "execute", "getCommandInfo", "getInstance"});
		// Tags for CommandExMULTICHANNEL, nine strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExMULTICHANNEL", 
				new String[]{"CommandExMULTICHANNEL", "execCapture", "execEncap", "execFind", "execute", "getCommandInfo", "getInstance", "printArr", "printUsage"});
		// Tags for the MultiChannel supported class, six strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.MultiChannel", 
				new String[]{"MultiChannel", "allowInsecure", "getCommandClassId", "getVersion", "handleMessage", "updateConfig"});
		// Tags for IndicatorInfo, ten strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.IndicatorInfo", 
				new String[]{"IndicatorInfo", "checkIsVersionSupported", "fillCache", "get", "getCommandClass", "resetFailCounter", "restore", "set", "store", "toString"});
		// Tags for BatteryInfo, eight strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.BatteryInfo", 
				new String[]{"BatteryInfo", "fillCache", "get", "getCommandClass", "resetFailCounter", "restore", "store", "toString"});
		// Tags for ZWavePlusInfo, ten strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ZWavePlusInfo", 
				new String[]{"ZWavePlusInfo", "fillCache", "getCachedZWavePlusInfo", "getCommandClass", "getZWavePlusInfo", "reportZWavePlusInfo", "resetFailCounter", "restore", "store", "toString"});
		// Tags for ZWaveDev, with the DataStore, ZWaveDeviceImpl and DelayedMessage groups at the
		// end.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.ZWaveDev", 
				new String[]{"ZWaveDev", "addAssociationTask", "addDelayedMessage", "checkAddEndpointCCsInSupported", "checkAddSecureCCVersion", "classesEqualsIgnoreCCBasic", "cleanupDelayedMessages", "createClassInfoProviders", "createEndpointInfos", "createMainChannelInfos", "createNonMultiChannelInfos", "ctt_workaround_basicTypes_matches", "doExclusiveSecureInclusion", "doInstancesFillCache", "doReadVersions", "doSecureInclusion", "doVersionsFillCache", "ensurezwCCSize", "ensurezwCCsSize", "ensurezwSecureCCsSize", "equals", "fillInfosCache", "getBuggyCmdsInfo", "getCIPForCC", "getCIPForCC_OLD", "getCommandClassInfo", "getQuallityStatistics", "getZWaveDevice", "hasClass", "hasSecureClass", "hashCode", "isMultiChannel", "isSecureMultiChannel", "messagePosted", "readFullDeviceInfo", "removeDelayedMessage", "resetCIPFailedCounters", "resetFailedCounters", "rfdiCheckAddEndpointCCsInSupported", "rfdiProcessManufacturerSpecific", "rfdiProcessMultiChannel", "rfdiProcessSecureClasses", "rfdiProcessSecureVersion", "rfdiProcessSecureVersionForNonSecureCC", "rfdiProcessSecurity", "rfdiProcessVersion", "rfdiRequestNodeInfo", "rfdiTrySecureCommunication", "run", "saveFailure", "storeDeviceInfo", "storeDeviceInfoInt", "toString", "updateInfo", "wakeEventReceived", "DataStore::DataStore", "DataStore::cleanStoredData", "DataStore::readObject", "DataStore::readStoredDeviceInfo", "DataStore::storeDeviceInfo", "DataStore::writeObject", "ZWaveDeviceImpl::ZWaveDeviceImpl", "ZWaveDeviceImpl::canControlCommandClass", "ZWaveDeviceImpl::canSecureControlCommandClass", "ZWaveDeviceImpl::copyArray", "ZWaveDeviceImpl::getBasicType", "ZWaveDeviceImpl::getCommandClasses", "ZWaveDeviceImpl::getConnectionStatistics", "ZWaveDeviceImpl::getControlledCommandClasses", "ZWaveDeviceImpl::getDataVersion", "ZWaveDeviceImpl::getGenericClass", "ZWaveDeviceImpl::getNodeID", "ZWaveDeviceImpl::getSecureClasses", "ZWaveDeviceImpl::getSecureControlledCommandClasses", "ZWaveDeviceImpl::getSecureInclusionStatus", "ZWaveDeviceImpl::getSecureZWaveCommandClass", "ZWaveDeviceImpl::getSecureZWaveCommandClassSpecial", "ZWaveDeviceImpl::getSecurityLevel", "ZWaveDeviceImpl::getSpecificClass", "ZWaveDeviceImpl::getVersion", "ZWaveDeviceImpl::getZWaveCommandClass", "ZWaveDeviceImpl::getZWaveCommandClassInDepth", "ZWaveDeviceImpl::getZWaveCommandClassSpecial", "ZWaveDeviceImpl::isAllInfoAvailable", "ZWaveDeviceImpl::isFliRS", "ZWaveDeviceImpl::isPlus", "ZWaveDeviceImpl::isSleepingDevice", "ZWaveDeviceImpl::supportsCommandClass", "ZWaveDeviceImpl::supportsSecureCommandClass", "ZWaveDeviceImpl::toDescriptiveString", "ZWaveDeviceImpl::toString", "DelayedMessage::DelayedMessage", "DelayedMessage::equals"});
		// Tags for TimeCheck, five strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.TimeCheck", 
				new String[]{"TimeCheck", "getCurrentTime", "getPassedTime", "getStartTime", "passed"});
		// Tags for PowerLevelInfo, 11 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.PowerLevelInfo", 
				new String[]{"PowerLevelInfo", "fillCache", "getCommandClass", "getPowerLevel", "getTestNodePowerLevel", "resetFailCounter", "restore", "setPowerLevel", "setTestNodePowerLevel", "store", "toString"});
		// Tags for CommandExCLIMATESCHEDULE, seven strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCLIMATESCHEDULE", 
				new String[]{"CommandExCLIMATESCHEDULE", "execute", "executeCCCommand", "executeGet", "getCCSI", "getCommandInfo", "getInstance"});
		// Tags for CommandExREMOVENODE, four strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExREMOVENODE", 
				new String[]{"CommandExREMOVENODE", "execute", "getCommandInfo", "getInstance"});
		// Tags for ColorSwitchInfo, 23 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ColorSwitchInfo", 
				new String[]{"ColorSwitchInfo", "convertDuration", "fillCache", "getAllColors", "getCachedSupportedColors", "getColor", "getCommandClass", "getSupportedColors", "isDurationSupported", "readByteArray", "resetFailCounter", "restore", "setColor", "setColors", "startLevelChange", "stopLevelChange", "store", "toString", "validateColor", "validateColorId", "validateNumberOfColorComponets", "validateTransitionDuration", "writeByteArray"});
		// Tags for CommandExON, four strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExON", 
				new String[]{"CommandExON", "execute", "getCommandInfo", "getInstance"});
		// Tags for CommandExALLOWCTRLSHIFT, four strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExALLOWCTRLSHIFT", 
				new String[]{"CommandExALLOWCTRLSHIFT", "execute", "getCommandInfo", "getInstance"});
		// Tags for DevDataStoreV9, 22 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.DevDataStoreV9", 
				new String[]{"DevDataStoreV9", "readObject", "readSpecialCCInfos", "restoreCommandClassInfo", "restoreCommandClassInfoForMultipleInstances", "restoreCommandClassInfoForSingleInstance", "restoreCommandClassInfos", "restoreControlledClasses", "restoreGenericDeviceInfo", "restoreMultiChannelInfo", "restoreSecureClasses", "restoreSupportedClasses", "restoreVersionInfo", "storeCommandClassInfo", "storeCommandClassInfos", "storeControlledClasses", "storeDataVersion", "storeGenericDeviceInfo", "storeSecureClasses", "storeSpecialCCInfos", "storeSupportedClasses", "writeObject"});
		// Tags for InternalRandom, seven strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.InternalRandom", 
				new String[]{"InternalRandom", "addSeedMaterial", "internalReseed", "main", "next", "nextBytes", "nextLong"});
		// Tags for ZWaveDataFrame, 12 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.ZWaveDataFrame", 
				new String[]{"ZWaveDataFrame", "addPayload", "createMessage", "getCtrlCommand", "getFrame", "getFrameBuffer", "getFrameType", "getPayload", "init", "isRequest", "parse", "toString"});
		// Tags for DeviceResetLocallyInfo, seven strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.DeviceResetLocallyInfo", 
				new String[]{"DeviceResetLocallyInfo", "fillCache", "getCommandClass", "resetFailCounter", "restore", "store", "toString"});
		// Tags for ConfigurationInfo, 18 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ConfigurationInfo", 
				new String[]{"ConfigurationInfo", "fillCache", "getCommandClass", "getVar", "getVarByte", "getVarInt", "getVarShort", "getVars", "handleReport", "resetFailCounter", "resetToDefault", "restore", "setVar", "setVars", "store", "toString", "R2FListener::R2FListener", "R2FListener::responseToFollow"});
		// Tags for CommandExTHERMOSTATFANSTATE, five strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATFANSTATE", 
				new String[]{"CommandExTHERMOSTATFANSTATE", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Tags for DoorLockLoggingInfo, nine strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.DoorLockLoggingInfo", 
				new String[]{"DoorLockLoggingInfo", "fillCache", "getCommandClass", "getLoggingRecord", "getSupportedRecordsNumber", "resetFailCounter", "restore", "store", "toString"});
		// Tags for CommandExSTATUS, four strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSTATUS", 
				new String[]{"CommandExSTATUS", "execute", "getCommandInfo", "getInstance"});
		// Tags for CommandExMETER, five strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExMETER", 
				new String[]{"CommandExMETER", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Tags for NotificationV3Info, three strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.NotificationV3Info", 
				new String[]{"NotificationV3Info", "getCommandClass", "getNotification"});
		// Tags for MultiInstanceAssociationInfo, eight strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiInstanceAssociationInfo", 
				new String[]{"MultiInstanceAssociationInfo", "fillCache", "getCachedGroupings", "getCommandClass", "resetFailCounter", "restore", "store", "toString"});
		// Tags for SecurityInfo; as in its names entry, "MAC" is element 0 and the class name
		// element 1.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.SecurityInfo", 
				new String[]{"MAC", "SecurityInfo", "bytesToLong", "checkGenerateKeys", "decrypt", "encapsulate", "encapsulateAndSend", "encapsulateSendAndListen", "encrypt", "fillCache", "getCommandClass", "getCryptoPartAlignedTo16bytes", "getFullIV", "getInternalNonce", "getInternalNonceMessage", "getNonce", "getScheme", "getSecureInclusionLastCommand", "getSecureInclusionStatus", "getSupportedCommandClasses", "insertReceiverNonceID", "internalSend", "longToBytes", "removeInternalNonce", "reportNetworkKeyVerify", "reportNonce", "reportScheme", "reportSchemeSecure", "reportSupportedCommmandClasses", "resetFailCounter", "restore", "setNetworkKey", "setSchemeInherit", "store", "toString", "SecureRunnable::SecureRunnable", "SecureRunnable::run", "SecureRunnable::secureRun", "SupportedCCReport::SupportedCCReport", "SupportedCCReport::handleReport", "SupportedCCReport::responseToFollow", "Nonce::Nonce", "Nonce::equals", "Nonce::getOuterType", "Nonce::hashCode", "SequenceListener::SequenceListener", "SequenceListener::composeResponse", "SequenceListener::findMultiChannelOffset", "SequenceListener::getResponse", "SequenceListener::responseToFollow"});
		// Tags for CommandExPOWERLEVEL, five strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExPOWERLEVEL", 
				new String[]{"CommandExPOWERLEVEL", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Tags for CommandExOFF, four strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExOFF", 
				new String[]{"CommandExOFF", "execute", "getCommandInfo", "getInstance"});
		// Tags for the ApplicationCommandHandler supported class, six strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.ApplicationCommandHandler", 
				new String[]{"ApplicationCommandHandler", "allowInsecure", "getCommandClassId", "getVersion", "handleMessage", "updateConfig"});
		// Tags for CommandExISFAILED, four strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExISFAILED", 
				new String[]{"CommandExISFAILED", "execute", "getCommandInfo", "getInstance"});
		// Tags for SimpleAVControlInfo, 13 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.SimpleAVControlInfo", 
				new String[]{"SimpleAVControlInfo", "fillCache", "getCachedSupportedAVCommands", "getCommandClass", "getReportsNumber", "getSupportedAVCommands", "parseSupportedAVCommands", "removeZeroBytesInEnd", "resetFailCounter", "restore", "setCommands", "store", "toString"});
		// Tags for CommandExINDICATOR, five strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExINDICATOR", 
				new String[]{"CommandExINDICATOR", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Tags for ThermostatSetPointInfo, keyed with the capital P.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatSetPointInfo", 
				new String[]{"ThermostatSetPointInfo", "fillCache", "getCachedSupportedTypes", "getCommandClass", "getSetPoint", "getSupportedTypes", "parseSupportedTypes", "resetFailCounter", "restore", "setSetPoint", "store", "toString"});
		// Tags for CommandExALLOWREMOVENODE, four strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExALLOWREMOVENODE", 
				new String[]{"CommandExALLOWREMOVENODE", "execute", "getCommandInfo", "getInstance"});
		// Tags for ZWaveCtrlPlusInfo, two strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.ZWaveCtrlPlusInfo", 
				new String[]{"ZWaveCtrlPlusInfo", "toString"});
		// Tags for FirmwareUpdateMetadataInfo, 13 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.FirmwareUpdateMetadataInfo", 
				new String[]{"FirmwareUpdateMetadataInfo", "fillCache", "getCachedFirmwareMD", "getCommandClass", "getFirmwareMD", "getFirmwareUpdateMDRequest", "getVersion", "reportFirmwareUpdateMD", "reportFirmwareUpdateMD_V2", "resetFailCounter", "restore", "store", "toString"});
		// Tags for CommandExCANCELREPLACENODE, four strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCANCELREPLACENODE", 
				new String[]{"CommandExCANCELREPLACENODE", "execute", "getCommandInfo", "getInstance"});
		// Tags for MeterInfo, 18 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MeterInfo", 
				new String[]{"MeterInfo", "fillCache", "getCachedRateType", "getCachedScale", "getCachedSupportedMeterScales", "getCachedType", "getCachedVersion", "getCommandClass", "getSupportedMeterScales", "readBitSet", "reset", "resetFailCounter", "restore", "restoreV2", "status", "store", "toString", "writeBitSet"});
		// Tags for CommandExCRC16, five strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCRC16", 
				new String[]{"CommandExCRC16", "execute", "getCommandInfo", "getInstance", "printSendUsage"});
		// Length-1 tags array for RemoveFailedNodeData.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.serialapi.RemoveFailedNodeData", 
				new String[]{"RemoveFailedNodeData"});
		// Tags for BarrierOperatorInfo, 14 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.BarrierOperatorInfo", 
				new String[]{"BarrierOperatorInfo", "fillCache", "getCachedSupportedSignalingSubsystemTypes", "getCommandClass", "getSignalingSubsystemState", "getState", "getSupportedSignalingSubsystemTypes", "parseSupportedTypes", "resetFailCounter", "restore", "setSignalingSubsystemState", "setState", "store", "toString"});
		// Tags for the impl-tree Activator, 40 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.Activator", 
				new String[]{"Activator", "_checkProps", "_deleted", "_updated", "forceReinit", "forceStop", "forceStopAndRestart", "getBackupProviderServiceProps", "getControllerServiceProperties", "getDefaultConfig", "getPropertyAsBoolean", "getPropertyAsInt", "getPropertyAsString", "getTime", "isJavaSecurityAvailable", "registerService", "reinitController", "securityWrap", "start", "stop", "test", "ThreadPoolServiceListener::ThreadPoolServiceListener", "ThreadPoolServiceListener::serviceChanged", "ConfigProviderListener::ConfigProviderListener", "ConfigProviderListener::serviceChanged", "BuggyDeviceCommandsConfig::BuggyDeviceCommandsConfig", "BuggyDeviceCommandsConfig::updated", "EventManagerServiceListener::EventManagerServiceListener", "EventManagerServiceListener::serviceChanged", "ManagedServiceFactoryImpl::ManagedServiceFactoryImpl", "ManagedServiceFactoryImpl::deleted", "ManagedServiceFactoryImpl::enableUpdates", "ManagedServiceFactoryImpl::getName", "ManagedServiceFactoryImpl::stopAllUpdates", "ManagedServiceFactoryImpl::updated", "VersionsConfig::VersionsConfig", "VersionsConfig::updated", "ZWaveCtrlInfo::ZWaveCtrlInfo", "DBManagerServiceListener::DBManagerServiceListener", "DBManagerServiceListener::serviceChanged"});
		// Tags for CommandExASSOCIATION, five strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExASSOCIATION", 
				new String[]{"CommandExASSOCIATION", "execute", "getCommandInfo", "getInstance", "printHelp"});
		// Tags for ClockInfo, ten strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ClockInfo", 
				new String[]{"ClockInfo", "fillCache", "get", "getCommandClass", "resetFailCounter", "restore", "set", "store", "toString", "validateValues"});
		// Tags for MultiChannelInfo, 36 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiChannelInfo", 
				new String[]{"MultiChannelInfo", "encapsulate", "encapsulateAndSend", "encapsulateAndSendV2", "encapsulateSendAndListen", "encapsulateSendAndListenV2", "fillCache", "findEndpoints", "getAllCachedClassInstances", "getCachedCapability", "getCachedClassEndpoints", "getCachedClassInstances", "getCachedEndpoints", "getCachedIdentical", "getCapability", "getClassInstances", "getClassInstancesV2", "getCommandClass", "getEncapCmdSourceInstance", "getEndpoints", "getSecureCapability", "getVersion", "handleReport", "isFillCacheExc", "resetFailCounter", "restore", "restoreVersion6", "restoreVersion7", "store", "toString", "DecapsulateR2FListener::DecapsulateR2FListener", "DecapsulateR2FListener::decapsulate", "DecapsulateR2FListener::responseToFollow", "R2FListener::R2FListener", "R2FListener::responseToFollow", "EndPointFindReportEx::EndPointFindReportEx"});
		// Tags for ZWaveDeviceConfiguratorImpl, 26 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.ZWaveDeviceConfiguratorImpl", 
				new String[]{"ZWaveDeviceConfiguratorImpl", "_configureDevice", "_configureDeviceForPrimary", "_configureDeviceForSecondary", "_removeDeviceConfigurationState", "calcRetryAfterTimeStamp", "checkRetryAfterTimeStamp", "cleanUp", "configureCCAssociation", "configureCCConfiguration", "configureCCCustom", "configureCCWakeUp", "configureDevice", "doConfig", "getDeviceAssociationState", "getDeviceConfigurationState", "isManufacturerSpecificInfoAvailableOrNotSupported", "isThereCCDuplication", "readStoredNetworkDevicesConfigStates", "removeAllDeviceConfigurationStates", "removeDeviceConfigurationState", "resetAllDeviceConfigurationStates", "resetDeviceConfigurationState", "setAssociations", "setMCAssociations", "writeNetworkDevicesConfigStates"});
		// Tags for CommandExSECURITY, five strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSECURITY", 
				new String[]{"CommandExSECURITY", "execute", "getCommandInfo", "getInstance", "printHelp"});
		// Tags for ZWave301Serial, 19 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.ZWave301Serial", 
				new String[]{"ZWave301Serial", "cancelCurrentWaitForResponse", "checkFrame", "close", "getExceptionMessage", "init", "receivedData", "recycleComPort", "sendDataAbort", "sendNAC", "sendSomeNAKs", "serialEvent", "waitForResponse", "wrapperdSerialEvent", "write", "writeWithResponse", "writeWithResponseAndACK", "writeWithResponseToFollow", "writeWithResponseToFollowAndACK"});
		// Tags for CommandExSENDNIF, four strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSENDNIF", 
				new String[]{"CommandExSENDNIF", "execute", "getCommandInfo", "getInstance"});
		// Tags for AlarmInfo, 15 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.AlarmInfo", 
				new String[]{"AlarmInfo", "fillCache", "getAlarmType", "getCachedSupportedAlarmTypes", "getCachedSupportedEvents", "getCommandClass", "getSupportedAlarmTypes", "getSupportedEvents", "readByteArray", "resetFailCounter", "restore", "setAlarmType", "store", "toString", "writeByteArray"});
		// Tags for the AssociationGroupInformation supported class, 11 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.AssociationGroupInformation", 
				new String[]{"AssociationGroupInformation", "addGroupInfo", "allowInsecure", "getCommandClassId", "getVersion", "handleInfoGet", "handleListGet", "handleMessage", "handleNameGet", "initAssociationField", "updateConfig"});
		// Tags for MultilevelSwitchInfo, 11 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultilevelSwitchInfo", 
				new String[]{"MultilevelSwitchInfo", "fillCache", "getCommandClass", "off", "on", "resetFailCounter", "restore", "setLevel", "status", "store", "toString"});
		// Tags for CommandExTHERMOSTATSETBACK, five strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATSETBACK", 
				new String[]{"CommandExTHERMOSTATSETBACK", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Tags for UserCodeInfo, 12 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.UserCodeInfo", 
				new String[]{"UserCodeInfo", "doGetUserCodesNumber", "fillCache", "getCachedUserCodesNumber", "getCommandClass", "getUserCode", "getUserCodesNumber", "resetFailCounter", "restore", "setUserCode", "store", "toString"});
		// Tags for CommandExCONFIG, 11 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCONFIG", 
				new String[]{"CommandExCONFIG", "execBulkGet", "execBulkReset", "execBulkSet", "execGet", "execReset", "execSet", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Tags for ManufacturerSpecificInfo, 11 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ManufacturerSpecificInfo", 
				new String[]{"ManufacturerSpecificInfo", "fillCache", "getCachedDeviceSpecificInfo", "getCachedManufacturerSpecificInfo", "getCommandClass", "getDeviceSpecificInfo", "getManufacturerSpecificInfo", "resetFailCounter", "restore", "store", "toString"});
		// Tags for ProtectionInfo, 20 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ProtectionInfo", 
				new String[]{"ProtectionInfo", "fillCache", "getCachedProtectionState", "getCachedSupportedProtection", "getCommandClass", "getExclusiveControl", "getState", "getSupportedProtection", "getTimeout", "readCCVersion1Data", "readCCVersion2Data", "resetFailCounter", "restore", "setExclusiveControl", "setState", "setTimeout", "store", "toString", "writeCCVersion1Data", "writeCCVersion2Data"});
		// Tags for ZWaveCtrlAppStatusHandler, two strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.ZWaveCtrlAppStatusHandler", 
				new String[]{"ZWaveCtrlAppStatusHandler", "handleResponse"});
		// Tags for MultiChannelAssociationInfo, 14 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiChannelAssociationInfo", 
				new String[]{"MultiChannelAssociationInfo", "fillCache", "getCachedGroupings", "getCommandClass", "getMultiChannelAssociation", "removeAssociation", "resetFailCounter", "restore", "setAssociation", "store", "toString", "Res2FollowListener::Res2FollowListener", "Res2FallowListener::Res2FallowListener", "AssociationReportEx2::AssociationReportEx2"});
		// Tags for CentralSceneInfo, ten strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.CentralSceneInfo", 
				new String[]{"CentralSceneInfo", "fillCache", "getCachedSupportedScenes", "getCommandClass", "getSupportedScenes", "resetFailCounter", "restore", "store", "toString", "NotificationReportImpl::NotificationReportImpl"});
		// Tags for ThermostatStateInfo, nine strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatStateInfo", 
				new String[]{"ThermostatStateInfo", "fillCache", "getCommandClass", "getState", "parseState", "resetFailCounter", "restore", "store", "toString"});
		// Length-1 tags array for ApplicationCommandHandlerResult.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.ApplicationCommandHandlerResult", 
				new String[]{"ApplicationCommandHandlerResult"});
		// Tags for InitData, two strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.serialapi.InitData", 
				new String[]{"InitData", "toString"});
		// Tags for CapabilitiesCommandData, four strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.serialapi.CapabilitiesCommandData", 
				new String[]{"CapabilitiesCommandData", "cmdIdToString", "printFuctions", "toString"});
		// Tags for CommandExLQ, four strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExLQ", 
				new String[]{"CommandExLQ", "execute", "getCommandInfo", "getInstance"});
		// Tags for CommandExLS, four strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExLS", 
				new String[]{"CommandExLS", "execute", "getCommandInfo", "getInstance"});
		// Tags for ZWaveBackupProvider, seven strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.ZWaveBackupProvider", 
				new String[]{"ZWaveBackupProvider", "backup", "getDataVersion", "getDb", "performRestore", "restore", "setDb"});
		// Tags for ZWaveCtrlAppNIF, eight strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.ZWaveCtrlAppNIF", 
				new String[]{"ZWaveCtrlAppNIF", "addClasses", "addSecureClasses", "removeAllClasses", "removeAllSecureClasses", "removeClasses", "removeSecureClasses", "toString"});
		// Tags for VersionInfo, 24 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.VersionInfo", 
				new String[]{"VersionInfo", "areAllClassesVersionsAvailable", "assumeAllClassessAreVersion1", "doGetClassVersion", "doGetFirmwareVersions", "fillCache", "firmwareVersionsToString", "getCachedClassVersion", "getCachedFirmwareVersions", "getClassVersion", "getClasses", "getClassesLength", "getCommandClass", "getFirmwareVersions", "isFillCacheExc", "resetFailCounter", "restore", "restoreReport", "restoreVersionsArray", "store", "toString", "ClassVersionInfo::ClassVersionInfo", "ClassVersionInfo::compareTo", "ClassVersionInfo::equals"});
		// Length-1 tags array for ZWaveVersionData.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.serialapi.ZWaveVersionData", 
				new String[]{"ZWaveVersionData"});
		// Tags for CCInfoProviderRegistry, two strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.CCInfoProviderRegistry", 
				new String[]{"CCInfoProviderRegistry", "createInstance"});
		// Tags for MultilevelSensorInfo, 18 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultilevelSensorInfo", 
				new String[]{"MultilevelSensorInfo", "fillCache", "getCachedScale", "getCachedSupportedScales", "getCachedSupportedSensorTypes", "getCachedType", "getCachedVersion", "getCommandClass", "getSupportedScales", "getSupportedSensorTypes", "readByteArray", "resetFailCounter", "restore", "restoreV2", "status", "store", "toString", "writeByteArray"});
		// Tags for CommandExCC, six strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCC", 
				new String[]{"CommandExCC", "execute", "getCommandInfo", "getInstance", "printCIPs", "printUsage"});
		// Tags for ZWavePluggableCommands, 33 strings with five nested command groups.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands", 
				new String[]{"ZWavePluggableCommands", "createAssociation", "dump", "executeCommand", "getCommandsInfo", "getGroupHelpMessage", "getGroupName", "getSecureCommandClassIfAvailable", "getZWaveCommandClass", "removeAssociation", "send", "setCtrls", "wrappedExecuteCommand", "CommandExINFO::CommandExINFO", "CommandExINFO::execute", "CommandExINFO::getCommandInfo", "CommandExINFO::getInstance", "CommandExRESET::CommandExRESET", "CommandExRESET::execute", "CommandExRESET::getCommandInfo", "CommandExRESET::getInstance", "CommandExENABLEUNSAFE::CommandExENABLEUNSAFE", "CommandExENABLEUNSAFE::execute", "CommandExENABLEUNSAFE::getCommandInfo", "CommandExENABLEUNSAFE::getInstance", "CommandExEXECUTELOWLEVEL::CommandExEXECUTELOWLEVEL", "CommandExEXECUTELOWLEVEL::execute", "CommandExEXECUTELOWLEVEL::getCommandInfo", "CommandExEXECUTELOWLEVEL::getInstance", "CommandExCONTROLLER::CommandExCONTROLLER", "CommandExCONTROLLER::execute", "CommandExCONTROLLER::getCommandInfo", "CommandExCONTROLLER::getInstance"});
		// Tags for DevDataStoreV13, six strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.DevDataStoreV13", 
				new String[]{"DevDataStoreV13", "readSpecialCCInfos", "restoreCommandClassInfos", "restoreMultiChannelInfo", "storeDataVersion", "storeSpecialCCInfos"});
		// Tags for CommandExPROTECTION, six strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExPROTECTION", 
				new String[]{"CommandExPROTECTION", "execSet", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Tags for CommandExBARRIEROPERATOR, ten strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExBARRIEROPERATOR", 
				new String[]{"CommandExBARRIEROPERATOR", "execGetSignalingSubsystemState", "execGetSupportedSignalingSubsystemTypes", "execSet", "execSetSignalingSubsystemState", "execute", "getCommandInfo", "getInstance", "printBits", "printUsage"});
		// Tags for CommandExDOORLOCK, six strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExDOORLOCK", 
				new String[]{"CommandExDOORLOCK", "execSetc", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Tags for DevDataStoreV11, four strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.DevDataStoreV11", 
				new String[]{"DevDataStoreV11", "restoreGenericDeviceInfo", "storeDataVersion", "storeGenericDeviceInfo"});
		// Tags for DoorLockInfo, 12 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.DoorLockInfo", 
				new String[]{"DoorLockInfo", "fillCache", "getCachedConfiguration", "getCommandClass", "getConfiguration", "getState", "resetFailCounter", "restore", "setConfiguration", "setState", "store", "toString"});
		// Tags for DevDataStoreV12, five strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.DevDataStoreV12", 
				new String[]{"DevDataStoreV12", "readObject", "restoreCommandClassInfos", "storeDataVersion", "writeObject"});
		// Tags for CommandExCLOCK, six strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCLOCK", 
				new String[]{"CommandExCLOCK", "execSet", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Tags for CommandExTHERMOSTATMODE, seven strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATMODE", 
				new String[]{"CommandExTHERMOSTATMODE", "execSet", "execute", "getCommandInfo", "getInstance", "printBits", "printUsage"});
		// Tags for EventSenderImpl, 36 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.EventSenderImpl", 
				new String[]{"EventSenderImpl", "addFilter", "delay", "dispose", "doFireEvent", "fireEvent", "getDefaultProperties", "getProcessingInit", "go", "handleAddTracking", "handleControllerInfoChanged", "handleControllerInitEnd", "handleControllerInitError", "handleDeviceAdded", "handleDeviceCommandClassInfo", "handleDeviceConfigurationFail", "handleDeviceConfigurationNone", "handleDeviceConfigurationReset", "handleDeviceConfigurationSuccess", "handleDeviceConfiguring", "handleDeviceRemoved", "handleDeviceReplaced", "handleDeviceUp", "handleDriverConnected", "handleDriverConnecting", "handleDriverDisconnected", "handleNIFReceived", "handleNetworkMaintainenceStage", "handleNetworkMaintainenceStageDevice", "handleNetworkMessage", "handleRFDI", "handleReplaceTracking", "handleWakeupDevicePassed", "removeFilter", "setProcessingInit", "EventData::EventData"});
		// Tags for ThermostatFanStateInfo, nine strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatFanStateInfo", 
				new String[]{"ThermostatFanStateInfo", "fillCache", "getCommandClass", "getState", "parseState", "resetFailCounter", "restore", "store", "toString"});
		// Tags for the ManufacturerSpecific supported class, six strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.ManufacturerSpecific", 
				new String[]{"ManufacturerSpecific", "allowInsecure", "getCommandClassId", "getInstance", "handleMessage", "updateConfig"});
		// Tags for ZWaveSerialAPI, 44 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.ZWaveSerialAPI", 
				new String[]{"ZWaveSerialAPI", "assignDeleteReturnRoute", "assignReturnRoute", "capabilitiesCommand", "checkExpectedCommandId", "checkSupported", "deleteReturnRoute", "getControllerCapabilities", "getInitData", "getRadioFrequency", "getRadioFrequencyBandwidth", "getZWaveVersion", "isSupported", "memoryGetId", "postApiCall", "postApiCallWithSupportedCheck", "requestNodeInfo", "sendApiCall", "sendApiCallIgnorePartialResponseError", "sendCmdNVRGetValue", "softReset", "zwPlusCCMustBeFirstInTheList", "zwaveAddNodeToNetwork", "zwaveApplicationNodeInformation", "zwaveControllerChange", "zwaveEnableSUCNode", "zwaveExploreRequestInclusion", "zwaveGetNodeProtocolInfo", "zwaveGetRoutingInfo", "zwaveGetSucNodeId", "zwaveIsFailedNode", "zwaveRemoveFailedNode", "zwaveRemoveNodeFromNetwork", "zwaveReplaceFailedNode", "zwaveReplicationReceiveComplete", "zwaveRequestNetworkUpdate", "zwaveRequestNodeNeighborUpdate", "zwaveRfPowerLevelGet", "zwaveRfPowerLevelSet", "zwaveSendNodeInformation", "zwaveSendTestFrame", "zwaveSetDefault", "zwaveSetLearnMode", "zwaveSetSucNodeId"});
		// Tags for CommandExREMOVEFAILEDNODE, four strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExREMOVEFAILEDNODE", 
				new String[]{"CommandExREMOVEFAILEDNODE", "execute", "getCommandInfo", "getInstance"});
		// Tags for MultiInstanceInfo, 13 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiInstanceInfo", 
				new String[]{"MultiInstanceInfo", "encapsulateAndSend", "encapsulateSendAndListen", "fillCache", "getAllCachedClassInstances", "getCachedClassInstances", "getClassInstances", "getCommandClass", "isFillCacheExc", "resetFailCounter", "restore", "store", "toString"});
		// Tags for ThermostatModeInfo, 16 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatModeInfo", 
				new String[]{"ThermostatModeInfo", "fillCache", "getCachedSupportedModes", "getCommandClass", "getMode", "getSupportedModes", "isInteroperable", "isModeSupported", "isSupportedValue", "parseMode", "parseSupportedModes", "resetFailCounter", "restore", "setMode", "store", "toString"});
		// Tags for CommandExREPLACEFAILEDNODE, six strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExREPLACEFAILEDNODE", 
				new String[]{"CommandExREPLACEFAILEDNODE", "execute", "getCommandInfo", "getInstance", "RunnableReplaceFailedNode::RunnableReplaceFailedNode", "RunnableReplaceFailedNode::run"});
		// Length-1 tags array for NodeProtocolInfoData.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.serialapi.NodeProtocolInfoData", 
				new String[]{"NodeProtocolInfoData"});
		// Tags for AssociationTask, two strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.AssociationTask", 
				new String[]{"AssociationTask", "toString"});
		// Tags for AssociationGroupInfo, 16 strings.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.AssociationGroupInfo", 
				new String[]{"AssociationGroupInfo", "doGetAssociationGroupInfo", "fillAGICache", "fillCache", "fillMissingAGICache", "getAGIForId", "getAssociationGroupInfo", "getAssociationGroupName", "getCommandClass", "getCommandListInfo", "initGroupsCount", "mergeReports", "resetFailCounter", "restore", "store", "toString"});
		// Last tags put of this part, for CommandExFWUPDATE with the two MyHandler names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExFWUPDATE", 
				new String[]{"CommandExFWUPDATE", "execute", "getCommandInfo", "getInstance", "unreg", "MyHandler::MyHandler", "MyHandler::handleEvent"});
	}

    // entries of part 258
    static {
// Keys in the services.zwave.config tree, each in its own cco_ package. Four of them share the
// simple name "Configurator" at element 0, so only the full key tells them apart.
class2names.put("com.zalnoren.mbs.services.zwave.config.cco_008a_0014_0000.Configurator", new String[] {"Configurator","applyConfig"});
// Two strings: the class name and applyConfig.
class2names.put("com.zalnoren.mbs.services.zwave.config.cco_0001_4952_3130.Configurator", new String[] {"Configurator","applyConfig"});
// Five strings; fillCCParams precedes setAssociationCommandConfiguration since 'f' < 's', and
// setAssociation... precedes setButtonModeConfigParam since 'A' < 'B'.
class2names.put("com.zalnoren.mbs.services.zwave.config.cco_0086_0001_0003.Configurator", new String[] {"Configurator","applyConfig","fillCCParams","setAssociationCommandConfiguration","setButtonModeConfigParam"});
// Three strings; shares setButtonModeConfigParam with the previous key.
class2names.put("com.zalnoren.mbs.services.zwave.config.cco_0086_0001_0016.Configurator", new String[] {"Configurator","applyConfig","setButtonModeConfigParam"});
// Impl-tree Activator with the six-name list used by the other plain Activators.
class2names.put("com.zalnoren.mbs.impl.services.zwave.config.Activator", new String[] {"Activator","getPropertyAsBoolean","getPropertyAsInt","getPropertyAsString","start","stop"});
// Two strings, the same as the first two configurator keys.
class2names.put("com.zalnoren.mbs.services.zwave.config.cco_0060_0006_0001.Configurator", new String[] {"Configurator","applyConfig"});

// The only tag put in this part.
tag2desc.put("zwave.device.configuration.custom", "Z-Wave Custom Device Configurations");
// Tags for the first configurator key, two strings.
class2tags.put("com.zalnoren.mbs.services.zwave.config.cco_008a_0014_0000.Configurator", new String[] {"Configurator","applyConfig"});
// Tags for the second configurator key, two strings.
class2tags.put("com.zalnoren.mbs.services.zwave.config.cco_0001_4952_3130.Configurator", new String[] {"Configurator","applyConfig"});
// Tags for the five-name configurator.
class2tags.put("com.zalnoren.mbs.services.zwave.config.cco_0086_0001_0003.Configurator", new String[] {"Configurator","applyConfig","fillCCParams","setAssociationCommandConfiguration","setButtonModeConfigParam"});
// Tags for the three-name configurator.
class2tags.put("com.zalnoren.mbs.services.zwave.config.cco_0086_0001_0016.Configurator", new String[] {"Configurator","applyConfig","setButtonModeConfigParam"});
// Tags for the config Activator, six strings.
class2tags.put("com.zalnoren.mbs.impl.services.zwave.config.Activator", new String[] {"Activator","getPropertyAsBoolean","getPropertyAsInt","getPropertyAsString","start","stop"});
// Tags for the last configurator key of this part.
class2tags.put("com.zalnoren.mbs.services.zwave.config.cco_0060_0006_0001.Configurator", new String[] {"Configurator","applyConfig"});
	}

    // entries of part 259
    static {
    // Keys in the da.items.system package. Five strings; getIntervalCapabilities precedes init,
    // which precedes initializeWakeUpCapabilities as its prefix.
    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveWakeUpV2Impl",new String[]{"ZWaveWakeUpV2Impl", "getDeviceClassInterface", "getIntervalCapabilities", "init", "initializeWakeUpCapabilities"});
    // 33 strings: 31 own and two for EvtHandler. cancelCurrentMode precedes cancelMode since 'C' <
    // 'M', and start precedes startWithTimeout as its prefix.
    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveDiscoveryImpl",new String[]{"ZWaveDiscoveryImpl", "cancelCurrentMode", "cancelMode", "checkMode", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getDuration", "getHighPower", "getModeDuration", "getNetworkWide", "getWakeUpProcessingRang", "init", "isStarted", "poll", "processNIF", "processWakeUp", "registerListener", "setControlEventInProgress", "setDuration", "setHighPower", "setNetworkWide", "setStillProcessingWakeUp", "start", "startWithTimeout", "stop", "systemProcessNIF", "systemProcessWakeUp", "unregisterListener", "EvtHandler::EvtHandler", "EvtHandler::handleEvent"});
    // 26 strings; getProvisioningEntries precedes getProvisioningEntry because 'i' < 'y' after
    // "Entr", and the toAdapter* names precede the toDriver* names since 'A' < 'D'.
    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveNodeProvisioning",new String[]{"ZWaveNodeProvisioning", "checkMode", "deleteProvisioningEntry", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getProvisioningEntries", "getProvisioningEntry", "getWakeUpProcessingRang", "init", "poll", "processNIF", "processWakeUp", "setControlEventInProgress", "setProvisioningEntry", "setStillProcessingWakeUp", "systemProcessNIF", "systemProcessWakeUp", "toAdapterEntry", "toAdapterSecurityClass", "toAdapterSecurityClasses", "toDriverEntry", "toDriverInfoType", "toDriverSecurityClass", "toDriverSecurityClasses"});
    // 64 strings: 62 own and two for EvtHandler. isSUCSIS precedes isSecondary because 'U' < 'e',
    // and sendNOP precedes sendNodeInfoFrame because 'O' < 'o'.
    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveNetworkControllerImpl",new String[]{"ZWaveNetworkControllerImpl", "addNodeS2", "assignReturnRoute", "bandwidthToEnum", "cancelCurrentMode", "cancelMode", "checkMode", "ctrlRoleToEnum", "deleteReturnRoute", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "forceNetworkUpdate", "frequencyToEnum", "getChipVersion", "getControllerVersionString", "getDeviceClassInterface", "getDuration", "getHighPower", "getHouseId", "getMode", "getModeDuration", "getNetworkWide", "getRadioFrequency", "getRadioFrequencyBandwidth", "getRole", "getRoutingInfo", "getSucNodeId", "getWakeUpProcessingRang", "getZwaveVersion", "init", "isFailedNode", "isOnOtherNetwork", "isRealPrimary", "isSUC", "isSUCPresent", "isSUCSIS", "isSecondary", "learnMode", "parseRoutingInfo", "poll", "processNIF", "processWakeUp", "registerListener", "removeFailedNode", "removeNode", "replaceFailedNode", "resetController", "sendNOP", "sendNodeInfoFrame", "setControlEventInProgress", "setDuration", "setHighPower", "setMode", "setModeDuration", "setNetworkWide", "setSUCNode", "setStillProcessingWakeUp", "systemProcessNIF", "systemProcessWakeUp", "unregisterListener", "EvtHandler::EvtHandler", "EvtHandler::handleEvent"});
    // 17 strings; basicGet and basicSet sort first, then checkExpectedReport.
    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveBasic",new String[]{"ZWaveBasic", "basicGet", "basicSet", "checkExpectedReport", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getWakeUpProcessingRang", "init", "poll", "processNIF", "processWakeUp", "setControlEventInProgress", "setStillProcessingWakeUp", "systemProcessNIF", "systemProcessWakeUp"});
    // 20 strings; "get" precedes getDeviceClassInterface as its prefix, and remove follows
    // registerListener's absence, sitting after processWakeUp.
    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveAssociation",new String[]{"ZWaveAssociation", "checkMode", "create", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "get", "getDeviceClassInterface", "getMaxSupportedNodesNumber", "getSupportedGroupingsNumber", "getWakeUpProcessingRang", "init", "poll", "processNIF", "processWakeUp", "remove", "setControlEventInProgress", "setStillProcessingWakeUp", "systemProcessNIF", "systemProcessWakeUp"});
    // Eight strings; unlike the FIM SPI providers this list has getSystemSpiClasses in place of
    // isSupportedSpi.
    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.system.SystemZWaveDeviceClassSpiProvider",new String[]{"SystemZWaveDeviceClassSpiProvider", "createInstance", "getDeviceClassToSpiMap", "getSpiClasses", "getSupportedDeviceClasses", "getSupportedTypes", "getSystemSpiClasses", "getUID"});
    // 18 strings: the ZWaveBasic list plus parseDuration, which sorts before poll since 'a' < 'o'.
    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveBasicV2",new String[]{"ZWaveBasicV2", "basicGet", "basicSet", "checkExpectedReport", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getWakeUpProcessingRang", "init", "parseDuration", "poll", "processNIF", "processWakeUp", "setControlEventInProgress", "setStillProcessingWakeUp", "systemProcessNIF", "systemProcessWakeUp"});
    // Four strings; getProvider precedes start and stop.
    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.system.Loader",new String[]{"Loader", "getProvider", "start", "stop"});
    // 18 strings: the ZWaveAssociation list without the two capacity getters.
    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveMultiChannelAssociation",new String[]{"ZWaveMultiChannelAssociation", "checkMode", "create", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "get", "getDeviceClassInterface", "getWakeUpProcessingRang", "init", "poll", "processNIF", "processWakeUp", "remove", "setControlEventInProgress", "setStillProcessingWakeUp", "systemProcessNIF", "systemProcessWakeUp"});
    // 18 strings; setWakeUpInterval precedes sleep since 'e' < 'l' in the second letter.
    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWavePowerSaveImpl",new String[]{"ZWavePowerSaveImpl", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getWakeUpInterval", "getWakeUpProcessingRang", "init", "poll", "processNIF", "processWakeUp", "setControlEventInProgress", "setStillProcessingWakeUp", "setWakeUpInterval", "sleep", "systemProcessNIF", "systemProcessWakeUp"});
    // Tag for the adapter; the parent of every zwave.da.adapter.* tag stored in this class.
    tag2desc.put("zwave.da.adapter", "Z-Wave DA Adapter");
    // Subtag for the system device items; the "di" segment is matched literally.
    tag2desc.put("zwave.da.adapter.system.di", "Z-Wave DA Adapter System Device Items");
    // Tags for ZWaveWakeUpV2Impl, five strings.
    class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveWakeUpV2Impl",new String[]{"ZWaveWakeUpV2Impl", "getDeviceClassInterface", "getIntervalCapabilities", "init", "initializeWakeUpCapabilities"});
    // Tags for ZWaveDiscoveryImpl, 33 strings.
    class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveDiscoveryImpl",new String[]{"ZWaveDiscoveryImpl", "cancelCurrentMode", "cancelMode", "checkMode", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getDuration", "getHighPower", "getModeDuration", "getNetworkWide", "getWakeUpProcessingRang", "init", "isStarted", "poll", "processNIF", "processWakeUp", "registerListener", "setControlEventInProgress", "setDuration", "setHighPower", "setNetworkWide", "setStillProcessingWakeUp", "start", "startWithTimeout", "stop", "systemProcessNIF", "systemProcessWakeUp", "unregisterListener", "EvtHandler::EvtHandler", "EvtHandler::handleEvent"});
    // Tags for ZWaveNodeProvisioning, 26 strings.
    class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveNodeProvisioning",new String[]{"ZWaveNodeProvisioning", "checkMode", "deleteProvisioningEntry", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getProvisioningEntries", "getProvisioningEntry", "getWakeUpProcessingRang", "init", "poll", "processNIF", "processWakeUp", "setControlEventInProgress", "setProvisioningEntry", "setStillProcessingWakeUp", "systemProcessNIF", "systemProcessWakeUp", "toAdapterEntry", "toAdapterSecurityClass", "toAdapterSecurityClasses", "toDriverEntry", "toDriverInfoType", "toDriverSecurityClass", "toDriverSecurityClasses"});
    // Tags for ZWaveNetworkControllerImpl, 64 strings.
    class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveNetworkControllerImpl",new String[]{"ZWaveNetworkControllerImpl", "addNodeS2", "assignReturnRoute", "bandwidthToEnum", "cancelCurrentMode", "cancelMode", "checkMode", "ctrlRoleToEnum", "deleteReturnRoute", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "forceNetworkUpdate", "frequencyToEnum", "getChipVersion", "getControllerVersionString", "getDeviceClassInterface", "getDuration", "getHighPower", "getHouseId", "getMode", "getModeDuration", "getNetworkWide", "getRadioFrequency", "getRadioFrequencyBandwidth", "getRole", "getRoutingInfo", "getSucNodeId", "getWakeUpProcessingRang", "getZwaveVersion", "init", "isFailedNode", "isOnOtherNetwork", "isRealPrimary", "isSUC", "isSUCPresent", "isSUCSIS", "isSecondary", "learnMode", "parseRoutingInfo", "poll", "processNIF", "processWakeUp", "registerListener", "removeFailedNode", "removeNode", "replaceFailedNode", "resetController", "sendNOP", "sendNodeInfoFrame", "setControlEventInProgress", "setDuration", "setHighPower", "setMode", "setModeDuration", "setNetworkWide", "setSUCNode", "setStillProcessingWakeUp", "systemProcessNIF", "systemProcessWakeUp", "unregisterListener", "EvtHandler::EvtHandler", "EvtHandler::handleEvent"});
    // Tags for ZWaveBasic, 17 strings.
    class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveBasic",new String[]{"ZWaveBasic", "basicGet", "basicSet", "checkExpectedReport", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getWakeUpProcessingRang", "init", "poll", "processNIF", "processWakeUp", "setControlEventInProgress", "setStillProcessingWakeUp", "systemProcessNIF", "systemProcessWakeUp"});
    // Tags for ZWaveAssociation, 20 strings.
    class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveAssociation",new String[]{"ZWaveAssociation", "checkMode", "create", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "get", "getDeviceClassInterface", "getMaxSupportedNodesNumber", "getSupportedGroupingsNumber", "getWakeUpProcessingRang", "init", "poll", "processNIF", "processWakeUp", "remove", "setControlEventInProgress", "setStillProcessingWakeUp", "systemProcessNIF", "systemProcessWakeUp"});
    // Tags for the system SPI provider, eight strings.
    class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.system.SystemZWaveDeviceClassSpiProvider",new String[]{"SystemZWaveDeviceClassSpiProvider", "createInstance", "getDeviceClassToSpiMap", "getSpiClasses", "getSupportedDeviceClasses", "getSupportedTypes", "getSystemSpiClasses", "getUID"});
    // Tags for ZWaveBasicV2, 18 strings.
    class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveBasicV2",new String[]{"ZWaveBasicV2", "basicGet", "basicSet", "checkExpectedReport", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getWakeUpProcessingRang", "init", "parseDuration", "poll", "processNIF", "processWakeUp", "setControlEventInProgress", "setStillProcessingWakeUp", "systemProcessNIF", "systemProcessWakeUp"});
    // Tags for Loader, four strings.
    class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.system.Loader",new String[]{"Loader", "getProvider", "start", "stop"});
    // Tags for ZWaveMultiChannelAssociation, 18 strings.
    class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveMultiChannelAssociation",new String[]{"ZWaveMultiChannelAssociation", "checkMode", "create", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "get", "getDeviceClassInterface", "getWakeUpProcessingRang", "init", "poll", "processNIF", "processWakeUp", "remove", "setControlEventInProgress", "setStillProcessingWakeUp", "systemProcessNIF", "systemProcessWakeUp"});
    // Last tags put of this part, for ZWavePowerSaveImpl.
    class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWavePowerSaveImpl",new String[]{"ZWavePowerSaveImpl", "dispose", "doFakeInitialRead", "doGetAfterSet", "doInitialRead", "getDeviceClassInterface", "getWakeUpInterval", "getWakeUpProcessingRang", "init", "poll", "processNIF", "processWakeUp", "setControlEventInProgress", "setStillProcessingWakeUp", "setWakeUpInterval", "sleep", "systemProcessNIF", "systemProcessWakeUp"});
  }

    // entries of part 260
    static {
	    // Keys of this part sit under da.hdm.adapter. Four strings; serviceChanged precedes
	    // setObserver since 'r' < 't' in the third letter.
	    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi.DeviceClassesAccess", new String[]{"DeviceClassesAccess","dispose","serviceChanged","setObserver"});
	    // 17 strings; "toString" precedes "toString_" as its prefix, and the checkConsistent*
	    // names sort by their next letter.
	    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.SpiInfo", new String[]{"SpiInfo","calculateHashCode","checkAllowedCommandClasses","checkConsistentAppVersion","checkConsistentLibraryType","checkConsistentManufacturerSpecific","checkConsistentProtocolVersion","equals","getVersionsMin","hashCode","isSpecificForVersion","isVersionSupported","matchesVersion","sanityCheckVersions","toString","toString_","versToString"});
	    // 25 strings; initialReadDone precedes initializeDCSpis because 'R' (82) < 'i' (105) after
	    // "initial".
	    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveControllerHomeDeviceSpi", new String[]{"ZWaveControllerHomeDeviceSpi","calculateStatus","clearDCOs","clearDeviceDataNotifyHDA","doInitialRead","getChildUIDs","getError","getName","getParentUID","getProductType","getStatus","getTimestampLastAccessed","getType","getUID","getVendor","getVersion","handleWakeUp","initialReadDone","initializeDCSpis","initializeDevicePropertiesSecurity","performFullPoll","poll","setControlEventInProgress","setupHomeDevice","updateProperties"});
	    // Two strings: the class name and readFrom.
	    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence.InfoInputStream", new String[]{"InfoInputStream","readFrom"});
	    // 11 strings, a subset of the child home device list.
	    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveChildHomeDeviceSpiDuplicate", new String[]{"ZWaveChildHomeDeviceSpiDuplicate","doAddDCO","getCommandClasses","getDisableFullPoll","getType","getUID","initializeDevicePropertiesChildInstance","initializeDevicePropertiesPolling","initializeDeviceSpi","initializeInternallyProvidedDCSpis","initializeSecureChildSpi"});
	    // Nine strings; minimalPoll precedes poll.
	    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveHomeDeviceSpi", new String[]{"ZWaveHomeDeviceSpi","calculateStatus","handleWakeUp","initialReadDone","initializeDevicePropertiesConfigured","initializeDeviceSpi","minimalPoll","poll","registerDeviceInHDM"});
	    // Three strings; getDefaultServiceRegistrationProperties precedes updated.
	    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.ZWaveProtocolAdapterConfig", new String[]{"ZWaveProtocolAdapterConfig","getDefaultServiceRegistrationProperties","updated"});
	    // Nine strings; getDeviceClassTypes precedes getDeviceClasses because 'T' < 'e' after
	    // "getDeviceClass".
	    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.ZWaveProtocolAdapterInfo", new String[]{"ZWaveProtocolAdapterInfo","getDeviceClassTypes","getDeviceClasses","getMinimalPollingInterval","getName","getOperations","getProperties","getPropertyMetaData","getVersion"});
	    // Nine strings; generateDefaultAttributes, generateProvidedChildDevUIDPostfix, generateUID
	    // follow 'D' < 'P' < 'U'.
	    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.utils.ZWaveHDMAdapterCommonUtils", new String[]{"ZWaveHDMAdapterCommonUtils","doHash","generateDefaultAttributes","generateProvidedChildDevUIDPostfix","generateUID","getDefaultControllerListenerFilter","getDefaultEventHandlerProperties","getMax","toFixedLen4HEXString"});
	    // Eight strings; getService precedes getServiceReference and getServiceTracker as their
	    // prefix.
	    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.provisioning.ZWaveProviderImpl", new String[]{"ZWaveProviderImpl","getPropertyAsBoolean","getPropertyAsInt","getPropertyAsString","getService","getServiceReference","getServiceTracker","registerService"});
	    // Ten strings: eight own and two for DevicePollingInfoComparator.
	    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.polling.PollingPriorityQueueImpl", new String[]{"PollingPriorityQueueImpl","calcExpectedNextPollTime","clear","offer","printQueue","remove","reset","resetDevicePollingInfo","DevicePollingInfoComparator::DevicePollingInfoComparator","DevicePollingInfoComparator::compare"});
	    // 12 strings: five own, then seven for the nested DummyProvider, constructor first.
	    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.ProviderHolder", new String[]{"ProviderHolder","compareTo","equals","hashCode","toString","DummyProvider::DummyProvider","DummyProvider::createInstance","DummyProvider::getDeviceClassToSpiMap","DummyProvider::getSpiClasses","DummyProvider::getSupportedDeviceClasses","DummyProvider::getSupportedTypes","DummyProvider::getUID"});
	    // Four strings; readObject, store, writeObject.
	    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence.Value", new String[]{"Value","readObject","store","writeObject"});
	    // Nine strings: six own and three for the nested comparator.
	    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.utils.ZWaveListUtils", new String[]{"ZWaveListUtils","findFirst","generateDCInterfaceToSpisMap","getAllByDeviceClassSpiInterface","getAllByDeviceClassSpiInterfaceAsMap","sortByDeviceClassSpiInterface","ZWaveDeviceClassSpiInterfaceComparator::ZWaveDeviceClassSpiInterfaceComparator","ZWaveDeviceClassSpiInterfaceComparator::compare","ZWaveDeviceClassSpiInterfaceComparator::getInstance"});
	    // Seven strings; getDB precedes getValue since 'D' < 'V'.
	    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence.ZWaveDBTracker", new String[]{"ZWaveDBTracker","getDB","getValue","releaseDB","setValue","startTracker","stopTracker"});
	    // Three strings: the class name, resetDefaultPollingInfo and toString.
	    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.polling.DevicePollingInfo", new String[]{"DevicePollingInfo","resetDefaultPollingInfo","toString"});
	    // Six strings; generateTopics precedes handleEvent.
	    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.network.DCEventListener", new String[]{"DCEventListener","createSet","generateTopics","handleEvent","register","unregister"});
	    // Three strings: the class name, readObject and writeObject.
	    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence.Storage", new String[]{"Storage","readObject","writeObject"});
	    // 11 strings; adapt sorts first after the class name, and initializeSystemProviders
	    // precedes initializeThreadsUtils since 'S' < 'T'.
	    class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi.Activator", new String[]{"Activator","adapt","getPropertyAsBoolean","getPropertyAsInt","getPropertyAsString","getZWaveSystemDeviceClassSpiProvider","initializeSystemProviders","initializeThreadsUtils","securityWrap","start","stop"});
	  // 13 strings; unlike the duplicate variant, this list has handleWakeUp and performFullPoll.
	  class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveChildHomeDeviceSpi", new String[]{"ZWaveChildHomeDeviceSpi","doAddDCO","getCommandClasses","getDisableFullPoll","getType","getUID","handleWakeUp","initializeDevicePropertiesChildInstance","initializeDevicePropertiesPolling","initializeDeviceSpi","initializeInternallyProvidedDCSpis","initializeSecureChildSpi","performFullPoll"});
	  // Seven strings; extractOperationMetadata precedes extractPropertyMetadata since 'O' < 'P'.
	  class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.utils.ZWaveFIMDCMetadataUtils", new String[]{"ZWaveFIMDCMetadataUtils","extractOperationMetadata","extractPropertyMetadata","getInterfaces","getKeysToArray","getOperations","getProperties"});
	  // Eight strings, a smaller subset of the child home device list.
	  class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveChildHomeDeviceSpiChannel", new String[]{"ZWaveChildHomeDeviceSpiChannel","doAddDCO","getCommandClasses","getDisableFullPoll","getType","getUID","initializeDevicePropertiesPolling","initializeSecureChildSpi"});
	  // Long base-class list; getUID precedes getV10UID ('U' < 'V'), getV10UID precedes getV11UID
	  // ('0' < '1'), and the initializeDeviceProperties* names sort by their suffix.
	  class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveHomeDeviceSpiBase", new String[]{"ZWaveHomeDeviceSpiBase","addDCO","addDCSpiNetAccess","calculateStatus","clearDCOs","clearDeviceData","clearDeviceDataNotifyHDA","deviceContainsCommandClass","deviceResetLocally","dispose","doAddDCO","doInitialRead","getAllZWaveChildHomeDeviceSpisAsList","getChannels","getChildUIDs","getCommandClasses","getDefaultMinimalPollingInterval","getDefaultPollingInterval","getDeviceClassObjects","getDeviceClassObjectsArray","getDisableFullPoll","getError","getMinimalPollingInterval","getName","getParentUID","getProductType","getProperties","getStatus","getType","getUID","getV10UID","getV11UID","getVendor","getVersion","handleWakeUp","initialReadDone","initializeChannelChildSpis","initializeDCSpis","initializeDevicePropertiesBase","initializeDevicePropertiesChildInstance","initializeDevicePropertiesConfigured","initializeDevicePropertiesPlus","initializeDevicePropertiesPolling","initializeDevicePropertiesProduct","initializeDevicePropertiesSecurity","initializeDevicePropertiesSimpleDevice","initializeDevicePropertiesVersions","initializeDeviceSpi","initializeHDMDCO","initializeSecureChildSpi","initializeSystemOnlyDeviceSpi","isControllerHomeDeviceSpi","minimalPoll","performFullPoll","poll","refresh","registerDeviceInHDM","reinitializeHomeDevice","setDeviceStatus","setWakeUpStillInProgress","setupHomeDevice","toFixedLenHEXString","toString","updateProperties"});
	  // 20 strings: 14 own and six for HomeProtocolAdapterImpl. addNetworkDeviceConfigurator
	  // precedes addedProvider because 'N' < 'e', and reInit precedes registerHomeProtocolAdapter
	  // because 'I' < 'g'.
	  class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.ZWaveProtocolAdapter", new String[]{"ZWaveProtocolAdapter","addNetworkDeviceConfigurator","addedProvider","dcDatabaseUpdated","processController","reInit","registerHomeProtocolAdapter","removeNetworkDeviceConfigurator","removedProvider","run","stop","stopAll","stopController","unregisterHomeProtocolAdapter","HomeProtocolAdapterImpl::HomeProtocolAdapterImpl","HomeProtocolAdapterImpl::addHomeDevice","HomeProtocolAdapterImpl::getInfo","HomeProtocolAdapterImpl::removeHomeDevice","HomeProtocolAdapterImpl::searchHomeDevices","HomeProtocolAdapterImpl::setHomeDeviceAdminSpi"});
	  // Ten strings; pollClassicDevice precedes pollDevice since 'C' < 'D'.
	  class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.polling.ZWNetPollingTask", new String[]{"ZWNetPollingTask","configureDevice","pollClassicDevice","pollDevice","processPollingException","setDeviceStatus","updateDeviceOnlineStatusWeight","verifyAndProcessControllerState","verifyAndProcessMaintenanceStarted","verifyDPIBeforePolling"});
	  // Four strings: the class name, claim, read and write.
	  class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence.DecayingPersistentStorage", new String[]{"DecayingPersistentStorage","claim","read","write"});
	  // 12 strings; invoke sorts between getUID and toString.
	  class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hdm.proxy.ZWaveDeviceClassSpiInvocationHandler", new String[]{"ZWaveDeviceClassSpiInvocationHandler","getAttributes","getDefaultPollingInterval","getDeviceClass","getOperationMetaData","getOperationNames","getPropertyMetaData","getPropertyNames","getType","getUID","invoke","toString"});
	  // Six strings; fixNullType precedes hashCode.
	  class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.DCInfo", new String[]{"DCInfo","addTypes","equals","fixNullType","hashCode","removeTypes"});
	  // 19 strings: six own, then two for RealSystemNetworkAccess and 11 for
	  // RealZWaveNetworkAccess, in that group order.
	  class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.network.ZWaveDCSpiNetworkAccess", new String[]{"ZWaveDCSpiNetworkAccess","deviceClassObjectPropertyChanged","dispose","getBundleClassLoader","getHDMDCOProxy","setListener","RealSystemNetworkAccess::RealSystemNetworkAccess","RealSystemNetworkAccess::removeAllDevices","RealZWaveNetworkAccess::RealZWaveNetworkAccess","RealZWaveNetworkAccess::deviceClassObjectPropertyChanged","RealZWaveNetworkAccess::getChannel","RealZWaveNetworkAccess::getCommandClassVersion","RealZWaveNetworkAccess::getController","RealZWaveNetworkAccess::getDefaultOperationMetaData","RealZWaveNetworkAccess::getDefaultPropertyMetaData","RealZWaveNetworkAccess::getDevice","RealZWaveNetworkAccess::isFullPollDisabled","RealZWaveNetworkAccess::isSecure","RealZWaveNetworkAccess::setListener"});
	  // 29 strings: 21 own, then four nested handlers with two names each.
	  class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.network.ZWaveNetwork", new String[]{"ZWaveNetwork","addController","addDevice","getHomeID","getPollQueue","getZWaveDeviceSpi","handleCfgEvent","handleControlEvent","handleHailEvent","handleMsgEvent","init","isInitialized","offerToPollQueue","refreshOnNifOrHail","registerDeviceInZWaveNetwork","removeAllDevices","removeDevice","replaceDevice","stop","toRefreshOnNIF","updateStatusIfNeeded","DevConfigHandler::DevConfigHandler","DevConfigHandler::handleEvent","ControlEventHandler::ControlEventHandler","ControlEventHandler::handleEvent","HailEventHandler::HailEventHandler","HailEventHandler::handleEvent","MsgEventHandler::MsgEventHandler","MsgEventHandler::handleEvent"});
	  // 15 strings; the apply* names precede appplyManufacturerSpecificNoInfoPredicate because 'l'
	  // < 'p' at the fourth letter, and that name is stored as written.
	  class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.SpiInfoStruct", new String[]{"SpiInfoStruct","applyApplicationVersionPredicate","applyClassVersionClosestMinPredicate","applyClassVersionExactMatchesPredicate","applyClassVersionWithoutDefaultPredicate","applyGeneralMatchesPredicate","applyLibraryTypePredicate","applyManufacturerSpecificPredicate","applyProtocolVersionPredicate","appplyManufacturerSpecificNoInfoPredicate","checkCollisions","contains","get","put","remove"});
	  // Two strings: the class name and updated.
	  class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.polling.ZWNetPollingConfig", new String[]{"ZWNetPollingConfig","updated"});
	  // Length-1 array: only the exception class name.
	  class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.InvalidZWaveDeviceClassSpiException", new String[]{"InvalidZWaveDeviceClassSpiException"});
	  // Two strings: the class name and writeTo.
	  class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence.InfoOutputStream", new String[]{"InfoOutputStream","writeTo"});
	  // 18 strings; zwaveDCProviderAvailable and zwaveDCProviderRemoved come last, in 'A' < 'R'
	  // order.
	  class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.DeviceClassDB", new String[]{"DeviceClassDB","checkIfAllNeededCCAreAvailable","createSpiInfos","deviceContainsCommandClass","doAddDCO","getDCTypes","getProviderUID","getSupportedDeviceClasses","getSystemDCSpis","getZWaveDCSpis","init","isSingleInstance","isSystemDCOSpi","matchVersion","sanityCheckDeviceInfo","setSystemProviders","zwaveDCProviderAvailable","zwaveDCProviderRemoved"});
	  // Two strings: the class name and processed.
	  class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi.ZWaveMetaDataPlugin", new String[]{"ZWaveMetaDataPlugin","processed"});
	  // Seven strings; getDefaultMinimalPollingInterval precedes getDisableFullPoll since 'f' <
	  // 's' at the fourth letter after "get".
	  class2names.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveChildHomeDeviceSpiSecure", new String[]{"ZWaveChildHomeDeviceSpiSecure","doAddDCO","getDefaultMinimalPollingInterval","getDisableFullPoll","getMinimalPollingInterval","getUID","initializeSecureChildSpi"});

		// First of nine tag2desc puts for this part, all one segment below "zwave.da.adapter".
		tag2desc.put("zwave.da.adapter.base", "Z-Wave DA Adapter Base");
		// Adapter osgi tag, distinct from the fim osgi tag of an earlier part.
		tag2desc.put("zwave.da.adapter.osgi", "Z-Wave DA Adapter OSGi");
		// Adapter util tag; the package keys of this part end in "utils", which the map does not
		// relate.
		tag2desc.put("zwave.da.adapter.util", "Z-Wave DA Adapter Util");
		// Polling tag.
		tag2desc.put("zwave.da.adapter.polling", "Z-Wave DA Adapter Polling");
		// Hyphenated segment; the lookup key must include the hyphens exactly.
		tag2desc.put("zwave.da.adapter.di-spi-proxy", "Z-Wave DA Adapter Device Items Spi Proxy");
		// SPI implementation tag.
		tag2desc.put("zwave.da.adapter.spi.impl", "Z-Wave DA Adapter DA Spi Implementation");
		// Driver access tag.
		tag2desc.put("zwave.da.adapter.driver.access", "Z-Wave DA Adapter Driver Access");
		// Persistence tag.
		tag2desc.put("zwave.da.adapter.persistence", "Z-Wave DA Adapter Persistence");
		// Another hyphenated segment, distinct from "di-spi-proxy" above.
		tag2desc.put("zwave.da.adapter.di-spi-db", "Z-Wave DA Adapter Device Item SPI DB");

	  // First tags put of this part; it follows the class2names puts above in the same key order,
	  // each as a separate array.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi.DeviceClassesAccess", new String[]{"DeviceClassesAccess","dispose","serviceChanged","setObserver"});
	  // Tags for SpiInfo, 17 strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.SpiInfo", new String[]{"SpiInfo","calculateHashCode","checkAllowedCommandClasses","checkConsistentAppVersion","checkConsistentLibraryType","checkConsistentManufacturerSpecific","checkConsistentProtocolVersion","equals","getVersionsMin","hashCode","isSpecificForVersion","isVersionSupported","matchesVersion","sanityCheckVersions","toString","toString_","versToString"});
	  // Tags for ZWaveControllerHomeDeviceSpi, 25 strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveControllerHomeDeviceSpi", new String[]{"ZWaveControllerHomeDeviceSpi","calculateStatus","clearDCOs","clearDeviceDataNotifyHDA","doInitialRead","getChildUIDs","getError","getName","getParentUID","getProductType","getStatus","getTimestampLastAccessed","getType","getUID","getVendor","getVersion","handleWakeUp","initialReadDone","initializeDCSpis","initializeDevicePropertiesSecurity","performFullPoll","poll","setControlEventInProgress","setupHomeDevice","updateProperties"});
	  // Tags for InfoInputStream, two strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence.InfoInputStream", new String[]{"InfoInputStream","readFrom"});
	  // Tags for the duplicate child home device SPI, 11 strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveChildHomeDeviceSpiDuplicate", new String[]{"ZWaveChildHomeDeviceSpiDuplicate","doAddDCO","getCommandClasses","getDisableFullPoll","getType","getUID","initializeDevicePropertiesChildInstance","initializeDevicePropertiesPolling","initializeDeviceSpi","initializeInternallyProvidedDCSpis","initializeSecureChildSpi"});
	  // Tags for ZWaveHomeDeviceSpi, nine strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveHomeDeviceSpi", new String[]{"ZWaveHomeDeviceSpi","calculateStatus","handleWakeUp","initialReadDone","initializeDevicePropertiesConfigured","initializeDeviceSpi","minimalPoll","poll","registerDeviceInHDM"});
	  // Tags for ZWaveProtocolAdapterConfig, three strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.ZWaveProtocolAdapterConfig", new String[]{"ZWaveProtocolAdapterConfig","getDefaultServiceRegistrationProperties","updated"});
	  // Tags for ZWaveProtocolAdapterInfo, nine strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.ZWaveProtocolAdapterInfo", new String[]{"ZWaveProtocolAdapterInfo","getDeviceClassTypes","getDeviceClasses","getMinimalPollingInterval","getName","getOperations","getProperties","getPropertyMetaData","getVersion"});
	  // Tags for ZWaveHDMAdapterCommonUtils, nine strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.utils.ZWaveHDMAdapterCommonUtils", new String[]{"ZWaveHDMAdapterCommonUtils","doHash","generateDefaultAttributes","generateProvidedChildDevUIDPostfix","generateUID","getDefaultControllerListenerFilter","getDefaultEventHandlerProperties","getMax","toFixedLen4HEXString"});
	  // Tags for ZWaveProviderImpl, eight strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.provisioning.ZWaveProviderImpl", new String[]{"ZWaveProviderImpl","getPropertyAsBoolean","getPropertyAsInt","getPropertyAsString","getService","getServiceReference","getServiceTracker","registerService"});
	  // Tags for PollingPriorityQueueImpl, ten strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.polling.PollingPriorityQueueImpl", new String[]{"PollingPriorityQueueImpl","calcExpectedNextPollTime","clear","offer","printQueue","remove","reset","resetDevicePollingInfo","DevicePollingInfoComparator::DevicePollingInfoComparator","DevicePollingInfoComparator::compare"});
	  // Tags for ProviderHolder, including the seven DummyProvider names.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.ProviderHolder", new String[]{"ProviderHolder","compareTo","equals","hashCode","toString","DummyProvider::DummyProvider","DummyProvider::createInstance","DummyProvider::getDeviceClassToSpiMap","DummyProvider::getSpiClasses","DummyProvider::getSupportedDeviceClasses","DummyProvider::getSupportedTypes","DummyProvider::getUID"});
	  // Tags for Value, four strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence.Value", new String[]{"Value","readObject","store","writeObject"});
	  // Tags for ZWaveListUtils, nine strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.utils.ZWaveListUtils", new String[]{"ZWaveListUtils","findFirst","generateDCInterfaceToSpisMap","getAllByDeviceClassSpiInterface","getAllByDeviceClassSpiInterfaceAsMap","sortByDeviceClassSpiInterface","ZWaveDeviceClassSpiInterfaceComparator::ZWaveDeviceClassSpiInterfaceComparator","ZWaveDeviceClassSpiInterfaceComparator::compare","ZWaveDeviceClassSpiInterfaceComparator::getInstance"});
	  // Tags for ZWaveDBTracker, seven strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence.ZWaveDBTracker", new String[]{"ZWaveDBTracker","getDB","getValue","releaseDB","setValue","startTracker","stopTracker"});
	  // Tags for DevicePollingInfo, three strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.polling.DevicePollingInfo", new String[]{"DevicePollingInfo","resetDefaultPollingInfo","toString"});
	  // Tags for DCEventListener, six strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.network.DCEventListener", new String[]{"DCEventListener","createSet","generateTopics","handleEvent","register","unregister"});
	  // Tags for Storage, three strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence.Storage", new String[]{"Storage","readObject","writeObject"});
	  // Tags for the adapter osgi Activator, 11 strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi.Activator", new String[]{"Activator","adapt","getPropertyAsBoolean","getPropertyAsInt","getPropertyAsString","getZWaveSystemDeviceClassSpiProvider","initializeSystemProviders","initializeThreadsUtils","securityWrap","start","stop"});
	  // Tags for ZWaveChildHomeDeviceSpi, 13 strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveChildHomeDeviceSpi", new String[]{"ZWaveChildHomeDeviceSpi","doAddDCO","getCommandClasses","getDisableFullPoll","getType","getUID","handleWakeUp","initializeDevicePropertiesChildInstance","initializeDevicePropertiesPolling","initializeDeviceSpi","initializeInternallyProvidedDCSpis","initializeSecureChildSpi","performFullPoll"});
	  // Tags for ZWaveFIMDCMetadataUtils, seven strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.utils.ZWaveFIMDCMetadataUtils", new String[]{"ZWaveFIMDCMetadataUtils","extractOperationMetadata","extractPropertyMetadata","getInterfaces","getKeysToArray","getOperations","getProperties"});
	  // Tags for the channel child home device SPI, eight strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveChildHomeDeviceSpiChannel", new String[]{"ZWaveChildHomeDeviceSpiChannel","doAddDCO","getCommandClasses","getDisableFullPoll","getType","getUID","initializeDevicePropertiesPolling","initializeSecureChildSpi"});
	  // Tags for ZWaveHomeDeviceSpiBase, the longest list of this part.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveHomeDeviceSpiBase", new String[]{"ZWaveHomeDeviceSpiBase","addDCO","addDCSpiNetAccess","calculateStatus","clearDCOs","clearDeviceData","clearDeviceDataNotifyHDA","deviceContainsCommandClass","deviceResetLocally","dispose","doAddDCO","doInitialRead","getAllZWaveChildHomeDeviceSpisAsList","getChannels","getChildUIDs","getCommandClasses","getDefaultMinimalPollingInterval","getDefaultPollingInterval","getDeviceClassObjects","getDeviceClassObjectsArray","getDisableFullPoll","getError","getMinimalPollingInterval","getName","getParentUID","getProductType","getProperties","getStatus","getType","getUID","getV10UID","getV11UID","getVendor","getVersion","handleWakeUp","initialReadDone","initializeChannelChildSpis","initializeDCSpis","initializeDevicePropertiesBase","initializeDevicePropertiesChildInstance","initializeDevicePropertiesConfigured","initializeDevicePropertiesPlus","initializeDevicePropertiesPolling","initializeDevicePropertiesProduct","initializeDevicePropertiesSecurity","initializeDevicePropertiesSimpleDevice","initializeDevicePropertiesVersions","initializeDeviceSpi","initializeHDMDCO","initializeSecureChildSpi","initializeSystemOnlyDeviceSpi","isControllerHomeDeviceSpi","minimalPoll","performFullPoll","poll","refresh","registerDeviceInHDM","reinitializeHomeDevice","setDeviceStatus","setWakeUpStillInProgress","setupHomeDevice","toFixedLenHEXString","toString","updateProperties"});
	  // Tags for ZWaveProtocolAdapter, 20 strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.ZWaveProtocolAdapter", new String[]{"ZWaveProtocolAdapter","addNetworkDeviceConfigurator","addedProvider","dcDatabaseUpdated","processController","reInit","registerHomeProtocolAdapter","removeNetworkDeviceConfigurator","removedProvider","run","stop","stopAll","stopController","unregisterHomeProtocolAdapter","HomeProtocolAdapterImpl::HomeProtocolAdapterImpl","HomeProtocolAdapterImpl::addHomeDevice","HomeProtocolAdapterImpl::getInfo","HomeProtocolAdapterImpl::removeHomeDevice","HomeProtocolAdapterImpl::searchHomeDevices","HomeProtocolAdapterImpl::setHomeDeviceAdminSpi"});
	  // Tags for ZWNetPollingTask, ten strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.polling.ZWNetPollingTask", new String[]{"ZWNetPollingTask","configureDevice","pollClassicDevice","pollDevice","processPollingException","setDeviceStatus","updateDeviceOnlineStatusWeight","verifyAndProcessControllerState","verifyAndProcessMaintenanceStarted","verifyDPIBeforePolling"});
	  // Tags for DecayingPersistentStorage, four strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence.DecayingPersistentStorage", new String[]{"DecayingPersistentStorage","claim","read","write"});
	  // Tags for the SPI invocation handler, 12 strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hdm.proxy.ZWaveDeviceClassSpiInvocationHandler", new String[]{"ZWaveDeviceClassSpiInvocationHandler","getAttributes","getDefaultPollingInterval","getDeviceClass","getOperationMetaData","getOperationNames","getPropertyMetaData","getPropertyNames","getType","getUID","invoke","toString"});
	  // Tags for DCInfo, six strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.DCInfo", new String[]{"DCInfo","addTypes","equals","fixNullType","hashCode","removeTypes"});
	  // Tags for ZWaveDCSpiNetworkAccess, 19 strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.network.ZWaveDCSpiNetworkAccess", new String[]{"ZWaveDCSpiNetworkAccess","deviceClassObjectPropertyChanged","dispose","getBundleClassLoader","getHDMDCOProxy","setListener","RealSystemNetworkAccess::RealSystemNetworkAccess","RealSystemNetworkAccess::removeAllDevices","RealZWaveNetworkAccess::RealZWaveNetworkAccess","RealZWaveNetworkAccess::deviceClassObjectPropertyChanged","RealZWaveNetworkAccess::getChannel","RealZWaveNetworkAccess::getCommandClassVersion","RealZWaveNetworkAccess::getController","RealZWaveNetworkAccess::getDefaultOperationMetaData","RealZWaveNetworkAccess::getDefaultPropertyMetaData","RealZWaveNetworkAccess::getDevice","RealZWaveNetworkAccess::isFullPollDisabled","RealZWaveNetworkAccess::isSecure","RealZWaveNetworkAccess::setListener"});
	  // Tags for ZWaveNetwork, 29 strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.network.ZWaveNetwork", new String[]{"ZWaveNetwork","addController","addDevice","getHomeID","getPollQueue","getZWaveDeviceSpi","handleCfgEvent","handleControlEvent","handleHailEvent","handleMsgEvent","init","isInitialized","offerToPollQueue","refreshOnNifOrHail","registerDeviceInZWaveNetwork","removeAllDevices","removeDevice","replaceDevice","stop","toRefreshOnNIF","updateStatusIfNeeded","DevConfigHandler::DevConfigHandler","DevConfigHandler::handleEvent","ControlEventHandler::ControlEventHandler","ControlEventHandler::handleEvent","HailEventHandler::HailEventHandler","HailEventHandler::handleEvent","MsgEventHandler::MsgEventHandler","MsgEventHandler::handleEvent"});
	  // Tags for SpiInfoStruct, 15 strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.SpiInfoStruct", new String[]{"SpiInfoStruct","applyApplicationVersionPredicate","applyClassVersionClosestMinPredicate","applyClassVersionExactMatchesPredicate","applyClassVersionWithoutDefaultPredicate","applyGeneralMatchesPredicate","applyLibraryTypePredicate","applyManufacturerSpecificPredicate","applyProtocolVersionPredicate","appplyManufacturerSpecificNoInfoPredicate","checkCollisions","contains","get","put","remove"});
	  // Tags for ZWNetPollingConfig, two strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.polling.ZWNetPollingConfig", new String[]{"ZWNetPollingConfig","updated"});
	  // Length-1 tags array for the exception class.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.InvalidZWaveDeviceClassSpiException", new String[]{"InvalidZWaveDeviceClassSpiException"});
	  // Tags for InfoOutputStream, two strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence.InfoOutputStream", new String[]{"InfoOutputStream","writeTo"});
	  // Tags for DeviceClassDB, 18 strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.DeviceClassDB", new String[]{"DeviceClassDB","checkIfAllNeededCCAreAvailable","createSpiInfos","deviceContainsCommandClass","doAddDCO","getDCTypes","getProviderUID","getSupportedDeviceClasses","getSystemDCSpis","getZWaveDCSpis","init","isSingleInstance","isSystemDCOSpi","matchVersion","sanityCheckDeviceInfo","setSystemProviders","zwaveDCProviderAvailable","zwaveDCProviderRemoved"});
	  // Tags for ZWaveMetaDataPlugin, two strings.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi.ZWaveMetaDataPlugin", new String[]{"ZWaveMetaDataPlugin","processed"});
	  // Last put in the class, for the secure child home device SPI; after this block finishes,
	  // class initialization is complete and readers see all entries.
	  class2tags.put("com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveChildHomeDeviceSpiSecure", new String[]{"ZWaveChildHomeDeviceSpiSecure","doAddDCO","getDefaultMinimalPollingInterval","getDisableFullPoll","getMinimalPollingInterval","getUID","initializeSecureChildSpi"});

	}
}
