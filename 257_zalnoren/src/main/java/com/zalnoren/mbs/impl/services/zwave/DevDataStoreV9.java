/*
 * Saves a Z-Wave device's cached description to a stream of ints and booleans through PDataStream,
 * and reads it back into the ZWaveDev it was built with. writeObject sets the record order: data
 * version, generic device info, the supported, controlled and secure class lists, the special
 * version and multi channel infos, then each per-class info. It ends with the secure infos after a
 * separator and a final -1. readObject follows the same order but begins at the generic info, so
 * the version int must already have been read from the stream. When the stored generic info no
 * longer matches the device, the rest is not read and an IOException is thrown.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.impl.services.zwave.commandclasses.ClassInfoProvider;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiChannelInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.VersionInfo;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Holds no device state of its own apart from the generic fields read back from the stream. Every
 * restore method writes straight into the ZWaveDev fields and maps.
 */
@LogSource
class  DevDataStoreV9 {
	
	private final static ManagedLoggerV2 logger = new ManagedLoggerV2(DevDataStoreV9.class);	
	
	/**
	 * Device whose fields are written out and filled in again. It is shared by every store and
	 * restore method.
	 */
	final protected ZWaveDev zWaveDev;
	/**
	 * Written by storeDataVersion as the first int of each record; readObject does not check it.
	 */
	final private static int DATA_VERSION = 9;
	/**
	 * Negative marker ints that sit in the slot that otherwise holds a command class id. The loops
	 * tell a marker from a class id by comparing this value, and a literal -1 ends the record.
	 */
	final protected static int SECURE_CC_SEPARATOR = -2;
	final protected static int NEXT_INFO_IS_VERSIONS = -3;
	final protected static int NEXT_INFO_IS_SECURE_VERSIONS = -4;
	final protected static int NEXT_INFO_IS_MULTICHANNEL = -5;
	final protected static int END_OF_SPECIAL_INFOS = -255;
	
	//generic device info
	protected int capability;
	/**
	 * These hold the values read from the stream so readObject can compare them with the live
	 * device before anything else is restored.
	 */
	protected int genericClass;
	protected int basicType;
	protected int specificClass;	
	protected boolean isSleepingDevice;
	/**
	 * The flag as read from the stream. restoreGenericDeviceInfo copies it to the device only when
	 * the device's own flag is false.
	 */
	protected boolean hasAlreadyBeenIncludedInTheSecureNetwork;

	
	
	/**
	 * Only keeps the device reference; nothing is read or written until readObject or writeObject
	 * is called.
	 */
	DevDataStoreV9(ZWaveDev zWaveDev) {
		if(logger.enabled) logger.trace_debug_new(
				"Creating DevDataStoreV9.");
				
		this.zWaveDev = zWaveDev;
	}
	
	/**
	 * reads stored data for the current device
	 * @param is stream containing the stored data
	 * @throws Exception
	 */
	public void readObject(InputStream is) throws Exception{
		
		// Set only when the generic info differs and the device is not the controller's own node.
		// For the controller itself a mismatch is ignored and its cached classes are still read.
		boolean needs_discovery = false;
		restoreGenericDeviceInfo(is);
		// compare the stored generic info with the current device
		if (capability == zWaveDev.capability &&
				genericClass == zWaveDev.genericClass &&
				specificClass == zWaveDev.specificClass &&
				basicType == zWaveDev.basicType &&
				isSleepingDevice == zWaveDev.isSleepingDevice) {
			if(logger.enabled) logger.trace_debug_new(
					"The device seems not to be changed. Reading command class info");
		} else {
			if (zWaveDev.controller.myNodeId  != zWaveDev.nodeId){
				//if the basic properties do not match discard the data, unless the device is
				//the controller itself
				needs_discovery = true;
			}
		}
			
		// The class lists must be read in the same order that writeObject wrote them: supported,
		// controlled, secure.
		if(!needs_discovery){
			restoreSupportedClasses(is);
			restoreControlledClasses(is);
			restoreSecureClasses(is);
			// -1 here means no infos follow the class lists. Otherwise the value is the first
			// special marker, or END_OF_SPECIAL_INFOS when no special infos were written.
			int clid = PDataStream.readInt(is);						
			if (clid != -1) {
				clid = readSpecialCCInfos(is, clid);
				// Called after readSpecialCCInfos has put versions and channelsInfo into endpoint
				// map 0. The providers must exist before restoreCommandClassInfos looks them up by
				// class id.
				zWaveDev.createClassInfoProviders();
				// restore command class info
				try{
					restoreCommandClassInfos(clid, is);			
					logger.trace_info_new("Restored Device Info for:\r\n %s", this.zWaveDev);
				}catch(IOException ioe){
					//keep only the restored Version and Multi channel info
					logger.trace_warning_new(ioe, "Error while reading command infos");
					// Only the non-secure endpoint maps are cleared here. The two special infos
					// are put back into endpoint 0 afterwards, so they survive a failure later in
					// the stream.
					for(int i = 0; i < zWaveDev.zwCCs.length; i++){
						zWaveDev.zwCCs[i].clear();
					}
					if(zWaveDev.versions != null){
						zWaveDev.zwCCs[0].put(Util.intValueOf(ZWaveDef.COMMAND_CLASS_VERSION), zWaveDev.versions);
					}
					if(zWaveDev.channelsInfo != null){
						zWaveDev.zwCCs[0].put(Util.intValueOf(ZWaveDef.COMMAND_CLASS_MULTI_CHANNEL), zWaveDev.channelsInfo);
					}
					
				}
			} else {
				logger.trace_info_new( "no class infos were stored");
			}
		}else{
			logger.trace_warning_new(
					"device with ID %d has been changed while the driver was offline. Stored info has been discarded", zWaveDev.nodeId );
			//reset the restored security state
			zWaveDev.security = 0;
			hasAlreadyBeenIncludedInTheSecureNetwork = false;
			throw new IOException("Device have changed since last successfull start");
		}
	}

	/**
	 * read the basic info about the device
	 * @param is
	 * @throws IOException
	 */
	protected void restoreGenericDeviceInfo(InputStream is) throws IOException {
		// Field order must match storeGenericDeviceInfo exactly: four ints, sleeping flag,
		// security, then one boolean.
		capability = PDataStream.readInt(is);
		genericClass = PDataStream.readInt(is);
		basicType = PDataStream.readInt(is);
		specificClass = PDataStream.readInt(is);
		
		// The sleeping flag is stored as 1 or 0. Any positive value reads as true.
		isSleepingDevice = PDataStream.readInt(is) > 0;
		zWaveDev.security = PDataStream.readInt(is);
		hasAlreadyBeenIncludedInTheSecureNetwork = PDataStream.readBoolean(is);
		//an already set flag on the device is kept
		if(!zWaveDev.hasAlreadyBeenIncludedInTheSecureNetwork){
			zWaveDev.hasAlreadyBeenIncludedInTheSecureNetwork = hasAlreadyBeenIncludedInTheSecureNetwork;
		}
	}

	/**
	 * write non secure command classes into a stream
	 * @param os
	 * @throws IOException
	 */
	protected void storeSupportedClasses(OutputStream os) throws IOException {
		// A null array is written as length 0, so it reads back as an empty list.
		int hasLen = zWaveDev.classes != null ? zWaveDev.classes.length : 0;
		PDataStream.writeInt(hasLen, os);
		if(logger.enabled) logger.trace_debug_new( "Writing len %d", hasLen);
		if (hasLen > 0) {
			for (int i = 0; i < hasLen; i++) {
				PDataStream.writeInt(zWaveDev.classes[i], os);
			}
		}
	}
	
	/**
	 * read non secure command classes from stream
	 * @param is
	 * @throws IOException
	 */
	protected void restoreSupportedClasses(InputStream is)
			throws IOException {
		if(logger.enabled) logger.trace_debug_new( "Restore supported classes");
		int hasLen = PDataStream.readInt(is);
		if(logger.enabled) logger.trace_debug_new( "len is %d", hasLen);
		// With a stored length of 0 the existing classes array on the device is left as it is, not
		// set to null.
		if (hasLen > 0) {
			zWaveDev.classes = new int[hasLen];
			for (int i = 0; i < hasLen; i++) {
				zWaveDev.classes[i] = PDataStream.readInt(is);
				if(logger.enabled) logger.trace_debug_new( "classes[%d] = %d", i, zWaveDev.classes[i]);
			}
		}
	}

	/**
	 * Each step writes a section that the matching restore method reads in the same position.
	 * Reordering them here means readObject misreads every later int.
	 */
	public void writeObject(OutputStream os) throws Exception {
		storeDataVersion(os);
		if(logger.enabled) logger.trace_debug_new(
				"storing info for node %d", zWaveDev.nodeId);
	
		storeGenericDeviceInfo(os);
		//the order of the storage is important
		storeSupportedClasses(os);
		storeControlledClasses(os);
		storeSecureClasses(os);
		//special command classes like version and multi channel are stored first
		storeSpecialCCInfos(os);
		// Always written, even when no special info was stored. readSpecialCCInfos stops at it and
		// then reads the first ordinary class id.
		PDataStream.writeInt(END_OF_SPECIAL_INFOS, os);
		storeCommandClassInfos(os);
		// termination
		PDataStream.writeInt(-1, os);
	}
	
	/**
	 * store the version, secure version and multi channel infos
	 * @param os
	 * @throws IOException
	 */
	protected void storeSpecialCCInfos(OutputStream os) throws IOException {
		// Each present special info is written as marker, command class id, then the provider's
		// own data. Absent ones write nothing.
		if (zWaveDev.versions != null) {
			if(logger.enabled) logger.trace_debug_new(
					"Writing version info");
			PDataStream.writeInt(NEXT_INFO_IS_VERSIONS, os);
			PDataStream.writeInt(((ClassInfoProvider)zWaveDev.versions).getCommandClass(), os);
			storeCommandClassInfo(zWaveDev.versions, os);
		}
		if (zWaveDev.secureVersions != null) {
			if(logger.enabled) logger.trace_debug_new(
					"Writing secure version info");
			PDataStream.writeInt(NEXT_INFO_IS_SECURE_VERSIONS, os);
			PDataStream.writeInt(((ClassInfoProvider)zWaveDev.secureVersions).getCommandClass(), os);
			storeCommandClassInfo(zWaveDev.secureVersions, os);
		}
		if (zWaveDev.channelsInfo != null) {
			if(logger.enabled) logger.trace_debug_new(
					"Writing version info");
			PDataStream.writeInt(NEXT_INFO_IS_MULTICHANNEL, os);
			PDataStream.writeInt(((ClassInfoProvider)zWaveDev.channelsInfo).getCommandClass(), os);
			storeCommandClassInfo(zWaveDev.channelsInfo, os);
		}
	}
	
	/**
	 * Both helpers hand the stream to the provider, which decides how many bytes its info takes. A
	 * reader that gets out of step with it misreads everything after.
	 */
	protected void storeCommandClassInfo(ClassInfoProvider ci, OutputStream os)
			throws IOException {
		ci.store( os );
	}
	
	protected void restoreCommandClassInfo(ClassInfoProvider ci, InputStream is)
	throws IOException {
		ci.restore( is );
	}		

	/**
	 * store the version of this dataStore
	 * @param os
	 * @throws IOException
	 */
	protected void storeDataVersion(OutputStream os) throws IOException {
		// DATA_VERSION goes in first so the reader can check the format before calling readObject.
		PDataStream.writeInt(DATA_VERSION, os);
	}

	/**
	 * store each non secure and then each secure command class info
	 * @param os
	 * @throws IOException
	 */
	protected void storeCommandClassInfos(OutputStream os)
	throws IOException {
		if(logger.enabled) logger.trace_debug_new(
				"Storing the class infos");
		// VERSION and MULTI_CHANNEL are skipped because storeSpecialCCInfos already wrote them.
		if (zWaveDev.classes != null) {
			if(logger.enabled) logger.trace_debug_new(
					"classes is not null.");
			//version and multi channel infos are stored separately
			for (int i = 0; i < zWaveDev.classes.length; i++) {
				if (zWaveDev.classes[i] != ZWaveDef.COMMAND_CLASS_VERSION
						&& zWaveDev.classes[i] != ZWaveDef.COMMAND_CLASS_MULTI_CHANNEL) {
					// A class is written once for each endpoint map that holds a provider for it,
					// each time with its class id before its data. For a class id such as 37 found
					// in endpoint maps 1 and 2, the stream gets 37, data, 37, data.
					for (int j = 0; j < zWaveDev.zwCCs.length; j++) {
						ClassInfoProvider cip = (ClassInfoProvider) zWaveDev.zwCCs[j]
								.get(Util.intValueOf(zWaveDev.classes[i]));
						if (cip == null) {
							continue;
						}
						if(logger.enabled) logger.trace_debug_new(
								"store %s", cip);
						PDataStream.writeInt(cip.getCommandClass(), os);
						storeCommandClassInfo(cip, os);
					}
				}
			}
		}
		// Written even when there are no secure classes. restoreCommandClassInfos switches to the
		// secure endpoint maps when it reads this value.
		PDataStream.writeInt(SECURE_CC_SEPARATOR, os);
		if(logger.enabled) logger.trace_debug_new(
				"Storing the secure class infos");
		if (zWaveDev.secureClasses != null) {
			if(logger.enabled) logger.trace_debug_new(
					"classes is not null.");
			for (int i = 0; i < zWaveDev.secureClasses.length; i++) {
				if (zWaveDev.secureClasses[i] != ZWaveDef.COMMAND_CLASS_VERSION
						&& zWaveDev.secureClasses[i] != ZWaveDef.COMMAND_CLASS_MULTI_CHANNEL) {
					// Same per-endpoint layout as the non-secure loop, but providers come from
					// zwSecureCCs.
					for (int j = 0; j < zWaveDev.zwSecureCCs.length; j++) {
						ClassInfoProvider cip = (ClassInfoProvider) zWaveDev.zwSecureCCs[j]
								.get(Util.intValueOf(zWaveDev.secureClasses[i]));
						if (cip == null) {
							continue;
						}
						if(logger.enabled) logger.trace_debug_new(
								"store %s", cip);
						PDataStream.writeInt(cip.getCommandClass(), os);
						storeCommandClassInfo(cip, os);
					}
				}
			}		
		}	
	}

	/**
	 * restore each command class info; infos after the secure separator go to the secure structure
	 * @param current
	 * @param is
	 * @throws IOException
	 */
	protected void restoreCommandClassInfos(int current, InputStream is)
			throws IOException {
		if(logger.enabled) logger.trace_debug_new(
				"Restore command class infos current class: %d", (Object)current);
		//by default the infos go to the non secure structure
		HashMap[] ccStruct = zWaveDev.zwCCs;
		if(current == SECURE_CC_SEPARATOR){
			ccStruct = zWaveDev.zwSecureCCs;
			current = PDataStream.readInt(is);
		}
		
		while (current != -1) {
			// Without multi channel info every class is treated as a single instance on endpoint
			// 0.
			int[] inst = {0};
				if ( zWaveDev.channelsInfo != null ) {
					inst = zWaveDev.channelsInfo.getCachedClassEndpoints(current);
				}
				// {0} means only the root endpoint. An empty array means no endpoint list is known
				// for this class, and the record cannot be placed.
				if ( inst.length == 1 && inst[0] == 0) {
					restoreCommandClassInfoForSingleInstance(current, ccStruct, is);
					
				} else if (inst.length < 1){
					throw new IOException("The stream contains info for class id " + current + " but no information about the instance count is available");
				} else {
					restoreCommandClassInfoForMultipleInstances(current, ccStruct, is, inst);
				}
			// After each class's data comes the next class id, the separator, or -1. A separator
			// switches the target maps and reads the id that follows it.
			current = PDataStream.readInt(is);
			if(current == SECURE_CC_SEPARATOR){
				ccStruct = zWaveDev.zwSecureCCs;
				current = PDataStream.readInt(is);
			}
		}
	}
	
	/**
	 * store the list of controlled command classes. i.e. command classes that can
	 * be controlled by the device
	 * @param os
	 * @throws IOException
	 */
	protected void storeControlledClasses(OutputStream os) throws IOException {
		// Same length-prefixed layout as the supported classes, with null written as 0.
		int hasLen = zWaveDev.controlled != null ? zWaveDev.controlled.length : 0;
		PDataStream.writeInt(hasLen, os);
		if (hasLen > 0) {
			for (int i = 0; i < hasLen; i++) {
				PDataStream.writeInt(zWaveDev.controlled[i], os);
			}
		}
	}

	/**
	 * read the list of controlled command classes. i.e. command classes that can
	 * be controlled by the device
	 * @param is
	 * @throws IOException
	 */
	protected void restoreControlledClasses(InputStream is)
			throws IOException {
		if(logger.enabled) logger.trace_debug_new(
				"Read controlled classes");
		int hasLen = PDataStream.readInt(is);
		if(logger.enabled) logger.trace_debug_new(
				"len is %d", hasLen);
		// As with the supported classes, a stored length of 0 keeps the existing controlled array.
		if (hasLen > 0) {
			zWaveDev.controlled = new int[hasLen];
			for (int i = 0; i < hasLen; i++) {
				zWaveDev.controlled[i] = PDataStream.readInt(is);
				if(logger.enabled) logger.trace_debug_new(
						"controlled %d = %d", i, zWaveDev.controlled[i]);
			}
		}
	}
	
	/**
	 * Single instance infos always go to endpoint map 0 of the given structure. A class id with no
	 * provider there stops the restore, because the provider's data length is unknown and cannot
	 * be skipped.
	 */
	protected void restoreCommandClassInfoForSingleInstance(int current, HashMap[] ccStruct, InputStream is) throws IOException {
		if(logger.enabled) logger.trace_debug_new(
				"Restore single instance class info for dev: %d, class: %d", zWaveDev.nodeId, current);
		ClassInfoProvider cip = (ClassInfoProvider) ccStruct[0]
		            					.get(Util.intValueOf(current));
		if (cip != null) {
			if(logger.enabled) logger.trace_debug_new(
					"restore info for %s", cip);
			restoreCommandClassInfo(cip, is);				
		} else {
			throw new IOException("The stream contains info for class id " + current + " that is not available on the device");
		}		
	}
	
	/**
	 * Reads one info per endpoint in inst order, looking each up in ccStruct[inst[i]]. Between two
	 * infos the stream must repeat the class id. For inst {1, 2} and class 37 it expects data, 37,
	 * data.
	 */
	protected void restoreCommandClassInfoForMultipleInstances(int current,
			HashMap[] ccStruct, InputStream is, int[] inst) throws IOException {
				for (int i = 0; i < inst.length; i++) {
			ClassInfoProvider cip = (ClassInfoProvider) ccStruct[inst[i]]
					.get(Util.intValueOf(current));
			if (cip != null) {
				if(logger.enabled) logger.trace_debug_new(
						"restore info for %s", cip);
				restoreCommandClassInfo(cip, is);

				// No id is read after the last instance. The loop in restoreCommandClassInfos
				// reads the next id itself.
				if (i != inst.length - 1) {
					// test if we have the rest of the instances in the stream
					int next = PDataStream.readInt(is);
					if (next != current) {
						throw new IOException(
								"The stream does not contain all instances of class id " + current);
					}
				}
			} else {
				throw new IOException("The stream contains info for class id "
						+ current + "instance " + i
						+ "  that is not available on the device");
			}
		}
	}
	
	protected void restoreSecureClasses(InputStream is) throws IOException {
		if(logger.enabled) logger.trace_debug_new( "Reading secure classes");
		int hasLen = PDataStream.readInt(is);
		if(logger.enabled) logger.trace_debug_new( "len is %d", hasLen);
		// A stored length of 0 keeps any existing secureClasses array.
		if (hasLen > 0) {
			zWaveDev.secureClasses = new int[hasLen];
			for (int i = 0; i < hasLen; i++) {
				zWaveDev.secureClasses[i] = PDataStream.readInt(is);
				if(logger.enabled) logger.trace_debug_new(
						"secureClasses %d = %d", i, zWaveDev.secureClasses[i]);
			}
		}
	}
	
	protected void storeSecureClasses(OutputStream os) throws IOException {
		// Same length-prefixed layout, with null written as 0.
		int hasLen = zWaveDev.secureClasses != null ? zWaveDev.secureClasses.length: 0;
		PDataStream.writeInt(hasLen, os);
		if(logger.enabled) logger.trace_debug_new( "len is %d", hasLen);
		if (hasLen > 0) {
			for (int i = 0; i < hasLen; i++) {
				PDataStream.writeInt(zWaveDev.secureClasses[i], os);
			}
		}		
	}
	
	protected void restoreVersionInfo(InputStream is, boolean isSecure) throws IOException{
		if(logger.enabled) logger.trace_debug_new( 
				"restore VersionsInfo");		
		// Covers a device that lists VERSION only among its secure classes. Non-secure version
		// info read for it is still accepted and stored as the non-secure versions entry.
		boolean special = false;
		//non secure info is accepted when the device supports the class only securely
		if(!isSecure && !zWaveDev.hasClass(ZWaveDef.COMMAND_CLASS_VERSION) && zWaveDev.hasSecureClass(ZWaveDef.COMMAND_CLASS_VERSION)){
			special = true;
		}
		// Secure info needs VERSION as a secure class. Non-secure info needs it as a plain class
		// or the special case above.
		if(!(isSecure ? zWaveDev.hasSecureClass(ZWaveDef.COMMAND_CLASS_VERSION): (zWaveDev.hasClass(ZWaveDef.COMMAND_CLASS_VERSION) || special))){
			throw new IOException("This device does not support the Version command class but there was cached info about it!");
		}				
		if(logger.enabled) logger.trace_debug_new( "device has VersionsInfo");
			
		if(!isSecure){
			// A new VersionInfo for endpoint 0 is registered in the map before its data is read.
			// It is found there later by the same lookup the other restore methods use.
			zWaveDev.versions = new VersionInfo(zWaveDev.controller, zWaveDev, 0, isSecure);
			zWaveDev.zwCCs[0].put(Util.intValueOf(ZWaveDef.COMMAND_CLASS_VERSION), zWaveDev.versions);
			restoreCommandClassInfo(zWaveDev.versions, is);
		}else{
			zWaveDev.secureVersions = new VersionInfo(zWaveDev.controller, zWaveDev, 0, isSecure);
			zWaveDev.zwSecureCCs[0].put(Util.intValueOf(ZWaveDef.COMMAND_CLASS_VERSION), zWaveDev.secureVersions);
			restoreCommandClassInfo(zWaveDev.secureVersions, is);				
		}
		if(logger.enabled) logger.trace_debug_new( 
				"restored %s", zWaveDev.versions);			
	}
	
	protected void restoreMultiChannelInfo(InputStream is, boolean isSecure) throws IOException{
		// Only the non-secure class list is checked, and readSpecialCCInfos always passes false.
		// The provider is always placed in the non-secure endpoint 0 map.
		if(zWaveDev.hasClass(ZWaveDef.COMMAND_CLASS_MULTI_CHANNEL)){
			zWaveDev.channelsInfo = new MultiChannelInfo(zWaveDev.controller, zWaveDev, 0, isSecure);
			zWaveDev.zwCCs[0].put(Util.intValueOf(ZWaveDef.COMMAND_CLASS_MULTI_CHANNEL), zWaveDev.channelsInfo);
			restoreCommandClassInfo(zWaveDev.channelsInfo, is);
		}else{
			throw new IOException("This device does not support the Multi Instance command class but there was cached info about it!");
		}
	}
	//reads the version, secure version and multi channel infos up to END_OF_SPECIAL_INFOS
	//and returns the class id that follows them
	protected int readSpecialCCInfos(InputStream is, int clid) throws IOException{
		if(logger.enabled) logger.trace_debug_new("readSpecialCCInfos clid = %d", clid);
		// Each pass reads a marker, then the class id, which must match the marker's class, then
		// the provider data, then the next marker. Any other marker value throws.
		while (clid != END_OF_SPECIAL_INFOS){
			switch(clid){
				case(NEXT_INFO_IS_VERSIONS):
					if(logger.enabled) logger.trace_debug_new(
							"Will restore VersionsInfo");
					clid = PDataStream.readInt(is);
					if(clid == ZWaveDef.COMMAND_CLASS_VERSION){
						restoreVersionInfo(is, false);
					}else{
						throw new IOException("The streame contained class id " + clid + " but " + ZWaveDef.COMMAND_CLASS_VERSION + " was expected!");
					}
					break;
				case(NEXT_INFO_IS_SECURE_VERSIONS):
					if(logger.enabled) logger.trace_debug_new(
							"will restore VersionsInfo");
					clid = PDataStream.readInt(is);
					if(clid == ZWaveDef.COMMAND_CLASS_VERSION){
						restoreVersionInfo(is, true);
					}else{
						throw new IOException("The streame contained class id " + clid + " but " + ZWaveDef.COMMAND_CLASS_VERSION + " was expected!");
					}
					break;
				case(NEXT_INFO_IS_MULTICHANNEL):
					clid = PDataStream.readInt(is);
					if(clid == ZWaveDef.COMMAND_CLASS_MULTI_CHANNEL){
						if(logger.enabled) logger.trace_debug_new(
								"will restore MultiInstanceIofo");
						restoreMultiChannelInfo(is, false);
					}else{
						throw new IOException("The streame contained class id " + clid + " but " + ZWaveDef.COMMAND_CLASS_MULTI_CHANNEL + " was expected!");
					}
					break;
				default:
					throw new IOException("Unsupported special command class " + clid);
			}
			clid = PDataStream.readInt(is);
		}
		// Reads past END_OF_SPECIAL_INFOS to the first ordinary class id, separator or -1. That
		// value is handed to restoreCommandClassInfos.
		clid = PDataStream.readInt(is);
		return clid;
	}
	
	/**
	 * Mirror of restoreGenericDeviceInfo. The sleeping flag goes out as an int, not a boolean,
	 * because the reader decodes it with readInt.
	 */
	protected void storeGenericDeviceInfo(OutputStream os) throws IOException {
		PDataStream.writeInt(zWaveDev.capability, os);
		PDataStream.writeInt(zWaveDev.genericClass, os);
		PDataStream.writeInt(zWaveDev.basicType, os);
		PDataStream.writeInt(zWaveDev.specificClass, os);
		
		PDataStream.writeInt(zWaveDev.isSleepingDevice ? 1 : 0, os);
		PDataStream.writeInt(zWaveDev.security, os);
		PDataStream.writeBoolean(zWaveDev.hasAlreadyBeenIncludedInTheSecureNetwork, os);
	}
}
