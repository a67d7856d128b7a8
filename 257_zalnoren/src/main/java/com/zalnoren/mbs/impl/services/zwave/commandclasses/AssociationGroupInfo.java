/*
 * Wraps the Association Group Info command class for one instance of a Z-Wave node. It fetches
 * each group's name, its mode, profile and event code, and its command list, and caches them in
 * fields. The group count comes from the Association command class on the same instance, using the
 * same secure or non-secure access, and each per-group array is indexed by group id minus one.
 * fillCache requests only what is missing and holds most request failures until it knows whether
 * anything new arrived. store and restore persist the cache in one fixed field order, and each
 * device request is gated and counted through fic under one of three string keys.
 */
package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCAssociation;
import com.zalnoren.mbs.services.zwave.commandclasses.CCAssociationGroupInfo;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Registers the class for the Association Group Info command class from version 1 up to
 * Integer.MAX_VALUE, which sets no practical upper bound.
 */
@CommandClass(CCAssociationGroupInfo.COMMAND_CLASS_ASSOCIATION_GROUP_INFO)
@MinVersion(1)
@MaxVersion(2147483647)
@HumanReadableName("Association group info")
@PlaceHolder(false)
@LogSource
public class AssociationGroupInfo extends TZWaveCommandClass implements CCAssociationGroupInfo, ClassInfoProvider {

    private final static ManagedLoggerV2 logger = new ManagedLoggerV2(AssociationGroupInfo.class);

    /**
     * Written first by store; restore throws IOException for any other value, so a change to the
     * stored layout needs a new value here.
     */
    private final static int DATA_VERSION = 1;

    /**
     * Keys under which fic tracks failures of the matching request method; each request checks its
     * key before sending and adds a failure when the send throws.
     */
    public final static String ASSOCIATION_GROUP_INFO_GET_COMMAND_LIST_INFO =
    		"AssociationGroupInfo::getCommandListInfo";
    
    public final static String ASSOCIATION_GROUP_INFO_GET_ASSOCIATION_GROUP_INFO_INT_BOOLEAN =
    		"AssociationGroupInfo::getAssociationGroupInfo(int,boolean)";
    
    public final static String ASSOCIATION_GROUP_INFO_GET_ASSOCIATION_GROUP_NAME =
    		"AssociationGroupInfo::getAssociationGroupName";

    /**
     * -1 means unknown; store then writes a false flag and fillCache asks the device again. A
     * list-mode restore also overwrites it with the stored count.
     */
    private int groupsCount = -1;
    /**
     * Either a single-group report (listMode false, with groupId) or a list-mode report covering
     * groups 1..groupsCount with groupId -1; groups whose stored mode is -1 are the ones
     * fillMissingAGICache requests again.
     */
    private GroupInfoReport groupInfo;
    /**
     * Slot i holds the name of group i+1; fillCache requests a null slot again.
     */
    private String[] groupNames;
    /**
     * Slot i holds the command list of group i+1; fillCache requests a null or empty entry again.
     */
    private CommandListReport[] commands;
    /**
     * First IOException swallowed during the current fillCache pass; it is cleared when the pass
     * starts and thrown only when the pass filled nothing.
     */
    private IOException firstException = null;

    /**
     * getGroupings is not called here because isFillCache is false, so the count stays -1 until
     * fillCache when the Association class has no cached value.
     */
    public AssociationGroupInfo(ZWaveCtrl controller, ZWaveDev device, int instance, boolean isSecure) {
        super(controller, device.zwdev, instance, isSecure);

        initGroupsCount(false);
    }

    /**
     * Looks up the Association command class on this instance through the same secure or
     * non-secure path as this one and copies its cached count. Only when isFillCache is true and
     * that count is -1 does it call getGroupings; a failure there is logged and leaves -1. Returns
     * whether a count is now known; with no Association class the field is left as it was.
     */
    private boolean initGroupsCount(boolean isFillCache) {
    	CCAssociation assoc;
		if (!isSecure) {
			assoc = (CCAssociation) dev.getZWaveCommandClass(CCAssociation.COMMAND_CLASS_ASSOCIATION, instance);
		} else {
			assoc = (CCAssociation) dev.getSecureZWaveCommandClass(CCAssociation.COMMAND_CLASS_ASSOCIATION, instance);
		}
		
		if (assoc != null) {
			groupsCount = assoc.getCachedGroupings();
			if (groupsCount == -1 && isFillCache) {
				try {
					groupsCount = assoc.getGroupings();
				} catch (IOException ex) {
                    logger.trace_warning_new("AssociationGroupInfo.java", 90, 10,
                            "Unable to get groupings count this instance of CCAssociationGroupInfo " +
							"might will be fully initialized on next wake up/nif/restart", new Object[0]);
				}
			}
		} else {
            logger.trace_warning_new("AssociationGroupInfo.java", 94, 10,
                    "There is no Association CC in %s channel: %s of node: %d",
                    new Object[] {isSecure ? "secure " : " " , Integer.valueOf(instance),
                    		Integer.valueOf(dev.getNodeID())});
		}
		
		return groupsCount != -1;
    }

    public int getCommandClass() {
        return COMMAND_CLASS_ASSOCIATION_GROUP_INFO;
    }
    
    /**
     * Layout in order: version int; count flag and count; name count (0 when none) and names; info
     * flag, then the dynamic and list flags followed by either groupId plus one mode/profile/event
     * triple or groupsCount plus one triple per group; finally a command marker (groupsCount, or 0
     * when none) and, for each group, a length and that many class/command pairs.
     */
    public void store(OutputStream os) throws IOException {
		PDataStream.writeInt(DATA_VERSION, os);
		if (groupsCount != -1) {
			PDataStream.writeBoolean(true, os);
			PDataStream.writeInt(groupsCount, os);
			if (logger.enabled) {
				logger.trace_debug_new("AssociationGroupInfo.java", 116, 14, "stored groupingsCount: %d",
						new Object[] { Integer.valueOf(groupsCount) });
			}
		} else {
			PDataStream.writeBoolean(false, os);
			if (logger.enabled) {
				logger.trace_debug_new("AssociationGroupInfo.java", 120, 14, "nothing to store", new Object[0]);
			}
		}

		if (groupNames != null) {
			PDataStream.writeInt(groupNames.length, os);
			for (int i = 0, len = groupNames.length;i < len;++i) {
				PDataStream.writeString(groupNames[i], os);
				if (logger.enabled) {
					logger.trace_debug_new("AssociationGroupInfo.java", 129, 14, "stored groupingsName: %s",
							new Object[] { groupNames[i] });
				}
			}
		} else {
			PDataStream.writeInt(0, os);
			if (logger.enabled) {
				logger.trace_debug_new("AssociationGroupInfo.java", 135, 14, "no group name to store", new Object[0]);
			}
		}

		if (groupInfo != null) {
			PDataStream.writeBoolean(true, os);
			PDataStream.writeBoolean(groupInfo.dynamicInfo, os);
			PDataStream.writeBoolean(groupInfo.listMode, os);
			if (!groupInfo.listMode) {
				PDataStream.writeInt(groupInfo.groupId, os);
				PDataStream.writeInt(groupInfo.getMode(groupInfo.groupId), os);
				PDataStream.writeInt(groupInfo.getProfile(groupInfo.groupId), os);
				PDataStream.writeInt(groupInfo.getEventCode(groupInfo.groupId), os);
			} else {
				// restore sizes its arrays from the count written here and also assigns it to
				// groupsCount.
				PDataStream.writeInt(groupsCount, os);
				for (int i = 1;i <= groupsCount;++i) {
					PDataStream.writeInt(groupInfo.getMode(i), os);
					PDataStream.writeInt(groupInfo.getProfile(i), os);
					PDataStream.writeInt(groupInfo.getEventCode(i), os);
				}
			}
		} else {
			PDataStream.writeBoolean(false, os);
			if (logger.enabled) {
				logger.trace_debug_new("AssociationGroupInfo.java", 169, 14, "no group info to store", new Object[0]);
			}
		}

		if (commands != null) {
			PDataStream.writeInt(groupsCount, os);
			for (int i = 0;i < groupsCount;++i) {
				CommandListReport ccInfo = commands[i];
				// A null entry is written as length 0, so restore rebuilds it as an empty list,
				// which fillCache treats as missing.
				PDataStream.writeInt(ccInfo != null ? ccInfo.command_classes.length : 0, os);
				for (int j = 0, len = ccInfo != null ? ccInfo.command_classes.length : 0;j < len;++j) {
					PDataStream.writeInt(ccInfo.command_classes[j], os);
					PDataStream.writeInt(ccInfo.commands[j], os);
				}
			}
		} else {
			PDataStream.writeInt(0, os);
			if (logger.enabled) {
				logger.trace_debug_new("AssociationGroupInfo.java", 192, 14, "no command info to store", new Object[0]);
			}
		}
	}

	/**
	 * Reads fields in the exact order store writes them. A section whose flag is false or whose
	 * count is 0 leaves its field as it was, so restoring over a filled object keeps those values.
	 */
	public void restore(InputStream is) throws IOException {
		int data_version = PDataStream.readInt(is);
		if (data_version == DATA_VERSION) {
			if (PDataStream.readBoolean(is)) {
				groupsCount = PDataStream.readInt(is);
				if (logger.enabled) {
					logger.trace_debug_new("AssociationGroupInfo.java", 203, 13, "restored groupingsCount: %d",
							new Object[] { Integer.valueOf(groupsCount) });
				}
			} else {
				if (logger.enabled) {
					logger.trace_debug_new("AssociationGroupInfo.java", 205, 13, "no info for groupingsCount: ",
							new Object[0]);
				}
			}
			int groups = PDataStream.readInt(is);
			if (groups > 0) {
				groupNames = new String[groups];
				for (int i = 0;i < groups;++i) {
					groupNames[i] = PDataStream.readString(is);
					if (logger.enabled) {
						logger.trace_debug_new("AssociationGroupInfo.java", 214, 13, "restored groupingsName: %s",
								new Object[] { groupNames[i] });
					}
				}
			} else {
				if (logger.enabled) {
					logger.trace_debug_new("AssociationGroupInfo.java", 217, 13, "no group name to restore",
							new Object[0]);
				}
			}
			if (PDataStream.readBoolean(is)) {
				boolean dynInfo = PDataStream.readBoolean(is);
				boolean listMode = PDataStream.readBoolean(is);
				if (!listMode) {
					int groupId = PDataStream.readInt(is);
					int mode = PDataStream.readInt(is);
					int profile = PDataStream.readInt(is);
					int evCode = PDataStream.readInt(is);
					
					groupInfo = new GroupInfoReport(listMode, dynInfo, groupId,
							new int[] { mode }, new int[] { profile }, new int[] { evCode });
				} else {
					// List mode carries its own count and overwrites groupsCount, which the
					// command section below then uses.
					groupsCount = PDataStream.readInt(is);
					int[] mode = new int[groupsCount];
					int[] profile = new int[groupsCount];
					int[] evCode = new int[groupsCount];
					for (int i = 0;i < groupsCount;++i) {
						mode[i] = PDataStream.readInt(is);
						profile[i] = PDataStream.readInt(is);
						evCode[i] = PDataStream.readInt(is);
					}
					groupInfo = new GroupInfoReport(listMode, dynInfo, -1, mode, profile, evCode);
				}
			}

			// The marker only signals presence, and groupsCount sets how many entries are read.
			// For example, a stored count of 3 with commands gives marker 3, then three
			// length-prefixed lists for groups 1, 2 and 3.
			if (PDataStream.readInt(is) > 0) {
				commands = new CommandListReport[groupsCount];
				for (int i = 0;i < groupsCount;++i) {
					int cmdLen = PDataStream.readInt(is);
					commands[i] = new CommandListReport();
					// Group ids are not stored; they are rebuilt from position.
					commands[i].groupId = i + 1;
					commands[i].command_classes = new int[cmdLen];
					commands[i].commands = new int[cmdLen];
					for (int j = 0;j < cmdLen;++j) {
						commands[i].command_classes[j] = PDataStream.readInt(is);
						commands[i].commands[j] = PDataStream.readInt(is);
					}
				}
			} else {
				if (logger.enabled) {
					logger.trace_debug_new("AssociationGroupInfo.java", 271, 13, "no command info to restore",
							new Object[0]);
				}
			}
		} else {
			throw new IOException("Unsuppoerted data version");
		}
	}

	/**
	 * Fetches whatever is missing and returns true if at least one item was added in this pass.
	 * Failures of name and group info requests are held in firstException so the remaining groups
	 * can still be tried. If nothing was added, the first of them is thrown, and if none occurred,
	 * false is returned. A failure of getCommandListInfo is not caught and leaves the method at
	 * once.
	 */
	public boolean fillCache() throws IOException {
		if (logger.enabled) {
			logger.trace_debug_new("AssociationGroupInfo.java", 281, 3, "start", new Object[0]);
		}
		firstException = null;
		boolean isFilledCache = false;
		// Only here is the device asked for the group count; a newly learned count counts as
		// filled data.
		if (groupsCount == -1) {
			isFilledCache = initGroupsCount(true);
		}
		if (logger.enabled) {
			logger.trace_debug_new("AssociationGroupInfo.java", 287, 3, "groupings count: %d",
					new Object[] { Integer.valueOf(groupsCount) });
		}
		if (groupsCount != -1) {
			// Names that already exist, for example from restore, are kept, and only null slots
			// are requested.
			if (groupNames == null) {
				groupNames = new String[groupsCount];
			}
			for (int i = 0;i < groupsCount;++i) {
				if (logger.enabled) {
					logger.trace_debug_new("AssociationGroupInfo.java", 293, 3, "checking group name for: %d",
							new Object[] { Integer.valueOf(i + 1) });
				}
				if (groupNames[i] == null) {
					try {
						groupNames[i] = getAssociationGroupName(i + 1);
						isFilledCache = true;
					} catch (IOException ioe) {
						if (firstException == null) {
							firstException = ioe;
						}
					}
				}
			}

			// A full re-query runs when no info exists, when its group count differs from
			// groupsCount, or when the stored info is marked dynamic; otherwise only groups whose
			// mode is -1 are requested.
			if (groupInfo == null || groupsCount != groupInfo.getGroups() || groupInfo.dynamicInfo) { 
				isFilledCache |= fillAGICache();
			} else {
				isFilledCache |= fillMissingAGICache();
			}

			if (commands == null) {
				commands = new CommandListReport[groupsCount];
			}
			// An entry restored as an empty list is requested again, just like a null one.
			for (int i = 0;i < groupsCount;++i) {
				if (commands[i] == null || commands[i].command_classes == null ||
						commands[i].command_classes.length == 0) {
					commands[i] = getCommandListInfo(i + 1);
					isFilledCache = true;
				}
			}
		}

		if (isFilledCache) {
			return true;
		} else if (firstException != null) {
			throw firstException;
		} else {
			return false;
		}
	}

    /**
     * Requests every group 1..groupsCount in turn; a failed group comes back null and mergeReports
     * stores it as -1 so fillMissingAGICache can retry it later. groupInfo is replaced even if
     * every request failed, and the return value says whether any report arrived.
     */
    private boolean fillAGICache() {
    	boolean isFilledCache = false;
		byte[][] reports = new byte[groupsCount][];
		for (int i = 0;i < groupsCount;++i) {
			reports[i] = getAGIForId(i + 1);
			isFilledCache |= (reports[i] != null);
		}
		groupInfo = mergeReports(reports);
		return isFilledCache;
	}
    
    /**
     * Requests again only the groups whose mode is -1 and keeps every other value. The three
     * arrays are copied from groupInfo lazily at the first successful reply, so when nothing
     * arrives groupInfo stays as it was and false is returned. On success the result is a
     * list-mode report whose dynamic flag is the old one ORed with those of the new replies.
     */
    private boolean fillMissingAGICache() {
		boolean isFilledCache = false;
		int[] modes = null;
		int[] profile = null;
		int[] event = null;
		boolean dynamic = false;
		int i = 0;
		// i indexes the arrays, and id = i + 1 is the group id sent to the device.
		for (int id = 1;i < groupsCount;++id, ++i) {
			if (groupInfo.getMode(id) == -1) {
				if (logger.enabled) {
					logger.trace_debug_new("AssociationGroupInfo.java", 354, 4,
							"Will try to fill cache for group id %d.", new Object[] { Integer.valueOf(id) });
				}
				byte[] frame = getAGIForId(id);
				if (frame != null) {
					isFilledCache = true;
					// initialize arrays with values from current ones,
					// only if something have to be set in them
					if (modes == null) {
						modes = new int[groupsCount];
						profile = new int[groupsCount];
						event = new int[groupsCount];
						// start with 1 because of group id start from 1
						for (int j = 1;j <= groupsCount;++j) {
							modes[j - 1] = groupInfo.getMode(j);
							profile[j - 1] = groupInfo.getProfile(j);
							event[j - 1] = groupInfo.getEventCode(j);
						}
					}
					// dynamic info flag is bit 6 of the first byte
					dynamic |= (frame[0] & 0xff & 0x40) != 0;
					// Only the first group entry of the report is decoded: byte 2 is the mode,
					// bytes 3-4 the profile and bytes 6-7 the event code, both big-endian, while
					// bytes 1 and 5 are not read. For example, bytes 6 and 7 of 0x12 and 0x34 give
					// 0x1234, which is 4660.
					modes[i] = frame[2] & 0x00ff;
					profile[i] = ((frame[3] & 0x00ff) << 8) | (frame[4] & 0x00ff);
					event[i] = ((frame[6] & 0x00ff) << 8) | (frame[7] & 0x00ff);
				} else {
					if (logger.enabled) {
						logger.trace_debug_new("AssociationGroupInfo.java", 374, 4, "Null report for group id %d.",
								new Object[] { Integer.valueOf(id) });
					}
				}
			} else {
				if (logger.enabled) {
					logger.trace_debug_new("AssociationGroupInfo.java", 377, 4,
							"Already filled cache for group id %d.", new Object[] { Integer.valueOf(id) });
				}
			}
		}
		if (modes != null) {
			groupInfo = new AssociationGroupInfo.GroupInfoReport(true, dynamic || groupInfo.dynamicInfo, -1, modes, profile, event);
		}
		return isFilledCache;
	}
    
    /**
     * Builds a list-mode report with groupId -1 from one raw reply per group, with index i for
     * group i+1. A null reply becomes -1 in all three arrays, and the dynamic flag is set if any
     * reply has bit 6 of its first byte set. The local groupsCount shadows the field and equals
     * reports.length.
     */
    private GroupInfoReport mergeReports(byte[][] reports) {
		int groupsCount = reports.length;
		boolean listMode = true;
		boolean dynamicInfo = false;
		int[] mode = new int[groupsCount];
		int[] profile = new int[groupsCount];
		int[] eventCode = new int[groupsCount];
		for (int i = 0;i < groupsCount;++i) {
			byte[] current = reports[i];
			if (current == null) {
				// no info
				mode[i] = -1;
				profile[i] = -1;
				eventCode[i] = -1;
			} else {
				// dynamic info flag is bit 6 of the first byte
				dynamicInfo |= (current[0] & 0xff & 0x40) != 0;
				mode[i] = current[2] & 0x00ff;
				profile[i] = ((current[3] & 0x00ff) << 8) | (current[4] & 0x00ff);
				eventCode[i] = ((current[6] & 0x00ff) << 8) | (current[7] & 0x00ff);
			}
		}
		return new GroupInfoReport(listMode, dynamicInfo, -1, mode, profile, eventCode);
	}
    
	/**
	 * Appends a tab-indented, CRLF-terminated dump for groups 1..groupsCount and prints null for
	 * values whose source field is null; with a count of -1 only the header and the dynamic line
	 * appear.
	 */
	public StringBuffer toString(StringBuffer sb) {
        sb.append("\tAssociation Grouping Info(" + instance + "):\r\n");
        if (groupInfo != null) {
            sb.append("\t\tDynamic     : " + groupInfo.dynamicInfo + "\r\n");
        }

        for (int i = 0;i < groupsCount;++i) {
            sb.append("\t\tGroup " + (i + 1) + ", Name: " + (groupNames != null ? groupNames[i] : null));
            sb.append("\r\n");
            // The mode is narrowed to a byte before formatting, so a missing mode of -1 is
            // formatted as the all-ones byte.
            sb.append("\t\tMode     : " + (groupInfo != null ? Util.toHexString((byte) groupInfo.getMode(i + 1)) : null) + "\r\n");
            sb.append("\t\tProfile  : " + (groupInfo != null ? Util.to4HexString(groupInfo.getProfile(i + 1)) : null) + "\r\n");
            sb.append("\t\tEventCode: " + (groupInfo != null ? Util.to4HexString(groupInfo.getEventCode(i + 1)) : null) + "\r\n");
            if (commands != null) {
                sb.append("\t\tCommands(class): " + (commands[i] != null ? Util.toHexString(commands[i].command_classes) : "") + "\r\n");
                sb.append("\t\t        (cmd)  : " + (commands[i] != null ? Util.toHexString(commands[i].commands) : "") + "\r\n");
            }
        }

        return sb;
    }

    /**
     * Sends command 1 with the group id as one byte and expects report 2. The reply must echo the
     * id in its first byte, compared unsigned, so an id above 255 can never match and throws; the
     * second byte gives the name length. The name is decoded with the platform default charset,
     * and if the stated length overruns the payload, "N/A" is returned. For example, parameters 3,
     * 4 followed by four bytes yield those four bytes as the name of group 3, while 3, 9 with four
     * bytes yield "N/A".
     */
    public String getAssociationGroupName(int groupingId) throws IOException {
    	fic.checkFailedCount(ASSOCIATION_GROUP_INFO_GET_ASSOCIATION_GROUP_NAME);
        ZWaveMessage resp[] = new ZWaveMessage[1];
        try {
        	sendMayBeMultiChannel(COMMAND_CLASS_ASSOCIATION_GROUP_INFO, 1, 
        		new byte[] { (byte) groupingId }, resp);
        } catch (IOException ioe) {
        	// The failure is counted under this method's key before it is rethrown.
        	fic.addFailedCount(ASSOCIATION_GROUP_INFO_GET_ASSOCIATION_GROUP_NAME);
        	throw ioe;
        }

        if (checkExpectedReport(COMMAND_CLASS_ASSOCIATION_GROUP_INFO, 2, resp[0])) {
            byte[] params = resp[0].getParameters();
            if (params == null || params.length < 2 || (params[0] & 0xFF) != groupingId) {
                throw handleUnexpectedMessageAndException(resp[0], COMMAND_CLASS_ASSOCIATION_GROUP_INFO, 2);                
            }
            int len = params[1] & 0xFF;
            return len <= params.length - 2 ? new String(params, 2, len) : "N/A";
        } else {
            throw handleUnexpectedMessageAndException(resp[0], COMMAND_CLASS_ASSOCIATION_GROUP_INFO, 2);
        }
    }

	/**
	 * Requests a single group, with listMode false.
	 */
	public GroupInfoReport getAssociationGroupInfo(int groupingId) throws IOException
	{
        return getAssociationGroupInfo(groupingId, false);
    }

    /**
     * Wraps the raw reply parameters in GroupInfoReport; any decoding happens in its constructor.
     */
    public GroupInfoReport getAssociationGroupInfo(int groupingId, boolean listMode) throws IOException {
        return new GroupInfoReport(doGetAssociationGroupInfo(groupingId, listMode));
    }
    
	/**
	 * Turns a failed request into null so callers can carry on with the next group; the error is
	 * logged and kept in firstException if it is the first of this pass.
	 */
	private byte[] getAGIForId(int id) {
		if (logger.enabled) {
			logger.trace_debug_new("AssociationGroupInfo.java", 507, 5, "requesting group info for: %d",
					new Object[] { Integer.valueOf(id) });
		}
		byte[] frame;
		try {
			frame = doGetAssociationGroupInfo(id, false);
	    } catch (IOException ioe) {
			// skip current group
	    	logger.trace_error_new("AssociationGroupInfo.java", 512, 5, ioe, "", new Object[0]);
			if (firstException == null) {
				firstException = ioe;
			}
	    	return null;
	    }
		return frame;
    }

    /**
     * Sends command 3, expects report 4, and returns the reply parameters undecoded for the
     * callers to parse.
     */
    private byte[] doGetAssociationGroupInfo(int groupingId, boolean listMode) throws IOException {
    	fic.checkFailedCount(ASSOCIATION_GROUP_INFO_GET_ASSOCIATION_GROUP_INFO_INT_BOOLEAN);
        ZWaveMessage resp[] = new ZWaveMessage[1];
        // 0x80 is always set and 0x40 is added for listMode, giving 0xC0 with listMode and 0x80
        // without.
        byte par_1st = (byte) ((listMode ? 0x40 : 0) | 0x80);
        try {
        	sendMayBeMultiChannel(COMMAND_CLASS_ASSOCIATION_GROUP_INFO, 3, new byte[] {
                par_1st, (byte) groupingId }, resp);
        } catch (IOException ioe) {
        	fic.addFailedCount(ASSOCIATION_GROUP_INFO_GET_ASSOCIATION_GROUP_INFO_INT_BOOLEAN);
        	throw ioe;
        }

        if (checkExpectedReport(COMMAND_CLASS_ASSOCIATION_GROUP_INFO, 4, resp[0])) {
            byte[] params = resp[0].getParameters();
            // group count/flags byte followed by at least one 7 byte group entry
            if (params == null || params.length < 8) {
                throw handleUnexpectedMessageAndException(resp[0]);
            }
            return params;
        } else {
            throw handleUnexpectedMessageAndException(resp[0]);
        }
    }

    /**
     * Sends command 5 with a leading 0 byte and the group id, expects report 6, and hands the raw
     * parameters to CommandListReport; a wrong or missing report becomes an exception.
     */
    public CommandListReport getCommandListInfo(int groupingId) throws IOException {
    	fic.checkFailedCount(ASSOCIATION_GROUP_INFO_GET_COMMAND_LIST_INFO);
        ZWaveMessage resp[] = new ZWaveMessage[1];
        
        try {
        	sendMayBeMultiChannel(COMMAND_CLASS_ASSOCIATION_GROUP_INFO, 5, 
        			new byte[] {0, (byte) groupingId }, resp);
		} catch (IOException ioe) {
        	fic.addFailedCount(ASSOCIATION_GROUP_INFO_GET_COMMAND_LIST_INFO);
        	throw ioe;
		}

        if (checkExpectedReport(COMMAND_CLASS_ASSOCIATION_GROUP_INFO, 6, resp[0])) {
            return new CommandListReport(resp[0].getParameters());
        } else {
            throw handleUnexpectedMessageAndException(resp[0]);                
        }
    }

	/**
	 * Delegates to fic.resetCounters; fic is the object that the three request keys above are
	 * checked against and counted in.
	 */
	public void resetFailCounter() {
		fic.resetCounters();
	}
}
