/*
 * Provides a shell command that adds, removes or lists the Multi Channel associations of a node.
 * execute first accepts only "add", "remove" or "list" as params[0]. For add and remove it
 * resolves a source device and a target device, then hands them, together with their channels and
 * the group, to the create or remove method on the command object. For list it reads one group
 * through the class returned for the node's channel and prints the group's plain and multichannel
 * members. All numbers are parsed as decimal, and a bad number prints the usage line.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiChannelAssociationInfo;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMultiChannelAssociation;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
 * A class responsible for command that controls the multichannel associations 
 * of the device. 
 */
@LogSource
public class CommandExMULTICHANNELASSOCIATION implements CommandEx {
	
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExMULTICHANNELASSOCIATION.class);
	
	// private fields
	
	/**
	 * The singleton instance of the MultiChannelAssociation Class.
	 */
	private static CommandEx in = new CommandExMULTICHANNELASSOCIATION();
	
	/**
	 * Gets the singleton instance of the MultiChannelAssociation command.
	 * 
	 * @return the multi channel asociation command instance.
	 */
	public static CommandEx getInstance () {
		return in;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.impl.services.zwave.commands.CommandEx#getCommandInfo()
	 */
	public CommandInfo getCommandInfo () {
		return new CommandInfo(
				new String[]{"multichannelassociation", "mcasso"},
				"Manipulate the multichannel associations of the device.",
				new String[]{
						"add/remove/list","adds, removes or list multichannel associations",
						"sourceNodeId","The nodeId that will generate messages.",
						"sourceNodeChannel","The sourceNodeChannel. 0 for main device.",
						"[group-id]","The grouping to manipulate. Required for add, remove and list",
						"[targetNodeId]","The nodeId to add in the specified grouping. Required for add and remove",
						"[targetNodeChannel]","The targetNodeChannel to add in the specified grouping. Required for add and remove"
				});
	}
	
	protected void printHelp(PrintStream ps){
		ps.println("USAGE:\tmcasso add/remove/list sourceNodeId sourceNodeChannel [group-id] [targetNodeId] [targetNodeChannel]");
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.impl.services.zwave.commands.CommandEx#execute(com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands, java.lang.String[], java.io.PrintStream)
	 */
	public void execute (ZWavePluggableCommands self, String[] params, PrintStream ps) {
		if(params.length < 1){
			printHelp(ps);
			return;
		}
		
		if(! params[0].equals("add") && ! params[0].equals("remove") && ! params[0].equals("list")){
			printHelp(ps);
			return;
		}
		
		boolean add = false;

		// The assignment inside the condition records whether the verb is "add", so one block
		// serves both verbs and picks create or remove at the end.
		if((add = params[0].equals("add")) || params[0].equals("remove")){
			
			ZWaveDevice source = null;
			ZWaveDevice target = null;
			int targetChannel = 0;
			int groupid = -1;
			
			// Five entries cover the verb, source node, source channel, group and target node. The
			// target channel in params[5] is optional.
			if(params.length < 5){
				printHelp(ps);
				return;
			}
			
			try {
				source = self.ctrl.getDeviceById(Integer.parseInt(params[1]));
				int sourceChannel = Integer.parseInt(params[2]);
				target = self.ctrl.getDeviceById(Integer.parseInt(params[4]));
				// With exactly five entries params[5] does not exist. The resulting exception is
				// ignored, so the target channel stays 0, the main device.
				try{
					targetChannel = Integer.parseInt(params[5]);
				}catch(Throwable t){
					//ignore
				}
				// The group is parsed after both device lookups, but a bad number in any position
				// still leads to the usage text through the outer NumberFormatException handler.
				groupid = Integer.parseInt(params[3]);
				
				// An unknown source is checked before the target, so when both are unknown only
				// the source error is printed.
				if(source == null){
					printHelp(ps);
					ps.println("Error: node id is invalid.");
					return;
				}
				
				if(target != null){
					if(add){
						self.createAssociation(source, sourceChannel, groupid, target, targetChannel);
					}else{
						self.removeAssociation(source, sourceChannel, groupid, target, targetChannel);
					}
					return;
				}
				
				printHelp(ps);
				ps.println("Error: Target node id is invalid.");
				return;
			} catch (NumberFormatException nfe) {
				printHelp(ps);
				return;
			} catch (IOException ioe){
				ps.println("There was error comunicating with the device.");
				return;
			}
		}
		
		if(params[0].equals("list")){
			ZWaveDevice node = null;
			int channel = 0;
			int groupid = -1;
			
			// list needs the verb, node, channel and group, and any extra entries are ignored.
			if(params.length < 4){
				printHelp(ps);
				return;
			}
			
      try {
        node = self.ctrl.getDeviceById(Integer.parseInt(params[1]));
        channel = Integer.parseInt(params[2]);
        groupid = Integer.parseInt(params[3]);

        // The Multi Channel Association class is requested on the given channel; when null is
        // returned nothing is printed.
        MultiChannelAssociationInfo ai = (MultiChannelAssociationInfo) self.getZWaveCommandClass(node, CCMultiChannelAssociation.COMMAND_CLASS_MULTI_CHANNEL_ASSOCIATION, channel);
        if (ai != null) {
          CCMultiChannelAssociation.AssociationReport report = ai.getMultiChannelAssociation(groupid);
          StringBuffer sb = new StringBuffer();
          sb.append("Group: ").append(groupid).append(" can hold up to ").append(report.maxNodes).append(" nodes.");
          // A report with neither a plain nor a multichannel node array is described as an empty
          // group.
          if (report.nodeIds == null && report.mc_nodeIds == null) {
            ps.println(sb.append("Currently there are no associations in this group.").toString());
          } else {
            if (report.nodeIds != null) {
              sb.append("\n\tList of nodes in this group:\t");
              for (int i = 0; i < report.nodeIds.length; i++) {
                sb.append(report.nodeIds[i]).append(',');
              }
            }
            if (report.mc_nodeIds != null) {
              sb.append("\n\tList of multichannel nodes in this group:\t");
              for (int i = 0; i < report.mc_nodeIds.length; i++) {
                // Multichannel members are paired with endPoints by index, so endPoints must be at
                // least as long as mc_nodeIds. Node 7 on end point 2 prints as "7: ch-2, ".
                sb.append(report.mc_nodeIds[i]).append(": ch-").append(report.endPoints[i]).append(", ");
              }
            }
            ps.println(sb.toString());
          }
        }
			} catch (NumberFormatException nfe) {
				printHelp(ps);
				return;
			} catch (IOException ioe){
				ps.println("There was error comunicating with the device.");
				return;
			}
			return;
		}
	}
}
