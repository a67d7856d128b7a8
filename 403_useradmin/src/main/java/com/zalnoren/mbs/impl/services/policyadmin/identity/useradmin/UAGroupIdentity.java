/*
 * Group identity whose name and description are stored the same way as a user identity's. Its
 * members are read live from the UserAdmin group role with the same uid and mapped to identities
 * the provider holds. Member lists cannot be changed through it.
 */
package com.zalnoren.mbs.impl.services.policyadmin.identity.useradmin;

import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.IdentityGroup;
import com.zalnoren.mbs.services.policy.PolicyException;

import java.util.ArrayList;
import java.util.List;

import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.UserAdmin;

/**
 * User admin identity group.
 */
class UAGroupIdentity extends UAIdentity implements IdentityGroup {

	UAIdentityProvider provider;

	UAGroupIdentity(String uid, UAIdentityProvider provider){
		super(uid);
		this.provider = provider;
	}

	UAGroupIdentity(String uid, String encoded, UAIdentityProvider provider) throws PolicyException {
		super(uid, encoded);
		this.provider = provider;
	}

	@Override
	public List<Identity> getMembers() {
		List<Identity> ret = new ArrayList<Identity>();
		Role[] roles;
		UserAdmin ua = Activator.getUA();
		if (ua != null) {
			Group group = (Group) ua.getRole(uid);
			if (group != null) {
				roles = group.getMembers();
				synchronized(provider.ids) {
					for (int i = 0; roles != null && i < roles.length; ++i) {
						// A member name is looked up first among user identities, then among
						// groups, and UserAdmin members the provider does not hold are skipped.
						// For example, members u1 and g1 held in ids and groups both appear, while
						// an unheld member x does not.
						UAIdentity identity = provider.ids.get(roles[i].getName());
						if (identity == null) {
							identity = provider.groups.get(roles[i].getName());
						}
						if (identity != null) {
							ret.add(identity);
						}
					}
				}
			}
		}
		return ret;
	}

	public String toString() {
		return "UserGroupID " + uid;
	}

	@Override
	public void updateMembers(List<Identity> identities) {
		// not supported by useradmin identity
		throw new UnsupportedOperationException();
	}
}
