package com.zalnoren.syncml.common.protocol;

import java.io.Serializable;

/**
 * <code>CommandIdGenerator</code> class represents a simple generator of
 * unique identifiers to be used when creating command elements and messages.
 */
public class CommandIdGenerator implements Serializable {

	/**
	 * Command and message identifiers come from separate counters, so each sequence starts at 1
	 * independently.
	 */
	private final IdGenerator idGenerator;
	private final IdGenerator msgIDGenerator;

    /**
     * Holds the last value returned by next, or null until next is first called.
     */
    private String currentId = null;
    private String currentMsgId = null;

    /**
     * Creates a new instance of this class.
     */
    public CommandIdGenerator() {
        idGenerator = new SimpleIdGenerator();
        msgIDGenerator = new SimpleIdGenerator();
    }

    /**
     * Generates a next command identifier from the <i>cmd</i>
     * identifier space.
     *
     * @param cmd    the command name.
     * @return       a next identifier.
     */
    public synchronized String next(String cmd) {
        // The command name is prefixed to the bare counter value, so next("Add") after one earlier
        // call gives "Add2"; all command names share one counter.
        return currentId = cmd + idGenerator.next();
    }

    /**
     * Resets the current command identifier. This member will reset to an
     * initial value the value of any generated command identifiers. Will reset
     * any generated message identifiers too.
     */
    public synchronized void reset() {
        // Only the counters are reset; currentCmdID and currentMsgID keep returning the last
        // generated values until next or nextMsgID is called again.
        idGenerator.reset();
        msgIDGenerator.reset();
    }

    /**
     * Returns the current command identifier.
     *
     * @return  the current command identifier.
     */
    public synchronized String currentCmdID() {
        return currentId;
    }
    
    /**
     * Generates a next message identifier from the <i>message</i> identifier
     * space.
     *
     * @return     a next message identifier.
     */
    public synchronized String nextMsgID() {
        // Message identifiers are bare counter values with no prefix, "1", "2", and so on.
        return currentMsgId = msgIDGenerator.next();
    }
    
	/**
	 * Returns the current Message identifier.
	 * 
	 * @return the current Message identifier
	 */
	public synchronized String currentMsgID() {
		return currentMsgId;
	}
}
