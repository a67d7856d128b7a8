package com.zalnoren.mbs.services.zigbee.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The ZigBee attribute reporting functional item.
 */
@Item
@Name("Attribute Reporting")
@Description("Provides functionalities to modify attribute reporting of the physical device.")
@Version("1.0.0")
@ProviderType
public interface Reporting extends FunctionalItem {

	/**
	 * The configureReporting operation name.
	 */
	String OPERATION_CONFIGURE_REPORTING = "configureReporting";

	/**
	 * The readReportingConfiguration operation name.
	 */
	String OPERATION_READ_REPORTING_CONFIGURATION = "readReportingConfiguration";

	/**
	 * Configures the reporting mechanism for one or more of the attributes of a cluster.
	 *
	 * @param clusterId
	 *            the identifier of the cluster
	 * @param clientSide
	 *            the client side indicator
	 * @param configurations
	 *            the attribute reporting configurations
	 * @return the configuration status for each attribute
	 * @throws IOException
	 *             if the operation cannot be performed
	 */
	@Operation
	@Description("Configure the reporting mechanism for one or more of the attributes of a cluster.")
	Set<ReportingStatus> configureReporting(
			@Description("The identifier of the cluster.")
			int clusterId,
			@Description("Specifies the attributes location (client or server).")
			boolean clientSide,
			@Description("The attribute reporting configurations.")
			ReportingConfiguration... configurations) throws IOException;

	/**
	 * Read the configuration details of the reporting mechanism for one or more of the attributes of a cluster.
	 *
	 * @param clusterId
	 *            the identifier of the cluster
	 * @param clientSide
	 *            the client side indicator
	 * @param attributeIdentifiers
	 *            the identifiers of the attributes
	 * @return the attribute reporting configurations
	 * @throws IOException
	 *             if the operation cannot be performed
	 */
	@Operation
	@Description("Read the configuration details of the reporting mechanism for one or more of the attributes of a cluster.")
	Set<ReportingConfiguration> readReportingConfiguration(
			@Description("The identifier of the cluster.")
			int clusterId,
			@Description("Specifies the attributes location (client or server).")
			boolean clientSide,
			@Description("The identifiers of the attribute.")
			int... attributeIdentifiers) throws IOException;
}
