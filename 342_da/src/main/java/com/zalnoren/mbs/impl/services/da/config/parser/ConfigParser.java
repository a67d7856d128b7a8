package com.zalnoren.mbs.impl.services.da.config.parser;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.helper.AbstractLogger;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.common.xml.AbstractParser;
import com.zalnoren.mbs.impl.services.da.common.xml.validator.Strategy;
import com.zalnoren.mbs.impl.services.da.common.xml.validator.XMLTagValidator;
import com.zalnoren.mbs.impl.services.da.config.Log;
import com.zalnoren.mbs.impl.services.da.config.data.model.AttributeValueImpl;
import com.zalnoren.mbs.impl.services.da.config.data.model.ConfigurationInfoImpl;
import com.zalnoren.mbs.impl.services.da.config.data.model.ConfigurationRetryImpl;
import com.zalnoren.mbs.impl.services.da.config.data.model.DeviceConfigDataImpl;
import com.zalnoren.mbs.impl.services.da.config.data.model.DeviceConfigurationImpl;
import com.zalnoren.mbs.impl.services.da.config.data.model.ItemConfigurationDataImpl;
import com.zalnoren.mbs.impl.services.da.config.data.model.ItemConfigurationImpl;
import com.zalnoren.mbs.impl.services.da.config.data.model.ItemFilterImpl;
import com.zalnoren.mbs.impl.services.da.config.data.model.ListValueImpl;
import com.zalnoren.mbs.impl.services.da.config.data.model.MapValueImpl;
import com.zalnoren.mbs.impl.services.da.config.data.model.OperationDataImpl;
import com.zalnoren.mbs.impl.services.da.config.data.model.PropertyDataImpl;
import com.zalnoren.mbs.impl.services.da.config.data.model.ScalarValueImpl;
import com.zalnoren.mbs.impl.services.da.config.data.model.inner.Clazz;
import com.zalnoren.mbs.impl.services.da.config.data.util.Entry;
import com.zalnoren.mbs.impl.services.da.config.data.util.FilterUtil;
import com.zalnoren.mbs.services.da.config.AttributeValue;
import com.zalnoren.mbs.services.da.config.ConfigurationInfo;
import com.zalnoren.mbs.services.da.config.ConfigurationRetry;
import com.zalnoren.mbs.services.da.config.DeviceConfiguration;
import com.zalnoren.mbs.services.da.config.DeviceConfigurationData;
import com.zalnoren.mbs.services.da.config.ItemConfiguration;
import com.zalnoren.mbs.services.da.config.ItemConfigurationData;
import com.zalnoren.mbs.services.da.config.ItemConfigurationFilter;
import com.zalnoren.mbs.services.da.config.ListValue;
import com.zalnoren.mbs.services.da.config.MapValue;
import com.zalnoren.mbs.services.da.config.OperationConfigurationData;
import com.zalnoren.mbs.services.da.config.PropertyConfigurationData;
import com.zalnoren.mbs.services.da.config.Value;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.Version;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigParser extends AbstractParser {

	/**
	 * The class name used for attributes that leave out <class>.
	 */
	private static final String STRING_CLASSNAME = String.class.getName();
	private String fileName;
	private Version fileVersion;

	/**
	 * The file name and version are used in error messages and in every ConfigurationInfo created
	 * during this parse.
	 */
	public ConfigParser(String fileName, Version fileVersion) {
		this.fileName = fileName;
		this.fileVersion = fileVersion;
	}

	/**
	 * Parses the XML document from the stream and retrieves the configuration data contained in this document
	 * 
	 * @param is
	 *          the stream of the XML doc
	 * @return the parsed DA configuration data
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public ArrayList<DeviceConfiguration> parseXML(InputStream is) throws IOException, XmlPullParserException {
		// A null encoding lets the pull parser detect the input encoding itself.
		kxmlparser.setInput(is, null);
		return parseXML();
	}
	
	/**
	 * Sets the stop state that parseXML checks between configurations.
	 */
	@Override
	public void stop() {
		super.stop();
	}
	// ------------------------------------ config parser related functionality -------------------------------------//

	// <configurations> [<configuration>]+ </configurations>
	private ArrayList<DeviceConfiguration> parseXML() throws XmlPullParserException, IOException {

		ArrayList<DeviceConfiguration> configurations = new ArrayList<DeviceConfiguration>(3);

		// The stream must be at the very start of the document. After next(), the first event has
		// to be the opening <configurations> tag.
		kxmlparser.require(XmlPullParser.START_DOCUMENT, null, null);
		kxmlparser.next();

		// the first tag is <configurations>
		if (!assertTag(XmlPullParser.START_TAG, "configurations")) {
			debugLogXmlPullParserException("Invalid XML tree in file '" + fileName + "'. The first tag in"
					+ " the file should be <" + "configurations" + '>');
		}
		int configCount = 0;

		while (true) {
			// Checked once for each top-level token, so a stop request takes effect between
			// <configuration> elements, not partway through parsing one.
			if (isStopped) {
				throw new IllegalStateException("The Config Parser is stopped");
			}

			int next = kxmlparser.next();
			// skip comments and text
			if (next == XmlPullParser.COMMENT || XmlPullParser.TEXT == next) {
				continue;
			}
			// Every <configuration> child is parsed fully, down to its closing tag, before the
			// loop reads the next token.
			if (XmlPullParser.START_TAG == next && assertTag(next, "configuration")) {
				// the tag <configuration> has been read.
				configCount ++; // number of <configuration> tags under <configurations>
				configurations.add(handleConfig());
				continue;
			}
			if (XmlPullParser.END_TAG == next) {
				// if the current tag is <configurations> it should be closing
				requireTag(next, "configurations");
				// At least one <configuration> is required. An empty <configurations> fails this
				// check after the closing tag has been reached.
				XMLTagValidator.check(fileName, configCount, Strategy.ONE_OR_MANY, "configuration");
				return configurations;
			} else {
				// if the current tag/token has been non of the expected
				debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
						+ "'. Unknown tag was added in the <" + "configurations" + '>');
			}
		}
	}

	/**
	 * Parses a single DA Configuration.
	 * 
	 * @return the parsed configuration
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	// <configuration> [<config-priority>]? [<config-retry>]? [<device-filter>]? [<device-config>]? [<items>]? </configuration>
	private DeviceConfiguration handleConfig() throws XmlPullParserException, IOException {
		// required attributes
		String configurationUID = getRequiredAttribute(fileName, "uid", "configuration");
		ConfigurationInfo info = new ConfigurationInfoImpl(configurationUID, fileVersion);
		int configPriority = 0;
		// Defaults used when the matching optional sub-tags are missing: priority 0, the default
		// retry policy, a null filter and data, and an empty item list.
		ConfigurationRetry retry = ConfigurationRetryImpl.getDefaultInstance();
		DeviceConfigurationData configData = null;
		Filter filter = null;
		// Left empty unless <items> is present. An empty list then makes checkAtLeastOneConfig
		// rely on configData alone.
		List<ItemConfiguration> items = CommonUtility.emptyList();
		
		// counters for the sub-tags
		int configRetryCount = 0;
		int countConfigPriority = 0;
		int deviceFilterCount = 0;
		int deviceConfigCount = 0;
		int itemsCount = 0;

		while (true) {
			// Unlike most of the parse loops, this one uses nextToken(), which can also report
			// token types such as whitespace or processing instructions. Any of those that is not
			// skipped above ends up in the unknown tag error.
			int next = kxmlparser.nextToken();

			// skip comments and text
			if (next == XmlPullParser.COMMENT || XmlPullParser.TEXT == next) {
				continue;
			}
			if (XmlPullParser.START_TAG == next && assertTag(next, "config-priority")) {
				countConfigPriority ++; //number of <config-priority> tags under <configuration>
				configPriority = handleConfigPriority(configurationUID);
				continue;
			}
			if (XmlPullParser.START_TAG == next && assertTag(next, "config-retry")) {
				configRetryCount ++; // number of <config-retry> tags under <configuration>
				retry = handleConfigRetry(configurationUID);
				continue;
			}
			if (XmlPullParser.START_TAG == next && assertTag(next, "device-filter")) {
				deviceFilterCount ++; // number of <device-filter> tags under <configuration>
				filter = handleDeviceFilter(configurationUID);
				continue;
			}
			if (XmlPullParser.START_TAG == next && assertTag(next, "device-config")) {
				deviceConfigCount ++; // number of <device-config> tags under <configuration>
				configData = handleDeviceConfig(configurationUID);
				continue;
			}
			if (XmlPullParser.START_TAG == next && assertTag(next, "items")) {
				itemsCount ++; // number of <items> tags under <configuration>
				items = handleItems(configurationUID);
				continue;
			}
			if (XmlPullParser.END_TAG == next) {
				// if the current tag is <configuration> it should be closing
				requireTag(next, "configuration");
				// Occurrence counts are checked only at the closing tag. A repeated optional
				// sub-tag is therefore fully parsed and overwrites the earlier value before the
				// parse is rejected.
				XMLTagValidator.check(fileName, countConfigPriority, Strategy.ZERO_OR_ONE, "config-priority");
				XMLTagValidator.check(fileName, configRetryCount, Strategy.ZERO_OR_ONE, "config-retry");
				XMLTagValidator.check(fileName, deviceFilterCount, Strategy.ZERO_OR_ONE, "device-filter");
				XMLTagValidator.check(fileName, deviceConfigCount, Strategy.ZERO_OR_ONE, "device-config");
				XMLTagValidator.check(fileName, itemsCount, Strategy.ZERO_OR_ONE, "items");

				checkAtLeastOneConfig(configurationUID, configData, items);

				return DeviceConfigurationImpl.getBuilder()
					.info(info)
					.priority(configPriority).retry(retry)
					.filter(filter)
					.config(configData).items(items).build();
			} else {
				// if the current tag/token has been non of the expected
				debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
						+ "'. The configuration UID is '" + configurationUID
						+ "'. Unknown tag was added in the <" + "configuration" + '>');
			}
		}
	}

	/**
	 * At least one of the tags <device-config> or <item-config> should be specified.
	 * 
	 * @param configurationUID
	 * @param configData
	 * @param items
	 * @throws XmlPullParserException
	 */
	private void checkAtLeastOneConfig(String configurationUID,
			DeviceConfigurationData configData, List<ItemConfiguration> items)
			throws XmlPullParserException {

		// The configuration is valid if it has device data, or if at least one item carries
		// <item-config> data. Items that have only filters do not count.
		if (configData == null && doesntContainCofig(items)) {
			debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
					+ "'. The configuration UID is '" + configurationUID
					+ "'. At least one of the tags <" + "device-config" + "> or <"
					+ "item-config" + "> should be specified.");
		}
	}

	/**
	 * Returns true for an empty list, so a configuration with no <items> and no <device-config> is
	 * rejected.
	 */
	private static boolean doesntContainCofig(List<ItemConfiguration> items) {
		for (ItemConfiguration item : items) {
			if (item.getData() != null) {
				return false;
			}
		}
		return true;
	}

	// <device-config> [<name>]? [<attributes>]? [<tags>]? </device-config>
	private DeviceConfigurationData handleDeviceConfig(String configurationUID) throws XmlPullParserException,
			IOException {

		Set<String> tags;
		Map<String, AttributeValue> attributes;
		String name = null;

		tags = CommonUtility.emptySet();
		attributes = CommonUtility.emptyMap();

		// counters for the sub-tags
		int nameCount = 0;
		int attributesCount = 0;
		int tagsCount = 0;

		while (true) {
			int next = kxmlparser.next();

			// skip comments and text
			if (next == XmlPullParser.COMMENT || XmlPullParser.TEXT == next) {
				continue;
			}
			if (XmlPullParser.START_TAG == next && assertTag(next, "name")) {
				nameCount ++; // number of <name> tags under <device-config>
				// The device name is nillable, so it may be missing only when xsi:nil is set.
				name = getAttributeValue(configurationUID, "name", "value", false, true);
				continue;
			}
			if (XmlPullParser.START_TAG == next && assertTag(next, "attributes")) {
				attributesCount ++; // number of <attributes> tags under <device-config>
				// Configuration attributes allow <class> and xsi:nil.
				attributes = handleAttributes(configurationUID, true);
				continue;
			}
			if (XmlPullParser.START_TAG == next && assertTag(next, "tags")) {
				tagsCount ++; // number of <tags> tags under <device-config>
				tags = handleTags(configurationUID);
				continue;
			}
			if (XmlPullParser.END_TAG == next) {
				// if the current tag is <device-config> it should be closing
				requireTag(next, "device-config");
				XMLTagValidator.check(fileName, nameCount, Strategy.ZERO_OR_ONE, "name");
				XMLTagValidator.check(fileName, attributesCount, Strategy.ZERO_OR_ONE, "attributes");
				XMLTagValidator.check(fileName, tagsCount, Strategy.ZERO_OR_ONE, "tags");

				return new DeviceConfigDataImpl(name, tags, attributes);
			} else {
				// if the current tag/token has been non of the expected
				debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
						+ "'. The configuration UID is '" + configurationUID
						+ "'. Unknown tag was added in the <" + "device-config" + '>');
			}
		}
	}

	/**
	 * Here should be specified at most one of the following tags: <ldap>, <device-properties>;
	 */
	// <device-filter>
	private Filter handleDeviceFilter(String configurationUID) throws IOException,
			XmlPullParserException {
		Filter filter = null;
		// counters for the sub-tags
		int ldapCounter = 0;
		int devicePropertiesCounter = 0;

		while (true) {
			// nextToken() is used here as well, so only comments and text are skipped; other raw
			// tokens are errors.
			int next = kxmlparser.nextToken();

			// skip comments and text
			if (next == XmlPullParser.COMMENT || XmlPullParser.TEXT == next) {
				continue;
			}
			if ((XmlPullParser.START_TAG == next) && assertTag(next, "ldap")) {
				// <ldap>
				ldapCounter ++;
				// The <ldap> and the <device-properties> cannot be specified both under <device-filter>:
				XMLTagValidator.checkXor(fileName, ldapCounter, devicePropertiesCounter, "ldap", "device-properties");

				// A second <ldap> passes the exclusion check and replaces the filter from the
				// first one.
				filter = handleLDAP(configurationUID, "device-filter");
				continue;
			}
			if ((XmlPullParser.START_TAG == next) && assertTag(next, "device-properties")) {
				// <device-properties>
				devicePropertiesCounter ++;
				// The <ldap> and the <device-properties> cannot be specified both under <device-filter>:
				XMLTagValidator.checkXor(fileName, ldapCounter, devicePropertiesCounter, "ldap", "device-properties");

				filter = handleDeviceProperties(configurationUID);
				continue;
			}	
			if (XmlPullParser.END_TAG == next) {
				// if the current tag is <device-filter> it should be closing
				requireTag(next, "device-filter");
				// The <ldap> and the <device-properties> cannot be specified both under <device-filter>:
				XMLTagValidator.checkXor(fileName, ldapCounter, devicePropertiesCounter, "ldap", "device-properties");

				return filter;
			} else {
				// if the current tag/token has been non of the expected
				debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
						+ "'. The configuration UID is '" + configurationUID
						+ "'. Unknown tag was added in the <" + "device-filter" + '>');
			}
		}
	}

	/**
	 * The LDAP Filter is used for child tags <device-filter> and <item-filter>
	 * 
	 * @param tagName
	 *          the current tag name is the parent tag name. It is used for logging exceptions
	 * @return the created filter
	 * @throws XmlPullParserException
	 */
	private Filter handleLDAP(String configurationUID, String tagName) throws XmlPullParserException, IOException {
		Filter filter = null;

		String value = getAttributeValue(configurationUID, "ldap", "value", false, false);
		try {
			// The filter is built from the optional value attribute. What a missing value gives
			// depends on FilterUtil.createFilter.
			filter = FilterUtil.createFilter(value);
		} catch (InvalidSyntaxException e) {
			debugLogXmlPullParserException("Invalid LDAP filter in file '" + fileName
					+ "'. The configuration UID is '" + configurationUID
					+ "'. Invalid LDAP value in <" + "ldap" + "> for the <" + tagName
					+ ">. " + e.getMessage() );
		}

		return filter;
	}

	// <device-properties>
	private Filter handleDeviceProperties(String configurationUID) throws XmlPullParserException, IOException {
		String uid = null;
		String name = null;
		Set<String> tags = null;
		Map<String, AttributeValue> attributes = null;

		tags = CommonUtility.emptySet();
		attributes = CommonUtility.emptyMap();

		// counters for the sub-tags
		int uidCount = 0;
		int nameCount = 0;
		int tagsCount = 0;
		int attributesCount = 0;

		while (true) {
			int next = kxmlparser.nextToken();

			// skip comments and text
			if (next == XmlPullParser.COMMENT || XmlPullParser.TEXT == next) {
				continue;
			}
			if ((XmlPullParser.START_TAG == next) && assertTag(next, "uid")) {
				// <uid>
				uidCount ++;
				uid = getAttributeValue(configurationUID, "uid", "value", true, false);
				continue;
			}
			if ((XmlPullParser.START_TAG == next) && assertTag(next, "name")) {
				// <name>
				nameCount ++; // number of <name> tags under <device-properties>
				name = getAttributeValue(configurationUID, "name", "value", false, false);
				continue;
			}
			if ((XmlPullParser.START_TAG == next) && assertTag(next, "tags")) {
				// <tags>
				tagsCount ++; // number of <tags> tags under <device-properties>
				tags = handleTags(configurationUID);
				continue;
			}
			if ((XmlPullParser.START_TAG == next) && assertTag(next, "attributes")) {
				// <attributes>
				attributesCount ++; // number of <attributes> tags under <device-properties>
				// Filter attributes are parsed with hasClasses false, so <class> and xsi:nil are
				// not honoured in them.
				attributes = handleAttributes(configurationUID, false);
				continue;
			}
			if (XmlPullParser.END_TAG == next) {
				// if the current tag is <device-properties> it should be closing
				requireTag(next, "device-properties");

				XMLTagValidator.check(fileName, uidCount, Strategy.ZERO_OR_ONE, "uid");
				XMLTagValidator.check(fileName, nameCount, Strategy.ZERO_OR_ONE, "name");
				XMLTagValidator.check(fileName, tagsCount, Strategy.ZERO_OR_ONE, "tags");
				XMLTagValidator.check(fileName, attributesCount, Strategy.ZERO_OR_ONE, "attributes");

				Filter filter = null;
				try {
					// Every field given here goes into the filter builder. Fields that were left
					// out stay null, or empty for tags and attributes.
					filter = FilterUtil.getFilterBuilder()
							.uid(uid).name(name).tags(tags).attributes(attributes).build();
				} catch (InvalidSyntaxException e) {
					debugLogXmlPullParserException("Invalid LDAP filter in '" + fileName
							+ "'. The configuration UID is '" + configurationUID
							+ "'. Cannot created LDAP from values provided in <" + "device-properties" 
							+ ">. " + e.getMessage());
				}

				return filter;
			} else {
				// if the current tag/token has been non of the expected
				debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
						+ "'. The configuration UID is '" + configurationUID
						+ "'. Unknown tag was added in the <" + "device-properties" + '>');
			}
		}
	}

	/**
	 * Here are specified the items to which belongs the configuration
	 * 
	 * @return the items contained in the configuration
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	// <items> <item>+ </items>
	private List<ItemConfiguration> handleItems(String configurationUID) throws XmlPullParserException, IOException {
		List<ItemConfiguration> items = new ArrayList<ItemConfiguration>(3);

		// counters for the sub-tags
		int itemCount = 0;

		while (true) {
			int next = kxmlparser.next();

			// skip comments and text
			if (next == XmlPullParser.COMMENT || XmlPullParser.TEXT == next) {
				continue;
			}
			if (XmlPullParser.START_TAG == next && assertTag(next, "item")) {
				// the tag <item> has been read.
				itemCount ++; // number of <item> tags under <items>
				items.add(handleItem(configurationUID));
				continue;
			}
			if (XmlPullParser.END_TAG == next) {
				// if the current tag is <items> it should be closing
				requireTag(next, "items");
				XMLTagValidator.check(fileName, itemCount, Strategy.ONE_OR_MANY, "item");

				// Reached only if the ONE_OR_MANY check above does not throw for a count of zero.
				// The empty result is then swapped for the shared empty list.
				if (itemCount == 0) {
					items = CommonUtility.emptyList();
				}

				return items;
			} else {
				// if the current tag/token has been non of the expected
				debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
						+ "'. The configuration UID is '" + configurationUID
						+ "'. Unknown tag was added in the <" + "items" + '>');
			}
		}
	}

	// <item> [<item-filter>]? [<item-config>]? </item>
	private ItemConfiguration handleItem(String configurationUID) throws XmlPullParserException, IOException {
		
		// counters for the sub-tags
		int itemConfigCount = 0;
		int itemFilterCount = 0;
		// An <item> without <item-filter> keeps the shared default filter instance.
		ItemConfigurationFilter itemFilter = ItemFilterImpl.getDefaultInstance();
		ItemConfigurationData itemConfig = null;
		while (true) {
			int next = kxmlparser.next();

			// skip comments and text
			if (next == XmlPullParser.COMMENT || XmlPullParser.TEXT == next) {
				continue;
			}
			if (XmlPullParser.START_TAG == next && assertTag(next, "item-filter")) {
				itemFilterCount ++; // number of <item-filter> tags under <item>
				itemFilter = handleItemFilter(configurationUID);
				continue;
			}
			if (XmlPullParser.START_TAG == next && assertTag(next, "item-config")) {
				itemConfigCount ++; // number of <item-config> tags under <item>
				itemConfig = handleItemConfig(configurationUID);
				continue;
			}
			if (XmlPullParser.END_TAG == next) {
				// if the current tag is <item> it should be closing
				requireTag(next, "item");

				XMLTagValidator.check(fileName, itemFilterCount, Strategy.ZERO_OR_ONE, "item-filter");
				XMLTagValidator.check(fileName, itemConfigCount, Strategy.ZERO_OR_ONE, "item-config");
				
				return new ItemConfigurationImpl(itemFilter, itemConfig);
			} else {
				// if the current tag/token has been non of the expected
				debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
						+ "'. The configuration UID is '" + configurationUID
						+ "'. Unknown tag was added in the <" + "item" + '>');
			}
		}
	}

	// <item-filter> [<ldap>]? [<item-properties>]? </item-filter>
	private ItemConfigurationFilter handleItemFilter(String configurationUID) throws XmlPullParserException, IOException {
		// the <item-filter> can have the optional attribute "quantifier".
		// If it is missing its default value is "+"
		String quantifier = "+"; // the default attribute value

		String tempQuantifier = getCurrentAttr("quantifier");
		if (tempQuantifier != null) {
			quantifier = tempQuantifier;
		}

		Filter filter = null;

		// counters for the sub-tags
		int countLDAP = 0;
		int countProperties = 0;

		while (true) {
			int next = kxmlparser.nextToken();

			// skip comments and text
			if (next == XmlPullParser.COMMENT || XmlPullParser.TEXT == next) {
				continue;
			}
			if ((XmlPullParser.START_TAG == next) && assertTag(next, "ldap")) {
				// <ldap>
				countLDAP ++;
				// The <ldap> and <item-properties> cannot be both of them among the children of <item-filter>
				XMLTagValidator.checkXor(fileName, countLDAP, countProperties, "ldap", "item-properties");

				filter = handleLDAP(configurationUID, "item-filter");
				continue;
			}
			if ((XmlPullParser.START_TAG == next) && assertTag(next, "item-properties")) {
				// <item-properties>
				countProperties ++;
				// The <ldap> and <item-properties> cannot be both of them among the children of <item-filter>
				XMLTagValidator.checkXor(fileName, countLDAP, countProperties, "ldap", "item-properties");

				filter = handleItemPropertiesFilter(configurationUID);
				continue;
			}
			if (XmlPullParser.END_TAG == next) {
				// if the current tag is <item-filter> it should be closing
				requireTag(next, "item-filter");

				// The closing check repeats the ldap/properties exclusion. The label it passes
				// names device-properties, but the counter it checks is the one for
				// <item-properties>.
				XMLTagValidator.checkXor(fileName, countLDAP, countProperties, "ldap", "device-properties");

				return new ItemFilterImpl(filter, quantifier);
			} else {
				// if the current tag/token has been non of the expected
				debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
						+ "'. The configuration UID is '" + configurationUID
						+ "'. Unknown tag was added in the <" + "item-filter" + '>');
			}
		}
	}

	// <item-properties>
	private Filter handleItemPropertiesFilter(String configurationUID) throws XmlPullParserException, IOException {
		String uid = null;
		String objectClass = null;
		String name = null;
		Set<String> tags = null;
		Map<String, AttributeValue> attributes = null;

		tags = CommonUtility.emptySet();
		attributes = CommonUtility.emptyMap();

		// counters for the sub-tags
		int uidCount = 0;
		int objectClassCount = 0;
		int nameCount = 0;
		int tagsCount = 0;
		int attributesCount = 0;

		while (true) {
			int next = kxmlparser.next();

			// skip comments and text
			if (next == XmlPullParser.COMMENT || XmlPullParser.TEXT == next) {
				continue;
			}
			if ((XmlPullParser.START_TAG == next) && assertTag(next, "uid")) {
				// <uid>
				uidCount ++;
				uid = getAttributeValue(configurationUID, "uid", "value", true, false);
				continue;
			}
			if ((XmlPullParser.START_TAG == next) && assertTag(next, "object-class")) {
				// <object-class>
				objectClassCount ++;
				objectClass = getAttributeValue(configurationUID, "object-class", "value", false, false);
				continue;
			}
			if ((XmlPullParser.START_TAG == next) && assertTag(next, "name")) {
				// <name>
				nameCount ++;
				name = getAttributeValue(configurationUID, "name", "value", false, false);
				continue;
			}
			if ((XmlPullParser.START_TAG == next) && assertTag(next, "tags")) {
				// <tags>
				tagsCount ++;
				tags = handleTags(configurationUID);
				continue;
			}
			if ((XmlPullParser.START_TAG == next) && assertTag(next, "attributes")) {
				// <attributes>
				attributesCount ++;
				attributes = handleAttributes(configurationUID, false);
				continue;
			}
			if (XmlPullParser.END_TAG == next) {
				// if the current tag is <item-properties> it should be closing
				requireTag(next, "item-properties");

				XMLTagValidator.check(fileName, uidCount, Strategy.ZERO_OR_ONE, "uid");
				XMLTagValidator.check(fileName, objectClassCount, Strategy.ZERO_OR_ONE, "object-class");
				XMLTagValidator.check(fileName, nameCount, Strategy.ZERO_OR_ONE, "name");
				XMLTagValidator.check(fileName, tagsCount, Strategy.ZERO_OR_ONE, "tags");
				XMLTagValidator.check(fileName, attributesCount, Strategy.ZERO_OR_ONE, "attributes");

				Filter filter = null;
				try {
					filter = FilterUtil.getFilterBuilder()
							.uid(uid).name(name).objectClass(objectClass)
							.tags(tags).attributes(attributes).build();
				} catch (InvalidSyntaxException e) {
					debugLogXmlPullParserException("Invalid LDAP filter in '" + fileName
							+ "'. The configuration UID is '" + configurationUID
							+ "'. Cannot created LDAP from values provided in <" + "item-properties" 
							+ ">. " + e.getMessage());
				}

				return filter;
			} else {
				// if the current tag/token has been non of the expected
				debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
						+ "'. The configuration UID is '" + configurationUID
						+ "'. Unknown tag was added in the <" + "item-properties" + '>');
			}
		}
	}

	// <item-config> [<name>]? [<tags>]? [<attributes>]? [<properties>]? [<operations>]? </item-config>
	private ItemConfigurationData handleItemConfig(String configurationUID) throws XmlPullParserException, IOException {

		// counters for the sub-tags
		int nameCount = 0;
		int attributesCount = 0;
		int propsCount = 0;
		int tagsCount = 0;
		int operationsCount = 0;

		List<PropertyConfigurationData> props = CommonUtility.emptyList();
		List<OperationConfigurationData> operation = CommonUtility.emptyList();
		String name = null;
		Map<String, AttributeValue> attributes = CommonUtility.emptyMap();
		Set<String> tags = CommonUtility.emptySet();
		
		while (true) {
			int next = kxmlparser.next();

			// skip comments and text
			if (next == XmlPullParser.COMMENT || XmlPullParser.TEXT == next) {
				continue;
			}
			if ((XmlPullParser.START_TAG == next) && assertTag(next, "tags")) {
				// <tags>
				tagsCount ++; // number of <tags> tags under <item-config>
				tags = handleTags(configurationUID);
				continue;
			}
			if ((XmlPullParser.START_TAG == next) && assertTag(next, "name")) {
				// <name>
				nameCount ++; // number of <name> tags under <item-config>
				name = getAttributeValue(configurationUID, "name", "value", false, true);
				continue;
			}
			if ((XmlPullParser.START_TAG == next) && assertTag(next, "attributes")) {
				// <attributes>
				attributesCount ++; // number of <attributes> tags under <item-config>
				attributes = handleAttributes(configurationUID, true);
				continue;
			}
			if ((XmlPullParser.START_TAG == next) && assertTag(next, "properties")) {
				// <properties>
				propsCount ++; // number of <properties> tags under <item-config>
				props = handleItemProperties(configurationUID);
				continue;
			}
			if ((XmlPullParser.START_TAG == next) && assertTag(next, "operations")) {
				// <operations>
				operationsCount ++; // number of <operations> tags under <item-config>
				operation = handleOperations(configurationUID);
				continue;
			}
			if (XmlPullParser.END_TAG == next) {
				// if the current tag is <item-config> it should be closing
				requireTag(next, "item-config");

				XMLTagValidator.check(fileName, tagsCount, Strategy.ZERO_OR_ONE, "tags");
				XMLTagValidator.check(fileName, nameCount, Strategy.ZERO_OR_ONE, "name");
				XMLTagValidator.check(fileName, attributesCount, Strategy.ZERO_OR_ONE, "attributes");
				XMLTagValidator.check(fileName, propsCount, Strategy.ZERO_OR_ONE, "properties");
				XMLTagValidator.check(fileName, operationsCount, Strategy.ZERO_OR_ONE, "operations");

				return new ItemConfigurationDataImpl(name, tags, attributes, props, operation);
			} else {
				// if the current tag/token has been non of the expected
				debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
						+ "'. The configuration UID is '" + configurationUID
						+ "'. Unknow tag was added in the <" + "item-config" + '>');
			}
		}
	}

	/**
	 * Here are specified the properties that are set to the items
	 * 
	 * @return the properties configured to the items contained in the device
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	// <properties> <property>+ </properties>
	private List<PropertyConfigurationData> handleItemProperties(String configurationUID) throws XmlPullParserException, IOException {
		List<PropertyConfigurationData> properties = new ArrayList<PropertyConfigurationData>(5);

		// counters for the sub-tags
		int propCount = 0;

		while (true) {
			int next = kxmlparser.next();

			// skip comments and text
			if (next == XmlPullParser.COMMENT || XmlPullParser.TEXT == next) {
				continue;
			}
			if (XmlPullParser.START_TAG == next && assertTag(next, "property")) {
				// the tag <property> has been read.
				propCount ++; // number of <property> tags under <properties>

				Entry<String, Value> entry = handleProperty(configurationUID);
				properties.add(new PropertyDataImpl(entry.getKey(), entry.getValue()));

				continue;
			}
			if (XmlPullParser.END_TAG == next) {
				// if the current tag is <properties> it should be closing
				requireTag(next, "properties");
				// The Count of <property> should be more than zero.
				XMLTagValidator.check(fileName, propCount, Strategy.ONE_OR_MANY, "property");

				// Same fallback as for items: an empty <properties> returns the shared empty list.
				if (propCount == 0) {
					properties = CommonUtility.emptyList();
				}

				return properties;
			} else {
				// if the current tag/token has been none of the expected
				debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
						+ "'. The configuration UID is '" + configurationUID
						+ "'. Unknown tag was added in the <" + "properties" + '>');
			}
		}
	}

	// <attributes> [<attribute name="name"> [<class>]? [<map-value> | <array-value>]? </attribute>]+ </attributes>
	private Map<String, AttributeValue> handleAttributes(String configurationUID, boolean hasClasses)
			throws XmlPullParserException, IOException {
		Map<String, AttributeValue> attributes = new HashMap<String, AttributeValue>(8, 0.75f);

		// counters for the sub-tags
		int attributeCount = 0;

		while (true) {
			int next = kxmlparser.next();

			// skip comments and text
			if (next == XmlPullParser.COMMENT || XmlPullParser.TEXT == next) {
				continue;
			}
			if (XmlPullParser.START_TAG == next && assertTag(next, "attribute")) {
				// the <attribute> tag has been read
				attributeCount ++; // number of <attribute> tags under <attributes>
				putAttribute(configurationUID, attributes, hasClasses);
				continue;
			}
			if (XmlPullParser.END_TAG == next) {
				// The current token should be </attributes>
				requireTag(next, "attributes");
				// The Count of <attribute> should be more than zero.
				XMLTagValidator.check(fileName, attributeCount, Strategy.ONE_OR_MANY, "attributes");

				return attributes;
			}
			debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
					+ "'. The configuration UID is '" + configurationUID
					+ "'. Unknown tag was added in the <" + "attributes" + '>');
		}
	}

	// <class value="class-name"> [<class/>]? </class>
	private Clazz handleClass(String configurationUID) throws XmlPullParserException, IOException {
		// required attributes
		String clazzName = getRequiredAttribute(fileName, "value", "class");

		Clazz clazz = null;
		
		// counters for the sub-tags
		int classCount = 0; // number of <class> tags under <class>

		while (true) {
			int next = kxmlparser.next();

			// skip comments and text
			if (next == XmlPullParser.COMMENT || XmlPullParser.TEXT == next) {
				continue;
			}
			if (XmlPullParser.START_TAG == next && assertTag(next, "class")) {
				// the <class> tag has been read
				classCount ++; // number of <class> tags under <class>
				
				// the <class> tags may be nested
				clazz = handleClass(configurationUID);
				
				continue;
			}
			if (XmlPullParser.END_TAG == next) {
				// The current token should be </class>
				requireTag(next, "class");
				// The Count of <class> tags should be 0 or 1.
				XMLTagValidator.check(fileName, classCount, Strategy.ZERO_OR_ONE, "class");

				// The outer class name is required. The inner Clazz is null when there is no
				// nested <class>.
				return new Clazz(clazzName, clazz);
			}
			debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
					+ "'. The configuration UID is '" + configurationUID
					+ "'. Unknown tag was added in the <" + "class" + '>');
		}
	}

	// <attibute name="name"> [<class>]? <ANY_VALUE> </attribute>
	private void putAttribute(String configurationUID, Map<String, AttributeValue> attributes, boolean hasClasses)
			throws XmlPullParserException, IOException {
		// the attribute name is required
		String name = getRequiredAttribute(fileName, "name", "attribute");
		AttributeValue value = handleAttributeValue(configurationUID, hasClasses);
		// A repeated attribute name overwrites the earlier entry without any error.
		attributes.put(name, value);
	}

	// <attribute> [<class>]? <ANY_VALUE> </attribute>
	private AttributeValue handleAttributeValue(String configurationUID, boolean isConfigAttr)
			throws XmlPullParserException, IOException {
		Value value = null;

		String strValue = getCurrentAttr("value");
		// xsi:nil is looked at only for configuration attributes. On filter attributes it is
		// ignored, so a filter attribute with no value always fails the null check below.
		String nilValue = isConfigAttr ? getCurrentAttr("xsi:nil") : null;

		if (strValue != null) {
			value = new ScalarValueImpl(strValue);
		}
		
		// the <class> tag is expected only for the attributes of a configuration
		Clazz clazz = null;
		int classCount = 0; // number of <class> tags under <attribute>

		while (true) {
			int next = kxmlparser.next();

			// skip comments and text
			if (next == XmlPullParser.COMMENT || XmlPullParser.TEXT == next) {
				continue;
			}
			if ((XmlPullParser.START_TAG == next) && assertTag(next, "array-value")) {
				// the <array-value> tag has been read
				if (value != null) {
					debugLogXmlPullParserException("Invalid XML tag <" + "attribute" + "> in file '"
							+ fileName + "'. The configuration UID is '" + configurationUID
							+ "'. The value is already presented. " + "The value is '" + value + '\'');
				}
				value = handleListValue(configurationUID, isConfigAttr);
				continue;
			}
			if ((XmlPullParser.START_TAG == next) && assertTag(next, "map-value")) {
				if (value != null) {
					debugLogXmlPullParserException("Invalid XML tag <" + "attribute" + "> in file '"
							+ fileName + "'. The configuration UID is '" + configurationUID
							+ "'. The value is already presented. " + "The value is '" + value + '\'');
				}
				value = handleMapValue(configurationUID, isConfigAttr);
				continue;
			}
			if (XmlPullParser.START_TAG == next && assertTag(next, "class")) {
				// the <class> tag has been read
				
				if (isConfigAttr) {
					classCount ++; // number of <class> tags under <attribute> tag.
					clazz = handleClass(configurationUID);
				} else {
					// the <class> is not allowed in the attributes of a filter.
					debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
							+ "'. The configuration UID is '" + configurationUID
							+ "'. Unknown tag was added in the <" + "attribute" + '>');
				}
				continue;
			}
			if (XmlPullParser.END_TAG == next) {
				// The current token should be </attribute>
				requireTag(next, "attribute");
				// The Count of <class> tags should be 0 or 1.
				XMLTagValidator.check(fileName, classCount, Strategy.ZERO_OR_ONE, "class");

				// Classes are built only for configuration attributes. A configuration attribute
				// without <class> defaults to the single class java.lang.String. Filter attributes
				// get a null class list.
				List<String> classes = isConfigAttr ? 
						(( clazz == null ) ? Collections.singletonList(STRING_CLASSNAME) : clazz.toList())  
							: null;
				// clazz == null when <class> is missing under the <attribute> tag.
				// In this case only java.lang.String objects are supported.				
				
				if (nilValue != null) {
					checkNullValue(fileName, configurationUID, nilValue, value == null, Log.XML,
							(AbstractLogger) Log.getLogger());
				} else if (value == null) {
						debugLogXmlPullParserException("Invalid XML tag <" + "attribute" + "> in file '"
								+ fileName + "'. The configuration UID is '" 
								+ configurationUID + "'. The tag <"
								+ "attribute" + "> should present any value or set to null. "
								+ "If the value is not null, the value should be represented by "
								+ "using XML attribute '" + "value" + "'. " 
								+ "If the value is null then should be used "
								+ "XML attribute '" + "xsi:nil" + "' "
								+ "with value 'true'.");
				}
				
				return new AttributeValueImpl(value,  classes);
			}
			debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
					+ "'. The configuration UID is '" + configurationUID + "'. Unknown tag was added in the <"
					+ "attribute" + '>');
		}

	}

	// <tagName value="..." | xsi:nil="true"> [<map-value> | <array-value>]? </tagName>
	private Value handleValue(String configurationUID, boolean isNillable, String tagName)
			throws XmlPullParserException, IOException {

		String strValue = getCurrentAttr("value");
		String nilValue = isNillable ? getCurrentAttr("xsi:nil") : null;
		Value value = null;

		if (strValue != null) {
			value = new ScalarValueImpl(strValue);
		}

		while (true) {
			int next = kxmlparser.next();

			// skip comments and text
			if (next == XmlPullParser.COMMENT || XmlPullParser.TEXT == next) {
				continue;
			}
			if ((XmlPullParser.START_TAG == next) && assertTag(next, "array-value")) {
				// the <array-value> tag has been read
				if (value != null) {
					debugLogXmlPullParserException("Invalid XML tag <" + tagName + "> in file '"
							+ fileName + "'. The configuration UID is '" + configurationUID
							+ "'. The value is already presented. " + "The value is '" + value + '\'');
				}
				value = handleListValue(configurationUID, isNillable);
				continue;
			}
			if ((XmlPullParser.START_TAG == next) && assertTag(next, "map-value")) {
				// the <map-value> tag has been read
				if (value != null) {
					debugLogXmlPullParserException("Invalid XML tag <" + tagName + "> in file '"
							+ fileName + "'. The configuration UID is '" + configurationUID
							+ "'. The value is already presented. " + "The value is '" + value + '\'');
				}
				value = handleMapValue(configurationUID, isNillable);
				continue;
			}
			if (XmlPullParser.END_TAG == next) {
				// The current token should be the closing tag of tagName
				requireTag(next, tagName);
				// either a value or the nil attribute should be given
				if (nilValue != null) {
					checkNullValue(fileName, configurationUID, nilValue, value == null, Log.XML,
							(AbstractLogger) Log.getLogger());
				} else if (value == null) {
					debugLogXmlPullParserException("Invalid XML tag <" + tagName + "> in file '"
							+ fileName + "'. The configuration UID is '" + configurationUID
							+ "'. The tag <" + tagName + "> " + "should present any value or set to null. "
							+ "If the value is not null then should be used "
							+ "XML attribute '" + "value" + "' or any XML tag "
							+ "<" + "map-value" + "> or <" + "array-value" + "> '. " 
							+ "If the value is null then should be used "
							+ "XML attribute '" + "xsi:nil" + "' "
							+ "with value 'true'.");
				}
				return value;
			}
			
			debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
					+ "'. The configuration UID is '" + configurationUID
					+ "'. Unknown tag was added in the <" + tagName + '>');
		}
	}

	// <map-value> [<element key="key">]* </map-value>
	private MapValue handleMapValue(String configurationUID, boolean isNillable)
			throws XmlPullParserException, IOException {
		Map<String, Value> mapValue = new HashMap<String, Value>(16, 0.75f);

		// counters for the sub-tags
		int elementCount = 0;

		while (true) {
			int next = kxmlparser.next();

			// skip comments and text
			if (next == XmlPullParser.COMMENT || XmlPullParser.TEXT == next) {
				continue;
			}
			if (XmlPullParser.START_TAG == next && assertTag(next, "element")) {
				// the tag <element> has been read.
				elementCount ++; // number of <element> tags under <map-value>
				Entry<String, Value> element = handleElement(configurationUID, isNillable, true);
				// Two elements with the same key do not raise an error; the later one overwrites
				// the earlier one in the map.
				mapValue.put(element.getKey(), element.getValue());
				continue;
			}
			if (XmlPullParser.END_TAG == next) {
				// if the current tag is <map-value> it should be closing
				requireTag(next, "map-value");

				// An empty <map-value> is allowed and is swapped for the shared empty map instead
				// of the new HashMap.
				if (elementCount == 0) {
					mapValue = CommonUtility.emptyMap();
				}

				return new MapValueImpl(mapValue);
			}
			debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
					+ "'. The configuration UID is '" + configurationUID
					+ "'. Unknown tag was added in the <" + "map-value" + '>');
		}
	}

	// <array-value> [<element value="v1"/>]* </array-value>
	private ListValue handleListValue(String configurationUID, boolean isNillable)
			throws XmlPullParserException, IOException {
		List<Value> listValue = new ArrayList<Value>(10);

		// counters for the sub-tags
		int elementCount = 0;

		while (true) {
			int next = kxmlparser.next();

			// skip comments and text
			if (next == XmlPullParser.COMMENT || XmlPullParser.TEXT == next) {
				continue;
			}
			if (XmlPullParser.START_TAG == next && assertTag(next, "element")) {
				// the tag <element> has been read.
				elementCount ++; // number of <element> tags under <array-value>
				listValue.add(handleElement(configurationUID, isNillable, false).getValue());
				continue;
			}
			if (XmlPullParser.END_TAG == next) {
				// if the current tag is <array-value> it should be closing
				requireTag(next, "array-value");

				// An empty <array-value> is allowed and gets the shared empty list.
				if (elementCount == 0) {
					listValue = CommonUtility.emptyList();
				}

				return new ListValueImpl(listValue);
			} else {
				// if the current tag/token has been non of the expected
				debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
						+ "'. The configuration UID is '" + configurationUID
						+ "'. Unknown tag was added in the <"
						+ "array-value" + '>');
			}
		}
	}

	// <element [key="key"] value="v1"> [<map-value> | <array-value>]? </element>
	private Entry<String, Value> handleElement(String configurationUID, boolean isNillable, boolean hasKey)
			throws XmlPullParserException, IOException {

		String key = getKey(configurationUID, hasKey);
		// Element values use the nillability of the enclosing list or map. For filter attributes
		// that is false.
		Value value = handleValue(configurationUID, isNillable, "element");

		return new Entry<String, Value>(key, value);
	}

	private String getKey(String configurationUID, boolean hasKey) throws XmlPullParserException {
		// get the key attribute of the element
		String key = getCurrentAttr("key");
		// check the presence of the key attribute
		boolean keyPresent = false;
		if (key != null) {
			keyPresent = true;
		}
		// The key attribute must be present for map elements and absent for list elements. For
		// example, <element key="a"> inside <array-value> ends the parse.
		if (keyPresent != hasKey) {
			String message = (keyPresent ? "not expexted." : "expected.");
			debugLogXmlPullParserException("Invalid XML tag <" + "element" + "> in file '"
					+ fileName + ". The configuration UID is '" + configurationUID
					+ "'. The XML attribute " + "key" + "is " + message);
		}
		return key;
	}

	private Set<String> handleTags(String configurationUID) throws XmlPullParserException, IOException {
		Set<String> tags = new HashSet<String>(8, 0.75f);

		// counters for the sub-tags
		int tagCounter = 0;

		while (true) {
			int next = kxmlparser.next();

			// skip comments and text
			if (next == XmlPullParser.COMMENT || XmlPullParser.TEXT == next) {
				continue;
			}
			if (XmlPullParser.START_TAG == next && assertTag(next, "tag")) {
				// The <tag> has been read
				tagCounter ++; // number of <tag> tags under <tags>
				// Each <tag> requires a value attribute and cannot be nil.
				tags.add(getAttributeValue(configurationUID, "tag", "value", true, false));
				continue;
			}
			if (XmlPullParser.END_TAG == next) {
				// The current token should be </tags>
				requireTag(next, "tags");
				// The Count of <tag> should be more than zero.
				XMLTagValidator.check(fileName, tagCounter, Strategy.ONE_OR_MANY, "tag");

				// Duplicate <tag> values collapse in the set, but each one still counts toward
				// tagCounter.
				if (tagCounter == 0) {
					tags = CommonUtility.emptySet();
				}

				return tags;
			}
			// unexpected tag or token
			debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
					+ "'. The configuration UID is '" + configurationUID
					+ "'. Unknown tag was added in the <" + "tags" + '>');
		}
	}

	// <operation name="op1"> [<args>]? </operation>
	private OperationConfigurationData handleOperation(String configurationUID)
			throws XmlPullParserException, IOException {
		// the attribute "name" is required
		String name = getRequiredAttribute(fileName, "name", "operation");
		List<Value> arguments = CommonUtility.emptyList();

		// counters for the sub-tags
		int argsCount = 0;

		while (true) {
			int next = kxmlparser.next();

			// skip comments and text
			if (next == XmlPullParser.COMMENT || XmlPullParser.TEXT == next) {
				continue;
			}
			if (XmlPullParser.START_TAG == next && assertTag(next, "args")) {
				// handleArguments returns NOT NULL arguments
				argsCount ++; // number of <args> tags under <operation>
				arguments = handleArguments(configurationUID);
				continue;
			}
			if (XmlPullParser.END_TAG == next) {
				// The current token should be </operation>
				requireTag(next, "operation");
				// The Count of <args> should be zero or one
				XMLTagValidator.check(fileName, argsCount, Strategy.ZERO_OR_ONE, "args");

				return new OperationDataImpl(name, arguments);
			}
			// unexpected tag or token
			debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
					+ "'. The configuration UID is '" + configurationUID
					+ "'. Unknown tag was added in the <" + "operation" + '>');
		}
	}

	// <args> [<arg> [<map-value> | <array-value>]? </arg>]* </args>
	private List<Value> handleArguments(String configurationUID) throws XmlPullParserException, IOException {
		List<Value> retval = new ArrayList<Value>(3);

		// counters for the sub-tags
		int argCount = 0;

		while (true) {
			int next = kxmlparser.next();

			// skip comments and text
			if (next == XmlPullParser.COMMENT || XmlPullParser.TEXT == next) {
				continue;
			}
			if (XmlPullParser.START_TAG == next && assertTag(next, "arg")) {
				// The <arg> has been read
				argCount ++; // number of <arg> tags under <args>
				// Arguments are always nillable, so xsi:nil="true" is how a null argument is
				// given.
				retval.add(handleValue(configurationUID, true, "arg"));
				continue;
			}
			if (XmlPullParser.END_TAG == next) {
				// The current token should be </args>
				requireTag(next, "args");
				// The Count of <arg> should be zero or more
				XMLTagValidator.check(fileName, argCount, Strategy.ZERO_OR_MANY, "arg");

				return retval;
			}
			// unexpected tag or token
			debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
					+ "'. The configuration UID is '" + configurationUID
					+ "'. Unknown tag was added in the <" + "args" + '>');
		}
	}

	// <operations> [<operation name="op1"> [<args>]? </operation>]+</operations>
	private List<OperationConfigurationData> handleOperations(String configurationUID)
			throws XmlPullParserException, IOException {
		List<OperationConfigurationData> operations = new ArrayList<OperationConfigurationData>(5);

		// counters for the sub-tags
		int operationCount = 0;

		while (true) {
			int next = kxmlparser.next();

			// skip comments and text
			if (next == XmlPullParser.COMMENT || XmlPullParser.TEXT == next) {
				continue;
			}
			if (XmlPullParser.START_TAG == next && assertTag(next, "operation")) {
				// the <operation> tag has been read
				operations.add(handleOperation(configurationUID));
				operationCount ++; // number of <operation> tags under <operations>
				continue;
			}
			if (XmlPullParser.END_TAG == next) {
				// The current token should be </operations>
				requireTag(next, "operations");
				// The Count of <operation> should be more than zero.
				XMLTagValidator.check(fileName, operationCount, Strategy.ONE_OR_MANY, "operation");

				if (operationCount == 0) {
					operations = CommonUtility.emptyList();
				}

				return operations;
			}
			// unexpected tag or token
			debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
					+ "'. The configuration UID is '" + configurationUID
					+ "'. Unknown tag was added in the <" + "operations" + '>');
		}
	}

	// <config-priority value="integer">[ /* the tag cannot present any child tags */ ]</config-priority>
	private int handleConfigPriority(String configurationUID) throws XmlPullParserException, IOException {
		int priority = 0;
		String priorityValue = getRequiredAttribute(fileName, "value", "config-priority");
		try {
			// Integer.decode accepts decimal, hex ("0x1F" gives 31, "#1F" also gives 31) and octal
			// with a leading zero ("010" gives 8). A value outside the int range throws
			// NumberFormatException and is reported as an incorrect value.
			priority = Integer.decode(priorityValue).intValue();
		} catch (NumberFormatException e) {
			debugLogXmlPullParserException("Invalid XML tag <config-priority> in file '" + fileName
					+ "'. The configuration UID is '" + configurationUID
					+ "'. The value for attribute '" + "value" + "' is incorrect. " + e.getMessage());
		}

		while (true) {
			int next = kxmlparser.next();
			// skip comments and text
			if (next == XmlPullParser.COMMENT || XmlPullParser.TEXT == next) {
				continue;
			}
			// <config-priority> may hold only comments or text. Any child tag is an error.
			if (next == XmlPullParser.END_TAG) {
				// the tag <config-priority> cannot contain other tags
				requireTag(next, "config-priority");
				return priority;
			} else {
				// unexpected tag or token
				debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
						+ "'. The configuration UID is '" + configurationUID
						+ "'. Unknown tag or value was added in the <" + "config-priority" + '>');
			}
		}
	}

	// <config-retry count="val1"; interval="val2"; shouldResume="val3">[ </config-retry>
	private ConfigurationRetry handleConfigRetry(String configurationUID) throws XmlPullParserException, IOException {
		// Defaults used when <config-retry> omits an attribute: 2 retries, an interval of 6000,
		// and resume enabled. An attribute that is present but cannot be decoded throws instead of
		// falling back to these defaults.
		int count = 2;
		long interval = 6000L;
		boolean shouldResume = true;
		String countTemp = getCurrentAttr("count");
		String intervalTemp = getCurrentAttr("interval");
		String resumeTemp = getCurrentAttr("shouldResume");
		if (countTemp != null) {
			try {
				count = Integer.decode(countTemp).intValue();
			} catch (NumberFormatException e) {
				debugLogXmlPullParserException("Invalid XML tag 'config-retry' in file '" + fileName
						+ "'. The configuration UID is '" + configurationUID
						+ "'. The value for attribute '" + "count" + "' is incorrect. " + e.getMessage());
			}
		}

		if (intervalTemp != null) {
			try {
				// Long.decode takes the same prefixes as Integer.decode, so "0x10" gives an
				// interval of 16.
				interval = Long.decode(intervalTemp).longValue();
			} catch (NumberFormatException e) {
				debugLogXmlPullParserException("Invalid XML tag 'config-retry' in file '" + fileName
						+ "'. The configuration UID is '" + configurationUID
						+ "'. The value for attribute '" + "interval" + "' is incorrect. " + e.getMessage());
			}
		}

		if (resumeTemp != null) {
			// Only "true" or "false" in any letter case is accepted; any other text, including an
			// empty string, ends the parse.
			if ("true".equalsIgnoreCase(resumeTemp)) {
				shouldResume = true;
			} else if ("false".equalsIgnoreCase(resumeTemp)) {
				shouldResume = false;
			} else {
				debugLogXmlPullParserException("Invalid XML tag 'config-retry' in file '" + fileName
						+ "'. The configuration UID is '" + configurationUID
						+ "'. The value for attribute '" + "shouldResume"
						+ "' is incorrect. " + "The possible values for this attribute are 'true' or 'false'.");
			}
		}

		while (true) {
			int next = kxmlparser.next();
			// skip comments and text
			if (next == XmlPullParser.COMMENT || XmlPullParser.TEXT == next) {
				continue;
			}
			if (next == XmlPullParser.END_TAG) {
				// <config-retry> takes no child tags. Any that appear are errors.
				requireTag(next, "config-retry");
				return new ConfigurationRetryImpl(count, interval, shouldResume);
			} else {
				// unexpected tag or token
				debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
						+ "'. The configuration UID is '" + configurationUID
						+ "'. Unknown tag or value was added in the <" + "config-retry" + '>');
			}
		}
	}

	// <property name="name" value="..."> [<map-value> | <array-value>]? </property>
	private Entry<String, Value> handleProperty(String configurationUID) throws XmlPullParserException, IOException {

		String name = getRequiredAttribute(fileName, "name", "property");
		// Property values are nillable. A property needs a name, plus a value, a nested value, or
		// xsi:nil.
		Value value = handleValue(configurationUID, true, "property");

		return new Entry<String, Value>(name, value);
	}

	// <tagName attributeName="..."> </tagName>; reads an attribute of a tag without child tags
	private String getAttributeValue(String configurationUID, String tagName, String attributeName,
			boolean required, boolean hasNillable) throws XmlPullParserException, IOException {
		String retval;

		if (required) {
			retval = getRequiredAttribute(fileName, attributeName, tagName);
		} else {
			retval = getCurrentAttr(attributeName);
		}
		
		// xsi:nil is read for every tag, even one that is not nillable, so that its presence on
		// such a tag can be reported as an error further down.
		String nilValue = getCurrentAttr("xsi:nil");

		while (true) {
			int next = kxmlparser.next();
			// skip comments and text
			if (next == XmlPullParser.COMMENT || XmlPullParser.TEXT == next) {
				continue;
			}
			if (next == XmlPullParser.END_TAG) {
				requireTag(next, tagName);
				// For a nillable tag, either the value attribute or xsi:nil must be given. For a
				// tag that is not nillable, any xsi:nil is an error, and a missing optional value
				// is returned as null.
				if (hasNillable) {
					if (nilValue != null) {
						checkNullValue(fileName, configurationUID, nilValue,
								retval == null, Log.XML, (AbstractLogger) Log.getLogger());
					} else if (retval == null) {
						debugLogXmlPullParserException("Invalid XML tag <" + tagName + "> in file '" + fileName
								+ "'. The configuration UID is '" + configurationUID +"'. The tag <" + tagName + "> "
								+ "should present any value or set to null. "
								+ "If the value is not null then should be used "
								+ "XML attribute '" + attributeName + "'. " 
								+ "If the value is null then should be used "
								+ "XML attribute '" + "xsi:nil" + "' "
								+ "with value 'true'.");
					}
				} else {
					if (nilValue != null) {
						debugLogXmlPullParserException("Invalid XML tag <" + tagName + "> in file '" + fileName
								+ "'. The configuration UID is '" + configurationUID +"'. The tag <" + tagName + "> "
								+ "is not nullable.");							
					}
				}
				return retval;
			}
			// unexpected tag or token
			debugLogXmlPullParserException("Invalid XML tree in file '" + fileName
					+ "'. The configuration UID is '" + configurationUID
					+ "'. Unknown atribute was added in the <" + tagName + '>');
		}
	}

	/**
	 * Logs the message when XML debugging is on, then always throws, so every call to this method
	 * ends the parse. Code after a call is never reached, which is why the parse loops need no
	 * break after reporting an unknown tag.
	 */
	private static void debugLogXmlPullParserException(String message) throws XmlPullParserException {
		if (Log.hasDebugXML()) {
			Log.debugXML(message);
		}
		throw new XmlPullParserException(message);
	}

}
