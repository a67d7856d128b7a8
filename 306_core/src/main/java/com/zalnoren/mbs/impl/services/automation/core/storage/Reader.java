/*
 * Decodes automation records from a binary stream read through PDataStream: tag sets, parameter
 * metadata lists, instructions and their input bindings. Each reader starts with an int count and
 * then consumes that many fixed-order records, so callers must invoke the readers in the order the
 * stream was written. readInstructions calls readBindings once per instruction. CONSTANT binding
 * sources are normalized into JSON text: Gson parsing is tried first, then bracketed values are
 * rebuilt as org.json arrays, and any other text goes through ReferenceUtil.stringAsJSON.
 */
package com.zalnoren.mbs.impl.services.automation.core.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zalnoren.mbs.impl.services.automation.core.parser.ParsingUtil;
import com.zalnoren.mbs.impl.services.automation.util.ReferenceUtil;
import com.zalnoren.mbs.services.automation.InputBinding;
import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Contains the logic for parsing data objects from data streams 
 */
public final class Reader {
	
	/**
	 * Private so the class cannot be instantiated; all members are static helpers.
	 */
	private Reader()
	{
	}

	/**
	 * 
	 * @param iStream - the data stream with the instruction metadata
	 * @return - the tags of the instructions extracted from the data stream
	 */
	public static Set<String> readTags(InputStream iStream) throws IOException
	{
		int count  = PDataStream.readInt(iStream);
		// A zero count yields null rather than an empty set, so callers must null-check; a
		// negative count skips the loop and returns an empty set.
		if (count == 0)
			return null;
		
		Set<String> tags = new HashSet<String>();
		for (int i = 0; i < count; i++) {
			tags.add(PDataStream.readUTF(iStream));
		}
		return tags;
	}
	
	/**
	 * 
	 * @param iStream - the data streem with the instruction metadata
	 * @return - the variables metadata from the instructions
	 * @throws IOException
	 */
	public static List<ParameterMetadata> readVariablesMetadata(InputStream iStream) throws IOException
	{
		int count  = PDataStream.readInt(iStream);
		// Unlike readTags and readBindings, a zero count returns an empty list, not null.
		if (count == 0)
			return new ArrayList<ParameterMetadata>();
		
		List<ParameterMetadata> variables = new ArrayList<ParameterMetadata>();
		for (int i = 0; i < count; i++) {
			String name = PDataStream.readUTF(iStream);
			String type = PDataStream.readUTF(iStream);
			// Per-record field order is name, type, class names, namespace, min, max, step,
			// pattern, required, context, label, description, options; the writer must use the
			// same order or every later field is misread.
			List<String> classes = new ArrayList<String>();
			int classesSize = PDataStream.readInt(iStream);
			if (classesSize > 0)
			{
				for (int k = 0; k < classesSize; k++)
				{
					String className = PDataStream.readUTF(iStream);
					classes.add(className);
				}
			}
			
			String namespace = PDataStream.readString(iStream);
			
			String strMin = PDataStream.readString(iStream);
			// The readString fields are treated as possibly null, and only present bounds are
			// parsed into Numbers.
			Number min = (strMin == null) ? null : ParsingUtil.parseNumber(strMin);
			
			String strMax = PDataStream.readString(iStream);
			Number max = (strMax == null) ? null : ParsingUtil.parseNumber(strMax);
			
			String strStep = PDataStream.readString(iStream);
			Number step = (strStep == null) ? null : ParsingUtil.parseNumber(strStep);
			String pattern = PDataStream.readString(iStream);
			boolean required = PDataStream.readBoolean(iStream);
			String context = PDataStream.readString(iStream);
			String label = PDataStream.readString(iStream);
			String description = PDataStream.readString(iStream);
			
			// Options stays null when its count is zero or negative, whereas classes is always a
			// list.
			List<String> options = null;
			int optionsSize = PDataStream.readInt(iStream);
			if(optionsSize > 0) {
				options = new ArrayList<String>(optionsSize);
				for (int k = 0; k < optionsSize; k++) {
					options.add(PDataStream.readUTF(iStream));
				}
			}
			// Enum valueOf throws IllegalArgumentException if the stored type name matches no
			// constant.
			ParameterMetadata variable = new ParameterMetadata(name, 
					ParameterMetadata.Type.valueOf(type), 
					classes, namespace, context, required, label, description, 
					pattern, min, max, step, options);
			
			variables.add(variable);
		}
		
		return variables;
	}
	
	/**
	 * 
	 * @param iStream - the data stream with the instruction metadata
	 * @return - the list of instructions from the data stream
	 */
	public static List<Instruction> readInstructions(InputStream iStream) throws IOException
	{
		int count  = PDataStream.readInt(iStream);
		// The count doubles as the initial capacity, so a negative count makes the ArrayList
		// constructor throw.
		List<Instruction> instructions = new ArrayList<Instruction>(count);
		for (int i = 0; i < count; i++) {
			String id = PDataStream.readUTF(iStream);
			String typeUID = PDataStream.readUTF(iStream);
			String label = PDataStream.readString(iStream);
            String description = PDataStream.readString(iStream);
			
			// May be null when the instruction was stored with zero bindings.
			Set<InputBinding> bindings = readBindings(iStream);
			
			Instruction action = new Instruction(id, typeUID, label, description, bindings);
			instructions.add(action);
		}
		
		return instructions;
	}
	
	/**
	 * 
	 * @param iStream - the data stream with the instruction metadata
	 * @return the input bindings from the data stream
	 */
	public static Set<InputBinding> readBindings(InputStream iStream) throws IOException
	{
		int count  = PDataStream.readInt(iStream);
		if (count == 0)
			return null;
		
		Set<InputBinding> bindings = new HashSet<InputBinding>();
		for (int i = 0; i < count; i++) {
			String id = PDataStream.readUTF(iStream);
			String type = PDataStream.readUTF(iStream);
			String source = PDataStream.readString(iStream);
			InputBinding.Type bindingType = InputBinding.Type.valueOf(type);
			
			// Only CONSTANT sources are rewritten; every other binding type keeps its raw source.
			if(bindingType == InputBinding.Type.CONSTANT)
			{
				source = parseStringAsJson(source);
			}
			
			bindings.add(new InputBinding(id, bindingType, source));
		}
		return bindings;
	}
	
	static String parseStringAsJson(String source)
	{
    	try {
			JsonParser jsonParser = new JsonParser();
			// Re-serializing the Gson tree gives compact JSON, e.g. { "a" : 1 } becomes {"a":1};
			// any exception falls back to the two-argument form with isTextType true.
			JsonElement jsonTree = jsonParser.parse(source);
			return jsonTree.toString();
		}
		catch (Exception e) {
			return parseStringAsJson(source, true);
		}
	}
	
	/**
	 * Null passes through unchanged; isTextType decides whether non-array text is wrapped by
	 * stringAsJSON.
	 */
	static String parseStringAsJson(String source, boolean isTextType)
	{
		if (source == null)
			return source;
		
		// If array conversion throws JSONException, control falls through to the text handling
		// below.
		if(maybeJSONArray(source)) {
			try{
				JSONArray jsonArray = patchJSONArray(source);
				return jsonArray.toString();
			}
			catch (JSONException e) 
			{
				//ignore it. If cannot convert as array, could try validate it as string value.
			}
		}
		
		if(isTextType) {
			source = ReferenceUtil.stringAsJSON(source);
		}
		
		return source;
	}
	
	private static boolean maybeJSONArray(String value) {
		if(value == null || value.length() == 0) { 
			return false; 
		}
		// Only the first and last characters are checked, so "[a] [b]" also qualifies.
		if((value.charAt(0) == '[') && (value.charAt(value.length() - 1) == ']')) {
			return true;
		}
		return false;
	}
	
	private static JSONArray patchJSONArray(Object value) {
		if(value instanceof JSONArray) {
			return (JSONArray)value;
		}
		if(value == null || value.toString().isEmpty()) { 
			return new JSONArray(); 
		}
		if(value instanceof String) {
			JsonElement jsonTree = null;
			try{
				JsonParser jsonParser = new JsonParser();
				jsonTree = jsonParser.parse((String)value);
			} catch (Exception e) {
				//ignore it
			}
			
			// Input Gson already accepts as an array is handed to org.json unchanged.
			if(jsonTree != null && jsonTree.isJsonArray()) {
				return new JSONArray((String)value);
			}
			//unquoted elements such as [abc,xyz] are invalid input, so quote each element to get a valid json array
			try {
				// For example, [abc,xyz] is rebuilt as ["abc","xyz"].
				return formatAsJsonArray((String)value);
			} catch (Exception e) {
				//fall back to parsing the raw value
				return new JSONArray((String)value);
			}
		}
		return new JSONArray(value);
	}
	
	private static JSONArray formatAsJsonArray(String value) {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		if(value.charAt(0) == '[') {
			// Elements are split on every comma and are neither trimmed nor escaped, so [a, b]
			// becomes ["a"," b"], and an element containing a quote makes the JSONArray
			// constructor throw.
			String [] elements = value.substring(1, value.length() - 1).split(",");
			for (int i = 0; i < elements.length; i++) {
				sb.append('"').append(elements[i]).append('"');
				if(i < (elements.length -1)) {
					sb.append(',');
				}
			}
		}
		else {
			// Non-bracketed input becomes a one-element array; patchJSONArray only passes
			// bracketed strings.
			sb.append('"').append(value).append('"');
		}
		sb.append(']');
		return new JSONArray(sb.toString());
	}
}
