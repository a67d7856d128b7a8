package com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.scd;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Interface for reading the short term experiment results and reading and writing the short term
 * experiment configuration.
 * 
 */
@Item
@Name("ScdSte")
@Version("1.0.0")
@Description("Configures the SCD Short Term Experiment GATT Service.")
@ProviderType
public interface ShortTermExperiment extends FunctionalItem {

	/**
	 * "RW" is backed by both getConfiguration and setConfiguration. "R" on results has only
	 * getResults.
	 */
	@Property(access = "RW")
	@Description("Short term experiment (STE) configuration.")
	static final String		PROPERTY_CONFIGURATION	= "configuration";

	@Property(access = "R")
	@Description("Short term experiment (STE) results.")
	static final String		PROPERTY_RESULTS		= "results";

	/**
	 * Returns the short term experiment configuration.
	 *
	 * @return The short term experiment configuration.
	 * @throws IOException If an I/O error occurs.
	 */
	public SteConfiguration getConfiguration() throws IOException;

	/**
	 * Set the short term experiment configuration on the device.
	 *
	 * @param configuration The short term experiment configuration.
	 * @throws IOException If an I/O error occurs.
	 */
	public void setConfiguration(SteConfiguration configuration) throws IOException;

	/**
	 * Returns the short term experiment results.
	 *
	 * @return The short term experiment results.
	 * @throws IOException If an I/O error occurs.
	 */
	public SteResults getResults() throws IOException;
}
