/*
 * Condition that holds on a repeating cycle of days counted from a start date, until the
 * configured end date. The constructor reads startDate, endDate and allXDays from the module
 * configuration once. isSatisfied then compares today's day distance from the start against the
 * cycle length.
 */
package com.welvera.domovea.automation.handler.core.condition;

import com.welvera.domovea.automation.handler.type.condition.AllXDaysConditionConstants;
import com.welvera.domovea.automation.handler.util.ConfigurationUtil;
import com.welvera.domovea.system.datetime.util.CalendarUtil;

import java.util.Calendar;
import java.util.Map;

import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.config.core.Configuration;

public class AllXDaysConditionHandler extends AbstractConditionHandler implements AllXDaysConditionConstants {

	private Calendar startDate;
	private Calendar endDate;
	private int allXDays;

	public AllXDaysConditionHandler(Condition module) {
		super(module);
		this.startDate = null;
		this.endDate = null;
		this.allXDays = -1;
		// Runs after the fields hold their placeholder values, so bad configuration throws from
		// the constructor and no handler is built.
		verifyConfigurationModule(module.getConfiguration());
	}

	private final void verifyConfigurationModule(Configuration configuration) {
		// Only startDate is checked for absence here; the other two keys go straight to
		// ConfigurationUtil.
		if (configuration.get("startDate") == null) {
			throw new IllegalArgumentException(getMessageForParameterNull("startDate"));
		}
		this.startDate = ConfigurationUtil.parseCalendar(configuration, "startDate", "yyyy-MM-dd",
				this.getClass());
		this.endDate = ConfigurationUtil.parseCalendar(configuration, "endDate", "yyyy-MM-dd", this.getClass());
		this.allXDays = ConfigurationUtil.getIntGreaterThanZero(configuration, "allXDays",
				this.getClass());
	}

	/**
	 * The condition is satisfied when the current date is between the start and end dates
	 * And the (current date minus start date) modulo allXDays equals to zero
	 */
	@Override
	public boolean isSatisfied(Map<String, Object> context) {
		Calendar currentDate = CalendarUtil.getInstance();
		long days = CalendarUtil.daysBetween(this.startDate, currentDate);
		// Both tests must hold. Example with allXDays 3: days 0, 3 and 6 after the start pass,
		// while day 4 gives 4 % 3 = 1 and fails.
		return CalendarUtil.between(this.startDate, currentDate, this.endDate) && days % this.allXDays == 0;
	}

}
