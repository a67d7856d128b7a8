/*
 * Lifecycle states a report can take; nothing here enforces the transitions between them.
 */
package com.hg.osgi.fwk.services.reportmanager.entity;

public enum ReportState {
    IDLE,
    DONE,
    RUNNING,
    FAILED,
    CANCELED
}
