/*
 * Error descriptor that AbstractDomoveaException reads to build its JSON message.
 */
package com.welvera.domovea.utils.enums;

import java.io.Serializable;

public interface DomoveaExceptionEnum extends Serializable {

    String getErrorMessageKey();

    int getErrorCode();

    boolean getIsDisplayException();

    String[] getErrorMessageParameters();

}
