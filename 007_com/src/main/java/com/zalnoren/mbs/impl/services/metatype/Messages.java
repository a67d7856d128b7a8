/*
 * Holds the text of the metatype service's log and error messages as string constants on a final,
 * non-instantiable subclass of NLS, with a bundle name and a locale field beside them. Texts with
 * numbered slots such as {0} and {1} are passed with their arguments to NLS.fmt, as
 * MetaTypeInformationImpl does with INVALID_OCD and a pid. Texts with no slot take no arguments,
 * so any detail has to be joined on by the code that uses them. A bracketed tag at the start of
 * many texts, such as [MetaDataManager] or [Storage], names the part that reports the message.
 */
package com.zalnoren.mbs.impl.services.metatype;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Helper class for the localization of messages used in com.zalnoren.mbs.impl.services.metatype.bundle.
 */
public final class Messages extends NLS {
  
  /**
   * Every field here is a static final String set from a literal, which makes it a compile-time
   * constant: classes that read it keep their own copy of the text and must be rebuilt to see an
   * edit.
   */
  public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.metatype.messages";
  public static final String LOCALE = "";

  /**
   * Ends in a colon and has no slot, so the provider in question has to be appended after this
   * text by the code that logs it.
   */
  public static final String NOT_PROPERLY_STORED_METATYPEPROVIDERIMPL =
    "[Metatype] Not properly stored MetatypeProviderImpl:";
  /**
   * Four arguments in this order: attribute name, line number, ocd id, bundle. Most per-line
   * parser messages below use the same line, ocd, bundle tail, so one call pattern fits them all.
   */
  public static final String MISSING_ATTRIBUTE =
    "Missing attribute '{0}' at line {1} in ocd {2} from bundle {3}.";
  public static final String MULTIPLE_SUPER_ATTRIBUTES_SPECIFIED_BY_OBJECTCLASS =
    "Multiple 'super' attributes specified by objectclass";
  /**
   * Same text as INCORRECT_METAYPE_PROVIDER_REGISTRATION_PROPERTIES further down; editing one
   * leaves the other unchanged.
   */
  public static final String INCORRECT_METATYPE_PROVIDER_REGISTRATION_PROPERTIES =
    "[MetaDataManager] Incorrect metatype provider registration properties:";
  /**
   * {0} is the pid whose stored version, type or xmlLocation differs from the new one.
   */
  public static final String DIFFERENT_META_INFO_VERSION_TYPE_XMLLOCATION =
    "[MetaDataManager] Different meta info version, type or xmlLocation for pid: {0}";
  /**
   * {0} is the thing being counted and {1} is the limit it went past.
   */
  public static final String TOO_MANY_ELEMENTS =
    "{0} has too many (more than {1}) elements";
  /**
   * Three arguments: the dependent pid, the pid it depends on, then the processed state.
   */
  public static final String PID_DEPENDS =
    "[MetaDataManager] Pid {0} depends on {1}; processed={2}";
  /**
   * Five arguments: attribute name, rejected value, line, ocd, bundle. That is one more than the
   * other per-line parser messages because the value itself is reported.
   */
  public static final String ILLEGAL_ATTRIBUTE_VALUE =
    "Illegal '{0}' attribute value '{1}'. Line {2} in ocd {3} from bundle {4}.";
  public static final String UPDATE_OSGI_XML_META_INFO =
    "[MetaDataManager] Updating ... Different OSGi-XML meta infos for bundle: {0}";
  public static final String OBJECTCLASSDEFINITIONIMPL_CHANGE =
    "[MetaDataManager] ObjectClassDefinitionImpl change: {0}";
  public static final String GET_METATYPE_PROVIDER_XML =
    "[MetaDataManager] getMetaTypeProviderXML for : {0}";
  /**
   * {0} is the limit and {1} the attribute, the reverse of TOO_MANY_ELEMENTS, where the subject
   * comes first.
   */
  public static final String NO_MORE_ALLOWED_FOR_ATTRIBUTE = 
    "No more than {0} allowed for attribute {1}";
  public static final String AGGREGATE =
    "[MetaDataManager] aggregate <{0}, {1}>";
  public static final String PROCESS =
    "[MetaDataManager] Process {0} for {1}";
  /**
   * Same four-slot order as MISSING_ATTRIBUTE, with the unpaired element name first.
   */
  public static final String NON_PAIRED_ELEMENT =
    "Non-paired element '{0}' at line {1} in ocd {2} from bundle {3}.";
  public static final String ERROR_DELETE_METATYPE_INFO = 
    "[MetaDataManager] Error while deleting metatype info of bundle";
  public static final String ATTRIBUTE_DEFINITION_CLASS_NOT_AS_EXPECTED =
    "AttributeDefinition class not as expected.";
  /**
   * Order is resource, then pid, then bundle.
   */
  public static final String ERROR_PARSING =
    "Error parsing {0} for pid {1} in bundle {2}";
  /**
   * Filled with the requested id by MetaTypeInformationImpl.getObjectClassDefinition when the
   * manager gives back no provider; the result becomes the text of the IllegalArgumentException
   * thrown there.
   */
  public static final String INVALID_OCD =
    "[MetatypeProviderImpl] Invalid OCD pid: {0}";
  public static final String NOT_PRESENT = 
    "[Storage] Not present: {0}";
  public static final String TOO_MUCH_DEPENDENCIES = 
    "[MetaDataManager] Too much dependencies";
  /**
   * Three arguments: line, designate, bundle. There is no ocd slot, since the message concerns a
   * designate.
   */
  public static final String BUNDLE_REQUIRED =
    "Bundle is required on : {0} line in designate {1} from bundle {2}.";
  public static final String NO_PROPERTIES = "No properties to set!";
  /**
   * {0} is the cardinality value rejected for a DICTIONARY attribute, followed by line, ocd and
   * bundle.
   */
  public static final String INCORRECT_CARDINALITY_VALUE_DICTIONARY_ATTRIBUTE =
    "Incorrect cardinality value '{0}' for DICTIONARY attribute. Line {1} in ocd {2} from bundle {3}.";
  public static final String UNRESOLVED_REFERENCE =
    "Unresolved reference '{0}'. Line {1} in ocd {2} from bundle {3}.";
  /**
   * Same layout as the DICTIONARY cardinality message above, for any attribute type.
   */
  public static final String ILLEGAL_CARDINALITY_VALUE =
    "Illegal cardinality value '{0}'. Line {1} in ocd {2} from bundle {3}.";
  /**
   * Starts with a comma and ends with a colon, so it only reads properly when placed between two
   * other pieces of text.
   */
  public static final String PROBLEM = ", problem:";
  public static final String ERROR_GET_STORED_BUNDLE = 
    "[MetaDataManager] Error while getting stored bundle pids.";
  /**
   * {0} is the string and {1} the defined length it passes; STRING_SHORTER_THAN_DEFINED uses the
   * same order for the lower bound.
   */
  public static final String STRING_LONGER_THAN_DEFINED =
    "String '{0}' is longer than defined: {1}";
  /**
   * A single word with no slot or punctuation, like KEY, ARRAY and VECTOR, so it reads only as
   * part of a longer message.
   */
  public static final String LEVEL = "Level";
  /**
   * Three arguments: the line of the Designate tag, the designate, then the bundle.
   */
  public static final String ERROR_ONE_OBJECT_REQUIRED =
    "Error: One OBJECT is required! At Designate tag at line: {0} in designate {1} from bundle {2}.";
  public static final String ERROR_LOAD_PROVIDER = 
    "[MetaDataManager] Error loading provider for pid";
  /**
   * Same four-slot order as MISSING_ATTRIBUTE, with the element name first.
   */
  public static final String EMPTY_VALUE_ELEMENT =
    "Empty valued '{0}' element. Line {1} in ocd {2} from bundle {3}.";
  /**
   * Three arguments: the tag found instead, the line, the bundle. There is no ocd slot, unlike the
   * per-ocd parser messages.
   */
  public static final String METADATA_START_TAG_EXPECTED =
    "Metadata start tag expected instead of {0}. Line {1} from bundle {2}.";
  /**
   * {0} is the pid and {1} the level, in that order.
   */
  public static final String GET_AGGREGATION =
    "[MetaDataManager] get aggregation on pid={0}; level={1}";
  /**
   * Same five-slot order as ILLEGAL_ATTRIBUTE_VALUE: attribute, value, line, ocd, bundle.
   */
  public static final String UNKNOWN_ATTRIBUTE_VALUE =
    "Unknown '{0}' attribute value '{1}'. Line {2} in ocd {3} from bundle {4}.";
  public static final String NEW_META_INFO_TYPE =
    "[MetaDataManager] New meta info type: {0}";
  public static final String UNABLE_TO_FIND_ATTRIBUTE_DEFFINITION_FOR_KEY =
    "Unable to find AttributeDefinition for key";
  /**
   * {0} is the received data and {1} a further explanation, with a full stop between them.
   */
  public static final String ILLEGAL_DATA_RECEIVED =
    "Illegal data received: {0}. {1}";
  public static final String EMPTY_VALUED_ATTRIBUTE =
    "Empty valued '{0}' attribute. Line {1} in ocd {2} from bundle {3}.";
  public static final String ERROR_START_MDM =
    "Error starting metadata manager";
  /**
   * Two arguments: the metatype, then the bundle.
   */
  public static final String OCD_ID_NOT_FOUND =
    "OCD id not found in metatype {0} from bundle {1}.";
  public static final String KEY = "Key";
  /**
   * {0} is the resource and {1} the bundle it was requested from.
   */
  public static final String ERROR_GETTING_RESOURCE =
    "Error getting resource {0} from bundle {1}";
  /**
   * {0} is the configured path; the property name mbs.mtp.externalDir is printed with it, so a
   * renamed property also needs this text and EXTERNAL_DIR_DOES_NOT_EXIST changed.
   */
  public static final String EXTERNAL_DIR_IS_NOT_DIRECTORY =
    "External dir defined by mbs.mtp.externalDir: {0} is not a directory.";
  public static final String PROCESS_META_INFO =
    "[MetaDataManager] Process meta info for pid: {0}";
  /**
   * Same four-slot order as MISSING_ATTRIBUTE, with the rejected type name first.
   */
  public static final String ILLEGAL_TYPE =
    "Illegal type '{0}' at line {1} in ocd {2} from bundle {3}.";
  public static final String AD_CHANGE = "[MetaDataManager] AD change: {0}";
  public static final String NOT_FOUND_RESOURCE =
    "[MetaDataManager] Not found resource for url: {0}";
  public static final String ERROR_IN_GET_METATYPE_PROVIDER_PIDS = 
    "Error in getMetaTypeProvidedPids";
  /**
   * Two arguments forming a name=value pair: the subject, then its header value.
   */
  public static final String HEADER =
    "[MetaDataManager] Header for {0}={1}";
  public static final String ERROR_START_METATYPE_PARSER_ACTIVATOR =
    "[Metatype] Error while starting MetatypeParserActivator!";
  public static final String NOT_PROPERLY_STORED =
    "[Storage] Not properly stored: {0}";
  public static final String PROBLEMS_VALIDATING_ATTRIBUTE =
    "Problems validating attribute:";
  public static final String OBJECTCLASSDEFINITIONIMPL_REMOVE = 
    "[MetaDataManager] ObjectClassDefinitionImpl remove: {0}";
  public static final String ERROR_GETTING_OBJECTCLASSDEFINITION =
    "[MetaTypeInformationImpl::getObjectClassDefinition()] Error getting ObjectClassDefinition.";
  public static final String MISSING_MANIFEST =
    "[MetaDataManager] Missing manifest headers for bundle {0}";
  /**
   * Three arguments: line, ocd, bundle. The element itself is not named in the text.
   */
  public static final String UNKNOWN_ELEMENT =
    "Unknown element at line: {0} in ocd {1} from bundle {2}.";
  public static final String OBJECTCLASSDEFINITIONIMPL_ADD =
    "[MetaDataManager] ObjectClassDefinitionImpl add: {0}";
  /**
   * {0} is the bundle and {1} the new meta info reported for it.
   */
  public static final String NEW_META_INFO_BUNDLE =
    "[MetaDataManager] New meta info for bundle {0}: {1}";
  public static final String PROCESS_CONFIGS =
    "[MetaDataManager] process configs: {0}";
  public static final String MISSING_VALUE_REQUIRED_ATTRIBUTE =
    "Missing value for required attribute.";
  public static final String GET_PROVIDING_BUNDLE = 
    "[MetaDataManager] getProvidingBundle for : {0}";
  public static final String AD_REMOVE =
    "[MetaDataManager] AD remove: {0}";
  /**
   * Same four-slot order as MISSING_ATTRIBUTE, with the attribute name first.
   */
  public static final String WRONG_VALUED_ATTRIBUTE =
    "Wrong valued attribute '{0}' at line {1} in ocd {2} from bundle {3}.";
  public static final String ERROR_PROCESSING_OSGI_METATYPE_XML =
    "[MetaDataManager] Error processing OSGi's metatype XMLs.";
  public static final String NOT_FOUND_PARENT_METADATA =
    "Can not be found metadata for parent pid";
  public static final String CANNOT_PARSE_XML =
    "[OSGiObjectClassCreator] Cannot parse XML.";
  public static final String CACHED_METATYPE_PROVIDER =
    "[MetaDataManager] Cached metatype provider with ocd: {0}";
  public static final String STORED_2 =
    "[Storage] Stored: {0}";
  public static final String NO_SUCH_OPTION =
    "No such option:";
  public static final String ERROR_STORE_DATA =
    "[MetaDataManager] Error storing data for pid";
  public static final String EXTERNAL_DIR_DOES_NOT_EXIST =
    "External dir defined by mbs.mtp.externalDir: {0} does not exist.";
  public static final String ERROR_DELETE_MTPS =
    "[MetaDataManager] Error deleting mtps for bundle : {0}";
  /**
   * {0} is the metatype and {1} the bundle holding its XML.
   */
  public static final String UNSUPPORTED_OLD_LOCALES_FORMAT =
    "[PSObjectClassCreator] Unsupported old locales format in Example Vendor's metatype {0} XML in bundle {1}.";
  public static final String NO_OBJECTCLASSDEFINITION =
    "No ObjectClassDefinition for pid: {0}";
  /**
   * Same text as PID_NAME; the bundle goes in {0} and the pairs after the equals sign in {1}.
   */
  public static final String PID_NAME_PAIR_FOR_BUNDLE =
    "[MetaDataManager] Pid-name pairs for bundle {0}={1}";
  public static final String LOADED_TYPES =
    "[Storage] Loaded types: {0}";
  public static final String PARENT_METATYPE_NOT_PROVIDE_DATA =
    "Parent metatype provider does not provide data for pid";
  public static final String GET_METATYPE_PROVIDER_RESOURCE =
    "[MetaDataManager] getMetaTypeProviderResource for : {0}";
  /**
   * {0} is the unexpected value and {1} the plugin; UNEXPECTED_METADATA_VALUE is the one-slot form
   * without the plugin.
   */
  public static final String UNEXPECTED_METADATA_VALUE_PLUGIN =
    "[MetaDataManager] Unexpected MetaData value {0} for plugin {1}";
  public static final String NON_STRING_VALUE =
    "Non String value: {0}";
  public static final String ERROR_PARSING_METADATA =
    "[MetaDataManager] Error parsing meta data. Problem at pid:";
  public static final String REMOVE_TYPE =
    "[Storage] Remove type : {0}";
  public static final String NO_METATYPE_PROVIDER =
    "No MetaTypeProvider for pid:";
  public static final String ARRAY = "Array";
  public static final String UNSUPPORTED_TYPE =
    "Unsupported type";
  public static final String UNKNOWN_BUNDLE =
    "[Storage] Unknown bundle: {0}";
  public static final String NOT_FOUND_META_INFO = 
    "[MetaDataManager] Not found meta info for pid: {0}"; 
  /**
   * {0} is the type and {1} the storable, the same order SET_TYPE uses.
   */
  public static final String ADD_TYPE =
    "[Storage] Add type {0} storable {1}";
  /**
   * {0} is the storage type whose records could not be deleted.
   */
  public static final String ERROR_DELETING_STORAGE_RECORDS_FAILED =
    "Error. Deleting storage records for type {0} failed.";
  /**
   * {0} is the repeated pid and {1} the source whose data is ignored.
   */
  public static final String MULTIPLE_XML_SAME_PID =
    "Multiple xml's with pid {0} are defined, must be parsed to determine the real one. Ignoring data from {1}.";
  /**
   * Same text as VALUE_EXCEEDS_MAXIMUM: {0} is the value, {1} the maximum.
   */
  public static final String VALUE =
    "Value {0} exceeds its possible maximum: {1}";
  public static final String STORE_CONFIGS =
    "[MetaDataManager] store configs: {0}";
  public static final String NULL_OCD_DUPLICATE_PID = 
    "[MetatypeProviderImpl::addOCD] NULL OCD or Duplicate PID.";
  public static final String SAME_META_INFO =
    "[MetaDataManager] The same meta info for pid: {0}";
  public static final String NULL_RESOURCE =
    "[MetaDataManager] Null resource for pid: {0}";
  public static final String CIRCULAR_PID_DEPENDENCE =
    "Circular pid dependence.";
  public static final String GET_METATYPE_PROVIDER_VERSION =
    "[MetaDataManager] getMetaTypeProviderVersion for : {0}";
  public static final String FOUND =
    "[MetaDataManager] found: {0}; {1}";
  /**
   * Same four-slot order as MISSING_ATTRIBUTE, with the element name first.
   */
  public static final String EMPTY_ELEMENT_CONTENT =
    "Empty '{0}' element content. Line {1} in ocd {2} from bundle {3}.";
  /**
   * The bare tag with no slot, for log lines where the detail is supplied separately.
   */
  public static final String METADATA_MANAGER_HEADER = "[MetaDataManager]";
  public static final String ERROR_CLOSING_DB = 
    "[Storage ERROR] Error closing DB!";
  public static final String UNSUPPORTED_VERSION =
    "Unsupported version";
  public static final String PROCESS_BUNDLE =
    "[MetaDataManager] Process bundle {0}";
  /**
   * Same text as INCORRECT_METATYPE_PROVIDER_REGISTRATION_PROPERTIES; both end in a colon and take
   * the detail after it.
   */
  public static final String INCORRECT_METAYPE_PROVIDER_REGISTRATION_PROPERTIES =
    "[MetaDataManager] Incorrect metatype provider registration properties:";
  /**
   * Prints a call form with two argument slots, {0} and {1}.
   */
  public static final String GET_METATYPE_PROVIDER =
    "[MetaDataManager] getMetaTypeProvider({0}, {1})";
  public static final String NO_META_INFO_IN_STORAGE =
    "[MetaDataManager] No meta info in storage for pid: {0}";
  public static final String INCORRECT_METATYPE_PROVIDER_DATA =
    "[MetaDataManager] Incorrect metatype provider data:";
  public static final String NULL_PID =
    "Null pid.";
  public static final String MTP_FOUND =
    "[MetaDataManager] mtp found: {0}";
  public static final String STRING_SHORTER_THAN_DEFINED = 
    "String '{0}' is shorter than defined: {1}";
  /**
   * Same four-slot order as MISSING_ATTRIBUTE, with the reference target first.
   */
  public static final String INVALID_DESIGNATE_REFERENCE =
    "Invalid designate reference to {0}. Line {1} in ocd {2} from bundle {3}.";
  public static final String UNEXPECTED_METADATA_VALUE =
    "[MetaDataManager] Unexpected MetaData value {0}";
  public static final String FOUND_REGISTERED_MTP =
    "[MetaDataManager] found registered mtp {0}";
  public static final String COULD_NOT_GET_CUSTOM_DB = 
    "[Storage ERROR] Could not get custom DB!";
  public static final String AD_ADD =
    "[MetaDataManager] AD add: {0}";
  /**
   * Ends on the word before a number but has no slot, so the maximum has to be appended by the
   * caller.
   */
  public static final String ELEMENTS_COUNT_EXCEED_MAXIMUM =
    "Elements count exceeds allowed maximum of";
  public static final String NOT_APPLICABLE_FOR_ATTRIBUTE =
    "Not applicable for this attribute.";
  /**
   * Same text as PID_NAME_PAIR_FOR_BUNDLE: bundle in {0}, pairs in {1}.
   */
  public static final String PID_NAME =
    "[MetaDataManager] Pid-name pairs for bundle {0}={1}";
  public static final String NOT_FOUND_OCD = 
    "[MetaDataManager] Not found ocd for pid: {0}";
  public static final String RUNTIME_ERROR =
    "RuntimeError";
  /**
   * {0} is the object looked up and {1} the resource bundle it was looked up in.
   */
  public static final String ERROR_GETTING_OBJECT_RB = 
    "Error getting {0} from resource bundle {1}";
  public static final String NOT_PROPERLY_SAVED_MTPINFO = 
    "[Metatype] Not properly saved MTPInfo: {0}";
  /**
   * {0} is the event and {1} the accompanying info.
   */
  public static final String NOTIFY_LISTENERS =
    "[MetaDataManager] Notify Listeners: event={0}; info={1}";
  public static final String ERROR_GETTING_ID_FOR_MTPINFO =
    "[MetaDataManager] Error processing getting id for MTPInfo.";
  /**
   * Has two slots, while getMetaTypeProvidedPids takes four arguments in MetaTypeInformationImpl's
   * calls, so at most two of those values can appear in this text.
   */
  public static final String GET_METATYPE_PROVIDER_PIDS = 
    "[MetaDataManager] getMetaTypeProvidedPids({0}, {1})";
  public static final String UNEXPECTED_ERROR_WHILE_SEARCHING_METATYPE_PROVIDER = 
    "[MetaDataManager] Unexpected error while searching for a MetaTypeProvider!";
  public static final String ERROR_OCCURED = 
    "[MetaDataManager] Error occured.";
  public static final String PROCESSED_META_INFO = 
    "[MetaDataManager] Processed meta info for pid: {0}";
  public static final String STORED = 
    "[Storage] Stored {0} => {1}";
  /**
   * {0} is the provider type and {1} what declared it.
   */
  public static final String TRYING_TO_REMOVE_FROM_AN_EMPTY_TABLE = 
    "[Cache]Trying to remove MetaTypeProvider of type {0} declared by {1}, from an empty table.";
  /**
   * {0} follows the colon; the designate and bundle come after it in {1} and {2}.
   */
  public static final String ERROR_OBJECT_MUST_HAVE_ATTRIBUTES_CHILD_TAGS =
    "Error: Object tag must have only Attribute child-tags: {0} in designate {1} from bundle {2}.";
  public static final String NON_STRING_VALUE_FOUND =
    "Non String value found:";
  public static final String NOT_METATYPE = 
    "[MetatypeProviderImpl] Not a valid metatype xml.";
  /**
   * {0} is the rejected version and {1} the pid.
   */
  public static final String INVALID_VERSION =
    "Invalid version {0} for pid {1}.";
  public static final String DATA_FORMAT_NOT_EXPECTED =
    "Data format not as expected.";
  public static final String NON_COMPLETE_MTP = 
    "[MetaDataManager] non complete mtp: {0}";
  public static final String STORAGE_ERROR = 
    "[MetaDataManager] Storage Error";
  /**
   * Two slots joined by a colon; DELETED_2 is the one-slot form.
   */
  public static final String DELETED = 
    "[Storage] Deleted: {0}:{1}";
  public static final String UNEXPECTED_ERROR_OCCURED =
    "[MetaDataManager] Unexpected error occured.";
  public static final String REPORT_BUG = 
    "Please report a BUG, with a stackTrace included!";
  public static final String ERROR_RETRIEVING_INFO =
    "[MetaDataManager] Error retrieving info for";
  public static final String NO_SUCH_BUNDDLE =
    "[MetaDataManager] No such bundle: {0}";
  public static final String PROBLEM_ATTRIBUTE = 
    "Problems at attribute";
  public static final String NOT_FOUND_METADATA = 
    "[MetaDataManager] Not found metadata for pid: {0}";
  /**
   * {0} is the ocd id and {1} the bundle where it appeared last.
   */
  public static final String DUPLICATE_OCD =
    "Object class definition {0} defined in multiple bundles. Last appearance in {1}.";
  public static final String DELETED_2 = 
    "[Storage] Deleted: {0}";
  /**
   * {0} is the tag found and {1} the bundle.
   */
  public static final String INVALID_START_XML_TAG =
    "Invalid xml starting tag {0} in bundle {1}.";
  /**
   * Same four-slot order as MISSING_ATTRIBUTE, covering both the absent and the empty case.
   */
  public static final String MISSING_OR_EMPTY_VALUED_ATTRIBUTE =
    "Missing or empty valued attribute '{0}'. Line {1} in ocd {2} from bundle {3}.";
  public static final String OBJECT_CLASSES_WITH_DIFFERENT_IDS_FOUND =
    "Object classes with different ids found in bundle {0}.";
  /**
   * Three arguments: line, ocd, bundle.
   */
  public static final String ATTRIBUTEDEFINITION_REQUIRED =
    "At least one AttributeDefinition is REQUIRED at line: {0} in ocd {1} from bundle {2}.";
  public static final String ATTRIBUTE_DEFINITION_CLASS_NOT_EXPECTED_1 =
    "AttributeDefinition class of {0}  not as expected.";
  public static final String SET_TYPE = 
    "[Storage] Set type {0} storable {1}";
  public static final String PARENT_NOT_SPECIFIED_BY_SUPER_ATTRIBUTE =
    "Parent not specified by the 'super' attribute for pid";
  public static final String BUNDLE_PROCESSED =
    "[MetaDataManager] Bundle processed: {0}";
  public static final String DB_SERVICE_NOT_AVAILABLE =
    "DB service not available.";
  public static final String UNSUPPORTED_METATYPE_XML =
    "[ObjectClassCreator] Unsupported Metatype XML format.";
  public static final String DBMANAGER_SERVICE_NOT_AVAILABLE = 
    "DBManager service not available.";
  /**
   * {0} is the value and {1} the minimum, matching VALUE_EXCEEDS_MAXIMUM for the upper bound.
   */
  public static final String VALUE_LOWER_THAN_MINIMUM =
    "Value {0} is lower than its possible minimum: {1}";
  public static final String BAD_COBJ_PID = 
    "Bad configobject pid: {0}";
  public static final String ERROR_NOTIFY_METADATA_LISTENER =
    "[MetaDataManager] Error notifying metadata listener:";
  /**
   * Same four-slot order as MISSING_ATTRIBUTE, with the repeated id first.
   */
  public static final String DUPLICATE_ATTRIBUTE_ID =
    "Duplicate attribute id '{0}'. Line {1} in ocd {2} from bundle {3}.";
  /**
   * Three arguments: the bundle, the header name, then the header's new value.
   */
  public static final String BUNDLE_UPDATED = 
    "[MetaDataManager] Bundle {0} updated, new {1} header: {2}";
  public static final String PROBLEM_VALIDATE_ATTRIBUTE = 
    "Problems validating attribute";
  public static final String VECTOR = "Vector";
  public static final String ERROR_GETTING_LOCALES = 
    "[MetaTypeInformationImpl::getLocales()] Error getting locales";
  /**
   * Same four-slot order as MISSING_ATTRIBUTE, with the element name first.
   */
  public static final String INVALID_ELEMENT =
    "Invalid '{0}' element at line {1} in ocd {2} from bundle {3}.";
  public static final String VALUE_EXCEEDS_MAXIMUM = 
    "Value {0} exceeds its possible maximum: {1}";
  public static final String BAD_MTP_RES = 
    "Bad metatype resource: {0}";
  /**
   * Has no slot, so the actual length is not reported.
   */
  public static final String NOT_EVEN_LENGTH_ARRAY =
    "Length of array is not even.";
  public static final String CHILD_ELEMENT_REQUIRED =
    "Child elements required. Line {0} in ocd {1} from bundle {2}.";
  public static final String MULTIPLE_PARENTS_SPECIFIED_BY_SUPER_ATTRIBUTE =
    "Multiple parents specified by the 'super' attribute for pid";
  /**
   * Three arguments: line, ocd, bundle.
   */
  public static final String ILLEGAL_DICTIONARY_SYNTAX =
    "Illegal DICTIONARY syntax. Line {0} in ocd {1} from bundle {2}.";
  /**
   * {0} is the bundle that holds the OSGi XML.
   */
  public static final String ERROR_STORE_DATA_OSGI_XML =
    "[MetaDataManager] Error storing data for OSGi XML contained in bundle: {0}";
  public static final String UNKNOWN = "unknown";
  public static final String UNABLE_TO_FIND_ATTRIBUTE_DEFINITION =
    "Unable to find attribute definition for this key!";
  /**
   * {0} is the XML file that failed to read.
   */
  public static final String ERROR_READING_XML = 
    "Error reading from xml file {0}";

  /**
   * Private constructor on a final class: Messages can be neither instantiated nor subclassed and
   * serves only as a holder of its static constants.
   */
  private Messages() {}

}
