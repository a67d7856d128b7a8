/*
 * Gson fills these fields by key name; a non-null templateUID makes ParsingUtil build the rule
 * from that template and configuration.
 */
package com.zalnoren.mbs.impl.services.automation.core.parser;

import com.zalnoren.mbs.services.automation.Instruction;

import java.util.Map;

// layout for Gson
class RuleJsonData {
	String						uid;
	String						name;
	String						description;
	String						templateUID;
	String[]					tags;
	Instruction[]				triggers;
	Instruction[]				flow;
	Map<String, Object> 		configuration;
}
