/*
 * Holds the English text for the policy command group. It has help and parameter descriptions for
 * getCommandsInfo, section titles and column values for listings, and error messages that
 * PolicyCommands fills with NLS.fmt. The class extends NLS, and BUNDLE_NAME names a resource
 * bundle in this package.
 */
package com.zalnoren.mbs.impl.services.policy.commands;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS
{
	public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.policy.commands.messages";
	public static final String LOCALE = "";

	/**
	 * CMD_LIST_* texts describe the list command options. The CMD_LIST_TITLE_* values are printed
	 * as section headings in listings.
	 */
	public static final String CMD_LIST_PARAM_VERBOSE = "Verbose operations.";
	public static final String CMD_LIST_TITLE_FUNCTIONS = "Functions:";
	/**
	 * CMD_POLICY_PARAM_* texts describe set-policy. The -a, -d, -m and -mm flags affect only the
	 * next function token, and doSetPolicy then resets them to allow, immutable and not member
	 * mutable.
	 */
	public static final String CMD_POLICY_PARAM_MEMBERMUTABLE = "Sets the 'memberMutable' flag for the next encoded function. Default is immutable.";
	public static final String CMD_LIST_TITLE_POLICY = "  Policy: ";
	public static final String CMD_POLICY_PARAM_MUTABLE = "Sets the 'mutable' flag for the next encoded function. Default is immutable.";
	public static final String CMD_LIST_PARAM_FI = "Select function or identity (respectively). If not specified both are listed.";
	public static final String CMD_LIST_PARAM_FILTER = "An optional sub-string search matched against function/identity UID, name or description.";
	public static final String CMD_DEL_HELP = "Deletes existing function or identity.";
	public static final String CMD_POLICY_PARAM_DENY = "Sets the 'deny' flag for the next encoded function.";
	/**
	 * CMD_PARAM_LOCALE is shared by every command, and the locale is passed to the name and
	 * description getters.
	 */
	public static final String CMD_PARAM_LOCALE = "Use this locale when obtaining the name/description of the entities.";
	public static final String CMD_LIST_TITLE_PROPS = "  Properties:";
	public static final String CMD_LIST_TITLE_MEMBERS = "  Members:";
	public static final String CMD_DEL_PARAM_FI = "Update function or identity (respectively).";
	public static final String CMD_DEL_PARAM_TYPE = "Specify the type of function/identity to delete.";
	public static final String CMD_DEL_PARAM_ID = "Specify the UID of function/identity to delete.";
	public static final String CMD_NEW_HELP = "Creates a new function or identity.";
	public static final String CMD_POLICY_PARAM_ENTRY = "Specifies the policy entry.";
	public static final String CMD_POLICY_PARAM_ID = "Specify the UID of identity.";
	public static final String CMD_POLICY_PARAM_FUNCTION = "The function, specified by its type and UID.";
	public static final String CMD_NEW_PARAM_ENCODED = "The string-encoded function/identity/group.";
	public static final String CMD_POLICY_PARAM_TYPE = "Specify the type of identity.";
	public static final String CMD_NEW_PARAM_ID = "Create the entity using the specified UID.";
	public static final String CMD_NEW_PARAM_FIG = "Create function, identity or identity Group (respectively).";
	public static final String CMD_MEMBERS_PARAM_ID = "Specify the UID of identity group to update.";
	public static final String CMD_POLICY_HELP = "Sets the policy for a identity.";
	public static final String CMD_MEMBERS_PARAM_TYPE = "Specify the type of identity to update.";
	public static final String CMD_NEW_PARAM_TYPE = "Create entity of the specified function/identity type.";
	public static final String CMD_MEMBERS_HELP = "Sets the identity group members.";
	public static final String CMD_POLICY_PARAM_ALLOW = "Sets the 'allow' flag for the next encoded function.";
	public static final String CMD_LIST_HELP = "Lists the functions and identities.";
	public static final String CMD_UPDATE_HELP = "Updates existing function or identity.";
	public static final String CMD_LIST_TITLE_IDENTITIES = "Identities:";
	public static final String CMD_UPDATE_PARAM_ID = "Specify the UID of function/identity to update.";
	public static final String CMD_UPDATE_PARAM_FI = "Update function or identity (respectively).";
	/**
	 * Member UIDs are looked up with the group's own type. The description tells the user that no
	 * separate type can be given per member.
	 */
	public static final String CMD_MEMBERS_PARAM_UIDS = "A list of identity IDs to be added as a group members. The type is the same as the group type.";
	public static final String CMD_LIST_PARAM_ID = "List the identity or function that has the specified UID.";
	public static final String CMD_LIST_PARAM_TYPE = "List only identities or function of the specified type.";
	public static final String CMD_UPDATE_PARAM_TYPE = "Specify the type of function/identity to update.";
	public static final String CMD_UPDATE_PARAM_ENCODED = "The string-encoded function/identity/group.";
	public static final String CMD_HELP = "Holds the Policy Admin commands.";

	/**
	 * ERR_* messages are printed to the command's writer instead of being thrown. The command then
	 * stops without changing anything, except in set-policy, where ERR_MISSING_PARAM_FUNCTIONS is
	 * printed and processing continues.
	 */
	public static final String ERR_MISSING_PARAM_ENCODED = "You must specify the encoded function/identity parameter.";
	public static final String ERR_MISSING_PARAM_TYPE = "You must specify -t <type> to select the function/identity type.";
	/**
	 * The {0} placeholder gets the whole offending token, for example a token without '@'.
	 */
	public static final String ERR_BAD_ENCODING_FUNCTION = "Error! Invalid encoded function: {0}";
	public static final String ERR_MISSING_PARAM_ID = "You must specify -id <uid> to set the UID of the function/identity.";
	public static final String ERR_MISSING_PARAM_FUNCTIONS = "You have to specify list of functions and access modifier.";
	/**
	 * {0} is the group type and {1} is the member UID that could not be found.
	 */
	public static final String ERR_NOT_A_MEMBER = "Unable to find member with type {0} and UID {1}.";
	/**
	 * {0} gets the match count as a string. It is printed when a lookup does not return exactly
	 * one identity, including zero.
	 */
	public static final String ERR_MULTIPLE_IDS = "Operation failed! Exactly one identity expected to match the given paramers. Currently {0} matches!";
	public static final String ERR_MISSING_PARAM_FI = "You must specify either -f or -i to select function or identity respectively.";
	/**
	 * In both not-found messages, {0} is the type and {1} is the UID, in that argument order.
	 */
	public static final String ERR_NOT_FOUND_FUNCTION = "Error! Unable to find function with type {0} and UID {1}.";
	public static final String ERR_NOT_FOUND_IDENTITY = "Error! Unable to find identity with type {0} and UID {1}.";
	public static final String ERR_NOT_A_GROUP = "The identity with type {0} and UID {1} is not a group!";

	/**
	 * These fill the "Group?" column of the identity table: "group" for an IdentityGroup and
	 * "member" otherwise.
	 */
	public static final String IDENTITY_MEMBER = "member";
	public static final String IDENTITY_GROUP = "group";

	/**
	 * All members are static constants, so no instance is ever needed.
	 */
	private Messages()
	{
	    //do not instantiate
	}
}
