package com.zalnoren.mbs.services.automation.handler.history.builder;

import static com.zalnoren.mbs.services.automation.handler.history.HistoryConstants.*;

import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.handler.core.builder.AbstractInstruction;
import com.zalnoren.mbs.services.automation.handler.history.HistoryConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * The documentation for this class can be found in the history service
 * specification.
 */
public final class ActionHistoryRemoveEntry
	extends					AbstractInstruction<ActionHistoryRemoveEntry>
{

	/**
	 * Creates a new specific instruction by specifying the unique (in its
	 * rule) identifier of the created instruction.
	 *
	 * @param id unique (in its rule) instruction identifier
	 */
	public ActionHistoryRemoveEntry(String id) {
		// Only the namespace filter is mandatory; every other query field is optional.
		super(id, HISTORY_REMOVE_ACTION_UID, QUERY_NAMESPACE_FILTER);
	}

	/**
	 * Creates a new specific instruction by specifying the unique (in its
	 * rule) identifier of the created instruction and the mandatory
	 * settings.
	 *  
	 * @param id unique (in its rule) instruction identifier
	 * @param namespaceFilter the namespaces for the specified action history remove entry
	 */	
	public ActionHistoryRemoveEntry(String id, String namespaceFilter) {
		// The id is set first so namespaceFilter() acts on the built instance.
		this(id);
		namespaceFilter(namespaceFilter);
	}

	/**
	 * Creates a new specific instruction by specifying the specific
	 * instruction from which it will copy the fields. The new
	 * instruction will have different id but the values are shared
	 * from the source instruction.
	 * 
	 * @param src the source instruction from which to copy fields
	 */
	public ActionHistoryRemoveEntry(Instruction src) {
		// A null source gives a null id; copy then receives null as given.
		this((src != null) ? src.getId() : null);
		copy(src);
	}
	
	/**
	 * Sets the namespaces of the history entries which should be removed.
	 * 
	 * @param namespaceFilter the namespaces for the specified action history remove entry
	 * @return this instruction
	 * @throws IllegalArgumentException if the namespaceFilter is <code>null</code> or
	 * an empty string
	 */
	public ActionHistoryRemoveEntry namespaceFilter(String namespaceFilter) {
		// Null and "" are rejected; the filter text itself is not parsed here.
		if (namespaceFilter == null || namespaceFilter.isEmpty()) {
			throw new IllegalArgumentException("Illegal remove history entry namespace filter '" +namespaceFilter +"'");
		}
		return constant(QUERY_NAMESPACE_FILTER, namespaceFilter);
	}
	
	/**
	 * The same as {@link #namespaceFilter(String)} but sets a parameter from
	 * a value output of some instruction.
	 * @param outputRef the referenced instruction's output for which an
	 * output mapping instruction is created
	 * @param references optional list of inputs or variables on which
	 * depends that output
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry namespaceFilterAsInstruction(String outputRef, String ... references) {
		return instruction(QUERY_NAMESPACE_FILTER, outputRef, references);
	}
	
	/**
	 * The same as {@link #namespaceFilter(String)} but sets a parameter from
	 * a variable.
	 * @param variableId the id of the variable from which the parameter is set
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry namespaceFilterAsVariable(String variableId) {
		return variable(QUERY_NAMESPACE_FILTER, variableId);
	}
	
	/**
	 * Sets the start ID of the history entries which should be removed.
	 * 
	 * @param startId	The starting id of the event range from
	 * 					which to remove events
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry startId(long startId) {
		// Id and time bounds are stored unchecked, so start greater than end is accepted here.
		return constant(QUERY_START_ID, startId);
	}
	
	/**
	 * The same as {@link #startId(long)} but sets a parameter from
	 * a value output of some instruction.
	 * @param outputRef the referenced instruction's output for which an
	 * output mapping instruction is created
	 * @param references optional list of inputs or variables on which
	 * depends that output
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry startIdAsInstruction(String outputRef, String ... references) {
		return instruction(QUERY_START_ID, outputRef, references);
	}
	
	/**
	 * The same as {@link #startId(long)} but sets a parameter from
	 * a system trigger event output.
	 * @param systemOutputId the output of the system trigger event
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry startIdAsSystem(String systemOutputId) {
		return system(QUERY_START_ID, systemOutputId);
	}
	
	/**
	 * The same as {@link #startId(long)} but sets a parameter from
	 * a variable.
	 * @param variableId the id of the variable from which the parameter is set
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry startIdAsVariable(String variableId) {
		return variable(QUERY_START_ID, variableId);
	}
	
	/**
	 * Sets the end ID of the history entries which should be removed.
	 * 
	 * @param endId	The ending id of the event range from
	 * 				which to remove events
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry endId(long endId) {
		return constant(QUERY_END_ID, endId);
	}
	
	/**
	 * The same as {@link #endId(long)} but sets a parameter from
	 * a value output of some instruction.
	 * @param outputRef the referenced instruction's output for which an
	 * output mapping instruction is created
	 * @param references optional list of inputs or variables on which
	 * depends that output
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry endIdAsInstruction(String outputRef, String ... references) {
		return instruction(QUERY_END_ID, outputRef, references);
	}
	
	/**
	 * The same as {@link #endId(long)} but sets a parameter from
	 * a system trigger event output.
	 * @param systemOutputId the output of the system trigger event
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry endIdAsSystem(String systemOutputId) {
		return system(QUERY_END_ID, systemOutputId);
	}
	
	/**
	 * The same as {@link #endId(long)} but sets a parameter from
	 * a variable.
	 * @param variableId the id of the variable from which the parameter is set
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry endIdAsVariable(String variableId) {
		return variable(QUERY_END_ID, variableId);
	}
	
	/**
	 * Sets the start time of the history entries which should be removed.
	 * 
	 * @param startTime The starting timestamp of the time range from
	 * 					which to remove events.
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry startTime(long startTime) {
		return constant(QUERY_START_TIME, startTime);
	}
	
	/**
	 * The same as {@link #startTime(long)} but sets a parameter from
	 * a value output of some instruction.
	 * @param outputRef the referenced instruction's output for which an
	 * output mapping instruction is created
	 * @param references optional list of inputs or variables on which
	 * depends that output
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry startTimeAsInstruction(String outputRef, String ... references) {
		return instruction(QUERY_START_TIME, outputRef, references);
	}
	
	/**
	 * The same as {@link #startTime(long)} but sets a parameter from
	 * a system trigger event output.
	 * @param systemOutputId the output of the system trigger event
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry startTimeAsSystem(String systemOutputId) {
		return system(QUERY_START_TIME, systemOutputId);
	}
	
	/**
	 * The same as {@link #startTime(long)} but sets a parameter from
	 * a variable.
	 * @param variableId the id of the variable from which the parameter is set
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry startTimeAsVariable(String variableId) {
		return variable(QUERY_START_TIME, variableId);
	}
	
	/**
	 * Sets the end time of the history entries which should be removed.
	 * 
	 * @param endTime The ending timestamp of the time range from
	 * 				  which to remove events
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry endTime(long endTime) {
		return constant(QUERY_END_TIME, endTime);
	}
	
	/**
	 * The same as {@link #endTime(long)} but sets a parameter from
	 * a value output of some instruction.
	 * @param outputRef the referenced instruction's output for which an
	 * output mapping instruction is created
	 * @param references optional list of inputs or variables on which
	 * depends that output
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry endTimeAsInstruction(String outputRef, String ... references) {
		return instruction(QUERY_END_TIME, outputRef, references);
	}
	
	/**
	 * The same as {@link #endTime(long)} but sets a parameter from
	 * a system trigger event output.
	 * @param systemOutputId the output of the system trigger event
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry endTimeAsSystem(String systemOutputId) {
		return system(QUERY_END_TIME, systemOutputId);
	}
	
	/**
	 * The same as {@link #endTime(long)} but sets a parameter from
	 * a variable.
	 * @param variableId the id of the variable from which the parameter is set
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry endTimeAsVariable(String variableId) {
		return variable(QUERY_END_TIME, variableId);
	}
	
	/**
	 * Sets the maximum amount of history entries that should be removed.
	 * 
	 * @param limit the maximum amount of history entries that should be removed
	 * @return this instruction
	 * @throws IllegalArgumentException if the limit is below 1
	 */
	public ActionHistoryRemoveEntry limit(int limit) {
		// Zero and negative values are rejected; limit(1) is the smallest accepted.
		if (limit < 1) {
			throw new IllegalArgumentException("The limit should be a positive number");
		}
		return constant(QUERY_LIMIT, limit);
	}
	
	/**
	 * The same as {@link #limit(int)} but sets a parameter from
	 * a value output of some instruction.
	 * @param outputRef the referenced instruction's output for which an
	 * output mapping instruction is created
	 * @param references optional list of inputs or variables on which
	 * depends that output
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry limitAsInstruction(String outputRef, String ... references) {
		return instruction(QUERY_LIMIT, outputRef, references);
	}
	
	/**
	 * The same as {@link #limit(int)} but sets a parameter from
	 * a variable.
	 * @param variableId the id of the variable from which the parameter is set
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry limitAsVariable(String variableId) {
		return variable(QUERY_LIMIT, variableId);
	}
	
	/**
	 * Sets the tokens of the history entries which should be removed.
	 * 
	 * @param tokensFilter the tokens for the specified remove history entry action
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry tokensFilter(String tokensFilter) {
		// Unlike namespaceFilter, null and empty are accepted and stored as given.
		return constant(QUERY_TOKENS_FILTER, tokensFilter);
	}
	
	/**
	 * The same as {@link #tokensFilter(String)} but sets a parameter from
	 * a value output of some instruction.
	 * @param outputRef the referenced instruction's output for which an
	 * output mapping instruction is created
	 * @param references optional list of inputs or variables on which
	 * depends that output
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry tokensFilterAsInstruction(String outputRef, String ... references) {
		return instruction(QUERY_TOKENS_FILTER, outputRef, references);
	}
	
	/**
	 * The same as {@link #tokensFilter(String)} but sets a parameter from
	 * a variable.
	 * @param variableId the id of the variable from which the parameter is set
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry tokensFilterAsVariable(String variableId) {
		return variable(QUERY_TOKENS_FILTER, variableId);
	}

	/**
	 * Sets the properties with which the removing will be ordered.
	 * 
	 * @param orderBy the constants which defines the order
	 * @return this instruction
	 * @throws IllegalArgumentException if the specified array 
	 * is different from the below list.
	 * 						<ul>
	 * 							<li>ORDER_ID_ASC</li>
	 * 							<li>ORDER_ID_DESC</li>
	 * 							<li>ORDER_TIMESTAMP_ASC</li>
	 * 							<li>ORDER_TIMESTAMP_DESC</li>
	 * 							<li>ORDER_NAMESPACE_ASC</li>
	 * 							<li>ORDER_NAMESPACE_DESC</li>
	 * 						</ul>
	 */
	public ActionHistoryRemoveEntry orderBy(String... orderBy) {
		// A null or empty array stores null under the order key, not an empty array.
		if (orderBy == null || 0 == orderBy.length) {
			return constant(QUERY_ORDER_BY, null);
		}
		
		// The list keeps the caller's order, since order matters for sorting, and is used to find
		// duplicates.
		List<String> unique = new ArrayList<String>(orderBy.length);
		String[] stringOrderBy = new String[orderBy.length];
		
		for (String element : orderBy) {
				
			// One null element fails the whole call, and nothing is stored.
			if (element == null) {
				throw new IllegalArgumentException("Cannot sort by a missing (null) order");
			}
				
			// Only the six ORDER_ constants are accepted, by exact string equality.
			if ( !(element.equals(HistoryConstants.ORDER_ID_ASC) || 
				   element.equals(HistoryConstants.ORDER_ID_DESC) ||
				   element.equals(HistoryConstants.ORDER_TIMESTAMP_ASC) || 
				   element.equals(HistoryConstants.ORDER_TIMESTAMP_DESC) || 
				   element.equals(HistoryConstants.ORDER_NAMESPACE_ASC) || 
				   element.equals(HistoryConstants.ORDER_NAMESPACE_DESC))) {

				throw new IllegalArgumentException("Unsupported order provided '" +element +"'");
			}
				
			// A repeated value is rejected even when it is valid, for example ID ascending given
			// twice; opposite directions of one property are both allowed.
			if (unique.contains(element)) {
				throw new IllegalArgumentException("Already contains the '" +element +"'");
			}
				
			// Nothing is stored until every element has passed, so a failing call leaves the
			// earlier order in place.
			unique.add(element);
		}
		
		// The array was sized to orderBy.length and, with no duplicates, unique has the same size,
		// so toArray fills it in place.
		stringOrderBy = unique.toArray(stringOrderBy);
		
		return constant(QUERY_ORDER_BY, stringOrderBy);
	}
	
	/**
	 * The same as {@link #orderBy(String...)} but sets a parameter from
	 * a value output of some instruction.
	 * @param outputRef the referenced instruction's output for which an
	 * output mapping instruction is created
	 * @param references optional list of inputs or variables on which
	 * depends that output
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry orderByAsInstruction(String outputRef, String ... references) {
		// A referenced output skips the checks above; its values are not checked here.
		return instruction(QUERY_ORDER_BY, outputRef, references);
	}
	
	/**
	 * The same as {@link #orderBy(String...)} but sets a parameter from
	 * a variable.
	 * @param variableId the id of the variable from which the parameter is set
	 * @return this instruction
	 */
	public ActionHistoryRemoveEntry orderByAsVariable(String variableId) {
		return variable(QUERY_ORDER_BY, variableId);
	}
	
}
