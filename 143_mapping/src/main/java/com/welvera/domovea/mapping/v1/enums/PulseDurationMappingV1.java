/*
 * evaluateDuration returns the Integer each constant was built with, from 500 for HALFASECOND up
 * to 30000 for THIRTYSECONDS.
 */
package com.welvera.domovea.mapping.v1.enums;

/**
 * Maps each <code>v1</code> pulse duration to its length in milliseconds.
 */
public enum PulseDurationMappingV1 {

	HALFASECOND(500),
	ONESECOND(1000),
	TWOSECONDS(2000),
	THREESECONDS(3000),
	FOURSECONDS(4000),
	FIVESECONDS(5000),
	TENSECONDS(10000),
	FIFTYSECONDS(15000),
	TWENTYSECONDS(20000),
	THIRTYSECONDS(30000);
				      
    /**
     * The field is boxed, yet it is never null, since every constant passes a literal.
     */
    Integer duration;

    PulseDurationMappingV1(Integer duration){
        this.duration=duration;
    }

    public Integer evaluateDuration(){
        return duration;
    }
}
