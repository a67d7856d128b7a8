/*
 * Configures and reads ZCL attribute reporting on one device through two public operations that
 * follow the same path. Each checks its input against cluster metadata (validateCluster once, then
 * validateAttribute for each attribute) and turns it into a one-parameter record list with
 * toParams. It then sends a general ZCL command through sendCommand, which blocks for the reply,
 * checks the reply's command identifier and parses its records into an unmodifiable set. Bad input
 * throws IllegalArgumentException before anything is sent. Transport errors, a missing reply, a
 * null status or an unexpected reply identifier become IOException.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.TransmitService;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.da.items.Reporting;
import com.zalnoren.mbs.services.zigbee.da.items.ReportingConfiguration;
import com.zalnoren.mbs.services.zigbee.da.items.ReportingStatus;
import com.zalnoren.mbs.services.zigbee.datatype.DataTypes;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.metadata.provider.AttributeDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterSectionDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLFrameParser;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLStatusEnumeration;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ReportingDI extends AbstractDeviceClassObjectV3 implements Reporting {

	public ReportingDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spi, Log log) {
		// The home device's simple descriptor is kept by the base class, and its application
		// profile id is used later to resolve the reply command identifiers.
		super(zbHomeDevice, spi, zbHomeDevice.getSimpleDescriptor(), Reporting.class.getName(), null, new int[]{}, 1, log);
	}

	/**
	 * No property-to-attribute or operation-to-command mapping is supplied (both lookups return
	 * null); each operation builds and sends its own frame through sendCommand.
	 */
	public String[] getOperationNames() {
		return new String[]{"configureReporting", "readReportingConfiguration"};
	}

	protected AttributeIdentifier[] getAttributeIdsForProperty(String prop) {
		return null;
	}

	protected CommandIdentifier getCommandIdForOperation(String op) {
		return null;
	}

	/**
	 * Only failed attributes are returned, because records with status 0 are skipped. An empty set
	 * therefore means every configuration was accepted. For example, if three configurations are
	 * sent and attribute 5 comes back with a nonzero status, the set holds one ReportingStatus(5,
	 * status).
	 */
	public Set<ReportingStatus> configureReporting(final int clusterIdentifier, final boolean isClientCluster, final ReportingConfiguration... reportingConfigurations) throws IOException {

		validateReportingConfiguration(clusterIdentifier, isClientCluster, reportingConfigurations);

		// 6: configure reporting command
		ZigBeeMessage zbResponse = sendCommand(6, clusterIdentifier, isClientCluster, toParams(reportingConfigurations));
		// processing response
		ZCLFrame rspFrame = (ZCLFrame) zbResponse.getFrame();
		// 7: configure reporting response
		if (rspFrame.getCommandIdentifier() == 7) {

			// Resolving the reply's identifier with the device's application profile tells
			// parseZCLMessage which record layout to decode.
			CommandIdentifier rspCmdId = getCommandIdentifier(rspFrame.getCommandIdentifier(), -1, true, false, simpleDescriptor.getApplicationProfileId(), false);
			Object[] params = parseZCLMessage(rspCmdId, zbResponse);

			HashSet<ReportingStatus> result = new HashSet<ReportingStatus>();

			// Each record has its status at index 0 and the attribute identifier at index 2; the
			// identifier is only read when the status is nonzero.
			Object[] list = (Object[]) params[0]; // AttributeStatusRecord*
			for (int i = 0; i < list.length; i++) {
				Object[] record = (Object[]) list[i];
				Integer status = (Integer) record[0];
				// A null status aborts the whole call, discarding any failures already collected.
				if (status == null)
					throw new IOException("Null value for status!\n" + zbResponse);
				if (status.intValue() != 0) {
					int attributeId = ((Integer) record[2]).intValue();
					log.warning("[ReportingDI] Unsuccessful status when configuring reporting of cluster " + zbResponse.getClusterId() +
							", attribute " + attributeId + ": " + ZCLStatusEnumeration.toString(status.intValue()), null);
					result.add(new ReportingStatus(attributeId, status));
				}
			}
			return Collections.unmodifiableSet(result);
		} else
			throw new IOException("Configure reporting command returned an unexpected response: " + zbResponse);
	}

	/**
	 * Returns one entry for each record in the reply. A failed record keeps only the attribute
	 * identifier and status, with every other field null; a successful record also carries the
	 * data type and the minimum and maximum intervals.
	 */
	public Set<ReportingConfiguration> readReportingConfiguration(final int clusterIdentifier, final boolean isClientCluster, final int... attributeIdentifiers) throws IOException {

		validateAttributeIdentifiers(clusterIdentifier, isClientCluster, attributeIdentifiers);

		// 8: read reporting configuration command
		ZigBeeMessage zbResponse = sendCommand(8, clusterIdentifier, isClientCluster, toParams(attributeIdentifiers));
		// processing response
		ZCLFrame rspFrame = (ZCLFrame) zbResponse.getFrame();
		// 9: read reporting configuration response
		if (rspFrame.getCommandIdentifier() == 9) {

			CommandIdentifier rspCmdId = getCommandIdentifier(rspFrame.getCommandIdentifier(), -1, true, false, simpleDescriptor.getApplicationProfileId(), false);
			Object[] params = parseZCLMessage(rspCmdId, zbResponse);

			Object[] list = (Object[]) params[0]; // AttributeReportingConfigurationRecord*
			// The set is sized to the record count, since at most one entry is added per record.
			HashSet<ReportingConfiguration> result = new HashSet<ReportingConfiguration>(list.length);
			for (int i = 0; i < list.length; i++) {
				Object[] record = (Object[]) list[i];
				Integer status = (Integer) record[0];
				if (status == null)
					throw new IOException("Null value for status!\n" + zbResponse);
				// The attribute identifier is read before the status test because both branches
				// need it.
				int attributeId = ((Integer) record[2]).intValue();
				if (status.intValue() != 0) {
					log.warning("[ReportingDI] Unsuccessfull status received when reading reporting configuration of cluster " + zbResponse.getClusterId() +
							", attribute " + attributeId + ": " + ZCLStatusEnumeration.toString(status.intValue()), null);
					result.add(new ReportingConfiguration(attributeId, null, null, null, null, status));
				} else {
					Number reportableChange = null;
					// Index 3 holds the data type and indexes 4 and 5 the minimum and maximum
					// intervals. Index 6 is read only for non-discrete types in a record longer
					// than six entries; otherwise reportableChange stays null.
					Integer attributeDataType = (Integer) record[3];
					if (!DataTypes.isDescreteDataType(attributeDataType) && record.length > 6) // record we got actually contains the reportableChange field
						reportableChange = (Number) record[6];
					result.add(new ReportingConfiguration(attributeId, attributeDataType, (Integer) record[4], (Integer) record[5], reportableChange, status));
				}
			}
			return Collections.unmodifiableSet(result);
		} else
			throw new IOException("Read reporting command returned an unexpected response: " + zbResponse);
	}

	// --------------------- private helpers --------------------------------------------------------------------

	private ZigBeeMessage sendCommand(final int cmdIdentifier, final int clusterIdentifier, final boolean isClientCluster, final Object[] parameters) throws IOException {
		// Shared by both operations: cmdIdentifier picks the general command whose metadata
		// describes the frame layout, and clusterIdentifier is only the message's target cluster.
		ZigBeeDevice zbDevice = zbHomeDevice.getZigBeeDevice();
		ZigBeeMessage zigBeeResponse = null; // initialized in the try
		ZigBeeMessage zigBeeRequest = null; // initialized in the try
		try {
			TransmitService transmitService = zbDevice.getCoordinatorConnection().getTransmitService();
			int frameControl = 0;
			// 0x08 sets the ZCL frame-control direction bit when the client side of the cluster is
			// addressed; for the server side the frame control stays 0.
			if (isClientCluster)
				frameControl = 0x08;

			// parameters must match the record layout of the chosen general command's description,
			// as produced by the toParams overloads.
			Frame frame = ZCLFrameParser.createZCLFrame(spi.getZCLMetaDataService(), getCommandGeneral(cmdIdentifier).getDescription(), parameters, frameControl, -1);

			// The message is addressed by both the IEEE and the network address, to this object's
			// endpoint and application profile.
			zigBeeRequest = new ZigBeeMessageImpl(zbDevice.getIEEEAddress(), zbDevice.getNetworkAddress(), // destAddr
					getEndpoint(), getApplicationProfileId(), // destQual
					clusterIdentifier, frame,
					1);

			// Blocks until the reply arrives. A ZigBeeException is rethrown as IOException with
			// the original as its cause.
			zigBeeResponse = transmitService.sendZigBeeMessageBlocking(zigBeeRequest);
		} catch (ZigBeeException zbe) {
			throw (IOException) new IOException("Could not execute command!").initCause(zbe);
		}

		// A null reply is reported with the request in the message, so the failing target can be
		// seen.
		if (zigBeeResponse == null) {
			throw new IOException("No response for message: " + zigBeeRequest);
		}

		return zigBeeResponse;
	}

	/**
	 * Each record is direction 0 followed by the identifier. The list is wrapped in a one-element
	 * array because the command takes a single parameter, the record list. For example,
	 * identifiers {0, 1} become {{{0,0},{0,1}}}.
	 */
	private Object[] toParams(final int[] attributeIdentifiers) {
		Object[] list = new Object[attributeIdentifiers.length];
		for (int i = 0; i < list.length; i++) {
			// direction 0, followed by the attribute identifier
			list[i] = new Object[]{0, attributeIdentifiers[i]};
		}
		return new Object[]{list};
	}

	/**
	 * Discrete data types get a 5-entry record and all others a 6-entry record ending with the
	 * reportable change. readReportingConfiguration likewise expects a reportable change only for
	 * non-discrete types.
	 */
	private Object[] toParams(final ReportingConfiguration... reportingConfigurations) {
		Object[] list = new Object[reportingConfigurations.length];
		for (int i = 0; i < reportingConfigurations.length; i++) {

			boolean descrete = DataTypes.isDescreteDataType(reportingConfigurations[i].getAttributeDataType());
			Object[] record = new Object[descrete ? 5 : 6];

			record[0] = 0; // direction
			record[1] = reportingConfigurations[i].getAttributeIdentifier();
			record[2] = reportingConfigurations[i].getAttributeDataType();
			record[3] = reportingConfigurations[i].getMinimumReportingInterval();
			record[4] = reportingConfigurations[i].getMaximumReportingInterval();

			if (!descrete)
				record[5] = reportingConfigurations[i].getReportableChange();

			list[i] = record;
		}
		return new Object[]{list};
	}

	private void validateReportingConfiguration(int clusterIdentifier, boolean isClientCluster, ReportingConfiguration... reportingConfigurations) {
		// A null or empty array throws before any metadata lookup or transmission.
		if (reportingConfigurations == null || reportingConfigurations.length == 0)
			throw new IllegalArgumentException("No reporting configurations.");
		// basic checks
		ClusterSectionDescription csd = validateCluster(clusterIdentifier, isClientCluster);
		// The cluster section is looked up once; the first attribute missing from it throws and
		// stops the check.
		for (int i = 0; i < reportingConfigurations.length; i++) {
			validateAttribute(csd, reportingConfigurations[i].getAttributeIdentifier(), clusterIdentifier);
		}
	}

	private void validateAttributeIdentifiers(int clusterIdentifier, boolean isClientCluster, int... attributeIdentifiers) {
		// Same precondition as validateReportingConfiguration: at least one identifier is
		// required.
		if (attributeIdentifiers == null || attributeIdentifiers.length == 0)
			throw new IllegalArgumentException("No attribute identifiers.");
		// basic checks
		ClusterSectionDescription csd = validateCluster(clusterIdentifier, isClientCluster);
		// Checked in order; the first unknown identifier throws with its value and the cluster.
		for (int i = 0; i < attributeIdentifiers.length; i++) {
			validateAttribute(csd, attributeIdentifiers[i], clusterIdentifier);
		}
	}

	// basic validation of the clusters' metadata; throws if cluster is not valid
	private ClusterSectionDescription validateCluster(final int clusterIdentifier, boolean isClientCluster) {
		ClusterDescription cd = spi.getZCLMetaDataService().getGeneralClusterDescription(clusterIdentifier, Integer.MAX_VALUE);
		// A cluster without metadata is rejected, since without it neither frames nor replies
		// could be described.
		if (cd == null)
			throw new IllegalArgumentException("No metadata for cluster: " + clusterIdentifier);
		// The client flag selects which section of the cluster metadata the attributes must belong
		// to.
		ClusterSectionDescription csd = (isClientCluster ? cd.getClientSectionDescription() : cd.getServerSectionDescription());
		if (csd == null)
			throw new IllegalArgumentException("No metadata client/server section for cluster: " + clusterIdentifier + "; server: " + isClientCluster);
		return csd;
	}

	// basic validation of attribute identifiers; throws if attribute is not valid
	private AttributeDescription validateAttribute(final ClusterSectionDescription csd, final int attributeIdentifier, final int clusterIdentifier) {
		// get attribute description
		AttributeDescription ad = csd.getAttributeDescription(attributeIdentifier);
		// A null description means the attribute is not defined in that section, so the identifier
		// is rejected.
		if (ad == null)
			throw new IllegalArgumentException("No attribute with id " + attributeIdentifier + " in cluster " + clusterIdentifier);
		return ad;
	}
}
