/*
 * Permission over remote service names with an optional trailing * wildcard and a comma- or
 * space-separated action list. The constructor splits off the wildcard and tokenizes the actions
 * once into lowercase tokens. implies, equals and hashCode then work only on the name prefix, the
 * wildcard flag and the token array, where the shared ALL_ACTIONS array marks a * action.
 */
package com.zalnoren.mbs.services.remote;

import java.security.Permission;
import java.util.StringTokenizer;

public class RemoteServicePermission extends Permission {
	private static final long serialVersionUID = 1L;

	private static final String WILDCARD = "*";
	private static final String[] ALL_ACTIONS = {"*"};

	String serviceName;
	boolean wildcard;

	private final String actions;
	private final String[] actionsArr;

	/**
	 * Name svc.* gives prefix svc. with wildcard set, while a bare * gives an empty prefix that
	 * every name starts with.
	 */
	public RemoteServicePermission(String name, String actions) {
		super(name);
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException("Name is mandatory");
		}
		if (name.endsWith(WILDCARD)) {
			this.wildcard = true;
			this.serviceName = name.substring(0, name.length() - 1);
		} else {
			this.serviceName = name;
		}
		if (actions == null) {
			throw new IllegalArgumentException("Actions are mandatory");
		}
		this.actions = actions;
		this.actionsArr = toArray(actions);
	}

	public boolean implies(Permission permission) {
		if (!(permission instanceof RemoteServicePermission)) {
			return false;
		}

		RemoteServicePermission rsp = (RemoteServicePermission) permission;
		// check name
		if (wildcard) {
			if (!rsp.serviceName.startsWith(serviceName)) {
				// no match
				return false;
			}
		} else {
			if (rsp.wildcard || !serviceName.equals(rsp.serviceName)) {
				// no match
				return false;
			}
		}
		// check the actions
		if (actionsArr == ALL_ACTIONS) {
			return true;
		}
		// Identity tests suffice because toArray returns the shared ALL_ACTIONS array whenever a *
		// token appears, so only a * holder implies a requested *.
		if (rsp.actionsArr == ALL_ACTIONS) {
			// not a match
			return false;
		}
		// Every requested token must appear among this holder's tokens, so an empty request is
		// implied; for example get,put implies PUT but not get,delete.
		boolean matchAll = true;
outer:
		for (int i = 0; i < rsp.actionsArr.length; i++) {
			boolean localMatch = false;
			for (int j = 0; j < actionsArr.length; j++) {
				if (rsp.actionsArr[i].equals(actionsArr[j])) {
					localMatch = true;
					break;
				}
			}
			if (!localMatch) {
				matchAll = false;
				break outer;
			}
		}
		return matchAll;
	}

	public boolean equals(Object permission) {
		if (!(permission instanceof RemoteServicePermission)) {
			return false;
		}

		RemoteServicePermission rsp = (RemoteServicePermission) permission;
		// The wildcard flag is compared, so "a*" and "a" differ; action order does not matter.
		return this.wildcard == rsp.wildcard && this.serviceName.equals(rsp.serviceName)
				&& equals(this.actionsArr, rsp.actionsArr) && equals(rsp.actionsArr, this.actionsArr);
	}

	/**
	 * Distinct actions are XORed into the name hash, so permissions that are equal as sets of
	 * actions hash alike.
	 */
	public int hashCode() {
		int hashCode = this.serviceName.hashCode();
		for (int i = 0; i < this.actionsArr.length; i++) {
			boolean seen = false;
			for (int j = 0; j < i; j++) {
				if (this.actionsArr[j].equals(this.actionsArr[i])) {
					seen = true;
					break;
				}
			}
			if (!seen) {
				hashCode ^= this.actionsArr[i].hashCode();
			}
		}
		return hashCode;
	}

	public String getActions() {
		return this.actions;
	}

	private static boolean equals(String[] arr1, String[] arr2) {
		if (arr1 == arr2) {
			return true;
		}
		if (arr1 == null && arr2 != null || arr2 == null && arr1 != null) {
			return false;
		}
		boolean fullMatch = true;
outer:
		for (int i = 0; i < arr1.length; i++) {
			boolean localMatch = false;
			for (int j = 0; j < arr2.length; j++) {
				if (arr2[j].equals(arr1[i])) {
					localMatch = true;
					break;
				}
			}
			if (!localMatch) {
				fullMatch = false;
				break outer;
			}
		}
		return fullMatch;
	}

	/**
	 * Tokens are trimmed, lowercased and interned; on the first * the partly filled array is
	 * dropped and ALL_ACTIONS is returned.
	 */
	private static String[] toArray(String arr) {
		String[] result = null;
		if (arr != null) {
			StringTokenizer tokens = new StringTokenizer(arr, ", ");
			int i = 0;
			result = new String[tokens.countTokens()];
			boolean all = false;
			while (tokens.hasMoreElements()) {
				String token = tokens.nextToken().trim().toLowerCase().intern();
				if (WILDCARD.equals(token)) {
					all = true;
					break;
				}
				result[i++] = token;
			}
			if (all) {
				return ALL_ACTIONS;
			}
		}
		return result;
	}
}
