/*
 * Builds an Instruction from its JSON object. The id and handlerUID go to the constructor, then
 * name, description and bindings are applied only when their keys are present. Each setter returns
 * the instruction to keep, so its result is assigned back to the variable.
 */
package com.zalnoren.mbs.impl.services.automation.core.parser;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zalnoren.mbs.services.automation.InputBinding;
import com.zalnoren.mbs.services.automation.Instruction;

import java.lang.reflect.Type;

/**
 * Deserializes instruction json element to instruction object:<br>
 * <pre>
 * {
 *      "id" : "instructionId",
 *      "handlerUID" : "my.instruction.uid",
 *      "name" : "InstructionName",
 *      "description" : "My instruction description",
 *      "bindings" : [
 *          {
 *              "id" : "paramId",
 *              "type" : "CONSTANT",
 *              "source" : 123
 *          }
 *      ]
 * }
 * </pre>
 */
public class InstructionDeserializer implements JsonDeserializer<Instruction> {
	private static final String	ID				= "id";
	private static final String	HANDLER_UID	    = "handlerUID";
	private static final String	NAME			= "name";
	private static final String	BINDINGS		= "bindings";
	private static final String	DESCRIPTION		= "description";


	@Override
	public Instruction deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		JsonObject container = json.getAsJsonObject();
		Instruction instruction = new Instruction(ParsingUtil.getAsString(container, ID), ParsingUtil.getAsString(container, HANDLER_UID));
		String str = null;
		// A missing name or a JSON null name leaves the instruction unchanged; the same rule holds
		// for the description below.
		if ((str = ParsingUtil.getAsString(container, NAME)) != null) {
			instruction = instruction.name(str);
		}
		if ((str = ParsingUtil.getAsString(container, DESCRIPTION)) != null) {
			instruction = instruction.description(str);
		}
		if (container.has(BINDINGS)) {
			JsonArray bindings = container.getAsJsonArray(BINDINGS);
			// Bindings are read through the shared Gson rather than the context, so each element
			// goes through InputBindingTypeAdapter; the key must hold a JSON array.
			instruction = instruction.bindings(ParsingUtil.getInstance().fromJson(bindings, InputBinding[].class));
		}
		return instruction;
	}

}
