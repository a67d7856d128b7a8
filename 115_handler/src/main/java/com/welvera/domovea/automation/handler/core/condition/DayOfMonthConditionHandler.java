/*
 * Condition that holds on one configured day of the month, read once at construction with bounds 1
 * and 31. When the current month has fewer days than that, the month's last day stands in for it.
 */
package com.welvera.domovea.automation.handler.core.condition;

import com.welvera.domovea.automation.handler.type.condition.DayOfMonthConditionConstants;
import com.welvera.domovea.automation.handler.util.ConfigurationUtil;
import com.welvera.domovea.system.datetime.util.DateTimeUtil;

import java.util.Map;

import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.config.core.Configuration;
import org.joda.time.DateTime;

public class DayOfMonthConditionHandler extends AbstractConditionHandler implements DayOfMonthConditionConstants {

	private int dayOfMonth;

	public DayOfMonthConditionHandler(Condition module) {
		super(module);
		verifyConfigurationModule(module.getConfiguration());
	}

	private final void verifyConfigurationModule(Configuration configuration) {
		this.dayOfMonth = ConfigurationUtil.getInt(configuration, "dayOfMonth", 1, 31, this.getClass());
	}

	/**
	 * If dayOfMonth is greater than the number of days of the month, consider
	 * lastDayOfMonth: => satisfied = today = lastDayOfMonth
	 * 
	 * Otherwise: => satisfied = today = dayOfMonth
	 * 
	 */
	@Override
	public boolean isSatisfied(Map<String, Object> context) {
		DateTime now = DateTimeUtil.getNow();
		// withMaximumValue moves to the last day of the current month, e.g. the 30th in a 30-day
		// month.
		DateTime endOfMonth = now.dayOfMonth().withMaximumValue();
		// Example with dayOfMonth 31: in a 30-day month 30 < 31, so the 30th passes through the
		// first clause; in a 31-day month only the 31st matches, through the second.
		return ((endOfMonth.getDayOfMonth() < this.dayOfMonth) && (now.getDayOfMonth() == endOfMonth.getDayOfMonth()))
				|| (now.getDayOfMonth() == this.dayOfMonth);
	}

}
