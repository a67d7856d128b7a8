/*
 * Pairs each exception category with a fixed status number: BAD_REQUEST carries 400, EXCEPTION
 * carries 500.
 */
package com.hg.hagerpilot.handover.enums;

public enum HandoverExceptionCode {
   
    BAD_REQUEST(400),
    EXCEPTION(500);
    
    private int code;
    
    HandoverExceptionCode(final int value) {
        this.code = value;
    }
    
    /**
     * @return the code
     */
    public int getCode() {
        return code;
    }
}
