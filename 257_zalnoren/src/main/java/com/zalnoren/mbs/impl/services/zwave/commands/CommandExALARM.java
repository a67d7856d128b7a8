/*
 * Runs the alarm/notification console command: params[0] names the subcommand and params[1] the
 * node id, which is resolved through self.ctrl to a device and then to its CCAlarm instance. Each
 * subcommand branch matches only on both its name and an exact parameter count, does its own
 * parsing, prints the outcome and returns; number and I/O errors are reported inside the branch
 * and never propagate. Any combination that matches no branch ends in the usage text, and every
 * other Throwable is printed to the same stream.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCAlarm;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

@LogSource
public class CommandExALARM implements CommandEx{

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExALARM.class);

	/**
	 * Single instance created at class load; getInstance always returns this same object, so
	 * execute must keep no per-call state in fields.
	 */
	private static CommandEx instance = new CommandExALARM();

	public static CommandEx getInstance() {
		return instance;
	}


	public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
		try {
			// Both a subcommand and a node id are needed before anything is looked up; e.g. params
			// of just {"supptp"} print usage and stop.
			if (params.length<2){
				printUsage(pStream);
				return;	
			}

			// Zero is only a placeholder; every path where parsing fails returns before nodeid is
			// used.
			int nodeid = 0;
			try{
				nodeid = Integer.parseInt(params[1]);
			}catch (NumberFormatException e){
				pStream.println("Node id is not a number.");
				printUsage(pStream);
				return;
			}

			// A null result ends the command with a message, since every branch below needs the
			// device.
			ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
			if (dev==null) {
				pStream.println("No device with id: "+nodeid);
				printUsage(pStream);
				return;
			}

			// The returned command class is cast to CCAlarm; null is reported without usage text,
			// since the arguments themselves were valid.
			CCAlarm ccAlarm = (CCAlarm) self.getSecureCommandClassIfAvailable(dev, CCAlarm.COMMAND_CLASS_ALARM, 0);
			if (ccAlarm==null) {
				pStream.println("Device with id: " + nodeid + " does not support Alarm/Notification command class.");
				return;
			}


			// getv1 needs exactly three params, e.g. {"getv1","5","7"} asks node 5 for alarm type
			// 7; with a fourth param this test fails and, matching no other branch, the call ends
			// in usage.
			if(params[0].equals("getv1") && params.length==3){
				try{
					int alarmTypeV1 = Integer.parseInt(params[2]);
					CCAlarm.AlarmReport rep = ccAlarm.getAlarmType(alarmTypeV1);
					pStream.println("AlarmReport: type= " + rep.alarmType + ", severity= "
							+ rep.alarmLevel);
				}catch (NumberFormatException nfe){
					pStream.println("You have entered some incorrect input argument that must be a number.");
					printUsage(pStream);
				}catch (IOException ioe){
					pStream.println("IOException while getting alarm report of node: " + nodeid
							+ ". Error: " + ioe.getMessage());
				}
				return;
			}

			if(params[0].equals("getv2") && params.length==4){
				try{
					int alarmTypeV1 = Integer.parseInt(params[2]);
					int zwaveAlarmType = Integer.parseInt(params[3]);
					// Both types are sent together; per the help text the one not wanted is given
					// as 0, e.g. {"getv2","5","0","6"} asks only by standardized type 6.
					CCAlarm.AlarmReport rep = ccAlarm.getAlarmType(alarmTypeV1, zwaveAlarmType);
					// Unlike getv1, the whole report is printed through its toString.
					pStream.println("AlarmReport: " + rep);
				}catch (NumberFormatException nfe){
					pStream.println("You have entered some incorrect input argument that must be a number.");
					printUsage(pStream);
				}catch (IOException ioe){
					pStream.println("IOException while getting alarm report of node: " + nodeid
							+ ". Error: " + ioe.getMessage());
				}
				return;
			}

			if(params[0].equals("sub") && params.length==3){
				try{
					int alarmType = Integer.parseInt(params[2]);
					// sub and unsub differ only in this second argument: 255 here, 0 in the unsub
					// branch.
					ccAlarm.setAlarmType(alarmType, 255); 
				}catch (NumberFormatException nfe){
					pStream.println("You have entered some incorrect input argument that must be a number.");
					printUsage(pStream);
				}catch (IOException ioe){
					pStream.println("IOException while activating unsolicited alarm/notification reports"
							+ " of node: " + nodeid + ". Error: " + ioe.getMessage());
				}
				return;
			}

			if(params[0].equals("unsub") && params.length==3){
				try{
					int alarmType = Integer.parseInt(params[2]);
					ccAlarm.setAlarmType(alarmType, 0); 
				}catch (NumberFormatException nfe){
					pStream.println("You have entered some incorrect input argument that must be a number.");
					printUsage(pStream);
				}catch (IOException ioe){
					pStream.println("IOException while deactivating unsolicited alarm/notification reports"
							+ " of node: " + nodeid + ". Error: " + ioe.getMessage());
				}
				return;
			}

			if(params[0].equals("supptp") && params.length==2){
				try{
					// The cached report is preferred; the device is queried only when the cache
					// yields null.
					CCAlarm.SupportedAlarmTypesReport suppRep = ccAlarm.getCachedSupportedAlarmTypes();
					if (suppRep==null){
						suppRep = ccAlarm.getSupportedAlarmTypes();
					}
					pStream.println("SupportedAlarmTypesReport: "+suppRep.toString());
				}catch (IOException ioe){
					pStream.println("IOException while getting supported alarm/notification types"
							+ " report of node: " + nodeid + ". Error: " + ioe.getMessage());
				}
				return;
			}

			if(params[0].equals("suppevt") && params.length==3){
				try{
					int notificationType = Integer.parseInt(params[2]);
					CCAlarm.SupportedEventsReport evtRep = null;
					// Cached event bytes are wrapped into a report locally; only a null cache
					// entry triggers a request to the device.
					byte[] evts = ccAlarm.getCachedSupportedEvents(notificationType);
					if (evts==null) {
						evtRep = ccAlarm.getSupportedEvents(notificationType);
					}else{
						evtRep = new CCAlarm.SupportedEventsReport(notificationType, evts);
					}
					pStream.println("SupportedNotificationEventsReport: "+evtRep.toString());					
				}catch (NumberFormatException nfe){
					pStream.println("You have entered some incorrect input argument that must be a number.");
					printUsage(pStream);
				}catch (IOException ioe){
					pStream.println("IOException while getting supported notification events"
							+ " of node: " + nodeid + ". Error: " + ioe.getMessage());
				}

				return;				
			}

			// Reached for an unknown subcommand or for a known one given the wrong parameter
			// count.
			printUsage(pStream);
		}
		catch (Throwable t){
			// Catches anything else, such as a failed cast at the CCAlarm lookup, and prints its
			// stack trace to the console stream instead of letting it escape.
			t.printStackTrace(pStream);
		}
	}

	public CommandInfo getCommandInfo() {
		// Registers the aliases alarm and alm; the final array holds alternating names and help
		// texts, so each name at an even index is followed by its description.
		return new CommandInfo(new String[] {"alarm","alm"},
				"Provides all operations related with alarm/notification reports. There are differences"
				+" in the versions of this command class.\r\n" 
				+"In CCAlarm, Version 1 the alarm types and the their related alarm levels are manufacturer proprietary."
				+" Each manufacturer defines its own alarm types and there is no standardization."
				+" The only allowed console commands is 'getv1'.\r\n"
				+"In CCAlarm, Version 2 there are defined Z-Wave standardized alarm types. This version is backward "
				+"compatible with Version 1 and its manufacturer proprietary alarm types."
				+" The allowed console commands are: 'getv2', 'supptp', 'sub', 'unsub'.\r\n"
				+"In CCAlarm, Version 3(aka CCNotification) the term 'alarm' is replaced with 'notification'."
				+" Some additional features are added, which are not provided in the current implementation "
				+"except for getting the supported alarm/notification type events . Backward compatible is kept."
				+" The allowed console commands are: 'supptp', 'suppevt', 'sub', 'unsub'."
				, new String[] {
				"nodeId","ZWave node to send the command to.",
				"getv1","Gets the value of an alarm. The only argument 'alarmTypeV1' specifies which alarm is being requested."
				+" In CCAlarm,Version 1 the alarm types are manufacturer proprietary."
				+" So they are not standardized by the Z-Wave Alliance.",
				"getv2","Requests the alarm state for a specific alarm type. This command has 2 arguments:"
				+" 'alarmTypeV1' and 'zwaveAlarmType'. Version 2 is backward compatible and it supports"
				+" both alarm types: manufacturer proprietary('alarmTypeV1')"
				+" and standardized by the Z-Wave Alliance('zwaveAlarmType')."
				+" Both arguments are mutually exclusive. So when you use one of the them, the other should"
				+" be fictive(with value 0)." ,
				"sub","Subscribe to receive unsolicited reports for the specified alarm/notification type."
				+" This command is supported from Version 2 and above."
				+" You can subscribe/unsunbscribe only for Z-Wave standardized alarm/notification types.",
				"unsub","Unsubscribe to receive unsolicited reports for the specified alarm/notification type."
				+" This command is supported from Version 2 and above."
				+" You can subscribe/unsunbscribe only for Z-Wave standardized alarm/notification types.",
				"supptp","Request the supported alarm/notification types."
				+" This command is supported from Version 2 and above.",
				"suppevt","Requests the supported Z-Wave standardized events of the specified notification type."
				+" This command is supported from Version 3 and above.", 
				"alarmTypeV1","The manufacturer proprietary alarm type which is requested.",
				"zwaveAlarmType","The Z-Wave standardized alarm type which is requested.",
				"notificationType","The notification type which is requested.",
				"event","The notification event of the related notification type which is requested."
				+ " Each notification type has a list with supported notification events."
		});
	}

	private void printUsage(PrintStream ps){
		// Each usage line starts with CRLF and a tab so the whole text prints as one block through
		// a single println.
		StringBuffer sb = new StringBuffer();
		sb.append("USAGE:");
		sb.append("\r\n\talarm getv1    nodeId alarmTypeV1");
		sb.append("\r\n\talarm getv2    nodeId alarmTypeV1 zwaveAlarmType");
		sb.append("\r\n\talarm sub      nodeId zwaveAlarmType");
		sb.append("\r\n\talarm unsub    nodeId zwaveAlarmType");
		sb.append("\r\n\talarm supptp   nodeId ");
		sb.append("\r\n\talarm suppevt  nodeId notificationType");
		ps.println(sb.toString());
	}

}
