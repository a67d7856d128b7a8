/*
 * Occurrence rules that XMLTagValidator.check tests a tag count against.
 */
package com.zalnoren.mbs.impl.services.da.common.xml.validator;

public enum Strategy {
	ZERO_OR_ONE, ZERO_OR_MANY, ONE_OR_MANY, MANDATORY;
}
