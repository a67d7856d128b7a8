/*
 * Times the named steps of report generation per report id and logs the durations. On activation
 * the component registers itself as an OSGi EventHandler for one topic, and handleEvent sends each
 * event to startStep or stopStep. Both share stopwatchesMap, and handleEvent is synchronized, so
 * that map is only changed under the instance lock. A start event starts a Guava Stopwatch for its
 * (id, step) pair. A stop event stops that watch; if the stop is also a process event, every step
 * of the id is logged at debug level and the id's entry is dropped.
 */
package com.welvera.easy.services.reportgenerator.event;

import com.google.common.base.Stopwatch;
import com.hg.osgi.fwk.services.reportgenerator.event.ReportGeneratorEventUtils;

import java.text.MessageFormat;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gestionnaire d'event "com/hg/osgi/fwk/services/reportgenerator/event" permettant de gérer des statistiques sur les différents actions engendrés lors de la génération d'un rapport 
 *
 */
@Component(immediate=true)
public class ReportGeneratorEventHandlerImpl implements EventHandler {

	/**
	 * Logger
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	private BundleContext bc;

	private ServiceRegistration registerService;
	
	/**
	 * Report id to its steps; each inner map is a LinkedHashMap, so steps keep the order in which
	 * they were first started.
	 */
	private Map<String, Map<String, Stopwatch>> stopwatchesMap = new HashMap<String, Map<String,Stopwatch>>() ;

	@Activate
	protected void activate(ComponentContext ctxt) {
		this.bc = ctxt.getBundleContext();
		registerEvents();
	}

	private void registerEvents() {
		String[] topics = new String[] { "com/hg/osgi/fwk/services/reportgenerator/event" };
		Dictionary<String, Object> dict = new Hashtable<String, Object>();
		dict.put(EventConstants.EVENT_TOPIC, topics);
		// Guards against a second registration if registerEvents runs again on the same instance.
		if (this.registerService == null) {
			this.registerService = this.bc.registerService(EventHandler.class.getName(), this, dict);
		}
	}

	@Override
	public synchronized void handleEvent(Event event) {
		// Events that are neither started nor stopped events are ignored.
		if(ReportGeneratorEventUtils.isStartedEvent(event)){
			startStep(event);
		} else if(ReportGeneratorEventUtils.isStoppedEvent(event)){
			stopStep(event);
		}
	}

	private void stopStep(Event event) {
		String id = ReportGeneratorEventUtils.extractId(event);
		String step = ReportGeneratorEventUtils.extractStep(event);
		
		Map<String, Stopwatch> map = stopwatchesMap.get(id);
		
		// A stop for an id with no started step does nothing, not even the final log.
		if(map != null){
			if(map.get(step) != null){
				map.get(step).stop();
			}
			if(ReportGeneratorEventUtils.isProcessEvent(event)){
				int currentStep = 0;
				// The counter starts at 0, so with three steps the lines read 0/3, 1/3 and 2/3.
				int totalStep = map.keySet().size();
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, Stopwatch> it : map.entrySet()){
					sb.append(MessageFormat.format("Step {0}/{1} - {2} terminate in {3}\n", currentStep++,totalStep,it.getKey(),it.getValue().toString()));
				}
				logger.debug(sb.toString());
				// Removing the id means a later start with the same id begins an empty step map.
				stopwatchesMap.remove(id);
			}
		}
		
	}

	private void startStep(Event event) {
		String id = ReportGeneratorEventUtils.extractId(event);
		String step = ReportGeneratorEventUtils.extractStep(event);
		
		Map<String, Stopwatch> map = stopwatchesMap.get(id);
		if(map == null){
			map = new LinkedHashMap<String, Stopwatch>();
		}
		
		// Starting a step that already exists replaces its watch and restarts its timing, and it
		// keeps its original place in the LinkedHashMap.
		map.put(step,Stopwatch.createStarted());
		
		stopwatchesMap.put(id, map);
	}
}
