/*
 * Keeps user identities and identity groups in two in-memory maps keyed by uid and mirrors each
 * one to the DB under the node path IDS/uid or GROUPS/uid. The maps are filled once, by load, when
 * the provider is built. Create, update and delete change the map first and then write or delete
 * the DB node, logging storage failures instead of throwing. Lookups read the maps and apply
 * filters to live UserAdmin properties. For a uid it does not hold, findIdentities falls back to
 * UserAdmin authorization.
 */
package com.zalnoren.mbs.impl.services.policyadmin.identity.useradmin;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.IdentityGroup;
import com.zalnoren.mbs.services.policy.PolicyElement;
import com.zalnoren.mbs.services.policy.PolicyException;
import com.zalnoren.mbs.services.policy.spi.IdentityProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.service.useradmin.Authorization;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

/**
 * Identity provider storing identities and identity groups 
 * in MBS DB (keyed by uid) and using UserAdmin as a proxy 
 * to the actual user properties and memberships in groups.
 */
class UAIdentityProvider implements IdentityProvider {
	final BundleContext bundleContext;

	/**
	 * After construction, writes to each map happen while holding that map's own monitor.
	 */
	final HashMap<String, UAIdentity> ids = new HashMap<String, UAIdentity>();

	final HashMap<String, UAGroupIdentity> groups = new HashMap<String, UAGroupIdentity>();

	final static String TYPE = "useradmin";

	/**
	 * Two-element DB paths whose second slot is set to a uid before each DB call, while load sets
	 * it to null to reach the node holding all children. They are shared static arrays, so they
	 * are filled and used while holding dbLock.
	 */
	final static String []idsName = new String[]{"IDS", null};
	final static String []groupsName = new String[]{"GROUPS", null};

	UAIdentityProvider(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
		DB db = Activator.getDB();
		if (db != null) {
			load(db);
		}
	}

	/**
	 * Runs under dbLock and the DB's own lock. Any failure clears both maps so a partial load is
	 * never used, leaving the provider empty.
	 */
	void load(DB db) {
		synchronized (Activator.dbLock) {
			db.lock();
			try {
				idsName[1] = null;
				DBNode root = db.getNode(idsName);
				if (root.isValid()) {
					// Each child node's name is the uid, and getValue fills in name and
					// description through readObject.
					for (DBNode idNode = root.firstChild(); idNode != null && idNode.isValid(); idNode = idNode.next()) {
						UAIdentity id = new UAIdentity(idNode.getName());
						idNode.getValue(id);
						ids.put(idNode.getName(), id);
					}
				}

				groupsName[1] = null;
				root = db.getNode(groupsName);
				if (root.isValid()) {
					for (DBNode idNode = root.firstChild(); idNode != null && idNode.isValid(); idNode = idNode.next()) {
						UAGroupIdentity id = new UAGroupIdentity(idNode.getName(), this);
						idNode.getValue(id);
						groups.put(idNode.getName(), id);
					}
				}
			} catch (Throwable ioExc) {
				// don't break on problem with storage
				// just don't use the loaded identities
				ids.clear();
				groups.clear();
				Activator.LOG.warn("Exception while loading user identities!", ioExc);
			} finally {
				db.unlock();
			}
		}
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public Identity createIdentity(String uid, String encoded) throws PolicyException {
		// A uid must be unused in both maps, so a group and a user identity cannot share one; a
		// clash throws PolicyException code 2 carrying the uid.
		if (ids.get(uid) != null || groups.get(uid) != null) {
			throw new PolicyException(2, uid, null);
		}
		// Parsing happens before storeId, so invalid JSON throws without touching the maps or the
		// DB.
		UAIdentity id = new UAIdentity(uid, encoded);
		storeId(id);
		return id;
	}

	/**
	 * The map entry is set before the DB write, so after a storage failure, which is only logged,
	 * the identity remains in memory but is not loaded again on the next start.
	 */
	void storeId(UAIdentity id) {
		synchronized(ids) {
			ids.put(id.getUID(), id);
		}
		DB db = Activator.getDB();
		if (db != null) {
			synchronized (Activator.dbLock) {
				idsName[1] = id.getUID();
				try {
					db.setValue(idsName, id, (byte) 20);
				} catch (Throwable ioExc) {
					// don't break on problem with storage
					Activator.LOG.warn("Exception while storing user identity: {}", idsName[1], ioExc);
				}
			}
		}
	}

	@Override
	public IdentityGroup createIdentityGroup(String uid, String encoded) throws PolicyException {
		if (ids.get(uid) != null || groups.get(uid) != null) {
			throw new PolicyException(2, uid, null);
		}
		UAGroupIdentity id = new UAGroupIdentity(uid, encoded, this);
		storeGroup(id);
		return id;
	}

	void storeGroup(UAGroupIdentity id) {
		synchronized(groups) {
			groups.put(id.getUID(), id);
		}
		DB db = Activator.getDB();
		if (db != null) {
			synchronized (Activator.dbLock) {
				groupsName[1] = id.getUID();
				try {
					db.setValue(groupsName, id, (byte) 20);
				} catch (Throwable ioExc) {
					// don't break on problem with storage
					Activator.LOG.warn("Exception while storing user group identity: {}", groupsName[1], ioExc);
				}
			}
		}
	}

	@Override
	public void updateIdentity(Identity identity, String encoded) throws PolicyException {
		if (!(identity instanceof UAIdentity)) {
			throw new IllegalArgumentException("Wrong identity type: " + identity.getClass().getName());
		}
		UAIdentity id = (UAIdentity)identity;
		if (encoded == null) {
			if (identity instanceof UAGroupIdentity) {
				synchronized (groups) {
					groups.remove(id.getUID());
				}
				DB db = Activator.getDB();
				if (db != null) {
					synchronized (Activator.dbLock) {
						groupsName[1] = id.getUID();
						try {
							db.delete(groupsName);
						} catch (Throwable ioExc) {
							// don't break on problem with storage
							Activator.LOG.warn("Exception while deleting user group identity: {}", groupsName[1], ioExc);
						}
					}
				}
			} else {
				synchronized (ids) {
					ids.remove(id.getUID());
				}
				DB db = Activator.getDB();
				if (db != null) {
					synchronized (Activator.dbLock) {
						idsName[1] = id.getUID();
						try {
							db.delete(idsName);
						} catch (Throwable ioExc) {
							// don't break on problem with storage
							Activator.LOG.warn("Exception while deleting user identity: {}", idsName[1], ioExc);
						}
					}
				}
			}
		} else {
			id.setEncoded(encoded);
			if (identity instanceof UAGroupIdentity) {
				storeGroup((UAGroupIdentity)id);
			} else {
				storeId(id);
			}
		}
	}

	@Override
	public List<Identity> listIdentities(Filter filter) {
		List<Identity> ret = new ArrayList<Identity>();
		synchronized(ids) {
			for (UAIdentity id : ids.values()) {
				// do the filtering on array of values
				if (filter == null || filter.matches(id.getProperties())) {
					ret.add(id);
				}
			}
		}
		return ret;
	}

	@Override
	public List<IdentityGroup> listIdentityGroups(Filter filter) {
		List<IdentityGroup> ret = new ArrayList<IdentityGroup>();
		synchronized (groups) {
			for (UAGroupIdentity id : groups.values()) {
				// do the filtering on array of values
				if (filter == null || filter.matches(id.getProperties())) {
					ret.add(id);
				}		
			}
		}
		return ret;
	}

	@Override
	public List<Identity> findIdentities(String uid, Filter filter) {
		List<Identity> ret = new ArrayList<Identity>();
		if (uid == null) {
			synchronized(ids) {
				if (filter == null) {
					ret.addAll(ids.values());
				} else {
					for (UAIdentity id : ids.values()) {
						// match the filter
						if (id.match(filter)){
							ret.add(id);
						}
					}
				}
			}
			synchronized(groups) {
				if (filter == null) {
					ret.addAll(groups.values());
				} else {
					for (UAGroupIdentity id : groups.values()) {
						// match the filter and add a corresponding identity
						if (id.match(filter)){
							ret.add(id);
						}
					}
				}
			}
		} else {
			// check user
			UAIdentity id = null;
			synchronized (ids){
				id = ids.get(uid);
			}
			if (id != null) {
				if (filter == null || filter.matches(id.getProperties())) {
					ret.add(id);
				}
			} else {
				// check group
				UAGroupIdentity group = null;
				synchronized (groups){
					group = groups.get(uid);
				}
				if (group != null) {
					if (filter == null || filter.matches(group.getProperties())) {
						ret.add(group);
					}
				} else {
					UserAdmin ua = Activator.getUA();
					if (ua != null) {
						Role role = ua.getRole(uid);
						if (role != null && role.getType() == Role.USER) {
							if (filter == null || filter.match(role.getProperties())) {
								// identity groups the user is authorized for
								Authorization auth = ua.getAuthorization((User)role);
								// This local list shadows the groups field and is a snapshot taken
								// under the groups monitor, so the authorization checks run
								// without holding it.
								List<IdentityGroup> groups = listIdentityGroups(null);
								for (IdentityGroup gr : groups) {
									if (auth.hasRole(gr.getUID())) {
										ret.add(gr);
									}
								}
							}
						}
					}
				}
			}
		}
		return ret;
	}

	@Override
	public void policyUpdated(Identity identity, List<PolicyElement> elements) {
		// we are a proxy not a backup service
		// we cannot change the UA based on received policy
	}

	protected UAIdentity getIdentity (String uid) {
		synchronized (ids){
			return ids.get(uid);
		}
	}

	protected UAGroupIdentity getIdentityGroup(String uid) {
		synchronized (groups){
			return groups.get(uid);
		}
	}
}
