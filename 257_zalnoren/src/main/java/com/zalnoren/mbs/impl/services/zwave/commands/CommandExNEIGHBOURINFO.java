/*
 * Prints the ids of the neighbour nodes that the controller reports for one node. execute
 * validates the shape of the arguments, parses the node id, and asks the controller for routing
 * info only when the device is known. When the removal flags are omitted, it passes true for both.
 * The returned bitmask is decoded into a space-separated list of ids.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Get Network Routing Information.<br>
 * This command will list all neighbouring nodes that this Node has connectivity.
 */

@LogSource
public class CommandExNEIGHBOURINFO implements CommandEx {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExNEIGHBOURINFO.class);
	
	/**
	 * The singleton instance
	 */
	private static CommandEx in = new CommandExNEIGHBOURINFO();
	
	/**
	 * Gets the singleton instance of the {@link CommandExNEIGHBOURINFO} class 
	 * 
	 * @return the singleton instance of the {@link CommandExNEIGHBOURINFO} class
	 */
	public static CommandEx getInstance(){
		return in;
	}
	
	/**
	 * A usage string
	 */
	private static final String USAGE_INFO = "USAGE:\tni nodeId removeBad[t/f] removeNonReps[t/f]\n" +
											 "USAGE:\tni nodeId\t\t\t\t\t" +
											 "(TRUE will be the default value for the 2 parameters 'removeBad' and 'removeNonReps')";
	
	/**
	 * 
	 * @see com.zalnoren.mbs.impl.services.zwave.commands.CommandEx#getCommandInfo()
	 */
	public CommandInfo getCommandInfo () {
		return new CommandInfo(
				new String[]{"neighbourinfo", "ni"},
				"Shows neighbour information for the specified node.",
				new String[]{
						"nodeId",     "NodeID (1-232) of node which routing info is needed on. NodeID must be in decimal format or hexadecimal format(prefix '0x').",
						"removeBad",  "If TRUE, removes bad link from routing info. Possible values are 't'(TRUE) and 'f'(FALSE).",
						"removeNonReps","If TRUE, removes non-repeaters from routing info. Possible values are 't'(TRUE) and 'f'(FALSE)."
				});
	}

	/**
	 * Execute the command
	 * 
	 * @param self the pluggable object of the command
	 * @param params the parameters provided 
	 * @param pStream the stream to write out
	 */
	public void execute (ZWavePluggableCommands self, String[] params, PrintStream pStream){
		if (!isCorrectParams(params, pStream)){
			return;
		}
		
		int nodeid = parseNodeId(params[0], pStream);
		
		ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
		if(dev != null){
			// The 29 bytes hold one bit per node, for ids 1 to 232. If getRoutingInfo throws, this
			// zeroed array is kept and an empty list is printed after the error output.
			byte[] neighboursMask = new byte[29];
			try {
				if (params.length == 1){
					neighboursMask = self.controller.getRoutingInfo(nodeid, true, true, 0);
				}
				else{
					// Any case of "t" means true, and isCorrectParams has already limited both
					// flags to t or f.
					neighboursMask = self.controller.getRoutingInfo(nodeid, 
											params[1].equalsIgnoreCase("t"), params[2].equalsIgnoreCase("t"), 0);
				}
			} catch (IOException e) {
				pStream.println("I/O Error: ");
				e.printStackTrace(pStream);
			}
			String strNeighbours = printNeighbours(neighboursMask);
			
			pStream.println("Neighbour IDs: " + strNeighbours);
		}else{
			pStream.println("No device with node id " + nodeid + ".");
		}
	}
	
	//print neighbours
	private String printNeighbours(byte[] neighboursMask){
		StringBuffer buff = new StringBuffer();
		
		
		for(int i = 0; i < neighboursMask.length; i++){
			for(int j = 0; j < 8; j++){
				// Setting bit j leaves the byte unchanged only when that bit is already set, so
				// the comparison serves as the bit test. Example: a first byte of 0x05 has bits 0
				// and 2 set and yields ids 1 and 3, since id = i * 8 + j + 1.
				int tempByte = neighboursMask[i] | (1 << j);
				int currBit = (neighboursMask[i] == tempByte) ? 1 : 0;
				if(currBit == 1){
					buff.append(i * 8 + j + 1).append(" ");
				}
			}
		}
		
		return buff.toString();
	}

	// parse node id
	private int parseNodeId(String strId, PrintStream pStream){
		int nodeId = 0;
		
		try{
			// A "0x" prefix selects hexadecimal, so "0x1A" and "26" give the same id. On a parse
			// error the message is printed and 0 is returned, and execute still looks up that id.
			if(strId.startsWith("0x")){
				nodeId = Integer.parseInt(strId.substring(2), 16);
			}else{
				nodeId = Integer.parseInt(strId);
			}
		}catch(NumberFormatException e){
			pStream.println("You have to specify a valid node ID number.");	
		}
		return nodeId;
	}
	
	// check correct params implementation
	private boolean isCorrectParams(String[] params, PrintStream pStream){
		// Only one entry (the node id) or three entries with t/f flags are accepted. An empty
		// array fails the count check and prints the usage.
		if(params.length == 1){
			return true;
		}
		if(params.length != 3){
			pStream.println(USAGE_INFO);
			return false;
		}
		
		boolean isOKRemoveParams = (params[1].equalsIgnoreCase("t") || params[1].equalsIgnoreCase("f")) && 
						           (params[2].equalsIgnoreCase("t") || params[2].equalsIgnoreCase("f"));
		if(!isOKRemoveParams){
			pStream.println(USAGE_INFO);
			return false;
		}
		
		return true;
	}
	
}
