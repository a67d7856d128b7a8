package com.zalnoren.mbs.services.automation.handler.core.builder;

import com.zalnoren.mbs.services.automation.Instruction;

/**
 * The documentation for this class can be found in the core automation's
 * specification.
 */
public final class TriggerSunPosition
	extends					SunPositionInstruction<TriggerSunPosition>
{

	/**
	 * Creates a new specific instruction by specifying the unique (in its
	 * trigger) identifier of the created instruction.
	 *
	 * @param id unique (in its trigger) instruction identifier
	 */
	public TriggerSunPosition(String id) {
		// The last argument is the mandatory field name; event() is inherited and must write under
		// the same key.
		super(id, "trigger.SunPosition", "event");
	}

	/**
	 * Creates a new specific instruction by specifying the unique (in its
	 * trigger) identifier of the created instruction and the mandatory
	 * settings.
	 *  
	 * @param id unique (in its trigger) instruction identifier
	 * @param event sun trigger event type
	 */
	public TriggerSunPosition(String id, String event) {
		// The id is set first so the inherited event() setter acts on an initialised instruction.
		this(id);
		event(event);
	}

	/**
	 * Creates a new specific instruction by specifying the specific
	 * instruction from which it will copy the fields. The new
	 * instruction will have different id but the values are shared
	 * from the source instruction.
	 * 
	 * @param src the source instruction from which to copy fields
	 */
	public TriggerSunPosition(Instruction src) {
		// A null source gives a null id; copy then receives null as given.
		this((src != null) ? src.getId() : null);
		copy(src);
	}

}
