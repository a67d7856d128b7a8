/*
 * Error codes that a UserSettingsException can carry.
 */
package com.welvera.knxng.services.usersettings.exception;

import com.hg.osgi.fwk.utils.exception.ExceptionCode;

public enum UserSettingsExceptionCode implements ExceptionCode {
    BAD_REQUEST,
    USER_SETTINGS_NOT_FOUND
}
