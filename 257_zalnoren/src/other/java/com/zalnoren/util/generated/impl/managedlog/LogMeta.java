/*
 * Builds two lookup tables when the class is initialized, each mapping a fully qualified class
 * name to an array of simple names. Index 0 usually holds the class's own name. Its method names
 * follow in String.compareTo order, then Type::method entries for nested types. The static block
 * first creates class2names, tag2desc and class2tags. It then does one put per class into
 * class2names, and afterwards a second run of puts into class2tags with the same keys, in the same
 * order, with the same name lists. No method here reads the maps; the final modifier fixes only
 * the references, so any later put, remove or array write by other code changes what every reader
 * sees.
 */
package com.zalnoren.util.generated.impl.managedlog;

import java.util.HashMap;

/**
 * Contains optional meta information for logged bundles as:
 * <ul>
 * <li>Contains a mapping between a fully qualified name of a class that
 * is being logged and custom names
 * <li>Contains a class and methods mappings for logger type
 * </ul>
 */
public class LogMeta {
    /**
     * Contains mapping between a fully qualified class
     * name that is being logged and the custom names list.
     * A common pattern for the names is:
     * <ul>
     * <li> &lt;classname&gt; </li>
     * <li> &lt;methodname&gt;* </li>
     * <li> &lt;nestedtype&gt;::&lt;methodname of nested type&gt;* </li>
     * </ul>
     */
	public final static HashMap<String, String[]> class2names;
    /**
     * Maps custom tag strings to their readable description.
     */
	public final static HashMap<String, String> tag2desc;
    /**
     * Contains mapping between a fully qualified class name and custom
     * log tags.
     */
	public final static HashMap<String, String[]> class2tags;
	static {
		// class2names must exist before the first put below dereferences it. Like the other two
		// maps it is a blank static final, so the compiler demands exactly one assignment in this
		// block. HashMap keeps no insertion order, so iterating its keys does not follow the order
		// of these puts.
		class2names = new HashMap<String, String[]>();
		// All three finals are assigned in this block, so they are set once class initialization
		// completes. From then on the reference cannot change, but the map itself still accepts
		// put and remove.
		tag2desc = new HashMap<String, String>();
		// class2tags is filled by the second run of puts, which starts only after the last
		// class2names put. Class initialization runs under the JVM's initialization lock, so
		// another thread touching LogMeta waits until both runs are done.
		class2tags = new HashMap<String, String[]>();
		// Each put maps a fully qualified name to a fresh array. Index 0 is normally the simple
		// name after the key's last dot, here CommandExGETSTATE, and this entry holds 4 strings.
		// Top-level names follow String.compareTo order: uppercase (65-90) before underscore (95)
		// before lowercase (97-122). HashMap.put keeps one value per key, so repeating a key would
		// replace the earlier array.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExGETSTATE", 
				new String[]{"CommandExGETSTATE", "execute", "getCommandInfo", "getInstance"});
		// 9 names. fillCache, getCommandClass, resetFailCounter, restore, store and toString recur
		// across the commandclasses keys; getUTCDateTime and setUTCDateTime are the pair specific
		// to this class.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.TimeParametersInfo", 
				new String[]{"TimeParametersInfo", "fillCache", "getCommandClass", "getUTCDateTime", "resetFailCounter", "restore", "setUTCDateTime", "store", "toString"});
		// 11 names. crc16 precedes crc16ccitt because a string that is a prefix of another
		// compares as smaller. The same rule later puts restore before restoreV2 and store before
		// storeData.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.CRC16EncapInfo", 
				new String[]{"CRC16EncapInfo", "crc16", "crc16ccitt", "decapsulate", "encapsulateAndSend", "fillCache", "getCommandClass", "resetFailCounter", "restore", "store", "toString"});
		// 11 names. off precedes on because 'f' < 'n'. status falls between setOnOff and store
		// because 'e' < 't' at the second letter and 'a' < 'o' at the third.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.BinarySwitchInfo", 
				new String[]{"BinarySwitchInfo", "fillCache", "getCommandClass", "off", "on", "resetFailCounter", "restore", "setOnOff", "status", "store", "toString"});
		// 5 names: the class name, execute, getCommandInfo, getInstance and printUsage. The middle
		// three recur on the commands keys.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExVERSION", 
				new String[]{"CommandExVERSION", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// 5 names, the same method list as the VERSION command. Each key gets its own array, so
		// identical lists never share storage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExUSERCODE", 
				new String[]{"CommandExUSERCODE", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// 5 names. printHelp stands where other command keys have printUsage, so a search of this
		// array for printUsage finds no match.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExMULTICHANNELASSOCIATION", 
				new String[]{"CommandExMULTICHANNELASSOCIATION", "execute", "getCommandInfo", "getInstance", "printHelp"});
		// 6 names for a supportedclasses key. allowInsecure, getCommandClassId, handleMessage and
		// updateConfig recur in that package; getVersion is present here, but the PowerLevel and
		// Version keys lack it.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.DeviceResetLocally", 
				new String[]{"DeviceResetLocally", "allowInsecure", "getCommandClassId", "getVersion", "handleMessage", "updateConfig"});
		// 18 names with no nested types. Prefix order puts restore before
		// restoreWakeUpIntervalReport and store before storeWakeUpV1IntervalReport; V1 precedes V2
		// because '1' < '2'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.WakeUpInfo", 
				new String[]{"WakeUpInfo", "doGetWakeUpInterval", "doSendWakeUpNoMoreInfo", "doSetWakeUpInterval", "fillCache", "getCachedWakeUpInterval", "getCommandClass", "getWakeUpInterval", "resetFailCounter", "restore", "restoreWakeUpIntervalReport", "sendWakeUpNoMoreInfo", "setCache", "setWakeUpInterval", "store", "storeWakeUpV1IntervalReport", "storeWakeUpV2IntervalReport", "toString"});
		// 9 names: 5 top-level, then 4 CIPData:: entries. The nested block follows register even
		// though 'C' sorts before lowercase, so nested entries are appended after the sorted
		// top-level names rather than merged into them.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.CCInfoProviderRegistryBase", 
				new String[]{"CCInfoProviderRegistryBase", "createInstance", "getCIPForCC", "isInRange", "register", "CIPData::CIPData", "CIPData::compareTo", "CIPData::equals", "CIPData::hashCode"});
		// 4 names, the shortest command form: class name, execute, getCommandInfo and getInstance.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExAPPNIF", 
				new String[]{"CommandExAPPNIF", "execute", "getCommandInfo", "getInstance"});
		// 9 names. get precedes getCommandClass as its prefix. set falls between restore and
		// store, placed first by 'r' < 's' and then by 'e' < 't'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.BasicInfo", 
				new String[]{"BasicInfo", "fillCache", "get", "getCommandClass", "resetFailCounter", "restore", "set", "store", "toString"});
		// 5 names, the short command form plus printUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExDOORLOCKLOGGING", 
				new String[]{"CommandExDOORLOCKLOGGING", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// 10 names, with no nested types and no fillCache, restore or store entries. Each V1
		// variant directly follows its unsuffixed name by prefix, as encapsulateAndSend then
		// encapsulateAndSendV1.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiInstanceChannelBase", 
				new String[]{"MultiInstanceChannelBase", "encapsulate", "encapsulateAndSend", "encapsulateAndSendV1", "encapsulateSendAndListen", "encapsulateSendAndListenV1", "getCachedClassInstances", "getClassInstances", "getClassInstancesV1", "getEncapCmdSourceInstance"});
		// 4 names in the short command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSETLEARNMODE", 
				new String[]{"CommandExSETLEARNMODE", "execute", "getCommandInfo", "getInstance"});
		// 10 names: 6 top-level and 4 nested. The DevInfoOutputStream pair comes before the
		// DevInfoInputStream pair, so nested groups keep their own order rather than being sorted
		// by type name; in each group the entry repeating the type name comes first.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.DevDataStoreV10", 
				new String[]{"DevDataStoreV10", "restoreCommandClassInfo", "restoreGenericDeviceInfo", "storeCommandClassInfo", "storeDataVersion", "storeGenericDeviceInfo", "DevInfoOutputStream::DevInfoOutputStream", "DevInfoOutputStream::writeTo", "DevInfoInputStream::DevInfoInputStream", "DevInfoInputStream::readFrom"});
		// 4 names in the short command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExNETMAINTENANCE", 
				new String[]{"CommandExNETMAINTENANCE", "execute", "getCommandInfo", "getInstance"});
		// 5 names. The key's last segment, CommandExALARM, matches index 0, which lets a reader
		// check an entry by eye.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExALARM", 
				new String[]{"CommandExALARM", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// 7 names. run and testNodeSet appear only on this key, and there is no getVersion, unlike
		// the DeviceResetLocally entry.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.PowerLevel", 
				new String[]{"PowerLevel", "allowInsecure", "getCommandClassId", "handleMessage", "run", "testNodeSet", "updateConfig"});
		// 7 names. execSet precedes execute because 'S' (83) < 'u' (117); printBits precedes
		// printUsage because 'B' < 'U'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATFANMODE", 
				new String[]{"CommandExTHERMOSTATFANMODE", "execSet", "execute", "getCommandInfo", "getInstance", "printBits", "printUsage"});
		// 9 names: 6 top-level plus the AssociationReportEx and R2FListener groups. The string
		// R2FListener::responseToFollow also appears under other keys, so only the outer key tells
		// the entries apart.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiAssociationBase", 
				new String[]{"MultiAssociationBase", "getGroupings", "getMultiInstanceAssociation", "handleReport", "removeAssociation", "setAssociation", "AssociationReportEx::AssociationReportEx", "R2FListener::R2FListener", "R2FListener::responseToFollow"});
		// 1 name. A lookup here yields a single-element array holding the class name and no method
		// entries.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.serialapi.NodeInfoData", 
				new String[]{"NodeInfoData"});
		// 4 names in the short command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExBATTERY", 
				new String[]{"CommandExBATTERY", "execute", "getCommandInfo", "getInstance"});
		// 23 names: 17 top-level and 6 SupportedAssociationInfo:: entries. handleGet precedes
		// handleGroupingsGet by prefix, and storeData falls just before updateConfig.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.Association", 
				new String[]{"Association", "allowInsecure", "createGetResponseMessage", "createNoNodesInGroupMessage", "getCommandClassId", "getGroupNameUtf8", "getGroupProfile", "getLifelineNodeId", "getNodesFromData", "getVersion", "handleGet", "handleGroupingsGet", "handleMessage", "handleRemove", "handleSet", "storeData", "updateConfig", "SupportedAssociationInfo::SupportedAssociationInfo", "SupportedAssociationInfo::readNodes", "SupportedAssociationInfo::readObject", "SupportedAssociationInfo::readVersion1Data", "SupportedAssociationInfo::writeNodes", "SupportedAssociationInfo::writeObject"});
		// 7 names. printArr precedes printUsage because 'A' < 'U'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSIMPLEAVCONTROL", 
				new String[]{"CommandExSIMPLEAVCONTROL", "execSet", "execute", "getCommandInfo", "getInstance", "printArr", "printUsage"});
		// 34 names: 31 top-level and 3 NetworkKeyExt:: entries. setDB precedes setNetworkKey
		// because 'D' < 'N'; cleanNode precedes clearFirmwareUpdateRunning because 'n' < 'r' at
		// the fifth letter.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.DataSource", 
				new String[]{"DataSource", "cleanDeviceConfigState", "cleanNetworkDevicesConfigStates", "cleanNode", "clearFirmwareUpdateRunning", "getDeviceConfigStateHomeIdName", "getDeviceConfigStateName", "getMaintainerStateName", "getNetworkKey", "getNetworkKeyFromAlternativeStorage", "getNodeData", "getNodeName", "getSupportedClassInfoNode", "isFirmwareUpdateRunning", "listFirmwareUpdateRunning", "readDeviceConfigState", "readMaintainerState", "readNetworkDevicesConfigStates", "readNode", "readSupportedAssociationInfo", "setDB", "setNetworkKey", "setNetworkKeyInAlternativeStorage", "setSystemPropertiesAccess", "storeFirmwareUpdateRunning", "writeDeviceConfigState", "writeMaintainerState", "writeNetworkDevicesConfigStates", "writeNode", "writeString", "writeSupportedAssociationInfo", "NetworkKeyExt::NetworkKeyExt", "NetworkKeyExt::readObject", "NetworkKeyExt::writeObject"});
		// 15 names. execStopLevelChange lands before execute because uppercase S (83) compares
		// below lowercase u (117), so the order is case-sensitive, not dictionary order.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCOLORSWITCH", 
				new String[]{"CommandExCOLORSWITCH", "colorsToString", "exceedToLength", "execGet", "execGetSupportedColors", "execSet", "execStartLevelChange", "execStopLevelChange", "execute", "generateMask", "getColorsInfo", "getCommandInfo", "getInstance", "printColorsReport", "printUsage"});
		// 4 names in the short command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCANCELADDNODE", 
				new String[]{"CommandExCANCELADDNODE", "execute", "getCommandInfo", "getInstance"});
		// 3 names. encapsulateAndSend and setNext also appear, qualified, in the
		// SecurityDeencapsulator group under the Security key.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.DefaultMessageEncapsulator", 
				new String[]{"DefaultMessageEncapsulator", "encapsulateAndSend", "setNext"});
		// 3 names: the class name, progressChanged and statusChanged.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.FirmwareUpdateListenerImpl", 
				new String[]{"FirmwareUpdateListenerImpl", "progressChanged", "statusChanged"});
		// 6 names under supportedclasses. This key differs from commandclasses.WakeUpInfo, so both
		// entries coexist in the map.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.WakeUp", 
				new String[]{"WakeUp", "allowInsecure", "getCommandClassId", "getVersion", "handleMessage", "updateConfig"});
		// 22 names: 19 top-level and 3 DefaultReportListener:: entries. sendAndListen precedes
		// sendMayBeMultiChannel because 'A' < 'M', and send precedes both as their prefix.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.TZWaveCommandClass", 
				new String[]{"TZWaveCommandClass", "checkCtrlState", "checkExpectedReport", "createMesage", "encapsulateMayBeMultiChannel", "fillValue", "getController", "getDevice", "getInstance", "getNodeInfo", "getValue", "handleUnexpectedMessage", "handleUnexpectedMessageAndException", "isSecure", "send", "sendAndListen", "sendMayBeMultiChannel", "sendMayBeMultiChannelAndListen", "toAssignReturnRoute", "DefaultReportListener::DefaultReportListener", "DefaultReportListener::createTimer", "DefaultReportListener::responseToFollow"});
		// 11 names, with getCachedSupportedTypes directly before getCommandClass because 'a' <
		// 'o'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.SensorAlarmInfo", 
				new String[]{"SensorAlarmInfo", "fillCache", "getAlarm", "getCachedSupportedTypes", "getCommandClass", "getSupportedTypes", "parseSupportedTypes", "resetFailCounter", "restore", "store", "toString"});
		// 5 names, the short command form plus printUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTIMEPARAMETERS", 
				new String[]{"CommandExTIMEPARAMETERS", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// 14 names. createSetPayload and parseReportPayload appear only on this key;
		// getDaySchedule and setDaySchedule pair up around the shared names.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ClimateControlScheduleInfo", 
				new String[]{"ClimateControlScheduleInfo", "createSetPayload", "fillCache", "getChangeCounter", "getCommandClass", "getDaySchedule", "getOverride", "parseReportPayload", "resetFailCounter", "restore", "setDaySchedule", "setOverride", "store", "toString"});
		// 4 names in the short command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCANCELREMOVENODE", 
				new String[]{"CommandExCANCELREMOVENODE", "execute", "getCommandInfo", "getInstance"});
		// 9 names. getSetback and setSetback sit among the shared commandclasses names.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatSetbackInfo", 
				new String[]{"ThermostatSetbackInfo", "fillCache", "getCommandClass", "getSetback", "resetFailCounter", "restore", "setSetback", "store", "toString"});
		// 12 names: 9 top-level, with handleNONCE_GET after handleMessage because 'M' < 'N', then
		// 3 SecurityDeencapsulator:: entries.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.Security", 
				new String[]{"Security", "allowInsecure", "getCommandClassId", "getInstance", "getVersion", "handleMessage", "handleNONCE_GET", "tryToDecryptMessageWithNormalKey", "updateConfig", "SecurityDeencapsulator::SecurityDeencapsulator", "SecurityDeencapsulator::encapsulateAndSend", "SecurityDeencapsulator::setNext"});
		// 5 names. printSendUsage is this key's usage method; the CRC16 command entry lists it
		// too.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSEND", 
				new String[]{"CommandExSEND", "execute", "getCommandInfo", "getInstance", "printSendUsage"});
		// 9 names. The nested BinarySensorReportImpl has only the entry repeating its type name.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.BinarySensorInfo", 
				new String[]{"BinarySensorInfo", "fillCache", "get", "getCommandClass", "resetFailCounter", "restore", "store", "toString", "BinarySensorReportImpl::BinarySensorReportImpl"});
		// 3 names: the class name, configUpdated and getHandlerForClass.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.ApplicationCommandHandlersProvider", 
				new String[]{"ApplicationCommandHandlersProvider", "configUpdated", "getHandlerForClass"});
		// 8 names. execGet, execList and execSet come before execute because 'G', 'L' and 'S' all
		// compare below 'u'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATSETPOINT", 
				new String[]{"CommandExTHERMOSTATSETPOINT", "execGet", "execList", "execSet", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// 8 names. getCCWakeUp precedes getCommandInfo because 'C' < 'o' at the fifth letter.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExWAKEUP", 
				new String[]{"CommandExWAKEUP", "execGet", "execSet", "execute", "getCCWakeUp", "getCommandInfo", "getInstance", "printUsage"});
		// 21 names: 16 top-level and 5 Job:: entries. readObject and writeObject occur both bare
		// and behind Job::, so an equals search for the bare string matches only the top-level
		// occurrence.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.NetworkMaintainer", 
				new String[]{"NetworkMaintainer", "checkForStop", "doUpdateNetwork", "getAssociation", "getMultichannelAssociation", "readObject", "readQueue", "setControllerState", "stop", "updateNetwork", "updateStage1Device", "updateStage2Device", "wakeUpForDevice", "writeObject", "writeQueue", "writeStage3Queue", "Job::Job", "Job::equals", "Job::hashCode", "Job::readObject", "Job::writeObject"});
		// 5 names, the short command form plus printUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATSTATE", 
				new String[]{"CommandExTHERMOSTATSTATE", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// 5 names. Like PowerLevel, this key has no getVersion entry.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.Version", 
				new String[]{"Version", "allowInsecure", "getCommandClassId", "handleMessage", "updateConfig"});
		// 6 names, closing with NodeFailedInfo:: as the only nested entry.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.FailedInvokeCounter", 
				new String[]{"FailedInvokeCounter", "addFailedCount", "checkFailedCount", "getTime", "resetCounters", "NodeFailedInfo::NodeFailedInfo"});
		// 1 name, the class name alone.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.serialapi.MemoryIdData", 
				new String[]{"MemoryIdData"});
		// 20 names: 16 top-level, then the Res2FollowListener, AssociationReportImpl and
		// R2FListener groups. getAssociation precedes getAssociationReal, and getGroupings
		// precedes getGroupingsReal, by prefix.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.AssociationInfo", 
				new String[]{"AssociationInfo", "fillCache", "getAssociation", "getAssociationReal", "getCachedGroupings", "getCommandClass", "getGroupings", "getGroupingsReal", "getSpecificGroup", "handleReport", "removeAssociation", "resetFailCounter", "restore", "setAssociation", "store", "toString", "Res2FollowListener::Res2FollowListener", "AssociationReportImpl::AssociationReportImpl", "R2FListener::R2FListener", "R2FListener::responseToFollow"});
		// 4 names in the short command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExALLOWADDNODE", 
				new String[]{"CommandExALLOWADDNODE", "execute", "getCommandInfo", "getInstance"});
		// 13 names. parseMode precedes parseSupportedModes because 'M' < 'S'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatFanModeInfo", 
				new String[]{"ThermostatFanModeInfo", "fillCache", "getCachedSupportedModes", "getCommandClass", "getMode", "getSupportedModes", "parseMode", "parseSupportedModes", "resetFailCounter", "restore", "setMode", "store", "toString"});
		// The longest array in the map. Underscore names such as _allowAddNode follow ZWaveCtrl
		// and precede the lowercase names because '_' (95) lies between 'Z' (90) and 'a' (97);
		// _setSUCNode precedes _setSendContext because 'U' < 'e'. Nested groups follow in their
		// own order, ending with ManagedRunnable, and the ZWaveControllerImpl group alone holds
		// more entries than most whole arrays here.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl", 
				new String[]{"ZWaveCtrl", "_allowAddNode", "_allowRemoveNode", "_appNIF", "_assignRoute", "_calculateChecksum", "_cancelAddNode", "_cancelRemoveReplaceNode", "_checkNotifyForCancelledFirmwareUpdate", "_checkRemoveReplaceNode", "_cleanLocalImageFile", "_configDevice", "_createAssociation", "_deleteRoute", "_enableAutoRoute", "_enableSUCNode", "_fillFirmwareMD", "_firmwareUpdate", "_getCtrlAppNIF", "_getDeviceCount", "_getRoutingInfo", "_hasPairedDevices", "_isFailedNode", "_isFirmwareUpdateRunning", "_listAssociations", "_post", "_reinitDevice", "_removeAssociation", "_removeDeviceConfig", "_removeFailedNode", "_removeNode", "_replaceFailedNode", "_replaceNode", "_resetController", "_sendNIF", "_sendWithResponse", "_sendWithResponseToFollow", "_setApplicationNodeInfo", "_setDefaultApplicationNodeInfo", "_setLearnMode", "_setSUCNode", "_setSendContext", "_startNetworkMaintenance", "_streamToLocalImageFile", "addManagedRunnable", "addMessagePayloadToFrame", "addNetLoadTask", "caclulateNextDeviceForInterviewCheck", "calcRole", "checkChangeAutoRouteTxOption", "checkExpectedReport", "checkIfWUNMITooSoon", "checkLastBroadcastWakeUp", "checkLastWakeUpTooSoon", "cleanupAllDelayedMessages", "clearCurrentlyAddedDeviceInfo", "clearLastBroadcastWakeUp", "clearLastWakeUp", "clearWunmiSent", "completeInterviewIfNeeded", "createBroadcastFrameFromMessage", "createMulticastFrameFromMessage", "createSinglecastFrameFormMessage", "createVirtualDevice", "createZWaveDataFrame", "doInit", "exclusiveExec", "finishAddNode", "finishReplaceNode", "forceCapabilitiesUpdate", "getContextTargets", "getControllerCapabilities", "getControllerId", "getDeviceById", "getDeviceImplById", "getModeProperties", "getNetworkKey", "getNodeProtocolInfo", "getRadioFrequencyInfo", "getRemovingState", "getSecureInclusionStatus", "getSerialAPICapabilities", "getWrappedZWaveController", "getZWaveControllerEx", "getZWaveDeviceConfiguratorImpl", "handleAddNode", "handleApplicationCommandHandler", "handleApplicationCommandHandlerBridge", "handleApplicationCommandHandler_NEW", "handleApplicationControllerUpdate", "handleControllerReplication", "handleDeviceResetLocally", "handleIncommingCRC16EncapMessage", "handleIncommingSecureMessage", "handleLearnMode", "handleLocally", "handleMultichannelReport", "handleRemoveNode", "handleReplaceFailedNode", "handleRequestNodeNeighborUpdate", "handleUnsolicitedUpdateStateNodeInfoReceived", "handleUpdateStateAddDone", "handleUpdateStateDeleteDone", "handleUpdateStateSucId", "handleZWavePlusInfo", "internalStop", "isNodeConnectable", "isZWCtrlStopped", "listDevices", "messageFailed", "messageReceived", "messageSent", "processAppcliationCommandMessages_NEW", "readOrGenerateNetworkKey", "receivedData", "removeManagedRunnable", "requestNodeNeighborUpdate", "setControllerState", "setLastBroadcastWakeUp", "setLastWakeUp", "setRemovingState", "setSecureInclusionStatus", "setZWCtrlStopped", "specialPreInit", "stop", "updateNetworkFromSUCSIS", "waitIfDifferentDevice", "wunmiSent", "ApplicationCommandHandlerQueueProcessor::ApplicationCommandHandlerQueueProcessor", "ApplicationCommandHandlerQueueProcessor::run", "LearnModeReinitRunnable::LearnModeReinitRunnable", "LearnModeReinitRunnable::execute", "FrameProcessingRunnable::FrameProcessingRunnable", "FrameProcessingRunnable::run", "ReinitRunnable::ReinitRunnable", "ReinitRunnable::execute", "ResetReinitRunnable::ResetReinitRunnable", "ResetReinitRunnable::execute", "BackSinkImpl::BackSinkImpl", "BackSinkImpl::processMessage", "InitializationRunnable::InitializationRunnable", "InitializationRunnable::execute", "InitializationRunnable::processInitData", "InitializationRunnable::secondStageStartUp", "ZWaveControllerImpl::ZWaveControllerImpl", "ZWaveControllerImpl::_getTargets", "ZWaveControllerImpl::_messageFailed", "ZWaveControllerImpl::_messagePosted", "ZWaveControllerImpl::allowAddNode", "ZWaveControllerImpl::allowControllerShift", "ZWaveControllerImpl::allowRemoveNode", "ZWaveControllerImpl::assignReturnRoute", "ZWaveControllerImpl::cancelAddNode", "ZWaveControllerImpl::cancelFirmwareUpdate", "ZWaveControllerImpl::cancelMessage", "ZWaveControllerImpl::cancelRemoveNode", "ZWaveControllerImpl::cancelReplaceNode", "ZWaveControllerImpl::checkControllerState", "ZWaveControllerImpl::createAssociation", "ZWaveControllerImpl::deleteProvisioningEntry", "ZWaveControllerImpl::deleteReturnRoute", "ZWaveControllerImpl::fireMessageEvent", "ZWaveControllerImpl::firmwareUpdate", "ZWaveControllerImpl::forceNetworkUpdate", "ZWaveControllerImpl::getChipVersion", "ZWaveControllerImpl::getComPort", "ZWaveControllerImpl::getControllerState", "ZWaveControllerImpl::getControllerVersionString", "ZWaveControllerImpl::getDevice", "ZWaveControllerImpl::getDevices", "ZWaveControllerImpl::getHouseId", "ZWaveControllerImpl::getNodeId", "ZWaveControllerImpl::getProvisioningEntries", "ZWaveControllerImpl::getProvisioningEntry", "ZWaveControllerImpl::getRadioFrequency", "ZWaveControllerImpl::getRadioFrequencyBandwidth", "ZWaveControllerImpl::getRole", "ZWaveControllerImpl::getRoutingInfo", "ZWaveControllerImpl::getSUCNode", "ZWaveControllerImpl::getTxOptionAutoRoute", "ZWaveControllerImpl::getZWaveVersion", "ZWaveControllerImpl::isFailedNode", "ZWaveControllerImpl::isInclusion", "ZWaveControllerImpl::isOnOtherNetwork", "ZWaveControllerImpl::isPrimary", "ZWaveControllerImpl::isRealPrimary", "ZWaveControllerImpl::isRemovableReplaceableNode", "ZWaveControllerImpl::isSIS", "ZWaveControllerImpl::isSUC", "ZWaveControllerImpl::isSUCPresent", "ZWaveControllerImpl::isSUCSIS", "ZWaveControllerImpl::isSecondary", "ZWaveControllerImpl::listAssociations", "ZWaveControllerImpl::post", "ZWaveControllerImpl::removeAssociation", "ZWaveControllerImpl::removeFailedNode", "ZWaveControllerImpl::removeNode", "ZWaveControllerImpl::replaceFailedNode", "ZWaveControllerImpl::resetController", "ZWaveControllerImpl::sendNodeInfoFrame", "ZWaveControllerImpl::sendWithResponse", "ZWaveControllerImpl::sendWithResponseToFollow", "ZWaveControllerImpl::setApplicationNodeInfo", "ZWaveControllerImpl::setLearnMode", "ZWaveControllerImpl::setProvisioningEntry", "ZWaveControllerImpl::setSUCNode", "ZWaveControllerImpl::setSendContext", "ZWaveControllerImpl::setTxOptionAutoRoute", "ZWaveControllerImpl::startNetworkMaintenance", "ZWaveControllerImpl::updateDeviceInfo", "ZWaveControllerImpl::validateTimeOut", "ManagedRunnable::ManagedRunnable", "ManagedRunnable::cancel", "ManagedRunnable::execute", "ManagedRunnable::run"});
		// 7 names. isCorrectParams and parseNodeId appear only on this command key.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExNEIGHBOURINFO", 
				new String[]{"CommandExNEIGHBOURINFO", "execute", "getCommandInfo", "getInstance", "isCorrectParams", "parseNodeId", "printNeighbours"});
		// 4 names in the short command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSETSUC", 
				new String[]{"CommandExSETSUC", "execute", "getCommandInfo", "getInstance"});
		// 9 names. execCapture, execEncap and execFind come before execute because 'C', 'E' and
		// 'F' compare below 'u'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExMULTICHANNEL", 
				new String[]{"CommandExMULTICHANNEL", "execCapture", "execEncap", "execFind", "execute", "getCommandInfo", "getInstance", "printArr", "printUsage"});
		// 6 names under supportedclasses. The key differs from commandclasses.MultiChannelInfo.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.MultiChannel", 
				new String[]{"MultiChannel", "allowInsecure", "getCommandClassId", "getVersion", "handleMessage", "updateConfig"});
		// 10 names. checkIsVersionSupported precedes fillCache because 'c' < 'f'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.IndicatorInfo", 
				new String[]{"IndicatorInfo", "checkIsVersionSupported", "fillCache", "get", "getCommandClass", "resetFailCounter", "restore", "set", "store", "toString"});
		// 8 names: the shared commandclasses names plus get.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.BatteryInfo", 
				new String[]{"BatteryInfo", "fillCache", "get", "getCommandClass", "resetFailCounter", "restore", "store", "toString"});
		// 10 names. getCachedZWavePlusInfo precedes getCommandClass because 'a' < 'o'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ZWavePlusInfo", 
				new String[]{"ZWavePlusInfo", "fillCache", "getCachedZWavePlusInfo", "getCommandClass", "getZWavePlusInfo", "reportZWavePlusInfo", "resetFailCounter", "restore", "store", "toString"});
		// Among the longest arrays, closing with the DataStore::, ZWaveDeviceImpl:: and
		// DelayedMessage:: groups. ensurezwCCSize precedes ensurezwCCsSize because 'S' < 's', and
		// getCIPForCC precedes getCIPForCC_OLD as its prefix.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.ZWaveDev", 
				new String[]{"ZWaveDev", "addAssociationTask", "addDelayedMessage", "checkAddEndpointCCsInSupported", "checkAddSecureCCVersion", "classesEqualsIgnoreCCBasic", "cleanupDelayedMessages", "createClassInfoProviders", "createEndpointInfos", "createMainChannelInfos", "createNonMultiChannelInfos", "ctt_workaround_basicTypes_matches", "doExclusiveSecureInclusion", "doInstancesFillCache", "doReadVersions", "doSecureInclusion", "doVersionsFillCache", "ensurezwCCSize", "ensurezwCCsSize", "ensurezwSecureCCsSize", "equals", "fillInfosCache", "getBuggyCmdsInfo", "getCIPForCC", "getCIPForCC_OLD", "getCommandClassInfo", "getQuallityStatistics", "getZWaveDevice", "hasClass", "hasSecureClass", "hashCode", "isMultiChannel", "isSecureMultiChannel", "messagePosted", "readFullDeviceInfo", "removeDelayedMessage", "resetCIPFailedCounters", "resetFailedCounters", "rfdiCheckAddEndpointCCsInSupported", "rfdiProcessManufacturerSpecific", "rfdiProcessMultiChannel", "rfdiProcessSecureClasses", "rfdiProcessSecureVersion", "rfdiProcessSecureVersionForNonSecureCC", "rfdiProcessSecurity", "rfdiProcessVersion", "rfdiRequestNodeInfo", "rfdiTrySecureCommunication", "run", "saveFailure", "storeDeviceInfo", "storeDeviceInfoInt", "toString", "updateInfo", "wakeEventReceived", "DataStore::DataStore", "DataStore::cleanStoredData", "DataStore::readObject", "DataStore::readStoredDeviceInfo", "DataStore::storeDeviceInfo", "DataStore::writeObject", "ZWaveDeviceImpl::ZWaveDeviceImpl", "ZWaveDeviceImpl::canControlCommandClass", "ZWaveDeviceImpl::canSecureControlCommandClass", "ZWaveDeviceImpl::copyArray", "ZWaveDeviceImpl::getBasicType", "ZWaveDeviceImpl::getCommandClasses", "ZWaveDeviceImpl::getConnectionStatistics", "ZWaveDeviceImpl::getControlledCommandClasses", "ZWaveDeviceImpl::getDataVersion", "ZWaveDeviceImpl::getGenericClass", "ZWaveDeviceImpl::getNodeID", "ZWaveDeviceImpl::getSecureClasses", "ZWaveDeviceImpl::getSecureControlledCommandClasses", "ZWaveDeviceImpl::getSecureInclusionStatus", "ZWaveDeviceImpl::getSecureZWaveCommandClass", "ZWaveDeviceImpl::getSecureZWaveCommandClassSpecial", "ZWaveDeviceImpl::getSecurityLevel", "ZWaveDeviceImpl::getSpecificClass", "ZWaveDeviceImpl::getVersion", "ZWaveDeviceImpl::getZWaveCommandClass", "ZWaveDeviceImpl::getZWaveCommandClassInDepth", "ZWaveDeviceImpl::getZWaveCommandClassSpecial", "ZWaveDeviceImpl::isAllInfoAvailable", "ZWaveDeviceImpl::isFliRS", "ZWaveDeviceImpl::isPlus", "ZWaveDeviceImpl::isSleepingDevice", "ZWaveDeviceImpl::supportsCommandClass", "ZWaveDeviceImpl::supportsSecureCommandClass", "ZWaveDeviceImpl::toDescriptiveString", "ZWaveDeviceImpl::toString", "DelayedMessage::DelayedMessage", "DelayedMessage::equals"});
		// 5 names. getCurrentTime, getPassedTime and getStartTime sort by their fourth letter.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.TimeCheck", 
				new String[]{"TimeCheck", "getCurrentTime", "getPassedTime", "getStartTime", "passed"});
		// 11 names. getPowerLevel precedes getTestNodePowerLevel because 'P' < 'T'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.PowerLevelInfo", 
				new String[]{"PowerLevelInfo", "fillCache", "getCommandClass", "getPowerLevel", "getTestNodePowerLevel", "resetFailCounter", "restore", "setPowerLevel", "setTestNodePowerLevel", "store", "toString"});
		// 7 names. This command key lists no print method.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCLIMATESCHEDULE", 
				new String[]{"CommandExCLIMATESCHEDULE", "execute", "executeCCCommand", "executeGet", "getCCSI", "getCommandInfo", "getInstance"});
		// 4 names in the short command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExREMOVENODE", 
				new String[]{"CommandExREMOVENODE", "execute", "getCommandInfo", "getInstance"});
		// 23 names. setColor precedes setColors and validateColor precedes validateColorId by
		// prefix; stopLevelChange precedes store because 'p' < 'r'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ColorSwitchInfo", 
				new String[]{"ColorSwitchInfo", "convertDuration", "fillCache", "getAllColors", "getCachedSupportedColors", "getColor", "getCommandClass", "getSupportedColors", "isDurationSupported", "readByteArray", "resetFailCounter", "restore", "setColor", "setColors", "startLevelChange", "stopLevelChange", "store", "toString", "validateColor", "validateColorId", "validateNumberOfColorComponets", "validateTransitionDuration", "writeByteArray"});
		// 4 names in the short command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExON", 
				new String[]{"CommandExON", "execute", "getCommandInfo", "getInstance"});
		// 4 names in the short command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExALLOWCTRLSHIFT", 
				new String[]{"CommandExALLOWCTRLSHIFT", "execute", "getCommandInfo", "getInstance"});
		// 22 names, none nested. restoreCommandClassInfoForMultipleInstances and
		// restoreCommandClassInfoForSingleInstance come before restoreCommandClassInfos because
		// 'F' < 's' after the shared prefix.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.DevDataStoreV9", 
				new String[]{"DevDataStoreV9", "readObject", "readSpecialCCInfos", "restoreCommandClassInfo", "restoreCommandClassInfoForMultipleInstances", "restoreCommandClassInfoForSingleInstance", "restoreCommandClassInfos", "restoreControlledClasses", "restoreGenericDeviceInfo", "restoreMultiChannelInfo", "restoreSecureClasses", "restoreSupportedClasses", "restoreVersionInfo", "storeCommandClassInfo", "storeCommandClassInfos", "storeControlledClasses", "storeDataVersion", "storeGenericDeviceInfo", "storeSecureClasses", "storeSpecialCCInfos", "storeSupportedClasses", "writeObject"});
		// 7 names. main is listed like any other method, between internalReseed and next.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.InternalRandom", 
				new String[]{"InternalRandom", "addSeedMaterial", "internalReseed", "main", "next", "nextBytes", "nextLong"});
		// 12 names. getFrame precedes getFrameBuffer and getFrameType by prefix.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.ZWaveDataFrame", 
				new String[]{"ZWaveDataFrame", "addPayload", "createMessage", "getCtrlCommand", "getFrame", "getFrameBuffer", "getFrameType", "getPayload", "init", "isRequest", "parse", "toString"});
		// 7 names: the class name and the shared commandclasses set only.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.DeviceResetLocallyInfo", 
				new String[]{"DeviceResetLocallyInfo", "fillCache", "getCommandClass", "resetFailCounter", "restore", "store", "toString"});
		// 18 names: 16 top-level, then the R2FListener pair. getVarShort precedes getVars because
		// 'S' < 's', and resetFailCounter precedes resetToDefault because 'F' < 'T'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ConfigurationInfo", 
				new String[]{"ConfigurationInfo", "fillCache", "getCommandClass", "getVar", "getVarByte", "getVarInt", "getVarShort", "getVars", "handleReport", "resetFailCounter", "resetToDefault", "restore", "setVar", "setVars", "store", "toString", "R2FListener::R2FListener", "R2FListener::responseToFollow"});
		// 5 names, the short command form plus printUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATFANSTATE", 
				new String[]{"CommandExTHERMOSTATFANSTATE", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// 9 names. getLoggingRecord precedes getSupportedRecordsNumber because 'L' < 'S'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.DoorLockLoggingInfo", 
				new String[]{"DoorLockLoggingInfo", "fillCache", "getCommandClass", "getLoggingRecord", "getSupportedRecordsNumber", "resetFailCounter", "restore", "store", "toString"});
		// 4 names in the short command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSTATUS", 
				new String[]{"CommandExSTATUS", "execute", "getCommandInfo", "getInstance"});
		// 5 names, the short command form plus printUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExMETER", 
				new String[]{"CommandExMETER", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// 3 names, with no fillCache, restore or store entries on this key.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.NotificationV3Info", 
				new String[]{"NotificationV3Info", "getCommandClass", "getNotification"});
		// 8 names, the shared commandclasses set plus getCachedGroupings.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiInstanceAssociationInfo", 
				new String[]{"MultiInstanceAssociationInfo", "fillCache", "getCachedGroupings", "getCommandClass", "resetFailCounter", "restore", "store", "toString"});
		// 50 names: 35 top-level and 15 in the SecureRunnable, SupportedCCReport, Nonce and
		// SequenceListener groups. Index 0 here is MAC, not the simple name: 'M' < 'S', so it
		// sorts ahead of SecurityInfo, which sits at index 1. A reader that takes index 0 as the
		// class name gets MAC for this key.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.SecurityInfo", 
				new String[]{"MAC", "SecurityInfo", "bytesToLong", "checkGenerateKeys", "decrypt", "encapsulate", "encapsulateAndSend", "encapsulateSendAndListen", "encrypt", "fillCache", "getCommandClass", "getCryptoPartAlignedTo16bytes", "getFullIV", "getInternalNonce", "getInternalNonceMessage", "getNonce", "getScheme", "getSecureInclusionLastCommand", "getSecureInclusionStatus", "getSupportedCommandClasses", "insertReceiverNonceID", "internalSend", "longToBytes", "removeInternalNonce", "reportNetworkKeyVerify", "reportNonce", "reportScheme", "reportSchemeSecure", "reportSupportedCommmandClasses", "resetFailCounter", "restore", "setNetworkKey", "setSchemeInherit", "store", "toString", "SecureRunnable::SecureRunnable", "SecureRunnable::run", "SecureRunnable::secureRun", "SupportedCCReport::SupportedCCReport", "SupportedCCReport::handleReport", "SupportedCCReport::responseToFollow", "Nonce::Nonce", "Nonce::equals", "Nonce::getOuterType", "Nonce::hashCode", "SequenceListener::SequenceListener", "SequenceListener::composeResponse", "SequenceListener::findMultiChannelOffset", "SequenceListener::getResponse", "SequenceListener::responseToFollow"});
		// 5 names, the short command form plus printUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExPOWERLEVEL", 
				new String[]{"CommandExPOWERLEVEL", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// 4 names in the short command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExOFF", 
				new String[]{"CommandExOFF", "execute", "getCommandInfo", "getInstance"});
		// 6 names, the supportedclasses set including getVersion.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.ApplicationCommandHandler", 
				new String[]{"ApplicationCommandHandler", "allowInsecure", "getCommandClassId", "getVersion", "handleMessage", "updateConfig"});
		// 4 names in the short command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExISFAILED", 
				new String[]{"CommandExISFAILED", "execute", "getCommandInfo", "getInstance"});
		// 13 names. removeZeroBytesInEnd precedes resetFailCounter because 'm' < 's' at the third
		// letter.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.SimpleAVControlInfo", 
				new String[]{"SimpleAVControlInfo", "fillCache", "getCachedSupportedAVCommands", "getCommandClass", "getReportsNumber", "getSupportedAVCommands", "parseSupportedAVCommands", "removeZeroBytesInEnd", "resetFailCounter", "restore", "setCommands", "store", "toString"});
		// 5 names, the short command form plus printUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExINDICATOR", 
				new String[]{"CommandExINDICATOR", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// 12 names. getSetPoint precedes getSupportedTypes because 'e' < 'u'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatSetPointInfo", 
				new String[]{"ThermostatSetPointInfo", "fillCache", "getCachedSupportedTypes", "getCommandClass", "getSetPoint", "getSupportedTypes", "parseSupportedTypes", "resetFailCounter", "restore", "setSetPoint", "store", "toString"});
		// 4 names in the short command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExALLOWREMOVENODE", 
				new String[]{"CommandExALLOWREMOVENODE", "execute", "getCommandInfo", "getInstance"});
		// 2 names: the class name and toString.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.ZWaveCtrlPlusInfo", 
				new String[]{"ZWaveCtrlPlusInfo", "toString"});
		// 13 names. reportFirmwareUpdateMD precedes reportFirmwareUpdateMD_V2 by prefix.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.FirmwareUpdateMetadataInfo", 
				new String[]{"FirmwareUpdateMetadataInfo", "fillCache", "getCachedFirmwareMD", "getCommandClass", "getFirmwareMD", "getFirmwareUpdateMDRequest", "getVersion", "reportFirmwareUpdateMD", "reportFirmwareUpdateMD_V2", "resetFailCounter", "restore", "store", "toString"});
		// 4 names in the short command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCANCELREPLACENODE", 
				new String[]{"CommandExCANCELREPLACENODE", "execute", "getCommandInfo", "getInstance"});
		// 18 names. The getCached run, from getCachedRateType to getCachedVersion, is ordered by
		// the letter after getCached; readBitSet and writeBitSet bracket the list's tail.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MeterInfo", 
				new String[]{"MeterInfo", "fillCache", "getCachedRateType", "getCachedScale", "getCachedSupportedMeterScales", "getCachedType", "getCachedVersion", "getCommandClass", "getSupportedMeterScales", "readBitSet", "reset", "resetFailCounter", "restore", "restoreV2", "status", "store", "toString", "writeBitSet"});
		// 5 names, sharing printSendUsage with the SEND command entry.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCRC16", 
				new String[]{"CommandExCRC16", "execute", "getCommandInfo", "getInstance", "printSendUsage"});
		// 1 name, the class name alone.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.serialapi.RemoveFailedNodeData", 
				new String[]{"RemoveFailedNodeData"});
		// 14 names. getSignalingSubsystemState precedes getState because 'i' < 't'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.BarrierOperatorInfo", 
				new String[]{"BarrierOperatorInfo", "fillCache", "getCachedSupportedSignalingSubsystemTypes", "getCommandClass", "getSignalingSubsystemState", "getState", "getSupportedSignalingSubsystemTypes", "parseSupportedTypes", "resetFailCounter", "restore", "setSignalingSubsystemState", "setState", "store", "toString"});
		// 40 names. The 21 top-level names are led by _checkProps, _deleted and _updated, followed
		// by 19 entries across eight nested types. The nested ZWaveCtrlInfo has only the entry
		// repeating its type name and has no key of its own here.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.Activator", 
				new String[]{"Activator", "_checkProps", "_deleted", "_updated", "forceReinit", "forceStop", "forceStopAndRestart", "getBackupProviderServiceProps", "getControllerServiceProperties", "getDefaultConfig", "getPropertyAsBoolean", "getPropertyAsInt", "getPropertyAsString", "getTime", "isJavaSecurityAvailable", "registerService", "reinitController", "securityWrap", "start", "stop", "test", "ThreadPoolServiceListener::ThreadPoolServiceListener", "ThreadPoolServiceListener::serviceChanged", "ConfigProviderListener::ConfigProviderListener", "ConfigProviderListener::serviceChanged", "BuggyDeviceCommandsConfig::BuggyDeviceCommandsConfig", "BuggyDeviceCommandsConfig::updated", "EventManagerServiceListener::EventManagerServiceListener", "EventManagerServiceListener::serviceChanged", "ManagedServiceFactoryImpl::ManagedServiceFactoryImpl", "ManagedServiceFactoryImpl::deleted", "ManagedServiceFactoryImpl::enableUpdates", "ManagedServiceFactoryImpl::getName", "ManagedServiceFactoryImpl::stopAllUpdates", "ManagedServiceFactoryImpl::updated", "VersionsConfig::VersionsConfig", "VersionsConfig::updated", "ZWaveCtrlInfo::ZWaveCtrlInfo", "DBManagerServiceListener::DBManagerServiceListener", "DBManagerServiceListener::serviceChanged"});
		// 5 names, with printHelp.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExASSOCIATION", 
				new String[]{"CommandExASSOCIATION", "execute", "getCommandInfo", "getInstance", "printHelp"});
		// 10 names. validateValues is the last top-level name, after toString.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ClockInfo", 
				new String[]{"ClockInfo", "fillCache", "get", "getCommandClass", "resetFailCounter", "restore", "set", "store", "toString", "validateValues"});
		// MultiChannelInfo's list ends with the DecapsulateR2FListener, R2FListener and
		// EndPointFindReportEx groups. restore precedes restoreVersion6 and restoreVersion7 by
		// prefix, and encapsulateAndSendV2 follows encapsulateAndSend the same way.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiChannelInfo", 
				new String[]{"MultiChannelInfo", "encapsulate", "encapsulateAndSend", "encapsulateAndSendV2", "encapsulateSendAndListen", "encapsulateSendAndListenV2", "fillCache", "findEndpoints", "getAllCachedClassInstances", "getCachedCapability", "getCachedClassEndpoints", "getCachedClassInstances", "getCachedEndpoints", "getCachedIdentical", "getCapability", "getClassInstances", "getClassInstancesV2", "getCommandClass", "getEncapCmdSourceInstance", "getEndpoints", "getSecureCapability", "getVersion", "handleReport", "isFillCacheExc", "resetFailCounter", "restore", "restoreVersion6", "restoreVersion7", "store", "toString", "DecapsulateR2FListener::DecapsulateR2FListener", "DecapsulateR2FListener::decapsulate", "DecapsulateR2FListener::responseToFollow", "R2FListener::R2FListener", "R2FListener::responseToFollow", "EndPointFindReportEx::EndPointFindReportEx"});
		// A long list with no nested types. The underscore entries come right after the class name
		// and before calcRetryAfterTimeStamp.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.ZWaveDeviceConfiguratorImpl", 
				new String[]{"ZWaveDeviceConfiguratorImpl", "_configureDevice", "_configureDeviceForPrimary", "_configureDeviceForSecondary", "_removeDeviceConfigurationState", "calcRetryAfterTimeStamp", "checkRetryAfterTimeStamp", "cleanUp", "configureCCAssociation", "configureCCConfiguration", "configureCCCustom", "configureCCWakeUp", "configureDevice", "doConfig", "getDeviceAssociationState", "getDeviceConfigurationState", "isManufacturerSpecificInfoAvailableOrNotSupported", "isThereCCDuplication", "readStoredNetworkDevicesConfigStates", "removeAllDeviceConfigurationStates", "removeDeviceConfigurationState", "resetAllDeviceConfigurationStates", "resetDeviceConfigurationState", "setAssociations", "setMCAssociations", "writeNetworkDevicesConfigStates"});
		// 5 names, with printHelp.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSECURITY", 
				new String[]{"CommandExSECURITY", "execute", "getCommandInfo", "getInstance", "printHelp"});
		// 19 names. sendSomeNAKs precedes serialEvent because 'n' < 'r' at the third letter, and
		// writeWithResponse precedes writeWithResponseAndACK by prefix.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.ZWave301Serial", 
				new String[]{"ZWave301Serial", "cancelCurrentWaitForResponse", "checkFrame", "close", "getExceptionMessage", "init", "receivedData", "recycleComPort", "sendDataAbort", "sendNAC", "sendSomeNAKs", "serialEvent", "waitForResponse", "wrapperdSerialEvent", "write", "writeWithResponse", "writeWithResponseAndACK", "writeWithResponseToFollow", "writeWithResponseToFollowAndACK"});
		// 4 names in the short command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSENDNIF", 
				new String[]{"CommandExSENDNIF", "execute", "getCommandInfo", "getInstance"});
		// 15 names. readByteArray and writeByteArray appear here as in ColorSwitchInfo; only the
		// key keeps them apart.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.AlarmInfo", 
				new String[]{"AlarmInfo", "fillCache", "getAlarmType", "getCachedSupportedAlarmTypes", "getCachedSupportedEvents", "getCommandClass", "getSupportedAlarmTypes", "getSupportedEvents", "readByteArray", "resetFailCounter", "restore", "setAlarmType", "store", "toString", "writeByteArray"});
		// 11 names under supportedclasses. This key differs from
		// commandclasses.AssociationGroupInfo near the end of this run.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.AssociationGroupInformation", 
				new String[]{"AssociationGroupInformation", "addGroupInfo", "allowInsecure", "getCommandClassId", "getVersion", "handleInfoGet", "handleListGet", "handleMessage", "handleNameGet", "initAssociationField", "updateConfig"});
		// 11 names, laid out like BinarySwitchInfo with setLevel in place of setOnOff.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultilevelSwitchInfo", 
				new String[]{"MultilevelSwitchInfo", "fillCache", "getCommandClass", "off", "on", "resetFailCounter", "restore", "setLevel", "status", "store", "toString"});
		// 5 names, the short command form plus printUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATSETBACK", 
				new String[]{"CommandExTHERMOSTATSETBACK", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// 12 names. doGetUserCodesNumber precedes fillCache because 'd' < 'f'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.UserCodeInfo", 
				new String[]{"UserCodeInfo", "doGetUserCodesNumber", "fillCache", "getCachedUserCodesNumber", "getCommandClass", "getUserCode", "getUserCodesNumber", "resetFailCounter", "restore", "setUserCode", "store", "toString"});
		// 11 names. execBulkGet, execBulkReset and execBulkSet precede execGet because 'B' < 'G'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCONFIG", 
				new String[]{"CommandExCONFIG", "execBulkGet", "execBulkReset", "execBulkSet", "execGet", "execReset", "execSet", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// 11 names. getCachedDeviceSpecificInfo precedes getCachedManufacturerSpecificInfo because
		// 'D' < 'M'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ManufacturerSpecificInfo", 
				new String[]{"ManufacturerSpecificInfo", "fillCache", "getCachedDeviceSpecificInfo", "getCachedManufacturerSpecificInfo", "getCommandClass", "getDeviceSpecificInfo", "getManufacturerSpecificInfo", "resetFailCounter", "restore", "store", "toString"});
		// 20 names. readCCVersion1Data and readCCVersion2Data order by their digit, as do the
		// writeCCVersion pair.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ProtectionInfo", 
				new String[]{"ProtectionInfo", "fillCache", "getCachedProtectionState", "getCachedSupportedProtection", "getCommandClass", "getExclusiveControl", "getState", "getSupportedProtection", "getTimeout", "readCCVersion1Data", "readCCVersion2Data", "resetFailCounter", "restore", "setExclusiveControl", "setState", "setTimeout", "store", "toString", "writeCCVersion1Data", "writeCCVersion2Data"});
		// 2 names: the class name and handleResponse.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.ZWaveCtrlAppStatusHandler", 
				new String[]{"ZWaveCtrlAppStatusHandler", "handleResponse"});
		// 14 names: 11 top-level, then three nested groups, each with only the entry repeating its
		// type name. Res2FollowListener and Res2FallowListener are separate strings, and both stay
		// in the array.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiChannelAssociationInfo", 
				new String[]{"MultiChannelAssociationInfo", "fillCache", "getCachedGroupings", "getCommandClass", "getMultiChannelAssociation", "removeAssociation", "resetFailCounter", "restore", "setAssociation", "store", "toString", "Res2FollowListener::Res2FollowListener", "Res2FallowListener::Res2FallowListener", "AssociationReportEx2::AssociationReportEx2"});
		// 10 names, ending with a NotificationReportImpl:: entry.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.CentralSceneInfo", 
				new String[]{"CentralSceneInfo", "fillCache", "getCachedSupportedScenes", "getCommandClass", "getSupportedScenes", "resetFailCounter", "restore", "store", "toString", "NotificationReportImpl::NotificationReportImpl"});
		// 9 names. parseState precedes resetFailCounter because 'p' < 'r'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatStateInfo", 
				new String[]{"ThermostatStateInfo", "fillCache", "getCommandClass", "getState", "parseState", "resetFailCounter", "restore", "store", "toString"});
		// 1 name, the class name alone.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.ApplicationCommandHandlerResult", 
				new String[]{"ApplicationCommandHandlerResult"});
		// 2 names: the class name and toString.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.serialapi.InitData", 
				new String[]{"InitData", "toString"});
		// 4 names. cmdIdToString precedes printFuctions because 'c' < 'p'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.serialapi.CapabilitiesCommandData", 
				new String[]{"CapabilitiesCommandData", "cmdIdToString", "printFuctions", "toString"});
		// 4 names in the short command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExLQ", 
				new String[]{"CommandExLQ", "execute", "getCommandInfo", "getInstance"});
		// 4 names. CommandExLQ and CommandExLS are separate keys whose arrays differ only at index
		// 0.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExLS", 
				new String[]{"CommandExLS", "execute", "getCommandInfo", "getInstance"});
		// 7 names. getDb and setDb differ from DataSource's setDB because String comparison is
		// case-sensitive.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.ZWaveBackupProvider", 
				new String[]{"ZWaveBackupProvider", "backup", "getDataVersion", "getDb", "performRestore", "restore", "setDb"});
		// 8 names. addClasses precedes addSecureClasses, and removeAllClasses precedes
		// removeClasses because 'A' < 'C'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.ZWaveCtrlAppNIF", 
				new String[]{"ZWaveCtrlAppNIF", "addClasses", "addSecureClasses", "removeAllClasses", "removeAllSecureClasses", "removeClasses", "removeSecureClasses", "toString"});
		// 24 names: 21 top-level and 3 ClassVersionInfo:: entries. getClassVersion precedes
		// getClasses because 'V' < 'e'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.VersionInfo", 
				new String[]{"VersionInfo", "areAllClassesVersionsAvailable", "assumeAllClassessAreVersion1", "doGetClassVersion", "doGetFirmwareVersions", "fillCache", "firmwareVersionsToString", "getCachedClassVersion", "getCachedFirmwareVersions", "getClassVersion", "getClasses", "getClassesLength", "getCommandClass", "getFirmwareVersions", "isFillCacheExc", "resetFailCounter", "restore", "restoreReport", "restoreVersionsArray", "store", "toString", "ClassVersionInfo::ClassVersionInfo", "ClassVersionInfo::compareTo", "ClassVersionInfo::equals"});
		// 1 name, the class name alone.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.serialapi.ZWaveVersionData", 
				new String[]{"ZWaveVersionData"});
		// 2 names. This key is separate from CCInfoProviderRegistryBase because map keys match
		// only on the whole string.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.CCInfoProviderRegistry", 
				new String[]{"CCInfoProviderRegistry", "createInstance"});
		// 18 names. getCachedScale, getCachedSupportedScales and getCachedSupportedSensorTypes run
		// in compareTo order.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultilevelSensorInfo", 
				new String[]{"MultilevelSensorInfo", "fillCache", "getCachedScale", "getCachedSupportedScales", "getCachedSupportedSensorTypes", "getCachedType", "getCachedVersion", "getCommandClass", "getSupportedScales", "getSupportedSensorTypes", "readByteArray", "resetFailCounter", "restore", "restoreV2", "status", "store", "toString", "writeByteArray"});
		// 6 names. printCIPs precedes printUsage because 'C' < 'U'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCC", 
				new String[]{"CommandExCC", "execute", "getCommandInfo", "getInstance", "printCIPs", "printUsage"});
		// 33 names: 13 top-level, then five nested CommandEx groups of 4 each. Those nested
		// commands have no keys of their own, so this key is the only way to reach their names.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands", 
				new String[]{"ZWavePluggableCommands", "createAssociation", "dump", "executeCommand", "getCommandsInfo", "getGroupHelpMessage", "getGroupName", "getSecureCommandClassIfAvailable", "getZWaveCommandClass", "removeAssociation", "send", "setCtrls", "wrappedExecuteCommand", "CommandExINFO::CommandExINFO", "CommandExINFO::execute", "CommandExINFO::getCommandInfo", "CommandExINFO::getInstance", "CommandExRESET::CommandExRESET", "CommandExRESET::execute", "CommandExRESET::getCommandInfo", "CommandExRESET::getInstance", "CommandExENABLEUNSAFE::CommandExENABLEUNSAFE", "CommandExENABLEUNSAFE::execute", "CommandExENABLEUNSAFE::getCommandInfo", "CommandExENABLEUNSAFE::getInstance", "CommandExEXECUTELOWLEVEL::CommandExEXECUTELOWLEVEL", "CommandExEXECUTELOWLEVEL::execute", "CommandExEXECUTELOWLEVEL::getCommandInfo", "CommandExEXECUTELOWLEVEL::getInstance", "CommandExCONTROLLER::CommandExCONTROLLER", "CommandExCONTROLLER::execute", "CommandExCONTROLLER::getCommandInfo", "CommandExCONTROLLER::getInstance"});
		// 6 names. readSpecialCCInfos precedes restoreCommandClassInfos because 'a' < 's'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.DevDataStoreV13", 
				new String[]{"DevDataStoreV13", "readSpecialCCInfos", "restoreCommandClassInfos", "restoreMultiChannelInfo", "storeDataVersion", "storeSpecialCCInfos"});
		// 6 names. execSet precedes execute because 'S' < 'u'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExPROTECTION", 
				new String[]{"CommandExPROTECTION", "execSet", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// 10 names. The exec entries sort by the letter after exec, and all of them precede
		// execute.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExBARRIEROPERATOR", 
				new String[]{"CommandExBARRIEROPERATOR", "execGetSignalingSubsystemState", "execGetSupportedSignalingSubsystemTypes", "execSet", "execSetSignalingSubsystemState", "execute", "getCommandInfo", "getInstance", "printBits", "printUsage"});
		// 6 names. execSetc precedes execute because 'S' < 'u'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExDOORLOCK", 
				new String[]{"CommandExDOORLOCK", "execSetc", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// 4 names. storeDataVersion precedes storeGenericDeviceInfo because 'D' < 'G'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.DevDataStoreV11", 
				new String[]{"DevDataStoreV11", "restoreGenericDeviceInfo", "storeDataVersion", "storeGenericDeviceInfo"});
		// 12 names. getCachedConfiguration precedes getCommandClass because 'a' < 'o'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.DoorLockInfo", 
				new String[]{"DoorLockInfo", "fillCache", "getCachedConfiguration", "getCommandClass", "getConfiguration", "getState", "resetFailCounter", "restore", "setConfiguration", "setState", "store", "toString"});
		// 5 names. readObject and writeObject bracket the list.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.DevDataStoreV12", 
				new String[]{"DevDataStoreV12", "readObject", "restoreCommandClassInfos", "storeDataVersion", "writeObject"});
		// 6 names, the short command form plus execSet and printUsage.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCLOCK", 
				new String[]{"CommandExCLOCK", "execSet", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// 7 names, the same layout as the THERMOSTATFANMODE entry.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATMODE", 
				new String[]{"CommandExTHERMOSTATMODE", "execSet", "execute", "getCommandInfo", "getInstance", "printBits", "printUsage"});
		// A long list ending with the single EventData:: entry. addFilter comes first and
		// removeFilter late, with the handle names in a long run between them.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.EventSenderImpl", 
				new String[]{"EventSenderImpl", "addFilter", "delay", "dispose", "doFireEvent", "fireEvent", "getDefaultProperties", "getProcessingInit", "go", "handleAddTracking", "handleControllerInfoChanged", "handleControllerInitEnd", "handleControllerInitError", "handleDeviceAdded", "handleDeviceCommandClassInfo", "handleDeviceConfigurationFail", "handleDeviceConfigurationNone", "handleDeviceConfigurationReset", "handleDeviceConfigurationSuccess", "handleDeviceConfiguring", "handleDeviceRemoved", "handleDeviceReplaced", "handleDeviceUp", "handleDriverConnected", "handleDriverConnecting", "handleDriverDisconnected", "handleNIFReceived", "handleNetworkMaintainenceStage", "handleNetworkMaintainenceStageDevice", "handleNetworkMessage", "handleRFDI", "handleReplaceTracking", "handleWakeupDevicePassed", "removeFilter", "setProcessingInit", "EventData::EventData"});
		// 9 names, the same layout as ThermostatStateInfo.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatFanStateInfo", 
				new String[]{"ThermostatFanStateInfo", "fillCache", "getCommandClass", "getState", "parseState", "resetFailCounter", "restore", "store", "toString"});
		// 6 names. getInstance takes the place that getVersion holds on some supportedclasses
		// keys.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.ManufacturerSpecific", 
				new String[]{"ManufacturerSpecific", "allowInsecure", "getCommandClassId", "getInstance", "handleMessage", "updateConfig"});
		// A long list with no nested types. postApiCall precedes postApiCallWithSupportedCheck by
		// prefix, and zwPlusCCMustBeFirstInTheList precedes the zwave names because 'P' < 'a'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.ZWaveSerialAPI", 
				new String[]{"ZWaveSerialAPI", "assignDeleteReturnRoute", "assignReturnRoute", "capabilitiesCommand", "checkExpectedCommandId", "checkSupported", "deleteReturnRoute", "getControllerCapabilities", "getInitData", "getRadioFrequency", "getRadioFrequencyBandwidth", "getZWaveVersion", "isSupported", "memoryGetId", "postApiCall", "postApiCallWithSupportedCheck", "requestNodeInfo", "sendApiCall", "sendApiCallIgnorePartialResponseError", "sendCmdNVRGetValue", "softReset", "zwPlusCCMustBeFirstInTheList", "zwaveAddNodeToNetwork", "zwaveApplicationNodeInformation", "zwaveControllerChange", "zwaveEnableSUCNode", "zwaveExploreRequestInclusion", "zwaveGetNodeProtocolInfo", "zwaveGetRoutingInfo", "zwaveGetSucNodeId", "zwaveIsFailedNode", "zwaveRemoveFailedNode", "zwaveRemoveNodeFromNetwork", "zwaveReplaceFailedNode", "zwaveReplicationReceiveComplete", "zwaveRequestNetworkUpdate", "zwaveRequestNodeNeighborUpdate", "zwaveRfPowerLevelGet", "zwaveRfPowerLevelSet", "zwaveSendNodeInformation", "zwaveSendTestFrame", "zwaveSetDefault", "zwaveSetLearnMode", "zwaveSetSucNodeId"});
		// 4 names in the short command form.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExREMOVEFAILEDNODE", 
				new String[]{"CommandExREMOVEFAILEDNODE", "execute", "getCommandInfo", "getInstance"});
		// 13 names. getAllCachedClassInstances precedes getCachedClassInstances because 'A' < 'C'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiInstanceInfo", 
				new String[]{"MultiInstanceInfo", "encapsulateAndSend", "encapsulateSendAndListen", "fillCache", "getAllCachedClassInstances", "getCachedClassInstances", "getClassInstances", "getCommandClass", "isFillCacheExc", "resetFailCounter", "restore", "store", "toString"});
		// 16 names. isInteroperable, isModeSupported and isSupportedValue sort by their third
		// letter.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatModeInfo", 
				new String[]{"ThermostatModeInfo", "fillCache", "getCachedSupportedModes", "getCommandClass", "getMode", "getSupportedModes", "isInteroperable", "isModeSupported", "isSupportedValue", "parseMode", "parseSupportedModes", "resetFailCounter", "restore", "setMode", "store", "toString"});
		// 6 names, ending with the RunnableReplaceFailedNode:: pair.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExREPLACEFAILEDNODE", 
				new String[]{"CommandExREPLACEFAILEDNODE", "execute", "getCommandInfo", "getInstance", "RunnableReplaceFailedNode::RunnableReplaceFailedNode", "RunnableReplaceFailedNode::run"});
		// 1 name, the class name alone.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.serialapi.NodeProtocolInfoData", 
				new String[]{"NodeProtocolInfoData"});
		// 2 names: the class name and toString.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.AssociationTask", 
				new String[]{"AssociationTask", "toString"});
		// 16 names. fillAGICache precedes fillCache because 'A' < 'C'.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.AssociationGroupInfo", 
				new String[]{"AssociationGroupInfo", "doGetAssociationGroupInfo", "fillAGICache", "fillCache", "fillMissingAGICache", "getAGIForId", "getAssociationGroupInfo", "getAssociationGroupName", "getCommandClass", "getCommandListInfo", "initGroupsCount", "mergeReports", "resetFailCounter", "restore", "store", "toString"});
		// 7 names, and the last class2names put. The MyHandler:: pair closes the list.
		class2names.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExFWUPDATE", 
				new String[]{"CommandExFWUPDATE", "execute", "getCommandInfo", "getInstance", "unreg", "MyHandler::MyHandler", "MyHandler::handleEvent"});
		// The class2tags run begins. Each put repeats the key and name list of its class2names
		// counterpart, 4 names here, but each new String[] builds a separate array, so writing
		// into one map's array leaves the other unchanged.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExGETSTATE", 
				new String[]{"CommandExGETSTATE", "execute", "getCommandInfo", "getInstance"});
		// Same 9 names as TimeParametersInfo in class2names, in the same order.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.TimeParametersInfo", 
				new String[]{"TimeParametersInfo", "fillCache", "getCommandClass", "getUTCDateTime", "resetFailCounter", "restore", "setUTCDateTime", "store", "toString"});
		// Same 11 names as CRC16EncapInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.CRC16EncapInfo", 
				new String[]{"CRC16EncapInfo", "crc16", "crc16ccitt", "decapsulate", "encapsulateAndSend", "fillCache", "getCommandClass", "resetFailCounter", "restore", "store", "toString"});
		// Same 11 names as BinarySwitchInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.BinarySwitchInfo", 
				new String[]{"BinarySwitchInfo", "fillCache", "getCommandClass", "off", "on", "resetFailCounter", "restore", "setOnOff", "status", "store", "toString"});
		// Same 5 names as the VERSION command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExVERSION", 
				new String[]{"CommandExVERSION", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Same 5 names as the USERCODE command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExUSERCODE", 
				new String[]{"CommandExUSERCODE", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Same 5 names, including printHelp, as in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExMULTICHANNELASSOCIATION", 
				new String[]{"CommandExMULTICHANNELASSOCIATION", "execute", "getCommandInfo", "getInstance", "printHelp"});
		// Same 6 supportedclasses names as DeviceResetLocally in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.DeviceResetLocally", 
				new String[]{"DeviceResetLocally", "allowInsecure", "getCommandClassId", "getVersion", "handleMessage", "updateConfig"});
		// Same 18 names as WakeUpInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.WakeUpInfo", 
				new String[]{"WakeUpInfo", "doGetWakeUpInterval", "doSendWakeUpNoMoreInfo", "doSetWakeUpInterval", "fillCache", "getCachedWakeUpInterval", "getCommandClass", "getWakeUpInterval", "resetFailCounter", "restore", "restoreWakeUpIntervalReport", "sendWakeUpNoMoreInfo", "setCache", "setWakeUpInterval", "store", "storeWakeUpV1IntervalReport", "storeWakeUpV2IntervalReport", "toString"});
		// Same 9 names, with the CIPData:: group last.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.CCInfoProviderRegistryBase", 
				new String[]{"CCInfoProviderRegistryBase", "createInstance", "getCIPForCC", "isInRange", "register", "CIPData::CIPData", "CIPData::compareTo", "CIPData::equals", "CIPData::hashCode"});
		// Same 4 names as the APPNIF command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExAPPNIF", 
				new String[]{"CommandExAPPNIF", "execute", "getCommandInfo", "getInstance"});
		// Same 9 names as BasicInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.BasicInfo", 
				new String[]{"BasicInfo", "fillCache", "get", "getCommandClass", "resetFailCounter", "restore", "set", "store", "toString"});
		// Same 5 names as the DOORLOCKLOGGING command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExDOORLOCKLOGGING", 
				new String[]{"CommandExDOORLOCKLOGGING", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Same 10 names as MultiInstanceChannelBase in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiInstanceChannelBase", 
				new String[]{"MultiInstanceChannelBase", "encapsulate", "encapsulateAndSend", "encapsulateAndSendV1", "encapsulateSendAndListen", "encapsulateSendAndListenV1", "getCachedClassInstances", "getClassInstances", "getClassInstancesV1", "getEncapCmdSourceInstance"});
		// Same 4 names as the SETLEARNMODE command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSETLEARNMODE", 
				new String[]{"CommandExSETLEARNMODE", "execute", "getCommandInfo", "getInstance"});
		// Same 10 names, with the output-stream pair before the input-stream pair.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.DevDataStoreV10", 
				new String[]{"DevDataStoreV10", "restoreCommandClassInfo", "restoreGenericDeviceInfo", "storeCommandClassInfo", "storeDataVersion", "storeGenericDeviceInfo", "DevInfoOutputStream::DevInfoOutputStream", "DevInfoOutputStream::writeTo", "DevInfoInputStream::DevInfoInputStream", "DevInfoInputStream::readFrom"});
		// Same 4 names as the NETMAINTENANCE command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExNETMAINTENANCE", 
				new String[]{"CommandExNETMAINTENANCE", "execute", "getCommandInfo", "getInstance"});
		// Same 5 names as the ALARM command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExALARM", 
				new String[]{"CommandExALARM", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Same 7 names as PowerLevel in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.PowerLevel", 
				new String[]{"PowerLevel", "allowInsecure", "getCommandClassId", "handleMessage", "run", "testNodeSet", "updateConfig"});
		// Same 7 names as the THERMOSTATFANMODE command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATFANMODE", 
				new String[]{"CommandExTHERMOSTATFANMODE", "execSet", "execute", "getCommandInfo", "getInstance", "printBits", "printUsage"});
		// Same 9 names, with the AssociationReportEx and R2FListener groups.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiAssociationBase", 
				new String[]{"MultiAssociationBase", "getGroupings", "getMultiInstanceAssociation", "handleReport", "removeAssociation", "setAssociation", "AssociationReportEx::AssociationReportEx", "R2FListener::R2FListener", "R2FListener::responseToFollow"});
		// Same single class name as in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.serialapi.NodeInfoData", 
				new String[]{"NodeInfoData"});
		// Same 4 names as the BATTERY command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExBATTERY", 
				new String[]{"CommandExBATTERY", "execute", "getCommandInfo", "getInstance"});
		// Same 23 names, ending with the SupportedAssociationInfo:: group.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.Association", 
				new String[]{"Association", "allowInsecure", "createGetResponseMessage", "createNoNodesInGroupMessage", "getCommandClassId", "getGroupNameUtf8", "getGroupProfile", "getLifelineNodeId", "getNodesFromData", "getVersion", "handleGet", "handleGroupingsGet", "handleMessage", "handleRemove", "handleSet", "storeData", "updateConfig", "SupportedAssociationInfo::SupportedAssociationInfo", "SupportedAssociationInfo::readNodes", "SupportedAssociationInfo::readObject", "SupportedAssociationInfo::readVersion1Data", "SupportedAssociationInfo::writeNodes", "SupportedAssociationInfo::writeObject"});
		// Same 7 names as the SIMPLEAVCONTROL command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSIMPLEAVCONTROL", 
				new String[]{"CommandExSIMPLEAVCONTROL", "execSet", "execute", "getCommandInfo", "getInstance", "printArr", "printUsage"});
		// Same 34 names, ending with the NetworkKeyExt:: group.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.DataSource", 
				new String[]{"DataSource", "cleanDeviceConfigState", "cleanNetworkDevicesConfigStates", "cleanNode", "clearFirmwareUpdateRunning", "getDeviceConfigStateHomeIdName", "getDeviceConfigStateName", "getMaintainerStateName", "getNetworkKey", "getNetworkKeyFromAlternativeStorage", "getNodeData", "getNodeName", "getSupportedClassInfoNode", "isFirmwareUpdateRunning", "listFirmwareUpdateRunning", "readDeviceConfigState", "readMaintainerState", "readNetworkDevicesConfigStates", "readNode", "readSupportedAssociationInfo", "setDB", "setNetworkKey", "setNetworkKeyInAlternativeStorage", "setSystemPropertiesAccess", "storeFirmwareUpdateRunning", "writeDeviceConfigState", "writeMaintainerState", "writeNetworkDevicesConfigStates", "writeNode", "writeString", "writeSupportedAssociationInfo", "NetworkKeyExt::NetworkKeyExt", "NetworkKeyExt::readObject", "NetworkKeyExt::writeObject"});
		// Same 15 names as the COLORSWITCH command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCOLORSWITCH", 
				new String[]{"CommandExCOLORSWITCH", "colorsToString", "exceedToLength", "execGet", "execGetSupportedColors", "execSet", "execStartLevelChange", "execStopLevelChange", "execute", "generateMask", "getColorsInfo", "getCommandInfo", "getInstance", "printColorsReport", "printUsage"});
		// Same 4 names as the CANCELADDNODE command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCANCELADDNODE", 
				new String[]{"CommandExCANCELADDNODE", "execute", "getCommandInfo", "getInstance"});
		// Same 3 names as DefaultMessageEncapsulator in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.DefaultMessageEncapsulator", 
				new String[]{"DefaultMessageEncapsulator", "encapsulateAndSend", "setNext"});
		// Same 3 names as FirmwareUpdateListenerImpl in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.FirmwareUpdateListenerImpl", 
				new String[]{"FirmwareUpdateListenerImpl", "progressChanged", "statusChanged"});
		// Same 6 names as the supportedclasses WakeUp key in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.WakeUp", 
				new String[]{"WakeUp", "allowInsecure", "getCommandClassId", "getVersion", "handleMessage", "updateConfig"});
		// Same 22 names, ending with the DefaultReportListener:: group.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.TZWaveCommandClass", 
				new String[]{"TZWaveCommandClass", "checkCtrlState", "checkExpectedReport", "createMesage", "encapsulateMayBeMultiChannel", "fillValue", "getController", "getDevice", "getInstance", "getNodeInfo", "getValue", "handleUnexpectedMessage", "handleUnexpectedMessageAndException", "isSecure", "send", "sendAndListen", "sendMayBeMultiChannel", "sendMayBeMultiChannelAndListen", "toAssignReturnRoute", "DefaultReportListener::DefaultReportListener", "DefaultReportListener::createTimer", "DefaultReportListener::responseToFollow"});
		// Same 11 names as SensorAlarmInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.SensorAlarmInfo", 
				new String[]{"SensorAlarmInfo", "fillCache", "getAlarm", "getCachedSupportedTypes", "getCommandClass", "getSupportedTypes", "parseSupportedTypes", "resetFailCounter", "restore", "store", "toString"});
		// Same 5 names as the TIMEPARAMETERS command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTIMEPARAMETERS", 
				new String[]{"CommandExTIMEPARAMETERS", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Same 14 names as ClimateControlScheduleInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ClimateControlScheduleInfo", 
				new String[]{"ClimateControlScheduleInfo", "createSetPayload", "fillCache", "getChangeCounter", "getCommandClass", "getDaySchedule", "getOverride", "parseReportPayload", "resetFailCounter", "restore", "setDaySchedule", "setOverride", "store", "toString"});
		// Same 4 names as the CANCELREMOVENODE command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCANCELREMOVENODE", 
				new String[]{"CommandExCANCELREMOVENODE", "execute", "getCommandInfo", "getInstance"});
		// Same 9 names as ThermostatSetbackInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatSetbackInfo", 
				new String[]{"ThermostatSetbackInfo", "fillCache", "getCommandClass", "getSetback", "resetFailCounter", "restore", "setSetback", "store", "toString"});
		// Same 12 names, ending with the SecurityDeencapsulator:: group.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.Security", 
				new String[]{"Security", "allowInsecure", "getCommandClassId", "getInstance", "getVersion", "handleMessage", "handleNONCE_GET", "tryToDecryptMessageWithNormalKey", "updateConfig", "SecurityDeencapsulator::SecurityDeencapsulator", "SecurityDeencapsulator::encapsulateAndSend", "SecurityDeencapsulator::setNext"});
		// Same 5 names, including printSendUsage.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSEND", 
				new String[]{"CommandExSEND", "execute", "getCommandInfo", "getInstance", "printSendUsage"});
		// Same 9 names, ending with BinarySensorReportImpl::.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.BinarySensorInfo", 
				new String[]{"BinarySensorInfo", "fillCache", "get", "getCommandClass", "resetFailCounter", "restore", "store", "toString", "BinarySensorReportImpl::BinarySensorReportImpl"});
		// Same 3 names as ApplicationCommandHandlersProvider in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.ApplicationCommandHandlersProvider", 
				new String[]{"ApplicationCommandHandlersProvider", "configUpdated", "getHandlerForClass"});
		// Same 8 names as the THERMOSTATSETPOINT command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATSETPOINT", 
				new String[]{"CommandExTHERMOSTATSETPOINT", "execGet", "execList", "execSet", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Same 8 names as the WAKEUP command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExWAKEUP", 
				new String[]{"CommandExWAKEUP", "execGet", "execSet", "execute", "getCCWakeUp", "getCommandInfo", "getInstance", "printUsage"});
		// Same 21 names, ending with the Job:: group.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.NetworkMaintainer", 
				new String[]{"NetworkMaintainer", "checkForStop", "doUpdateNetwork", "getAssociation", "getMultichannelAssociation", "readObject", "readQueue", "setControllerState", "stop", "updateNetwork", "updateStage1Device", "updateStage2Device", "wakeUpForDevice", "writeObject", "writeQueue", "writeStage3Queue", "Job::Job", "Job::equals", "Job::hashCode", "Job::readObject", "Job::writeObject"});
		// Same 5 names as the THERMOSTATSTATE command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATSTATE", 
				new String[]{"CommandExTHERMOSTATSTATE", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Same 5 names as the supportedclasses Version key in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.Version", 
				new String[]{"Version", "allowInsecure", "getCommandClassId", "handleMessage", "updateConfig"});
		// Same 6 names, ending with NodeFailedInfo::.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.FailedInvokeCounter", 
				new String[]{"FailedInvokeCounter", "addFailedCount", "checkFailedCount", "getTime", "resetCounters", "NodeFailedInfo::NodeFailedInfo"});
		// Same single class name as in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.serialapi.MemoryIdData", 
				new String[]{"MemoryIdData"});
		// Same 20 names, ending with the three nested groups.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.AssociationInfo", 
				new String[]{"AssociationInfo", "fillCache", "getAssociation", "getAssociationReal", "getCachedGroupings", "getCommandClass", "getGroupings", "getGroupingsReal", "getSpecificGroup", "handleReport", "removeAssociation", "resetFailCounter", "restore", "setAssociation", "store", "toString", "Res2FollowListener::Res2FollowListener", "AssociationReportImpl::AssociationReportImpl", "R2FListener::R2FListener", "R2FListener::responseToFollow"});
		// Same 4 names as the ALLOWADDNODE command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExALLOWADDNODE", 
				new String[]{"CommandExALLOWADDNODE", "execute", "getCommandInfo", "getInstance"});
		// Same 13 names as ThermostatFanModeInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatFanModeInfo", 
				new String[]{"ThermostatFanModeInfo", "fillCache", "getCachedSupportedModes", "getCommandClass", "getMode", "getSupportedModes", "parseMode", "parseSupportedModes", "resetFailCounter", "restore", "setMode", "store", "toString"});
		// The same very long ZWaveCtrl list as in class2names, underscore names and nested groups
		// included, in a separate array.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl", 
				new String[]{"ZWaveCtrl", "_allowAddNode", "_allowRemoveNode", "_appNIF", "_assignRoute", "_calculateChecksum", "_cancelAddNode", "_cancelRemoveReplaceNode", "_checkNotifyForCancelledFirmwareUpdate", "_checkRemoveReplaceNode", "_cleanLocalImageFile", "_configDevice", "_createAssociation", "_deleteRoute", "_enableAutoRoute", "_enableSUCNode", "_fillFirmwareMD", "_firmwareUpdate", "_getCtrlAppNIF", "_getDeviceCount", "_getRoutingInfo", "_hasPairedDevices", "_isFailedNode", "_isFirmwareUpdateRunning", "_listAssociations", "_post", "_reinitDevice", "_removeAssociation", "_removeDeviceConfig", "_removeFailedNode", "_removeNode", "_replaceFailedNode", "_replaceNode", "_resetController", "_sendNIF", "_sendWithResponse", "_sendWithResponseToFollow", "_setApplicationNodeInfo", "_setDefaultApplicationNodeInfo", "_setLearnMode", "_setSUCNode", "_setSendContext", "_startNetworkMaintenance", "_streamToLocalImageFile", "addManagedRunnable", "addMessagePayloadToFrame", "addNetLoadTask", "caclulateNextDeviceForInterviewCheck", "calcRole", "checkChangeAutoRouteTxOption", "checkExpectedReport", "checkIfWUNMITooSoon", "checkLastBroadcastWakeUp", "checkLastWakeUpTooSoon", "cleanupAllDelayedMessages", "clearCurrentlyAddedDeviceInfo", "clearLastBroadcastWakeUp", "clearLastWakeUp", "clearWunmiSent", "completeInterviewIfNeeded", "createBroadcastFrameFromMessage", "createMulticastFrameFromMessage", "createSinglecastFrameFormMessage", "createVirtualDevice", "createZWaveDataFrame", "doInit", "exclusiveExec", "finishAddNode", "finishReplaceNode", "forceCapabilitiesUpdate", "getContextTargets", "getControllerCapabilities", "getControllerId", "getDeviceById", "getDeviceImplById", "getModeProperties", "getNetworkKey", "getNodeProtocolInfo", "getRadioFrequencyInfo", "getRemovingState", "getSecureInclusionStatus", "getSerialAPICapabilities", "getWrappedZWaveController", "getZWaveControllerEx", "getZWaveDeviceConfiguratorImpl", "handleAddNode", "handleApplicationCommandHandler", "handleApplicationCommandHandlerBridge", "handleApplicationCommandHandler_NEW", "handleApplicationControllerUpdate", "handleControllerReplication", "handleDeviceResetLocally", "handleIncommingCRC16EncapMessage", "handleIncommingSecureMessage", "handleLearnMode", "handleLocally", "handleMultichannelReport", "handleRemoveNode", "handleReplaceFailedNode", "handleRequestNodeNeighborUpdate", "handleUnsolicitedUpdateStateNodeInfoReceived", "handleUpdateStateAddDone", "handleUpdateStateDeleteDone", "handleUpdateStateSucId", "handleZWavePlusInfo", "internalStop", "isNodeConnectable", "isZWCtrlStopped", "listDevices", "messageFailed", "messageReceived", "messageSent", "processAppcliationCommandMessages_NEW", "readOrGenerateNetworkKey", "receivedData", "removeManagedRunnable", "requestNodeNeighborUpdate", "setControllerState", "setLastBroadcastWakeUp", "setLastWakeUp", "setRemovingState", "setSecureInclusionStatus", "setZWCtrlStopped", "specialPreInit", "stop", "updateNetworkFromSUCSIS", "waitIfDifferentDevice", "wunmiSent", "ApplicationCommandHandlerQueueProcessor::ApplicationCommandHandlerQueueProcessor", "ApplicationCommandHandlerQueueProcessor::run", "LearnModeReinitRunnable::LearnModeReinitRunnable", "LearnModeReinitRunnable::execute", "FrameProcessingRunnable::FrameProcessingRunnable", "FrameProcessingRunnable::run", "ReinitRunnable::ReinitRunnable", "ReinitRunnable::execute", "ResetReinitRunnable::ResetReinitRunnable", "ResetReinitRunnable::execute", "BackSinkImpl::BackSinkImpl", "BackSinkImpl::processMessage", "InitializationRunnable::InitializationRunnable", "InitializationRunnable::execute", "InitializationRunnable::processInitData", "InitializationRunnable::secondStageStartUp", "ZWaveControllerImpl::ZWaveControllerImpl", "ZWaveControllerImpl::_getTargets", "ZWaveControllerImpl::_messageFailed", "ZWaveControllerImpl::_messagePosted", "ZWaveControllerImpl::allowAddNode", "ZWaveControllerImpl::allowControllerShift", "ZWaveControllerImpl::allowRemoveNode", "ZWaveControllerImpl::assignReturnRoute", "ZWaveControllerImpl::cancelAddNode", "ZWaveControllerImpl::cancelFirmwareUpdate", "ZWaveControllerImpl::cancelMessage", "ZWaveControllerImpl::cancelRemoveNode", "ZWaveControllerImpl::cancelReplaceNode", "ZWaveControllerImpl::checkControllerState", "ZWaveControllerImpl::createAssociation", "ZWaveControllerImpl::deleteProvisioningEntry", "ZWaveControllerImpl::deleteReturnRoute", "ZWaveControllerImpl::fireMessageEvent", "ZWaveControllerImpl::firmwareUpdate", "ZWaveControllerImpl::forceNetworkUpdate", "ZWaveControllerImpl::getChipVersion", "ZWaveControllerImpl::getComPort", "ZWaveControllerImpl::getControllerState", "ZWaveControllerImpl::getControllerVersionString", "ZWaveControllerImpl::getDevice", "ZWaveControllerImpl::getDevices", "ZWaveControllerImpl::getHouseId", "ZWaveControllerImpl::getNodeId", "ZWaveControllerImpl::getProvisioningEntries", "ZWaveControllerImpl::getProvisioningEntry", "ZWaveControllerImpl::getRadioFrequency", "ZWaveControllerImpl::getRadioFrequencyBandwidth", "ZWaveControllerImpl::getRole", "ZWaveControllerImpl::getRoutingInfo", "ZWaveControllerImpl::getSUCNode", "ZWaveControllerImpl::getTxOptionAutoRoute", "ZWaveControllerImpl::getZWaveVersion", "ZWaveControllerImpl::isFailedNode", "ZWaveControllerImpl::isInclusion", "ZWaveControllerImpl::isOnOtherNetwork", "ZWaveControllerImpl::isPrimary", "ZWaveControllerImpl::isRealPrimary", "ZWaveControllerImpl::isRemovableReplaceableNode", "ZWaveControllerImpl::isSIS", "ZWaveControllerImpl::isSUC", "ZWaveControllerImpl::isSUCPresent", "ZWaveControllerImpl::isSUCSIS", "ZWaveControllerImpl::isSecondary", "ZWaveControllerImpl::listAssociations", "ZWaveControllerImpl::post", "ZWaveControllerImpl::removeAssociation", "ZWaveControllerImpl::removeFailedNode", "ZWaveControllerImpl::removeNode", "ZWaveControllerImpl::replaceFailedNode", "ZWaveControllerImpl::resetController", "ZWaveControllerImpl::sendNodeInfoFrame", "ZWaveControllerImpl::sendWithResponse", "ZWaveControllerImpl::sendWithResponseToFollow", "ZWaveControllerImpl::setApplicationNodeInfo", "ZWaveControllerImpl::setLearnMode", "ZWaveControllerImpl::setProvisioningEntry", "ZWaveControllerImpl::setSUCNode", "ZWaveControllerImpl::setSendContext", "ZWaveControllerImpl::setTxOptionAutoRoute", "ZWaveControllerImpl::startNetworkMaintenance", "ZWaveControllerImpl::updateDeviceInfo", "ZWaveControllerImpl::validateTimeOut", "ManagedRunnable::ManagedRunnable", "ManagedRunnable::cancel", "ManagedRunnable::execute", "ManagedRunnable::run"});
		// Same 7 names as the NEIGHBOURINFO command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExNEIGHBOURINFO", 
				new String[]{"CommandExNEIGHBOURINFO", "execute", "getCommandInfo", "getInstance", "isCorrectParams", "parseNodeId", "printNeighbours"});
		// Same 4 names as the SETSUC command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSETSUC", 
				new String[]{"CommandExSETSUC", "execute", "getCommandInfo", "getInstance"});
		// Same 9 names as the MULTICHANNEL command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExMULTICHANNEL", 
				new String[]{"CommandExMULTICHANNEL", "execCapture", "execEncap", "execFind", "execute", "getCommandInfo", "getInstance", "printArr", "printUsage"});
		// Same 6 names as the supportedclasses MultiChannel key in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.MultiChannel", 
				new String[]{"MultiChannel", "allowInsecure", "getCommandClassId", "getVersion", "handleMessage", "updateConfig"});
		// Same 10 names as IndicatorInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.IndicatorInfo", 
				new String[]{"IndicatorInfo", "checkIsVersionSupported", "fillCache", "get", "getCommandClass", "resetFailCounter", "restore", "set", "store", "toString"});
		// Same 8 names as BatteryInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.BatteryInfo", 
				new String[]{"BatteryInfo", "fillCache", "get", "getCommandClass", "resetFailCounter", "restore", "store", "toString"});
		// Same 10 names as ZWavePlusInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ZWavePlusInfo", 
				new String[]{"ZWavePlusInfo", "fillCache", "getCachedZWavePlusInfo", "getCommandClass", "getZWavePlusInfo", "reportZWavePlusInfo", "resetFailCounter", "restore", "store", "toString"});
		// The same long ZWaveDev list as in class2names, ending with the DelayedMessage:: pair.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.ZWaveDev", 
				new String[]{"ZWaveDev", "addAssociationTask", "addDelayedMessage", "checkAddEndpointCCsInSupported", "checkAddSecureCCVersion", "classesEqualsIgnoreCCBasic", "cleanupDelayedMessages", "createClassInfoProviders", "createEndpointInfos", "createMainChannelInfos", "createNonMultiChannelInfos", "ctt_workaround_basicTypes_matches", "doExclusiveSecureInclusion", "doInstancesFillCache", "doReadVersions", "doSecureInclusion", "doVersionsFillCache", "ensurezwCCSize", "ensurezwCCsSize", "ensurezwSecureCCsSize", "equals", "fillInfosCache", "getBuggyCmdsInfo", "getCIPForCC", "getCIPForCC_OLD", "getCommandClassInfo", "getQuallityStatistics", "getZWaveDevice", "hasClass", "hasSecureClass", "hashCode", "isMultiChannel", "isSecureMultiChannel", "messagePosted", "readFullDeviceInfo", "removeDelayedMessage", "resetCIPFailedCounters", "resetFailedCounters", "rfdiCheckAddEndpointCCsInSupported", "rfdiProcessManufacturerSpecific", "rfdiProcessMultiChannel", "rfdiProcessSecureClasses", "rfdiProcessSecureVersion", "rfdiProcessSecureVersionForNonSecureCC", "rfdiProcessSecurity", "rfdiProcessVersion", "rfdiRequestNodeInfo", "rfdiTrySecureCommunication", "run", "saveFailure", "storeDeviceInfo", "storeDeviceInfoInt", "toString", "updateInfo", "wakeEventReceived", "DataStore::DataStore", "DataStore::cleanStoredData", "DataStore::readObject", "DataStore::readStoredDeviceInfo", "DataStore::storeDeviceInfo", "DataStore::writeObject", "ZWaveDeviceImpl::ZWaveDeviceImpl", "ZWaveDeviceImpl::canControlCommandClass", "ZWaveDeviceImpl::canSecureControlCommandClass", "ZWaveDeviceImpl::copyArray", "ZWaveDeviceImpl::getBasicType", "ZWaveDeviceImpl::getCommandClasses", "ZWaveDeviceImpl::getConnectionStatistics", "ZWaveDeviceImpl::getControlledCommandClasses", "ZWaveDeviceImpl::getDataVersion", "ZWaveDeviceImpl::getGenericClass", "ZWaveDeviceImpl::getNodeID", "ZWaveDeviceImpl::getSecureClasses", "ZWaveDeviceImpl::getSecureControlledCommandClasses", "ZWaveDeviceImpl::getSecureInclusionStatus", "ZWaveDeviceImpl::getSecureZWaveCommandClass", "ZWaveDeviceImpl::getSecureZWaveCommandClassSpecial", "ZWaveDeviceImpl::getSecurityLevel", "ZWaveDeviceImpl::getSpecificClass", "ZWaveDeviceImpl::getVersion", "ZWaveDeviceImpl::getZWaveCommandClass", "ZWaveDeviceImpl::getZWaveCommandClassInDepth", "ZWaveDeviceImpl::getZWaveCommandClassSpecial", "ZWaveDeviceImpl::isAllInfoAvailable", "ZWaveDeviceImpl::isFliRS", "ZWaveDeviceImpl::isPlus", "ZWaveDeviceImpl::isSleepingDevice", "ZWaveDeviceImpl::supportsCommandClass", "ZWaveDeviceImpl::supportsSecureCommandClass", "ZWaveDeviceImpl::toDescriptiveString", "ZWaveDeviceImpl::toString", "DelayedMessage::DelayedMessage", "DelayedMessage::equals"});
		// Same 5 names as TimeCheck in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.TimeCheck", 
				new String[]{"TimeCheck", "getCurrentTime", "getPassedTime", "getStartTime", "passed"});
		// Same 11 names as PowerLevelInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.PowerLevelInfo", 
				new String[]{"PowerLevelInfo", "fillCache", "getCommandClass", "getPowerLevel", "getTestNodePowerLevel", "resetFailCounter", "restore", "setPowerLevel", "setTestNodePowerLevel", "store", "toString"});
		// Same 7 names as the CLIMATESCHEDULE command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCLIMATESCHEDULE", 
				new String[]{"CommandExCLIMATESCHEDULE", "execute", "executeCCCommand", "executeGet", "getCCSI", "getCommandInfo", "getInstance"});
		// Same 4 names as the REMOVENODE command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExREMOVENODE", 
				new String[]{"CommandExREMOVENODE", "execute", "getCommandInfo", "getInstance"});
		// Same 23 names as ColorSwitchInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ColorSwitchInfo", 
				new String[]{"ColorSwitchInfo", "convertDuration", "fillCache", "getAllColors", "getCachedSupportedColors", "getColor", "getCommandClass", "getSupportedColors", "isDurationSupported", "readByteArray", "resetFailCounter", "restore", "setColor", "setColors", "startLevelChange", "stopLevelChange", "store", "toString", "validateColor", "validateColorId", "validateNumberOfColorComponets", "validateTransitionDuration", "writeByteArray"});
		// Same 4 names as the ON command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExON", 
				new String[]{"CommandExON", "execute", "getCommandInfo", "getInstance"});
		// Same 4 names as the ALLOWCTRLSHIFT command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExALLOWCTRLSHIFT", 
				new String[]{"CommandExALLOWCTRLSHIFT", "execute", "getCommandInfo", "getInstance"});
		// Same 22 names as DevDataStoreV9 in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.DevDataStoreV9", 
				new String[]{"DevDataStoreV9", "readObject", "readSpecialCCInfos", "restoreCommandClassInfo", "restoreCommandClassInfoForMultipleInstances", "restoreCommandClassInfoForSingleInstance", "restoreCommandClassInfos", "restoreControlledClasses", "restoreGenericDeviceInfo", "restoreMultiChannelInfo", "restoreSecureClasses", "restoreSupportedClasses", "restoreVersionInfo", "storeCommandClassInfo", "storeCommandClassInfos", "storeControlledClasses", "storeDataVersion", "storeGenericDeviceInfo", "storeSecureClasses", "storeSpecialCCInfos", "storeSupportedClasses", "writeObject"});
		// Same 7 names as InternalRandom in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.InternalRandom", 
				new String[]{"InternalRandom", "addSeedMaterial", "internalReseed", "main", "next", "nextBytes", "nextLong"});
		// Same 12 names as ZWaveDataFrame in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.ZWaveDataFrame", 
				new String[]{"ZWaveDataFrame", "addPayload", "createMessage", "getCtrlCommand", "getFrame", "getFrameBuffer", "getFrameType", "getPayload", "init", "isRequest", "parse", "toString"});
		// Same 7 names as DeviceResetLocallyInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.DeviceResetLocallyInfo", 
				new String[]{"DeviceResetLocallyInfo", "fillCache", "getCommandClass", "resetFailCounter", "restore", "store", "toString"});
		// Same 18 names, ending with the R2FListener pair.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ConfigurationInfo", 
				new String[]{"ConfigurationInfo", "fillCache", "getCommandClass", "getVar", "getVarByte", "getVarInt", "getVarShort", "getVars", "handleReport", "resetFailCounter", "resetToDefault", "restore", "setVar", "setVars", "store", "toString", "R2FListener::R2FListener", "R2FListener::responseToFollow"});
		// Same 5 names as the THERMOSTATFANSTATE command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATFANSTATE", 
				new String[]{"CommandExTHERMOSTATFANSTATE", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Same 9 names as DoorLockLoggingInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.DoorLockLoggingInfo", 
				new String[]{"DoorLockLoggingInfo", "fillCache", "getCommandClass", "getLoggingRecord", "getSupportedRecordsNumber", "resetFailCounter", "restore", "store", "toString"});
		// Same 4 names as the STATUS command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSTATUS", 
				new String[]{"CommandExSTATUS", "execute", "getCommandInfo", "getInstance"});
		// Same 5 names as the METER command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExMETER", 
				new String[]{"CommandExMETER", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Same 3 names as NotificationV3Info in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.NotificationV3Info", 
				new String[]{"NotificationV3Info", "getCommandClass", "getNotification"});
		// Same 8 names as MultiInstanceAssociationInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiInstanceAssociationInfo", 
				new String[]{"MultiInstanceAssociationInfo", "fillCache", "getCachedGroupings", "getCommandClass", "resetFailCounter", "restore", "store", "toString"});
		// Same 50 names, again with MAC at index 0 and SecurityInfo at index 1.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.SecurityInfo", 
				new String[]{"MAC", "SecurityInfo", "bytesToLong", "checkGenerateKeys", "decrypt", "encapsulate", "encapsulateAndSend", "encapsulateSendAndListen", "encrypt", "fillCache", "getCommandClass", "getCryptoPartAlignedTo16bytes", "getFullIV", "getInternalNonce", "getInternalNonceMessage", "getNonce", "getScheme", "getSecureInclusionLastCommand", "getSecureInclusionStatus", "getSupportedCommandClasses", "insertReceiverNonceID", "internalSend", "longToBytes", "removeInternalNonce", "reportNetworkKeyVerify", "reportNonce", "reportScheme", "reportSchemeSecure", "reportSupportedCommmandClasses", "resetFailCounter", "restore", "setNetworkKey", "setSchemeInherit", "store", "toString", "SecureRunnable::SecureRunnable", "SecureRunnable::run", "SecureRunnable::secureRun", "SupportedCCReport::SupportedCCReport", "SupportedCCReport::handleReport", "SupportedCCReport::responseToFollow", "Nonce::Nonce", "Nonce::equals", "Nonce::getOuterType", "Nonce::hashCode", "SequenceListener::SequenceListener", "SequenceListener::composeResponse", "SequenceListener::findMultiChannelOffset", "SequenceListener::getResponse", "SequenceListener::responseToFollow"});
		// Same 5 names as the POWERLEVEL command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExPOWERLEVEL", 
				new String[]{"CommandExPOWERLEVEL", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Same 4 names as the OFF command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExOFF", 
				new String[]{"CommandExOFF", "execute", "getCommandInfo", "getInstance"});
		// Same 6 names as ApplicationCommandHandler in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.ApplicationCommandHandler", 
				new String[]{"ApplicationCommandHandler", "allowInsecure", "getCommandClassId", "getVersion", "handleMessage", "updateConfig"});
		// Same 4 names as the ISFAILED command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExISFAILED", 
				new String[]{"CommandExISFAILED", "execute", "getCommandInfo", "getInstance"});
		// Same 13 names as SimpleAVControlInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.SimpleAVControlInfo", 
				new String[]{"SimpleAVControlInfo", "fillCache", "getCachedSupportedAVCommands", "getCommandClass", "getReportsNumber", "getSupportedAVCommands", "parseSupportedAVCommands", "removeZeroBytesInEnd", "resetFailCounter", "restore", "setCommands", "store", "toString"});
		// Same 5 names as the INDICATOR command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExINDICATOR", 
				new String[]{"CommandExINDICATOR", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Same 12 names as ThermostatSetPointInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatSetPointInfo", 
				new String[]{"ThermostatSetPointInfo", "fillCache", "getCachedSupportedTypes", "getCommandClass", "getSetPoint", "getSupportedTypes", "parseSupportedTypes", "resetFailCounter", "restore", "setSetPoint", "store", "toString"});
		// Same 4 names as the ALLOWREMOVENODE command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExALLOWREMOVENODE", 
				new String[]{"CommandExALLOWREMOVENODE", "execute", "getCommandInfo", "getInstance"});
		// Same 2 names as ZWaveCtrlPlusInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.ZWaveCtrlPlusInfo", 
				new String[]{"ZWaveCtrlPlusInfo", "toString"});
		// Same 13 names as FirmwareUpdateMetadataInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.FirmwareUpdateMetadataInfo", 
				new String[]{"FirmwareUpdateMetadataInfo", "fillCache", "getCachedFirmwareMD", "getCommandClass", "getFirmwareMD", "getFirmwareUpdateMDRequest", "getVersion", "reportFirmwareUpdateMD", "reportFirmwareUpdateMD_V2", "resetFailCounter", "restore", "store", "toString"});
		// Same 4 names as the CANCELREPLACENODE command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCANCELREPLACENODE", 
				new String[]{"CommandExCANCELREPLACENODE", "execute", "getCommandInfo", "getInstance"});
		// Same 18 names as MeterInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MeterInfo", 
				new String[]{"MeterInfo", "fillCache", "getCachedRateType", "getCachedScale", "getCachedSupportedMeterScales", "getCachedType", "getCachedVersion", "getCommandClass", "getSupportedMeterScales", "readBitSet", "reset", "resetFailCounter", "restore", "restoreV2", "status", "store", "toString", "writeBitSet"});
		// Same 5 names, including printSendUsage.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCRC16", 
				new String[]{"CommandExCRC16", "execute", "getCommandInfo", "getInstance", "printSendUsage"});
		// Same single class name as in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.serialapi.RemoveFailedNodeData", 
				new String[]{"RemoveFailedNodeData"});
		// Same 14 names as BarrierOperatorInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.BarrierOperatorInfo", 
				new String[]{"BarrierOperatorInfo", "fillCache", "getCachedSupportedSignalingSubsystemTypes", "getCommandClass", "getSignalingSubsystemState", "getState", "getSupportedSignalingSubsystemTypes", "parseSupportedTypes", "resetFailCounter", "restore", "setSignalingSubsystemState", "setState", "store", "toString"});
		// Same 40 names, ending with the DBManagerServiceListener:: pair.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.Activator", 
				new String[]{"Activator", "_checkProps", "_deleted", "_updated", "forceReinit", "forceStop", "forceStopAndRestart", "getBackupProviderServiceProps", "getControllerServiceProperties", "getDefaultConfig", "getPropertyAsBoolean", "getPropertyAsInt", "getPropertyAsString", "getTime", "isJavaSecurityAvailable", "registerService", "reinitController", "securityWrap", "start", "stop", "test", "ThreadPoolServiceListener::ThreadPoolServiceListener", "ThreadPoolServiceListener::serviceChanged", "ConfigProviderListener::ConfigProviderListener", "ConfigProviderListener::serviceChanged", "BuggyDeviceCommandsConfig::BuggyDeviceCommandsConfig", "BuggyDeviceCommandsConfig::updated", "EventManagerServiceListener::EventManagerServiceListener", "EventManagerServiceListener::serviceChanged", "ManagedServiceFactoryImpl::ManagedServiceFactoryImpl", "ManagedServiceFactoryImpl::deleted", "ManagedServiceFactoryImpl::enableUpdates", "ManagedServiceFactoryImpl::getName", "ManagedServiceFactoryImpl::stopAllUpdates", "ManagedServiceFactoryImpl::updated", "VersionsConfig::VersionsConfig", "VersionsConfig::updated", "ZWaveCtrlInfo::ZWaveCtrlInfo", "DBManagerServiceListener::DBManagerServiceListener", "DBManagerServiceListener::serviceChanged"});
		// Same 5 names, including printHelp.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExASSOCIATION", 
				new String[]{"CommandExASSOCIATION", "execute", "getCommandInfo", "getInstance", "printHelp"});
		// Same 10 names as ClockInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ClockInfo", 
				new String[]{"ClockInfo", "fillCache", "get", "getCommandClass", "resetFailCounter", "restore", "set", "store", "toString", "validateValues"});
		// Same MultiChannelInfo list, ending with EndPointFindReportEx::.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiChannelInfo", 
				new String[]{"MultiChannelInfo", "encapsulate", "encapsulateAndSend", "encapsulateAndSendV2", "encapsulateSendAndListen", "encapsulateSendAndListenV2", "fillCache", "findEndpoints", "getAllCachedClassInstances", "getCachedCapability", "getCachedClassEndpoints", "getCachedClassInstances", "getCachedEndpoints", "getCachedIdentical", "getCapability", "getClassInstances", "getClassInstancesV2", "getCommandClass", "getEncapCmdSourceInstance", "getEndpoints", "getSecureCapability", "getVersion", "handleReport", "isFillCacheExc", "resetFailCounter", "restore", "restoreVersion6", "restoreVersion7", "store", "toString", "DecapsulateR2FListener::DecapsulateR2FListener", "DecapsulateR2FListener::decapsulate", "DecapsulateR2FListener::responseToFollow", "R2FListener::R2FListener", "R2FListener::responseToFollow", "EndPointFindReportEx::EndPointFindReportEx"});
		// Same ZWaveDeviceConfiguratorImpl list as in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.ZWaveDeviceConfiguratorImpl", 
				new String[]{"ZWaveDeviceConfiguratorImpl", "_configureDevice", "_configureDeviceForPrimary", "_configureDeviceForSecondary", "_removeDeviceConfigurationState", "calcRetryAfterTimeStamp", "checkRetryAfterTimeStamp", "cleanUp", "configureCCAssociation", "configureCCConfiguration", "configureCCCustom", "configureCCWakeUp", "configureDevice", "doConfig", "getDeviceAssociationState", "getDeviceConfigurationState", "isManufacturerSpecificInfoAvailableOrNotSupported", "isThereCCDuplication", "readStoredNetworkDevicesConfigStates", "removeAllDeviceConfigurationStates", "removeDeviceConfigurationState", "resetAllDeviceConfigurationStates", "resetDeviceConfigurationState", "setAssociations", "setMCAssociations", "writeNetworkDevicesConfigStates"});
		// Same 5 names, including printHelp.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSECURITY", 
				new String[]{"CommandExSECURITY", "execute", "getCommandInfo", "getInstance", "printHelp"});
		// Same 19 names as ZWave301Serial in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.ZWave301Serial", 
				new String[]{"ZWave301Serial", "cancelCurrentWaitForResponse", "checkFrame", "close", "getExceptionMessage", "init", "receivedData", "recycleComPort", "sendDataAbort", "sendNAC", "sendSomeNAKs", "serialEvent", "waitForResponse", "wrapperdSerialEvent", "write", "writeWithResponse", "writeWithResponseAndACK", "writeWithResponseToFollow", "writeWithResponseToFollowAndACK"});
		// Same 4 names as the SENDNIF command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExSENDNIF", 
				new String[]{"CommandExSENDNIF", "execute", "getCommandInfo", "getInstance"});
		// Same 15 names as AlarmInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.AlarmInfo", 
				new String[]{"AlarmInfo", "fillCache", "getAlarmType", "getCachedSupportedAlarmTypes", "getCachedSupportedEvents", "getCommandClass", "getSupportedAlarmTypes", "getSupportedEvents", "readByteArray", "resetFailCounter", "restore", "setAlarmType", "store", "toString", "writeByteArray"});
		// Same 11 names as AssociationGroupInformation in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.AssociationGroupInformation", 
				new String[]{"AssociationGroupInformation", "addGroupInfo", "allowInsecure", "getCommandClassId", "getVersion", "handleInfoGet", "handleListGet", "handleMessage", "handleNameGet", "initAssociationField", "updateConfig"});
		// Same 11 names as MultilevelSwitchInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultilevelSwitchInfo", 
				new String[]{"MultilevelSwitchInfo", "fillCache", "getCommandClass", "off", "on", "resetFailCounter", "restore", "setLevel", "status", "store", "toString"});
		// Same 5 names as the THERMOSTATSETBACK command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATSETBACK", 
				new String[]{"CommandExTHERMOSTATSETBACK", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Same 12 names as UserCodeInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.UserCodeInfo", 
				new String[]{"UserCodeInfo", "doGetUserCodesNumber", "fillCache", "getCachedUserCodesNumber", "getCommandClass", "getUserCode", "getUserCodesNumber", "resetFailCounter", "restore", "setUserCode", "store", "toString"});
		// Same 11 names as the CONFIG command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCONFIG", 
				new String[]{"CommandExCONFIG", "execBulkGet", "execBulkReset", "execBulkSet", "execGet", "execReset", "execSet", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Same 11 names as ManufacturerSpecificInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ManufacturerSpecificInfo", 
				new String[]{"ManufacturerSpecificInfo", "fillCache", "getCachedDeviceSpecificInfo", "getCachedManufacturerSpecificInfo", "getCommandClass", "getDeviceSpecificInfo", "getManufacturerSpecificInfo", "resetFailCounter", "restore", "store", "toString"});
		// Same 20 names as ProtectionInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ProtectionInfo", 
				new String[]{"ProtectionInfo", "fillCache", "getCachedProtectionState", "getCachedSupportedProtection", "getCommandClass", "getExclusiveControl", "getState", "getSupportedProtection", "getTimeout", "readCCVersion1Data", "readCCVersion2Data", "resetFailCounter", "restore", "setExclusiveControl", "setState", "setTimeout", "store", "toString", "writeCCVersion1Data", "writeCCVersion2Data"});
		// Same 2 names as ZWaveCtrlAppStatusHandler in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.ZWaveCtrlAppStatusHandler", 
				new String[]{"ZWaveCtrlAppStatusHandler", "handleResponse"});
		// Same 14 names, including both Res2FollowListener and Res2FallowListener.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiChannelAssociationInfo", 
				new String[]{"MultiChannelAssociationInfo", "fillCache", "getCachedGroupings", "getCommandClass", "getMultiChannelAssociation", "removeAssociation", "resetFailCounter", "restore", "setAssociation", "store", "toString", "Res2FollowListener::Res2FollowListener", "Res2FallowListener::Res2FallowListener", "AssociationReportEx2::AssociationReportEx2"});
		// Same 10 names, ending with NotificationReportImpl::.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.CentralSceneInfo", 
				new String[]{"CentralSceneInfo", "fillCache", "getCachedSupportedScenes", "getCommandClass", "getSupportedScenes", "resetFailCounter", "restore", "store", "toString", "NotificationReportImpl::NotificationReportImpl"});
		// Same 9 names as ThermostatStateInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatStateInfo", 
				new String[]{"ThermostatStateInfo", "fillCache", "getCommandClass", "getState", "parseState", "resetFailCounter", "restore", "store", "toString"});
		// Same single class name as in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.ApplicationCommandHandlerResult", 
				new String[]{"ApplicationCommandHandlerResult"});
		// Same 2 names as InitData in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.serialapi.InitData", 
				new String[]{"InitData", "toString"});
		// Same 4 names as CapabilitiesCommandData in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.serialapi.CapabilitiesCommandData", 
				new String[]{"CapabilitiesCommandData", "cmdIdToString", "printFuctions", "toString"});
		// Same 4 names as the LQ command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExLQ", 
				new String[]{"CommandExLQ", "execute", "getCommandInfo", "getInstance"});
		// Same 4 names as the LS command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExLS", 
				new String[]{"CommandExLS", "execute", "getCommandInfo", "getInstance"});
		// Same 7 names as ZWaveBackupProvider in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.ZWaveBackupProvider", 
				new String[]{"ZWaveBackupProvider", "backup", "getDataVersion", "getDb", "performRestore", "restore", "setDb"});
		// Same 8 names as ZWaveCtrlAppNIF in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.ZWaveCtrlAppNIF", 
				new String[]{"ZWaveCtrlAppNIF", "addClasses", "addSecureClasses", "removeAllClasses", "removeAllSecureClasses", "removeClasses", "removeSecureClasses", "toString"});
		// Same 24 names, ending with the ClassVersionInfo:: group.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.VersionInfo", 
				new String[]{"VersionInfo", "areAllClassesVersionsAvailable", "assumeAllClassessAreVersion1", "doGetClassVersion", "doGetFirmwareVersions", "fillCache", "firmwareVersionsToString", "getCachedClassVersion", "getCachedFirmwareVersions", "getClassVersion", "getClasses", "getClassesLength", "getCommandClass", "getFirmwareVersions", "isFillCacheExc", "resetFailCounter", "restore", "restoreReport", "restoreVersionsArray", "store", "toString", "ClassVersionInfo::ClassVersionInfo", "ClassVersionInfo::compareTo", "ClassVersionInfo::equals"});
		// Same single class name as in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.serialapi.ZWaveVersionData", 
				new String[]{"ZWaveVersionData"});
		// Same 2 names as CCInfoProviderRegistry in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.CCInfoProviderRegistry", 
				new String[]{"CCInfoProviderRegistry", "createInstance"});
		// Same 18 names as MultilevelSensorInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultilevelSensorInfo", 
				new String[]{"MultilevelSensorInfo", "fillCache", "getCachedScale", "getCachedSupportedScales", "getCachedSupportedSensorTypes", "getCachedType", "getCachedVersion", "getCommandClass", "getSupportedScales", "getSupportedSensorTypes", "readByteArray", "resetFailCounter", "restore", "restoreV2", "status", "store", "toString", "writeByteArray"});
		// Same 6 names as the CC command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCC", 
				new String[]{"CommandExCC", "execute", "getCommandInfo", "getInstance", "printCIPs", "printUsage"});
		// Same 33 names, with the five nested CommandEx groups.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands", 
				new String[]{"ZWavePluggableCommands", "createAssociation", "dump", "executeCommand", "getCommandsInfo", "getGroupHelpMessage", "getGroupName", "getSecureCommandClassIfAvailable", "getZWaveCommandClass", "removeAssociation", "send", "setCtrls", "wrappedExecuteCommand", "CommandExINFO::CommandExINFO", "CommandExINFO::execute", "CommandExINFO::getCommandInfo", "CommandExINFO::getInstance", "CommandExRESET::CommandExRESET", "CommandExRESET::execute", "CommandExRESET::getCommandInfo", "CommandExRESET::getInstance", "CommandExENABLEUNSAFE::CommandExENABLEUNSAFE", "CommandExENABLEUNSAFE::execute", "CommandExENABLEUNSAFE::getCommandInfo", "CommandExENABLEUNSAFE::getInstance", "CommandExEXECUTELOWLEVEL::CommandExEXECUTELOWLEVEL", "CommandExEXECUTELOWLEVEL::execute", "CommandExEXECUTELOWLEVEL::getCommandInfo", "CommandExEXECUTELOWLEVEL::getInstance", "CommandExCONTROLLER::CommandExCONTROLLER", "CommandExCONTROLLER::execute", "CommandExCONTROLLER::getCommandInfo", "CommandExCONTROLLER::getInstance"});
		// Same 6 names as DevDataStoreV13 in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.DevDataStoreV13", 
				new String[]{"DevDataStoreV13", "readSpecialCCInfos", "restoreCommandClassInfos", "restoreMultiChannelInfo", "storeDataVersion", "storeSpecialCCInfos"});
		// Same 6 names as the PROTECTION command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExPROTECTION", 
				new String[]{"CommandExPROTECTION", "execSet", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Same 10 names as the BARRIEROPERATOR command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExBARRIEROPERATOR", 
				new String[]{"CommandExBARRIEROPERATOR", "execGetSignalingSubsystemState", "execGetSupportedSignalingSubsystemTypes", "execSet", "execSetSignalingSubsystemState", "execute", "getCommandInfo", "getInstance", "printBits", "printUsage"});
		// Same 6 names as the DOORLOCK command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExDOORLOCK", 
				new String[]{"CommandExDOORLOCK", "execSetc", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Same 4 names as DevDataStoreV11 in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.DevDataStoreV11", 
				new String[]{"DevDataStoreV11", "restoreGenericDeviceInfo", "storeDataVersion", "storeGenericDeviceInfo"});
		// Same 12 names as DoorLockInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.DoorLockInfo", 
				new String[]{"DoorLockInfo", "fillCache", "getCachedConfiguration", "getCommandClass", "getConfiguration", "getState", "resetFailCounter", "restore", "setConfiguration", "setState", "store", "toString"});
		// Same 5 names as DevDataStoreV12 in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.DevDataStoreV12", 
				new String[]{"DevDataStoreV12", "readObject", "restoreCommandClassInfos", "storeDataVersion", "writeObject"});
		// Same 6 names as the CLOCK command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExCLOCK", 
				new String[]{"CommandExCLOCK", "execSet", "execute", "getCommandInfo", "getInstance", "printUsage"});
		// Same 7 names as the THERMOSTATMODE command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATMODE", 
				new String[]{"CommandExTHERMOSTATMODE", "execSet", "execute", "getCommandInfo", "getInstance", "printBits", "printUsage"});
		// Same EventSenderImpl list, ending with EventData::.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.EventSenderImpl", 
				new String[]{"EventSenderImpl", "addFilter", "delay", "dispose", "doFireEvent", "fireEvent", "getDefaultProperties", "getProcessingInit", "go", "handleAddTracking", "handleControllerInfoChanged", "handleControllerInitEnd", "handleControllerInitError", "handleDeviceAdded", "handleDeviceCommandClassInfo", "handleDeviceConfigurationFail", "handleDeviceConfigurationNone", "handleDeviceConfigurationReset", "handleDeviceConfigurationSuccess", "handleDeviceConfiguring", "handleDeviceRemoved", "handleDeviceReplaced", "handleDeviceUp", "handleDriverConnected", "handleDriverConnecting", "handleDriverDisconnected", "handleNIFReceived", "handleNetworkMaintainenceStage", "handleNetworkMaintainenceStageDevice", "handleNetworkMessage", "handleRFDI", "handleReplaceTracking", "handleWakeupDevicePassed", "removeFilter", "setProcessingInit", "EventData::EventData"});
		// Same 9 names as ThermostatFanStateInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatFanStateInfo", 
				new String[]{"ThermostatFanStateInfo", "fillCache", "getCommandClass", "getState", "parseState", "resetFailCounter", "restore", "store", "toString"});
		// Same 6 names as ManufacturerSpecific in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.supportedclasses.ManufacturerSpecific", 
				new String[]{"ManufacturerSpecific", "allowInsecure", "getCommandClassId", "getInstance", "handleMessage", "updateConfig"});
		// Same ZWaveSerialAPI list as in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.ZWaveSerialAPI", 
				new String[]{"ZWaveSerialAPI", "assignDeleteReturnRoute", "assignReturnRoute", "capabilitiesCommand", "checkExpectedCommandId", "checkSupported", "deleteReturnRoute", "getControllerCapabilities", "getInitData", "getRadioFrequency", "getRadioFrequencyBandwidth", "getZWaveVersion", "isSupported", "memoryGetId", "postApiCall", "postApiCallWithSupportedCheck", "requestNodeInfo", "sendApiCall", "sendApiCallIgnorePartialResponseError", "sendCmdNVRGetValue", "softReset", "zwPlusCCMustBeFirstInTheList", "zwaveAddNodeToNetwork", "zwaveApplicationNodeInformation", "zwaveControllerChange", "zwaveEnableSUCNode", "zwaveExploreRequestInclusion", "zwaveGetNodeProtocolInfo", "zwaveGetRoutingInfo", "zwaveGetSucNodeId", "zwaveIsFailedNode", "zwaveRemoveFailedNode", "zwaveRemoveNodeFromNetwork", "zwaveReplaceFailedNode", "zwaveReplicationReceiveComplete", "zwaveRequestNetworkUpdate", "zwaveRequestNodeNeighborUpdate", "zwaveRfPowerLevelGet", "zwaveRfPowerLevelSet", "zwaveSendNodeInformation", "zwaveSendTestFrame", "zwaveSetDefault", "zwaveSetLearnMode", "zwaveSetSucNodeId"});
		// Same 4 names as the REMOVEFAILEDNODE command in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExREMOVEFAILEDNODE", 
				new String[]{"CommandExREMOVEFAILEDNODE", "execute", "getCommandInfo", "getInstance"});
		// Same 13 names as MultiInstanceInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiInstanceInfo", 
				new String[]{"MultiInstanceInfo", "encapsulateAndSend", "encapsulateSendAndListen", "fillCache", "getAllCachedClassInstances", "getCachedClassInstances", "getClassInstances", "getCommandClass", "isFillCacheExc", "resetFailCounter", "restore", "store", "toString"});
		// Same 16 names as ThermostatModeInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatModeInfo", 
				new String[]{"ThermostatModeInfo", "fillCache", "getCachedSupportedModes", "getCommandClass", "getMode", "getSupportedModes", "isInteroperable", "isModeSupported", "isSupportedValue", "parseMode", "parseSupportedModes", "resetFailCounter", "restore", "setMode", "store", "toString"});
		// Same 6 names, ending with the RunnableReplaceFailedNode:: pair.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExREPLACEFAILEDNODE", 
				new String[]{"CommandExREPLACEFAILEDNODE", "execute", "getCommandInfo", "getInstance", "RunnableReplaceFailedNode::RunnableReplaceFailedNode", "RunnableReplaceFailedNode::run"});
		// Same single class name as in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.serialapi.NodeProtocolInfoData", 
				new String[]{"NodeProtocolInfoData"});
		// Same 2 names as AssociationTask in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.AssociationTask", 
				new String[]{"AssociationTask", "toString"});
		// Same 16 names as AssociationGroupInfo in class2names.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commandclasses.AssociationGroupInfo", 
				new String[]{"AssociationGroupInfo", "doGetAssociationGroupInfo", "fillAGICache", "fillCache", "fillMissingAGICache", "getAGIForId", "getAssociationGroupInfo", "getAssociationGroupName", "getCommandClass", "getCommandListInfo", "initGroupsCount", "mergeReports", "resetFailCounter", "restore", "store", "toString"});
		// Same 7 names as the FWUPDATE command in class2names, and the last put. When it returns,
		// both maps hold the same key set.
		class2tags.put("com.zalnoren.mbs.impl.services.zwave.commands.CommandExFWUPDATE", 
				new String[]{"CommandExFWUPDATE", "execute", "getCommandInfo", "getInstance", "unreg", "MyHandler::MyHandler", "MyHandler::handleEvent"});
	}
}
