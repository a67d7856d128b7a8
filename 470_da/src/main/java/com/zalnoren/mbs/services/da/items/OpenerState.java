package com.zalnoren.mbs.services.da.items;

import com.zalnoren.mbs.services.fim.annotations.Version;

/** 
 * Represents the state of an {@link Opener}.
 */
@Version("1.0.0")
public enum OpenerState {
	
	/** The item is opening. */
	OPENING,
	
	/** The item is open. */
	OPEN,
	
	/** The item is closing. */
	CLOSING,
	
	/** The item is closed. */
	CLOSED,
	
	/** The operation is stopped before it completed the opening or closing. */
	STOPPED,
	
	/** The state is unknown. */ 
	UNDEFINED;
}
