/*
 * Lists the eight handover states that HandoverService and HandoverManagerService read and set.
 */
package com.hg.hagerpilot.handover.enums;

public enum HandoverState {
    FACTORY_NO_INSTALLER_NO_MYHAGER,
    FACTORY_INSTALLER_MYHAGER,
    HANDOVER_IN_PROGRESS_NO_EMAIL,
    HANDOVER_IN_PROGRESS_EMAIL,
    END_USER_NO_ACCOUNT_NO_MYHAGER,
    END_USER_ACCOUNT_MYHAGER,
    INSTALLER_TO_END_USER_ACCOUNT,
    RUNTIME;
}
