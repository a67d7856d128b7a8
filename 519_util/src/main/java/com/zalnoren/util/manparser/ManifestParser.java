/*
 * Turns manifest header values into clauses, and bundle manifests into a resource with its
 * capabilities and requirements. parseValue scans a value one character at a time, building
 * ManifestClause objects that hold paths, directives and typed attributes, with typed attributes
 * converted by convert. getManifestInfo parses each bundle header through header, which calls
 * parseValue. It fills a ResourceImpl in a fixed order: identity, bundle and host capabilities,
 * exported packages and provided capabilities, then imports, required bundles, the fragment host
 * and required capabilities. Package, bundle and host requirements get a filter directive built
 * from equalsFilter and addRange parts, which requirement joins. Syntax and version errors surface
 * as InvalidManifestException naming the header.
 */
package com.zalnoren.util.manparser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.osgi.framework.Constants;
import org.osgi.framework.Version;
import org.osgi.framework.VersionRange;
import org.osgi.framework.namespace.BundleNamespace;
import org.osgi.framework.namespace.HostNamespace;
import org.osgi.framework.namespace.IdentityNamespace;
import org.osgi.framework.namespace.PackageNamespace;
import org.osgi.resource.Capability;
import org.osgi.resource.Namespace;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;

/**
 * Parses manifest header values in the OSGi header syntax
 * ({@code path;path;attr=value;attr:Type=value;dir:=value, ...}) and bundle manifests into the
 * capabilities and requirements of a {@link Resource}.
 */
public final class ManifestParser {

	/**
	 * No instances: every member is static.
	 */
	private ManifestParser() {
	}

	/**
	 * Parses a header value.
	 *
	 * @param value the header value
	 * @param headerName the header's name, used in error messages
	 * @param strict if true, every clause must begin with at least one path
	 * @return the parsed header
	 * @throws InvalidManifestException if the value does not follow the header syntax
	 */
	public static ManifestHeader parseValue(String value, String headerName, boolean strict)
			throws InvalidManifestException {
		// Each pass of the outer loop reads one comma-separated clause, and each pass of the inner
		// loop reads one semicolon-separated element of it.
		List<ManifestClause> clauses = new ArrayList<ManifestClause>();
		int n = value.length();
		int i = 0;
		while (i < n) {
			ManifestClause clause = new ManifestClause();
			while (true) {
				int start = i;
				// The name stops at ';', ',', ':', '=' or a quote, so in "a.b;version=1" it is
				// "a.b". Surrounding whitespace is trimmed below.
				while (i < n && ";,:=".indexOf(value.charAt(i)) < 0 && value.charAt(i) != '"') {
					i++;
				}
				String name = value.substring(start, i).trim();
				// A name followed by ':' or '=' is a parameter. Any other non-empty name is a
				// path.
				if (i < n && (value.charAt(i) == ':' || value.charAt(i) == '=')) {
					if (name.length() == 0) {
						throw invalid(headerName, "parameter without a name", value);
					}
					boolean directive = false;
					String type = null;
					if (value.charAt(i) == ':') {
						// ":=" marks a directive. A lone ':' starts a type that runs to the next
						// '=', so "v:Version=1.0" gives the type "Version".
						if (i + 1 < n && value.charAt(i + 1) == '=') {
							directive = true;
							i += 2;
						} else {
							int typeStart = ++i;
							while (i < n && value.charAt(i) != '=') {
								i++;
							}
							if (i == n) {
								throw invalid(headerName, "attribute type without a value", value);
							}
							type = value.substring(typeStart, i).trim();
							i++;
						}
					} else {
						i++;
					}
					// the argument: a quoted string or the text up to the next ';' or ','
					while (i < n && Character.isWhitespace(value.charAt(i))) {
						i++;
					}
					String argument;
					if (i < n && value.charAt(i) == '"') {
						StringBuilder sb = new StringBuilder();
						i++;
						while (i < n && value.charAt(i) != '"') {
							// A backslash inside quotes keeps the next character and drops itself.
							// A backslash as the last character is appended, the loop ends with i
							// == n, and the value is reported as unterminated.
							if (value.charAt(i) == '\\' && i + 1 < n) {
								i++;
							}
							sb.append(value.charAt(i++));
						}
						if (i == n) {
							throw invalid(headerName, "unterminated quoted string", value);
						}
						i++;
						argument = sb.toString();
						while (i < n && Character.isWhitespace(value.charAt(i))) {
							i++;
						}
						// After the closing quote only whitespace may come before ';', ',' or the
						// end.
						if (i < n && value.charAt(i) != ';' && value.charAt(i) != ',') {
							throw invalid(headerName, "text after a quoted string", value);
						}
					} else {
						// An unquoted argument cannot hold ';' or ','. In version=[1.0,2.0) the
						// argument is "[1.0", and "2.0)" then starts a new clause as a path, so
						// ranges with commas need quotes.
						int argStart = i;
						while (i < n && value.charAt(i) != ';' && value.charAt(i) != ',') {
							i++;
						}
						argument = value.substring(argStart, i).trim();
					}
					if (directive) {
						// Directives go into a map, so a repeated directive keeps its last value.
						// Attributes go into a list, in order, duplicates included.
						clause.directives.put(name, argument);
					} else {
						clause.attributes.add(new AttributePair(name, convert(argument, type, headerName)));
					}
				} else if (i < n && value.charAt(i) == '"') {
					throw invalid(headerName, "quoted string without a parameter name", value);
				} else if (name.length() > 0) {
					if (strict && (!clause.attributes.isEmpty() || !clause.directives.isEmpty())) {
						throw invalid(headerName, "path after parameters", value);
					}
					clause.paths.add(name);
				}
				// A ';' continues the same clause. A ',' or the end of the value ends it.
				if (i < n && value.charAt(i) == ';') {
					i++;
					continue;
				}
				break;
			}
			if (i < n) {
				i++; // the ',' ending the clause
			}
			// In strict mode a clause like ";a=1" is rejected.
			if (strict && clause.paths.isEmpty()) {
				throw invalid(headerName, "clause without a path", value);
			}
			// Clauses with nothing in them, as from ",," or an empty value, are dropped, so an
			// empty value yields zero clauses.
			if (!clause.paths.isEmpty() || !clause.attributes.isEmpty() || !clause.directives.isEmpty()) {
				clauses.add(clause);
			}
		}
		return new ManifestHeader(clauses.toArray(new ManifestClause[clauses.size()]));
	}

	/**
	 * Reads a bundle manifest and describes the bundle as a resource: capabilities
	 * {@code osgi.identity}, {@code osgi.wiring.bundle} and {@code osgi.wiring.host} (not for
	 * fragments), {@code osgi.wiring.package} from Export-Package and those of Provide-Capability;
	 * requirements from Import-Package, Require-Bundle, Fragment-Host and Require-Capability.
	 *
	 * @param in the manifest
	 * @param strict passed to {@link #parseValue} for every header
	 * @return the resource
	 * @throws IOException if the manifest cannot be read
	 * @throws InvalidManifestException if it has no Bundle-SymbolicName or a header is invalid
	 */
	public static Resource getManifestInfo(InputStream in, boolean strict)
			throws IOException, InvalidManifestException {
		// Only the main attributes are read. Read errors from the stream propagate as IOException.
		Attributes main = new Manifest(in).getMainAttributes();
		ResourceImpl resource = new ResourceImpl();

		// Only the first path of the first clause names the bundle. Further paths or clauses are
		// not used.
		ManifestClause[] bsnClauses = header(main, Constants.BUNDLE_SYMBOLICNAME, strict);
		if (bsnClauses.length == 0 || bsnClauses[0].paths.isEmpty()) {
			throw new InvalidManifestException(Constants.BUNDLE_SYMBOLICNAME + " is missing");
		}
		ManifestClause bsnClause = bsnClauses[0];
		String bsn = bsnClause.paths.get(0);
		// A missing Bundle-Version gives 0.0.0. An unparsable one is reported together with the
		// parser's message.
		String versionText = main.getValue(Constants.BUNDLE_VERSION);
		Version version;
		try {
			version = versionText == null ? Version.emptyVersion : Version.parseVersion(versionText.trim());
		} catch (IllegalArgumentException e) {
			throw new InvalidManifestException(Constants.BUNDLE_VERSION + ": " + e.getMessage());
		}
		// Fragment-Host is parsed before any capability because the identity type and the bundle
		// and host capabilities depend on it. The same clauses are reused for the host requirement
		// below.
		ManifestClause[] host = header(main, Constants.FRAGMENT_HOST, strict);
		boolean fragment = host.length > 0;
		// For example "a.b;1.2.3". It is used only by toString.
		resource.name = bsn + ';' + version;

		// osgi.identity
		Map<String, Object> attrs = new LinkedHashMap<String, Object>();
		// The identity capability takes only the singleton directive from the Bundle-SymbolicName
		// clause.
		attrs.put(IdentityNamespace.IDENTITY_NAMESPACE, bsn);
		attrs.put(IdentityNamespace.CAPABILITY_VERSION_ATTRIBUTE, version);
		attrs.put(IdentityNamespace.CAPABILITY_TYPE_ATTRIBUTE,
				fragment ? IdentityNamespace.TYPE_FRAGMENT : IdentityNamespace.TYPE_BUNDLE);
		Map<String, String> dirs = new LinkedHashMap<String, String>();
		String singleton = bsnClause.directives.get(Constants.SINGLETON_DIRECTIVE);
		if (singleton != null) {
			dirs.put(Constants.SINGLETON_DIRECTIVE, singleton);
		}
		resource.capabilities.add(new CapabilityImpl(resource, IdentityNamespace.IDENTITY_NAMESPACE, attrs, dirs));

		if (!fragment) {
			// osgi.wiring.bundle and osgi.wiring.host, with the Bundle-SymbolicName's attributes
			attrs = new LinkedHashMap<String, Object>(bsnClause.attributeMap());
			attrs.put(BundleNamespace.BUNDLE_NAMESPACE, bsn);
			attrs.put(Constants.BUNDLE_VERSION_ATTRIBUTE, version);
			resource.capabilities.add(new CapabilityImpl(resource, BundleNamespace.BUNDLE_NAMESPACE, attrs,
					new LinkedHashMap<String, String>(bsnClause.directives)));
			// The host capability is left out only when fragment-attachment is exactly "never". A
			// missing directive keeps it.
			if (!Constants.FRAGMENT_ATTACHMENT_NEVER.equals(bsnClause.directives.get(Constants.FRAGMENT_ATTACHMENT_DIRECTIVE))) {
				attrs = new LinkedHashMap<String, Object>(bsnClause.attributeMap());
				attrs.put(HostNamespace.HOST_NAMESPACE, bsn);
				attrs.put(Constants.BUNDLE_VERSION_ATTRIBUTE, version);
				resource.capabilities.add(new CapabilityImpl(resource, HostNamespace.HOST_NAMESPACE, attrs,
						new LinkedHashMap<String, String>(bsnClause.directives)));
			}
		}

		// Export-Package
		for (ManifestClause clause : header(main, Constants.EXPORT_PACKAGE, strict)) {
			// version and specification-version are removed so putAll below does not copy them
			// again. version wins when both are given.
			Map<String, Object> clauseAttrs = clause.attributeMap();
			Object exportVersion = clauseAttrs.remove(Constants.VERSION_ATTRIBUTE);
			Object specVersion = clauseAttrs.remove(Constants.PACKAGE_SPECIFICATION_VERSION);
			if (exportVersion == null) {
				exportVersion = specVersion;
			}
			for (String pkg : clause.paths) {
				attrs = new LinkedHashMap<String, Object>();
				attrs.put(PackageNamespace.PACKAGE_NAMESPACE, pkg);
				// A missing version gives 0.0.0. A typed Version is used as is, and any other
				// value is parsed from its text.
				attrs.put(PackageNamespace.CAPABILITY_VERSION_ATTRIBUTE, toVersion(exportVersion, Constants.EXPORT_PACKAGE));
				attrs.put(PackageNamespace.CAPABILITY_BUNDLE_SYMBOLICNAME_ATTRIBUTE, bsn);
				attrs.put(PackageNamespace.CAPABILITY_BUNDLE_VERSION_ATTRIBUTE, version);
				// Clause attributes are added last, so one named like the bundle symbolic name or
				// bundle version attribute replaces the value put above.
				attrs.putAll(clauseAttrs);
				resource.capabilities.add(new CapabilityImpl(resource, PackageNamespace.PACKAGE_NAMESPACE, attrs,
						new LinkedHashMap<String, String>(clause.directives)));
			}
		}

		// Provide-Capability
		for (ManifestClause clause : header(main, Constants.PROVIDE_CAPABILITY, strict)) {
			// Each path is a namespace. Attributes and directives are taken as written, and no
			// filter is built.
			for (String namespace : clause.paths) {
				resource.capabilities.add(new CapabilityImpl(resource, namespace, clause.attributeMap(),
						new LinkedHashMap<String, String>(clause.directives)));
			}
		}

		// Import-Package
		for (ManifestClause clause : header(main, Constants.IMPORT_PACKAGE, strict)) {
			Map<String, Object> clauseAttrs = clause.attributeMap();
			Object range = clauseAttrs.remove(Constants.VERSION_ATTRIBUTE);
			Object specVersion = clauseAttrs.remove(Constants.PACKAGE_SPECIFICATION_VERSION);
			if (range == null) {
				range = specVersion;
			}
			// bundle-version is removed so it becomes a range test on the bundle version attribute
			// and is not repeated as an equality test.
			Object bundleRange = clauseAttrs.remove(Constants.BUNDLE_VERSION_ATTRIBUTE);
			for (String pkg : clause.paths) {
				List<String> parts = new ArrayList<String>();
				parts.add(equalsFilter(PackageNamespace.PACKAGE_NAMESPACE, pkg));
				addRange(parts, PackageNamespace.CAPABILITY_VERSION_ATTRIBUTE, range, Constants.IMPORT_PACKAGE);
				addRange(parts, PackageNamespace.CAPABILITY_BUNDLE_VERSION_ATTRIBUTE, bundleRange, Constants.IMPORT_PACKAGE);
				// The remaining attributes become equality tests on their text form, so a Long 5
				// becomes "(x=5)".
				for (Map.Entry<String, Object> e : clauseAttrs.entrySet()) {
					parts.add(equalsFilter(e.getKey(), String.valueOf(e.getValue())));
				}
				resource.requirements.add(requirement(resource, PackageNamespace.PACKAGE_NAMESPACE, parts, clause));
			}
		}

		// Require-Bundle
		for (ManifestClause clause : header(main, Constants.REQUIRE_BUNDLE, strict)) {
			Map<String, Object> clauseAttrs = clause.attributeMap();
			// Only bundle-version feeds the filter. The clause's other attributes add nothing.
			Object range = clauseAttrs.remove(Constants.BUNDLE_VERSION_ATTRIBUTE);
			for (String name : clause.paths) {
				List<String> parts = new ArrayList<String>();
				parts.add(equalsFilter(BundleNamespace.BUNDLE_NAMESPACE, name));
				addRange(parts, Constants.BUNDLE_VERSION_ATTRIBUTE, range, Constants.REQUIRE_BUNDLE);
				resource.requirements.add(requirement(resource, BundleNamespace.BUNDLE_NAMESPACE, parts, clause));
			}
		}

		// Fragment-Host
		for (ManifestClause clause : host) {
			Map<String, Object> clauseAttrs = clause.attributeMap();
			Object range = clauseAttrs.remove(Constants.BUNDLE_VERSION_ATTRIBUTE);
			for (String name : clause.paths) {
				List<String> parts = new ArrayList<String>();
				parts.add(equalsFilter(HostNamespace.HOST_NAMESPACE, name));
				addRange(parts, Constants.BUNDLE_VERSION_ATTRIBUTE, range, Constants.FRAGMENT_HOST);
				resource.requirements.add(requirement(resource, HostNamespace.HOST_NAMESPACE, parts, clause));
			}
		}

		// Require-Capability
		for (ManifestClause clause : header(main, Constants.REQUIRE_CAPABILITY, strict)) {
			// Any filter directive in the clause is passed on unchanged.
			for (String namespace : clause.paths) {
				resource.requirements.add(new RequirementImpl(resource, namespace, clause.attributeMap(),
						new LinkedHashMap<String, String>(clause.directives)));
			}
		}
		return resource;
	}

	private static ManifestClause[] header(Attributes main, String name, boolean strict)
			throws InvalidManifestException {
		String value = main.getValue(name);
		// An absent header gives zero clauses, so the loops over it do not run.
		return value == null ? new ManifestClause[0] : parseValue(value, name, strict).getClauses();
	}

	/** A requirement whose filter is the conjunction of the parts, with the clause's directives. */
	private static Requirement requirement(Resource resource, String namespace, List<String> parts,
			ManifestClause clause) {
		StringBuilder filter = new StringBuilder();
		// A single part stays unwrapped, as "(osgi.wiring.package=a.b)". Two parts give
		// "(&(osgi.wiring.package=a.b)(version>=1.0.0))".
		if (parts.size() > 1) {
			filter.append("(&");
		}
		for (String part : parts) {
			filter.append(part);
		}
		if (parts.size() > 1) {
			filter.append(')');
		}
		Map<String, String> dirs = new LinkedHashMap<String, String>(clause.directives);
		// The filter is put after the clause's directives are copied, so it replaces any filter
		// directive written in the clause.
		dirs.put(Namespace.REQUIREMENT_FILTER_DIRECTIVE, filter.toString());
		return new RequirementImpl(resource, namespace, new LinkedHashMap<String, Object>(), dirs);
	}

	private static void addRange(List<String> parts, String attribute, Object range, String headerName)
			throws InvalidManifestException {
		if (range != null) {
			try {
				// A single version such as "1.0" is a range with no upper bound and yields
				// "(version>=1.0.0)". A typed Version is used through its text.
				parts.add(new VersionRange(range.toString().trim()).toFilterString(attribute));
			} catch (IllegalArgumentException e) {
				throw new InvalidManifestException(headerName + ": invalid version range " + range);
			}
		}
	}

	private static Version toVersion(Object value, String headerName) throws InvalidManifestException {
		// A missing export version means 0.0.0.
		if (value == null) {
			return Version.emptyVersion;
		}
		if (value instanceof Version) {
			return (Version) value;
		}
		try {
			return Version.parseVersion(value.toString().trim());
		} catch (IllegalArgumentException e) {
			throw new InvalidManifestException(headerName + ": invalid version " + value);
		}
	}

	private static String equalsFilter(String attribute, String value) {
		StringBuilder sb = new StringBuilder().append('(').append(attribute).append('=');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// These characters have meaning in filters and are escaped, so "a*b" gives "(x=a\*b)".
			if (c == '(' || c == ')' || c == '*' || c == '\\') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.append(')').toString();
	}

	/** Converts an attribute argument to its declared type: String, Version, Long, Double or List. */
	private static Object convert(String argument, String type, String headerName) throws InvalidManifestException {
		// An untyped argument or a String argument is returned as written.
		if (type == null || "String".equals(type)) {
			return argument;
		}
		try {
			// "List" alone has String elements, while "List<Long>" has Long elements. Elements are
			// split on unescaped commas, which only a quoted argument can contain.
			if (type.startsWith("List")) {
				String elementType = "String";
				int lt = type.indexOf('<');
				if (lt >= 0 && type.endsWith(">")) {
					elementType = type.substring(lt + 1, type.length() - 1).trim();
				}
				List<Object> list = new ArrayList<Object>();
				StringBuilder element = new StringBuilder();
				for (int i = 0; i < argument.length(); i++) {
					char c = argument.charAt(i);
					if (c == '\\' && i + 1 < argument.length()) {
						element.append(argument.charAt(++i));
					} else if (c == ',') {
						list.add(convert(element.toString().trim(), elementType, headerName));
						element.setLength(0);
					} else {
						element.append(c);
					}
				}
				// An empty argument gives an empty list. "1," gives a trailing empty element,
				// which fails for a Long element type.
				if (element.toString().trim().length() > 0 || !list.isEmpty()) {
					list.add(convert(element.toString().trim(), elementType, headerName));
				}
				return list;
			}
			if ("Version".equals(type)) {
				return Version.parseVersion(argument);
			}
			if ("Long".equals(type)) {
				return Long.valueOf(argument);
			}
			if ("Double".equals(type)) {
				return Double.valueOf(argument);
			}
		} catch (IllegalArgumentException e) {
			throw new InvalidManifestException(headerName + ": invalid " + type + " value " + argument);
		}
		// Types not handled above, such as "Integer", end here.
		throw new InvalidManifestException(headerName + ": unknown attribute type " + type);
	}

	private static InvalidManifestException invalid(String headerName, String problem, String value) {
		// For example: Export-Package: clause without a path in "...".
		return new InvalidManifestException(headerName + ": " + problem + " in \"" + value + '"');
	}

	/** The resource described by a bundle manifest. */
	private static final class ResourceImpl implements Resource {
		/**
		 * Filled by getManifestInfo in the order the headers are read.
		 */
		final List<Capability> capabilities = new ArrayList<Capability>();
		final List<Requirement> requirements = new ArrayList<Requirement>();
		String name;

		/**
		 * A null namespace returns every capability. Each call builds a new list.
		 */
		public List<Capability> getCapabilities(String namespace) {
			List<Capability> result = new ArrayList<Capability>();
			for (Capability c : capabilities) {
				if (namespace == null || namespace.equals(c.getNamespace())) {
					result.add(c);
				}
			}
			return result;
		}

		/**
		 * A null namespace returns every requirement. Each call builds a new list.
		 */
		public List<Requirement> getRequirements(String namespace) {
			List<Requirement> result = new ArrayList<Requirement>();
			for (Requirement r : requirements) {
				if (namespace == null || namespace.equals(r.getNamespace())) {
					result.add(r);
				}
			}
			return result;
		}

		public String toString() {
			return name;
		}
	}

	/** A capability of a {@link ResourceImpl}. */
	private static final class CapabilityImpl implements Capability {
		private final Resource resource;
		private final String namespace;
		private final Map<String, Object> attributes;
		private final Map<String, String> directives;

		CapabilityImpl(Resource resource, String namespace, Map<String, Object> attributes,
				Map<String, String> directives) {
			this.resource = resource;
			this.namespace = namespace;
			// Callers get read-only views of the maps passed in.
			this.attributes = Collections.unmodifiableMap(attributes);
			this.directives = Collections.unmodifiableMap(directives);
		}

		public String getNamespace() {
			return namespace;
		}

		public Map<String, String> getDirectives() {
			return directives;
		}

		public Map<String, Object> getAttributes() {
			return attributes;
		}

		public Resource getResource() {
			return resource;
		}

		public String toString() {
			return namespace + attributes + directives;
		}
	}

	/** A requirement of a {@link ResourceImpl}. */
	private static final class RequirementImpl implements Requirement {
		private final Resource resource;
		private final String namespace;
		private final Map<String, Object> attributes;
		private final Map<String, String> directives;

		RequirementImpl(Resource resource, String namespace, Map<String, Object> attributes,
				Map<String, String> directives) {
			this.resource = resource;
			this.namespace = namespace;
			// Callers get read-only views of the maps passed in.
			this.attributes = Collections.unmodifiableMap(attributes);
			this.directives = Collections.unmodifiableMap(directives);
		}

		public String getNamespace() {
			return namespace;
		}

		public Map<String, String> getDirectives() {
			return directives;
		}

		public Map<String, Object> getAttributes() {
			return attributes;
		}

		public Resource getResource() {
			return resource;
		}

		public String toString() {
			return namespace + attributes + directives;
		}
	}
}
