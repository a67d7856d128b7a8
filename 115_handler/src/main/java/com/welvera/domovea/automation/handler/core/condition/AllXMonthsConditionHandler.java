/*
 * Condition that holds on a repeating cycle of months counted from a start date, until the
 * configured end date. Configuration is read and checked once in the constructor, which throws on
 * a missing startDate. Each isSatisfied call measures the month distance from the start to now and
 * requires it to be a multiple of allXMonths.
 */
package com.welvera.domovea.automation.handler.core.condition;

import com.welvera.domovea.automation.handler.type.condition.AllXMonthsConditionConstants;
import com.welvera.domovea.automation.handler.util.ConfigurationUtil;
import com.welvera.domovea.system.datetime.util.CalendarUtil;

import java.util.Calendar;
import java.util.Map;

import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.config.core.Configuration;

public class AllXMonthsConditionHandler extends AbstractConditionHandler implements AllXMonthsConditionConstants {

	private Calendar startDate;
	private Calendar endDate;
	private int allXMonths;

	public AllXMonthsConditionHandler(Condition module) {
		super(module);
		this.startDate = null;
		this.endDate = null;
		this.allXMonths = -1;
		// Called last in the constructor; an exception here means the handler is never created.
		verifyConfigurationModule(module.getConfiguration());
	}

	private final void verifyConfigurationModule(Configuration configuration) {
		if (configuration.get("startDate") == null) {
			throw new IllegalArgumentException(getMessageForParameterNull("startDate"));
		}
		this.startDate = ConfigurationUtil.parseCalendar(configuration, "startDate", "yyyy-MM-dd",
				this.getClass());
		this.endDate = ConfigurationUtil.parseCalendar(configuration, "endDate", "yyyy-MM-dd", this.getClass());
		this.allXMonths = ConfigurationUtil.getIntGreaterThanZero(configuration, "allXMonths",
				this.getClass());
	}

	/**
	 * The condition is satisfied when the current date is between the start and end dates
	 * And the (current date minus start date) modulo allXMonths equals to zero
	 */
	@Override
	public boolean isSatisfied(Map<String, Object> context) {
		Calendar currentDate = CalendarUtil.getInstance();
		long months = CalendarUtil.monthsBetween(this.startDate, currentDate);
		// Example with allXMonths 2: months 0, 2 and 4 after the start pass, and month 3 gives 3 %
		// 2 = 1 and fails. How partial months count is decided by CalendarUtil.monthsBetween.
		return CalendarUtil.between(this.startDate, currentDate, this.endDate) && months % this.allXMonths == 0;
	}

}
