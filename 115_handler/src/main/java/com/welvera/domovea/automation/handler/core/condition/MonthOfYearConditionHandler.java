/*
 * Condition that holds during one configured month of the year, read once at construction with
 * bounds 1 and 12.
 */
package com.welvera.domovea.automation.handler.core.condition;

import com.welvera.domovea.automation.handler.type.condition.MonthOfYearConditionConstants;
import com.welvera.domovea.automation.handler.util.ConfigurationUtil;
import com.welvera.domovea.system.datetime.util.DateTimeUtil;

import java.util.Map;

import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.config.core.Configuration;
import org.joda.time.DateTime;

public class MonthOfYearConditionHandler extends AbstractConditionHandler implements MonthOfYearConditionConstants {

	private int monthOfYear;

	public MonthOfYearConditionHandler(Condition module) {
		super(module);
		verifyConfigurationModule(module.getConfiguration());
	}

	private final void verifyConfigurationModule(Configuration configuration) {
		this.monthOfYear = ConfigurationUtil.getInt(configuration, "monthOfYear", 1, 12, this.getClass());
	}

	@Override
	public boolean isSatisfied(Map<String, Object> context) {
		DateTime now = DateTimeUtil.getNow();
		// Joda-Time numbers months from 1, matching the configured range, unlike
		// java.util.Calendar, which counts from 0. For example, monthOfYear 3 matches March.
		return this.monthOfYear == now.getMonthOfYear();
	}

}
