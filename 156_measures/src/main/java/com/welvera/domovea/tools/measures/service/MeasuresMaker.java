/*
 * Declares the functional-item contract for a tool that builds synthetic measure histories for a
 * device. Its state is exposed as named properties. Four read-only ones report whether generation
 * is running, its last result, and any pending scheduled task. Three read-write ones hold the
 * start date, device uid and measure type that the scheduled task uses. Operations generate a
 * history at once from a start date, schedule that generation for a later instant, or cancel the
 * schedule.
 */
package com.welvera.domovea.tools.measures.service;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Map;

import org.joda.time.DateTime;

@Item
@Name("Functional Measure Item Factory")
@Version("1.0.0")
public interface MeasuresMaker extends FunctionalItem {
    
    /**
     * The service uid
     */
    public static final String MEASURES_MAKER_UID = "fim:tools:MeasuresMaker";

    /*
     * Getters/Setters
     */
    /**
     * Is making
     */
    @Property(access = "RE")
    @Description("Is making measure history")
    public static final String PROPERTY_IS_MAKING = "isMaking";

    /**
     * Outcome of the most recent generation, exposed read-only like the three properties after it.
     */
    @Property(access = "RE")
    @Description("Result last generation")
    public static final String PROPERTY_RESULT_LAST_GENERATION = "resultLastGeneration";

    /**
     * True while a generation is scheduled and has not yet run or been cancelled.
     */
    @Property(access = "RE")
    @Description("Has scheduled task")
    public static final String PROPERTY_HAS_SCHEDULED_TASK = "hasScheduledTask";
    
    /**
     * Instant at which the pending generation will run.
     */
    @Property(access = "RE")
    @Description("Next scheduled task date")
    public static final String PROPERTY_NEXT_SCHEDULED_TASK_DATE = "nextScheduledTaskDate";

    /**
     * This property and the next two have setters below; the scheduled task reads all three when
     * it fires.
     */
    @Property(access = "RWE")
    @Description("Begin date of the scheduled task")
    public static final String PROPERTY_DATE_BEGIN_SCHEDULED_TASK = "dateBeginScheduledTask";
    
    /**
     * Device whose measure history the scheduled task generates.
     */
    @Property(access = "RWE")
    @Description("Device uid of the scheduled task")
    public static final String PROPERTY_DEVICE_UID_SCHEDULED_TASK = "deviceUidScheduledTask";
    
    /**
     * Type of measure the scheduled task creates when the device has none.
     */
    @Property(access = "RWE")
    @Description("Measure type of the scheduled task")
    public static final String PROPERTY_MEASURE_TYPE_SCHEDULED_TASK = "measureTypeScheduledTask";
    
    /**
     * @return <code>true</code> if measure maker is making history, <code>false</code> otherwise
     */
    @Getter(PROPERTY_IS_MAKING)
    public boolean getIsMaking();

    /**
     * String keys and values describing the last run, such as its status and timing.
     */
    @Getter(PROPERTY_RESULT_LAST_GENERATION)
    public Map<String, String> getResultLastGeneration();

    @Getter(PROPERTY_HAS_SCHEDULED_TASK)
    public boolean getHasScheduledTask();
    
    /**
     * Text form of the instant, or null when none is set.
     */
    @Getter(PROPERTY_NEXT_SCHEDULED_TASK_DATE)
    public String getNextScheduledTaskDate();

    /**
     * Text form of the history start the scheduled task will use.
     */
    @Getter(PROPERTY_DATE_BEGIN_SCHEDULED_TASK)
    public String getDateBeginScheduledTask();

    /**
     * Takes the start date as a day-only date string.
     */
    @Setter(PROPERTY_DATE_BEGIN_SCHEDULED_TASK)
    public void setDateBeginScheduledTask(String dateBeginScheduledTask);
    
    @Getter(PROPERTY_DEVICE_UID_SCHEDULED_TASK)
    public String getDeviceUidScheduledTask();

    @Setter(PROPERTY_DEVICE_UID_SCHEDULED_TASK)
    public void setDeviceUidScheduledTask(String deviceUidScheduledTask);
    
    @Getter(PROPERTY_MEASURE_TYPE_SCHEDULED_TASK)
    public String getMeasureTypeScheduledTask();

    @Setter(PROPERTY_MEASURE_TYPE_SCHEDULED_TASK)
    public void setMeasureTypeScheduledTask(String measureTypeScheduledTask);
    
    /*
     * Operations
     */
    /**
     * Create measure history and generate data.
     * 
     * @param date date begin of the history
     * @param measureType measure type
     * @param deviceUid device uid
     */
    @Operation
    @Description("Create measure and generate data.")
    public boolean createMeasureAndGenerateRandomData(@Description("The date.")
    String date, @Description("The measure type.")
    String measureType, @Description("The device UID.")
    String deviceUid);
    

    /**
     * Schedule create data  on begin date property {@link MeasuresMaker#PROPERTY_DATE_BEGIN_SCHEDULED_TASK},
     * device uid property {@link MeasuresMaker#PROPERTY_DEVICE_UID_SCHEDULED_TASK}
     * and measure type property {@link MeasuresMaker#PROPERTY_MEASURE_TYPE_SCHEDULED_TASK}.
     */
    @Operation
    @Description("Schedule create measure and generate data.")
    public void scheduleCreateData(
            @Description("The date.")
            String date);
    
    /**
     * Remove scheduled task. 
     */
    @Operation
    @Description("Stop schedule create measure and generate data.")
    public void stopScheduleCreateData();
    
    
    public boolean createMeasureAndGenerateRandomData(DateTime dateStart, String measureType, String deviceUid);
}
