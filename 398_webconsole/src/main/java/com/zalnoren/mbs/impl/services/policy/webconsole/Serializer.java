/*
 * Converts policy admin objects (identities, functions and policy elements) into org.json objects
 * that the console plugin writes into its JSON responses. Each toJSON overload reads only getters
 * of the given object, except that identity groups also query the policy admin for other
 * identities of the same type. List-valued keys are built with append, so a key is left out
 * entirely when it would hold no entries.
 */
package com.zalnoren.mbs.impl.services.policy.webconsole;

import com.zalnoren.mbs.services.policy.Function;
import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.IdentityGroup;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.policy.PolicyElement;
import com.zalnoren.mbs.services.policy.PolicyException;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * Utility class implementing serialization of policy admin objects
 */
final class Serializer {

	private Serializer() {};
	
	static JSONObject toJSON(
			Identity identity, PolicyAdmin pa) throws PolicyException {
		JSONObject ret = new JSONObject();
		ret.put("type", identity.getType());
		ret.put("id", identity.getUID());
		// Starts as false and is switched to true below only for identity groups, so every
		// identity carries the flag.
		ret.put("group", false);
		// properties
		Map<String, ?> props = identity.getProperties();
		if (null != props) {
			// The properties become a nested object only when present; for a null map the "props"
			// key is absent rather than empty.
			ret.put("props", new JSONObject((Map<?, ?>)props));
		}
		// members
		if (identity instanceof IdentityGroup) {
			ret.put("group", true);
			IdentityGroup group = (IdentityGroup)identity;
			List<Identity> members = group.getMembers();
			for (int i = 0; members != null && i < members.size(); i++) {
				// JSONObject.append creates the array on its first call, so a group with no
				// members has no "members" key at all.
				ret.append("members", members.get(i).getUID());
			}
			// Only the type is given as a filter, and the loop below keeps each returned identity
			// except the group itself (matched with equals), giving the client the identities that
			// share the group's type.
			List<Identity> all = pa.findIdentities(null, identity.getType(), null);
			for (int i = 0; all != null && i < all.size(); i++) {
				Identity next = all.get(i);
				if (!next.equals(identity)) {
					ret.append("type_members", next.getUID());
				}
			}
		}
		
		return ret;
	}
	
	static JSONObject toJSON(
			Function function, String locale) {
		JSONObject ret = new JSONObject();
		ret.put("type", function.getType());
		ret.put("id", function.getUID());
		// The locale string may be null when the request carried none; the function decides what
		// text to return for it.
		ret.put("name", function.getName(locale));
		ret.put("descr", function.getDescription(locale));
		PermissionInfo [] perms = function.getPermissions();
		for (int i = 0; perms != null && i < perms.length; i++) {
			// Each permission is stored in its encoded string form; "perms" is absent when the
			// function has no permissions.
			ret.append("perms", perms[i].getEncoded());
		}
		return ret;
	}

	static JSONObject toJSON(
			PolicyElement policy) {
		JSONObject ret = new JSONObject();
		ret.put("allow", policy.getAccessDecision());
		// The function is referenced by type and UID rather than embedded, so the client can match
		// it against the "functions" list from the "get" action.
		ret.put("fType", policy.getFunction().getType());
		ret.put("fId", policy.getFunction().getUID());
		ret.put("mutable", policy.isMutable());
		ret.put("memberMutable", policy.isMemberMutable());
		ret.put("inherited", policy.isInherited());
		return ret;
	}
	
}
