/*
 * Provides the "http" console command group for the Http Service. executeCommand dispatches on the
 * command name: "list"/"ls" copies the entries of HttpActivator.defHttpServiceFactory.aliases into
 * a new Vector, sorted by one key, and prints them as a table. "rp" reads or sets the static
 * HttpServiceImpl.redirect field, which is state shared with that class. getCommandsInfo describes
 * only the list command and its flags.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

class HttpPluggable implements PluggableCommands {
	
	public CommandInfo[] getCommandsInfo() {
		CommandInfo[] commands = new CommandInfo[1];
		commands[0] = new CommandInfo(new String[]{"list","ls"},"Prints all aliases, registered in the Http Service",
				new String[] {"[-a], [-A]", "Shows the list of alias registrations sorted by alias", "[-r], [-R]", "Shows the list of alias registrations sorted by resource path", "[-b], [-B]", "Shows the list of alias registrations sorted by id of bundle owner"});
		return commands;
	}

	public String getGroupName() {
		return "http";
	}

	public void executeCommand(String cmdName, String[] cmdParams, PrintStream output) {
		if((cmdName.equals("list")) || (cmdName.equals("ls"))) {
			printAliases(output, cmdParams);
		} else if(cmdName.equals("rp")) {
			// With no parameters the current redirect is only shown. "none" clears it to null, and
			// any other first parameter becomes the new redirect; later parameters are ignored.
			if(cmdParams.length == 0) {
				output.println(HttpServiceImpl.redirect == null ? "No Redirect Page" : "Redirect Page: " + HttpServiceImpl.redirect);
			} else {
				if("none".equals(cmdParams[0])) {
					HttpServiceImpl.redirect = null;
					output.println("No Redirect Page");
				} else {
					HttpServiceImpl.redirect = cmdParams[0];
					output.println("Redirect Page: " + HttpServiceImpl.redirect);
				}
			}
		} else {
			output.println("No such command!");
		}
	}

	public String getGroupHelpMessage() {
		return "Holds the commands of the Http Bundle";
	}
	
	private void printAliases(PrintStream output, String[] params) {
		if(params != null && params.length > 0) {
			// Flags are matched case-insensitively, and the first recognised flag wins and
			// returns. Unknown flags are reported and skipped, so "-x -B" prints "Unsupported
			// parameter:-x" and then the table sorted by bundle id. If no flag is recognised, no
			// table is printed.
			for(int i = 0; i < params.length; i++) {
				if (params[i].toLowerCase().equals("-a")) {
					printSortedByAlias(output);
					return;
				} else if (params[i].toLowerCase().equals("-r")) {
					printSortedByRegistration(output);
					return;
				} else if (params[i].toLowerCase().equals("-b")) {
					printSortedByBundleId(output);
					return;
				} else {
					output.print("Unsupported parameter:");
					output.println(params[i]);	
				}
			}
		} else {
			printSortedByAlias(output);
		}
	}
	
	private void printSortedByAlias(PrintStream output) {
		Vector aliases = new Vector(HttpActivator.defHttpServiceFactory.aliases.size());
		AliasPropertiesImpl ap;
		for(Enumeration e = HttpActivator.defHttpServiceFactory.aliases.elements(); e.hasMoreElements(); ) {
			ap = (AliasPropertiesImpl)e.nextElement();
			// Insertion sort: each entry goes before the first kept entry whose alias is greater
			// or equal, or at the end. For example, inserting c into [b, d] gives [b, c, d].
			if(aliases.isEmpty()) {
				aliases.addElement(ap);
			} else {
				// l is fixed before the loop, so an append at the last old index does not extend
				// the scan.
				int l = aliases.size();
				for(int i = 0; i < l; i++) {
					if(((AliasPropertiesImpl)aliases.elementAt(i)).alias.compareTo(ap.alias) >= 0) {
						aliases.insertElementAt(ap, i);
						break;
					} else if(i == aliases.size() - 1) {
						aliases.addElement(ap);
					}
				}
			}
		}
		printAliasRegistrations(output, aliases);
	}
	
	private void printSortedByBundleId(PrintStream output) {
		Vector aliases = new Vector(HttpActivator.defHttpServiceFactory.aliases.size());
		Object ap;
		long bId;
		for(Enumeration e = HttpActivator.defHttpServiceFactory.aliases.elements(); e.hasMoreElements(); ) {
			ap = e.nextElement();
			bId = ((AliasPropertiesImpl)ap).bId;
			if(aliases.isEmpty()) {
				aliases.addElement(ap);
			} else {
				int l = aliases.size();
				for(int i = 0; i < l; i++) {
					// Same insertion scheme as for aliases, giving ascending bundle ids; equal ids
					// put the newer entry first.
					if(((AliasPropertiesImpl)aliases.elementAt(i)).bId >= bId) {
						aliases.insertElementAt(ap, i);
						break;
					} else if(i == aliases.size() - 1) {
						aliases.addElement(ap);
					}
				}
			}
		}
		printAliasRegistrations(output, aliases);
	}
	
	private void printSortedByRegistration(PrintStream output) {
		Vector aliases = new Vector(HttpActivator.defHttpServiceFactory.aliases.size());
		AliasPropertiesImpl ap;
		String resPath;
		String tempPath;
		for(Enumeration e = HttpActivator.defHttpServiceFactory.aliases.elements(); e.hasMoreElements(); ) {
			ap = (AliasPropertiesImpl)e.nextElement();
			if(aliases.isEmpty()) {
				aliases.addElement(ap);
			} else {
				int l = aliases.size();
				// A null resourcePath marks a servlet registration. It sorts under the text
				// "Servlet Registration", using the same ordinal String comparison as real paths.
				resPath = ap.resourcePath == null ? "Servlet Registration" : ap.resourcePath;
				for(int i = 0; i < l; i++) {
					tempPath = ((AliasPropertiesImpl)aliases.elementAt(i)).resourcePath == null ? "Servlet Registration" : ((AliasPropertiesImpl)aliases.elementAt(i)).resourcePath;
					if(tempPath.compareTo(resPath) >= 0) {
						aliases.insertElementAt(ap, i);
						break;
					} else if(i == aliases.size() - 1) {
						aliases.addElement(ap);
					}
				}
			}
		}
		printAliasRegistrations(output, aliases);
	}
	
	private void printAliasRegistrations(PrintStream output, Vector aliases) {
		AliasPropertiesImpl ap;
		// Column widths match the padding below: "Alias" plus 19 spaces is 24 characters, and
		// "Resource Path" plus 33 spaces is 46.
		output.println("\nAlias                   Resource Path                                 Bundle Id\n-------------------------------------------------------------------------------\n");
		for(Enumeration e = aliases.elements(); e.hasMoreElements(); ) {
			ap = (AliasPropertiesImpl)e.nextElement();
			output.print(ap.alias);
			// Pads to the 24-character Alias column, given the alias length.
			PCommandsUtils.printSpaces(output, 24, ap.alias.length());
			if(ap.resourcePath != null) {
				output.print(ap.resourcePath);
				PCommandsUtils.printSpaces(output, 46, ap.resourcePath.length());
			} else {
				// The literal is 20 letters plus 26 spaces, filling the same 46-character column
				// as a padded resource path.
				output.print("Servlet Registration                          ");
			}
			output.print(ap.bId);
			output.println();
		}
		output.println();
	}

}
