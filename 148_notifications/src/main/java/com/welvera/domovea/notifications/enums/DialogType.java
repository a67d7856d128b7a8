/*
 * Declares an enum of four dialog constants, with no fields or methods.
 */
package com.welvera.domovea.notifications.enums;

public enum DialogType {
    OK,
    WAIT_OK,
    WAIT_YES_NO,
    WAIT_OK_CANCEL
}
