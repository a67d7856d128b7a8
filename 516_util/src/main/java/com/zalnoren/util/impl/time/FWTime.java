/*
 * Reads a tick count through native code; the static initializer loads the time library and starts
 * the timer before any reading.
 */
package com.zalnoren.util.impl.time;

import com.zalnoren.util.time.Time;

public class FWTime extends Time {

	static {
		System.loadLibrary("time");
		initTimer();
	}

	private static native int initTimer();

	protected native long getTickCount();

    public static void main (String [] argv) {

    	FWTime t = new FWTime();
    	// Prints readings forever and never returns.
    	while (true) {
    		System.out.println(t.getTickCount());

    	}
    }
}
