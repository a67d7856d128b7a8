/*
 * Implements the console commands "metadata"/"md" and "datatypes"/"dt" on top of a ZCL metadata
 * service. executeCommand routes by name to metadata or datatypes. metadata looks at the first
 * parameter and sends cluster queries to lookupCluster and profile or device queries to the
 * lookUp* helpers. lookupCluster parses option flags into nullable locals and rejects conflicting
 * options. It then resolves a ClusterDescription from the manufacturer, profile or general source,
 * and can narrow the result to one attribute or received command. Every result and every error
 * message is written as text to the caller's PrintStream, mostly built by MessageBuilder.
 */
package com.zalnoren.mbs.impl.services.zigbee.commands.sets;

import com.zalnoren.mbs.impl.services.zigbee.commands.CommandSet;
import com.zalnoren.mbs.impl.services.zigbee.commands.MessageBuilder;
import com.zalnoren.mbs.impl.services.zigbee.commands.Util;
import com.zalnoren.mbs.services.zigbee.metadata.provider.AttributeDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterSectionDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.DeviceDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ProfileDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

public class ZCLMetaDataCommandSet implements CommandSet {
	/**
	 * Metadata source queried by every lookup in this class.
	 */
	private final ZCLMetaDataService zclMD;

	public ZCLMetaDataCommandSet(final ZCLMetaDataService theZclMD) {
		this.zclMD = theZclMD;
	}

	/**
	 * Returns the infos array that describes both commands and their options.
	 */
	public CommandInfo[] getCommandsInfo() {
		return infos;
	}

	/**
	 * The switch on the first character only narrows the choice; the full or short name must still
	 * match exactly. Any other name produces no output.
	 */
	public void executeCommand(final String command, final String[] params, final PrintStream writer) {
		switch (command.charAt(0)){
			case 'm' :
				if("metadata".equals(command) || "md".equals(command)) {
					metadata(params, writer);
				}
				break;
			case 'd' :
				if("datatypes".equals(command) || "dt".equals(command)) {
					datatypes(params, writer);
				}
				break;
		}
	}

	/**
	 * The bounds 0 and 0 mean datatypes takes no parameters; if Util.checkParameters returns
	 * false, nothing more is printed here.
	 */
	private void datatypes(String[] params, final PrintStream writer) {
		if (!Util.checkParameters(params, writer, 0, 0)) {
			return;
		}
		writer.println(MessageBuilder.buildDatatypesString());
	}

	/**
	 * Every option starts as null or false, so the checks after the loop can tell an omitted
	 * option from a given one.
	 */
	private void lookupCluster(String[] params, final PrintStream writer) {
		Integer clusterId = null, revision = null, manufacturer = null, commandId = null;
		ClusterDescription.Hierarchy hierarchy = null;
		Integer profileId = null, attributeId = null;
		Boolean isServerSide = null;
		boolean listRevisions = false;

		// This method is only reached when params[0] is "-c" or "-lr", so a single parameter means
		// the flag alone. A lone "-lr" also gets the missing-cluster-id message.
		if (params.length == 1){
			writer.println("Failed to parse parameter:  missing cluster id!");
			return;
		}
		// Each option that takes a value advances i with ++i, so the value is not read again as a
		// flag. Tokens that match no option are skipped without a message.
		for (int i = 0; i < params.length; i++) {
			// parse cluster
			if ("-c".equals(params[i])) {
				if (i + 1 == params.length) {
					writer.println("Failed to parse parameter:  missing cluster id!");
					return;
				}
				try {
					// Integer.decode accepts decimal, "0x"/"#" hex and leading-zero octal. For
					// example "0x0006" and "6" both give 6, while "010" gives 8.
					clusterId = Integer.decode(params[++i]);
				} catch (NumberFormatException nfe) {
					writer.println("Failed to parse parameter:  cluster id " + params[i] + "!");
					return;
				}
			}
			if ("-r".equals(params[i])) {
				if (i + 1 == params.length) {
					writer.println("Failed to parse parameter:  missing revision!");
					return;
				}
				try {
					// The revision uses parseInt, so only decimal is accepted; "0x1" is reported
					// as a parse failure.
					revision = Integer.parseInt(params[++i]);
				} catch (NumberFormatException nfe) {
					writer.println("Failed to parse parameter:  revision " + params[i] + "!");
					return;
				}
			} else if ("-h".equals(params[i])) {
				if (i + 1 == params.length) {
					writer.println("Failed to parse parameter:  missing hierarchy!");
					return;
				}
				final String sHierarchy = params[++i];
				if ("b".equals(sHierarchy)) {
					hierarchy = ClusterDescription.Hierarchy.BASE;
				} else if ("d".equals(sHierarchy)) {
					hierarchy = ClusterDescription.Hierarchy.DERIVED;
				} else {
					writer.println("Failed to parse parameter:  allowed hierarchy parameters are \"b\" or \"d\"!");
					return;
				}
			} else if ("-p".equals(params[i])) {
				if (i + 1 == params.length) {
					writer.println("Failed to parse parameter:  missing profile id!");
					return;
				}
				try {
					profileId = Integer.decode(params[++i]);
				} catch (NumberFormatException nfe) {
					writer.println("Failed to parse parameter:  profile id " + params[i] + "!");
					return;
				}
			} else if ("-mc".equals(params[i])) {
				if (i + 1 == params.length) {
					writer.println("Failed to parse parameter:  missing manufacturer code!");
					return;
				}
				try {
					manufacturer = Integer.decode(params[++i]);
				} catch (final NumberFormatException nfe) {
					writer.println("Failed to parse parameter:  manufacturer " + params[i] + "!");
					return;
				}
			} else if ("-lr".equals(params[i])) {
				// -lr is a bare switch and consumes no value.
				listRevisions = true;
			} else if ("-sa".equals(params[i]) || "-ca".equals(params[i])) {
				if (i + 1 == params.length) {
					writer.println("Failed to parse parameter:  missing attribute id!");
					return;
				}
				try {
					attributeId = Integer.decode(params[++i]);
				} catch (final NumberFormatException nfe) {
					writer.println("Failed to parse parameter:  attribute id " + params[i] + "!");
				}
				// After ++i, params[i - 1] is the flag just matched, so "-sa" means server side
				// and "-ca" means client side. If several of -sa/-ca/-sc/-cc are given, the last
				// one decides isServerSide.
				isServerSide = "-sa".equals(params[i - 1]);
			} else if ("-sc".equals(params[i]) || "-cc".equals(params[i])) {
				if (i + 1 == params.length) {
					writer.println("Failed to parse parameter:  missing command id!");
					return;
				}
				try {
					commandId = Integer.decode(params[++i]);
				} catch (final NumberFormatException nfe) {
					writer.println("Failed to parse parameter:  command id " + params[i] + "!");
				}
				isServerSide = "-sc".equals(params[i - 1]);
			}
		}
		// A cluster id is required in every mode, including revision listing.
		if (clusterId == null) {
			writer.println("Failed to parse parameter:  missing cluster id!");
			return;
		}
		// -p and -mc choose different description sources, so giving both is rejected.
		if (profileId != null && manufacturer != null) {
			writer.println("Only one of the options -p and -mc is allowed!");
			return;
		}
		if (listRevisions && revision != null) {
			writer.println("Only one of the options -lr and -r is allowed!");
			return;
		}

		int[] revisions = null;
		String revisionsHeaderMessage = null;
		// Revision listing returns before any cluster lookup. Hierarchy defaults to BASE in each
		// branch, and the source is the manufacturer extension if -mc was given, else the profile
		// if -p was given, else the general clusters.
		if (listRevisions) {
			if (manufacturer != null) {
				revisions = zclMD.getClusterExtensionRevisions(clusterId, hierarchy == null ? ClusterDescription.Hierarchy.BASE : hierarchy, manufacturer);
				revisionsHeaderMessage = "Revisions of cluster with id 0x" + Integer.toHexString(clusterId) + " and manufacturer code 0x" + Integer.toHexString(manufacturer) + ":";
			} else if (profileId != null) {
				final ProfileDescription profDescription = zclMD.getProfileDescription(profileId);
				if (profDescription == null) {
					writer.println("No profile description available for id 0x" + Integer.toHexString(profileId) + "!");
					return;
				}
				revisions = profDescription.getClusterRevisions(clusterId, hierarchy == null ? ClusterDescription.Hierarchy.BASE : hierarchy);
				revisionsHeaderMessage = "Revisions of cluster with id 0x" + Integer.toHexString(clusterId) + " and profile id 0x" + Integer.toHexString(profileId) + ":";
			} else {
				revisions = zclMD.getGeneralClusterRevisions(clusterId, hierarchy == null ? ClusterDescription.Hierarchy.BASE : hierarchy);
			}
			writer.println();
			// The header is printed only when at least one revision exists; only the general
			// branch builds its header here. buildClusterRevisionString is still called when
			// revisions is null or empty.
			if (revisions != null && revisions.length > 0) {
				if (revisionsHeaderMessage == null) {
					revisionsHeaderMessage = "Revisions of public cluster with id 0x" + Integer.toHexString(clusterId) + ":";
				}
				writer.println(revisionsHeaderMessage);
			}
			writer.println(MessageBuilder.buildClusterRevisionString(revisions));
			return;
		}

		// lookup the cluster
		ClusterDescription cluster = null;
		// Defaults for a direct lookup. For example "md -c 0x6" asks the general source for
		// cluster 6 at revision 0 with the BASE hierarchy.
		revision = revision == null ? 0 : revision;
		hierarchy = hierarchy == null ? ClusterDescription.Hierarchy.BASE : hierarchy;
		if (manufacturer != null) {
			cluster = zclMD.getClusterExtension(clusterId, revision, hierarchy, manufacturer);
		} else {
			if (profileId != null) {
				ProfileDescription profDescription = zclMD.getProfileDescription(profileId);
				if (profDescription == null) {
					writer.println("No profile description available for id 0x" + Integer.toHexString(profileId) + "!");
					return;
				}
				cluster = profDescription.getClusterDescription(clusterId, revision, hierarchy);
			} else {
				cluster = zclMD.getGeneralClusterDescription(clusterId, revision, hierarchy);
			}
		}

		if (cluster == null) {
			writer.println("No meta data found for the specified cluster.");
			return;
		}

		// An attribute lookup and a command lookup cannot be combined. With neither given, the
		// whole cluster description is printed.
		if (attributeId != null && commandId != null) {
			writer.println("Only one of the options -sa, -ca, -sc, -cc options is allowed!");
		} else
			if (attributeId != null) {
				// isServerSide is unboxed here; it is assigned in the same branch that assigns
				// attributeId.
				lookUpAttribute(writer, cluster, attributeId, isServerSide

				);
			} else
				if (commandId != null) {
					lookUpCommand(writer, cluster, commandId, isServerSide);
				} else {
					writer.println(MessageBuilder.buildClusterDescriptionString(cluster));
				}
	}

	/**
	 * Accepts between 1 and 10 parameters. For example "md -c 0x6 -sa 0" goes to lookupCluster,
	 * which prints server attribute 0 of cluster 6.
	 */
	private void metadata(String[] params, PrintStream writer) {
		if (!Util.checkParameters(params, writer, 1, 10)) {
			return;
		}
		if ("-c".equals(params[0]) || "-lr".equals(params[0])) {
			lookupCluster(params, writer);
			return;
		} else if ("-p".equals(params[0])) {
			// Profile forms are recognised by position. "md -p" lists all profiles, "md -p 0x104"
			// prints one profile, "md -p 0x104 -d" lists its devices, and "md -p 0x104 -d 0x100"
			// prints one device; "-d" is recognised only as the third token.
			if (params.length == 1) {
				lookUpAllProfiles(writer);
			} else if (params.length == 2) {
				lookUpProfile(writer, params[1]);
			} else if ("-d".equals(params[2])) {
				if (params.length == 3) {
					lookUpAllDevices(writer, params[1]);
				} else if (params.length == 4) {
					lookUpDevice(writer, params[1], params[3]);
				} else {
					writer.println("Wrong number of arguments provided!");
				}
			} else {
				writer.println("The passed parameter could not be recognized: " + params[2]);
			}
		} else {
			writer.println("The passed parameter could not be recognized: " + params[0]);
		}
		return;
	}

	private void lookUpCommand(PrintStream writer, ClusterDescription clusterDescription, Integer commandId, boolean isServerCommand) {
		// Picks the server or client section and looks up the command by id among that section's
		// received commands.
		final ClusterSectionDescription clusterSectionDescription = (isServerCommand ? clusterDescription.getServerSectionDescription() : clusterDescription.getClientSectionDescription());
		final CommandDescription commandDescription = clusterSectionDescription.getReceivedCommandDescription(commandId);
		if (commandDescription == null) {
			writer.println("No meta data found for the specified command.");
			return;
		}
		writer.println(MessageBuilder.buildCommandDescriptionString(commandDescription));
	}

	private void lookUpAttribute(PrintStream writer, ClusterDescription clusterDescription, Integer attributeId, boolean isServerAttribute) {
		// The attribute is looked up only in the chosen side's section, so the same id can give a
		// result with -sa and none with -ca.
		final ClusterSectionDescription clusterSectionDescription = (isServerAttribute ? clusterDescription.getServerSectionDescription() : clusterDescription.getClientSectionDescription());
		final AttributeDescription attributeDescription = clusterSectionDescription.getAttributeDescription(attributeId);
		if (attributeDescription == null) {
			writer.println("No meta data found for the specified attribute.");
			return;
		}
		writer.println(MessageBuilder.buildAttributeDescriptionString(attributeDescription));
	}

	/**
	 * Help entries for both commands. Each option array alternates an option syntax string with
	 * its description, and "datatypes" has null because it takes no options.
	 */
	private final CommandInfo[] infos = new CommandInfo[] {
		new CommandInfo(
			new String[] {"metadata", "md"},
			"Looks up a cluster, profile, device, attribute or command in the metadata service.",
			new String[] {
				"[-c] clusterId", "Looks up the cluster with the specified identifier.",
				"[-r] revision", "Looks up cluster with the specified revision. If no revision is provided, the lowest available is returned.",
				"[-lr] ", "Lists the revisions of a cluster.",
				"[-h] \"b\"|\"d\"", "Looks up cluster with the specified hierarchy: \"b\" for base or \"d\" for derived. If no revision is provided \"base\" is considerd.",
				"[-p] profileId", "Looks up the profile with the specified identifier. If no ID is provided lists all available profiles.",
				"[-d] deviceId", "Looks up the device with the specified identifier. You must specify a profile.",
				"[-mc] manufacturerCode", "Looks up the cluster with the specified manufacturer code. Used together with [-c] option.",
				"[-sa] attributeId", "Looks up the server cluster section attribute with the specified identifier. You must specify a cluster.",
				"[-ca] attributeId", "Looks up the client cluster section attribute with the specified identifier. You must specify a cluster.",
				"[-sc] commandId", "Looks up the server cluster section received command with the specified identifier. You must specify a cluster.",
				"[-cc] commandId", "Looks up the client cluster section received with the specified identifier. You must specify a cluster."
			}
		),
		new CommandInfo(
			new String[] {"datatypes", "dt"},
			"Lists the identifier to data type mappings.",
			null
		)
	};

	/**
	 * Parses the id with Integer.decode, so hex such as "0x104" is accepted. Prints the profile
	 * only when the service knows it.
	 */
	private void lookUpProfile(PrintStream writer, String stringProfileID) {
		int profileID = -1;
		try {
			profileID = Integer.decode(stringProfileID);
		} catch (NumberFormatException nfe) {
			writer.println("Failed to parse parameter: " + stringProfileID);
			return;
		}
		final ProfileDescription profileDescription = zclMD.getProfileDescription(profileID);
		if (profileDescription == null) {
			writer.println("No meta data found for the specified profile.");
			return;
		}
		// lookUpAllDevices calls the same builder with the last flag set to false.
		writer.println(MessageBuilder.buildProfileString(profileDescription, zclMD, true, true));
	}

	private void lookUpAllProfiles(PrintStream writer) {
		writer.println(MessageBuilder.buildProfilesString(zclMD));
	}

	private void lookUpDevice(final PrintStream writer, final String stringProfileID, final String stringDeviceID) {
		int profileID = -1;
		try {
			profileID = Integer.decode(stringProfileID);
		} catch (NumberFormatException nfe) {
			writer.println("Failed to parse parameter: " + stringProfileID);
			return;
		}
		ProfileDescription profileDescription = zclMD.getProfileDescription(profileID);
		if (profileDescription == null) {
			writer.println("No meta data found for the specified profile.");
			return;
		}

		// The device id is parsed only after the profile is found, so an unknown profile is
		// reported before a malformed device id.
		int deviceID = -1;
		try {
			deviceID = Integer.decode(stringDeviceID);
		} catch (NumberFormatException nfe) {
			writer.println("Failed to parse parameter: " + stringDeviceID);
			return;
		}
		// Device ids are looked up within the given profile, not across all profiles.
		final DeviceDescription deviceDescription = profileDescription.getDeviceDescription(deviceID);
		if (deviceDescription == null) {
			writer.println("No meta data found for the specified device.");
			return;
		}
		writer.println(MessageBuilder.buildDeviceDescriptionString(deviceDescription, zclMD));
	}

	private void lookUpAllDevices(final PrintStream writer, final String stringProfileID) {
		int profileID = -1;
		try {
			profileID = Integer.decode(stringProfileID);
		} catch (NumberFormatException nfe) {
			writer.println("Failed to parse parameter: " + stringProfileID);
			return;
		}
		writer.println(MessageBuilder.buildProfileString(zclMD.getProfileDescription(profileID), zclMD, true, false));
	}

}
