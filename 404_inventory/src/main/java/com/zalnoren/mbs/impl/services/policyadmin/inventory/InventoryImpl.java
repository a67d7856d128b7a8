/*
 * Writes a plain-text report of the tracked PolicyAdmin service to the given PrintWriter, ignoring
 * the format and zip flag. The public print fetches the service from the tracker, then lists every
 * function and then every identity, passing each to an overloaded static printer. Identities in
 * turn print their policy elements through the PolicyElement overload. NAME and TITLE are read by
 * the activator as registration properties.
 */
package com.zalnoren.mbs.impl.services.policyadmin.inventory;

import com.zalnoren.mbs.services.policy.Function;
import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.IdentityGroup;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.policy.PolicyElement;
import com.zalnoren.mbs.services.policy.PolicyException;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.apache.felix.inventory.Format;
import org.apache.felix.inventory.InventoryPrinter;
import org.osgi.service.permissionadmin.PermissionInfo;
import org.osgi.util.tracker.ServiceTracker;

class InventoryImpl implements InventoryPrinter {

	static final String NAME = "policyadmin";
	static final String TITLE = "Policy Admin";

	private final ServiceTracker<PolicyAdmin, PolicyAdmin> tracker;
	
	InventoryImpl(ServiceTracker<PolicyAdmin, PolicyAdmin> tracker) {
		this.tracker = tracker;
	}

	public void print(PrintWriter pw, Format format, boolean isZip) {
		// getService returns null when no PolicyAdmin is tracked, so the report is then a single
		// status line.
		PolicyAdmin policyAdmin = tracker.getService();
		if (null == policyAdmin) {
			pw.println("Status: Policy Admin Service not available");
			return;
		}
		pw.println("Status: Policy Admin Service is available. Details are printed below");
		pw.println();
		try {
			// A null list skips the section and its heading, while an empty list still prints the
			// heading with nothing under it.
			List<Function> functions = policyAdmin.listFunctions(null);
			if (null != functions) {
				pw.println("Functions");
				for (Function entity: functions) {
					print(entity, pw);
				}
			}
			List<Identity> identities = policyAdmin.findIdentities(null, null, null);
			if (null != identities) {
				pw.println("Identities");
				for (Identity entity: identities) {
					print(entity, policyAdmin, pw);
				}
			}
		} catch (PolicyException e) {
			pw.println("Error:");
			e.printStackTrace(pw);
		}	
	}

	private static void print(Identity entity, PolicyAdmin pa, PrintWriter pw) {
		pw.print("  Identity: ");
		pw.print(entity.getUID());
		pw.print(" / ");
		pw.println(entity.getType());
		
		Map<String, ?> props = entity.getProperties();
		if (null != props && !props.isEmpty()) {
			pw.println("    Properties : ");
			for (Map.Entry<String, ?> prop : props.entrySet()) {
				pw.print("      ");
				pw.print(prop.getKey());
				pw.print(" = ");
				pw.println(prop.getValue());
			}	
		}

		// Groups list only their members' UIDs, so members' own properties and policies are not
		// repeated here.
		if (entity instanceof IdentityGroup) {
			IdentityGroup group = (IdentityGroup) entity;
			List<Identity> members = group.getMembers();
			if (null != members && !members.isEmpty()) {
				pw.println("    Members    : ");
				for (Identity member : members) {
					pw.print("      ");
					pw.println(member.getUID());
				}
			}
		}

		// Policy is fetched per identity from the admin service, and a PolicyException here
		// propagates to the public print.
		List<PolicyElement> policyElements = pa.getPolicy(entity);
		if (null != policyElements && !policyElements.isEmpty()) {
			pw.println("    Policy     : ");
			for (PolicyElement policy : policyElements) {
				print(policy, pw);
			}
		}	
		pw.println();
	}

	private static void print(PolicyElement entity, PrintWriter pw) {
		Function fn = entity.getFunction();
		pw.print("      "); 
		// Each element is one line, e.g. an allowing element for function UID f1 of type t that is
		// only mutable prints "allow f1@t (mutable); ".
		pw.print(entity.getAccessDecision() ? "allow " : "deny ");
		pw.print(fn.getUID());
		pw.print('@');
		pw.print(fn.getType());
		if (entity.isMutable()) {
			pw.print(" (mutable)");	
		}
		if (entity.isMemberMutable()) {
			pw.print(" (member mutable)");	
		}
		pw.println("; ");
	}

	private static void print(Function entity, PrintWriter pw) {
		pw.print("  Function: ");
		pw.print(entity.getUID());
		pw.print(" / ");
	    pw.println(entity.getType());
	    
	    // Name and description lines appear only when the call with a null argument returns
	    // non-null, and the printed value comes from a second identical call.
	    if (null != entity.getName(null)) {
	    	pw.print("    Name        : ");
	    	pw.println(entity.getName(null));
	    }
	    if (null != entity.getDescription(null)) {
	    	pw.print("    Description : ");
	    	pw.println(entity.getDescription(null));
	    }
	    // Permissions print in encoded string form, one per line; a null or empty array omits the
	    // heading.
	    PermissionInfo[] perms = entity.getPermissions();
	    if (null != perms && perms.length > 0) {
			pw.println("    Permissions : ");
	        for (PermissionInfo perm : perms) {
	        	pw.print("      ");
		        pw.println(perm.getEncoded());
	        }
	    }
	    pw.println();
	}

}
