/*
 * Collects measure and subscription definitions from an XML file named by the
 * Domovea-Measure-Extension manifest header of a bundle, and answers queries from
 * MeasuresAdminImpl against them. The OSGi BundleTracker calls addingBundle as bundles reach the
 * ACTIVE or STOPPING state and removedBundle as they leave those states. The handlers parse or
 * clear two shared lists and then notify the admin. Only one extender's lists are held at a time:
 * a later bundle with the header replaces them, and the removal of any bundle with the header
 * clears them. The getters treat the cleared state, null, as empty.
 */
package com.welvera.domovea.measures.services.admin.impl;

import com.welvera.domovea.measures.configuration.SubscriptionTemplateBean;
import com.welvera.domovea.measures.configuration.xml.MeasureConfiguration;
import com.welvera.domovea.measures.configuration.xml.MeasuresDeviceConfiguration;
import com.welvera.domovea.measures.configuration.xml.SubscriptionConfiguration;
import com.welvera.domovea.measures.services.configuration.impl.xml.JAXBMeasuresConfigurationExtender;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.util.tracker.BundleTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeasureConfigurationExtenderBundleTracker extends BundleTracker<Object> {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(MeasureConfigurationExtenderBundleTracker.class);

	/**
	 * Manifest header whose value is the path, within the declaring bundle, of the XML file handed
	 * to JAXB.
	 */
	private static final String MEASURE_HEADER = "Domovea-Measure-Extension";

	/**
	 * Both lists are null until a bundle with the header is added, and null again after one is
	 * removed. Within this class they are only ever replaced as whole lists, never edited in
	 * place.
	 */
	private List<SubscriptionConfiguration> subscriptionsConfiguration;
	private List<MeasuresDeviceConfiguration> measuresDeviceConfiguration;

	private MeasuresAdminImpl measuresAdmin;

	public MeasureConfigurationExtenderBundleTracker(BundleContext context,
			MeasuresAdminImpl measuresAdmin) {
		// Tracks bundles in the ACTIVE or STOPPING state. Passing a null customizer makes the
		// tracker call its own addingBundle and removedBundle.
		super(context, Bundle.ACTIVE | Bundle.STOPPING, null);
		this.measuresAdmin = measuresAdmin;
	}

	@Override
	public Object addingBundle(Bundle bundle, BundleEvent event) {
		handleAddingBundle(bundle);
		// Returning the bundle, never null, tracks every bundle in those states. As a result,
		// removedBundle also fires for bundles without the header, so the removal handler must
		// filter them itself.
		return bundle;
	}

	@Override
	public void removedBundle(Bundle bundle, BundleEvent event,
			Object headerOldValue) {
		handleRemovedBundle(bundle);
	}

	public List<SubscriptionConfiguration> getSubscriptions() {
		// defensive copy
		return subscriptionsConfiguration == null ? Collections
				.<SubscriptionConfiguration> emptyList() : new ArrayList<SubscriptionConfiguration>(
				subscriptionsConfiguration);
	}

	public List<SubscriptionTemplateBean> getSubscriptionsTemplateBean() {
		List<SubscriptionTemplateBean> result = new ArrayList<SubscriptionTemplateBean>();
		if (subscriptionsConfiguration != null) {
			for (SubscriptionConfiguration s : subscriptionsConfiguration) {
				result.add(new SubscriptionTemplateBean(s.getId(), s.getName(),
						s.getDescription(), s.getCountry(), s.getFactory(),
						s.getSubscriptionType(), s.getEnergyType()));
			}
		}
		return result;
	}

	/**
	 * Linear search that returns the first template whose id equals templateId. It returns null
	 * when none matches or when no extender is loaded.
	 */
	public SubscriptionConfiguration getSubscriptionById(String templateId) {
		if (subscriptionsConfiguration != null) {
			for (SubscriptionConfiguration subscription : subscriptionsConfiguration) {
				if (subscription.getId().equals(templateId)) {
					return subscription;
				}
			}
		}
		return null;
	}

	public boolean isSubscriptionTemplateExist(String templateId) {
		SubscriptionConfiguration subscription = getSubscriptionById(templateId);
		return subscription != null;
	}

	public List<MeasuresDeviceConfiguration> getMeasuresDeviceConfiguration() {
		// defensive copy
		return measuresDeviceConfiguration == null ? Collections
				.<MeasuresDeviceConfiguration> emptyList() : new ArrayList<MeasuresDeviceConfiguration>(
				measuresDeviceConfiguration);
	}

	/**
	 * Gathers measures from every device entry whose type equals deviceType and which has the
	 * adapter. For example, two entries for the same type that both list the adapter each
	 * contribute their measures, in list order.
	 */
	public List<MeasureConfiguration> getMeasuresConfiguration(String deviceType, String deviceAdapter) {
		List<MeasureConfiguration> result = new ArrayList<MeasureConfiguration>();
		if (measuresDeviceConfiguration != null) {
			for (MeasuresDeviceConfiguration mdc : measuresDeviceConfiguration) {
				if (mdc.getDeviceType().equals(deviceType) && mdc.hasAdapter(deviceAdapter)) {
					result.addAll(mdc.getMeasuresConfiguration(deviceAdapter));
				}
			}
		}
		return result;
	}

	private void handleAddingBundle(Bundle bundle) {
		Dictionary<String, String> headers = bundle.getHeaders();
		String filenameMeasures = headers.get(MEASURE_HEADER);
		if (filenameMeasures != null) {
			URL fileMeasures = bundle.getResource(filenameMeasures);
			if (fileMeasures != null) {
				// The file is unmarshalled separately for each list. A JAXB failure throws
				// IllegalStateException out of this tracker callback, and the admin is then not
				// notified.
				measuresDeviceConfiguration = getMeasuresDeviceConfigurationInternal(fileMeasures);
				subscriptionsConfiguration = getSubscriptionsInternal(fileMeasures);
				// The admin is notified only after both lists have been assigned.
				measuresAdmin.measureExtenderAdded();
			}
		}
	}

	private void handleRemovedBundle(Bundle bundle) {
		Dictionary<String, String> headers = bundle.getHeaders();
		String filenameMeasures = headers.get(MEASURE_HEADER);
		if (filenameMeasures != null) {
			// Clears both lists whenever any departing bundle carries the header, whichever bundle
			// supplied them.
			measuresDeviceConfiguration = null;
			subscriptionsConfiguration = null;
			measuresAdmin.measureExtenderRemoved();
		}
	}

	private List<SubscriptionConfiguration> getSubscriptionsInternal(URL fileUrl) {
		List<SubscriptionConfiguration> result = new ArrayList<SubscriptionConfiguration>();
		JAXBMeasuresConfigurationExtender extender = getJAXBMeasuresConfigurationExtender(fileUrl);
		if (extender != null) {
			result = extender.getSubscriptionsConfiguration();
		}
		return result;
	}

	/**
	 * Builds a new JAXBContext on every call and unmarshals the URL into the root extender object.
	 * Invalid XML is logged and rethrown as IllegalStateException, with the file path in the
	 * message.
	 */
	private JAXBMeasuresConfigurationExtender getJAXBMeasuresConfigurationExtender(
			URL fileUrl) {
		JAXBMeasuresConfigurationExtender result = null;
		try {
			JAXBContext jaxbContext = JAXBContext
					.newInstance(JAXBMeasuresConfigurationExtender.class);
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			result = (JAXBMeasuresConfigurationExtender) unmarshaller
					.unmarshal(fileUrl);
		} catch (JAXBException ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new IllegalStateException("[MeasuresExtender] XML : file \""
					+ fileUrl.getPath() + "\" is not valid. Please verify its content.", ex);
		}
		return result;
	}

	private List<MeasuresDeviceConfiguration> getMeasuresDeviceConfigurationInternal(
			URL fileUrl) {
		List<MeasuresDeviceConfiguration> result = new ArrayList<MeasuresDeviceConfiguration>();
		JAXBMeasuresConfigurationExtender extender = getJAXBMeasuresConfigurationExtender(fileUrl);
		if (extender != null) {
			result = extender.getMeasuresDeviceConfiguration();
		}
		return result;
	}

}
