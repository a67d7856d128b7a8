/*
 * Gson fills these fields by key name; variables are read through ParameterMetadataDeserializer,
 * and triggers and flow through InstructionDeserializer.
 */
package com.zalnoren.mbs.impl.services.automation.core.parser;

import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.ParameterMetadata;

// layout for Gson
class TemplateJsonData {
	String						uid;
	String						name;
	String						description;
	String						templateUID;
	String[]					tags;
	ParameterMetadata[] 		variables;
	Instruction[]				triggers;
	Instruction[]				flow;
}
