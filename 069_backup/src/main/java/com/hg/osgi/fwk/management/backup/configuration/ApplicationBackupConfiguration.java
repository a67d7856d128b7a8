package com.hg.osgi.fwk.management.backup.configuration;

import java.util.List;

/**
 * Bean filled by Gson from the JSON files found under the bundle's res folder; the no-arg
 * constructor is kept so Gson can build instances, and features may be null when absent from the
 * file.
 */
public class ApplicationBackupConfiguration {

	String application;
	List<Feature> features;

	public ApplicationBackupConfiguration() {

	}

	public ApplicationBackupConfiguration(String name, List<Feature> features) {
		this();
		this.application = name;
		this.features = features;
	}

	/**
	 * @return the name
	 */
	public String getApplication() {
		return application;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setApplication(String name) {
		this.application = name;
	}

	/**
	 * @return the features
	 */
	public List<Feature> getFeatures() {
		return features;
	}

	/**
	 * @param features
	 *            the features to set
	 */
	public void setFeatures(List<Feature> features) {
		this.features = features;
	}
}
