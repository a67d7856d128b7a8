/*
 * Implements the "policy" command group on top of a PolicyAdmin service. executeCommand wraps the
 * raw arguments in a PolicyParams and sends each command name or alias to a handler for list,
 * create, update, delete, set-policy or set-members. Handlers report user errors by printing a
 * message to the writer and returning. On success they print the affected entity through the print
 * overloads, which lay out padded columns. Checked exceptions from the policy service come back
 * from executeCommand as RuntimeExceptions with the original as cause.
 */
package com.zalnoren.mbs.impl.services.policy.commands;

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

class PolicyCommands implements PluggableCommands
{
	private PolicyAdmin policyAdmin;
	/**
	 * Built lazily by getCommandsInfo and reused after that.
	 */
	private CommandInfo[] commandInfos;

	/**
	 * Create instance of <code>PolicyCommands</code>
	 * @param pPolicyAdmin the PolicyAdmin service, used to execute requested operations.
	 */
	PolicyCommands( PolicyAdmin pPolicyAdmin ) {
		policyAdmin = pPolicyAdmin;
	}
	
	public String getGroupName() {
		return "policy";
	}

	public String getGroupHelpMessage() {
		return Messages.CMD_HELP;
	}

	public CommandInfo[] getCommandsInfo() {
		if ( null == commandInfos ) {
			int i=0;
			// The array size must match the number of entries assigned below. A seventh entry
			// would overflow it.
			commandInfos = new CommandInfo[6];
			commandInfos[i++] = new CommandInfo( new String[] { "list", "ls" },
					 Messages.CMD_LIST_HELP,
					 new String[] {
				"[-f|-i]", Messages.CMD_LIST_PARAM_FI,
				"[-v]", Messages.CMD_LIST_PARAM_VERBOSE,
				"[-t <type>]", Messages.CMD_LIST_PARAM_TYPE,
				"[-id <uid>]", Messages.CMD_LIST_PARAM_ID,
				"[-l <locale]", Messages.CMD_PARAM_LOCALE,
				"[filter]", Messages.CMD_LIST_PARAM_FILTER
			});
			commandInfos[i++] = new CommandInfo( new String[] { "create", "c"},
					 Messages.CMD_NEW_HELP,
					 new String[] {
				"<-f|-i|-g>", Messages.CMD_NEW_PARAM_FIG,
				"<-t <type>>", Messages.CMD_NEW_PARAM_TYPE,
				"<-id <uid>>", Messages.CMD_NEW_PARAM_ID,
				"[-l <locale]", Messages.CMD_PARAM_LOCALE,
				"<encoded>", Messages.CMD_NEW_PARAM_ENCODED
			});
			commandInfos[i++] = new CommandInfo( new String[] { "update", "u"},
					 Messages.CMD_UPDATE_HELP,
					 new String[] {
				"<-f|-i>", Messages.CMD_UPDATE_PARAM_FI,
				"<-t <type>>", Messages.CMD_UPDATE_PARAM_TYPE,
				"<-id <uid>>", Messages.CMD_UPDATE_PARAM_ID,
				"[-l <locale]", Messages.CMD_PARAM_LOCALE,
				"<encoded>", Messages.CMD_UPDATE_PARAM_ENCODED
			});
			commandInfos[i++] = new CommandInfo( new String[] { "delete", "d"},
					 Messages.CMD_DEL_HELP,
					 new String[] {
				"<-f|-i>", Messages.CMD_DEL_PARAM_FI,
				"<-t <type>>", Messages.CMD_DEL_PARAM_TYPE,
				"<-id <uid>>", Messages.CMD_DEL_PARAM_ID,
				"[-l <locale]", Messages.CMD_PARAM_LOCALE
			});
			// doSetPolicy reads each function token as uid@type, split at the first '@'.
			commandInfos[i++] = new CommandInfo( new String[] { "set-policy", "sp"},
					 Messages.CMD_POLICY_HELP,
					 new String[] {
				"<-t <type>>", Messages.CMD_POLICY_PARAM_TYPE,
				"<-id <uid>>", Messages.CMD_POLICY_PARAM_ID,
				"[-l <locale]", Messages.CMD_PARAM_LOCALE,
				"[[-a] [-d] [-m] [-mm] <functionType:functionId>]*", Messages.CMD_POLICY_PARAM_ENTRY,
				"[-a]", Messages.CMD_POLICY_PARAM_ALLOW,
				"[-d]", Messages.CMD_POLICY_PARAM_DENY,
				"[-m]", Messages.CMD_POLICY_PARAM_MUTABLE,
				"[-mm]", Messages.CMD_POLICY_PARAM_MEMBERMUTABLE,
				"<functionId@functionType>", Messages.CMD_POLICY_PARAM_FUNCTION
			});
			commandInfos[i++] = new CommandInfo( new String[] { "set-members", "sm"},
					 Messages.CMD_MEMBERS_HELP,
					 new String[] {
				"<-t <type>>", Messages.CMD_MEMBERS_PARAM_TYPE,
				"<-id <uid>>", Messages.CMD_MEMBERS_PARAM_ID,
				"[-l <locale]", Messages.CMD_PARAM_LOCALE,
				"[uid]*", Messages.CMD_MEMBERS_PARAM_UIDS
			});
		}

		return commandInfos;
	}

	/**
	 * A command name that matches none of the branches does nothing and prints nothing.
	 */
	public void executeCommand( String command, String[] params, PrintStream writer ) {
		PolicyParams p = new PolicyParams( params );
        try {
        	if ( "ls".equals( command ) || "list".equals( command ) ) {
    			doList( p, writer );
	    	} else if ( "c".equals( command ) || "create".equals( command ) ) {
    			doCreateUpdate( p, writer, true, false );
	    	} else if ( "u".equals( command ) || "update".equals( command ) ) {
	    		doCreateUpdate( p, writer, false, false );
	    	} else if ( "d".equals( command ) || "delete".equals( command ) ) {
	    		doCreateUpdate( p, writer, false, true );
	    	} else if ( "sp".equals( command ) || "set-policy".equals( command ) ) {
	    		doSetPolicy( p, writer );
	    	} else if ( "sm".equals( command ) || "set-members".equals( command ) ) {
	    		doSetMembers( p, writer );
	    	}
        } catch ( Exception e ) {
            // Keeps the original message and cause, so the caller can still see the
            // PolicyException.
            RuntimeException toThrow = new RuntimeException( e.getMessage() );
            toThrow.initCause( e );
            throw toThrow;
        }		
	}
	
	/**
	 * Replaces a group's member list with the identities named by the remaining arguments. Every
	 * UID is resolved before updateMembers is called, so one unknown UID leaves the group
	 * unchanged. With no remaining arguments, an empty list is passed.
	 */
	private void doSetMembers( PolicyParams p, PrintStream w ) throws PolicyException {
		// force identities only
		p.doIdentities = true;
		// Forcing identities means the "both -f and -i" check cannot fail, so only -t and -id are
		// checked.
		p.doFunctions = false;

		if ( !validCreateUpdateDeleteParams( p, w ) ) {
			return;
		}
		Identity identity = getIdentity( p, w );
		if ( null == identity ) {
			return;
		}
		if ( !(identity instanceof IdentityGroup) ) {
			w.println( NLS.fmt( Messages.ERR_NOT_A_GROUP, p.type, p.uid ) );
			return;
		}
		IdentityGroup group = (IdentityGroup)identity;
		List<Identity> identities = new ArrayList<Identity>();
		for ( String uid : p.rest ) {
			Identity member = getIdentity( uid, p.type, w );
			if ( null == member ) {
				w.println( NLS.fmt( Messages.ERR_NOT_A_MEMBER, p.type, uid ) );
				return;
			}
			identities.add( member );
		}
		group.updateMembers( identities );
		print( identity, w, p.locale, true, true );
	}

	/**
	 * Builds a list of PolicyElements from the remaining tokens and stores it as the identity's
	 * policy.
	 */
	private void doSetPolicy( PolicyParams p, PrintStream w ) throws PolicyException {
		// force identities only
		p.doIdentities = true;
		p.doFunctions = false;

		if ( !validCreateUpdateDeleteParams( p, w ) ) {
			return;
		}
		// The message is printed, but execution continues. With no tokens the list stays empty,
		// and null is passed to updatePolicy.
		if ( p.rest.isEmpty() ) {
			w.println( Messages.ERR_MISSING_PARAM_FUNCTIONS );
		}

		List<PolicyElement> policy = new ArrayList<PolicyElement>();
		// Defaults for each entry. Example: the tokens "-d -m read@file write@file" give deny and
		// mutable for uid "read", type "file", then allow and immutable for "write".
		boolean allow = true;
		boolean mutable = false;
		boolean memberMutable = false;
		
		for ( Iterator<String> i=p.rest.iterator(); i.hasNext(); ) {
			final String token = i.next().trim();
			if ( "-a".equals( token ) ) {
				allow = true;
				continue;
			} else if ( "-d".equals( token ) ) {
				allow = false;
				continue;
			} else if ( "-m".equals( token ) ) {
				mutable = true;
				continue;
			} else if ( "-mm".equals( token ) ) {
				memberMutable = true;
				continue;
			}
			// Splits at the first '@', so "a@b@c" gives uid "a" and type "b@c".
			final int index = token.indexOf( '@' );
			if ( -1 == index ) {
				w.println( NLS.fmt( Messages.ERR_BAD_ENCODING_FUNCTION, token ) );
				return;
			}
			final String type = token.substring( index + 1 );
			final String uid = token.substring( 0, index );
			final Function function = policyAdmin.getFunction( uid, type );
			if ( null == function ) {
				w.println( NLS.fmt( Messages.ERR_NOT_FOUND_FUNCTION, type, uid) );
				return;
			}
			policy.add( new PolicyElement( function, allow, mutable, memberMutable ) );
			
			// reset parameters
			allow = true;
			memberMutable = false;
			mutable = false;
		}
		// The identity is looked up only after every token has parsed, so a bad token stops the
		// command before any lookup.
		Identity identity = getIdentity( p, w );
		if ( null == identity ) {
			return;
		}
		
		policyAdmin.updatePolicy( identity, policy.isEmpty() ? null : policy );
		print( identity, w, p.locale, true, true );
	}
	
	/**
	 * Lists functions and/or identities as chosen by the flags in p. Only entries accepted by
	 * p.matches are printed. The table header is printed before the first match only, so a section
	 * with no matches shows just its title.
	 */
	private void doList( PolicyParams p, PrintStream w ) throws PolicyException {
		if ( p.doFunctions ) {
			w.println( Messages.CMD_LIST_TITLE_FUNCTIONS );
			boolean header = true;
			List<Function> list = policyAdmin.listFunctions( p.type );
			for ( Function entity : list ) {
				if ( p.matches( entity ) ) {
					print( entity, w, p.locale, p.verbose, header );
					header = false;
				}
			}
		}
		if ( p.doIdentities ) {
			w.println( Messages.CMD_LIST_TITLE_IDENTITIES );
			boolean header = true;
			List<Identity> list;
			// With a UID, identities are found directly. Without one, plain identities and
			// identity groups of the type are merged into one list.
			if ( p.uid != null ) {
				list = policyAdmin.findIdentities( p.uid, p.type, null );
			} else {
				list = policyAdmin.listIdentities( p.type, null );
				List<IdentityGroup> listGrs = policyAdmin.listIdentityGroups( p.type, null);
				list.addAll(listGrs);
			}
			for ( Identity entity : list ) {
				if ( p.matches( entity ) ) {
					print( entity, w, p.locale, p.verbose, header );
					header = false;
				}
			}
		}
	}
	
	/**
	 * Handles create, update and delete. A delete forces create to false and reads no encoded
	 * argument, so it looks up the entity and passes a null encoding to the update call. Create
	 * and update need exactly one remaining argument.
	 */
	private void doCreateUpdate( PolicyParams p, PrintStream w, boolean create, boolean delete ) throws PolicyException {
		if ( !validCreateUpdateDeleteParams( p, w ) ) {
			return;
		}
		String encoded = null;
		if ( !delete ) {
			if ( p.rest.size() != 1 ) {
				w.println( Messages.ERR_MISSING_PARAM_ENCODED );
				return;
			}
			encoded = p.rest.get( 0 );
		} else {
			create = false;
		}
		// Functions take priority, and validation has already rejected -f together with -i. The -g
		// flag alone also reaches the identity branch.
		if ( p.doFunctions ) {
			Function entity;
			if ( create ) {
				entity = policyAdmin.createFunction( p.uid, p.type, encoded );
			} else {
				entity = policyAdmin.getFunction( p.uid, p.type );
				if ( entity == null ) {
					w.println( NLS.fmt( Messages.ERR_NOT_FOUND_FUNCTION, p.type, p.uid ) );
					return;
				}
				policyAdmin.updateFunction( entity, encoded );		
			}
			// Printed with a null locale, unlike the listing, which uses p.locale.
			print( entity, w, null, true, true );
		} else if ( p.doIdentities || p.group ) {
		
			Identity entity;
			if ( create ) {
				entity = p.group ? policyAdmin.createIdentityGroup( p.uid, p.type, encoded ) : /*if it's not a group it's an identity*/ policyAdmin.createIdentity( p.uid, p.type, encoded );
			} else {
				entity = getIdentity( p, w );
				if ( null == entity ) {
					// getIdentity may already have printed a match count, so two error lines can
					// appear.
					w.println( NLS.fmt( Messages.ERR_NOT_FOUND_IDENTITY, p.type, p.uid ) );
					return;
				}
				policyAdmin.updateIdentity( entity, encoded );	
			}
			print( entity, w, null, true, true );
		}
		
	}
	
	private Identity getIdentity( PolicyParams p, PrintStream w ) throws PolicyException {
		return getIdentity( p.uid, p.type, w );
	}

	/**
	 * Returns the identity only when exactly one matches. For zero or several matches it prints
	 * the count, for example "Currently 2 matches!", and returns null. A null list returns null
	 * without any message.
	 */
	private Identity getIdentity( String uid, String type, PrintStream w ) throws PolicyException {
		List<Identity> identities = policyAdmin.findIdentities( uid, type, null );
		if ( identities != null ) {
			int size = identities.size();
			if ( size == 1 ) {
				return identities.get( 0 );
			}			
			w.println( NLS.fmt( Messages.ERR_MULTIPLE_IDS, String.valueOf( size ) ) );
		}
		return null;
	}

	/**
	 * Checks run in order, so only the first missing or conflicting parameter is reported.
	 */
	private boolean validCreateUpdateDeleteParams( PolicyParams p, PrintStream w ) {
		if ( p.doFunctions && p.doIdentities ) {
			w.println( Messages.ERR_MISSING_PARAM_FI );
			return false;
		}
		if ( null == p.type ) {
			w.println( Messages.ERR_MISSING_PARAM_TYPE );
			return false;
		}
		if ( null == p.uid ) {
			w.println( Messages.ERR_MISSING_PARAM_ID );
			return false;
		}
		
		return true;
	}
		
	/**
	 * The column titles line up with the widths used by the print calls below: 20 per column, and
	 * 10 for the "Group?" column.
	 */
	private static final String HEADER_FUNCTION = "UID                 Type                Name                 Description"; //$NON-NLS-1$
	private static final String HEADER_IDENTITY = "UID                 Type                Group?    Name                Description";//$NON-NLS-1$

	private void print( Function entity, PrintStream w, String locale, boolean verbose, boolean header ) {
		if ( header ) {
			w.println( HEADER_FUNCTION );
			PCommandsUtils.printChars( w, '-', 80, true );
		}
		print( w, 20, entity.getUID() );
		print( w, 20, entity.getType() );
		print( w, 20, entity.getName( locale ) );
		print( w, 20, entity.getDescription( locale ) );
		w.println();
		// In verbose mode, each permission's encoded form is printed on its own indented line
		// under the function row.
		if ( verbose ) {
			for ( PermissionInfo info : entity.getPermissions() ) {
				w.print( "   "); //$NON-NLS-1$
				w.println( info.getEncoded() );
			}
		}
	}

	private void print( Identity entity, PrintStream w, String locale, boolean verbose, boolean header ) {
		if ( header ) {
			w.println( HEADER_IDENTITY );
			PCommandsUtils.printChars( w, '-', 80, true );
		}
		print( w, 20, entity.getUID() );
		print( w, 20, entity.getType() );
		print( w, 10, entity instanceof IdentityGroup ? Messages.IDENTITY_GROUP : Messages.IDENTITY_MEMBER );
		print( w, 20, entity.getName() );
		print( w, 20, entity.getDescription() );
		w.println();
		// Verbose output adds a group's member UIDs, the properties, and the policy fetched from
		// the service.
		if ( verbose ) {
			//print the members of the group.
			if(entity instanceof IdentityGroup) {
				List<Identity> members = ((IdentityGroup)entity).getMembers();
				if(members != null && !members.isEmpty())
				{
					w.println(Messages.CMD_LIST_TITLE_MEMBERS);
					for ( Identity identity : members ) {
						w.print( "    " ); //$NON-NLS-1$
						w.println( identity.getUID() );

					}
				}
				
			}

			final Map<String, ?> props = entity.getProperties();
			if ( null != props ) {
				w.println( Messages.CMD_LIST_TITLE_PROPS );
				for ( Map.Entry<String, ?> prop : props.entrySet() ) {
					w.print( "    " ); //$NON-NLS-1$
					print ( w, 20, prop.getKey() );
					w.print( " = " ); //$NON-NLS-1$
					w.println( prop.getValue() );
				}
			}
			final List<PolicyElement> policy = policyAdmin.getPolicy( entity );
			if ( null != policy ) {
				w.println( Messages.CMD_LIST_TITLE_POLICY );
				for ( PolicyElement e : policy ) {
					// Each rule prints as, for example, "    allow 'Read' (mutable); ". The
					// function UID is printed when the localized name is null or empty.
					final String access = e.getAccessDecision() ? "allow " : "deny ";  //$NON-NLS-1$ //$NON-NLS-2$
					final Function fn = e.getFunction();
					final String name = fn.getName( locale );
					w.print( "    " ); //$NON-NLS-1$
					w.print( access );
					w.print( '\'' );
					w.print( null != name && name.length() > 0 ? name : fn.getUID() );
					w.print( '\'' );
					if ( e.isMutable() ) {
						w.print( " (mutable)" ); //$NON-NLS-1$
					}
					if ( e.isMemberMutable() ) {
						w.print( " (member mutable)" ); //$NON-NLS-1$
					}
					if ( e.isInherited() ) {
						w.print( " (inherited)" ); //$NON-NLS-1$
					}
					w.println( "; " ); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Prints the text, with null printed as empty, then pads with spaces computed from the column
	 * width and the text length.
	 */
	private static void print( PrintStream w, int align, String message ) {
		if ( null == message ) {
			message = ""; //$NON-NLS-1$
		}
		w.print( message );
		PCommandsUtils.printSpaces( w, align, message.length() );
	}
}
