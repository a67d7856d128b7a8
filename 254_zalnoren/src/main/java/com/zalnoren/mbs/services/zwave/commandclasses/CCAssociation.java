package com.zalnoren.mbs.services.zwave.commandclasses;

import com.zalnoren.mbs.services.zwave.ZWaveDevice;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCAssociation extends ZWaveCommandClass {

	// Command Class id
	int COMMAND_CLASS_ASSOCIATION = 0x85;

	// Other variable byte values

	static final int SET = 0x01;
	/**
	 * Command ids within the Association command class; the V2 ids only apply to devices that
	 * support that version.
	 */
	static final int GET = 0x02;
	static final int REPORT = 0x03;
	static final int REMOVE = 0x04;
	static final int GROUPINGS_GET = 0x05;
	static final int GROUPINGS_REPORT = 0x06;
	static final int SPECIFIC_GROUP_GET_V2 = 0x0B;
	static final int SPECIFIC_GROUP_REPORT_V2 = 0x0C;

	/**
	 * Returns the last known group count without sending a request, so it cannot throw
	 * IOException.
	 */
	int getCachedGroupings();

	/**
	 * @return - the number of association groups supported by this node or -1 if no information is available
	 */
	int getGroupings() throws java.io.IOException;
	
	
	/**
	 * @param groupId - 1..GROUPINGS 
	 * @param nodes - 0..255
	 */
	void setAssociation(int groupId, ZWaveDevice[] nodes, boolean toController) throws java.io.IOException;
	/**
	 * @param groupId - 1..GROUPINGS 
	 * @param nodeIds - 0..255
	 */
	void setAssociation(int groupId, int[] nodeIds, boolean toController) throws java.io.IOException;
	
	/**
	 * @param groupId - 1..GROUPINGS 
	 * @param nodes - 0..255
	 */
	void removeAssociation(int groupId, ZWaveDevice[] nodes, boolean fromController) throws java.io.IOException;
	/**
	 * @param groupId - 1..GROUPINGS 
	 * @param nodeIds - 0..255
	 */
	void removeAssociation(int groupId, int[] nodeIds, boolean fromController) throws java.io.IOException;
	
	/**
	 * @param groupId - 1..GROUPINGS 
	 * @return the maximun number of nodes supported by group and the node ids of this group
	 */
	AssociationReport getAssociation(int groupId) throws  java.io.IOException;
	/**
	 * @return - 0..GROUPINGS or -1 if the specific multi-channel association command class is not supported
	 */	
	int getSpecificGroup() throws java.io.IOException;
	
	/**
	 * Plain holder for an association report; maxNodes limits how many ids a device accepts into
	 * the group.
	 */
	abstract class AssociationReport {
		
		/**
		 * - max nodes that can be stored in a group
		 */
		public int maxNodes;
		/**
		 * - ids of nodes in  the group
		 */
		public int[] nodeIds;
	}
}
