package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/** The Association Group Command Class allows One Node to obtain References information from another Node.
 */
@ProviderType
public interface CCAssociationGroupInfo extends ZWaveCommandClass {
	/**
	 * Command Class ID
	 */
	static final int COMMAND_CLASS_ASSOCIATION_GROUP_INFO = 0x59;
	/*
	 * The command IDs
	 */
	static final int NAME_GET = 0x01;
	static final int NAME_REPORT = 0x02;
	static final int INFO_GET = 0x03;
	static final int INFO_REPORT = 0x04;
	static final int COMMAND_LIST_GET = 0x05;
	static final int COMMAND_LIST_REPORT = 0x06;
	
	/*
	 * the bit mask for info_get command
	 */
	static final int 	INFO_GET_PROPERTIES1_RESERVED_MASK 				= 0x3F;
	/**
	 * Bit 6 of the Info Get properties byte asks for all groups instead of the one given.
	 */
	static final int 	INFO_GET_PROPERTIES1_LIST_MODE_BIT_MASK 		= 0x40;	// 0 false, 01 true
	static final int 	INFO_GET_PROPERTIES1_REFRESH_CACHE_BIT_MASK 	= 0x80;	// 0 false, 1 true
	/*
	 * the bit mask for info_report command
	 */
	static final int	INFO_REPORT_PROPERTIES1_GROUP_COUNT_MASK			= 0x3f;
	/**
	 * The low six bits of the Info Report properties byte hold the group count, so one report
	 * lists at most 63 groups.
	 */
	static final int	INFO_REPORT_PROPERTIES1_DYNAMIC_INFO_BIT_MASK		= 0x40;
	static final int	INFO_REPORT_PROPERTIES1_LIST_MODE_BIT_MASK			= 0x80;
	/*
	 * the bit mask for command_list_get command
	 */
	static final int COMMAND_LIST_GET_PROPERTIES1_RESERVED_MASK				= 0x7F;
	static final int COMMAND_LIST_GET_PROPERTIES1_ALLOW_CACHE_BIT_MASK		= 0x80;
		
	/**
	 * Get the name of the association group.
	 * @param groupId - the ID of the association group
	 * @return the name if corresponding instance is specified or null
	 * @throws java.io.IOException
	 */
	String getAssociationGroupName(int groupId) throws java.io.IOException;
	/**
	 * Retrieve information about a single or all available association groups.
	 * Override when the group is control by multi-channel association command class .
	 * @return information for all groups of the requests instance
	 * @throws java.io.IOException
	 */
	GroupInfoReport getAssociationGroupInfo(int groupId)throws java.io.IOException;
	
	/**
	 * Retrieve information about a single or all available association groups.
	 * Override when the group is control by multi-channel association command class .
	 * Enable  or disable cache only when the group is controlled by Multi Channel Association Command Class.
	 * @return information for all groups of the requests instance
	 * @throws java.io.IOException
	 */
	GroupInfoReport getAssociationGroupInfo(int groupId, boolean refreshCache)throws java.io.IOException;
	
	CommandListReport getCommandListInfo(int groupId)throws java.io.IOException;
	
	/**
	 * Holds the per-group mode, profile and event code from an Info Report, as parallel arrays
	 * with one entry per listed group.
	 */
	static class GroupInfoReport{
		public boolean listMode;
		public boolean dynamicInfo;
		public int groupId = -1;
		private final int[] mode;
		private final int[] profile;
		private final int[] eventCode;
		
		/**
		 * Expects the properties byte followed by seven bytes per group: id, mode, two profile
		 * bytes, a reserved byte and two event code bytes. With a group count of 2 that is 1 + 14
		 * = 15 bytes; a shorter array throws ArrayIndexOutOfBoundsException.
		 */
		public GroupInfoReport(byte[] data){
			int i = 0;		
			listMode = ((data[i]&INFO_REPORT_PROPERTIES1_LIST_MODE_BIT_MASK) != 0);
			dynamicInfo = ((data[i]&INFO_REPORT_PROPERTIES1_DYNAMIC_INFO_BIT_MASK) != 0);
			int groupCount = data[i++]&INFO_REPORT_PROPERTIES1_GROUP_COUNT_MASK;		
			mode = new int[groupCount];
			profile  = new int[groupCount];
			eventCode  = new int[groupCount];		
			for (int j = 0, len = groupCount; j < len; j++) {
				int groupId = data[i++]&0xff;
				// groupId is only stored for a single-group reply; in list mode it stays -1, so
				// getGroups reports the array length.
				if(!listMode){
					this.groupId = groupId;
				}
				this.mode[j] = data[i++]&0xff;
				// Profile and event code are big-endian 16-bit values, e.g. 0x00 0x01 gives 1.
				this.profile[j] = ((data[i++]&0xff) << 8) | (data[i++]&0xff);
				i++; //skip the reserved byte
				this.eventCode[j] = ((data[i++]&0xff )<< 8) | (data[i++]&0xff);
			}
		}
		
		public GroupInfoReport(boolean listMode, boolean dynamic, int groupId, int[] mode, int[] profile, int[] eventCode){
			
			this.listMode = listMode;
			this.dynamicInfo = dynamic;
			this.groupId = groupId;
			this.mode = mode;
			this.profile = profile;
			this.eventCode = eventCode;
		}
		
		/**
		 * A single-entry report answers only for its own group id; otherwise the id is used as a
		 * 1-based index, e.g. group 3 reads mode[2]. Out-of-range ids give -1.
		 */
		public int getMode(int groupId){
			if(groupId == this.groupId && this.mode.length == 1){
				return this.mode[0];
			}else if((groupId > 0) && (this.mode != null) && (groupId <= this.mode.length)){ 
				return this.mode[groupId - 1];
			}
			return -1;
		}
		
		public int getProfile(int groupId){
			if(groupId == this.groupId && this.profile.length == 1){
				return this.profile[0];
			}else if((groupId > 0) && (this.profile != null) && (groupId <= this.profile.length)){ 
				return this.profile[groupId - 1];
			}
			return -1;
		}
		
		public int getEventCode(int groupId){
			if(groupId == this.groupId && this.eventCode.length == 1){
				return this.eventCode[0];
			}else if((groupId > 0) && (this.eventCode != null) && (groupId <= this.eventCode.length)){ 
				return this.eventCode[groupId - 1];
			}
			return -1;
		}
		
		/**
		 * Returns 1 whenever a specific group id is set, whatever the array length.
		 */
		public int getGroups(){
			return (this.groupId == -1) && (this.mode != null) ? this.mode.length : 1;
		}
	}
	
	static class CommandListReport{
		public int groupId;
		public int length;
		public int[] command_classes;
		public int[] commands;
		
		/**
		 * Layout: group id, byte count, then pairs of command class and command. Ids above 0xEE
		 * take two bytes, so an entry is two or three bytes long. The first pass counts the
		 * entries and the second fills them.
		 */
		public CommandListReport(byte[] data){
			groupId = data[0]&0x0ff;
			length = data[1]&0x0ff;
			int cmd_length = 0;
			for (int i = 2, len = length + 2; i < len; i++) {
				int command_cls = data[i]&0x0ff;
				if(command_cls <= 0x0ee){
					//single byte command class id, skip the command id
					i++;
				}else{//multi byte command class id
					i += 2;//skip the second byte of the cc id and the command id
				}
				cmd_length++;
			}
			this.command_classes = new int[cmd_length];
			this.commands = new int[cmd_length];
			for (int i = 2, j=0, len = length + 2; i < len; i++,j++) {
				int command_cls = data[i]&0x0ff;
				if(command_cls <= 0x0ee){
					//single byte command class id
					command_classes[j] = command_cls;
					commands[j] = data[++i]&0xff;
				}else{//multi byte command class id
					// Two-byte class ids keep their first byte in the high bits, e.g. 0xF1 0x00
					// gives 0xF100.
					command_classes[j] = (command_cls << 8)|(data[++i]&0xff);
					commands[j] = data[++i]&0xff;
				}	
			}
		}
		
		/**
		 * Leaves every field at its default, including null arrays; callers fill it in themselves.
		 */
		public CommandListReport(){
			
		}
	}
}
