package com.zalnoren.mbs.impl.services.util.simplelogin;

import com.zalnoren.mbs.services.useradmin.Authorization;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.osgi.framework.BundleContext;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The {@link SimpleLogin} service over the UserAdmin: a password is kept in the user's credentials
 * as its SHA1 hash (of its UTF-8 bytes) under the key {@link SimpleLogin#SHA1_HASH}, and a login
 * checks that credential and hands out the user's authorization. Authorizations can be bound to
 * threads; {@link #clean()} drops the bindings of those logged out.
 */
class XSimpleLogin implements SimpleLogin {

	final Log log;
	private final ServiceTracker tracker;
	private UserAdmin userAdmin;
	/**
	 * Always SHA1_HASH. It is both the digest name and the credential key, so one string must
	 * serve as both.
	 */
	private final String algorithm = SHA1_HASH;
	/** Authorizations by thread; a thread that ends drops out by itself. */
	private final Map<Object, Authorization> authorizations = new WeakHashMap<Object, Authorization>();

	/**
	 * @param bc not used
	 */
	XSimpleLogin(ServiceTracker tracker, BundleContext bc, Log log) {
		this.tracker = tracker;
		this.log = log;
	}

	/**
	 * Takes the UserAdmin to work with and checks that the hash algorithm is available.
	 */
	void setDefaults(UserAdmin userAdmin) {
		this.userAdmin = userAdmin;
		try {
			// This only probes the algorithm. A failure is logged, not thrown, so the service
			// still starts and each later hash() throws instead.
			MessageDigest.getInstance(algorithm);
			log.debug(NLS.fmt(Messages.USED_HASH_ALGORITHM, algorithm), null);
		} catch (NoSuchAlgorithmException e) {
			log.error(NLS.fmt(Messages.ERROR_LOADING_HASH_ALGORITHM, algorithm), e);
		}
	}

	/**
	 * The UserAdmin now registered, or the one of {@link #setDefaults} while none is tracked.
	 */
	private UserAdmin userAdmin() {
		// A tracked UserAdmin wins over the one set at start. With neither, null is returned and
		// getUser gives null.
		UserAdmin current = tracker == null ? null : (UserAdmin) tracker.getService();
		return current != null ? current : userAdmin;
	}

	/**
	 * @return the user of that name, or null if there is none
	 */
	User getUser(String username) {
		UserAdmin ua = userAdmin();
		Role role = ua == null ? null : ua.getRole(username);
		// Roles that are not User objects count as no user.
		return role instanceof User ? (User) role : null;
	}

	/**
	 * Checks the credential of the user and returns the user's authorization.
	 *
	 * @throws Exception if there is no such user or the credential does not match
	 */
	org.osgi.service.useradmin.Authorization login0(User user, String credKey, Object credValue) throws Exception {
		// A missing user and a wrong password raise the same message, so the caller cannot tell
		// them apart.
		if (user == null || !user.hasCredential(credKey, credValue)) {
			throw new Exception(Messages.WRONG_USERNAME_PASSWORD);
		}
		return userAdmin().getAuthorization(user);
	}

	private byte[] hash(String password) throws NoSuchAlgorithmException {
		byte[] bytes;
		try {
			// Setting and checking must hash the same bytes. The platform-default fallback matches
			// only credentials made under that same default.
			bytes = password.getBytes(Activator.USERADMIN_DEFAULT_ENC);
		} catch (UnsupportedEncodingException e) {
			log.warning(NLS.fmt(Messages.WARN_CHAR_ENC, Activator.USERADMIN_DEFAULT_ENC, System.getProperty("file.encoding")), null);
			bytes = password.getBytes();
		}
		return MessageDigest.getInstance(algorithm).digest(bytes);
	}

	public Authorization login(String username, String password) throws Exception {
		return login(username, password, null);
	}

	/**
	 * @param authData not used
	 */
	public Authorization login(String name, String password, Object authData) throws Exception {
		if (name == null) {
			throw new IllegalArgumentException(Messages.NULL_USER);
		}
		if (password == null) {
			throw new IllegalArgumentException(Messages.NULL_PASSWORD);
		}
		byte[] hash = hash(password);
		try {
			// The credential is compared as the raw hash bytes under the algorithm's name, the
			// form createCredential stores.
			org.osgi.service.useradmin.Authorization autho = login0(getUser(name), algorithm, hash);
			log.debug(NLS.fmt(Messages.LOGIN_SUCCESSFUL, name), null);
			return new XAuthorization(this, autho, name, algorithm, hash);
		} catch (Exception e) {
			// Logged at debug and rethrown unchanged, so the caller sees the original message.
			log.debug(NLS.fmt(Messages.FAIL_LOGIN_USER, name, e.getMessage()), null);
			throw e;
		}
	}

	public Authorization setAuthorization(Object thread, Authorization auth) {
		log.debug(NLS.fmt(Messages.SET_AUTHORIZATION, thread, auth), null);
		// WeakHashMap is not thread-safe, so every access takes its lock.
		synchronized (authorizations) {
			// A null auth unbinds the thread. Either way the previous binding, or null, is
			// returned.
			return auth == null ? authorizations.remove(thread) : authorizations.put(thread, auth);
		}
	}

	public Authorization getAuthorization(Object thread) {
		log.debug(NLS.fmt(Messages.RETURN_AUTHORIZATION, thread), null);
		synchronized (authorizations) {
			return authorizations.get(thread);
		}
	}

	/**
	 * Sets the user's password: its hash becomes the user's credential.
	 */
	public void createCredential(User user, String auth) {
		if (user == null) {
			throw new IllegalArgumentException(Messages.NULL_USER);
		}
		if (auth == null) {
			throw new IllegalArgumentException(Messages.NULL_CREDENTIAL);
		}
		try {
			// This replaces any earlier hash under the same key.
			user.getCredentials().put(algorithm, hash(auth));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(NLS.fmt(Messages.ERROR_LOADING_HASH_ALGORITHM, algorithm), e);
		}
	}

	/**
	 * Drops the thread bindings of the authorizations that were logged out.
	 */
	void clean() {
		synchronized (authorizations) {
			// Removing through the iterator keeps the walk valid; removing from the map here would
			// fail the iteration.
			for (Iterator<Authorization> it = authorizations.values().iterator(); it.hasNext();) {
				Authorization auth = it.next();
				// Only XAuthorization carries the valid flag; bindings of other Authorization
				// types always stay.
				if (auth instanceof XAuthorization && !((XAuthorization) auth).valid) {
					it.remove();
				}
			}
		}
	}
}
