/*
 * Identity keyed by a UserAdmin role name. Name and description come from a JSON string or from
 * the DB, while properties, the real object and filter matching are looked up live from the
 * UserAdmin User role with the same uid. Only name and description are serialized; the uid is kept
 * as the DB node name.
 */
package com.zalnoren.mbs.impl.services.policyadmin.identity.useradmin;

import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.PolicyException;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Filter;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

/**
 * User admin identity.
 */
class UAIdentity implements Identity, Externalizable {
	static final String NAME = "name";

	static final String DESCR = "description";

	String uid;

	String name;

	String description;

	UAIdentity(String uid){
		this.uid = uid;
	}

	UAIdentity(String uid, String encoded) throws PolicyException {
		this.uid = uid;
		setEncoded(encoded);
	}

	/**
	 * Both members are read with getString, so a missing key or non-JSON input becomes a
	 * PolicyException with code 0. For example, {"name":"Ops","description":""} sets the name to
	 * Ops and the description to an empty string. Returns the parsed object.
	 */
	JSONObject setEncoded(String encodedId) throws PolicyException {
		// JSON object with "name" and "description" string members
		try {
			JSONObject json = new JSONObject(encodedId);
			name = json.getString(NAME);
			description = json.getString(DESCR);
			return json;
		} catch (JSONException jse) {
			throw new PolicyException(0,
					"Illegaly encoded user identity: " + encodedId, jse);
		}
	}

	@Override
	public String getType() {
		return UAIdentityProvider.TYPE;
	}

	@Override
	public String getUID() {
		return uid;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Map<String, ?> getProperties() {
		UserAdmin ua = Activator.getUA();
		if (ua != null) {
			Object user = ua.getRole(uid);
			if (user instanceof User) {
				Dictionary<?, ?> roleProps = ((User)user).getProperties();
				if (roleProps != null && roleProps.size() > 0) {
					HashMap<String, Object> props = new HashMap<String, Object>();
					Enumeration<?> keys = roleProps.keys();
					while (keys.hasMoreElements()) {
						String key = (String)keys.nextElement();
						props.put(key, roleProps.get(key));
					}
					return props;
				}
			}
		}
		return null;
	}

	@Override
	public Object getRealObject() {
		UserAdmin ua = Activator.getUA();
		if (ua == null){
			return null;
		}
		Object user = ua.getRole(uid);
		return user instanceof User ? user : null;
	}

	@Override
	public boolean match(Filter filter) {
		// The filter applies to the live User role properties, so a uid with no User role in
		// UserAdmin never matches.
		Dictionary roleProps = null;
		UserAdmin ua = Activator.getUA();
		if (ua != null) {
			Object user = ua.getRole(uid);
			if (user instanceof User) {
				roleProps = ((User)user).getProperties();
			}
		}
		return roleProps == null ? false : filter.match(roleProps);
	}

	@Override
	public int hashCode() {
		// Uses uid only, which stays consistent with equals because equal objects also have equal
		// uid.
		return uid.hashCode();
	}

	public boolean compareObjectWithNullCheck(Object first, Object second) {
		if (first == null) {
			return second == null;
		}
		return first.equals(second);
	}
	
	/**
	 * @return true only if uid, name and description are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof UAIdentity)) {
			return false;
		}
		UAIdentity uId = (UAIdentity) o;

		if (!compareObjectWithNullCheck(uId.name, name)) {
			return false;
		}
		if (!compareObjectWithNullCheck(uId.uid, uid)) {
			return false;
		}
		if (!compareObjectWithNullCheck(uId.description, description)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "UserID " + uid;
	}

	@Override
	public void writeObject(OutputStream os) throws Exception {
		PDataStream.writeUTF(name, os);
		PDataStream.writeUTF(description, os);
	}

	@Override
	public void readObject(InputStream is) throws Exception {
		name = PDataStream.readUTF(is);
		description = PDataStream.readUTF(is);
	}
}
