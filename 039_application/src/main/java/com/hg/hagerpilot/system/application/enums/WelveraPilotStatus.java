package com.hg.hagerpilot.system.application.enums;

/**
 * Lifecycle states reported through the status property of the WelveraPilot service.
 */
public enum WelveraPilotStatus {
	STARTING, RESETTING, IMPORTING, ACTIVE, STOPPING;
}
