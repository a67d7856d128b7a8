/*
 * Converts between a command's positional Java parameter values and the byte payload of a ZCL
 * frame, guided by the command's parameter descriptions. createZCLFrame walks the descriptions in
 * order and calls createParameter, which recurses into lists and records and passes
 * container-typed entries to createParameterEntry. parseZCLFrame mirrors this with parseParameter
 * and parseParameterEntry, which share one int[] cursor into the payload. Both directions keep a
 * map from each description to the value last written or read. The public dependency helpers
 * consult this map to decide the presence, size and data type of later parameters, so descriptions
 * must be handled strictly in declared order.
 */
package com.zalnoren.mbs.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.datatype.DataTypes;
import com.zalnoren.mbs.services.zigbee.datatype.ValidationException;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrameImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ZCLFrameParser {
	/**
	 * The class has only static members, and the private constructor blocks instantiation.
	 */
	private ZCLFrameParser() {
	}

	/**
	 * Passes manufacturer code -1 and, through the int-manCode overload, takes a fresh frame id
	 * from ZigBeeUtils.getNextFrameId(); the string encodings stay null.
	 */
	public static ZCLFrame createZCLFrame(ZCLMetaDataService metadataService, CommandDescription command, Object[] parameters, int frameControlInt) throws ZigBeeException {
		return createZCLFrame(metadataService, command, parameters, frameControlInt, -1);
	}
	
	/**
	 * Uses the same defaults as the overload above but forwards the given octet and character
	 * string encodings.
	 */
	public static ZCLFrame createZCLFrame(ZCLMetaDataService metadataService, CommandDescription command, Object[] parameters, int frameControlInt, String octetStringEncoding, String charStringEncoding) throws ZigBeeException {
		return createZCLFrame(metadataService, command, parameters, frameControlInt, -1, octetStringEncoding, charStringEncoding);
	}

	/**
	 * Each call draws a new frame id, so two frames built from identical arguments still differ in
	 * their id.
	 */
	public static ZCLFrame createZCLFrame(ZCLMetaDataService metadataService, CommandDescription command, Object[] parameters, int frameControlInt, int manCode) throws ZigBeeException {
		return createZCLFrame(metadataService, command, parameters, frameControlInt, manCode, ZigBeeUtils.getNextFrameId(), null, null);
	}

	public static ZCLFrame createZCLFrame(ZCLMetaDataService metadataService, CommandDescription command, Object[] parameters, int frameControlInt, int manCode, String octetStringEncoding, String charStringEncoding) throws ZigBeeException {
		return createZCLFrame(metadataService, command, parameters, frameControlInt, manCode, ZigBeeUtils.getNextFrameId(), octetStringEncoding, charStringEncoding);
	}

	/**
	 * The caller supplies the frame id, and both string encodings are passed as null.
	 */
	public static ZCLFrame createZCLFrame(ZCLMetaDataService metadataService, CommandDescription command, 
			Object[] parametersValues, int frameControlInt, int manCode, int frameId) throws ZigBeeException {
		return createZCLFrame(metadataService, command, parametersValues, frameControlInt, manCode, frameId, null, null);
	}		
	
	/**
	 * Checks the value count against the descriptions, encodes each supplied value into one
	 * payload and wraps it in a ZCLFrameImpl. When the command has no parameter descriptions, the
	 * payload stays null and any supplied values are ignored.
	 */
	public static ZCLFrame createZCLFrame(ZCLMetaDataService metadataService, CommandDescription command, 
			Object[] parametersValues, int frameControlInt, int manCode, int frameId, String octetStringEncoding, String charStringEncoding) throws ZigBeeException {
		
		// Both argument checks run before any encoding and are reported as
		// IllegalArgumentException, not ZigBeeException.
		if (metadataService == null) {
			throw new IllegalArgumentException("Error occures while create command-id=" + command.getIdentifier() + ": Missing Metadata Service.");
		}
		if (command == null) {
			throw new IllegalArgumentException("Error occures while create command: Missing Metadata Command.");
		}
		ParameterDescription[] parametersDesc = command.getParameterDescriptions();
		byte[] zclPayload = null;
		if (parametersDesc != null && parametersDesc.length != 0) {
			int parametersDescLen = parametersDesc.length;
			int parametersValuesLen = parametersValues == null ? 0 : parametersValues.length;
			// The optional-tail rule is checked only when fewer values than descriptions are
			// given. Each optional description lowers the required count, and a required one found
			// after an optional one aborts. Example: [req, req, opt] with 2 values gives a
			// required count of 2 and passes. [req, opt, req] with 1 value reaches the third entry
			// with a count of 2 < 3 and throws.
			if (parametersValuesLen < parametersDesc.length) {
				for (int i = 0; i < parametersDesc.length; i++) {
					if (parametersDesc[i].isOptional()) {
						parametersDescLen--;
					} else if (parametersDescLen < parametersDesc.length) {
						throw new ZigBeeException("Error occures while create command-id=" + command.getIdentifier() + 
								": Only the last parameters are permitted to be optional. ");
					}
				}
				// Supplying too few values fails here; for example, 1 value for [req, req, opt]
				// reports "2 > 1".
				if (parametersValuesLen < parametersDescLen) {
					throw new ZigBeeException("Error occures while create command-id=" + command.getIdentifier() + 
							": Missing parameters values " + parametersDescLen + " > " + parametersValuesLen);
				}
			} else if (parametersValuesLen > parametersDesc.length) {
				throw new ZigBeeException("Error occures while create command-id=" + command.getIdentifier() + 
						": Redundant parameters values " + parametersDesc.length + " < " + parametersValuesLen);
			}

			ByteArrayOutputStream payload = new ByteArrayOutputStream();
			try {
				// Keys are the description objects themselves, so a description that is encoded
				// again, such as a list item, overwrites its earlier value.
				Map parsedValues = new HashMap();
				// Every supplied value is encoded, so trailing optional
				// parameters without values are simply not written. parsedValues collects each
				// encoded value so that later parameters can resolve presence, size or data type
				// dependencies on earlier ones. The order of encoding therefore matters.
				for (int i = 0; i < parametersValuesLen; i++) {
					createParameter(payload, command, parametersDesc[i], parametersValues[i], parsedValues, octetStringEncoding, charStringEncoding);
				}
				zclPayload = payload.toByteArray();
			} catch (ValidationException ex) {
				throw new ZigBeeException(ex);
			} catch (IOException ex) {
				throw new ZigBeeException(ex);
			} finally {
				try {
					// Closing a ByteArrayOutputStream has no effect, so ignoring its IOException
					// loses nothing.
					payload.close();
				} catch (IOException e) {
				}
			}
		}
		// The command identifier becomes the frame's command id, and zclPayload may still be null
		// here.
		return new ZCLFrameImpl(frameControlInt, manCode, frameId, command.getIdentifier(), zclPayload);
	}

	/**
	 * Encodes one value according to the description's parameter type and records it in
	 * parsedValues for later dependencies. If a presence dependency reports the parameter absent,
	 * nothing is written and the value is dropped.
	 */
	private static void createParameter(ByteArrayOutputStream payload, CommandDescription command, ParameterDescription parameter, Object value, Map parsedValues, String octetStringEncoding, String charStringEncoding) throws ZigBeeException, ValidationException, IOException {
		if (!isParameterPresent(parameter, parsedValues)) {
			return;
		}

		int parType = parameter.getParameterType();
		switch (parType) {
			// Type 0 copies a byte[] verbatim. A null value writes and records nothing, and any
			// other value is rejected.
			case 0:
				if (value instanceof byte[]) {
					payload.write((byte[]) value);
					parsedValues.put(parameter, value);
				} else if (value != null) {
					throw new ZigBeeException("Error occures while create command-id=" + command.getIdentifier() +
							": Unsupported Parameter-unknown value. Must be byte[] array.");
				}
				break;
			case 1: {
					ParameterListDescription parameterList = (ParameterListDescription) parameter;
					ParameterDescription parItem = parameterList.getParameterItem();
					// A size of -1 accepts any array length; otherwise the length must match
					// exactly, so size 3 with a 2-element array fails. Each element is encoded
					// with the same item description.
					int size = getParameterSize(parameterList, parsedValues);
					if (value instanceof Object[]) {
						Object[] valueArray = (Object[]) value;
						if (size != -1 && size != valueArray.length) {
							throw new ZigBeeException("Error occures while create command-id=" + command.getIdentifier() +
									": Parameter-list with name \"" + parameter.getName() + "\" has wrong size " + size + " != " + valueArray.length);
						}
						for (int i = 0; i < valueArray.length; i++) {
							createParameter(payload, command, parItem, valueArray[i], parsedValues, octetStringEncoding, charStringEncoding);
						}
					} else {
						throw new ZigBeeException("Error occures while create command-id=" + command.getIdentifier() +
								": Parameter-list with name \"" + parameter.getName() + "\" has unsupported value. Must be Java Object[] array.");
					}
				}
				break;

			case 2: {
					ParameterRecordDescription parameterRecord = (ParameterRecordDescription) parameter;
					ParameterDescription[] parItems = parameterRecord.getParameterItems();
					if (value instanceof Object[]) {
						Object[] valueStructure = (Object[]) value;
						// valueIndex advances only for present items, so items hidden by a
						// presence dependency take no slot in the value array. Example: items [a,
						// b, c] with b absent and values [x, y] encode a from x and c from y.
						int valueIndex = 0;
						for (int i = 0; i < parItems.length; i++) {
							if (isParameterPresent(parItems[i], parsedValues)) {
								// Running out of values is allowed only for optional items, which
								// are then skipped; a required item without a value aborts.
								if (valueIndex >= valueStructure.length) {
									if (parItems[i].isOptional()) {
										continue;
									}
									throw new ZigBeeException("Error occures while create command-id=" + command.getIdentifier() +
											": Parameter-record with name \"" + parameter.getName() + "\" has wrong structure size " + valueIndex + " >= " + valueStructure.length);
								}
								createParameter(payload, command, parItems[i], valueStructure[valueIndex++], parsedValues, octetStringEncoding, charStringEncoding);
							}
						}
						// Values left over after every item was visited mean the array was too
						// long for the record.
						if (valueIndex < valueStructure.length) {
							throw new ZigBeeException("Error occures while create command-id=" + command.getIdentifier() +
									": Parameter-record with name \"" + parameter.getName() + "\" has wrong structure size " + valueIndex + " < " + valueStructure.length);
						}
					} else {
						throw new ZigBeeException("Error occures while create command-id=" + command.getIdentifier() +
								": Parameter-record with name \"" + parameter.getName() + "\" has unsupported value. Must be Object[] array.");
					}
				}
				break;

			case 3: {
					ParameterEntryDescription parameterEntry = (ParameterEntryDescription) parameter;
					// A data-type dependency may choose the type from an earlier value. Container
					// types go to createParameterEntry, and all other types are range-checked and
					// written directly.
					int entryType = getParameterDataType(parameterEntry, parsedValues);
					if (DataTypes.isContainerType(entryType)) {
						createParameterEntry(payload, command, parameterEntry, value, parsedValues, octetStringEncoding, charStringEncoding);
					} else {
						DataTypes.extendedValidate(value, parameterEntry.getMinValue(), parameterEntry.getMaxValue(), entryType);
						DataTypes.dataTypeToByteArrayStream(value, entryType, payload, octetStringEncoding, charStringEncoding);
						parsedValues.put(parameterEntry, value);
					}
				}
				break;

			case 4: {
					ParameterEnumerationDescription parameterEnum = (ParameterEnumerationDescription) parameter;
					int enumType = parameterEnum.getDataType();
					// The value is first checked against min and max. A value without a label is
					// rejected only when the enumeration defines plain or range keys, so an
					// enumeration with neither accepts any in-range number. The value must be a
					// Number for the label lookup.
					DataTypes.extendedValidate(value, parameterEnum.getMinValue(), parameterEnum.getMaxValue(), enumType);
					if (parameterEnum.getLabel((Number) value) == null) {
						Enumeration keys = parameterEnum.getEnumeratedKeys();
						boolean hasKey = keys != null && keys.hasMoreElements();
						if (!hasKey) {
							keys = parameterEnum.getEnumeratedRangeKeys();
							hasKey = keys != null && keys.hasMoreElements();
						}
						if (hasKey) {
							throw new ZigBeeException("Error occurs while create command-id=" + command.getIdentifier() +
									": Parameter-entry with name \"" + parameter.getName() + "\" has wrong enumeration value " + value);
						}
					}
					DataTypes.dataTypeToByteArrayStream(value, enumType, payload, octetStringEncoding, charStringEncoding);
					parsedValues.put(parameterEnum, value);
				}
				break;

			case 5:
				// Type 5 checks a byte[] against the fixed or dependency-derived length, where -1
				// accepts any length; a null value again writes nothing.
				ParameterBytesDescription parameterBytes = (ParameterBytesDescription) parameter;
				if (value instanceof byte[]) {
					byte[] valueBytes = (byte[]) value;
					int bytesLength = getParameterSize(parameterBytes, parsedValues);
					if (bytesLength != -1 && bytesLength != valueBytes.length) {
						throw new ZigBeeException("Error occures while create command-id=" + command.getIdentifier() +
								": Parameter-bytes with name \"" + parameter.getName() + "\" has wrong array size " + bytesLength + " != " + valueBytes.length);
					}
					payload.write(valueBytes);
					parsedValues.put(parameterBytes, value);
				} else if (value != null) {
					throw new ZigBeeException("Error occures while create command-id=" + command.getIdentifier() +
							": Unsupported Parameter-bytes value. Must be byte[] array.");
				}
				break;

			// An unknown parameter type fails instead of being silently skipped.
			default:
				throw new ZigBeeException("Unsupported parameter type in command-id=" + command.getIdentifier() +
						": Parameter with name \"" + parameter.getName() + "\" has wrong type.");
		}
	}

	/**
	 * Encodes an entry by its declared data type and recurses into container types through their
	 * child entry descriptions. Only leaf values are put into parsedValues; container values
	 * themselves are not recorded.
	 */
	private static void createParameterEntry(ByteArrayOutputStream payload, CommandDescription command, ParameterEntryDescription parameter, Object value, Map parsedValues, String octetStringEncoding, String charStringEncoding) throws ZigBeeException, ValidationException, IOException {
		if (!isParameterPresent(parameter, parsedValues)) {
			return;
		}
		int zclType = parameter.getDataType();
		switch (zclType) {
			// This branch covers every data type except the four container codes. It range-checks
			// the value, applies the same enumeration-key check as createParameter when the entry
			// is an enumeration, then serializes it.
			default:
				DataTypes.extendedValidate(value, parameter.getMinValue(), parameter.getMaxValue(), parameter.getDataType());
				if (parameter instanceof ParameterEnumerationDescription) {
					ParameterEnumerationDescription parameterEnum = (ParameterEnumerationDescription) parameter;
					if (parameterEnum.getLabel((Number) value) == null) {
						Enumeration keys = parameterEnum.getEnumeratedKeys();
						boolean hasKey = keys != null && keys.hasMoreElements();
						if (!hasKey) {
							keys = parameterEnum.getEnumeratedRangeKeys();
							hasKey = keys != null && keys.hasMoreElements();
						}
						if (hasKey) {
							throw new ZigBeeException("Error occurs while create command-id=" + command.getIdentifier() + ": Parameter-entry with name \"" + parameter.getName() + "\" has wrong enumeration value " + value);
						}
					}
				}
				DataTypes.dataTypeToByteArrayStream(value, parameter.getDataType(), payload, octetStringEncoding, charStringEncoding);
				parsedValues.put(parameter, value);
				break;

			case 72:
			case 76: {
					if (!(value instanceof Object[])) {
						throw new ZigBeeException("Error occures while create command-id=" + command.getIdentifier() + ": Parameter-entry with name \"" + parameter.getName() + "\" has unsupported value. Must be Object[] array.");
					}

					ParameterEntryDescription[] childEntries = parameter.getChildEntries();
					// For 72 the element count comes from a size dependency or getParameterSize,
					// which throws when neither a dependency nor a fixed size applies. For 76 the
					// count is the number of child entries.
					int size = zclType == 72 ? getParameterSize(parameter, parsedValues) : childEntries.length;
					Object[] arrayValue = (Object[]) value;
					if (size != -1 && size != arrayValue.length) {
						throw new ZigBeeException("Error occures while create command-id=" + command.getIdentifier() +
								": Parameter-entry with name \"" + parameter.getName() + "\" has wrong size " + size + " != " + arrayValue.length);
					}
					// The element count is written before the elements as a 16-bit little-endian
					// value, so 3 elements start with bytes 03 00.
					byte[] bytes = new byte[2];
					ByteUtils._16BitsToLittleEndian(arrayValue.length, bytes, 0);
					payload.write(bytes);
					for (int i = 0; i < arrayValue.length; i++) {
						// 72 reuses the first child entry for every element, while 76 pairs
						// element i with child entry i; the size check above keeps i in range.
						ParameterEntryDescription parItem = childEntries[zclType == 72 ? 0 : i];
						createParameterEntry(payload, command, parItem, arrayValue[i], parsedValues, octetStringEncoding, charStringEncoding);
					}
				}
				break;

			case 80: {
					// 80 writes no count prefix. Each member is encoded with the first child entry
					// in the set's iteration order, so the decoder must learn the size through
					// getParameterSize.
					if (!(value instanceof Set)) {
						throw new ZigBeeException("Error occures while create command-id=" + command.getIdentifier() + ": Parameter-entry with name \"" + parameter.getName() + "\" has unsupported value. Must be Java Set.");
					}

					int size = getParameterSize(parameter, parsedValues);
					Set setValue = (Set) value;
					if (size != -1 && size != setValue.size()) {
						throw new ZigBeeException("Error occures while create command-id=" + command.getIdentifier() +
								": Parameter-entry with name \"" + parameter.getName() + "\" has wrong size " + size + " != " + setValue.size());
					}
					ParameterEntryDescription entryItem = parameter.getChildEntries()[0];
					for (Iterator it = setValue.iterator(); it.hasNext();) {
						Object valueItem = it.next();
						createParameterEntry(payload, command, entryItem, valueItem, parsedValues, octetStringEncoding, charStringEncoding);
					}
				}
				break;

			case 81: {
					// 81 works like 80 but takes a List and encodes its members in list order.
					if (!(value instanceof List)) {
						throw new ZigBeeException("Error occures while create command-id=" + command.getIdentifier() + ": Parameter-entry with name \"" + parameter.getName() + "\" has unsupported value. Must be Java List.");
					}

					int size = getParameterSize(parameter, parsedValues);
					List listValue = (List) value;
					if (size != -1 && size != listValue.size()) {
						throw new ZigBeeException("Error occures while create command-id=" + command.getIdentifier() +
								": Parameter-entry with name \"" + parameter.getName() + "\" has wrong size " + size + " != " + listValue.size());
					}
					ParameterEntryDescription entryItem = parameter.getChildEntries()[0];
					for (Iterator it = listValue.iterator(); it.hasNext();) {
						Object valueItem = it.next();
						createParameterEntry(payload, command, entryItem, valueItem, parsedValues, octetStringEncoding, charStringEncoding);
					}
				}
				break;
		}
	}

	/**
	 * Uses null string encodings.
	 */
	public static Object[] parseZCLFrame(ZCLMetaDataService metadataService, CommandDescription command, ZCLFrame frame) throws ZigBeeException {
		return parseZCLFrame(metadataService, command, frame, null, null);
	}
	
	/**
	 * A null frame or an empty payload yields null before the metadata arguments are checked.
	 */
	public static Object[] parseZCLFrame(ZCLMetaDataService metadataService, CommandDescription command, ZCLFrame frame, String octetStringEncoding, String charStringEncoding) throws ZigBeeException {
		if (frame == null) {
			return null;
		}

		byte[] payload = frame.getZCLPayload();

		if (payload == null || payload.length == 0) {
			return null;
		}

		return parseZCLFrame(metadataService, command, payload, octetStringEncoding, charStringEncoding);
	}	
	
	public static Object[] parseZCLFrame(ZCLMetaDataService metadataService, CommandDescription command, byte[] payload) throws ZigBeeException {
		return parseZCLFrame(metadataService, command, payload, null, null);
	}

	/**
	 * Decodes every description in order from a shared cursor and requires the whole payload to be
	 * consumed. Null results from absent or skipped optional parameters are dropped, so positions
	 * shift: with descriptions [a, b, c] and b absent, the result is [a, c].
	 */
	public static Object[] parseZCLFrame(ZCLMetaDataService metadataService, CommandDescription command, byte[] payload, String octetStringEncoding, String charStringEncoding) throws ZigBeeException {
		if (metadataService == null) {
			throw new IllegalArgumentException("Missing Metadata Service.");
		}
		if (command == null) {
			throw new IllegalArgumentException("Missing Metadata Command.");
		}
		ParameterDescription[] parameters = command.getParameterDescriptions();
		if (parameters != null && parameters.length != 0) {
			Object[] values = new Object[parameters.length];
			// The cursor lives in a one-element array so that every recursive parse call advances
			// the same position.
			int[] payloadPtr = new int[1];
			Map parsedValues = new HashMap();

			for (int i = 0; i < parameters.length; i++) {
				try {
					values[i] = parseParameter(payload, payloadPtr, parameters[i], parsedValues, octetStringEncoding, charStringEncoding);
				} catch (ArrayIndexOutOfBoundsException aie) {
					throw new ZigBeeException(-4, aie.getMessage(), aie);
				}
			}

			// Trailing bytes after the last description make the whole parse fail, even if every
			// parameter decoded.
			if (payloadPtr[0] != payload.length) {
				throw new ZigBeeException("Payload cannot be parsed successfully. There are unreaded bytes in payload.");
			}

			List excludeNullValues = new ArrayList(values.length);
			for (int index = 0; index < values.length; ++index) {
				if (values[index] != null) {
					excludeNullValues.add(values[index]);
				}
			}

			return excludeNullValues.toArray();
		}

		// A command without parameter descriptions yields null, whatever the payload holds.
		return null;
	}

	/**
	 * Decodes one parameter at the cursor, records it in parsedValues and returns it. Null means
	 * the parameter is absent, or it is optional and the payload is already exhausted.
	 */
	private static Object parseParameter(byte[] payload, int[] payloadPtr, ParameterDescription parameter, Map parsedValues, String octetStringEncoding, String charStringEncoding) throws ZigBeeException {
		if (!isParameterPresent(parameter, parsedValues)) {
			return null;
		}

		// optional parameter and the payload is already consumed
		if (payloadPtr[0] >= payload.length && parameter.isOptional()) {
			return null;
		}

		int parType = parameter.getParameterType();
		switch (parType) {
			case 0: {
					try {
						// Type 0 takes every remaining byte, so any parameter after it finds the
						// payload consumed.
						int bytesLength = payload.length - payloadPtr[0];
						Object[] valueBytes = new Object[1];
						payloadPtr[0] = DataTypes.parseBytes(bytesLength, payload, payloadPtr[0], valueBytes, 0);
						parsedValues.put(parameter, valueBytes[0]);
						return valueBytes[0];
					} catch (ArrayIndexOutOfBoundsException aie) {
						throw new ZigBeeException(-4, aie.getMessage(), aie);
					}
				}

			case 1: {
					ParameterListDescription parameterList = (ParameterListDescription) parameter;
					ParameterDescription parItem = parameterList.getParameterItem();
					List valueList = new ArrayList();
					// Only record, entry and enumeration items can be parsed as list items; any
					// other item type throws.
					if (isListItem(parItem)) {
						int size = getParameterSize(parameterList, parsedValues);
						// A negative size reads items until the payload runs out. Otherwise
						// reading stops after size items or at the end of the payload, whichever
						// comes first, so a short payload yields a shorter array without error.
						// Null items are left out.
						for (int i = 0; (size >= 0 ? i < size : true) && payloadPtr[0] < payload.length; i++) {
							Object value = parseParameter(payload, payloadPtr, parItem, parsedValues, octetStringEncoding, charStringEncoding);
							if (value != null) {
								valueList.add(value);
							}
						}
						return valueList.toArray();
					}
					throw new ZigBeeException("Unsupported Parameter type!");
				}

			case 2: {
					ParameterRecordDescription parameterRecord = (ParameterRecordDescription) parameter;
					ParameterDescription[] parItems = parameterRecord.getParameterItems();
					List valueRecord = new ArrayList(parItems.length);
					// Every item must be of type 1 to 5. Absent items return null and are left
					// out, so the array can be shorter than the item list.
					for (int i = 0; i < parItems.length; i++) {
						if (isRecordItem(parItems[i])) {
							Object value = parseParameter(payload, payloadPtr, parItems[i], parsedValues, octetStringEncoding, charStringEncoding);
							if (value != null) {
								valueRecord.add(value);
							}
						} else {
							throw new ZigBeeException("Unsupported Parameter type!");
						}
					}
					return valueRecord.toArray();
				}

			case 3: {
					ParameterEntryDescription parameterEntry = (ParameterEntryDescription) parameter;
					// As in encoding, a data-type dependency may choose the type from earlier
					// values. A container value is not stored in parsedValues; only its leaf
					// entries are.
					int entryType = getParameterDataType(parameterEntry, parsedValues);
					Object[] valueEntry = new Object[1];
					try {
						if (DataTypes.isContainerType(entryType)) {
							valueEntry[0] = parseParameterEntry(payload, payloadPtr, parameterEntry, parsedValues, octetStringEncoding, charStringEncoding);
						} else {
							payloadPtr[0] = DataTypes.parseValue(entryType, payload, payloadPtr[0], valueEntry, 0, octetStringEncoding, charStringEncoding);
							parsedValues.put(parameter, valueEntry[0]);
						}
					} catch (ArrayIndexOutOfBoundsException aie) {
						throw new ZigBeeException(-4, aie.getMessage(), aie);
					}
					return valueEntry[0];
				}

			case 4: {
					ParameterEnumerationDescription parameterEnum = (ParameterEnumerationDescription) parameter;
					// The enumeration is decoded with its base data type and, unlike in encoding,
					// is not checked against min, max or enumeration keys.
					int enumType = parameterEnum.getDataType();
					Object[] valueEnum = new Object[1];
					try {
						payloadPtr[0] = DataTypes.parseValue(enumType, payload, payloadPtr[0], valueEnum, 0, octetStringEncoding, charStringEncoding);
					} catch (ArrayIndexOutOfBoundsException aie) {
						throw new ZigBeeException(-4, aie.getMessage(), aie);
					}
					parsedValues.put(parameterEnum, valueEnum[0]);
					return valueEnum[0];
				}

			case 5: {
					ParameterBytesDescription parameterBytes = (ParameterBytesDescription) parameter;
					try {
						// The byte count comes from a size dependency or the fixed size, and -1 is
						// passed unchanged to DataTypes.parseBytes.
						int bytesLength = getParameterSize(parameterBytes, parsedValues);
						Object[] valueBytes = new Object[1];
						payloadPtr[0] = DataTypes.parseBytes(bytesLength, payload, payloadPtr[0], valueBytes, 0);
						parsedValues.put(parameterBytes, valueBytes[0]);
						return valueBytes[0];
					} catch (ArrayIndexOutOfBoundsException aie) {
						throw new ZigBeeException(-4, aie.getMessage(), aie);
					}
				}
		}
		// Reached only for parameter types outside 0 to 5.
		throw new ZigBeeException("Unsupported Parameter type!");
	}

	/**
	 * Decodes an entry by its declared data type, recursing through child entries, and returns
	 * null when a presence dependency hides it.
	 */
	private static Object parseParameterEntry(byte[] payload, int[] payloadPtr, ParameterEntryDescription parameter, Map parsedValues, String octetStringEncoding, String charStringEncoding) throws ZigBeeException {
		if (!isParameterPresent(parameter, parsedValues)) {
			return null;
		}

		int zclType = parameter.getDataType();
		switch (zclType) {
			case 72:
			case 76: {
					// 72 and 76 first read a two-byte little-endian count: 0 gives an empty array
					// and 0xFFFF gives null. For 76, a count larger than the number of child
					// entries fails, but fewer elements are accepted, although encoding demands an
					// exact match.
					int length = ByteUtils._16BitLittleEndianToInt(payload, payloadPtr[0]);
					payloadPtr[0] += 2;
					Object[] arrayValue;

					if (length == 0) {
						arrayValue = new Object[0];
					} else if (length == 0xFFFF) {
						arrayValue = null;
					} else {
						ParameterEntryDescription[] childEntries = parameter.getChildEntries();
						if (zclType == 76 && length > childEntries.length) {
							throw new ZigBeeException("Parameter-entry with name \"" + parameter.getName() + "\" has wrong structure size " + length + " > " + childEntries.length);
						}
						List arrayItems = new ArrayList();
						for (int i = 0; i < length; i++) {
							ParameterEntryDescription parItem = childEntries[zclType == 72 ? 0 : i];
							arrayItems.add(parseParameterEntry(payload, payloadPtr, parItem, parsedValues, octetStringEncoding, charStringEncoding));
						}
						arrayValue = arrayItems.toArray();
					}
					return arrayValue;
				}

			case 80:
			case 81: {
					// 80 and 81 read no count from the payload; it comes from getParameterSize,
					// and 0 or 0xFFFF again give an empty collection or null. The empty results
					// are shared immutable collections, and a LinkedHashSet keeps the members in
					// decode order.
					int length = getParameterSize(parameter, parsedValues);
					Collection collectionValue;

					if (length == 0) {
						if (zclType == 80) {
							collectionValue = Collections.EMPTY_SET;
						} else {
							collectionValue = Collections.EMPTY_LIST;
						}
					} else if (length == 0xFFFF) {
						collectionValue = null;
					} else {
						if (zclType == 80) {
							collectionValue = new LinkedHashSet();
						} else {
							collectionValue = new ArrayList();
						}
						ParameterEntryDescription parItem = parameter.getChildEntries()[0];
						for (int i = 0; i < length; i++) {
							collectionValue.add(parseParameterEntry(payload, payloadPtr, parItem, parsedValues, octetStringEncoding, charStringEncoding));
						}
					}
					return collectionValue;
				}

			default: {
					Object[] values = new Object[1];
					try {
						// Non-container types are decoded directly and recorded for later
						// dependencies.
						payloadPtr[0] = DataTypes.parseValue(zclType, payload, payloadPtr[0], values, 0, octetStringEncoding, charStringEncoding);
					} catch (ArrayIndexOutOfBoundsException aie) {
						throw new ZigBeeException(-4, aie.getMessage(), aie);
					}
					parsedValues.put(parameter, values[0]);
					return values[0];
				}
		}
	}

	/**
	 * Accepts parameter types 1 to 5, which is every type parseParameter handles except type 0.
	 */
	private static boolean isRecordItem(ParameterDescription recItem) {
		int parItemType = recItem.getParameterType();
		return parItemType == 1 ||
				parItemType == 2 ||
				parItemType == 3 ||
				parItemType == 4 ||
				parItemType == 5;
	}

	/**
	 * Accepts only types 2, 3 and 4, so parsing rejects lists whose items are lists or byte
	 * parameters.
	 */
	private static boolean isListItem(ParameterDescription listItem) {
		int parItemType = listItem.getParameterType();
		return parItemType == 2 ||
				parItemType == 3 ||
				parItemType == 4;
	}

	/**
	 * The first type-0 dependency decides the data type from values already encoded or decoded,
	 * and any later ones are ignored. Without one, the declared data type is used.
	 */
	public static int getParameterDataType(ParameterEntryDescription parameter, Map dependencyValues) throws ZigBeeException {
		DependencyDescription[] dependencies = parameter.getDependencyDescriptions();
		if (dependencies != null) {
			for (int i = 0; i < dependencies.length; i++) {
				if (dependencies[i].getDependencyType() == 0) {
					return ((DependencyDataType)dependencies[i]).getDataType(dependencyValues);
				}
			}
		}
		return parameter.getDataType();
	}
	
	/**
	 * The first type-2 dependency gives the size. Otherwise type 5 and type 1 fall back to their
	 * fixed size, and any other parameter throws. Callers treat -1 as "no fixed size".
	 */
	public static int getParameterSize(ParameterDescription parameter, Map dependencyValues) throws ZigBeeException {
		DependencyDescription[] dependencies = parameter.getDependencyDescriptions();
		if (dependencies != null) {
			for (int i = 0; i < dependencies.length; i++) {
				if (dependencies[i].getDependencyType() == 2) {
					return ((DependencyDataSize)dependencies[i]).getDataSize(dependencyValues);
				}
			}
		}

		if (parameter.getParameterType() == 5) {
			return ((ParameterBytesDescription) parameter).getSize();
		} else if (parameter.getParameterType() == 1) {
			return ((ParameterListDescription) parameter).getSize();
		}
		throw new ZigBeeException("Unknown parameter size.");
	}

	/**
	 * Every type-1 dependency must report the parameter present, and a parameter without such
	 * dependencies counts as present. Values are looked up in the shared map, so the referenced
	 * parameter must be handled before this one.
	 */
	public static boolean isParameterPresent(ParameterDescription parameter, Map dependencyValues) throws ZigBeeException {
		DependencyDescription[] dependencies = parameter.getDependencyDescriptions();
		if (dependencies != null) {
			for (int i = 0; i < dependencies.length; i++) {
				if (dependencies[i].getDependencyType() == 1 &&
						!((DependencyPresence)dependencies[i]).isPresent(dependencyValues)) {
					return false;
				}
			}
		}
		return true;
	}
}
