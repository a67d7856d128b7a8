/*
 * Builds and reads OSGi events that report how a report generation is going. Step events go to
 * EVENT_NAME and carry a step name, a started or stopped state, an id and, for whole processes, an
 * isProcess flag. Progress events go to EVENT_PROGRESS and carry a step value and optionally a
 * float progress. The extract and is methods read these properties back by the same keys, so
 * producers and consumers stay in step only while both use this class.
 */
package com.hg.osgi.fwk.services.reportgenerator.event;

import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Only static helpers; the private constructor prevents instances.
 */
public class ReportGeneratorEventUtils {

	private ReportGeneratorEventUtils() {
	}

	public static final String EVENT_NAME = "com/hg/osgi/fwk/services/reportgenerator/event";

	protected static final String STEP_KEY = "step";
	protected static final String STATE_KEY = "state";
	protected static final String STARTED = "started";
	protected static final String STOPPED = "stopped";
	protected static final String ISPROCESS_KEY = "isProcess";
	protected static final String ID_KEY = "id";
	protected static final String GLOBAL_STEP = "globalStep";

	/**
	 * Topic of report generation progress events. These events carry the
	 * current step and optionally a progress value.
	 */

	public static final String EVENT_PROGRESS = "com/hg/osgi/fwk/services/reportgenerator/event/progress";

	/**
	 * Step names meant for the step argument; the builders accept any string and do not check
	 * against these.
	 */
	public static final String LOAD_DATA_STARTED = "loadDataStarted";
	public static final String LOAD_HEADER_STARTED = "loadHeaderStarted";
	public static final String LOAD_HEADER_FINISHED = "loadHeaderFinished";
	public static final String LOAD_ACTIVITIES_STARTED = "loadActivitiesStarted";
	public static final String LOAD_ACTIVITIES_FINISHED = "loadActivitiesFinished";
	public static final String LOAD_DATA_FINISHED = "loadDataFinished";
	public static final String GENERATE_REPORT_STARTED = "generateReportStarted";
	public static final String GENERATE_REPORT_IN_PROGRESS = "generateReportInProgress";
	protected static final String PROGRESS_KEY = "progress";

	public static final String GENERATE_REPORT_FINISHED = "generatereportFinished";
	public static final String SAVE_FILE_STARTED = "saveFileStarted";
	public static final String SAVE_FILE_FINISHED = "saveFileFinished";

	public static Event buildStepStartedEvent(final String id, final String step) {
		// A lone null here is passed as the varargs array itself, so buildProperties sees a null
		// array and returns an empty map.
		return buildStepStartedEvent(id, step, null);
	}

	public static Event buildGlobalProcessStartedEvent(final String id,
			final String processName) {
		// A global process event is a normal step event plus isProcess set to TRUE, which is what
		// isProcessEvent tests for.
		final Map<String, Object> properties = createIsProcessProperties();
		return buildStepStartedEvent(id, processName, properties);
	}

	public static Event buildStepStartedEvent(final String id, final String step,
			final Map<String, Object>... parameters) {
		return buildStepStateEvent(STARTED, id, step, parameters);
	}

	public static Event buildStepStoppedEvent(final String id, final String step,
			final Map<String, Object>... parameters) {
		return buildStepStateEvent(STOPPED, id, step, parameters);
	}

	public static Event buildStepStoppedEvent(final String id, final String step) {
		return buildStepStoppedEvent(id, step, null);
	}

	public static Event buildGlobalProcessStoppedEvent(final String id,
			final String processName) {
		final Map<String, Object> properties = createIsProcessProperties();
		return buildStepStoppedEvent(id, processName, properties);
	}

	private static Map<String, Object> createIsProcessProperties() {
		final Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(ISPROCESS_KEY, Boolean.TRUE);
		return properties;
	}

	private static Event buildStepStateEvent(final String state, final String id,
			final String step, final Map<String, Object>... parameters) {
		// Caller properties are copied first and step, state and id are put afterwards, so a
		// caller entry under one of those keys is overwritten; a map holding state "x" still
		// yields "started".
		final Map<String, Object> properties = buildProperties(parameters);
		properties.put(STEP_KEY, step);
		properties.put(STATE_KEY, state);
		properties.put(ID_KEY, id);
		return new Event(EVENT_NAME, properties);
	}

	// Only the first parameter map is taken into account.
	private static Map<String, Object> buildProperties(
			final Map<String, Object>... parameters) {
		final Map<String, Object> properties = new HashMap<String, Object>();
		// A null array, an empty array and a null or empty first map all leave the result empty.
		if (parameters != null && parameters.length > 0
				&& !CollectionUtils.isMapNullOrEmpty(parameters[0])) {
			properties.putAll(parameters[0]);
		}
		return properties;
	}

	private static String extractEventState(final Event event) {
		// Returns null when the property is absent; a non-String value under this key fails with
		// ClassCastException.
		return (String) event.getProperty(STATE_KEY);
	}

	public static boolean isStartedEvent(final Event event) {
		return STARTED.equals(extractEventState(event));
	}

	public static boolean isStoppedEvent(final Event event) {
		return STOPPED.equals(extractEventState(event));
	}

	public static boolean isProcessEvent(final Event event) {
		// Comparing from Boolean.TRUE gives false rather than an exception when the flag is
		// missing or is not a Boolean.
		return Boolean.TRUE.equals(extractEventIsProcess(event));
	}

	private static Object extractEventIsProcess(final Event event) {
		return event.getProperty(ISPROCESS_KEY);
	}

	public static String extractStep(final Event event) {
		return (String) event.getProperty(STEP_KEY);
	}

	public static String extractId(final Event event) {
		return (String) event.getProperty(ID_KEY);
	}

	public static Event buildGenerationProgressEvent(final String stepValue) {
		return new Event(EVENT_PROGRESS, getEventProperties(stepValue));
	}

	public static Event buildGenerationProgressEvent(final String stepValue, float progress) {
		final HashMap<String, Object> properties = getEventProperties(stepValue);
		// The float is boxed to a Float under the progress key, next to the step value.
		properties.put(PROGRESS_KEY, progress);
		return new Event(EVENT_PROGRESS, properties);
	}

	private static HashMap<String, Object> getEventProperties(
			final String stepValue) {
		// A new map is made on every call, so separate events never share a property map.
		final HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put(STEP_KEY, stepValue);
		return properties;
	}


}
