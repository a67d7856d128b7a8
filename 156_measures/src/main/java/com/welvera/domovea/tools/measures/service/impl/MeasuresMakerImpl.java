/*
 * Generates a synthetic measure history for one device. It finds or creates the device's measure
 * item, moves the system date back through the time machine, and steps from a start date up to the
 * real present in deltaT increments. At each step it publishes a generated value as a
 * property-changed event. Generation runs at once through createMeasureAndGenerateRandomData, or
 * later through scheduleCreateData, whose timer callback uses the date, device uid and measure
 * type stored through the property setters. The isMaking and hasScheduledTask flags are both
 * published as properties. They block setters and operations during generation and, except for
 * stopping, while a task is pending.
 */
package com.welvera.domovea.tools.measures.service.impl;

import com.welvera.domovea.devices.manager.DeviceManager;
import com.welvera.domovea.measures.services.DeviceMeasureItem;
import com.welvera.domovea.measures.services.admin.MeasuresAdmin;
import com.welvera.domovea.system.datetime.util.DateTimeUtil;
import com.welvera.domovea.tools.measures.config.MeasuresMakerConfig;
import com.welvera.domovea.tools.measures.generator.ValueGenerator;
import com.welvera.domovea.tools.measures.service.MeasuresMaker;
import com.welvera.domovea.tools.measures.service.generator.impl.GeneratorFactory;
import com.welvera.domovea.tools.timemachine.service.TimeMachine;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.services.impl.AbstractIndependentFunctionalItem;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With an empty service list, Declarative Services registers no OSGi service for this component;
 * immediate activates it as soon as its references are bound.
 */
@Component(
        service = {},
        immediate = true
)
@Designate(ocd = MeasuresMakerConfig.class)
public class MeasuresMakerImpl extends AbstractIndependentFunctionalItem implements MeasuresMaker, TimerListener {

    // Event code handed to the timer when scheduling; timer() matches it to recognise the
    // scheduled generation.
    static final int EVENT_CODE_TIMER_SCHEDULED_TASK = 100;
    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    // Defaults kept until a configuration supplies other values in applyMeasuresMakerConfig.
    private int maxGenerateEnergy = 100;
    private int minGenerateEnergy = 0;
    private double maxGenerateTemperature = 30;
    private double minGenerateTemperature = -5;
    // Step between two generated measures, in milliseconds; the default 60 × 60 × 1000 = 3,600,000
    // is one hour.
    private Long deltaT = 60 * 60 * 1000L;

    // Event property key under which sendEvent puts the time stamp of each generated value.
    private static final String EVENT_FAKE_DATE = "fakeDateTime";

    // True only while createMeasureAndGenerateRandomDataInternal runs; while it is true,
    // checkIsMaking rejects the setters and operations.
    private boolean isMaking;
    // True from scheduleTask until stopScheduleCreateDataInternal; while it is true,
    // checkHasScheduledTask rejects new generations and changes to the scheduled-task properties.
    private boolean hasScheduledTask;
    private DateTime dateBeginScheduledTask;
    private DateTime nextScheduledTaskDate;
    // Measure type and device uid for the scheduled task, set through their property setters and
    // read by scheduleCreateData and timer().
    private String measureType;
    private String deviceUid;
    // Last outcome map, with status, dateStart, dateEnd and duration keys, plus error on failure;
    // null until a first generation.
    private Map<String, String> resultLastGeneration;

    @Reference
    EventAdmin eventAdmin;

    @Reference
    MeasuresAdmin measuresAdmin;

    @Reference
    TimeMachine timeMachine;

    @Reference
    DeviceManager deviceManager;

    @Reference
    Timer timer;

    // Passes the service uid to the functional-item base class.
    public MeasuresMakerImpl() {
        super(MeasuresMaker.MEASURES_MAKER_UID);
    }

    @Activate
    protected void activate(ComponentContext cc, MeasuresMakerConfig config) {
        logger.debug("MeasuresMakerImpl activating");
        // The base class is activated before the configuration is applied; a null configuration
        // keeps the field defaults.
        super.activate(cc);
        applyMeasuresMakerConfig(config);
        logger.debug("MeasuresMakerImpl activated");
    }

    @Modified
    protected void modified(MeasuresMakerConfig config) {
        // Reapplies a changed configuration without reactivation; only values that differ are
        // replaced.
        applyMeasuresMakerConfig(config);
    }

    //----------------------------------------------------------
    // Getters/setters
    //----------------------------------------------------------
    @Override
    public boolean getIsMaking() {
        return isMaking;
    }

    @Override
    public Map<String, String> getResultLastGeneration() {
        return resultLastGeneration;
    }

    //----------------------------------------------------------
    // operations
    //----------------------------------------------------------

    @Override
    public boolean createMeasureAndGenerateRandomData(String date, String measureType, String deviceUid) {
        // Null is rejected before parsing. This entry takes a day-only YYYY-MM-dd string, unlike
        // scheduleCreateData, which expects time and zone offset as well.
        if (date == null) {
            throw new IllegalArgumentException("The field 'date' cannot be null.");
        }
        final DateTime objectDate = DateTimeUtil.getDateTime("YYYY-MM-dd", date);
        return createMeasureAndGenerateRandomData(objectDate, measureType, deviceUid);
    }

    @Override
    public boolean createMeasureAndGenerateRandomData(final DateTime dateStart, final String measureType, final String deviceUid) {
        // checks
        checkIsMaking();
        checkHasScheduledTask();
        // The measure type must be exactly TEMPERATURE or ELECTRICITY. If the device has no
        // measure yet, one is created during generation.
        checkMeasureType(measureType);

        // The timer path calls the internal method directly, because hasScheduledTask is still
        // true while the task fires and checkHasScheduledTask would throw.
        return createMeasureAndGenerateRandomDataInternal(dateStart, measureType, deviceUid);
    }

    @Override
    public boolean getHasScheduledTask() {
        return this.hasScheduledTask;
    }

    @Override
    public String getNextScheduledTaskDate() {
        // Null until a task has been scheduled for a future instant.
        if (this.nextScheduledTaskDate != null) {
            return this.nextScheduledTaskDate.toString();
        }
        return null;
    }

    @Override
    public String getDateBeginScheduledTask() {
        if (this.dateBeginScheduledTask != null) {
            return this.dateBeginScheduledTask.toString();
        }
        return null;
    }

    @Override
    public void setDateBeginScheduledTask(String dateScheduled) {
        // checks
        checkIsMaking();
        checkHasScheduledTask();
        if (dateScheduled == null) {
            throw new IllegalArgumentException("The field 'date' cannot be null.");
        }
        // Parsed with the same day-only pattern as the String overload of
        // createMeasureAndGenerateRandomData; this value becomes the history start when the
        // scheduled task fires.
        final DateTime dateScheduledTask = DateTimeUtil.getDateTime("YYYY-MM-dd", dateScheduled);
        final DateTime oldValue = this.dateBeginScheduledTask;
        this.dateBeginScheduledTask = dateScheduledTask;

        // Old and new values are published as strings; the old one is null on first assignment.
        propertyChanged(MeasuresMaker.PROPERTY_DATE_BEGIN_SCHEDULED_TASK, this.dateBeginScheduledTask.toString(), (oldValue != null ? oldValue.toString() : null), false);
    }

    @Override
    public String getDeviceUidScheduledTask() {
        return this.deviceUid;
    }

    @Override
    public void setDeviceUidScheduledTask(String deviceUid) {
        // checks
        checkIsMaking();
        checkHasScheduledTask();

        // Null is accepted here, and scheduleCreateData then refuses to schedule. The previous uid
        // is not reported.
        this.deviceUid = deviceUid;

        propertyChanged(MeasuresMaker.PROPERTY_DEVICE_UID_SCHEDULED_TASK, this.deviceUid, null, false);

    }

    @Override
    public String getMeasureTypeScheduledTask() {
        return this.measureType;
    }

    @Override
    public void setMeasureTypeScheduledTask(String measureType) {
        // checks
        checkIsMaking();
        checkHasScheduledTask();

        // Null is accepted here; scheduleCreateData then refuses to schedule.
        this.measureType = measureType;

        // The previous measure type is never reported; null is passed as the old value.
        propertyChanged(MeasuresMaker.PROPERTY_MEASURE_TYPE_SCHEDULED_TASK, this.measureType, null, false);
    }

    @Override
    public void scheduleCreateData(String date) {
        // checks
        checkIsMaking();
        checkHasScheduledTask();
        if (date == null) {
            throw new IllegalArgumentException("The field 'date' cannot be null.");
        }
        // The execution instant needs date, time and offset; it is separate from the history start
        // held in dateBeginScheduledTask.
        final DateTime dateScheduledTask = DateTimeUtil.getDateTime("YYYY-MM-dd'T'HH:mm:ssZZ", date);
        // The measure type is set through its property, like the device uid.
        if (this.measureType == null) {
            throw new IllegalStateException("No measure type specified.");
        }

        if (this.deviceUid == null) {
            throw new IllegalStateException("No device uid specified.");
        }

        // All preconditions are checked first, so a rejected call registers no timer and leaves
        // hasScheduledTask unchanged.
        scheduleTask(dateScheduledTask);

    }

    @Override
    public void stopScheduleCreateData() {
        // Stopping is refused during generation but allowed while a task is pending, the state in
        // which the other setters are rejected.
        this.checkIsMaking();

        // With no pending task the call does nothing, so repeated stops only repeat the isMaking
        // check.
        if (this.hasScheduledTask) {
            stopScheduleCreateDataInternal();
        }
    }

    @Override
    public void timer(int event) {

        // Runs generation with the stored scheduled-task properties.
        if (event == EVENT_CODE_TIMER_SCHEDULED_TASK) {
            createMeasureAndGenerateRandomDataInternal(this.dateBeginScheduledTask, this.measureType, this.deviceUid);
        }
        // Runs for every event code, after generation has cleared isMaking. It removes the
        // listener and resets hasScheduledTask; without it the task would stay marked as pending
        // and block further operations.
        stopScheduleCreateData();
    }

    /**
     * Generate data between start and end with a delta time between measures set in the <code>MeasuresMaker</code>
     * service configuration. It sends the generated data in event.
     * 
     * @param start generate measures from this date (in ms)
     * @param end generate measures to this date (in ms)
     */
    private void generateData(Long start, Long end, List<DeviceMeasureItem> measureItems) {

        // create generators
        final Map<DeviceMeasureItem, ValueGenerator> measureGeneraros = new HashMap<DeviceMeasureItem, ValueGenerator>();
        // One generator per measure item, chosen by GeneratorFactory from the item's type. A fresh
        // map is built on each call, so an index generator's running total starts from 0 for every
        // run.
        for (DeviceMeasureItem item : measureItems) {
            measureGeneraros.put(item, GeneratorFactory.getValueGenerator(item));
        }

        // for each date
        for (Long i = start; i <= end; i = i + deltaT) {
            // Each step moves the system date to its instant before sending. The end bound is
            // inclusive: start 00:00, end 03:30 and deltaT of one hour give steps at 00:00, 01:00,
            // 02:00 and 03:00.
            timeMachine.setSystemDate(new DateTime(i));

            // generate measure value
            for (Map.Entry<DeviceMeasureItem, ValueGenerator> entry : measureGeneraros.entrySet()) {
                // send event
                sendEvent(entry.getKey().getDeviceUid(), entry.getKey().getDevicePropertyName(), entry.getValue().nextValue());

            }
        }
    }

    /**
     * Send an event to add a measure value.
     * 
     * @param deviceUid
     * @param value
     */
    private void sendEvent(String deviceUid, String propertyName, Object value) {

        // Without an EventAdmin the value is dropped. EventAdmin.sendEvent delivers synchronously,
        // so each value is handled before the next step changes the system date.
        if (eventAdmin != null) {
            Event addMeasureEvent = null;
            String eventTopic = "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED";
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("property.value.new", value);
            properties.put("uid", deviceUid);
            // The stamp is read from DateTimeUtil right after this step's system date was set.
            properties.put(EVENT_FAKE_DATE, DateTimeUtil.getNow().toString());
            properties.put("property.name", propertyName);
            addMeasureEvent = new Event(eventTopic, properties);

            eventAdmin.sendEvent(addMeasureEvent);
        }
    }

    // Blocks setters and operations while a history is being generated.
    private void checkIsMaking() {
        if (this.isMaking) {
            throw new IllegalStateException("Measure maker is making a history");
        }
    }

    // Rejects actions that would change or compete with a pending scheduled task.
    private void checkHasScheduledTask() {
        if (this.hasScheduledTask) {
            throw new IllegalStateException("A create data scheduled task exist.");
        }
    }

    // Case-sensitive exact match; null also throws IllegalStateException, since the list holds no
    // null entry.
    private void checkMeasureType(final String measureType) {
        if (!getAvailableMeasure().contains(measureType)) {
            throw new IllegalStateException(String.format("Measure maker cannot make %s measure type.", measureType));
        }
    }

    private void setIsMakingTrue() {
        this.setIsMaking(true);
    }

    private void setIsMakingFalse() {
        this.setIsMaking(false);
    }

    // Publishes the change with its previous value, even when the flag is set to the value it
    // already had.
    private void setIsMaking(final boolean isMaking) {
        final boolean oldValue = this.isMaking;
        this.isMaking = isMaking;

        propertyChanged(MeasuresMaker.PROPERTY_IS_MAKING, this.isMaking, oldValue, false);
    }

    // Same pattern as setIsMaking, applied to the scheduled-task flag.
    private void setHasScheduledTaskInternal(final boolean hasScheduledTask) {
        final boolean oldValue = this.hasScheduledTask;
        this.hasScheduledTask = hasScheduledTask;

        propertyChanged(MeasuresMaker.PROPERTY_HAS_SCHEDULED_TASK, this.hasScheduledTask, oldValue, false);
    }

    private void scheduleTask(final DateTime dateScheduled) {
        if (timer != null) {

            // Delay until the requested instant in milliseconds; a request for 10:00:05 at
            // 10:00:00 gives 5000.
            Long interval = dateScheduled.getMillis() - DateTimeUtil.getNowAsLong();
            if (interval > 0) {

                this.logger.info(String.format("[MeasureMaker] Execute create data in [%s] ms", interval.toString()));

                // Registers this object with the timer under EVENT_CODE_TIMER_SCHEDULED_TASK, the
                // code timer() checks for.
                timer.addNotifyListener(this, 1, 0, interval, EVENT_CODE_TIMER_SCHEDULED_TASK);
                // The next execution date is set only for a future instant and is published
                // without an old value.
                this.nextScheduledTaskDate = dateScheduled;
                propertyChanged(MeasuresMaker.PROPERTY_NEXT_SCHEDULED_TASK_DATE, this.nextScheduledTaskDate.toString(), null, false);

                this.setHasScheduledTaskInternal(true);
            }
            this.setHasScheduledTaskInternal(true);

        } else {
            // Without a timer the request fails with IllegalStateException, and no state changes.
            final String message = "No timer available. Cannot schedule task.";
            this.logger.error(message);
            throw new IllegalStateException(message);
        }
    }

    private void stopScheduleCreateDataInternal() {
        if (timer != null) {
            this.logger.info("[MeasureMaker] Remove scheduled task.");
            // Removal uses the same listener and event code as the registration in scheduleTask.
            timer.removeListener(this, EVENT_CODE_TIMER_SCHEDULED_TASK);

        }
        // The flag is cleared even when no timer is bound.
        this.setHasScheduledTaskInternal(false);
    }

    private boolean createMeasureAndGenerateRandomDataInternal(final DateTime dateStart, final String measureType, final String deviceUid) {

        // isMaking is raised before any work; the finally block lowers it on every outcome, so
        // later calls are not locked out.
        setIsMakingTrue();
        final Map<String, String> resultText = new HashMap<String, String>();
        boolean result = false;
        // Captured before the system date is moved. It is both the end of the generated range and
        // the dateStart reported in the result, not the history start.
        final DateTime beginOperation = DateTimeUtil.getNow();
        try {
            // The system date is set to the history start first, so the measure lookup or creation
            // below runs with that date.
            timeMachine.setSystemDate(dateStart);

            // create measure item
            final DeviceMeasureItem measureItem = this.getMeasureItem(measureType, deviceUid);

            // generate measures data
            final List<DeviceMeasureItem> listToGenerate = new ArrayList<DeviceMeasureItem>();
            listToGenerate.add(measureItem);
            // Generates values from the history start up to the moment this operation began; a
            // start after that moment yields no values.
            this.generateData(dateStart.getMillis(), beginOperation.getMillis(), listToGenerate);

            result = true;
        } catch (Exception e) {
            // Any exception is logged and its message stored under error; result stays false and
            // the method still returns normally.
            logger.error("Measure maker error.", e);
            resultText.put("error", e.getMessage());

        } finally {
            // Always called, so a failure cannot leave the system date set in the past.
            timeMachine.setSystemDateToPresent();
            setIsMakingFalse();
        }

        final DateTime endOperation = DateTimeUtil.getNow();
        // Duration covers the whole operation in milliseconds; it is reported in whole seconds,
        // truncated, so 2,500 ms becomes 2.
        final Long duration = endOperation.getMillis() - beginOperation.getMillis();
        logger.info(String.format("Maker result : %s. Start at %s, end at %s. Duration : %s seconds.",
                String.valueOf(result),
                beginOperation.toString(),
                endOperation.toString(),
                TimeUnit.MILLISECONDS.toSeconds(duration)));

        // Status and timing keys are written on success and on failure, then published as the
        // last-generation property.
        resultText.put("status", String.valueOf(result));
        resultText.put("dateStart", beginOperation.toString());
        resultText.put("dateEnd", endOperation.toString());
        resultText.put("duration", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(duration)));

        setResultLastGeneration(resultText);
        return result;
    }

    private DeviceMeasureItem getMeasureItem(String measureType, String deviceUid) {
        // look for measure
        DeviceMeasureItem measureItem = null;
        try {
            // Looks up an existing measure item by deviceUid; an invalid filter is logged and
            // treated like no match.
            measureItem = FIUtils.getItemByKeyValue("deviceUid", deviceUid, DeviceMeasureItem.class, bundleContext);
        } catch (InvalidSyntaxException e) {
            logger.error("[MeasureMaker] Error on getMeasureItem.", e);
        }

        // A missing measure is created with the requested type and device uid. An existing one has
        // its data reset, whatever its type, before the new history is written.
        if (measureItem == null) {
            // not found - create new measure
            final Map<String, String> creationProperties = new HashMap<String, String>();
            creationProperties.put("measureType", measureType);
            creationProperties.put("deviceUid", deviceUid);

            measureItem = (DeviceMeasureItem) measuresAdmin.createMeasure(creationProperties);

        } else {
            // already exist, reset data
            measureItem.resetData();

        }
        return measureItem;
    }

    // Publishes the map without an old value.
    private void setResultLastGeneration(final Map<String, String> result) {
        this.resultLastGeneration = result;
        propertyChanged(MeasuresMaker.PROPERTY_RESULT_LAST_GENERATION, this.resultLastGeneration, null, false);
    }

    // Builds a fresh list of the measure types this service accepts on each call.
    private List<String> getAvailableMeasure() {
        List<String> availableMeasure = new ArrayList<String>();
        availableMeasure = new ArrayList<String>();
        availableMeasure.add("TEMPERATURE");
        availableMeasure.add("ELECTRICITY");
        return availableMeasure;
    }

    /**
     * Apply configuration of the service. Each value that differs from the current one is taken over.
     * 
     * @param config
     */
    private void applyMeasuresMakerConfig(MeasuresMakerConfig config) {

        // A null configuration changes nothing.
        if (config != null) {
            // Each field is replaced and logged only when its configured value differs from the
            // current one.
            if (this.deltaT != config.deltaT()) {
                this.deltaT = config.deltaT();
                this.logger.info("New value for deltaT : " + this.deltaT);
            }

            if (this.maxGenerateEnergy != config.maxGenerateEnergy()) {
                this.maxGenerateEnergy = config.maxGenerateEnergy();
                this.logger.info("New value for maxGenerateEnergy : " + this.maxGenerateEnergy);
            }
            if (this.minGenerateEnergy != config.minGenerateEnergy()) {
                this.minGenerateEnergy = config.minGenerateEnergy();
                this.logger.info("New value for minGenerateEnergy : " + this.minGenerateEnergy);
            }
            if (this.maxGenerateTemperature != config.maxGenerateTemperature()) {
                this.maxGenerateTemperature = config.maxGenerateTemperature();
                this.logger.info("New value for maxGenerateTemperature : " + this.maxGenerateTemperature);
            }
            if (this.minGenerateTemperature != config.minGenerateTemperature()) {
                this.minGenerateTemperature = config.minGenerateTemperature();
                this.logger.info("New value for minGenerateTemperature : " + this.minGenerateTemperature);
            }


        }
    }
}
