/*
 * Three running states: paused, running or stopped; values only, no behaviour.
 */
package com.welvera.txa100.requestresponse.common.constants;

public enum RunningState {
	
	PAUSED,
	RUNNING,
	STOPPED

}
