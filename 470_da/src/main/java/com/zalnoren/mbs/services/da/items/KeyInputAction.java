package com.zalnoren.mbs.services.da.items;

import com.zalnoren.mbs.services.fim.annotations.Version;

/** Specifies an input action performed by a key. */
@Version("1.0.0")
public enum KeyInputAction {
	
	/** The key is pressed. */
	PRESSED,
	
	/** The key is long pressed. */
	LONG_PRESSED,
	
	/** The key is being held. */
	HELD,
	
	/** The key is released. */
	RELEASED;
}
