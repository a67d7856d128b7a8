/*
 * Adapts camera-control types to the device-item interfaces and normalises property maps whose
 * numbers may arrive as strings. The convert overloads wrap each control Record or
 * RecordStorageInfo in a RecordImpl or StorageInfoImpl, element by element for arrays, and return
 * null for null input. The parse methods accept numeric properties either already typed or as
 * decimal strings. Strings are converted on a copy of the map, so the caller's map is left
 * unchanged, and it is returned as is when nothing needed converting.
 */
package com.zalnoren.mbs.impl.services.cameras.da.items;

import com.zalnoren.mbs.services.cameras.control.RecordStorageInfo;
import com.zalnoren.mbs.services.cameras.da.items.Record;
import com.zalnoren.mbs.services.cameras.da.items.StorageInfo;

import java.util.HashMap;
import java.util.Map;

public class CameraUtil {
	

	public static Record convert(
		com.zalnoren.mbs.services.cameras.control.Record record)
	{
		// Null passes straight through, so callers can convert an optional record without checking
		// it first.
		if(record == null)
			return null;
		
		return new RecordImpl(record);
		
	}
	
	public static StorageInfo convert(
		com.zalnoren.mbs.services.cameras.control.RecordStorageInfo storageInfo)
	{
		if(storageInfo == null)
			return null;
		
		return new StorageInfoImpl(storageInfo);
		
	}

	public static Record[] convert(
			com.zalnoren.mbs.services.cameras.control.Record[] records)
	{
		if(records == null)
			return null;
		
		// The output keeps the input's length and order; every element, including a null one, is
		// passed to RecordImpl rather than skipped.
		Record[] result = new Record[records.length];
		for (int i = 0; i < records.length; i++) {
			result[i] = new RecordImpl(records[i]);
		}
		
		return result;
	}
	
	public static Record[] convert(Record[] records)
	{
		if(records == null)
			return null;
		
		Record[] result = new Record[records.length];
		for (int i = 0; i < records.length; i++) {
			// Each element is cast back to the control Record type before wrapping, so every
			// element must also be of that type or a ClassCastException is thrown.
			result[i] = new RecordImpl((com.zalnoren.mbs.services.cameras.control.Record) records[i]);
		}
		
		return result;
	}

	public static StorageInfo[] convert(
			com.zalnoren.mbs.services.cameras.control.RecordStorageInfo[] storageInfos)
	{
		if(storageInfos == null)
			return null;
		
		StorageInfo[] result = new StorageInfo[storageInfos.length];
		for (int i = 0; i < storageInfos.length; i++) {
			result[i] = new StorageInfoImpl(storageInfos[i]);
		}
		
		return result;
		
	}

	/**
	 * Normalises record.type, height and width to Integer, and record.duration and
	 * segment.duration to Long. Example: {"record.type"="2", "width"=640} returns a copy with
	 * record.type as Integer 2 and width left as Integer 640. A string that is not a number makes
	 * the Integer or Long constructor throw NumberFormatException. A value of any other type
	 * throws IllegalArgumentException naming its class.
	 */
	public static Map parseRecordInput(Map input)
	{
		
		if (input == null)
			return null;

		// The copy is made lazily on the first string value, so an input map with no string values
		// is returned itself and nothing is allocated.
		Map result = null;

		Object val = input.get("record.type");
		if (val != null) {
			if (val instanceof String) {
				if (result == null)
					result = new HashMap(input);
				result.put("record.type", new Integer(val
						.toString()));
			} else if (!(val instanceof Integer))
				throw new IllegalArgumentException(
						"Invalid type for value of property "
								+ "record.type" + " : "
								+ val.getClass().getName());
		}

		val = input.get("record.duration");
		if (val != null) {
			if (val instanceof String) {
				if (result == null)
					result = new HashMap(input);
				result.put("record.duration", new Long(val
						.toString()));
			} else if (!(val instanceof Long))
				throw new IllegalArgumentException(
						"Invalid type for value of property "
								+ "record.duration" + " : "
								+ val.getClass().getName());
		}

		val = input.get("height");
		if (val != null) {
			if (val instanceof String) {
				if (result == null)
					result = new HashMap(input);
				result.put("height", new Integer(val
						.toString()));
			} else if (!(val instanceof Integer))
				throw new IllegalArgumentException(
						"Invalid type for value of property "
								+ "height" + " : "
								+ val.getClass().getName());
		}

		val = input.get("width");
		if (val != null) {
			if (val instanceof String) {
				if (result == null)
					result = new HashMap(input);
				result.put("width", new Integer(val
						.toString()));
			} else if (!(val instanceof Integer))
				throw new IllegalArgumentException(
						"Invalid type for value of property "
								+ "width" + " : "
								+ val.getClass().getName());
		}

		val = input.get("height");
		if (val != null) {
			if (val instanceof String) {
				if (result == null)
					result = new HashMap(input);
				result.put("height", new Integer(val
						.toString()));
			} else if (!(val instanceof Integer))
				throw new IllegalArgumentException(
						"Invalid type for value of property "
								+ "height" + " : "
								+ val.getClass().getName());
		}

		val = input.get("segment.duration");
		if (val != null) {
			if (val instanceof String) {
				if (result == null)
					result = new HashMap(input);
				result.put("segment.duration", new Long(
						val.toString()));
			} else if (!(val instanceof Long))
				throw new IllegalArgumentException(
						"Invalid type for value of property "
								+ "segment.duration"
								+ " : " + val.getClass().getName());
		}

		// Nothing was converted, so the original map instance is handed back.
		if (result == null)
			result = input;

		return result;
	}

	/**
	 * Applies the same string-to-Integer rules as parseRecordInput, limited to width and height.
	 */
	public static Map parseVideoURLInputMap(Map input)
	{

		if (input == null)
			return null;

		Map result = null;

		Object val = input.get("width");
		if (val != null) {
			if (val instanceof String) {
				if (result == null)
					result = new HashMap(input);
				result.put("width", new Integer(val
						.toString()));
			} else if (!(val instanceof Integer))
				throw new IllegalArgumentException(
						"Invalid type for value of property "
								+ "width" + " : "
								+ val.getClass().getName());
		}

		val = input.get("height");
		if (val != null) {
			if (val instanceof String) {
				if (result == null)
					result = new HashMap(input);
				result.put("height", new Integer(val
						.toString()));
			} else if (!(val instanceof Integer))
				throw new IllegalArgumentException(
						"Invalid type for value of property "
								+ "height" + " : "
								+ val.getClass().getName());
		}

		if (result == null)
			result = input;

		return result;
	}

	/**
	 * Applies the same rules as parseVideoURLInputMap; ImageProviderImpl uses it to prepare the
	 * properties for getImageURL.
	 */
	public static Map parseImageURLInputMap(Map input)
	{

		if (input == null)
			return null;

		Map result = null;

		Object val = input.get("width");
		if (val != null) {
			if (val instanceof String) {
				if (result == null)
					result = new HashMap(input);
				result.put("width", new Integer(val
						.toString()));
			} else if (!(val instanceof Integer))
				throw new IllegalArgumentException(
						"Invalid type for value of property "
								+ "width" + " : "
								+ val.getClass().getName());
		}

		val = input.get("height");
		if (val != null) {
			if (val instanceof String) {
				if (result == null)
					result = new HashMap(input);
				result.put("height", new Integer(val
						.toString()));
			} else if (!(val instanceof Integer))
				throw new IllegalArgumentException(
						"Invalid type for value of property "
								+ "height" + " : "
								+ val.getClass().getName());
		}

		if (result == null)
			result = input;

		return result;
	}

}
