/*
 * Holds a simple descriptor, built either from the caller's values or decoded from a
 * Simple_Desc_rsp's descriptor bytes. The byte constructor walks the data with a running offset,
 * so where each field lies depends on the counts it has already read. The full length is 8 bytes
 * plus 2 per cluster. The counts and lists are stored separately, and the value constructor does
 * not check that they agree.
 */
package com.zalnoren.mbs.services.zigbee.zdo.obj;

import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptor;

/**
 * A simple descriptor, given by its fields or parsed from its over-the-air form: endpoint, profile id
 * (2 bytes, little endian), device id (2), device version (low 4 bits of 1 byte), input cluster count
 * and list (2 bytes each), output cluster count and list.
 */
public class SimpleDescriptorImpl implements SimpleDescriptor {

	private int applicationDeviceId;
	private int applicationDeviceVersion;
	private int applicationProfileId;
	private int endpoint;
	private int applicationInputClusterCount;
	private int applicationOutputClusterCount;
	private int[] inputClusterList;
	private int[] outputClusterList;

	public SimpleDescriptorImpl(int applicationDeviceId, int applicationDeviceVersion, int applicationProfileId,
			int endpoint, int applicationInputClusterCount, int applicationOutputClusterCount,
			int[] inputClusterList, int[] outputClusterList) {
		this.applicationDeviceId = applicationDeviceId;
		this.applicationDeviceVersion = applicationDeviceVersion;
		this.applicationProfileId = applicationProfileId;
		this.endpoint = endpoint;
		this.applicationInputClusterCount = applicationInputClusterCount;
		this.applicationOutputClusterCount = applicationOutputClusterCount;
		this.inputClusterList = inputClusterList;
		this.outputClusterList = outputClusterList;
	}

	public SimpleDescriptorImpl(byte[] data) {
		int offset = 0;
		endpoint = data[offset++] & 0xFF;
		applicationProfileId = ByteUtils._16BitLittleEndianToInt(data, offset);
		offset += 2;
		applicationDeviceId = ByteUtils._16BitLittleEndianToInt(data, offset);
		offset += 2;
		// The offset still moves past the whole byte, so the input cluster count is read from the
		// byte after it.
		applicationDeviceVersion = data[offset++] & 0x0F;
		// A count of 0 gives an empty array, and the output cluster count then comes straight
		// after.
		applicationInputClusterCount = data[offset++] & 0xFF;
		inputClusterList = new int[applicationInputClusterCount];
		// The input list starts at offset 7 and each id takes two bytes, so the output cluster
		// count sits at 7 plus 2 times the input count. With 3 input clusters it is at offset 13.
		for (int i = 0; i < applicationInputClusterCount; i++) {
			inputClusterList[i] = ByteUtils._16BitLittleEndianToInt(data, offset);
			offset += 2;
		}
		applicationOutputClusterCount = data[offset++] & 0xFF;
		outputClusterList = new int[applicationOutputClusterCount];
		// A count larger than the remaining data makes the read throw
		// ArrayIndexOutOfBoundsException, as the array length is not checked.
		for (int i = 0; i < applicationOutputClusterCount; i++) {
			outputClusterList[i] = ByteUtils._16BitLittleEndianToInt(data, offset);
			offset += 2;
		}
	}

	public int getEndpoint() {
		return endpoint;
	}

	public int getApplicationProfileId() {
		return applicationProfileId;
	}

	public int getApplicationDeviceId() {
		return applicationDeviceId;
	}

	public int getApplicationDeviceVersion() {
		return applicationDeviceVersion;
	}

	public int getApplicationInputClusterCount() {
		return applicationInputClusterCount;
	}

	public int[] getInputClusterList() {
		return inputClusterList;
	}

	public int getApplicationOutputClusterCount() {
		return applicationOutputClusterCount;
	}

	public int[] getOutputClusterList() {
		return outputClusterList;
	}
}
