package com.zalnoren.util.manparser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.resource.Capability;
import org.osgi.resource.Namespace;
import org.osgi.resource.Requirement;

/**
 * One clause of a manifest header: its paths (such as package names), attributes
 * ({@code name=value}) and directives ({@code name:=value}); also the matching of a requirement
 * against a capability.
 */
public class ManifestClause {

	/**
	 * Paths, attributes and directives keep the order written. A repeated directive keeps its last
	 * value, while repeated attributes are all kept.
	 */
	final List<String> paths = new ArrayList<String>(1);
	final List<AttributePair> attributes = new ArrayList<AttributePair>();
	final Map<String, String> directives = new LinkedHashMap<String, String>();

	ManifestClause() {
	}

	/**
	 * @return the attributes of the clause, in the order written
	 */
	public AttributePair[] getAttributes() {
		return attributes.toArray(new AttributePair[attributes.size()]);
	}

	/** @return the attributes as name to value */
	Map<String, Object> attributeMap() {
		// A repeated attribute yields its later value here, at the position of its first
		// occurrence.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (AttributePair pair : attributes) {
			map.put(pair.key, pair.value);
		}
		return map;
	}

	/**
	 * Tells whether a capability satisfies a requirement: the namespaces are equal, the
	 * requirement's {@code filter} directive (if any) matches the capability's attributes, and every
	 * attribute named in the capability's {@code mandatory} directive is used by that filter.
	 *
	 * @param requirement the requirement
	 * @param capability the capability
	 * @return true if the capability satisfies the requirement; false also for an invalid filter
	 */
	public static boolean match(Requirement requirement, Capability capability) {
		if (!requirement.getNamespace().equals(capability.getNamespace())) {
			return false;
		}
		String filterString = requirement.getDirectives().get(Namespace.REQUIREMENT_FILTER_DIRECTIVE);
		if (filterString != null) {
			try {
				Filter filter = FrameworkUtil.createFilter(filterString);
				if (!filter.matches(capability.getAttributes())) {
					return false;
				}
			} catch (InvalidSyntaxException e) {
				return false;
			}
		}
		// Every attribute listed in mandatory must be compared in the filter. A requirement
		// without a filter never matches a capability that has mandatory attributes.
		String mandatory = capability.getDirectives().get("mandatory");
		if (mandatory != null) {
			for (StringTokenizer st = new StringTokenizer(mandatory, ","); st.hasMoreTokens();) {
				String name = st.nextToken().trim();
				if (filterString == null || !usesAttribute(filterString, name)) {
					return false;
				}
			}
		}
		return true;
	}

	/** Tells whether a filter string has a comparison on the attribute, like {@code (name>=...}. */
	private static boolean usesAttribute(String filter, String name) {
		// This is a text search, not a filter parse. For name "version", "(version>=1.0)" and
		// "(version =1)" count, but "(versionx=1)" does not.
		for (int i = filter.indexOf('(' + name); i >= 0; i = filter.indexOf('(' + name, i + 1)) {
			int end = i + 1 + name.length();
			while (end < filter.length() && filter.charAt(end) == ' ') {
				end++;
			}
			if (end < filter.length() && "=<>~".indexOf(filter.charAt(end)) >= 0) {
				return true;
			}
		}
		return false;
	}
}
