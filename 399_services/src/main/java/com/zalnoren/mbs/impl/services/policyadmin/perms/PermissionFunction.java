/*
 * Represents one permission-type policy function, built either from a JSON string through init or
 * from a stream through readObject, and written back with writeObject. Permissions of java.* types
 * are built once by resolve into the resolved set. Other types stay as PermissionInfo entries and
 * are built lazily in implies0, cached weakly per permission class. Privileged work goes through
 * PrivilegedRunner, which calls back into dispatchPrivileged with the IMPLIES, GET_LOCAL or
 * RESOLVE code. Each function also mirrors its permissions into a framework functional group. The
 * permission lists and caches are guarded by the weakResolved lock.
 */
package com.zalnoren.mbs.impl.services.policyadmin.perms;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.framework.policy.FunctionalGroup;
import com.zalnoren.mbs.impl.services.policyadmin.Activator;
import com.zalnoren.mbs.services.policy.Function;
import com.zalnoren.mbs.services.policy.PolicyException;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;
import com.zalnoren.util.propertiesfile.ResourceBundle;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.security.AllPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.permissionadmin.PermissionInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PermissionFunction implements Function, Externalizable, PrivilegedDispatcher {
	private static final Logger					LOG					= LoggerFactory.getLogger(PermissionFunction.class);

	private static final Class<?>[]				PERMISSION_ARG_TYPES	= { String.class,
																					String.class };

	private static final String					FG_PREFIX			= "policyadmin.function.";

	/**
	 * Infos still awaiting resolution. resolve removes each java.* entry it builds successfully,
	 * so what remains is non-java types, java.* entries that failed, and any entries left after an
	 * AllPermission.
	 */
	final List<PermissionInfo>					permissionInfo		= new ArrayList<PermissionInfo>();

	/**
	 * The full list as created, never pruned. getPermissions, writeObject and toString use it.
	 */
	final List<PermissionInfo>					origPermInfo		= new ArrayList<PermissionInfo>();

	String										uid;

	String										name;

	String										description;

	/**
	 * -1 means the hash has not been computed yet.
	 */
	int											hash				= -1;

	Bundle										bundle;

	Permissions									resolved			= new Permissions();

	// FIXME: clear this when the permission classes are un-registered.
	final Map<Class<? extends Permission>, WeakReference<PermissionCollection>>	weakResolved		= new WeakHashMap<Class<? extends Permission>, WeakReference<PermissionCollection>>();

	/**
	 * Set when an AllPermission entry resolves. implies0 then grants every permission.
	 */
	boolean										allperms			= false;

	FunctionalGroup								fGroup;

	/**
	 * Set to FG_PREFIX + uid by checkForFunctionalFroup and used by dispose to delete the group.
	 */
	String										fgName;

	/**
	 * Creates new PermissionFunction whose state is to be read afterwards.
	 */
	PermissionFunction() {

	}

	/**
	 * Creates a new PermissionFunction.
	 * 
	 * @param uid the function id
	 * @param encoded a JSON String containing the data for the function to be
	 *            created
	 */
	PermissionFunction(String uid, String encoded, Bundle bundle) throws PolicyException {
		// uid must be set before init, because init names the functional group after it.
		this.uid = uid;
		this.bundle = bundle;

		init(encoded);
	}

	/**
	 * @see com.zalnoren.mbs.services.policy.Function#getType()
	 */
	public String getType() {
		return PermissionProvider.FUNCTION_TYPE_PERMS;
	}

	/**
	 * @see com.zalnoren.mbs.services.policy.Function#getUID()
	 */
	public String getUID() {
		return uid;
	}

	/**
	 * Returns an array of all permission info objects this function was created
	 * with.
	 * 
	 * @see com.zalnoren.mbs.services.policy.Function#getPermissions()
	 */
	public PermissionInfo[] getPermissions() {
		return origPermInfo.toArray(new PermissionInfo[origPermInfo.size()]);
	}

	/**
	 * @see com.zalnoren.mbs.services.policy.Function#getName(java.lang.String)
	 */
	public String getName(String locale) {
		// A name starting with % is a key into the bundle's localization. Without a bundle, the
		// raw value is returned.
		if (null != bundle && null != name && name.startsWith("%")) {
			return getLocalizedString(name, locale);
		} else {
			return name;
		}
	}

	/**
	 * @see com.zalnoren.mbs.services.policy.Function#getDescription(java.lang.String)
	 */
	public String getDescription(String locale) {
		if (null != bundle && null != description && description.startsWith("%")) {
			return getLocalizedString(description, locale);
		} else {
			return description;
		}
	}

	/**
	 * @see com.zalnoren.mbs.services.policy.Function#implies(java.security.Permission)
	 */
	public boolean implies(Permission p) {
		try {
			// Any exception from the reflective work in implies0 is logged and reported as not
			// implied.
			return (Boolean) PrivilegedRunner.doPrivileged(null, this, IMPLIES, p);
		} catch (Exception e) {
			LOG.warn("Error in implies() method. The permission to check is {}", p, e);
			return false;
		}
	}

	/**
	 * Checks allperms first, then the resolved set for java.* classes, then a cached collection
	 * for the class. Otherwise it builds every matching info into a new collection.
	 */
	private boolean implies0(Permission p) throws NoSuchMethodException, InstantiationException,
			IllegalAccessException, InvocationTargetException {
		if (allperms) {
			return true;
		}

		@SuppressWarnings("unchecked")
		Class<? extends Permission> pClass = (Class<? extends Permission>) p.getClass();

		// first try the easy way
		if (pClass.getName().startsWith("java.")) {
			// java.* types are only ever checked against resolved, since resolve has already built
			// them.
			return resolved.implies(p);
		}

		// try the costly way
		synchronized (this.weakResolved) {
		// The WeakHashMap drops an entry when its class key is collected. The WeakReference lets
		// the collection itself be collected, in which case it is rebuilt below.
		WeakReference<PermissionCollection> weakResolved = this.weakResolved.get(pClass);
		PermissionCollection perms = null;
		if (null != weakResolved) {
			perms = weakResolved.get();

			if (null != perms) {
				return perms.implies(p);
			}
		}

		String pClassName = pClass.getName();
		PermissionInfo info;

		boolean implied = false;

		for (PermissionInfo element : permissionInfo) {
			info = element;
			// Infos are matched by class name. Each is built through a public (name, actions)
			// constructor. A missing constructor throws, and implies turns that into false.
			if (info.getType().equals(pClassName)) {
				if (Modifier.isPublic(pClass.getModifiers())) {
					LOG.debug("Creating permission {}", info);

					Constructor<? extends Permission> constructor = pClass
							.getConstructor(PERMISSION_ARG_TYPES);

					Permission perm = constructor.newInstance(info.getName(), info.getActions());

					if (null == perms) {
						// The permission's own collection type is used if it supplies one. If no
						// info matches, nothing is cached, so the scan repeats on every call for
						// that class.
						perms = perm.newPermissionCollection();

						if (null == perms) {
							perms = new ArrayListPermCollection();
						}

						weakResolved = new WeakReference<>(perms);
						this.weakResolved.put(pClass, weakResolved);
					}
					perms.add(perm);

					implied |= perm.implies(p); // don't break as for all
												// possible permission we must
												// create instances for garbage
												// collect this one
				} else {
					LOG.debug(
							"The permission {} has no public access as cannot be instantiated",
							pClassName);
				}
			}
		}

		// True if any one built permission implied p. The combined collection is consulted only on
		// later calls.
		return implied;
		}
	}

	/**
	 * Writes the function permissions and data to the passed output stream.
	 */
	public void writeObject(OutputStream oStream) throws Exception {
		// Layout is uid, bundle id (-1 for none), name, description (empty string for null),
		// count, then each encoded info. readObject reads the same order.
		PDataStream.writeUTF(uid, oStream);
		PDataStream.writeLong(null == bundle ? -1 : bundle.getBundleId(), oStream);
		PDataStream.writeUTF(null == name ? "" : name, oStream);
		PDataStream.writeUTF(null == description ? "" : description, oStream);
		PDataStream.writeInt(origPermInfo.size(), oStream);

		for (PermissionInfo info : origPermInfo) {
			PDataStream.writeUTF(info.getEncoded(), oStream);
		}
	}

	/**
	 * Reads the state of this object.
	 * 
	 * @param iStream the input stream to read data from.
	 */
	public void readObject(InputStream iStream) throws Exception {
		BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();

		String data;

		uid = PDataStream.readUTF(iStream);
		long bid = PDataStream.readLong(iStream);
		// The OSGi getBundle returns null for an id with no installed bundle.
		bundle = bid != -1 ? bundleContext.getBundle(bid) : null;

		data = PDataStream.readUTF(iStream);
		// Empty strings written for null values leave the field null on reading.
		if (null != data && data.length() > 0) {
			name = data;
		}

		data = PDataStream.readUTF(iStream);
		if (null != data && data.length() > 0) {
			description = data;
		}

		int len = PDataStream.readInt(iStream);
		// A zero or negative count reads no entries.
		for (int i = 0; len > 0 && i < len; ++i) {
			String encoded = PDataStream.readUTF(iStream);

			PermissionInfo info = new PermissionInfo(encoded);
			permissionInfo.add(info);
			origPermInfo.add(info);
		}
		// With load true, an existing group of this name is reused rather than recreated. It runs
		// before resolution, so a new group receives every info.
		checkForFunctionalFroup(true);

		try {
			// Resolution failures are only logged, and the failed infos stay in permissionInfo.
			PrivilegedRunner.doPrivileged(null, this, RESOLVE, null);
		} catch (Exception e) {
			LOG.warn("Exception resolving permissions", e);
		}
	}

	/**
	 * Does nothing unless Activator.fwAccess is set. With load false, any existing group is
	 * deleted and rebuilt from the current permissionInfo.
	 */
	void checkForFunctionalFroup(boolean load) {
		FrameworkAccess fwAccess = Activator.fwAccess;
		if (null != fwAccess) {
			fgName = FG_PREFIX + uid;
			fGroup = fwAccess.getFunctionalGroup(fgName);

			if (null != fGroup && !load) {
				fwAccess.deleteFunctionalGroup(fgName);
				fGroup = null;
			}

			if (null == fGroup) {
				PermissionInfo[] perms = new PermissionInfo[permissionInfo.size()];
				permissionInfo.toArray(perms);
				fGroup = fwAccess.createFunctionalGroup(fgName, description,
						Activator.bc.getBundle(), null, perms, true);
			}
		}
	}

	void dispose() {
		FrameworkAccess fwAccess = Activator.fwAccess;
		// Deletes the group only if one was found or created.
		if (null != fwAccess && null != fGroup) {
			fwAccess.deleteFunctionalGroup(fgName);
		}
	}

	@Override
	public String toString() {
		return "PermissionFunction [uid=" + uid + ", name=" + name + ", description=" + description
				+ ", bundle=" + bundle + ", permissionInfo=" + origPermInfo + "]";
	}

	private String getLocalizedString(String key, String locale) {
		try {
			return (String) PrivilegedRunner.doPrivileged(null, this, GET_LOCAL, key, locale, null,
					null);
		} catch (Exception e) {
			// On failure, the key itself, including its %, is returned.
			return key;
		}
	}

	@SuppressWarnings("deprecation")
	private String getLocalizedString0(String key, String locale) {
		// check if we have localization info in the bundle headers
		String resourceBundleName = bundle.getHeaders()
				.get("Bundle-Localization");

		if (null == resourceBundleName) {
			// fall back to the default localization location
			resourceBundleName = "OSGI-INF/l10n/bundle";
		}

		com.zalnoren.util.propertiesfile.ResourceBundle resourceBundle = com.zalnoren.util.propertiesfile.ResourceBundle
				.getBundle(resourceBundleName, locale, bundle);

		return (null == resourceBundle) ? key
				: (String) resourceBundle.getObject(key.substring(1));
	}

	/**
	 * org.json's getString throws if name, description or perms is missing.
	 */
	void init(String encoded) throws PolicyException {
		/*
		 * JSON format: {"name":<function name>,"description":<function
		 * description>,"perms":<comma separated encoded permission infos>}
		 */
		JSONObject json = new JSONObject(encoded);
		name = json.getString("name");
		description = json.getString("description");
		char[] perms = json.getString("perms").toCharArray();

		// start is -1 between entries. Only commas are skipped there, and any other character but
		// '(' throws. For example, `(a "b"),(c "d")` yields two infos, while a space after the
		// comma is rejected. An entry still open when the string ends is dropped silently.
		int start = -1;

		boolean open_quotes = false;

		PermissionInfo pi;

		List<PermissionInfo> infos = new ArrayList<PermissionInfo>();

		for (int i = 0; i < perms.length; ++i) {
			if (-1 == start) {
				switch (perms[i]) {
					case ',':
						continue;
					case '(':
						start = i;
						continue;
					default:
						throw new PolicyException(0,
								"illegaly encoded perms: " + new String(perms), null);
				}
			}

			switch (perms[i]) {
				// Quote tracking keeps a ')' inside a quoted name or actions from ending the
				// entry. A backslash before a quote skips that quote so it does not toggle the
				// state.
				case '"':
					open_quotes = !open_quotes;
					break;
				case '\\':
					if (i + 1 < perms.length) {
						if (perms[i + 1] == '"') {
							++i;
						}
					}
					break;
				case ')':
					if (!open_quotes) {
						// The text from '(' to ')' inclusive is parsed by PermissionInfo, whose
						// constructor throws IllegalArgumentException on malformed input.
						pi = new PermissionInfo(new String(perms, start, i - start + 1));
						infos.add(pi);
						start = -1;
					}
					break;
				default:
					break;
			}
		}

		// Done under the lock used by implies0 and resolve, so no check sees a half-cleared state.
		// Cached collections are dropped because they were built from the old infos.
		synchronized (weakResolved) {
			permissionInfo.clear();
			origPermInfo.clear();
			resolved = new Permissions();
			weakResolved.clear();

			permissionInfo.addAll(infos);
			origPermInfo.addAll(infos);
		}
		// false, so a group left from a previous definition is replaced with the new permissions.
		checkForFunctionalFroup(false);

		try {
			PrivilegedRunner.doPrivileged(null, this, RESOLVE, null);
		} catch (Exception e) {
			LOG.warn("Exception resolving permissions", e);
		}
	}

	/**
	 * Builds each java.* info via Class.forName and its (name, actions) constructor, then removes
	 * the info so implies0 never rebuilds it. An AllPermission sets allperms and stops, leaving
	 * later infos untouched. Any failure is logged and the info is kept.
	 */
	void resolve() {
		synchronized (weakResolved) {
		PermissionInfo info = null;

		for (Iterator<PermissionInfo> infos = permissionInfo.iterator(); infos.hasNext();) {
			info = infos.next();

			if (info.getType().startsWith("java.")) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Permission> pClass = (Class<? extends Permission>) Class
							.forName(info.getType());

					Constructor<? extends Permission> constructor = pClass
							.getConstructor(PERMISSION_ARG_TYPES);

					Permission perm = constructor.newInstance(info.getName(), info.getActions());
					if (!(perm instanceof AllPermission)) {
						resolved.add(perm);
						infos.remove();
					} else {
						allperms = true;
						return;
					}
				} catch (Throwable e) { // endure all
					LOG.warn("Exception resolving permissions", e);
				}
			}
		}

		// Reached only when no AllPermission was found, clearing a flag left by an earlier
		// definition.
		allperms = false;
		}
	}

	/**
	 * Codes passed to PrivilegedRunner and received back in dispatchPrivileged.
	 */
	private static final int	IMPLIES		= 0;
	private static final int	GET_LOCAL	= 1;
	private static final int	RESOLVE		= 2;

	public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4)
			throws Exception {
		// RESOLVE and any unknown code return null.
		switch (type) {
			case IMPLIES :
				return implies0((Permission) arg1) ? Boolean.TRUE : Boolean.FALSE;
			case GET_LOCAL :
				return getLocalizedString0((String) arg1, (String) arg2);
			case RESOLVE :
				resolve();
				break;
		}
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality, like hashCode, depends only on uid.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PermissionFunction other = (PermissionFunction) obj;
		if (uid == null) {
			if (other.uid != null)
				return false;
		} else if (!uid.equals(other.uid))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Computed once and cached. A computed value of exactly -1 would be recomputed on each
		// call.
		if (-1 == hash) {
			final int prime = 31;
			hash = 1;
			hash = prime * hash + ((uid == null) ? 0 : uid.hashCode());
		}

		return hash;
	}
}
