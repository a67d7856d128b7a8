/*
 * Builds handlers for seven calendar and interval condition types, choosing the handler class by
 * exact match on the module's type UID. Unlike the action factory, it needs no injected services:
 * each handler is built from the Condition alone. The inherited create path supplies the type and
 * logs an error when no handler comes back.
 */
package com.welvera.domovea.automation.handler.core;

import com.welvera.domovea.automation.handler.core.condition.AbstractConditionHandler;
import com.welvera.domovea.automation.handler.core.condition.AllXDaysConditionHandler;
import com.welvera.domovea.automation.handler.core.condition.AllXMonthsConditionHandler;
import com.welvera.domovea.automation.handler.core.condition.AllXWeeksConditionHandler;
import com.welvera.domovea.automation.handler.core.condition.DayOfMonthConditionHandler;
import com.welvera.domovea.automation.handler.core.condition.IntervalConditionHandler;
import com.welvera.domovea.automation.handler.core.condition.MonthOfYearConditionHandler;
import com.welvera.domovea.automation.handler.core.condition.RankDayOfWeekConditionHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.automation.Module;
import org.eclipse.smarthome.automation.handler.ModuleHandler;
import org.eclipse.smarthome.automation.handler.ModuleHandlerFactory;
import org.osgi.service.component.annotations.Component;

@Component(immediate = true)
public class ConditionHandlerFactory extends AbstractModuleHandlerFactory implements ModuleHandlerFactory {

	/**
	 * Fixed once at class load and wrapped read-only. getTypes and internalCreate must list the
	 * same strings for a type to be both advertised and buildable.
	 */
	private static final Collection<String> moduleHandlerTypes;

	static {
		List<String> temp = new ArrayList<String>();
		temp.add("domovea.AllXDaysCondition");
		temp.add("domovea.AllXWeeksCondition");
		temp.add("domovea.AllXMonthsCondition");
		temp.add("domovea.RankDayOfWeekCondition");
		temp.add("domovea.IntervalCondition");
		temp.add("domovea.DayOfMonthCondition");
		temp.add("domovea.MonthOfYearCondition");
		moduleHandlerTypes = Collections.unmodifiableCollection(temp);
	}

	@Override
	public Collection<String> getTypes() {
		// A new list per call keeps callers from altering the shared collection.
		return new ArrayList<String>(moduleHandlerTypes);
	}

	@Override
	protected ModuleHandler internalCreate(String type, Module module, String ruleUID) {
		// Logged at info for every creation request, including types that end up unsupported.
		logger.info(this.getClass() + " : " + type + " creating..");

		// Stays null for any unlisted type. The cast to Condition throws ClassCastException if a
		// listed type arrives on a module that is not a Condition.
		AbstractConditionHandler handler = null;

		if (type.equals("domovea.AllXDaysCondition")) {
			handler = new AllXDaysConditionHandler((Condition) module);
		} else if (type.equals("domovea.AllXWeeksCondition")) {
			handler = new AllXWeeksConditionHandler((Condition) module);
		} else if (type.equals("domovea.AllXMonthsCondition")) {
			handler = new AllXMonthsConditionHandler((Condition) module);
		} else if (type.equals("domovea.RankDayOfWeekCondition")) {
			handler = new RankDayOfWeekConditionHandler((Condition) module);
		} else if (type.equals("domovea.IntervalCondition")) {
			handler = new IntervalConditionHandler((Condition) module);
		} else if (type.equals("domovea.DayOfMonthCondition")) {
			handler = new DayOfMonthConditionHandler((Condition) module);
		} else if (type.equals("domovea.MonthOfYearCondition")) {
			handler = new MonthOfYearConditionHandler((Condition) module);
		}

		return handler;
	}

}
