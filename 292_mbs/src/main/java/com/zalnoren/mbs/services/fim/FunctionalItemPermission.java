package com.zalnoren.mbs.services.fim;

import com.zalnoren.mbs.impl.services.fim.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Permission to access functional items.
 * <p>
 * A granted permission is created from a filter string. An empty filter or "*" implies every
 * {@link FunctionalItemPermission}; otherwise the filter is matched against the properties of the
 * checked permission.
 * <p>
 * A checked permission is created for a functional item (or a map of its properties) and either a
 * lifecycle type ({@link #LIFECYCLE_TYPE_VALUE_GET}, {@link #LIFECYCLE_TYPE_VALUE_REGISTER}) or a
 * member with an access type ({@link #ACCESS_TYPE_VALUE_READ}, {@link #ACCESS_TYPE_VALUE_WRITE},
 * {@link #ACCESS_TYPE_VALUE_EXEC}). Its properties are the item's attributes, uid, name, tags and
 * objectClass together with the "lifecycle" or the "member" and "access" keys.
 * <p>
 * Example of a granted permission:
 * 
 * <pre>
 * (&amp;(uid=*)(access=READ)(member=name))
 * </pre>
 */
public final class FunctionalItemPermission extends Permission implements PrivilegedDispatcher {
	/**
	 * The 'member' key used in the filter sent to the security permission.
	 */
	public static final String MEMBER_KEY = "member";

	/**
	 * The 'access' key used in the filter sent to the security permission.
	 */
	public static final String ACCESS_TYPE_KEY = "access";

	/**
	 * The 'lifecycle' key used in the filter sent to the security permission.
	 */
	public static final String LIFECYCLE_TYPE_KEY = "lifecycle";

	/**
	 * READ access permission type used in the filter sent to the security permission.
	 */
	public static final String ACCESS_TYPE_VALUE_READ = "READ";

	/**
	 * WRITE access permission type used in the filter sent to the security permission.
	 */
	public static final String ACCESS_TYPE_VALUE_WRITE = "WRITE";

	/**
	 * EXEC access permission type used in the filter sent to the security permission.
	 */
	public static final String ACCESS_TYPE_VALUE_EXEC = "EXEC";

	/**
	 * GET lifecycle type used in the filter sent to the security permission.
	 */
	public static final String LIFECYCLE_TYPE_VALUE_GET = "GET";

	/**
	 * REGISTER lifecycle type used in the filter sent to the security permission.
	 */
	public static final String LIFECYCLE_TYPE_VALUE_REGISTER = "REGISTER";

	/**
	 * Parsed filter of a granted permission; <code>null</code> when the permission implies
	 * everything or was created for a functional item.
	 */
	private transient Filter filter;

	/**
	 * Filter properties used for filter matching, or <code>null</code> if filter matching cannot be
	 * performed for this permission. Note: this is not a serializable field.
	 */
	private transient Map<String, Object> permProperties;

	/**
	 * Constructs a permission with the specified filter. The name of the permission is as follows:
	 * 
	 * <pre>
	 *  name  ::= filter
	 * </pre>
	 * 
	 * @param filterString - a filter matched against the properties of checked permissions. An
	 *            empty filter or "*" implies everything.
	 * @param action - ignored
	 * @exception IllegalArgumentException if the filter has an invalid syntax
	 */
	public FunctionalItemPermission(final String filterString, final String action) {
		super(filterString);

		this.filter = parseFilter(filterString);
		this.permProperties = null;
	}

	/**
	 * Creates a permission, representing the provided access to a single property of a functional
	 * item.
	 * 
	 * @param item is the FI for which the permission is created
	 * @param member - the property or operation that is subject for permission
	 * @param accessType - one of the following {@link #ACCESS_TYPE_VALUE_READ},
	 *            {@link #ACCESS_TYPE_VALUE_WRITE} or {@link #ACCESS_TYPE_VALUE_EXEC}.
	 * @throws IllegalArgumentException if <code>accessType</code> is not one of the allowed or
	 *             <code>item</code> is <code>null</code>
	 */
	public FunctionalItemPermission(FunctionalItem item, String member, String accessType) {
		this(item, member, accessType, null);
	}

	/**
	 * Creates a permission, representing the provided access to a single property of a functional
	 * item. The item's properties take precedence over the values in memberProperties.
	 * 
	 * @param item is the FI for which the permission is created
	 * @param member - the property that is subject for permission
	 * @param accessType - one of the following {@link #ACCESS_TYPE_VALUE_READ},
	 *            {@link #ACCESS_TYPE_VALUE_WRITE} or {@link #ACCESS_TYPE_VALUE_EXEC}.
	 * @param memberProperties - optional additional properties
	 * @throws IllegalArgumentException if <code>accessType</code> is not one of the allowed or
	 *             <code>item</code> is <code>null</code>
	 */
	public FunctionalItemPermission(FunctionalItem item, String member, String accessType, Map<String, ?> memberProperties) {
		// The name is built before the access type is checked, so a null item or a null UID fails
		// first with its own message. For example, uid "a1", member "name" and READ access give
		// "(&(uid=a1)(member=name)(access=READ))".
		super(toName(item, null, member, accessType));

		if (!ACCESS_TYPE_VALUE_READ.equals(accessType) && !ACCESS_TYPE_VALUE_WRITE.equals(accessType)
			&& !ACCESS_TYPE_VALUE_EXEC.equals(accessType)) {
			throw new IllegalArgumentException("Invalid permission access type '" + accessType + '\'');
		}

		Map<String, Object> itemProperties = getItemProperties(item, this);
		itemProperties = initProperties(itemProperties, null, member, accessType, memberProperties);
		this.permProperties = itemProperties;
		this.filter = null;
	}

	/**
	 * Constructs a permission with the specified functional item and its lifecycle type.
	 * 
	 * @param item - the functional item instance
	 * @param lifecycleType - one of: {@link #LIFECYCLE_TYPE_VALUE_GET} or {@link #LIFECYCLE_TYPE_VALUE_REGISTER}
	 * @throws IllegalArgumentException if <code>lifecycleType</code> is not one of the allowed or
	 *             <code>item</code> is <code>null</code>
	 */
	public FunctionalItemPermission(FunctionalItem item, String lifecycleType) {
		this(item, lifecycleType, (Map<String, ?>)null);
	}

	/**
	 * Constructs a permission with the specified functional item, its lifecycle type and additional
	 * properties (optional).
	 * 
	 * @param item - the functional item instance
	 * @param lifecycleType - one of: {@link #LIFECYCLE_TYPE_VALUE_GET} or {@link #LIFECYCLE_TYPE_VALUE_REGISTER}
	 * @param additionalProperties - optional
	 * @throws IllegalArgumentException if <code>lifecycleType</code> is not one of the allowed or
	 *             <code>item</code> is <code>null</code>
	 */
	public FunctionalItemPermission(FunctionalItem item, String lifecycleType, Map<String, ?> additionalProperties) {
		super(toName(item, lifecycleType, null, null));

		if (LIFECYCLE_TYPE_VALUE_GET.equals(lifecycleType) || LIFECYCLE_TYPE_VALUE_REGISTER.equals(lifecycleType)) {
			Map<String, Object> itemProperties = getItemProperties(item, this);
			this.permProperties = initProperties(itemProperties, lifecycleType, null, null, additionalProperties);
			this.filter = null;
		} else {
			throw new IllegalArgumentException("Invalid lifecycle permission type '" + lifecycleType + '\'');
		}
	}

	/**
	 * Creates a lifecycle permission from a map of item properties, which must contain the item's
	 * {@link FunctionalItem#UID}.
	 * 
	 * @param itemProperties - properties of the item, to which the permission check shall be
	 *            verified.
	 * @param lifecycleType - one of {@link #LIFECYCLE_TYPE_VALUE_GET} or
	 *            {@link #LIFECYCLE_TYPE_VALUE_REGISTER}.
	 * @param additionalProperties - optional properties for permission creation, used along with the
	 *            item properties.
	 */
	public FunctionalItemPermission(Map<String, Object> itemProperties, String lifecycleType, Map<String, ?> additionalProperties) {
		// Throws ClassCastException if the UID entry is not a String, and IllegalArgumentException
		// if it is missing.
		super(toName((String) itemProperties.get(FunctionalItem.UID), lifecycleType, null, null));

		if (LIFECYCLE_TYPE_VALUE_GET.equals(lifecycleType) || LIFECYCLE_TYPE_VALUE_REGISTER.equals(lifecycleType)) {
			this.permProperties = initProperties(itemProperties, lifecycleType, null, null, additionalProperties);
			this.filter = null;
		} else {
			throw new IllegalArgumentException("Invalid lifecycle permission type '" + lifecycleType + '\'');
		}
	}

	private static String toName(FunctionalItem item, String lifecycleType, String member, String accessType) {
		if (item == null) {
			throw new IllegalArgumentException("FunctionalItem not provided");
		}

		return toName(item.getUID(), lifecycleType, member, accessType);
	}

	private static String toName(String uid, String lifecycleType, String member, String accessType) {
		if (uid == null) {
			throw new IllegalArgumentException("FunctionalItem UID not provided");
		}

		// The name has the form of a filter, but it is only a name. Item-based permissions are
		// matched by their properties, never by parsing this text.
		StringBuilder sb = new StringBuilder(32);
		sb.append('(').append('&')
						.append('(').append(FunctionalItem.UID).append('=').append(uid).append(
										')');
		if (lifecycleType == null) {
			if (member != null) {
				sb.append('(').append(MEMBER_KEY).append('=').append(
								member).append(')');
			}

			if (accessType != null) {
				sb.append('(').append(ACCESS_TYPE_KEY).append('=').append(
								accessType).append(')');
			}

			sb.append(')');
		} else {
			// The lifecycle branch closes both the lifecycle term and the outer "(&" in one
			// append, which is why it uses "))" instead of the separate closing append in the
			// other branch.
			sb.append('(').append(LIFECYCLE_TYPE_KEY).append(
							'=').append(lifecycleType).append("))");
		}

		return sb.toString();
	}

	/** May return null for "no filter" */
	private static Filter parseFilter(String filterString) {
		filterString = filterString.trim();
		if (filterString.length() != 0 && !"*".equals(filterString)) {
			try {
				return FrameworkUtil.createFilter(filterString);
			} catch (InvalidSyntaxException e) {
				IllegalArgumentException iae = new IllegalArgumentException("Invalid filter");
				iae.initCause(e);
				throw iae;
			}
		}
		return null;
	}

	/**
	 * Determines if the specified permission is implied by this permission.
	 * 
	 * @param actualPermission - the specific permission to check
	 * @return <code>true</code> if the specified permission is implied by this
	 *         {@link FunctionalItemPermission}.
	 */
	@Override
	public boolean implies(final Permission actualPermission) {
		if (!(actualPermission instanceof FunctionalItemPermission)) return false;

		final FunctionalItemPermission that = (FunctionalItemPermission) actualPermission;

		return implies0(that);
	}

	private boolean implies0(final FunctionalItemPermission that) {
		// A null filter comes only from an empty or "*" filter string in a granted permission, or
		// from an item-based permission. A granted one implies every FunctionalItemPermission; an
		// item-based one implies only an equal permission.
		if (this.filter == null) {
			return this.permProperties == null || this.equals(that);
		}

		Filter filter = this.filter;
		// Granted permissions carry no properties, so a filter can never match another granted
		// permission, even one with the same filter string.
		if (that.permProperties == null) {
			return false; // no filter properties- can't check
		}
		Map<String, Object> testProperties = that.permProperties;

		return filter.matches(testProperties);
	}

	/**
	 * Initializes the filter properties used during matching. The properties are merged in the
	 * order: additional properties, item properties, then the lifecycle type or the member and
	 * access type; entries with <code>null</code> values are removed.
	 * 
	 * @param itemProperties
	 * @param lifecycleType
	 * @param member
	 * @param accessType
	 * @param additionalProperties
	 */
	private Map<String, Object> initProperties(final Map<String, ?> itemProperties, final String lifecycleType,
					final String member, final String accessType, final Map<String, ?> additionalProperties) {
		try {
			Map<String, Object> filterProperties = new HashMap<String, Object>();

			if (additionalProperties != null) {
				// The order of the putAll calls sets precedence: item properties overwrite
				// additional ones with the same key. The lifecycle, member and access keys are
				// written last, so no item attribute can override them.
				filterProperties.putAll(additionalProperties);
			}
			if (itemProperties != null) {
				filterProperties.putAll(itemProperties);
			}
			if (lifecycleType != null) {
				filterProperties.put(LIFECYCLE_TYPE_KEY, lifecycleType);
			} else {
				addNonNullProperty(filterProperties, MEMBER_KEY, member);
				addNonNullProperty(filterProperties, ACCESS_TYPE_KEY, accessType);
			}

			// remove all null values
			for (Iterator<Map.Entry<String, Object>> iter = filterProperties.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<String, Object> entry = iter.next();
				Object nextValue = entry.getValue();
				if (nextValue == null) {
					// Null values are removed so that a filter term such as (name=*) does not
					// match a key that is present but has no value.
					iter.remove();
				}
			}
			// This assigns the field as a side effect. On an exception the field stays null, so
			// the permission is implied only by filters that are null.
			permProperties = filterProperties;
		} catch (Exception e) {
			Log.errorItems("Error checking FunctionalItemPermission", e);
		}

		return permProperties;
	}

	/**
	 * Collects the item's attributes and standard properties in a privileged block.
	 */
	private static Map<String, Object> getItemProperties(FunctionalItem fi, PrivilegedDispatcher privilegedAccess) {
		try {
			// -1: the dispatcher handles only one operation
			return (Map<String, Object>) PrivilegedRunner.doPrivileged(null, privilegedAccess, -1, fi);
		} catch (Exception e) {
			Log.errorItems("Error checking FunctionalItemPermission", e);
			return Collections.emptyMap();
		}
	}

	@Override
	public Object dispatchPrivileged(int operationId, Object arg0, Object arg1, Object arg2, Object arg3) {
		FunctionalItem fi = (FunctionalItem) arg0;

		Map<String, Object> properties = new HashMap<String, Object>();
		Map<String, ?> fiProperties = fi.getAttributes();
		if (fiProperties != null) {
			properties.putAll(fiProperties);
		}

		// Standard properties are put after the attributes, so uid, name, tags and objectClass
		// overwrite attributes that use the same key.
		addNonNullProperty(properties, FunctionalItem.UID, fi.getUID());
		// item metadata properties
		addNonNullProperty(properties, FunctionalItem.NAME, fi.getName());
		addNonNullProperty(properties, FunctionalItem.TAGS, fi.getTags());
		addNonNullProperty(properties, FunctionalItem.OBJECT_CLASS, fi.getObjectClass());

		return properties;
	}

	private static void addNonNullProperty(Map<String, Object> props, String key, Object value) {
		if (value != null) {
			props.put(key, value);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof FunctionalItemPermission)) return false;
		FunctionalItemPermission that = (FunctionalItemPermission) obj;

		if (this.filter != null) {
			// Filter equality uses the parsed Filter, so a granted permission is never equal to an
			// item-based one.
			return this.filter.equals(that.filter);
		}

		if (this.permProperties != null) {
			Map<String, Object> thisProps = this.permProperties;
			Map<String, Object> thatProps = that.permProperties;
			if (thatProps == null) {
				return false;
			}

			// An item-based permission always has a uid, because the constructors reject a missing
			// one. This keeps the get() on this side non-null, and a granted permission on the
			// other side makes equals return false.
			return thisProps.get(FunctionalItem.UID).equals(thatProps.get(FunctionalItem.UID))
							&& equals(thisProps.get(LIFECYCLE_TYPE_KEY), thatProps.get(
											LIFECYCLE_TYPE_KEY))
							&& equals(thisProps.get(ACCESS_TYPE_KEY), thatProps.get(
											ACCESS_TYPE_KEY))
							&& equals(thisProps.get(MEMBER_KEY), thatProps.get(MEMBER_KEY));
		}

		// This is reached only by granted permissions that imply everything, and they are all
		// equal to each other.
		return true;
	}

	private static boolean equals(Object obj1, Object obj2) {
		return obj1 == null ? obj2 == null : obj1.equals(obj2);
	}

	@Override
	public int hashCode() {
		if (this.filter != null) {
			return this.filter.hashCode();
		}

		if (this.permProperties != null) {
			Map<String, Object> props = this.permProperties;

			Object lifecycleType = props.get(LIFECYCLE_TYPE_KEY);
			Object accessType = props.get(ACCESS_TYPE_KEY);
			Object member = props.get(MEMBER_KEY);

			// The hash combines the same four keys that equals compares, so the hashCode and
			// equals contract holds.
			return props.get(FunctionalItem.UID).hashCode() * 71 + (lifecycleType == null ? 0 : lifecycleType.hashCode() * 571)
							+ (accessType == null ? 0 : accessType.hashCode() * 719)
							+ (member == null ? 0 : member.hashCode() * 1171);
		}

		return 0;
	}

	/** 
	 * @return always returns empty string 
	 */
	@Override
	public String getActions() {
		return "";
	}

	/**
	 * Saves the object state. Permissions created for a functional item cannot be serialized.
	 */
	private synchronized void writeObject(ObjectOutputStream s) throws IOException {
		// The property map is transient and cannot be rebuilt from the name, so only filter-based
		// permissions can be written.
		if (this.permProperties != null) {
			throw new NotSerializableException("Cannot serialize permission created with FunctionalItem");
		}
		s.defaultWriteObject();
	}

	/**
	 * Restores the object state and re-parses the filter from the name.
	 */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		// re-initialize filter
		filter = parseFilter(getName());
	}

	@Override
	public PermissionCollection newPermissionCollection() {
		return new FunctionalItemPermissionCollection();
	}

	private static final class FunctionalItemPermissionCollection extends PermissionCollection {
		private final List<Permission> permissions;

		/**
		 * Creates an empty FunctionalItemPermissionCollection object.
		 */
		FunctionalItemPermissionCollection() {
			this.permissions = new ArrayList<Permission>();
		}

		/**
		 * Adds a permission to the collection.
		 * 
		 * @param permission the Permission object to add.
		 * @exception IllegalArgumentException - if the permission is not a FunctionalItemPermission
		 * @exception SecurityException - if this collection has been marked readonly
		 */
		@Override
		public void add(Permission permission) {
			if (!(permission instanceof FunctionalItemPermission)) {
				throw new IllegalArgumentException("Invalid permission: " + permission);
			}

			if (isReadOnly()) {
				throw new SecurityException("Attempt to add a Permission to a readonly PermissionCollection");
			}

			// The readonly check happens outside the lock, so the lock only guards the list
			// mutation.
			synchronized (this) {
				permissions.add(permission);
			}
		}

		/**
		 * Check and see if this set of permissions implies the permissions expressed in "permission".
		 * 
		 * @return <code>true</code> if any permission in the collection implies it.
		 */
		@Override
		public boolean implies(Permission permission) {
			if (!(permission instanceof FunctionalItemPermission)) {
				return false;
			}

			FunctionalItemPermission that = (FunctionalItemPermission) permission;
			synchronized (this) {
				for (int i = 0, len = permissions.size(); i < len; i++) {
					FunctionalItemPermission x = (FunctionalItemPermission) permissions.get(i);
					// implies0 is called directly because instanceof has already been checked for
					// the argument, and add only accepts FunctionalItemPermission elements.
					if (x.implies0(that)) return true;
				}
				return false;
			}
		}

		/**
		 * Returns an enumeration of all the functional item permission objects.
		 * 
		 * @return an enumeration of all the FunctionalItemPermission objects.
		 */
		@Override
		public Enumeration<Permission> elements() {
			synchronized (this) {
				// The enumeration is backed by the live list, so adding permissions while it is
				// being iterated can make it fail.
				return Collections.enumeration(permissions);
			}
		}
	}
}
