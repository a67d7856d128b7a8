/*
 * Exposes role administration over the OSGi UserAdmin service for remote callers: creating and
 * removing roles, listing users and groups, editing properties and group membership, and setting
 * passwords. Every operation fetches the current UserAdmin from Activator.uaTracker, so nothing is
 * cached between calls. Group roles handed back by lookups are wrapped in MyGroup, while other
 * roles are returned unchanged. Passwords are delegated to the SimpleLogin service tracked by
 * Activator.slTracker.
 */
package com.zalnoren.mbs.impl.services.remote.useradmin;

import com.zalnoren.mbs.services.useradmin.SimpleLogin;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

public class Handler {
	
	public Role createRole(String name, int type) {
		return getUserAdmin().createRole(name, type);
	}
	
	/**
	 * UserAdmin.createRole returns null when the name is already taken, so an existing user's
	 * password is never overwritten here. setPassword then looks the new role up again by name.
	 */
	public Role createUser(String name, String password) {
		Role user = getUserAdmin().createRole(name, Role.USER);
		if (user != null) {
            setPassword(name, password);
        }
		return user;
	}
	
	public Role createGroup(String name) {
		Role group = getUserAdmin().createRole(name, Role.GROUP);
		return group;
	}
	
	public boolean removeRole(String name) {
        return getUserAdmin().removeRole(name);
    }

	public Role getRole(String name) {
        Role role = getUserAdmin().getRole(name);
        // Only groups are wrapped; users and other roles come back as the UserAdmin objects
        // themselves.
        if (role != null && role.getType() == Role.GROUP) {
            role = new MyGroup((Group) role);
        }
        return role;
    }
	
	public Role[] getRoles(String filter) throws InvalidSyntaxException {
        return convertRoles(getUserAdmin().getRoles(filter));
    }
    
	/**
	 * A null input, which UserAdmin returns when the filter matches nothing, stays null. Otherwise
	 * each slot keeps its index, and only GROUP entries are replaced by a MyGroup wrapper.
	 */
	private Role[] convertRoles(Role[] roles) {
	    Role[] result = null;
	    if (roles != null) {
            result = new Role[roles.length];
            for (int i = 0; i < roles.length; i++) {
                if (roles[i].getType() == Role.GROUP) {
                    result[i] = new MyGroup((Group) roles[i]);
                } else {
                    result[i] = roles[i];
                }
            }
	    }
	    return result;
    }

    /**
     * A null filter asks UserAdmin for every role, which is then filtered by exact type. An
     * InvalidSyntaxException yields the initial empty array.
     */
    private Role[] getRoles(int type) {
		UserAdmin uaDS = getUserAdmin();
		Role[] roles = new Role[0];
		
		try {
			roles = uaDS.getRoles(null);
		} catch (InvalidSyntaxException e) {
			return roles;
		}
		
		List resultRoles = new ArrayList();
		for (int i = 0; i < roles.length; i++) {
			if (roles[i].getType() == type) {
                resultRoles.add(roles[i]);
            }
		}
		
		Role[] result = new Role[resultRoles.size()];
		
		return (Role[])resultRoles.toArray(result);
	}
	
	public Role[] getUsers() {
		return getRoles(Role.USER);
	}
	
	/**
	 * If wrapping one group throws, the problem is printed and that slot is left null. The array
	 * length therefore always equals the number of groups found.
	 */
	public MyGroup[] getGroups() {
	    Role[] groups = null;
	    MyGroup[] mygroups = null;
		groups = getRoles(Role.GROUP);
		mygroups = new MyGroup[groups.length];
		for (int i=0; i<groups.length;i++) {
		    try {
		        mygroups[i]= new MyGroup ((Group)groups[i]);
		    
		    } catch (Throwable e) {
                System.out.println("Problem with group["+i+"]=" + groups[i].getName());
			    e.printStackTrace();
            }
		}
		
		return mygroups;
	}	
	
	public User getUser(String key, String value) {
		return getUserAdmin().getUser(key, value);
	}
	
	public boolean addMember(String group, String role) {
		Group _group = (Group) getUserAdmin().getRole(group);
		Role _role = getUserAdmin().getRole(role);
		// Returns Group.addMember's result, which is false when the role is already a basic
		// member.
		return _group.addMember(_role);
	}
	
	public boolean addRequiredMember(String group, String role) {
        Group _group = (Group) getUserAdmin().getRole(group);
        Role _role = getUserAdmin().getRole(role);
        return _group.addRequiredMember(_role);
    }
	
	public boolean removeMember(String groupName, String roleName) { 
		Role x = getUserAdmin().getRole(groupName);
		// Removal is attempted only when the first name is a group; any other role type returns
		// false without touching membership.
		if (x.getType() == Role.GROUP) {
			Group group = (Group) x;
			Role role = getUserAdmin().getRole(roleName);
			return group.removeMember(role);
		}
		return false;
	}
	
	/**
	 * A null result means no role has that name. Otherwise the method scans every group's members
	 * by name. For example, a user listed in g1 and g2 yields {"g1", "g2"}.
	 */
	public String[] getMembership(String user) { 
		User _user = (User) getUserAdmin().getRole(user);
		if (_user == null) return null;
		MyGroup[] groups = getGroups();
		
		List grNames = new ArrayList();
		for (int i=0; i<groups.length; i++) {
		    MyMember[] members = groups[i].getMembers();
		    if (members == null) continue;
			for (int j = 0; j<members.length; j++) 
				if (members[j].getName().equals(user))
					grNames.add(groups[i].getName());
		}

		String[] result = new String[grNames.size()];
		return (String[])grNames.toArray(result);
	}
	
	/**
	 * Replaces the role's properties in place. All existing keys are removed first, then each
	 * dictionary contributes one entry built from its "key" and "val" values. For example,
	 * [{key=mail, val=x}] leaves only mail=x, and a null array just clears the properties.
	 */
	public void setProperties(String name, Dictionary[] properties) {
		Dictionary oldProperties = getUserAdmin().getRole(name).getProperties();
		Enumeration keys = oldProperties.keys();
		while (keys.hasMoreElements())
			oldProperties.remove(keys.nextElement());
		
		if (properties != null)
        for (int i=0;i<properties.length;i++) {
			Dictionary property = properties[i];
			oldProperties.put(property.get("key"), property.get("val"));
		}
	}
	
	/**
	 * Properties are written first. A group has its basic and required members cleared and rebuilt
	 * from the two arrays. A user is removed from every role its authorization lists and is then
	 * added to each group named in membership.
	 */
	public void setDetails(String name, Dictionary[] properties, String[] membership, String[] basicMembers, String[] requiredMembers) {
		setProperties(name, properties);
		Role role = getUserAdmin().getRole(name);
		if (role.getType() == Role.GROUP) {
			Group group =(Group)role;
			Role[] members = group.getMembers();
            int i;
            if (members != null) {
                // Iterates over the array fetched once before the loop, so removals do not shift
                // the indices still to be visited.
                for (i = (members.length)-1; i >= 0; i--) {
    				group.removeMember(members[i]);
    			}
            }
			// removeMember also drops required members
			members = group.getRequiredMembers();
			if (members != null) {
			    for (i = (members.length)-1; i >= 0; i--) {
			        group.removeMember(members[i]);
			    }
			}
			
			if (basicMembers != null)
			for (i=0; i<basicMembers.length; i++) {
				addMember(name, basicMembers[i]);
			}
            
            if (requiredMembers != null)
            for (i=0; i<requiredMembers.length; i++) {
                addRequiredMember(name, requiredMembers[i]);
            }
		
		} else {
			User user =(User)role;
			String[] oldRoles = getUserAdmin().getAuthorization(user).getRoles();
			// Names in this list that are not groups, such as the user's own name, are rejected by
			// removeMember's type check.
			for (int i=0; oldRoles!=null && i<oldRoles.length; i++) {
				removeMember(oldRoles[i], name);
			}
			if (membership != null)
            for (int i=0;i<membership.length;i++) {
				addMember(membership[i], name);
			}
		}
	}
	
	public void setPassword(String userName, String password) {
		User user = (User) getUserAdmin().getRole(userName);
		SimpleLogin sl = (SimpleLogin)Activator.slTracker.getService();
		sl.createCredential(user, password);
	}
	
	/**
	 * The tracked service is looked up on every call, so each operation uses whichever UserAdmin
	 * is currently registered.
	 */
	private UserAdmin getUserAdmin() {
		return (UserAdmin) Activator.uaTracker.getService();
	}
}
