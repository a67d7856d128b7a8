/*
 * Implements the policy console command group on top of a PolicyAdmin. It lists, creates, updates
 * and deletes functions and identities, sets an identity's policy and sets a group's members.
 * executeCommand parses the raw arguments into a PolicyParams and dispatches by command name or
 * alias. Each handler validates the parsed options, looks entities up through PolicyAdmin, applies
 * the change and prints the result as padded table rows. Identity lookups go through getIdentity,
 * which insists on exactly one match, and exceptions from the handlers leave executeCommand
 * wrapped in a RuntimeException.
 */
package com.zalnoren.mbs.impl.services.policyadmin.commands;

import com.zalnoren.mbs.services.policy.Function;
import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.IdentityGroup;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.policy.PolicyElement;
import com.zalnoren.mbs.services.policy.PolicyException;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * Holds the Policy Admin commands.
 */
class PolicyCommands implements PluggableCommands {
    /**
     * Every lookup and change goes through this service; the constructor sets it once.
     */
    private final PolicyAdmin policyAdmin;

    /**
     * Built on the first getCommandsInfo call and reused after that.
     */
    private CommandInfo[] commandInfos;

    /**
     * The labels are spaced as headers over the padded columns that the print methods write
     * beneath them.
     */
    private static final String HEADER_IDENTITY = "UID                 Type                Group?    Name                Description"; //$NON-NLS-1$

    private static final String HEADER_FUNCTION = "UID                 Type                Name                 Description"; //$NON-NLS-1$

    /**
     * Constructor for PolicyCommands.
     * 
     */
    PolicyCommands(PolicyAdmin pPolicyAdmin) {
        this.policyAdmin = pPolicyAdmin;
    }

    /**
     * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupName()
     */
    public String getGroupName() {
        return "policy"; //$NON-NLS-1$
    }

    /**
     * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupHelpMessage()
     */
    public String getGroupHelpMessage() {
        return Messages.CMD_HELP;
    }

    /**
     * @see com.zalnoren.util.pcommands.PluggableCommands#getCommandsInfo()
     */
    public CommandInfo[] getCommandsInfo() {
        // The array has one entry per command handled in executeCommand, six in all. Each entry
        // pairs the names with a help text and then alternates option syntax with its description.
        if (null == commandInfos) {
            int i = 0;
            commandInfos = new CommandInfo[6];
            commandInfos[i++] = new CommandInfo(new String[] { "list", "ls" }, //$NON-NLS-1$ //$NON-NLS-2$
                    Messages.CMD_LIST_HELP, new String[] { "[-f|-i]", Messages.CMD_LIST_PARAM_FI, //$NON-NLS-1$
                            "[-v]", Messages.CMD_LIST_PARAM_VERBOSE, //$NON-NLS-1$
                            "[-t <type>]", Messages.CMD_LIST_PARAM_TYPE, //$NON-NLS-1$
                            "[-id <uid>]", Messages.CMD_LIST_PARAM_ID, //$NON-NLS-1$
                            "[-l <locale]", Messages.CMD_PARAM_LOCALE, //$NON-NLS-1$
                            "[filter]", Messages.CMD_LIST_PARAM_FILTER }); //$NON-NLS-1$

            commandInfos[i++] = new CommandInfo(new String[] { "create", "c" }, //$NON-NLS-1$ //$NON-NLS-2$
                    Messages.CMD_NEW_HELP, new String[] { "<-f|-i|-g>", Messages.CMD_NEW_PARAM_FIG, //$NON-NLS-1$
                            "<-t <type>>", Messages.CMD_NEW_PARAM_TYPE, //$NON-NLS-1$
                            "<-id <uid>>", Messages.CMD_NEW_PARAM_ID, //$NON-NLS-1$
                            "[-l <locale]", Messages.CMD_PARAM_LOCALE, //$NON-NLS-1$
                            "<encoded>", Messages.CMD_NEW_PARAM_ENCODED }); //$NON-NLS-1$

            commandInfos[i++] = new CommandInfo(new String[] { "update", "u" }, //$NON-NLS-1$ //$NON-NLS-2$
                    Messages.CMD_UPDATE_HELP, new String[] { "<-f|-i>", Messages.CMD_UPDATE_PARAM_FI, //$NON-NLS-1$
                            "<-t <type>>", Messages.CMD_UPDATE_PARAM_TYPE, //$NON-NLS-1$
                            "<-id <uid>>", Messages.CMD_UPDATE_PARAM_ID, //$NON-NLS-1$
                            "[-l <locale]", Messages.CMD_PARAM_LOCALE, //$NON-NLS-1$
                            "<encoded>", Messages.CMD_UPDATE_PARAM_ENCODED }); //$NON-NLS-1$

            commandInfos[i++] = new CommandInfo(new String[] { "delete", "d" }, //$NON-NLS-1$ //$NON-NLS-2$
                    Messages.CMD_DEL_HELP, new String[] { "<-f|-i>", Messages.CMD_DEL_PARAM_FI, //$NON-NLS-1$
                            "<-t <type>>", Messages.CMD_DEL_PARAM_TYPE, //$NON-NLS-1$
                            "<-id <uid>>", Messages.CMD_DEL_PARAM_ID, //$NON-NLS-1$
                            "[-l <locale]", Messages.CMD_PARAM_LOCALE }); //$NON-NLS-1$

            // doSetPolicy parses function tokens as uid@type, splitting at the first '@'.
            commandInfos[i++] = new CommandInfo(new String[] { "set-policy", "sp" }, //$NON-NLS-1$ //$NON-NLS-2$
                    Messages.CMD_POLICY_HELP, new String[] { "<-t <type>>", Messages.CMD_POLICY_PARAM_TYPE, //$NON-NLS-1$
                            "<-id <uid>>", Messages.CMD_POLICY_PARAM_ID, //$NON-NLS-1$
                            "[-l <locale]", Messages.CMD_PARAM_LOCALE, //$NON-NLS-1$
                            "[[-a] [-d] [-m] [-mm] <functionType:functionId>]*", Messages.CMD_POLICY_PARAM_ENTRY, //$NON-NLS-1$
                            "[-a]", Messages.CMD_POLICY_PARAM_ALLOW, "[-d]", Messages.CMD_POLICY_PARAM_DENY, //$NON-NLS-1$ //$NON-NLS-2$
                            "[-m]", Messages.CMD_POLICY_PARAM_MUTABLE, "[-mm]", Messages.CMD_POLICY_PARAM_MEMBERMUTABLE, //$NON-NLS-1$ //$NON-NLS-2$
                            "<functionId@functionType>", Messages.CMD_POLICY_PARAM_FUNCTION }); //$NON-NLS-1$

            commandInfos[i++] = new CommandInfo(new String[] { "set-members", "sm" }, //$NON-NLS-1$ //$NON-NLS-2$
                    Messages.CMD_MEMBERS_HELP, new String[] { "<-t <type>>", Messages.CMD_MEMBERS_PARAM_TYPE, //$NON-NLS-1$
                            "<-id <uid>>", Messages.CMD_MEMBERS_PARAM_ID, //$NON-NLS-1$
                            "[-l <locale]", Messages.CMD_PARAM_LOCALE, //$NON-NLS-1$
                            "[uid]*", Messages.CMD_MEMBERS_PARAM_UIDS }); //$NON-NLS-1$
        }
        return commandInfos;
    }

    /**
     * @see com.zalnoren.util.pcommands.PluggableCommands#executeCommand(java.lang.String,
     *      java.lang.String[], java.io.PrintStream)
     */
    public void executeCommand(String command, String[] pParams, PrintStream writer) {
        // Parsing happens once before the switch, so every handler works on the same PolicyParams.
        // A command name that matches no case does nothing and prints nothing.
        PolicyParams policyParams = new PolicyParams(pParams);
        try {
            switch (command) {
                case "ls":
                case "list":
                    doList(policyParams, writer);
                    break;
                case "c":
                case "create":
                    // Create, update and delete share doCreateUpdate; its two flags select which
                    // of the three runs.
                    doCreateUpdate(policyParams, writer, true, false);
                    break;
                case "u":
                case "update":
                    doCreateUpdate(policyParams, writer, false, false);
                    break;
                case "d":
                case "delete":
                    doCreateUpdate(policyParams, writer, false, true);
                    break;
                case "sp":
                case "set-policy":
                    doSetPolicy(policyParams, writer);
                    break;
                case "sm":
                case "set-members":
                    doSetMembers(policyParams, writer);
                    break;
            }
        } catch (Exception e) {
            // The wrapper copies the cause's message and keeps the cause, so callers see the same
            // text without handling checked exceptions.
            RuntimeException toThrow = new RuntimeException(e.getMessage());
            toThrow.initCause(e);
            throw toThrow;
        }
    }

    /**
     * Replaces the members of the group given by -t and -id with the identities whose UIDs are in
     * rest; every member is looked up with the group's type.
     */
    private void doSetMembers(PolicyParams policyParams, PrintStream writer) throws PolicyException {
        // Forcing identity mode means a -f on the command line cannot trip the function/identity
        // conflict check.
        policyParams.doIdentities = true;
        policyParams.doFunctions = false;
        if (!validCreateUpdateDeleteParams(policyParams, writer)) {
            return;
        }

        Identity identity = getIdentity(policyParams, writer);

        if (null == identity) {
            return;
        }

        if (!(identity instanceof IdentityGroup)) {
            writer.println(NLS.fmt(Messages.ERR_NOT_A_GROUP, policyParams.type, policyParams.uid));
            return;
        }

        IdentityGroup group = (IdentityGroup) identity;
        List<Identity> identities = new ArrayList<Identity>();
        // Every member is resolved before anything changes. The first UID that does not match
        // exactly one identity aborts the command and leaves the group as it was. With no UIDs,
        // updateMembers receives an empty list.
        for (String uid : policyParams.rest) {
            Identity member = getIdentity(uid, policyParams.type, writer);
            if (null == member) {
                writer.println(NLS.fmt(Messages.ERR_NOT_A_MEMBER, policyParams.type, uid));
                return;
            }
            identities.add(member);
        }

        group.updateMembers(identities);
        // Prints the group verbosely with a header; the locale is used only for function names in
        // the policy lines.
        print(identity, writer, policyParams.locale, true, true);
    }

    /**
     * Replaces an identity's policy with entries built from the rest tokens, which are parsed left
     * to right.
     */
    private void doSetPolicy(PolicyParams policyParams, PrintStream writer) throws PolicyException {
        policyParams.doIdentities = true;
        policyParams.doFunctions = false;
        if (!validCreateUpdateDeleteParams(policyParams, writer)) {
            return;
        }
        if (policyParams.rest.isEmpty()) {
            writer.println(Messages.ERR_MISSING_PARAM_FUNCTIONS);
        }
        List<PolicyElement> policy = new ArrayList<PolicyElement>();
        // These flags apply to the next function token only and are reset after it, so the
        // defaults are allow, not mutable and not member mutable. Example: tokens -d -m read@t1
        // write@t1 give read as deny and mutable, and write as allow with both flags false.
        boolean allow = true;
        boolean mutable = false;
        boolean memberMutable = false;
        Iterator<String> tokens = policyParams.rest.iterator();
        while (tokens.hasNext()) {
            String token = tokens.next().trim();
            // Trimming lets option tokens that carry surrounding spaces still match.
            switch (token) {
                case "-a":
                    allow = true;
                    break;
                case "-d":
                    allow = false;
                    break;
                case "-m":
                    mutable = true;
                    break;
                case "-mm":
                    memberMutable = true;
                    break;
                default:
                    // Splits at the first '@', so a@b@c gives UID a and type b@c. A token with no
                    // '@' aborts before anything is changed.
                    int index = token.indexOf('@');
                    if (index == -1) {
                        writer.println(NLS.fmt(Messages.ERR_BAD_ENCODING_FUNCTION, token));
                        return;
                    }
                    String type = token.substring(index + 1);
                    String uid = token.substring(0, index);
                    Function function = policyAdmin.getFunction(uid, type);
                    if (null == function) {
                        writer.println(NLS.fmt(Messages.ERR_NOT_FOUND_FUNCTION, type, uid));
                        return;
                    }
                    // The flags are reset here, so any option flags that follow the last function
                    // token are never used.
                    policy.add(new PolicyElement(function, allow, mutable, memberMutable));
                    allow = true;
                    memberMutable = false;
                    mutable = false;
                    break;
            }
        }
        // The identity is looked up only after every token has parsed, so a bad token is reported
        // without any identity lookup.
        Identity identity = getIdentity(policyParams, writer);
        if (null == identity) {
            return;
        }
        // An empty entry list is passed to updatePolicy as null rather than as an empty list.
        policyAdmin.updatePolicy(identity, policy.isEmpty() ? null : policy);
        print(identity, writer, policyParams.locale, true, true);
    }

    /**
     * Lists functions and then identities; each section appears only when its do flag is set, and
     * PolicyParams.matches filters the rows.
     */
    private void doList(PolicyParams policyParams, PrintStream writer) throws PolicyException {
        if (policyParams.doFunctions) {
            writer.println(Messages.CMD_LIST_TITLE_FUNCTIONS);
            // header starts true and is cleared after the first printed row, so the table header
            // appears once per section and not at all when nothing matches.
            boolean header = true;
            List<Function> list = policyAdmin.listFunctions(policyParams.type);
            for (Function entity : list) {
                if (policyParams.matches(entity)) {
                    print(entity, writer, policyParams.locale, policyParams.verbose, header);
                    header = false;
                }
            }
        }
        if (policyParams.doIdentities) {
            writer.println(Messages.CMD_LIST_TITLE_IDENTITIES);
            boolean header = true;
            List<Identity> list;
            // With a UID, the identity search uses it. Otherwise plain identities and groups of
            // the type are merged into one list, with the groups printed after the plain
            // identities.
            if (policyParams.uid != null) {
                list = policyAdmin.findIdentities(policyParams.uid, policyParams.type, null);
            } else {
                list = policyAdmin.listIdentities(policyParams.type, null);
                List<IdentityGroup> listGrs = policyAdmin.listIdentityGroups(policyParams.type, null);
                list.addAll(listGrs);
            }
            for (Identity entity : list) {
                if (policyParams.matches(entity)) {
                    print(entity, writer, policyParams.locale, policyParams.verbose, header);
                    header = false;
                }
            }
        }
    }

    /**
     * Shared by create, update and delete; the delete call passes create as false.
     */
    private void doCreateUpdate(PolicyParams policyParams, PrintStream writer, boolean create, boolean delete)
            throws PolicyException {
        if (!validCreateUpdateDeleteParams(policyParams, writer)) {
            return;
        }
        String encoded = null;
        if (!delete) { // create/update
            // Create and update need exactly one leftover argument, the encoded entity; zero or
            // several are rejected.
            if (policyParams.rest.size() != 1) {
                writer.println(Messages.ERR_MISSING_PARAM_ENCODED);
                return;
            }
            encoded = policyParams.rest.get(0);
        } else { // delete
            // For delete, encoded stays null and create is forced false, so the handlers take
            // their lookup branch.
            create = false;
        }
        // Functions take precedence. -g alone also selects the identity path, where on create it
        // picks a group.
        if (policyParams.doFunctions) {
            doFunction(policyParams, encoded, create, writer);
            return;
        }
        if (policyParams.doIdentities || policyParams.group) {
            doIdentity(policyParams, encoded, create, writer);
        }
    }

    private void doIdentity(PolicyParams policyParams, String encoded, boolean create, PrintStream writer)
            throws PolicyException {
        Identity target;
        if (create) {
            // On create, the group flag picks createIdentityGroup over createIdentity; uid, type
            // and encoded are passed unchanged.
            target = policyParams.group ? policyAdmin.createIdentityGroup(policyParams.uid, policyParams.type, encoded)
                    : policyAdmin.createIdentity(policyParams.uid, policyParams.type, encoded);
        } else {
            target = getIdentity(policyParams, writer);
            if (null == target) {
                writer.println(NLS.fmt(Messages.ERR_NOT_FOUND_IDENTITY, policyParams.type, policyParams.uid));
                return;
            }
            policyAdmin.updateIdentity(target, encoded);
        }
        // Printed verbosely with a header and a null locale.
        print(target, writer, null, true, true);
    }

    private void doFunction(PolicyParams policyParams, String encoded, boolean create, PrintStream writer)
            throws PolicyException {
        Function entity;
        if (create) {
            entity = policyAdmin.createFunction(policyParams.uid, policyParams.type, encoded);
        } else {
            // Unlike identities, a function is fetched directly by UID and type through
            // getFunction.
            entity = policyAdmin.getFunction(policyParams.uid, policyParams.type);
            if (entity == null) {
                writer.println(NLS.fmt(Messages.ERR_NOT_FOUND_FUNCTION, policyParams.type, policyParams.uid));
                return;
            }
            policyAdmin.updateFunction(entity, encoded);
        }
        print(entity, writer, null, true, true);
    }

    private Identity getIdentity(PolicyParams policyParams, PrintStream writer) throws PolicyException {
        return getIdentity(policyParams.uid, policyParams.type, writer);
    }

    /**
     * Resolves exactly one identity. A single match is returned. Zero or several matches print
     * ERR_MULTIPLE_IDS with the count and return null, and a null search result returns null with
     * nothing printed.
     */
    private Identity getIdentity(String uid, String type, PrintStream writer) throws PolicyException {
        List<Identity> identities = policyAdmin.findIdentities(uid, type, null);
        if (identities != null) {
            int size = identities.size();
            if (size == 1) {
                return identities.get(0);
            }
            writer.println(NLS.fmt(Messages.ERR_MULTIPLE_IDS, String.valueOf(size)));
        }
        return null;
    }

    /**
     * Rejects -f and -i given together, then requires -t and -id, reporting only the first problem
     * it finds.
     */
    private boolean validCreateUpdateDeleteParams(PolicyParams policyParams, PrintStream writer) {
        if (policyParams.doFunctions && policyParams.doIdentities) {
            writer.println(Messages.ERR_MISSING_PARAM_FI);
            return false;
        }
        if (null == policyParams.type) {
            writer.println(Messages.ERR_MISSING_PARAM_TYPE);
            return false;
        }
        if (null == policyParams.uid) {
            writer.println(Messages.ERR_MISSING_PARAM_ID);
            return false;
        }
        return true;
    }

    private void print(Function entity, PrintStream writer, String locale, boolean verbose, boolean header) {
        if (header) {
            writer.println(HEADER_FUNCTION);
            PCommandsUtils.printChars(writer, '-', 80, true);
        }
        // Four columns of 20 characters: UID, type, then name and description in the given locale.
        print(writer, 20, entity.getUID());
        print(writer, 20, entity.getType());
        print(writer, 20, entity.getName(locale));
        print(writer, 20, entity.getDescription(locale));
        writer.println();
        if (verbose) {
            // Verbose output adds one indented line per permission, in its encoded string form.
            for (PermissionInfo info : entity.getPermissions()) {
                writer.print("   "); //$NON-NLS-1$
                writer.println(info.getEncoded());
            }
        }
    }

    private void print(Identity entity, PrintStream writer, String locale, boolean verbose, boolean header) {
        if (header) {
            writer.println(HEADER_IDENTITY);
            PCommandsUtils.printChars(writer, '-', 80, true);
        }
        print(writer, 20, entity.getUID());
        print(writer, 20, entity.getType());
        // The 10-character column shows group or member depending on the identity's runtime type.
        print(writer, 10, entity instanceof IdentityGroup ? Messages.IDENTITY_GROUP : Messages.IDENTITY_MEMBER);
        print(writer, 20, entity.getName());
        print(writer, 20, entity.getDescription());
        writer.println();
        // Verbose output adds the members for groups, then the properties, then the policy fetched
        // from PolicyAdmin.
        if (verbose) {
            if (entity instanceof IdentityGroup) {
                printGroupMembers(((IdentityGroup) entity).getMembers(), writer);
            }
            printIdentityProperties(entity.getProperties(), writer);
            printIdentityPolicy(policyAdmin.getPolicy(entity), writer, locale);
        }
    }

    private void printIdentityPolicy(List<PolicyElement> policy, PrintStream writer, String locale) {
        if (null != policy) {
            writer.println(Messages.CMD_LIST_TITLE_POLICY);
            for (PolicyElement e : policy) {
                // Each entry prints as one line; an allowed mutable function named Read gives:
                // allow 'Read' (mutable); The quoted name falls back to the UID when it is null or
                // empty.
                String access = e.getAccessDecision() ? "allow " : "deny "; //$NON-NLS-1$ //$NON-NLS-2$
                Function fn = e.getFunction();
                String name = fn.getName(locale);
                writer.print("    "); //$NON-NLS-1$
                writer.print(access);
                writer.print('\'');
                writer.print(null != name && name.length() > 0 ? name : fn.getUID());
                writer.print('\'');
                if (e.isMutable()) {
                    writer.print(" (mutable)"); //$NON-NLS-1$
                }
                if (e.isMemberMutable()) {
                    writer.print(" (member mutable)"); //$NON-NLS-1$
                }
                if (e.isInherited()) {
                    writer.print(" (inherited)"); //$NON-NLS-1$
                }
                writer.println("; "); //$NON-NLS-1$
            }
        }
    }

    private void printIdentityProperties(Map<String, ?> properties, PrintStream writer) {
        // A null map prints nothing, not even the title; an empty map prints only the title.
        if (null != properties) {
            writer.println(Messages.CMD_LIST_TITLE_PROPS);
            for (Map.Entry<String, ?> prop : properties.entrySet()) {
                writer.print("    "); //$NON-NLS-1$
                print(writer, 20, prop.getKey());
                writer.print(" = "); //$NON-NLS-1$
                writer.println(prop.getValue());
            }
        }
    }

    private void printGroupMembers(List<Identity> members, PrintStream writer) {
        // The title is skipped for both null and empty member lists.
        if (members != null && !members.isEmpty()) {
            writer.println(Messages.CMD_LIST_TITLE_MEMBERS);
            for (Identity identity : members) {
                writer.print("    "); //$NON-NLS-1$
                writer.println(identity.getUID());
            }
        }
    }

    /**
     * Treats null as an empty string, then passes the width and the printed length to
     * PCommandsUtils.printSpaces to fill out the column.
     */
    private static void print(PrintStream writer, int align, String message) {
        if (null == message) {
            message = ""; //$NON-NLS-1$
        }
        writer.print(message);
        PCommandsUtils.printSpaces(writer, align, message.length());
    }
}
