/*
 * Pairs each string operation with a format pattern whose %s slots take the operands in order.
 */
package com.welvera.domovea.automation.sequence.enums;

/**
 * String operations possible.
 */
public enum StringOperation {
    
    /** String.concat(otherString). */
    CONCAT("%s.concat(%s)"),
    /** String.replace(oldChar, newChar). */
    REPLACE("%s.replace(%s, %s)");
    
    /**
     * There is one %s per operand, the receiver first: CONCAT needs two values and REPLACE three.
     */
    private final String javascriptFormat;
    
    StringOperation(String javascriptFormat) {
        this.javascriptFormat = javascriptFormat;
    }
    
    /** @return the javascriptFormat */
    public String getJavascriptFormat() {
        return javascriptFormat;
    }
}
