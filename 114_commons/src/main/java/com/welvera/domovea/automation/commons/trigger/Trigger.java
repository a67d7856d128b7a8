package com.welvera.domovea.automation.commons.trigger;

import com.welvera.domovea.automation.commons.descriptor.ScheduledDateDescriptor;
import com.welvera.domovea.automation.commons.enums.Category;
import com.welvera.domovea.automation.commons.enums.TriggerType;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Common contract for trigger implementations. getScheduledDates and getNextScheduledDates both
 * return lists of ScheduledDateDescriptor, one for an explicit period and one for a number of days
 * ahead. The result of getCorrespondingSmartHome is keyed by Category, and its documentation rules
 * out smart home objects for VALUE triggers.
 */
public interface Trigger {

    /**
     * @return a Map with domovea objects grouped by {@link Category} (sensors, actuators, any sensors and actuators, value) and their corresponding smart home.<br />
     *         This method does not return any smart home object when trigger type is {@link TriggerType#VALUE VALUE}.
     */
    Map<Category, List<?>> getCorrespondingSmartHome();

    
    /** @return the number of triggers. */
    int getTriggerCount();
    
    /**
     * Indicates if one or several trigger conditions depend on GPS coordinates that must be verified.
     * 
     * @return true if a trigger condition depends on GPS coordinates that must be verified.
     */
    boolean hasGpsCoordinates();

    /**
     * @return the List of UID to verify for Automation Validation.
     */
    List<String> getUIDsToVerifyForValidation();

    /**
     * Method to get Scheduled Dates for a given period of time.
     * 
     * @param startDate Start date of the period to check.
     * @param endDate End date of the period to check.
     * @return the list of Scheduled Dates (if any) for the specified timeframe.
     */
    List<ScheduledDateDescriptor> getScheduledDates(DateTime startDate, DateTime endDate);
    
    /**
     * Method to get Scheduled Dates for the next X days.
     * 
     * @param nbDaysAhead Number of days ahead to check scheduled dates.
     * @return the list of Scheduled Dates (if any).
     */
    List<ScheduledDateDescriptor> getNextScheduledDates(int nbDaysAhead);
    
    /**
     * 
     * @param type The TriggerType we want to check.
     * @return True if the Trigger is of the specified type, False otherwise.
     */
    boolean isTrigger(TriggerType type);

}
