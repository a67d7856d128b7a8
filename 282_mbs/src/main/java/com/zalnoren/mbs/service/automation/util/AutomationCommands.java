/*
 * Provides the "atm" console command group, which lets an operator inspect and drive the
 * automation engine. The constructor opens a service tracker for RuleManager services, with this
 * object as its customizer. addingService stores the tracked service in ruleManeger and
 * removedService clears it, and the rule commands read that field. executeCommand sends each
 * command name or alias to a private handler that writes to the given stream. Listing conditions
 * or commands and running a command look up providers through the bundle context on each call,
 * getting and then ungetting each service. release closes the tracker and drops the context.
 */
package com.zalnoren.mbs.service.automation.util;

import com.zalnoren.mbs.service.automation.command.CommandProvider;
import com.zalnoren.mbs.service.automation.condition.ConditionProvider;
import com.zalnoren.mbs.service.automation.rule.RuleInfo;
import com.zalnoren.mbs.service.automation.rule.RuleManager;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * This class provides "execute" commands on an instance of the 
 * RuleManager service. The RuleManager instance is obtained through
 * a service tracker opened on the bundle context given to the constructor.
 *
 */
public class AutomationCommands implements PluggableCommands, ServiceTrackerCustomizer {

	public AutomationCommands(BundleContext bc) {
		this.bc = bc;
        try {
            // Passing this as customizer routes tracker callbacks to addingService and
            // removedService; open can call addingService at once if a RuleManager is already
            // registered.
            serviceTracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);         
            serviceTracker.open();          
        } catch (InvalidSyntaxException e) {
            // If the filter does not parse, serviceTracker stays null and no RuleManager is
            // tracked.
            e.printStackTrace();
        } 
	}

	
	public void release() {
		// Closing the tracker calls removedService for each tracked service, which sets
		// ruleManeger to null.
		serviceTracker.close();
		serviceTracker = null;
		bc = null;
	}

	
	/**
	 * Prints one line per given rule id, using the string form of the returned RuleInfo; a null
	 * result prints as "null".
	 */
	private void getRule(String[] params, PrintStream pStream) {
		if(params.length == 0) {
			pStream.println("Rule ID must be specified!");
		} else {
			for(int i = 0; i < params.length; i++) {
				String ruleId = params[i];
				RuleInfo ri = ruleManeger.getRule(ruleId);
				pStream.println(ruleId + ":\t" + ri);
			}
		}	
	}
	
	
	/**
	 * The rule is read back after setActive, so the printed line shows its state after the change.
	 */
	private void setActive(String[] params, PrintStream pStream, boolean activate) {
		if(params.length == 0) {
			pStream.println("Rule ID must be specified!");
		} else {
			for(int i = 0; i < params.length; i++) {
				String ruleId = params[i];
				ruleManeger.setActive(ruleId, activate);
				RuleInfo ri = ruleManeger.getRule(ruleId);
				pStream.println(ruleId + ":\t" + ri);
			}
		}	
	}
	
	
	
	private void listRules(PrintStream pStream) {
		String[] rules = ruleManeger.listRuleIDs();
		printArray(rules, pStream);
	}
	
	/**
	 * Prints a bracketed, comma-separated list, e.g. {"a", "b"} gives "[a, b]"; a null or empty
	 * array gives "[]". The loop stops one short so the last element gets no trailing comma.
	 */
	private void printArray(String[] array, PrintStream pStream) {
		pStream.print("[");
		if(array != null && array.length > 0) {
			for(int i = 0; i < array.length - 1; i++) {
				pStream.print(array[i] + ", ");
			}	
			pStream.print(array[array.length - 1]);
		}	
		pStream.println("]");
	}
	
	private void listCond(PrintStream pStream, String[] params) {
		try {

			// With no params the filter is null, so every ConditionProvider service is listed.
			String filter = createFilter(ConditionProvider.CONDITION_TYPE, params);

			ServiceReference[] refs = bc.getServiceReferences(
					ConditionProvider.class.getName(), 
					filter);

			// getServiceReferences returns null rather than an empty array when nothing matches.
			if(refs != null) {
				for(int i = 0; i < refs.length; i++) {
					ConditionProvider cp = (ConditionProvider)bc.getService(refs[i]);
					pStream.print(refs[i].getProperty(
                            ConditionProvider.CONDITION_TYPE) + ":\t");
					printArray(cp.listConditionIDs(), pStream);
					// Ungetting after each use releases the usage count taken by getService.
					bc.ungetService(refs[i]);
				}
			}	
		} catch (InvalidSyntaxException e) {
			e.printStackTrace();
		}		
	}


	private void listCmd(PrintStream pStream, String[] params) {
		try {

			// Same lookup as listCond, keyed on the command type property instead.
			String filter = createFilter(CommandProvider.COMMAND_TYPE, params);

			ServiceReference[] refs = bc.getServiceReferences(
                     CommandProvider.class.getName(), 
                     filter);

			if(refs != null) {
				for(int i = 0; i < refs.length; i++) {
					CommandProvider cp = (CommandProvider)bc.getService(refs[i]);
					pStream.print(refs[i].getProperty(
                            CommandProvider.COMMAND_TYPE) + ":\t");
					printArray(cp.listCommandIDs(), pStream);
					bc.ungetService(refs[i]);
				}
			}	
		} catch (InvalidSyntaxException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Builds an LDAP filter on the given property. For type "command_type", {"x"} gives
	 * "(command_type=x)" and {"x", "y"} gives "(|(command_type=x)(command_type=y))". An empty
	 * array yields null, which means no filter.
	 */
	private String createFilter(String type, String[] params) {
		if(params.length != 0) {

			StringBuffer filter = new StringBuffer();

			filter.append("(");

			if(params.length == 1) {
				filter.append(type).append("=").append(params[0]);					
			} else {
				filter.append("|");
				for(int i = 0; i < params.length; i++) {
					filter.append("(")
					.append(type)
					.append("=")
					.append(params[i])
					.append(")");
				}	
			}		
	
			filter.append(")");
	
			return filter.toString();
		} 
		
		return null;

	}
	

	private void run(PrintStream pStream, String[] params) {
		// Exactly two params are required: the command type, then the command id.
		if(params.length != 2) {
			pStream.println("The parameters cmdType and cmdId are mandatory");
		} else {
			try {
				String filter = 	new StringBuffer().append("(").append(CommandProvider.COMMAND_TYPE).append("=")
                        .append(params[0]).append(")").toString();
	
				ServiceReference[] refs = bc.getServiceReferences(
                         CommandProvider.class.getName(), 
                         filter);

				if(refs == null) {
					pStream.println("There is not command provider of type: " + params[0]);
				} else {
					// The command id is run on every provider registered with that type. The first
					// exception, from the lookup or from runCommand, is printed and skips the
					// remaining providers.
					for(int i = 0; i < refs.length; i++) {
						CommandProvider cp = (CommandProvider) bc.getService(refs[i]);
						cp.runCommand(params[1]);
						bc.ungetService(refs[i]);
					}
				}				
			}  catch (Exception e) {
				e.printStackTrace();
			}
		}			
	}

 	/**
	 * @see	com.zalnoren.util.pcommands.PluggableCommands
	 */
	public void executeCommand(String name, String[] params, PrintStream pStream) {
         // Each command has a long name and a short alias, matching the entries built in
         // getCommandsInfo.
         if("getrule".equals(name) || "grl".equals(name)) {
			getRule(params, pStream);         
         } else if("activate".equals(name) || "act".equals(name)) {
         	setActive(params, pStream, true);
         } else if("deactivate".equals(name) || "dact".equals(name)) {
         	setActive(params, pStream, false);
         } else if("listrules".equals(name) || "lsr".equals(name)) {
         	listRules(pStream);
         } else if("listconditions".equals(name) || "lscond".equals(name)) {
         	listCond(pStream, params);
         } else if("listcommands".equals(name) || "lscmd".equals(name)) {
         	listCmd(pStream, params);
         } else if("run".equals(name)) {
         	run(pStream, params);
         } else {
			pStream.println("Unrecognized command: " + name);
		}
	}

	/**
	 * @see com.zalnoren.util.pcommands.PluggableCommands#getCommandsInfo()
	 */
	public CommandInfo[] getCommandsInfo() {
		// There are seven entries, one per command handled in executeCommand; each parameter array
		// pairs a parameter name with its description.
		CommandInfo[] commands = new CommandInfo[7];
        
		commands[0] = new CommandInfo(new String[] {"getrule", "grl"}, 
				"Get specified rule(s)", 
				new String[] {"ruleId", "Filter rules to be returnd by the command"});
		
		commands[1] = new CommandInfo(new String[] {"activate", "act"}, 
				"Activate specified rule(s)", 
				new String[] {"ruleId", "Specifies rule ids to be activated by the command"});
	
		commands[2] = new CommandInfo(new String[] {"deactivate", "dact"}, 
				"Deactivate specified rule(s)", 
				new String[] {"ruleId(s)", "Specifies rule ids to be deactivated by the command"});

		commands[3] = new CommandInfo(new String[] {"listrules", "lsr"}, 
				"List rules",
				null);

		commands[4] = new CommandInfo(new String[] {"listconditions", "lscond"}, 
				"Lists of ids of condition providers", 
				new String[] {"condType(s)", "Filter condition provider types returned by the command"});
		
		commands[5] = new CommandInfo(new String[] {"listcommands", "lscmd"}, 
				"Lists of ids of command providers",
				new String[] {"cmdType(s)", "Filter command provider types returned by the command"});

		// "run" has no alias, so the second name slot is null.
		commands[6] = new CommandInfo(new String[] {"run", null}, 
				"Run a command specified by the command type and the command id",
				new String[] {"cmdType", "Command type", "cmdId", "Command id"});
		return commands;
	}

	/**
	 * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupHelpMessage()
	 */
	public String getGroupHelpMessage() {
		return "Automation engine commands";        
	}

	/**
	 * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupName()
	 */
	public String getGroupName() {
		return "atm";
	}

	/**
	 * Called by the tracker for each matching RuleManager; the field holds the most recently added
	 * one, and returning it makes the tracker keep tracking that service.
	 */
	public Object addingService(ServiceReference ref) {
		ruleManeger = (RuleManager)bc.getService(ref);
		return ruleManeger;
	}

	public void modifiedService(ServiceReference ref, Object serv) {		
		// nothing to do
	}
 
	/**
	 * Sets ruleManeger to null whenever any tracked service is removed.
	 */
	public void removedService(ServiceReference ref, Object serv) {
		ruleManeger = null;
	}


	/**
	 * An OR filter with a single operand, matching services registered under the RuleManager
	 * interface name.
	 */
	private static final String FILTER = new StringBuffer().append("(|")
    .append("(objectClass=").append(RuleManager.class.getName()).append(")")
    .append(')')
    .toString();
	private BundleContext bc;
	private ServiceTracker serviceTracker;
	private RuleManager ruleManeger;
}

/*
 * Commands
 
 * getrule 
 
 * activate 
 * 
 * deactivate
 * 
 * listrules 
 * 
 * listconditions [conditiontype]
 * 
 * listcommands [commandType] 
 * 
 */
