/*
 * Parses the policy command's arguments into filter settings and then tests Function and Identity
 * entries against them. The constructor fills all the state once, and the two matches methods only
 * read it. The first -f or -i clears both default kind flags and then turns on its own kind, so
 * "-f -i" selects both kinds. Any argument that is not a known option becomes a text term, and an
 * entry is accepted when any term is a case-insensitive substring of its UID, name or description.
 */
package com.zalnoren.mbs.impl.services.policy.commands;

import com.zalnoren.mbs.services.policy.Function;
import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.IdentityGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The policy command specific arguments parser. Trivially considers that all not recognized as options arguments
 * are filtering ones.
 * 
 */
final class PolicyParams {

	boolean doFunctions = true;
	boolean doIdentities = true;
	boolean group = false;
	boolean verbose = false;
	String locale;
	String type;
	String uid;
	List/*<String>*/ rest = new ArrayList/*<String>*/();
	
	/**
	 * Creates the parameters object by parsing the specified arguments array.<br>
	 * 0 or null is a valid number of arguments.
	 * @param params the command arguments, may be null
	 */
	PolicyParams(final String[] params) {
		// if only options and no arguments then do all (by default all configs).
		boolean resetList = true;

		// A null or empty array skips the loop, which leaves the defaults: both kinds selected and
		// no filters.
		for (int i = 0; params != null && i < params.length; i++) {
			String p = params[i];
			if ("-f".equals(p)) {
				// Only the first of -f or -i clears the defaults, so "-f" alone yields functions
				// only.
				if (resetList) {
					doIdentities = false;
					doFunctions = false;
					resetList = false;
				}
				doFunctions = true;
			} else
			if ("-i".equals(p)) {
				if (resetList) {
					doIdentities = false;
					doFunctions = false;
					resetList = false;
				}
				doIdentities = true;
			} else
			if ("-g".equals(p)) {
				// Does not touch resetList, so a later -f still clears both flags and then turns
				// functions on, while group stays set.
				doIdentities = true;
				doFunctions = false;
				group = true;
			} else
			if ("-v".equals(p)) {
				verbose = true;
			} else
			if ("-t".equals(p)) {
				// An option given last with no value is ignored: a trailing "-t" leaves type null
				// and is not added to rest.
				if (params.length > i + 1) {
					type = params[++i];
				}
			} else
			if ("-l".equals(p)) {
				if (params.length > i + 1) {
					locale = params[++i];
				}
			} else
			if ("-id".equals(p)) {
				if (params.length > i + 1) {
					uid = params[++i];
				}
			} else {
				rest.add(p);
			}
		}
	}
	
	/**
	 * Returns false at once when functions are off. Type and uid must match exactly, and with no
	 * text terms any entry that gets past those checks is accepted.
	 */
	boolean matches(final Function entry) {
		if (doFunctions) {
			if (type != null && !entry.getType().equals(type)) {
				return false;
			}
			if (uid != null && !entry.getUID().equals(uid)) {
				return false;
			}
			if (rest.isEmpty()) {
				return true;
			}
			for (Iterator it = rest.iterator(); it.hasNext();) {
				String text = (String) it.next();
				text = text.toLowerCase();
				String data = entry.getUID();
				data = data.toLowerCase();
				if (data.indexOf(text) != -1) {
					return true;
				}
				// The name and description lookups use locale, which is null unless -l was given;
				// a null result is skipped instead of matched.
				data = entry.getName(locale);
				if (data != null) {
					data = data.toLowerCase();
					if (data.indexOf(text) != -1) {
						return true;
					}
				}
				data = entry.getDescription(locale);
				if (data != null) {
					data = data.toLowerCase();
					if (data.indexOf(text) != -1) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Same checks as the Function version, but the name and description take no locale.
	 */
	boolean matches(final Identity entry) {
		if (doIdentities) {
			if (type != null && !entry.getType().equals(type)) {
				return false;
			}
			if (uid != null && !entry.getUID().equals(uid)) {
				return false;
			}
			// The group restriction is applied with or without text terms.
			if (group && !(entry instanceof IdentityGroup)) {
				return false;
			}
			if (rest.isEmpty()) {
				return true;
			}
			for (Iterator it = rest.iterator(); it.hasNext();) {
				String text = (String) it.next();
				text = text.toLowerCase();
				String data = entry.getUID();
				data = data.toLowerCase();
				if (data.indexOf(text) != -1) {
					return true;
				}
				data = entry.getName();
				if (data != null) {
					data = data.toLowerCase();
					if (data.indexOf(text) != -1) {
						return true;
					}
				}
				data = entry.getDescription();
				if (data != null) {
					data = data.toLowerCase();
					if (data.indexOf(text) != -1) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public String toString() {
		return "PolicyParams ["
			+ "doFunctions=" + doFunctions
			+ ", doIdentities=" + doIdentities
			+ ", group=" + group
			+ ", verbose=" + verbose
			+ ", locale=" + locale
			+ ", type=" + type
			+ ", uid=" + uid
			+ ", rest=" + rest
			+ "]";
	}
	
}
