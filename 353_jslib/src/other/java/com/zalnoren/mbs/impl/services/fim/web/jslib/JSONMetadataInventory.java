/*
 * Converts item metadata into JSON objects and keeps them in three maps: items keyed by main
 * interface, and beans and bean-creation metadata keyed by class name. addItemMetadata builds an
 * item's JSON through putItemMetadata, which also collects the bean and creation metadata
 * reachable from the item (through Utils and the helper set by setHelper) and stores each in its
 * own map as a side effect. The static put helpers write names, descriptions, type details, access
 * flags, attributes and async status into a given JSONObject, mostly leaving keys out when their
 * values are null or empty.
 */
package com.zalnoren.mbs.impl.services.fim.web.jslib;

import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.Details;
import com.zalnoren.mbs.services.fim.metadata.EnumConstMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JSONMetadataInventory
{
	static final String			ITEMS_METADATA		= "itemMetadata";
	static final String			BEANS_METADATA		= "beanMetadata";
	static final String			CREATION_METADATA	= "beanCreationMetadata";

	/**
	 * Textual forms written in place of NaN and the infinities, which a JSON number cannot
	 * express.
	 */
	private static final String	NAN					= "NaN";
	private static final String	N_INFINITY			= "-Infinity";
	private static final String	P_INFINITY			= "Infinity";

	/**
	 * 2^53-1, the largest integer a double (a JavaScript number) holds exactly; putNumber writes
	 * longs outside this range as strings so no digits are lost on the client.
	 */
	private static final long	MAX_SAFE_INTEGER	= 9007199254740991L;
	private static final long	MIN_SAFE_INTEGER	= -9007199254740991L;
	private static final String	ATTRIBUTES			= "attributes";
	private static final String	ASYNC_STATUS		= "asyncStatusPropertyName";
	private static final String	DESCRIPTION			= "description";
	private static final String	NAME				= "name";
	private static final String	ENUMERATION			= "enumeration";
	private static final String	FIELDS				= "fields";
	private static final String	STEP				= "step";
	private static final String	MAX					= "max";
	private static final String	MIN					= "min";
	private static final String	TYPE				= "type";
	private static final String	CLASSES				= "classes";
	private static final String	CLASS_NAME			= "className";
	private static final String	OBJECT_CLASS		= "objectClass";
	private static final String	RETURN_TYPE			= "returnType";
	private static final String	PARAMETERS_TYPES	= "parametersTypes";
	private static final String	OPERATIONS			= "operations";
	private static final String	PROPERTIES			= "properties";
	private static final String	VERSION				= "version";
	private static final String	FACTORY_UID			= "factoryUID";
	private static final String	WRITABLE			= "writable";
	private static final String	READABLE			= "readable";
	private static final String	EVETABLE			= "eventable";
	static final String			JSON_EXTENSION		= ".json";

	/**
	 * Shared field map used to describe a bean that has no fields of its own: a single String
	 * field named "value", read through Object.toString.
	 */
	private static final Map<String, FieldMetadata>	VALUE_METADATA;
	
	/**
	 * getMethod for the public toString is expected to succeed; if it fails, the error is logged
	 * and the field metadata is built with a null method.
	 */
	static
	{
		Method toString = null;
		try
		{
			toString = Object.class.getMethod("toString");
		}
		catch (Exception e)
		{
			Activator.logError(e.getMessage(),e);
		}
		FieldMetadata propertyValueMeta = FieldMetadata.createGenericFieldMetadata("value", new Class[]{ String.class }, null, toString, null);
		VALUE_METADATA = Collections.singletonMap("value", propertyValueMeta);
	}

	private FunctionalItemHelper			helper;
	/**
	 * Each map holds one entry per key, so adding metadata again under the same name replaces the
	 * earlier JSON.
	 */
	private final Map<String, JSONObject>	creationMetadata	= new HashMap<>();
	private final Map<String, JSONObject>	beansMetadata		= new HashMap<>();
	private final Map<String, JSONObject>	itemsMetadata		= new HashMap<>();

	public void setHelper(FunctionalItemHelper helper)
	{
		this.helper = helper;
	}

	/**
	 * The returned object is the same instance stored in itemsMetadata, so later changes to it
	 * also show through getItemsMetadata.
	 */
	public JSONObject addItemMetadata(ItemMetadata md, String mainInterface)
	{
		JSONObject json = new JSONObject();
		putItemMetadata(md, mainInterface, json);
		itemsMetadata.put(mainInterface, json);
		return json;
	}

	private void putItemMetadata(ItemMetadata md, String mainInterface, JSONObject json)
	{
		json.put(OBJECT_CLASS, mainInterface);
		putDetails(json, md, true);

		json.put(VERSION, md.getVersion());
		// create properties json array
		Map<String, PropertyMetadata> props = md.getProperties();
		// Empty property and operation maps produce no key at all rather than an empty array;
		// array order follows the map's iteration order.
		if (!props.isEmpty())
		{
			JSONArray properties = new JSONArray();

			for (Entry<String, PropertyMetadata> prop : props.entrySet())
			{
				JSONObject propJson = new JSONObject();
				putPropertyMetadata(propJson, prop.getValue());
				properties.put(propJson);
			}
			json.put(PROPERTIES, properties);
		}
		// create operations json array
		Map<String, OperationMetadata> ops = md.getOperations();
		if (!ops.isEmpty())
		{
			JSONArray operations = new JSONArray();
			for (Entry<String, OperationMetadata> op : ops.entrySet())
			{
				JSONObject opJson = new JSONObject();
				putOperationMetadata(opJson, op.getValue());
				operations.put(opJson);
			}
			json.put(OPERATIONS, operations);
		}
		putAttributes(json, md.getAttributes());
		// Side effect: the bean and creation metadata used by this item are added to their maps
		// too; removeItemMetadata later removes only the item entry and leaves these in place.
		for (Map.Entry<String, BeanMetadata> e : Utils.getBeansMetadata(md, helper).entrySet()){
			addBeanMetadata(e.getValue(), e.getKey());
		}
		for (Map.Entry<String, CreationMetadata> e : Utils.getCreationMetadata(md, helper).entrySet()){
			addCreationMetadata(e.getValue(), e.getKey());
		}
	}

	private void addCreationMetadata(CreationMetadata md, String className)
	{
		JSONObject json = new JSONObject();
		// Creation entries differ from bean entries only by this factoryUID key, written when
		// present.
		putNonNullValue(FACTORY_UID, md.getFactoryUID(), json);
		putBeanMetadata(md, className, json);
		creationMetadata.put(className, json);
	}

	private void addBeanMetadata(BeanMetadata md, String className)
	{
		JSONObject json = new JSONObject();
		putBeanMetadata(md, className, json);
		beansMetadata.put(className, json);
	}

	private static void putBeanMetadata(BeanMetadata bmd, String className, JSONObject json)
	{
		json.put(CLASS_NAME, className);
		putNonNullValue(JSONMetadataInventory.VERSION, bmd.getVersion(), json);
		Map<String, FieldMetadata> fmd = bmd.getFields();
		// A plain bean without a fields map is described as one "value" field; creation metadata
		// without fields gets no fields key at all.
		if (fmd == null && !(bmd instanceof CreationMetadata))
			fmd = VALUE_METADATA; // describe pojos as a structure
									// with one "value" field
		if (fmd != null)
		{
			JSONObject fields = new JSONObject();
			for (Entry<String, FieldMetadata> f : fmd.entrySet())
			{
				JSONObject fieldJson = new JSONObject();
				putFieldMetadata(fieldJson, f.getValue());
				// Field names become keys of the fields object, which is why putFieldMetadata
				// writes no name.
				fields.put(f.getKey(), fieldJson);
			}
			json.put(FIELDS, fields);
		}
	}

	private static void putNonNullValue(String key, Object value, JSONObject json){
		if (value != null){
			json.put(key, value);
		}
	}

	/**
	 * Writes name and description, the parameter types array (omitted when empty), the return type
	 * (omitted when null), async status and attributes.
	 */
	private static void putOperationMetadata(JSONObject opJson, OperationMetadata md)
	{
		putDetails(opJson, md, true);
		// create parametersTypes json array
		List<TypeMetadata> parameters = md.getParametersMetadata();
		if (!parameters.isEmpty())
		{
			JSONArray paramTypes = new JSONArray();
			for (TypeMetadata p : parameters)
			{
				JSONObject ptJson = new JSONObject();
				putTypeMetadata0(ptJson, p);
				paramTypes.put(ptJson);
			}
			opJson.put(PARAMETERS_TYPES, paramTypes);
		}
		TypeMetadata returnType = md.getReturnMetadata();
		if (returnType != null)
		{
			JSONObject retJson = new JSONObject();
			putTypeMetadata0(retJson, md.getReturnMetadata());
			opJson.put(RETURN_TYPE, retJson);
		}
		putAsyncStatus(opJson, md.getAsyncStatusProperty());
		putAttributes(opJson, md.getAttributes());
	}

	private static void putPropertyMetadata(JSONObject json, PropertyMetadata md)
	{
		// Properties carry their name explicitly because putTypeMetadata0 is called with writeName
		// false.
		json.put(NAME, md.getName());
		putAccess(json, md);
		putTypeMetadata0(json, md);
		putAsyncStatus(json, md.getAsyncStatusProperty());
		putAttributes(json, md.getAttributes());
	}

	private static void putFieldMetadata(JSONObject fieldJson, FieldMetadata md)
	{
		putAccess(fieldJson, md);
		putTypeMetadata0(fieldJson, md);
	}

	/**
	 * Writes description, the classes array (always present, possibly empty) and the type's enum
	 * name; NUMERIC types add min, max and step, ENUM types add an enumeration array of one-entry
	 * objects mapping each constant's value to its name, such as {"1":"On"}, and other types add
	 * nothing more.
	 */
	private static void putTypeMetadata0(JSONObject json, TypeMetadata md)
	{
		putDetails(json, md, false);
		JSONArray classes = new JSONArray();
		for (String clazz : md.getClasses())
		{
			classes.put(clazz);
		}
		json.put(CLASSES, classes);
		json.put(TYPE, md.getType().name());
		switch (md.getType())
		{
			case NUMERIC:
				putNumber(json, MIN, md.getMin());
				putNumber(json, MAX, md.getMax());
				putNumber(json, STEP, md.getStep());
				break;
			case ENUM:
			{
				List<EnumConstMetadata> enumConsts = md.getEnumConsts();
				if (enumConsts != null)
				{
					JSONArray enumeration = new JSONArray();
					for (EnumConstMetadata con : enumConsts)
					{
						JSONObject enumJson = new JSONObject();
						enumJson.put(con.getValue(), con.getName());
						enumeration.put(enumJson);
					}
					json.put(ENUMERATION, enumeration);
				}
			}
		}
	}

	/**
	 * Null is skipped; NaN and the infinities of Double or Float become strings; any other number
	 * is checked by its longValue, so a long 9007199254740993 is written as the string
	 * "9007199254740993", while a double 1.5 (longValue 1, in range) stays the number 1.5.
	 */
	private static void putNumber(JSONObject json, String key, Number number)
	{
		if (number != null)
		{
			if (number instanceof Double)
			{
				Double d = (Double) number;
				if (d.isNaN())
				{
					json.put(key, NAN);
					return;
				}
				else if (d.isInfinite())
				{
					// isInfinite holds for both signs, so the comparison picks which text to
					// write.
					json.put(key, d.doubleValue() == Double.NEGATIVE_INFINITY ? N_INFINITY : P_INFINITY);
					return;
				}
			}
			if (number instanceof Float){
				Float f = (Float)number;
				if (f.isNaN()){
					json.put(key, NAN);
					return;
				}
				else if (f.isInfinite()){
					json.put(key, f.floatValue() == Float.NEGATIVE_INFINITY ? N_INFINITY : P_INFINITY);
					return;
				}
			}
			long l = number.longValue();
			if (l < MIN_SAFE_INTEGER || l > MAX_SAFE_INTEGER)
			{
				json.put(key, String.valueOf(l));
			}
			else
			{
				json.put(key, number);
			}
		}
	}

	/**
	 * writeName is false for type metadata, where the name is either written by the caller or used
	 * as a key.
	 */
	private static void putDetails(JSONObject json, Details details, boolean writeName)
	{
		if (writeName)
		{
			String name = details.getName();
			if (name != null){
				json.put(NAME, name);
			}
		}
		String description = details.getDescription();
		if (description != null){
			json.put(DESCRIPTION, description);
		}
	}

	/**
	 * Null or empty attribute maps leave no attributes key.
	 */
	private static void putAttributes(JSONObject json, Map<String, String> attr)
	{
		if (attr == null || attr.isEmpty())
			return;

		JSONObject attributes = new JSONObject();
		for (Entry<String, String> att : attr.entrySet())
		{
			attributes.put(att.getKey(), att.getValue());
		}
		json.put(ATTRIBUTES, attributes);
	}

	private static void putAsyncStatus(JSONObject json, String asyncStatusProperty)
	{
		if (asyncStatusProperty == null)
			return;
		json.put(ASYNC_STATUS, asyncStatusProperty);
	}

	/**
	 * Flags are written only when true, so an absent key means false; eventable applies only to
	 * PropertyMetadata.
	 */
	private static void putAccess(JSONObject json, FieldMetadata fmd)
	{
		if (fmd.getGetter() != null)
		{
			json.put(READABLE, true);
		}
		if (fmd.getSetter() != null)
		{
			json.put(WRITABLE, true);
		}
		if (fmd instanceof PropertyMetadata)
		{
			PropertyMetadata pmd = (PropertyMetadata) fmd;
			if (pmd.getEventable())
			{
				json.put(EVETABLE, true);
			}
		}
	}

	/**
	 * These getters return the live maps rather than copies, so callers see later additions and
	 * removals.
	 */
	public Map<String, JSONObject> getItemsMetadata()
	{
		return itemsMetadata;
	}

	public Map<String, JSONObject> getBeansMetadata()
	{
		return beansMetadata;
	}

	public Map<String, JSONObject> getCreationMetadata(){
		return creationMetadata;
	}

	public void removeItemMetadata(String mainInterface)
	{
		itemsMetadata.remove(mainInterface);
	}
}
