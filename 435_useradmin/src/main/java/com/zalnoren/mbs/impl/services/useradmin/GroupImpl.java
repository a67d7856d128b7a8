/*
 * Implements a User Admin group whose members are kept by name in two lists, basic and required,
 * guarded by the shared UserAdminImpl.synch lock. Adding or removing a member updates one list,
 * writes only that list to the DB under the key USERADMIN_ROLES_ROOT / group name / basic or
 * required, and then broadcasts ROLE_CHANGED through the listeners manager. Persistence goes
 * through writeObject and readObject: saveType is set to BASE or REQUIRED before the DB call so
 * those methods stream just that list, and is reset to NO afterwards so the inherited format
 * applies otherwise. isMember checks required groups first, then basic entries, using workingOnIt
 * to stop cycles.
 */
package com.zalnoren.mbs.impl.services.useradmin;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.util.ArrayList;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdminEvent;
import org.osgi.service.useradmin.UserAdminPermission;

class GroupImpl extends UserImpl implements Group {
	/**
	 * Bit flags: BASE and REQUIRED can be or-ed for save(int), and NO selects neither list, so
	 * save(3) would write both nodes while save(0) writes none.
	 */
	private final int NO = 0;  
	private final int BASE = 1;  
	private final int REQUIRED = 2;  

	/**
	 * Member role names, not Role objects; an empty list is held as null, which getMembers reports
	 * as null and save turns into a DB delete.
	 */
	private ArrayList base;  
	private ArrayList required;  
	
	/**
	 * Builds the shared admin permission checked on every member change; any construction error is
	 * swallowed, leaving the field unchanged.
	 */
	static void initPerm() {
		try {
			UserAdminImpl.adminPermission = new UserAdminPermission("admin", null); 
		} catch (Exception e) {}
	}


	
	/* guards against endless recursion through cyclic group membership */
	private boolean workingOnIt = false;

	/**
	 * DB path for a member list; the third slot is overwritten with the list name on each save,
	 * and every shown caller of save(int) holds the shared lock while doing so.
	 */
	private String[] key = {"USERADMIN_ROLES_ROOT", name, null};

	
	GroupImpl(String name, UserAdminImpl ua) {
		super(name, Role.GROUP, ua);
		
	}

	
	public boolean addMember(Role role) {
		return addMember(role, BASE);
	}
	
	
	public boolean addRequiredMember(Role role) {
		return addMember(role, REQUIRED);
	}
	

	
	/**
	 * Shared by both public add methods: a role from another UserAdminImpl raises
	 * IllegalArgumentException, a name already in the chosen list returns false, otherwise the
	 * name is stored, that list persisted and ROLE_CHANGED fired.
	 */
	private boolean addMember(Role role, int type) {
		ua.hasValid();
		if (Activator.security) {
			AccessController.checkPermission(UserAdminImpl.adminPermission);
		}
		
		if (role instanceof RoleImpl && ((RoleImpl) role).ua == ua) {
			ArrayList members = null;
			String name = role.getName();
			
			synchronized (UserAdminImpl.synch) {
				// Lists are created lazily, with capacity 2, on the first add.
				members = type == REQUIRED
						? (required == null ? required = new ArrayList(2) : required)
						: (base == null ? base = new ArrayList(2) : base);
					
				if (members.contains(name)) {
					return false;
				}

				members.add(name);
				save(type);
			}
			
			// The event is sent after the lock is released, and only when the list actually
			// changed.
			ua.getLm().broadcastEvent(this, UserAdminEvent.ROLE_CHANGED);
			if (Activator.LOG_DEBUG) {
				ua.log.debug(NLS.fmt(Messages.ADDED_GROUP, role, this, type == BASE ? Messages.BASE : Messages.REQUIRED), null);
			}
			
			return true;
		} else {
			throw new IllegalArgumentException(Messages.BAD_ROLE);
		}
		
	}
	
	
	
	
	public Role[] getMembers() {
		ua.hasValid();
		ArrayList base = this.base;
		if (base == null) {
			return null;
		}
		
		if (Activator.LOG_DEBUG) {
			ua.log.debug(NLS.fmt(Messages.GROUP_MEMBERS_REQUESTED_BASIC, getName()), null);
		}
		return getMembers(base);
	}
	

	
	public Role[] getRequiredMembers() {
		ua.hasValid();
		ArrayList required = this.required;
		if (required == null) {
			return null;
		}
		
		if (Activator.LOG_DEBUG) {
			ua.log.debug(NLS.fmt(Messages.GROUP_MEMBERS_REQUESTED_REQUIRED, getName()), null);
		}
		return getMembers(required);
	}
	

	
	/**
	 * Resolves each stored name through ua.getRole and compacts out names that no longer resolve;
	 * names [a, b, c] with b gone give the 2-element array [a, c].
	 */
	private Role[] getMembers(ArrayList from) {
		synchronized (UserAdminImpl.synch) {
			Role[] result = new Role[from.size()];
			int j = 0;
			for (int i = 0; i < result.length; i++) {
				result[j] = ua.getRole((String) from.get(i));
				if (result[j] != null) {
					j++;
				}
			}
			
			if (j < result.length) { 
				Role[] tmp = new Role[j];
				System.arraycopy(result, 0, tmp, 0, j);
				result = tmp;
			}
			
			return result;
		}
	}
	

	
	public boolean removeMember(Role role) {
		ua.hasValid();
		if (Activator.security) {
			AccessController.checkPermission(UserAdminImpl.adminPermission);
		}
		
		if ((role instanceof RoleImpl && ((RoleImpl) role).ua == ua)) {
			// The last user member of the administration group cannot be removed; false is
			// returned and nothing changes.
			if (name.equals("administration") && role.getType() == Role.USER && haveOnlyOne()) {
				return false;
			}
			
			int contains = removeReference(role);
			if (contains == NO) {
				return false;
			}
			
			ua.getLm().broadcastEvent(this, UserAdminEvent.ROLE_CHANGED);
			if (Activator.LOG_DEBUG) {
				ua.log.debug(NLS.fmt(Messages.GROUP_REMOVED, 
						role, this, contains == BASE ? Messages.BASE : Messages.REQUIRED), null);
			}
			return true;
		} else {
			throw new IllegalArgumentException(Messages.BAD_ROLE);
		}
	}
	

	
	/**
	 * A user belongs when every required entry that is a group also contains it and at least one
	 * basic entry matches: a group containing the user, the user's own name, or user.anyone.
	 * Required entries that are plain users are not checked, and a group with no basic members
	 * never matches.
	 */
	protected boolean isMember(User user) {
		boolean result = false;
		
		try {
			synchronized (UserAdminImpl.synch) {
				// Re-entering the same group during one check, as happens with a membership cycle,
				// answers false instead of recursing forever.
				if (workingOnIt) {
					workingOnIt = false;
					return false;
				}
	
				workingOnIt = true;
				try {
					if (base == null) {
						return false;
					}
					
					if (required != null) {
						for (int i = 0; i < required.size(); i++) {
							String rname = (String) required.get(i);
							Role role = ua.getRole(rname);
							if (role instanceof GroupImpl) { // is false for users
								GroupImpl group = (GroupImpl) role;
								if (!group.isMember(user)) { // we have to calculate result
									return result = false;
								}
							}
						}
					}
	
					for (int i = 0; i < base.size(); i++) {
						String rname = (String) base.get(i);
						Role role = ua.getRole(rname);
						if (role != null && (role instanceof GroupImpl && ((GroupImpl) role).isMember(user)
								|| role.getName().equals(user.getName())
								|| role.getName().equals("user.anyone"))) {
							
							return result = true;
						}
					}
					
					return false;
				} finally {
					workingOnIt = false;
				}
			}
		} finally {
			// Runs on every exit path, so early returns are logged as well.
			if (Activator.LOG_DEBUG) {
				ua.log.debug(NLS.fmt(Messages.GROUP_MEMBERSHIP_CHECK, name, user.getName(), 
										result ? "true" : "false"), null); 
			}
		}
	}

	@Override
	protected void save() {
		synchronized (UserAdminImpl.synch) {
			super.save();
			save(NO);
		}
	}
			
	/**
	 * Writes only when a DB is available; storage errors are logged rather than thrown, and
	 * saveType is reset to NO in every case so later writeObject calls use the inherited format.
	 */
	private void save(int type) {
		DB db = ua.getDB();
		if (db != null) {
			try {
				if ((type & BASE) != NO) {
					key[2] = Messages.BASIC;
					if (base != null) {
						saveType = type;
						// writeObject reads saveType to emit this list as an int count followed by
						// UTF names.
						db.setValue(key, this, (byte) 20);
					} else {
						db.delete(key);
					}
				}
				if ((type & REQUIRED) != NO) {
					key[2] = Messages.REQUIRED;
					if (required != null) {
						saveType = type;
						db.setValue(key, this, (byte) 20);
					} else {
						db.delete(key);
					}
				}
			} catch (Throwable th) {
				ua.log.error(Messages.ERROR_STORE_GROUP, th);	
			}
		}
		saveType = NO;
	}

	@Override
	protected void load(DBNode roleNode) throws IOException {
		super.load(roleNode);
		DBNode memNode = roleNode.find(Messages.BASIC);
		if (memNode != null) {
			saveType = BASE;
			memNode.getValue(this);
		}
		memNode = roleNode.find(Messages.REQUIRED);
		if (memNode != null) {
			saveType = REQUIRED;
			memNode.getValue(this);
		}
		saveType = NO;
	}
	
	@Override
	protected int removeReference(Role role) {
		int contains = NO;

		synchronized (UserAdminImpl.synch) {
			contains = base != null && base.contains(role.getName()) ? BASE
					: required != null && required.contains(role.getName()) ? REQUIRED : NO;

			switch (contains) {
			case BASE : 
				base.remove(role.getName());
				if (base.size() == 0) {
					base = null;
				}
				save(BASE);
				break;
			case REQUIRED :
				required.remove(role.getName());
				if (required.size() == 0) {
					required = null;
				}
				save(REQUIRED);
				break;
			default :
				break;
			}
		}
		
		return contains;
	}
	
	/**
	 * Clears both lists in memory only; nothing is saved and no event is sent.
	 */
	protected void removeAll() {
		base = null;
		required = null;
	}
			
			

	/**
	 * True only when the named role is a user that belongs to this group and no other user does.
	 */
	boolean haveOnly(String name) {
		Role role = ua.getRole(name);
		if (role != null && role.getType() == Role.USER && isMember((User) role)) {
			return haveOnlyOne();
		} else {
			return false;
		}
	}
	
	/**
	 * Counts users that pass isMember across all roles and stops at the second, returning true for
	 * zero or one; a filter syntax error leaves roles null, which also yields true.
	 */
	boolean haveOnlyOne() {
		Role[] roles = null;
		try {
			roles = ua.getRoles(null);
		} catch (InvalidSyntaxException ise) {
		}
		boolean flag = false;
		for (int i = 0; roles != null && i < roles.length; i++) {
			if (roles[i].getType() == Role.USER && isMember((User) roles[i])) {
				if (!flag) {
					flag = true;
				} else {
					return false;
				} 
			}
		}
		
		return true;
	}
	
	int saveType = NO;
	
	@Override
	public void writeObject(OutputStream os) throws Exception {
		if (saveType == NO) {
			super.writeObject(os);
		} else {
			ArrayList members = saveType == REQUIRED ? required : base;
			DataOutputStream dos = new DataOutputStream(os);
			dos.writeInt(members.size());
			for (int i = 0; i < members.size(); i++) {
				dos.writeUTF((String) members.get(i));
			}
		}
	}

	@Override
	public void readObject(InputStream is) throws Exception {
		if (saveType == NO) {
			super.readObject(is);
		} else {
			DataInputStream dis = new DataInputStream(is);
			int size = dis.readInt();
			if (size > 0) {
				ArrayList members = new ArrayList(size);
				for (int i = 0; i < size; i++) {
					members.add(dis.readUTF());
				}
				if (saveType == REQUIRED) {
					required = members;
				} else {
					base = members;
				}
			}
		}
	}
	

}
