/*
 * Reads one XML resource with DOM and turns each profile, device and cluster element under the
 * root into a description object, which it hands to the ZCLMetaDataManager together with the
 * bundle's resources. Parsing goes top-down: a cluster splits into server and client sections, a
 * section into attributes and received commands, a command into nested parameters, and a parameter
 * into dependencies built from entries and and/or/not operations. An error inside one top-level
 * element is logged and the loop moves to the next, so a partly broken resource still stores what
 * precedes the error. Absent attributes fall back to defaults through intAttr and boolAttr.
 */
package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads one ZCL metadata XML resource (root {@code zigbee-metadata} with profiles, devices and
 * clusters, tag and attribute names as in {@link ZCLConstants}) and stores each description it
 * holds through the {@link ZCLMetaDataManager}, recording the DB paths in the bundle's resources.
 */
final class ZCLMetaDataParser implements ZCLConstants {

	/**
	 * Only static methods are used; no instance is made.
	 */
	private ZCLMetaDataParser() {
	}

	/**
	 * Parses the resource and stores its descriptions. Errors are logged; a description that
	 * fails is skipped, the others are still stored.
	 *
	 * @param resPath the XML resource
	 * @param bundleResource the resources of the providing bundle
	 */
	static void parse(URL resPath, ZCLBundleResources bundleResource) {
		// Without a manager there is nowhere to store the results, so the resource is not even
		// opened.
		ZCLMetaDataManager manager = ZCLMetaDataManager.get();
		if (manager == null) {
			return;
		}
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Without namespace awareness getTagName returns the name as written, prefix included,
			// and every tag comparison below uses that name.
			factory.setNamespaceAware(false);
			InputStream in = resPath.openStream();
			// The stream is closed whether or not parsing throws.
			try {
				root = factory.newDocumentBuilder().parse(in).getDocumentElement();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any read or XML error drops the whole resource; nothing from it is stored.
			ZCLMetaDataManager.logError("Cannot read ZCL metadata " + resPath, e);
			return;
		}
		// A well-formed document with another root is logged and ignored.
		if (!TAG_METADATA.equals(root.getTagName())) {
			ZCLMetaDataManager.logError("Not a ZCL metadata resource: " + resPath, null);
			return;
		}
		// The catch wraps a whole top-level element, so an error in one device or cluster also
		// skips the ones after it in the same devices or clusters element; other top-level
		// elements are still handled, and children with unknown tags are ignored.
		for (Element el : children(root, null)) {
			try {
				if (TAG_PROFILE.equals(el.getTagName())) {
					manager.storeProfileDescription(parseProfile(el), bundleResource);
				} else if (TAG_DEVICES.equals(el.getTagName())) {
					for (Element dev : children(el, TAG_DEVICE)) {
						manager.storeDeviceDescription(parseDevice(dev), bundleResource);
					}
				} else if (TAG_CLUSTERS.equals(el.getTagName())) {
					for (Element cl : children(el, TAG_CLUSTER)) {
						manager.storeClusterDescription(parseCluster(cl), bundleResource);
					}
				}
			} catch (Exception e) {
				ZCLMetaDataManager.logError("Error in ZCL metadata " + resPath + " at <" + el.getTagName() + ">", e);
			}
		}
	}

	private static ProfileDescriptionImpl parseProfile(Element el) {
		// A missing id becomes -1 and a missing name or version becomes "" (DOM getAttribute); the
		// profile is public unless the publicity attribute equals PUBLICITY_TYPE_PRIVATE exactly.
		ProfileDescriptionImpl profile = new ProfileDescriptionImpl(intAttr(el, ATTR_ID, -1), el.getAttribute(ATTR_NAME),
				el.getAttribute(ATTR_VERSION), !PUBLICITY_TYPE_PRIVATE.equals(el.getAttribute(ATTR_PUBLICITY)));
		profile.setDescription(text(el, TAG_DESCRIPTION));
		// Cluster ids are set only when the element exists; otherwise the profile keeps what its
		// constructor gave it.
		Element clusters = child(el, TAG_PROFILE_CLUSTERS);
		if (clusters != null) {
			List<Element> list = children(clusters, TAG_PROFILE_CLUSTER);
			int[] ids = new int[list.size()];
			for (int i = 0; i < ids.length; i++) {
				// A profile-cluster element without an id puts -1 at its position, so the array
				// length always equals the element count.
				ids[i] = intAttr(list.get(i), ATTR_ID, -1);
			}
			profile.setClusterIds(ids);
		}
		return profile;
	}

	private static DeviceDescriptionImpl parseDevice(Element el) {
		DeviceDescriptionImpl device = new DeviceDescriptionImpl(intAttr(el, ATTR_ID, -1), el.getAttribute(ATTR_NAME),
				intAttr(el, ATTR_PROFILE_ID, -1));
		// Unlike the profile, the version is set only when the attribute is present.
		if (el.hasAttribute(ATTR_VERSION)) {
			device.setVersion(el.getAttribute(ATTR_VERSION));
		}
		// A missing revision gives 0.
		device.setRevision(intAttr(el, ATTR_REVISION, 0));
		device.setDescription(text(el, TAG_DESCRIPTION));
		device.setServerClustersIds(ZCLUtils.parseIntArr(text(el, TAG_SERVER_CLUSTERS)));
		device.setClientClustersIds(ZCLUtils.parseIntArr(text(el, TAG_CLIENT_CLUSTERS)));
		return device;
	}

	private static ClusterDescriptionImpl parseCluster(Element el) throws Exception {
		// An absent version or name becomes null rather than ""; a missing cluster revision gives
		// 0 and a missing manufacturer code -1.
		ClusterDescriptionImpl cluster = new ClusterDescriptionImpl(intAttr(el, ATTR_ID, -1),
				el.hasAttribute(ATTR_VERSION) ? el.getAttribute(ATTR_VERSION) : null,
				intAttr(el, ATTR_CLUSTER_REVISION, 0), el.hasAttribute(ATTR_NAME) ? el.getAttribute(ATTR_NAME) : null,
				intAttr(el, ATTR_MANUFACTURER_CODE, -1));
		cluster.setDescription(text(el, TAG_DESCRIPTION));
		cluster.setProfileId(intAttr(el, ATTR_PROFILE_ID, -1));
		cluster.setBaseClusterId(intAttr(el, ATTR_BASE_CLUSTER_ID, -1));
		cluster.setInheritsRevision(intAttr(el, ATTR_INHERITS_REV, -1));
		// Any hierarchy value other than "derived" in any case, absence included, gives BASE.
		cluster.setHierarchy("derived".equalsIgnoreCase(el.getAttribute(ATTR_HIERARCHY))
				? ClusterDescription.Hierarchy.DERIVED : ClusterDescription.Hierarchy.BASE);
		// The sections are cast to their implementation class so parseSection can fill them in.
		parseSection(child(el, TAG_CLUSTER_SERVER), (ClusterSectionDescriptionImpl) cluster.getServerSectionDescription());
		parseSection(child(el, TAG_CLUSTER_CLIENT), (ClusterSectionDescriptionImpl) cluster.getClientSectionDescription());
		return cluster;
	}

	private static void parseSection(Element el, ClusterSectionDescriptionImpl section) throws Exception {
		if (el == null) {
			// A missing section gets null arrays, while a present section without attributes or
			// commands gets empty ones, so the two cases stay distinguishable.
			section.setAttributes(null);
			section.setReceivedCommands(null);
			return;
		}
		List<AttributeDescriptionImpl> attributes = new ArrayList<AttributeDescriptionImpl>();
		Element attrs = child(el, TAG_CLUSTER_ATTRIBUTES);
		if (attrs != null) {
			for (Element a : children(attrs, TAG_CLUSTER_ATTRIBUTE)) {
				attributes.add(parseAttribute(a));
			}
		}
		section.setAttributes(attributes.toArray(new AttributeDescriptionImpl[attributes.size()]));

		List<CommandDescriptionImpl> commands = new ArrayList<CommandDescriptionImpl>();
		Element cmds = child(el, TAG_CLUSTER_RECEIVED_COMMANDS);
		if (cmds != null) {
			for (Element c : children(cmds, TAG_CLUSTER_COMMAND)) {
				commands.add(parseCommand(c, section));
			}
		}
		section.setReceivedCommands(commands.toArray(new CommandDescriptionImpl[commands.size()]));

		// The scene table extension fields are left untouched when the element is absent.
		Element ste = child(el, TAG_CLUSTER_SCENE_TABLE_EXT);
		if (ste != null) {
			section.setSceneTableExtensionsRemoved(boolAttr(ste, ATTR_REMOVED));
			section.setSceneTableExtensions(ZCLUtils.parseIntArr(ste.getTextContent().trim()));
		}
	}

	private static AttributeDescriptionImpl parseAttribute(Element el) throws Exception {
		int id = intAttr(el, ATTR_ID, -1);
		// A removed attribute keeps only its id; name, type and the rest are not read.
		if (boolAttr(el, ATTR_REMOVED)) {
			return new AttributeDescriptionImpl(id);
		}
		// The class of the returned object decides which steps below apply: enumeration pairs and
		// entries are only added to matching subclasses.
		AttributeDescriptionImpl attr = ZCLUtils.createAttribute(id, el.getAttribute(ATTR_NAME),
				intAttr(el, ATTR_TYPE, 0), boolAttr(el, ATTR_OPTIONAL));
		attr.setDescription(text(el, TAG_DESCRIPTION));
		attr.setDefault(text(el, TAG_DEFAULT_VALUE));
		String access = text(el, TAG_ACCESS);
		if (access != null) {
			// Integer.decode reads decimal, 0x hex or leading-zero octal, e.g. "0x03" and "3" give
			// 3 but "010" gives 8; a non-number throws and the cluster is skipped.
			attr.setAccess(Integer.decode(access).intValue());
		}
		Element en = child(el, TAG_ENUMERATION);
		if (en != null && attr instanceof AttributeEnumerationDescriptionImpl) {
			for (Element pair : children(en, TAG_ENUMERATION_PAIR)) {
				((AttributeEnumerationDescriptionImpl) attr).addEnumeratedPair(pair.getAttribute(ATTR_ENUMERATION_KEY),
						pair.getAttribute(ATTR_ENUMERATION_VALUE));
			}
		}
		// Entries are parsed recursively; a collection gets setAttributeEntry and a structure
		// addAttributeEntry once per entry, while any other class ignores them.
		for (Element entry : children(el, TAG_CLUSTER_ATTRIBUTE_ENTRY)) {
			if (attr instanceof AttributeCollectionDescriptionImpl) {
				((AttributeCollectionDescriptionImpl) attr).setAttributeEntry(parseAttribute(entry));
			} else if (attr instanceof AttributeStructureDescriptionImpl) {
				((AttributeStructureDescriptionImpl) attr).addAttributeEntry(parseAttribute(entry));
			}
		}
		return attr;
	}

	private static CommandDescriptionImpl parseCommand(Element el, ClusterSectionDescriptionImpl section) {
		int id = intAttr(el, ATTR_ID, -1);
		// A removed command keeps only its id and section.
		if (boolAttr(el, ATTR_REMOVED)) {
			return new CommandDescriptionImpl(id, section);
		}
		CommandDescriptionImpl command = new CommandDescriptionImpl(id, el.getAttribute(ATTR_NAME),
				boolAttr(el, ATTR_OPTIONAL), section);
		command.setDescription(text(el, TAG_DESCRIPTION));
		// Generated command ids are set only when the attribute is present.
		if (el.hasAttribute(ATTR_GENERATED_COMMAND_ID)) {
			command.setGeneratedCommandIDs(ZCLUtils.parseIntArr(el.getAttribute(ATTR_GENERATED_COMMAND_ID)));
		}
		command.setParameterDescriptions(parseParameters(el, command));
		return command;
	}

	/** The parameter elements directly under the element, in order. */
	private static ParameterDescriptionImpl[] parseParameters(Element el, CommandDescriptionImpl command) {
		List<ParameterDescriptionImpl> params = new ArrayList<ParameterDescriptionImpl>();
		// Every direct child is offered to parseParameter; tags that are not parameters, such as
		// the description, come back null and are dropped.
		for (Element p : children(el, null)) {
			ParameterDescriptionImpl param = parseParameter(p, command);
			if (param != null) {
				params.add(param);
			}
		}
		return params.toArray(new ParameterDescriptionImpl[params.size()]);
	}

	private static ParameterDescriptionImpl parseParameter(Element el, CommandDescriptionImpl command) {
		String tag = el.getTagName();
		String name = el.getAttribute(ATTR_NAME);
		ParameterDescriptionImpl param;
		if (TAG_PARAMETER_ENTRY.equals(tag)) {
			int type = intAttr(el, ATTR_TYPE, 0);
			Element en = child(el, TAG_ENUMERATION);
			ParameterEntryDescriptionImpl entry;
			// An enumeration child turns the entry into an enumeration description that carries
			// its key and value pairs.
			if (en != null) {
				ParameterEnumerationDescriptionImpl enumeration = new ParameterEnumerationDescriptionImpl(command, name, type);
				for (Element pair : children(en, TAG_ENUMERATION_PAIR)) {
					enumeration.addEnumeratedPair(pair.getAttribute(ATTR_ENUMERATION_KEY), pair.getAttribute(ATTR_ENUMERATION_VALUE));
				}
				entry = enumeration;
			} else {
				entry = new ParameterEntryDescriptionImpl(command, name, type);
			}
			entry.setDefaultValue(text(el, TAG_DEFAULT_VALUE));
			entry.setMinValue(text(el, TAG_MIN_VALUE));
			entry.setMaxValue(text(el, TAG_MAX_VALUE));
			// Nested entries are parsed recursively; the cast holds because an entry tag always
			// yields a ParameterEntryDescriptionImpl or its enumeration subclass.
			List<Element> childEntries = children(el, TAG_PARAMETER_ENTRY);
			if (!childEntries.isEmpty()) {
				ParameterEntryDescriptionImpl[] kids = new ParameterEntryDescriptionImpl[childEntries.size()];
				for (int i = 0; i < kids.length; i++) {
					kids[i] = (ParameterEntryDescriptionImpl) parseParameter(childEntries.get(i), command);
				}
				entry.setChildEntries(kids);
			}
			param = entry;
		} else if (TAG_PARAMETER_BYTES.equals(tag)) {
			ParameterBytesDescriptionImpl bytes = new ParameterBytesDescriptionImpl(command, name);
			// A missing size gives -1.
			bytes.setSize(intAttr(el, ATTR_SIZE, -1));
			bytes.setDefaultValue(text(el, TAG_DEFAULT_VALUE));
			param = bytes;
		} else if (TAG_PARAMETER_LIST.equals(tag)) {
			ParameterListDescriptionImpl list = new ParameterListDescriptionImpl(command, name);
			list.setSize(intAttr(el, ATTR_SIZE, -1));
			// Only the first parameter child becomes the list item; any further ones are parsed
			// and dropped.
			ParameterDescriptionImpl[] items = parseParameters(el, command);
			if (items.length > 0) {
				list.setParameterItem(items[0]);
			}
			param = list;
		} else if (TAG_PARAMETER_RECORD.equals(tag)) {
			ParameterRecordDescriptionImpl record = new ParameterRecordDescriptionImpl(command, name);
			record.setParameterItems(parseParameters(el, command));
			param = record;
		} else if (TAG_PARAMETER_UNKNOWN.equals(tag)) {
			param = new ParameterUnknownDescriptionImpl(command, name);
		} else {
			// Returning before the common steps below keeps description, optional and dependencies
			// from being read for unknown tags.
			return null;
		}
		param.setDescription(text(el, TAG_DESCRIPTION));
		param.setOptional(boolAttr(el, ATTR_OPTIONAL));
		List<Element> deps = children(el, TAG_DEPENDENCY);
		if (!deps.isEmpty()) {
			DependencyDescriptionImpl[] dependencies = new DependencyDescriptionImpl[deps.size()];
			for (int i = 0; i < dependencies.length; i++) {
				dependencies[i] = parseDependency(deps.get(i), command);
			}
			param.setDependencyDescriptions(dependencies);
		}
		return param;
	}

	private static DependencyDescriptionImpl parseDependency(Element el, CommandDescriptionImpl command) {
		String type = el.getAttribute(ATTR_TYPE);
		DependencyDescriptionImpl dep;
		// Any type other than datatype or datasize, an absent one included, gives a presence
		// dependency.
		if (DEPENDENCY_TYPE_DATATYPE.equals(type)) {
			dep = new DependencyDataTypeImpl(command);
		} else if (DEPENDENCY_TYPE_DATASIZE.equals(type)) {
			dep = new DependencyDataSizeImpl(command);
		} else {
			dep = new DependencyPresenceImpl(command);
		}
		// In document order, each entry child goes to setDependencyEntryDescription and each
		// and/or/not child to setDependencyLogicDescription; other children are skipped.
		for (Element c : children(el, null)) {
			if (TAG_DEPENDENCY_ENTRY.equals(c.getTagName())) {
				dep.setDependencyEntryDescription(parseDependencyEntry(c, command));
			} else if (operator(c) != 0) {
				dep.setDependencyLogicDescription(parseOperation(c, command));
			}
		}
		return dep;
	}

	private static DependencyEntryDescriptionImpl parseDependencyEntry(Element el, CommandDescriptionImpl command) {
		DependencyEntryDescriptionImpl entry = new DependencyEntryDescriptionImpl(el.getAttribute(ATTR_NAME), command);
		// Value and bit positions are set only when their attributes are present.
		if (el.hasAttribute(ATTR_VALUE)) {
			entry.setValue(el.getAttribute(ATTR_VALUE));
		}
		if (el.hasAttribute(ATTR_BITS)) {
			entry.setBitsPositions(ZCLUtils.parseIntArr(el.getAttribute(ATTR_BITS)));
		}
		return entry;
	}

	private static DependencyOperationDescriptionImpl parseOperation(Element el, CommandDescriptionImpl command) {
		// Operations nest recursively, e.g. an and element holding an entry and an or element
		// gives one entry and one logic description, the or holding its own children.
		DependencyOperationDescriptionImpl op = new DependencyOperationDescriptionImpl(command, operator(el));
		List<DependencyEntryDescriptionImpl> entries = new ArrayList<DependencyEntryDescriptionImpl>();
		List<DependencyOperationDescriptionImpl> logics = new ArrayList<DependencyOperationDescriptionImpl>();
		for (Element c : children(el, null)) {
			if (TAG_DEPENDENCY_ENTRY.equals(c.getTagName())) {
				entries.add(parseDependencyEntry(c, command));
			} else if (operator(c) != 0) {
				logics.add(parseOperation(c, command));
			}
		}
		// Both arrays are never null, empty when the operation has no such children.
		op.setDependencyEntryDescriptions(entries.toArray(new DependencyEntryDescriptionImpl[entries.size()]));
		op.setDependencyLogicDescriptions(logics.toArray(new DependencyOperationDescriptionImpl[logics.size()]));
		return op;
	}

	/** The operator code of an and/or/not element, 0 for any other element. */
	private static int operator(Element el) {
		String tag = el.getTagName();
		return TAG_DEPENDENCY_AND.equals(tag) ? 2 : TAG_DEPENDENCY_OR.equals(tag) ? 4 : TAG_DEPENDENCY_NOT.equals(tag) ? 8 : 0;
	}

	/** The element children of the element, only those with the tag when it is not null. */
	private static List<Element> children(Element el, String tag) {
		List<Element> list = new ArrayList<Element>();
		// Only direct children are walked, in document order; text and comment nodes are skipped.
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static Element child(Element el, String tag) {
		List<Element> list = children(el, tag);
		// Only the first match counts; later duplicates are ignored.
		return list.isEmpty() ? null : list.get(0);
	}

	/** The trimmed text of the first child element with the tag, null when there is none. */
	private static String text(Element el, String tag) {
		Element c = child(el, tag);
		// The text is trimmed, so "  5 " gives "5", and an empty element gives "" rather than
		// null.
		return c == null ? null : c.getTextContent().trim();
	}

	private static int intAttr(Element el, String name, int def) {
		String value = el.getAttribute(name).trim();
		// getAttribute returns "" for a missing attribute, so missing or blank gives def, and "
		// 0x0006 " gives 6; a value that is not a number throws NumberFormatException to the
		// caller.
		return value.length() == 0 ? def : Integer.decode(value).intValue();
	}

	private static boolean boolAttr(Element el, String name) {
		// Only "true" in any case counts; "1", "yes" or a missing attribute give false.
		return "true".equalsIgnoreCase(el.getAttribute(name).trim());
	}
}
