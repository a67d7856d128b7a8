package com.zalnoren.util.measurements;

/**
 * Service that records time stamped notes ("measurements") of what the modules of the program
 * are doing, for profiling.
 */
public interface Measurements {

	/**
	 * Records a note of the module with the current time.
	 *
	 * @param module the name of the module that measures
	 * @param text what happens now
	 */
	public void measureNow(String module, String text);
}
