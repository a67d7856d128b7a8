/*
 * Collects the parts a bundle handler needs and hands itself to a new BundleHandlerFactory on
 * build. Each required stage setter returns the interface of the next stage, so callers go
 * metadata, then a parser, then a logger, and only then reach the optional setters and build. The
 * metadata stage either takes a ready factory or builds one that turns each manifest header clause
 * into one HeaderMetadata. The parser stage wraps single-item or iterable parsers so that every
 * parser yields a map from UID to item. Resolvers default to preferring higher versions;
 * persister, file resolver and stream opener stay null unless set.
 */
package com.zalnoren.mbs.impl.services.da.common.bundle.handling.impl;

import java.io.InputStream;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.BundleHandler;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.BundleResolver;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.CustomItemResolver;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.FileMetadata;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.FileResolver;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.HeaderMetadata;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.Identifier;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.ItemResolver;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.LogBuilder;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.ManifestMetadataFactory;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.MetadataBuilder;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.MetadataException;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.OptionalBuilder;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.ParsableBuilder;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.ResolutionStatus;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.StreamOpener;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers.Logger;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers.Parser;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers.Persister;

/**
 * Builds a {@link BundleHandlerFactory} in stages: manifest metadata, parser, logger, then the
 * optional parts. The manifest header is read as clauses of attributes, e.g.
 * {@code DAConfig: xml=conf/a.xml;version=1.0, xml=conf/b.xml}: one file a clause, its path under
 * the path key and its version under the version key, further attributes kept as extra metadata.
 */
class BundleHandlerBuilder<U, T> implements MetadataBuilder<U, T>, ParsableBuilder<U, T>, LogBuilder<U, T>,
		OptionalBuilder<U, T> {

	private ManifestMetadataFactory metadataFactory;
	private Parser<Map<U, T>> parser;
	private Logger logger;
	private Persister<U> persister;
	private BundleResolver bundleResolver = new BundleResolver() {
		// A bundle of a higher version replaces the cached one.
		public ResolutionStatus resolve(Version oldVersion, Version newVersion) {
			// Equal versions also keep the cached bundle, so 1.0.0 over 1.0.0 gives CACHED and
			// only, say, 1.0.1 over 1.0.0 gives NEWLY_ADDED.
			return newVersion.compareTo(oldVersion) > 0 ? ResolutionStatus.NEWLY_ADDED : ResolutionStatus.CACHED;
		}
	};
	private FileResolver fileResolver;
	private CustomItemResolver<U, T> itemResolver = new CustomItemResolver<U, T>() {
		// An item from a file of a higher version replaces the cached one.
		public ResolutionStatus resolve(U uid, FileMetadata oldMeta, T newItem, FileMetadata newMeta) {
			// Equal file versions keep the cached item; a file whose clause had no version
			// attribute carries 0.0.0, so it never replaces an item from a file with a higher
			// version.
			return newMeta.getFileVersion().compareTo(oldMeta.getFileVersion()) > 0 ? ResolutionStatus.NEWLY_ADDED
					: ResolutionStatus.CACHED;
		}
	};
	private StreamOpener streamOpener;
	private boolean shouldParse;

	public ParsableBuilder<U, T> metadata(ManifestMetadataFactory metadata) {
		this.metadataFactory = metadata;
		return this;
	}

	/**
	 * Passes version as the path key and relativePath as the version key, with no extensions, so
	 * any file name is accepted.
	 */
	public ParsableBuilder<U, T> metadata(String name, String version, String relativePath) {
		return metadata(name, version, relativePath, false);
	}

	public ParsableBuilder<U, T> metadata(String name, String version, String relativePath, String... extensions) {
		return metadata(name, version, relativePath, false, extensions);
	}

	/**
	 * The factory runs later, once per bundle dictionary, using the name, keys, optional flag and
	 * extensions captured here; with optional true the extension check is skipped.
	 */
	public ParsableBuilder<U, T> metadata(final String name, final String pathKey, final String versionKey,
			final boolean optional, final String... extensions) {
		this.metadataFactory = new ManifestMetadataFactory() {
			public Set<HeaderMetadata> create(Dictionary<String, String> dict) throws MetadataException {
				String header = dict.get(name);
				// A bundle without the header gives null, whereas a header of only blank clauses
				// gives an empty set.
				if (header == null) {
					return null;
				}
				Set<HeaderMetadata> retval = new HashSet<HeaderMetadata>();
				for (String clause : header.split(",")) {
					if (clause.trim().length() == 0) {
						continue;
					}
					final Map<String, Object> attrs = new HashMap<String, Object>();
					// Keys are trimmed and one trailing colon dropped, so xml:=a.xml reads like
					// xml=a.xml; a repeated key keeps its last value. A segment with no equals
					// sign, even an empty one between two semicolons, fails the whole header.
					for (String param : clause.split(";")) {
						int eq = param.indexOf('=');
						if (eq < 0) {
							throw new MetadataException("Invalid clause '" + clause.trim() + "' in header " + name);
						}
						String key = param.substring(0, eq).trim();
						if (key.endsWith(":")) {
							key = key.substring(0, key.length() - 1);
						}
						attrs.put(key, unquote(param.substring(eq + 1).trim()));
					}
					// Removing the path and version keys leaves only the further attributes in
					// attrs, which the entry returns as its extra attributes.
					final String path = (String) attrs.remove(pathKey);
					if (path == null) {
						throw new MetadataException("No '" + pathKey + "' in clause '" + clause.trim() + "' of header " + name);
					}
					// hasExtension uses endsWith, which is case-sensitive, so with extension .xml
					// the path conf/a.XML fails.
					if (!optional && extensions.length > 0 && !hasExtension(path, extensions)) {
						throw new MetadataException("File '" + path + "' of header " + name + " has none of the extensions");
					}
					final String v = (String) attrs.remove(versionKey);
					final Version fileVersion;
					try {
						// A missing version becomes 0.0.0; a malformed one such as 1.x is rethrown
						// as a MetadataException naming the header.
						fileVersion = v == null ? Version.emptyVersion : Version.parseVersion(v);
					} catch (IllegalArgumentException e) {
						throw new MetadataException("Invalid version '" + v + "' in header " + name);
					}
					// The entry does not override equals, so two clauses naming the same path stay
					// two separate entries in the set.
					retval.add(new HeaderMetadata() {
						public String getName() {
							return path;
						}

						public Version getVersion() {
							return fileVersion;
						}

						public Map<String, Object> getExtraAttributes() {
							return attrs;
						}
					});
				}
				return retval;
			}
		};
		return this;
	}

	private static boolean hasExtension(String path, String[] extensions) {
		for (String ext : extensions) {
			if (path.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	private static String unquote(String s) {
		// Strips one pair of surrounding double quotes, so "1.0" becomes 1.0; a lone quote
		// character is kept as it is.
		return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
	}

	/**
	 * The wrapped parser yields a map of at most one entry, keyed by the identifier's UID; a null
	 * item gives an empty map, and stop is passed on to the single parser.
	 */
	public LogBuilder<U, T> parser(final Parser<T> single, final Identifier<U, T> identifier) {
		this.parser = new Parser<Map<U, T>>() {
			public Map<U, T> parse(Bundle bundle, InputStream stream, String fileName, Version version) throws Exception {
				Map<U, T> retval = new HashMap<U, T>();
				T item = single.parse(bundle, stream, fileName, version);
				if (item != null) {
					retval.put(identifier.getUID(item), item);
				}
				return retval;
			}

			public void stop() {
				single.stop();
			}
		};
		return this;
	}

	public LogBuilder<U, T> iterableParser(final Parser<? extends Iterable<T>> iterable, final Identifier<U, T> identifier) {
		this.parser = new Parser<Map<U, T>>() {
			public Map<U, T> parse(Bundle bundle, InputStream stream, String fileName, Version version) throws Exception {
				Map<U, T> retval = new HashMap<U, T>();
				Iterable<T> items = iterable.parse(bundle, stream, fileName, version);
				if (items != null) {
					for (T item : items) {
						// Two items with the same UID leave only the later one in the map.
						retval.put(identifier.getUID(item), item);
					}
				}
				return retval;
			}

			public void stop() {
				iterable.stop();
			}
		};
		return this;
	}

	public LogBuilder<U, T> mapParser(Parser<Map<U, T>> mapParser) {
		this.parser = mapParser;
		return this;
	}

	public OptionalBuilder<U, T> logger(Logger logger) {
		this.logger = logger;
		return this;
	}

	public OptionalBuilder<U, T> persister(Persister<U> persister) {
		this.persister = persister;
		return this;
	}

	public OptionalBuilder<U, T> bundleResolver(BundleResolver resolver) {
		this.bundleResolver = resolver;
		return this;
	}

	public OptionalBuilder<U, T> fileResolver(FileResolver resolver) {
		this.fileResolver = resolver;
		return this;
	}

	/**
	 * The adapter drops both file metadata arguments, so the given resolver decides on UID and new
	 * item alone and file versions no longer count.
	 */
	public OptionalBuilder<U, T> itemResolver(final ItemResolver<U, T> resolver) {
		this.itemResolver = new CustomItemResolver<U, T>() {
			public ResolutionStatus resolve(U uid, FileMetadata oldMeta, T newItem, FileMetadata newMeta) {
				return resolver.resolve(uid, newItem);
			}
		};
		return this;
	}

	public OptionalBuilder<U, T> itemResolver(CustomItemResolver<U, T> resolver) {
		this.itemResolver = resolver;
		return this;
	}

	public OptionalBuilder<U, T> streamOpener(StreamOpener streamOpener) {
		this.streamOpener = streamOpener;
		return this;
	}

	public OptionalBuilder<U, T> shouldParseOnUpdate() {
		this.shouldParse = true;
		return this;
	}

	/**
	 * The factory receives this builder itself; the package-private getters below are how code in
	 * this package reads what was set.
	 */
	public BundleHandler<U, T> build() {
		return new BundleHandlerFactory<U, T>(this);
	}

	ManifestMetadataFactory getMetadataFactory() {
		return metadataFactory;
	}

	Parser<Map<U, T>> getParser() {
		return parser;
	}

	Logger getLogger() {
		return logger;
	}

	Persister<U> getPersister() {
		return persister;
	}

	BundleResolver getBundleResolver() {
		return bundleResolver;
	}

	FileResolver getFileResolver() {
		return fileResolver;
	}

	CustomItemResolver<U, T> getItemResolver() {
		return itemResolver;
	}

	StreamOpener getStreamOpener() {
		return streamOpener;
	}

	boolean shouldParse() {
		return shouldParse;
	}
}
