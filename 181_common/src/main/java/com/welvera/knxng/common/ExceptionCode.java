package com.welvera.knxng.common;

/**
 * Generic Interface for Exceptions
 * Implementing enums can further specify reasons certain Exceptions were thrown
 *
 */
public interface ExceptionCode {

}
