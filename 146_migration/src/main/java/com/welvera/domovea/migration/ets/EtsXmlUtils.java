/*
 * Reads a zipped KNX project, picks entries whose names match a regex or an exact name, and parses
 * each one into a Knx object through JAXBUtils, with KnxProjXmlFilter wrapping the stream reader.
 * Public getters pass a finder method to getKnxList, which sends every chosen entry through
 * withZipEntries and withZipEntry to parseEtsXml. The find-all methods then flatten manufacturers
 * into lists of catalog items, hardware, application programs, products and hardware-to-program
 * links. Zip IOExceptions are rewrapped as JAXBException, and JAXB failures become
 * IllegalArgumentException.
 */
package com.welvera.domovea.migration.ets;

import com.welvera.domovea.migration.ets.knxproj.ApplicationProgram;
import com.welvera.domovea.migration.ets.knxproj.CatalogItem;
import com.welvera.domovea.migration.ets.knxproj.CatalogSection;
import com.welvera.domovea.migration.ets.knxproj.Hardware;
import com.welvera.domovea.migration.ets.knxproj.Hardware2Program;
import com.welvera.domovea.migration.ets.knxproj.Knx;
import com.welvera.domovea.migration.ets.knxproj.Manufacturer;
import com.welvera.domovea.migration.ets.knxproj.Product;
import com.welvera.domovea.utils.JAXBUtils;
import com.welvera.domovea.utils.WithObjectClosure;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBException;

public class EtsXmlUtils {

	/**
	 * The range [0-F] runs from '0' to 'F' in ASCII, so lowercase hex never matches; for example
	 * "M-0083/Catalog.xml" matches.
	 */
	private static final String CATALOG_PATTERN                = "M-[0-F]{4}/Catalog.xml";
	private static final String HARDWARE_PATTERN               = "M-[0-F]{4}/Hardware.xml";
	/**
	 * Example: "P-01A2/0.xml" matches, with the digits after the slash being one or more
	 * characters from that range.
	 */
	private static final String PROJECT_PATTERN                = "P-[0-F]{4}/[0-F]+.xml";
	/**
	 * Example: "M-0083/M-0083_A-00B0-11-D1F5-O0001.xml" matches; the same manufacturer code must
	 * appear in the folder and the file name only by convention, since the regex does not enforce
	 * it.
	 */
	private static final String APPLICATION_PROGRAMS_PATTERN   = "M-[0-F]{4}/M-[0-F]{4}_A-[0-F]{4}-[0-F]{2}-[0-F]{4}.*.xml";

	private static final String IMPOSSIBLE_TO_PARSE_KNX_XML_FILE_BECAUSE_XMLNS_VALUE_IS_INVALID = "Impossible to parse KNX XML File because xmlns value is invalid. xmlns=\"http://knx.org/xml/project/%s\" is not a valid value. Only files with xmlns=\"http://knx.org/xml/project/14\" or xmlns=\"http://knx.org/xml/project/20\" can be imported.";

	/**
	 * Fixed-size list checked with contains in checkKnxProjectXmlnsVersion.
	 */
	private static final List<Integer> XMLNS_SUPPORTED_VERSIONS                   = Arrays.asList(new Integer[] { 14, 20 });

	/**
	 * List toString renders the versions as "[14, 20]" inside the message.
	 */
	private static final String LOG_INVALID_VERSION                               =
		"Invalid KNX XML file version. Version submitted must be in " + XMLNS_SUPPORTED_VERSIONS + " (ETS 5.6+). ";

	/**
	 * Private constructor, since the class offers only static helpers.
	 */
	private EtsXmlUtils() {
	}

	/**
	 * KnxProjXmlFilter::new wraps the reader JAXBUtils creates, and every JAXBException is
	 * reported with the version message whatever its real cause.
	 */
	public static final Knx parseEtsXml(InputStream xmlInputStream) {
		try {
			return JAXBUtils.parseInputStream(xmlInputStream, Knx.class, KnxProjXmlFilter::new);
		} catch (JAXBException e) {
			throw new IllegalArgumentException(LOG_INVALID_VERSION, e);
		}
	}
	
	/**
	 * Each list getter differs only in the finder it passes; entries are parsed in the zip's
	 * enumeration order.
	 */
	public static final List<Knx> getCatalogList(ZipFile knxprojFile) throws JAXBException {
		return getKnxList(knxprojFile, EtsXmlUtils::findCatalogFiles);
	}

	public static final List<Knx> getHardwareList(ZipFile knxprojFile) throws JAXBException {
		return getKnxList(knxprojFile, EtsXmlUtils::findHardwareFiles);
	}

	public static final List<Knx> getKnxProjects(ZipFile knxprojFile) throws JAXBException {
		return getKnxList(knxprojFile, EtsXmlUtils::findProjectFiles);
	}

	/**
	 * Looks up the exact entry "<projectId>/project.xml"; for example, projectId "P-01A2" needs
	 * "P-01A2/project.xml". It returns null when that entry is absent, and the stream is closed
	 * before returning.
	 */
	public static final Knx getKnxProject(ZipFile knxprojFile, String projectId) throws JAXBException {
		Knx result = null;
		try {
			ZipEntry zipEntry = findProjectFile(knxprojFile, projectId);
			if (zipEntry != null) {
				try (InputStream xmlInputStream = knxprojFile.getInputStream(zipEntry)) {
					result = parseEtsXml(xmlInputStream);
				}
			}
		} catch (IOException exception) {
			throw new JAXBException(exception);
		}
		return result;
	}
	
	public static final List<Knx> getApplicationProgramList(ZipFile knxprojFile) throws JAXBException {
		return getKnxList(knxprojFile, EtsXmlUtils::findAllApplicationProgramsFiles);
	}
	
	/**
	 * Parses every entry the finder returns; if any single entry fails, the whole call fails and
	 * no partial list is returned.
	 */
	private static List<Knx> getKnxList(ZipFile knxprojFile, CallableWithParameter<List<ZipEntry>, ZipFile> closure) throws JAXBException {
		try {
			List<Knx> knxList = new ArrayList<Knx>();
			List<ZipEntry> zipEntries = closure.call(knxprojFile);
			withZipEntries(knxprojFile, zipEntries, knx -> knxList.add(knx));
			return knxList;
		} catch (IOException exception) {
			throw new JAXBException(exception);
		}
	}

	/**
	 * Case-insensitive "true" or exactly "1" give true; null, "0", "yes" or "false" give false.
	 */
	public static final boolean asBoolean(String attributeValue) {
		return "true".equalsIgnoreCase(attributeValue) || "1".equals(attributeValue);
	}

	/**
	 * Expects every catalog to have manufacturer data with a catalog per manufacturer; a null at
	 * either level raises NullPointerException.
	 */
	public static final List<CatalogItem> findAllCatalogItems(ZipFile knxprojFile) throws JAXBException {
		List<Knx> catalogs    = getCatalogList(knxprojFile);
		List<CatalogItem> cItems = new ArrayList<CatalogItem>();
		for (Knx catalog : catalogs) {
			List<Manufacturer> manufacturers = catalog
				.getManufacturerData()
				.getManufacturers();
			for (Manufacturer manufacturer : manufacturers) {
				// Catalog > Section > Sections > Items
				recursiveAddCatalogItems(manufacturer.getCatalog()
					.getCatalogSections(), cItems);
			}
		}
		return cItems;
	}

	/**
	 * Depth-first: a section's subsections are added before its own items, so section A with item
	 * a1 and subsection B with item b1 yields [b1, a1].
	 */
	private static final void recursiveAddCatalogItems(List<CatalogSection> catalogSections, List<CatalogItem> catalogItems) {
		for (CatalogSection catalogSection : catalogSections) {
			List<CatalogSection> subSections = catalogSection.getCatalogSections();
			if (subSections != null) {
				recursiveAddCatalogItems(subSections, catalogItems);
			}
			List<CatalogItem> cItems = catalogSection.getCatalogItems();
			if (cItems != null) {
				catalogItems.addAll(cItems);
			}
		}
	}

	/**
	 * Gathers each manufacturer's hardware from every Hardware.xml entry; getHardwares must not
	 * return null, because addAll rejects it.
	 */
	public static final List<Hardware> findAllHardwares(ZipFile knxprojFile) throws JAXBException {
		List<Knx> hardwareDocuments = getHardwareList(knxprojFile);
		List<Hardware> hardwares        = new ArrayList<Hardware>();
		for (Knx hardwareDocument : hardwareDocuments) {
			List<Manufacturer> manufacturers = hardwareDocument
				.getManufacturerData()
				.getManufacturers();
			for (Manufacturer manufacturer : manufacturers) {
				hardwares.addAll(manufacturer.getHardwares());
			}
		}
		return hardwares;
	}

	/**
	 * The documents here come from the application program entries, even though the variable is
	 * named catalogs.
	 */
	public static final List<ApplicationProgram> findAllApplicationPrograms(ZipFile knxprojFile) throws JAXBException {
		List<Knx>                  catalogs            = getApplicationProgramList(knxprojFile);
		List<ApplicationProgram> applicationPrograms = new ArrayList<ApplicationProgram>();
		for (Knx catalog : catalogs) {
			List<Manufacturer> manufacturers = catalog
				.getManufacturerData()
				.getManufacturers();
			for (Manufacturer manufacturer : manufacturers) {
				applicationPrograms.addAll(manufacturer.getApplicationPrograms());
			}
		}
		return applicationPrograms;
	}

	/**
	 * A null input gives an empty list, but each hardware must return a non-null product list.
	 */
	public static final List<Product> findAllProducts(List<Hardware> hardwares) {
		List<Product> products = new ArrayList<Product>();
		if (hardwares != null) {
			for (Hardware hardware : hardwares) {
				products.addAll(hardware.getProducts());
			}
		}
		return products;
	}

	/**
	 * Same rules as findAllProducts: a null input list is allowed, a null inner list is not.
	 */
	public static final List<Hardware2Program> findAllHardware2Programs(List<Hardware> hardwares) {
		List<Hardware2Program> hardware2Programs = new ArrayList<Hardware2Program>();
		if (hardwares != null) {
			for (Hardware hardware : hardwares) {
				hardware2Programs.addAll(hardware.getHardware2Programs());
			}
		}
		return hardware2Programs;
	}

	private static final List<ZipEntry> findCatalogFiles(ZipFile knxprojFile) {
		return findZipEntries(knxprojFile, CATALOG_PATTERN);
	}

	private static final List<ZipEntry> findHardwareFiles(ZipFile knxprojFile) {
		return findZipEntries(knxprojFile, HARDWARE_PATTERN);
	}

	private static final List<ZipEntry> findProjectFiles(ZipFile knxprojFile) {
		return findZipEntries(knxprojFile, PROJECT_PATTERN);
	}
	
	private static final List<ZipEntry> findAllApplicationProgramsFiles(ZipFile knxprojFile) {
		return findZipEntries(knxprojFile, APPLICATION_PROGRAMS_PATTERN);
	}

	/**
	 * Exact, case-sensitive name match against the entry name.
	 */
	private static final ZipEntry findProjectFile(ZipFile knxprojFile, String projectId) {
		return findZipEntry(knxprojFile, projectId + "/project.xml");
	}
	
	private static final ZipEntry findKnxMasterFile(ZipFile knxprojFile) {
		return findZipEntry(knxprojFile, "knx_master.xml");
	}

	/**
	 * A null zip yields an empty list; String.matches must cover the whole entry name and compiles
	 * the regex again for each entry.
	 */
	private static final List<ZipEntry> findZipEntries(ZipFile knxprojFile, String pattern) {
		List<ZipEntry> zipEntries = new ArrayList<ZipEntry>();
		if (knxprojFile != null) {
			Enumeration<? extends ZipEntry> entries = knxprojFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name    = entry.getName();
				if (name.matches(pattern)) {
					zipEntries.add(entry);
				}
			}
		}
		return zipEntries;
	}

	/**
	 * Returns the first entry whose name matches exactly, or null if none does; unlike
	 * findZipEntries, it does not accept a null zip.
	 */
	private static final ZipEntry findZipEntry(ZipFile knxprojFile, String name) {
		Enumeration<? extends ZipEntry> entries = knxprojFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (entry.getName().equals(name)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Parses only knx_master.xml and compares the version reported by the parsed Knx object with
	 * the supported list. A missing entry or an unsupported version throws IllegalStateException,
	 * a read error throws JAXBException, and a parse failure throws IllegalArgumentException from
	 * parseEtsXml.
	 */
	public static void checkKnxProjectXmlnsVersion(ZipFile knxprojFile) throws JAXBException {
		
		ZipEntry zipEntry = findKnxMasterFile(knxprojFile);
		if (zipEntry != null) {
			try {
				withZipEntry(knxprojFile, zipEntry, knx -> {
					if (!XMLNS_SUPPORTED_VERSIONS.contains(knx.getVersion())) {
						throw new IllegalStateException(
							String.format(
								IMPOSSIBLE_TO_PARSE_KNX_XML_FILE_BECAUSE_XMLNS_VALUE_IS_INVALID,
								knx.getVersion()));
					}
				});
			} catch (IOException e) {
				throw new JAXBException(e);
			}
		} else {
			throw new IllegalStateException("Invalid knxproj file : file does not contain knx_master.xml");
		} 
	}
	
	/**
	 * Stops at the first entry that fails and leaves the remaining entries unread.
	 */
	private static void withZipEntries(ZipFile zipFile, List<ZipEntry> zipEntries, WithObjectClosure<Knx> knxClosure) throws IOException {
		for (ZipEntry zipEntry : zipEntries) {
			withZipEntry(zipFile, zipEntry, knxClosure);
		}
	}
	
	/**
	 * try-with-resources closes the entry stream after the closure runs, even when parsing or the
	 * closure throws.
	 */
	private static void withZipEntry(ZipFile zipFile, ZipEntry zipEntry, WithObjectClosure<Knx> knxClosure) throws IOException {
		try (InputStream xmlInputStream = zipFile.getInputStream(zipEntry)) {
			knxClosure.runWithObject(parseEtsXml(xmlInputStream));
		}
	}
	
	/**
	 * Has no throws clause, so finder methods cannot throw checked exceptions such as IOException.
	 */
	interface CallableWithParameter<T, V> {
		T call(V file);
	}
}
