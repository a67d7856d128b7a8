/*
 * Declares the configuration contract for the ONVIF events provider. It is a ManagedService whose
 * single attribute, detectorTopics, lists the notification topics that should each get a Detector
 * functional item. The metatype annotations describe that attribute for configuration tooling
 * under the PID declared below.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.events;

import com.zalnoren.mbs.services.metatype.annotations.Meta;

import java.util.List;

import org.osgi.service.cm.ManagedService;

/**
 * The id is tied to CONFIGURATION_PID, so the metatype definition and the configuration share one
 * PID.
 */
@Meta.OCD(name = "ONVIF Events Device Access Configuration", id = EventsDAConfiguration.CONFIGURATION_PID)

public interface EventsDAConfiguration extends ManagedService {

	/* Configuration PID */
	public static final String CONFIGURATION_PID = "mbs.onvif.da.provider.events";
	
	/**
	 * The default is one string with entries joined by "|", each written as "<alias>topic", for
	 * example "<tamper>tns1:RuleEngine/TamperDetector/Tamper". It holds the same entries in the
	 * same order as the default list in EventsDAConfigurationImpl, so both must be edited
	 * together. The attribute is optional, and a given device may not support every listed topic.
	 */
	@Meta.AD(name = "Event Notification Topics for Detector Interface", required = false, deflt = "<detectedSound>tns1:AudioAnalytics/Audio/DetectedSound|" + 
																						   "<storageFailure>tns1:Device/HardwareFailure/StorageFailure|" + 
																						   "<objectInside>tns1:RuleEngine/FieldDetector/ObjectsInside|" + 
																						   "<cellMotion>tns1:RuleEngine/CellMotionDetector/Motion|" +
																						   "<tamper>tns1:RuleEngine/TamperDetector/Tamper|" +
																						   "<analyticsImageTooBlurry>tns1:VideoSource/ImageTooBlurry/AnalyticsService|" +
																						   "<imagingImageTooBlurry>tns1:VideoSource/ImageTooBlurry/ImagingService|" +
																						   "<recordingImageTooBlurry>tns1:VideoSource/ImageTooBlurry/RecordingService|" +
																						   "<analyticsImageTooDark>tns1:VideoSource/ImageTooDark/AnalyticsService|" +
																						   "<imagingImageTooDark>tns1:VideoSource/ImageTooDark/ImagingService|" +
																						   "<recordingImageTooDark>tns1:VideoSource/ImageTooDark/RecordingService|" +
																						   "<analyticsImageTooBright>tns1:VideoSource/ImageTooBright/AnalyticsService|" +
																						   "<imagingImageTooBright>tns1:VideoSource/ImageTooBright/ImagingService|" +
																						   "<recordingImageTooBright>tns1:VideoSource/ImageTooBright/RecordingService|" +
																						   "<analyticsSceneChange>tns1:VideoSource/GlobalSceneChange/AnalyticsService|" +
																						   "<imagingSceneChange>tns1:VideoSource/GlobalSceneChange/ImagingService|" +
																						   "<recordingSceneChange>tns1:VideoSource/GlobalSceneChange/RecordingService|" +
																						   "<motionAlarm>tns1:VideoSource/MotionAlarm" , 
			description = "Used for specifying for which event topics should be registered Functional Item Detector Interface. Note that the default topics are ONVIF specific topics specified by the ONVIF Core Specification and may be different from the actual topics supported by the ONVIF device. Use GetEventProperties  from the EventsService Functional Item in order to get the supported notification topics.")
	public List<String> detectorTopics();
	
}
