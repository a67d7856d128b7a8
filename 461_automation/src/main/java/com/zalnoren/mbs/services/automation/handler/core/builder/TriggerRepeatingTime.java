package com.zalnoren.mbs.services.automation.handler.core.builder;

import com.zalnoren.mbs.services.automation.Instruction;

/**
 * The documentation for this class can be found in the core automation's
 * specification.
 */
public final class TriggerRepeatingTime
	extends					RepeatingTimeInstruction<TriggerRepeatingTime>
{

	/**
	 * Creates a new specific instruction by specifying the unique (in its
	 * trigger) identifier of the created instruction.
	 *
	 * @param id unique (in its trigger) instruction identifier
	 */
	public TriggerRepeatingTime(String id) {
		// The last argument names the field this instruction treats as mandatory; it must match
		// the key frequency() writes, so a rename of one needs the other.
		super(id, "trigger.RepeatingTime", "frequency");
	}

	/**
	 * Creates a new specific instruction by specifying the unique (in its
	 * trigger) identifier of the created instruction and the mandatory
	 * settings.
	 *  
	 * @param id unique (in its trigger) instruction identifier
	 * @param frequency repeating trigger frequency
	 */
	public TriggerRepeatingTime(String id, String frequency) {
		// The id must be set before frequency() runs, as the setter stores into the instance built
		// here.
		this(id);
		frequency(frequency);
	}

	/**
	 * Creates a new specific instruction by specifying the specific
	 * instruction from which it will copy the fields. The new
	 * instruction will have different id but the values are shared
	 * from the source instruction.
	 * 
	 * @param src the source instruction from which to copy fields
	 */
	public TriggerRepeatingTime(Instruction src) {
		// A null source gives a null id rather than a NullPointerException here; what copy(null)
		// then does is left to the superclass.
		this((src != null) ? src.getId() : null);
		copy(src);
	}

	/**
	 * Sets on how often some action should be performed.
	 * 
	 * @param frequency repeating trigger frequency
	 * @return this instruction
	 * @throws IllegalArgumentException if the specified frequency 
	 * is different from the below list or <code>null</code>.
	 * 						<ul>
	 * 							<li>minutely</li>
	 * 							<li>hourly</li>
	 * 							<li>daily</li>
	 * 							<li>weekly</li>
	 * 							<li>monthly</li>
	 * 							<li>yearly</li>
	 * 						</ul>
	 */
	public TriggerRepeatingTime frequency(String frequency) {
		// Checked first so the equals calls below never run on null.
		if (frequency == null) {
			throw new IllegalArgumentException("Illegal frequency value 'null'");
		}

		// Matching is exact and case sensitive, so "Daily" or " daily" is rejected with the same
		// exception.
		if (!(frequency.equals("minutely") ||
			  frequency.equals("hourly") ||
			  frequency.equals("daily") ||
			  frequency.equals("weekly") ||
			  frequency.equals("monthly") ||
			  frequency.equals("yearly"))) {
			
			throw new IllegalArgumentException("Illegal frequency value '" +frequency +"'");
		}

		// The key must stay equal to the mandatory field name passed to super in the constructor.
		return constant("frequency", frequency);
	}

	/**
	 * The same as {@link #frequency(String)} but sets a parameter from
	 * a variable.
	 *
	 * @param variableId the id of the variable from which the parameter is set
	 * @return this instruction
	 */
	public TriggerRepeatingTime frequencyAsVariable(String variableId) {
		// No check is made here, since the variable's value is only known when the rule runs.
		return variable("frequency", variableId);
	}

}
