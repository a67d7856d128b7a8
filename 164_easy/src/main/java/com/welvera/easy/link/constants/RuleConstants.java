/*
 * Non-instantiable holder of a single rule-name string constant.
 */
package com.welvera.easy.link.constants;

public class RuleConstants {

	private RuleConstants() {
	}

	public static final String CONNECTIONCODE_RULE = "ConnectionCodeRule";

}
