/*
 * Holds the current detector topic list, refreshing it whenever the configuration admin calls
 * updated and falling back to a built-in default list. detectorTopics returns whatever the last
 * update stored.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.events;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * Managed Service for EventsItemsProvider configuration data
 */

public class EventsDAConfigurationImpl implements ManagedService, EventsDAConfiguration {

	/**
	 * Null until updated has run once; afterwards it is either the configured list or the default
	 * list.
	 */
	private List<String> detectorTopics;
	
	/**
	 * Mirrors the annotation default in EventsDAConfiguration entry for entry. Arrays.asList gives
	 * a fixed-size list, and this same instance is handed out whenever the defaults are in effect.
	 */
	private static List<String> detectorTopicsDefault = Arrays.asList(new String[] {"<detectedSound>tns1:AudioAnalytics/Audio/DetectedSound", 
		   																			"<storageFailure>tns1:Device/HardwareFailure/StorageFailure", 
		   																 			"<objectInside>tns1:RuleEngine/FieldDetector/ObjectsInside",
																	   			    "<cellMotion>tns1:RuleEngine/CellMotionDetector/Motion",
																	   			    "<tamper>tns1:RuleEngine/TamperDetector/Tamper",
																	   			    "<analyticsImageTooBlurry>tns1:VideoSource/ImageTooBlurry/AnalyticsService",
																	   			    "<imagingImageTooBlurry>tns1:VideoSource/ImageTooBlurry/ImagingService",
																	   			    "<recordingImageTooBlurry>tns1:VideoSource/ImageTooBlurry/RecordingService",
																	   			    "<analyticsImageTooDark>tns1:VideoSource/ImageTooDark/AnalyticsService",
																	   			    "<imagingImageTooDark>tns1:VideoSource/ImageTooDark/ImagingService",
																	   			    "<recordingImageTooDark>tns1:VideoSource/ImageTooDark/RecordingService",
																	   			    "<analyticsImageTooBright>tns1:VideoSource/ImageTooBright/AnalyticsService",
																	   			    "<imagingImageTooBright>tns1:VideoSource/ImageTooBright/ImagingService",
																	   			    "<recordingImageTooBright>tns1:VideoSource/ImageTooBright/RecordingService",
																	   			    "<analyticsSceneChange>tns1:VideoSource/GlobalSceneChange/AnalyticsService",
																	   			    "<imagingSceneChange>tns1:VideoSource/GlobalSceneChange/ImagingService",
																	   			    "<recordingSceneChange>tns1:VideoSource/GlobalSceneChange/RecordingService",
																	   			    "<motionAlarm>tns1:VideoSource/MotionAlarm"});
	
	@Override
	public void updated(Dictionary properties) throws ConfigurationException {
		if(properties != null) {
			Object value = Configurable.get("detectorTopics", properties, false);
			// The default list is passed as the fallback while the raw configured value is
			// converted to a list of strings.
			List<String> topics = Configurable.asList(value, Configurable.STRING, detectorTopicsDefault);
			this.detectorTopics = topics;
		} else {
			// A null dictionary, which a ManagedService receives when no configuration exists for
			// its PID, resets the topics to the defaults.
			this.detectorTopics = detectorTopicsDefault;
		}
		
	}

	@Override
	public List<String> detectorTopics() {
		return detectorTopics;
	}

}
