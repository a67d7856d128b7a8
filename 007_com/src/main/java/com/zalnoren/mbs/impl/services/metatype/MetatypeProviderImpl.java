package com.zalnoren.mbs.impl.services.metatype;

import com.zalnoren.mbs.services.metatype.MetaTypeProviderExtern;
import com.zalnoren.util.io.PDataStream;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.propertiesfile.ResourceBundle;
import com.zalnoren.util.ref.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The MetaTypeProvider implementation, used to extract meta type information from MetaData xml resources.
 */
public class MetatypeProviderImpl implements MetaTypeProviderExtern {
	//  The extension of the localization files.
	private static final String RESOURCE_FILE_CONN = "_";
	private static final String RESOURCE_FILE_EXT = ".properties";
	private static final char DIRECTORY_SEP = '/';

	//  Default locale
	private static final String DEFAULT_LOCALE = "*";

	static final int OLD_VERSION = -1,
		VERSION_MBS_751 = -2,
		VERSION_MBS_80 = -3,
		VERSION_IOT_90 = -4,
		VERSION_STORE_ATTRIBUTE_ORDER_80 = -5,
		VERSION_STORE_ATTRIBUTE_ORDER_90 = -6;

	private String[] locales;

	//	The default locale used if no locale is specified when getting ObjectClassDefinitions.
	private static String DEF_LOCALE = Locale.getDefault().getLanguage();

	///////////////////////////////
	/// Local Service Data START
	///////////////////////////////

	private MetaTypeProvider wrapped;

	private String wrappedPid;


	//	The list of all the OCDs.
	private Hashtable<String, OCDImpl> pidToOCD = new Hashtable<String, OCDImpl>(1, 1);

	private ResourceBundle rb;

	// No translations - optimization during save to properties
	boolean rawData = false;

	Hashtable<String, List<OCDImpl>> configs;

	///////////////////////////////
	/// Local Service Data END
	///////////////////////////////
	/**
	 * The id of the bundle from which this MDImpl object has been created.
	 */
	long bundleId = -1;

	/**
	 * The system property selects the older VERSION_MBS_80 layout when true; otherwise the newest
	 * VERSION_STORE_ATTRIBUTE_ORDER_90 is written.
	 */
	private int defaultWriteVersion = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
		public Boolean run() {
			return Boolean.getBoolean("mbs.metatype.use80Serialization");
		}
	}).booleanValue() ? VERSION_MBS_80 : VERSION_STORE_ATTRIBUTE_ORDER_90;

	/*
	 * OCD of the wrapped provider; when set, it is written instead of querying the wrapped provider.
	 */
	public ObjectClassDefinition wrappedOcd;

	public MetatypeProviderImpl() {
	}

	MetatypeProviderImpl(OCDImpl ocd) {
		this.pidToOCD.put(ocd.pid, ocd);
	}

	MetatypeProviderImpl(InputStream xml, String name, int type, long readerBundle) throws IOException,
	                                                                           XmlPullParserException {
		// Parsing may run before the activator has set a log, so a log without a context is
		// created to keep later logging from failing.
		if (Activator.log == null) {
			Activator.log = new Log((BundleContext) null, false);
		}

		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();

		// Streams that are already buffered are reused instead of being wrapped a second time.
		InputStream is = xml instanceof BufferedInputStream ? xml : new BufferedInputStream(xml);
		parser.setInput(is, null);

		// The incoming type argument is ignored and replaced by what the root element reveals: 0
		// for a root ending in "MetaData", 1 for anything else.
		type = extractXmlType(parser);
		if (type == 1) {
			PSObjectClassCreator posc = PSObjectClassCreator.parseXML0(parser, name, true, readerBundle);
			pidToOCD = posc.getOcds();
			configs = posc.getConfigs();
		} else {
			OSGiObjectClassCreator oosc = OSGiObjectClassCreator.parseXML0(parser, false, readerBundle);
			if (oosc != null) {
				pidToOCD = oosc.getOcds();
				configs = oosc.getConfigs();
			}
			// An OSGi document that yields no OCDs, or fails to parse into a creator, is rejected
			// here; the type 1 path performs no such check.
			if (pidToOCD.size() == 0) {
				throw new IllegalArgumentException("[MetatypeProviderImpl] Not a valid metatype xml.");
			}
		}
	}

	boolean hasOCDs() {
		return !pidToOCD.isEmpty();
	}

	/**
	 * Extract the type of a given XML.
	 *
	 * @param parser The XmlPullParser whose cursor is on 0th event type.
	 * @return <code>0</code> if the root element is a MetaData element, otherwise <code>1</code>.
	 * @throws XmlPullParserException An error occurred during parsing the XML file.
	 * @throws IOException            An IO error occurred while reading the file.
	 */
	private int extractXmlType(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_DOCUMENT, null, null);

		parser.nextTag(); // move to the root element

		String tname = parser.getName();

		return tname.endsWith("MetaData") ? 0 : 1;
	}

	/**
	 * Retrieves the locales for which localized meta type information is supported.
	 *
	 * @return An list of supported locales or <code>null</code> if the meta type information is not localized.
	 */
	public String[] getLocales() {
		if (wrapped != null) {
			return wrapped.getLocales();
		}
		// Locales are looked up through the owning bundle's entries, so a provider with no bundle
		// id reports none.
		if (bundleId == -1) {
			return null;
		}

		// Locales are scanned only once, while the field is still null; an empty result or a lone
		// "*" is cached and then reported as null.
		if (locales == null || locales.length == 0 || (locales.length == 1 && DEFAULT_LOCALE.equals(locales[0]))) {
			if (locales == null) {
				Enumeration<OCDImpl> ocds = pidToOCD.elements();
				locales = extractLocales(ocds, bundleId);
			}
		}
		if (locales != null && locales.length != 0 && !(locales.length == 1 && DEFAULT_LOCALE.equals(locales[0]))) {
			return locales;
		} else {
			return null;
		}
	}

	/**
	 * Extract the locales for localization the object class definitions.
	 *
	 * @param ocds     The enumeration of all OCDs.
	 * @param bID The id of the bundle.
	 * @return The locales available for localization the OCDs.
	 */
	private String[] extractLocales(Enumeration<OCDImpl> ocds, long bID) {
		List<String> localizationFiles = new ArrayList<String>(3);
		while (ocds.hasMoreElements()) {
			OCDImpl ocd = ocds.nextElement();
			if (ocd.localization != null && !localizationFiles.contains(ocd.localization)) {
				localizationFiles.add(ocd.localization);
			}
		}
		// When no OCD names a localization file, the OSGi default base name is searched instead.
		if (localizationFiles.size() == 0) { // Add default l10n file.
			localizationFiles.add("OSGI-INF/l10n/bundle");
		}
		List<String> locs = new ArrayList<String>(3);
		for (String localizationFile : localizationFiles) {
			// baseDir is the directory
			int iSlash = localizationFile.lastIndexOf(DIRECTORY_SEP);
			String baseDir = iSlash < 0 ? "" : localizationFile.substring(0, iSlash);
			// baseFileName is entry name
			String baseFileName = localizationFile + RESOURCE_FILE_CONN;
			// By default search all properties files in the directory.
			Bundle bundle = Activator.context.getBundle(bID);
			@SuppressWarnings({"unchecked", "boxing"})
			Enumeration<URL> urlEntries = bundle == null ? null : bundle.findEntries(baseDir, "*", false);
			if (urlEntries != null) {
				while (urlEntries.hasMoreElements()) {
					URL u = urlEntries.nextElement();
					String resource = u.getPath();
					// Entry paths start with '/', which is stripped so they can be compared with
					// the relative base name.
					if (resource.startsWith(DIRECTORY_SEP + "") && resource.length() > 1) {
						resource = resource.substring(1);
					}
					// A match yields the locale suffix; for example
					// "OSGI-INF/l10n/bundle_de_AT.properties" with base "OSGI-INF/l10n/bundle_"
					// gives "de_AT".
					if (resource.startsWith(baseFileName) && resource.toLowerCase().endsWith(RESOURCE_FILE_EXT)) {
						locs.add(resource.substring(baseFileName.length(), resource.length() - RESOURCE_FILE_EXT.length()));
					}
				}
			}
		}
		String[] locales = new String[locs.size()];
		locales = locs.toArray(locales);
		return locales;
	}

	/**
	 * Set the locale for retrieving corresponding properties files.
	 *
	 * @param ocd     The {@link ObjectClassDefinitionImpl} instance.
	 * @param locale The parameter locale to set.
	 */
	@SuppressWarnings({"boxing"})
	void setLocale(ObjectClassDefinitionImpl ocd, String locale) {
		if (locale != null) {
			// Resolves the requested locale to the closest one available, and an unknown locale
			// ends up as "", the base bundle.
			locale = getExistingLocale(locale, getLocales());
		}
		if (locale == null) {
			locale = "";
		}
		String lz = ocd.rawOcd.localization;
		String resourceBundleName = (lz != null) ? lz : "OSGI-INF/l10n/bundle";

		Bundle bundle = Activator.context.getBundle(bundleId);
		// The bundle may have been uninstalled; the OCD then keeps whatever resource bundle it
		// already had.
		if (bundle == null) {
			return; //bundle has been uninstalled
		}
		rb = (Activator.mdManager.security ? Activator.mdManager.getBundle(resourceBundleName, locale, bundle)
		                                   : ResourceBundle.getBundle(resourceBundleName, locale, bundle));

		ocd.rBundle = rb;
	}

	/**
	 * Retrieve an {@link org.osgi.service.metatype.ObjectClassDefinition} identified by a <code>pid</code>.
	 *
	 * @param pid    The pid of the ObjectClassDefinition to get.
	 * @param locale The locale for which localized meta type information should be retrieved.
	 * @return The meta type information.
	 *
	 * @see org.osgi.service.metatype.MetaTypeInformation#getObjectClassDefinition(String, String)
	 */
	@SuppressWarnings({"boxing"})
	public ObjectClassDefinition getObjectClassDefinition(String pid, String locale) {
		ObjectClassDefinition ocd = null;
		if (wrapped == null) {
			if (pid == null || !pidToOCD.containsKey(pid)) {
				throw new IllegalArgumentException(NLS.fmt("[MetatypeProviderImpl] Invalid OCD pid: {0}", pid));
			}

			OCDImpl ocdEntry = null;
			ObjectClassDefinitionImpl ocdImpl = null;
			// The check above has already proved the pid present, so this test always passes.
			if (!pidToOCD.isEmpty()) {
				ocd = ocdImpl = new ObjectClassDefinitionImpl(ocdEntry = pidToOCD.get(pid));
				ocdEntry.bundleID = bundleId;
			}
			// Providers with no owning bundle skip localization and return raw OCD texts.
			if (bundleId != -1) {
				setLocale(ocdImpl, locale);
			}
		} else {
			ocd = wrapped.getObjectClassDefinition(pid, locale);
		}
		return ocd;
	}

	public void writeObject(OutputStream out) throws IOException {
		// A wrapper always writes a single pid with its OCD and a config count of zero, in the
		// same layout as the local branch, so readObject needs no special case.
		if (this.wrappedPid != null) {
			PDataStream.writeInt(defaultWriteVersion, out);
			PDataStream.writeLong(bundleId, out);
			// Uses the preset wrappedOcd when present, so the wrapped provider is queried only
			// when nothing was set.
			ObjectClassDefinition ocd = wrappedOcd != null ? wrappedOcd : wrapped.getObjectClassDefinition(wrappedPid, null);
			PDataStream.writeInt(1, out);
			PDataStream.writeUTF(this.wrappedPid, out);
			MetatypeStorage.writeOCD(out, ocd, defaultWriteVersion);
			PDataStream.writeInt(0, out);
		} else {
			PDataStream.writeInt(defaultWriteVersion, out);
			PDataStream.writeLong(bundleId, out);
			int size = pidToOCD.size();
			PDataStream.writeInt(size, out);

			Enumeration<String> k = pidToOCD.keys();
			Enumeration<OCDImpl> v = pidToOCD.elements();
			// The pid and OCD enumerations walk the same table in step, so each written pid is
			// followed by its own OCD; the table must not change while this loop runs.
			while (size-- > 0) {
				String pid = k.nextElement();
				PDataStream.writeUTF(pid, out);

				ObjectClassDefinitionImpl ocd = new ObjectClassDefinitionImpl(v.nextElement());
				if (!rawData) {
					// The OCD is localized for the default JVM language before writing unless
					// rawData is set, in which case it is stored without translations.
					setLocale(ocd, DEF_LOCALE);
				}
				ocd.noLocalization = rawData;
				MetatypeStorage.writeOCD(out, ocd, defaultWriteVersion);
			}
			// Must mirror the check in readObject: the config count and records are written only
			// for formats that readObject will read them back for.
			if (defaultWriteVersion <= VERSION_MBS_751) {
				if (configs != null && !configs.isEmpty()) {
					size = configs.size();
					PDataStream.writeInt(size, out);
					k = configs.keys();
					while (size-- > 0) {
						String pid = k.nextElement().toString();
						writeConfigs(out, pid, getConfigurationObjects(pid), defaultWriteVersion);
					}
				} else {
					PDataStream.writeInt(0, out);
				}
			}
		}
	}

	private void writeConfigs(OutputStream out, String pid, ObjectClassDefinition[] configs, int version) throws IOException {
		PDataStream.writeUTF(pid, out); // can not be null
		MetatypeStorage.writeOCDArray(out, configs, version);
	}

	private void readConfigs(InputStream in, int version, Hashtable<String, List<OCDImpl>> where) throws IOException {
		String pid = PDataStream.readUTF(in);
		OCDImpl[] configs = MetatypeStorage.readOCDArray(in, version);
		if (configs != null) {
			List<OCDImpl> vs = new ArrayList<OCDImpl>(configs.length);
			for (int i = 0; i < configs.length; i++) {
				vs.add(configs[i]);
			}
			where.put(pid, vs);
		}
	}

	public void readObject(InputStream in) throws IOException {
		int version = PDataStream.readInt(in);
		// Only these six negative format markers are accepted; the pid count, OCDs and configs
		// that follow are read with the layout that the version selects.
		if (!((version == VERSION_MBS_751) || (version == OLD_VERSION) || (version == VERSION_MBS_80) || (version == VERSION_IOT_90) || (version == VERSION_STORE_ATTRIBUTE_ORDER_80) || (version == VERSION_STORE_ATTRIBUTE_ORDER_90))) {
			throw new IOException("Unsupported version" + version);
		}

		bundleId = PDataStream.readLong(in);
		int length = PDataStream.readInt(in);
		pidToOCD = new Hashtable<String, OCDImpl>(length, 1);
		locales = null;
		for (int i = 0; i < length; i++) {
			String pid = PDataStream.readUTF(in);
			pidToOCD.put(pid, new OCDImpl(bundleId, in, version));
		}
		configs = null;
		// Config records exist only in formats at or below VERSION_MBS_751; the more negative a
		// marker, the newer the layout, so "<=" picks every format from that one on.
		if (version <= VERSION_MBS_751) {
			length = PDataStream.readInt(in);
			if (length > 0) {
				configs = new Hashtable<String, List<OCDImpl>>();
				while (length-- > 0) {
					readConfigs(in, version, configs);
				}
			}
		}
	}

	/**
	 * Get an existing locale from a list of locales. The locale is expected to be in format LANG_COUNTRY_VARIANT. If the
	 * specified locale is not available its omitted sub-strings are deleted one after another (started from variant) to
	 * find the next equivalent locale.
	 *
	 * @param locale The locale to check for existence.
	 * @param locales The list of locales to check in.
	 * @return The locale or it equivalent if available; otherwise <code>null</code>.
	 */
	private static String getExistingLocale(String locale, String[] locales) {
		if (locales != null) {
			for (int i = 0; i < locales.length; i++) {
				if (locales[i].equals(locale)) {
					return locale;
				}
			}
			// Falls back by removing the last "_" segment, for example "de_AT_x" to "de_AT" to
			// "de"; null if none match.
			int index = locale.lastIndexOf('_');
			if (index > -1) {
				//  Recursive check to get existing locale.
				return getExistingLocale(locale.substring(0, index), locales);
			}
		}
		return null;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer(300);
		buffer.append("MetatypeProvider {bundleId=").append(bundleId);
		if (wrapped != null) {
			buffer.append(", wrapped=").append(wrapped);
		} else {
			buffer.append(", pid-ocd map=").append(pidToOCD);
			buffer.append(", configs=").append(configs);
		}
		buffer.append('}');
		return buffer.toString();
	}

	protected void init(MetaTypeProvider wrapped, String wrappedPid) {
		this.wrapped = wrapped;
		this.wrappedPid = wrappedPid;
	}

	Enumeration<String> getProvidedPids() {
		return pidToOCD.keys();
	}

	void addOCD(String pid, OCDImpl ocd) {
		// Rejects null OCDs and duplicate pids; an existing entry is never replaced.
		if (ocd != null && !pidToOCD.containsKey(pid)) {
			pidToOCD.put(pid, ocd);
		} else {
			throw new IllegalArgumentException("[MetatypeProviderImpl::addOCD] NULL OCD or Duplicate PID.");
		}
	}

	public ObjectClassDefinition[] getConfigurationObjects(String pid) {
		if (pid == null) {
			throw new IllegalArgumentException("Null pid.");
		}
		OCDImpl metadata = pidToOCD.get(pid);
		if (metadata != null) {
			if (wrapped == null) {
				if ((configs != null) && (pid != null)) {
					List<OCDImpl> objectVec = configs.get(pid);
					if (objectVec != null) {
						List<ObjectClassDefinition> objects = new LinkedList<ObjectClassDefinition>();
						for (int i = 0; i < objectVec.size(); i++) {
							// Only configurations from the same bundle as the pid's OCD are
							// returned; a pid unknown to this provider gives null.
							if (objectVec.get(i).bundleID == metadata.bundleID) {
								objects.add(new ObjectClassDefinitionImpl(objectVec.get(i)));
							}
						}
						return objects.toArray(new ObjectClassDefinition[objects.size()]);
					}
				}
			} else {
				if (wrapped instanceof MetaTypeProviderExtern) {
					return ((MetaTypeProviderExtern) wrapped).getConfigurationObjects(pid);
				}
			}
		}
		return null;
	}

	public ObjectClassDefinition[] getConfigurationObjectsFor(String pid, long bundleId) {
		if (pid == null) {
			throw new IllegalArgumentException("Null pid.");
		}
		if (wrapped == null) {
			if ((configs != null) && (pid != null)) {
				List<OCDImpl> objectVec = configs.get(pid);
				if (objectVec != null) {
					List<ObjectClassDefinition> objects = new LinkedList<ObjectClassDefinition>();
					for (int i = 0; i < objectVec.size(); i++) {
						if (objectVec.get(i).bundleID == bundleId) {
							objects.add(new ObjectClassDefinitionImpl(objectVec.get(i)));
						}
					}
					return objects.toArray(new ObjectClassDefinition[objects.size()]);
				}
			}
		} else {
			if (wrapped instanceof MetaTypeProviderExtern) {
				return ((MetaTypeProviderExtern) wrapped).getConfigurationObjectsFor(pid, bundleId);
			}
		}
		return null;
	}

	public long[] getBundlesWithConfigurationObjects(String pid) {
		Set<Long> ret = new HashSet<Long>();
		if (wrapped == null) {
			if ((configs != null) && (pid != null)) {
				List<OCDImpl> objectVec = configs.get(pid);
				if (objectVec != null) {
					for (int i = 0; i < objectVec.size(); i++) {
						// Every bundle holding a configuration for the pid is kept once.
						ret.add(objectVec.get(i).bundleID);
					}
					int index = 0;
					long[] res = new long[ret.size()];
					for (Iterator<Long> iterator = ret.iterator(); iterator.hasNext();) {
						res[index++] = iterator.next().longValue();
					}
					return res;
				}
			}
		} else {
			if (wrapped instanceof MetaTypeProviderExtern) {
				return ((MetaTypeProviderExtern) wrapped).getBundlesWithConfigurationObjects(pid);
			}
		}
		return null;
	}

	public ObjectClassDefinition[] getAllConfigurationObjects(String pid) {
		if (wrapped == null) {
			if ((configs != null) && (pid != null)) {
				List<OCDImpl> objectVec = configs.get(pid);
				if (objectVec != null) {
					ObjectClassDefinition[] objects = new ObjectClassDefinition[objectVec.size()];
					for (int i = 0; i < objects.length; i++) {
						objects[i] = new ObjectClassDefinitionImpl(objectVec.get(i));
					}
					return objects;
				}
			}
		} else {
			if (wrapped instanceof MetaTypeProviderExtern) {
				// A wrapped provider is asked through getConfigurationObjects, not a method that
				// returns every configuration.
				return ((MetaTypeProviderExtern) wrapped).getConfigurationObjects(pid);
			}
		}
		return null;
	}

	public boolean hasMetadata(String pid, long bundleId) {
		OCDImpl ocd = pidToOCD.get(pid);
		if (ocd != null) {
			if (ocd.bundleID == bundleId) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
}
