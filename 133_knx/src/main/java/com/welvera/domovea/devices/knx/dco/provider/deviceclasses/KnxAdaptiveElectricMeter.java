/*
 * Electric meter that accepts three index datapoint types and picks the matching decoder once, at
 * construction, from the type declared for dp_index. Tariff updates are handled here, and every
 * other datapoint is passed to the parent class. Index decoding goes through updateIndexValue,
 * whose branch depends on the pulse mode fixed by the constructor. Decoded values are kept in
 * index, tariff and indexWithTariff and announced with firePropertyChanged.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.ElectricMeter;
import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.welvera.domovea.devices.knx.dco.utils.DPTUtils;
import com.welvera.domovea.devices.knx.dpt.DPTElectricIndexVarSize;
import com.welvera.domovea.devices.knx.dpt.DPTPulseVarSize;
import com.welvera.domovea.devices.objects.EnergyIndexWithTariff;
import com.zalnoren.mbs.services.knx.dpt.DPTException;
import com.zalnoren.mbs.services.knx.dpt.DatapointType;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

/**
 * <p>
 * Knx implementation of the device class "ElectricMeter".<br >
 * Note that this class handles several datapoint types for the index (DPST-12-1, DPST-13-10 or DPST-235-1): the type is
 * automatically detected and adapted.
 * </p>
 */
public class KnxAdaptiveElectricMeter extends AbstractKnxEnergyMeter implements ElectricMeter {

	/* Datapoints */
	@KnxDatapoint(description = "KNX index datapoint %s for 'electric power meter'", types = { "DPST-13-10", "DPST-12-1", "DPST-235-1" }, flags = "CRT")
	public static final String DP_INDEX = "dp_index";
	@KnxDatapoint(description = "KNX flow datapoint %s for 'electric power meter'", types = { "DPST-14-56" }, flags = "CRT")
	public static final String DP_FLOW = "dp_flow";
	@KnxDatapoint(description = "KNX tariff datapoint %s for 'tariff'", types = { "DPST-5-6" }, flags = "CRT")
	public static final String DP_TARIFF = "dp_tariff";

	/* Attributes */
	protected int tariff;
	/**
	 * Set only when a tariff-carrying index update has both a valid energy value and a valid
	 * tariff. It stays null until then.
	 */
	protected EnergyIndexWithTariff indexWithTariff;
	/**
	 * True only when dp_index exists and is declared as a 4-byte unsigned counter. It stays false
	 * when dp_index is absent.
	 */
	private boolean isPulseMode;

	/** Default constructor. */
	public KnxAdaptiveElectricMeter(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo, Map<String, Datapoint> datapoints, KnxDeviceClassProviderExtended provider) {
		super(knxDevice, deviceItemInfo, datapoints, provider);

		/* Select the DPT implementation matching the type of the index datapoint */
		Datapoint myDatapoint;
		// Without a dp_index datapoint no DPT is installed, and the datapoints are left as given.
		if ((myDatapoint = datapoints.get(DP_INDEX)) != null) {
			this.isPulseMode = DatapointType.DPT_VALUE_4_UCOUNT.equals(myDatapoint.getDatapointInfo().getType());
			if (isPulseMode) {
				// DPST-12-1
				myDatapoint.setDPT(new DPTPulseVarSize());
			} else {
				try {
					// DPST-13-10 & DPST-235-1
					myDatapoint.setDPT(new DPTElectricIndexVarSize());
				} catch (DPTException e) {
					// On failure the datapoint keeps whatever DPT it already had, and the
					// constructor logs the error and continues instead of failing.
					logger.warn("Unable to get instance of DPTElectricIndexVarSize: {}", e.getMessage(), e);
				}
			}
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// PUBLIC API
	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	public final int getTariff() {
		logMethodCall("getTariff");
		return this.tariff;
	}

	public EnergyIndexWithTariff getIndexWithTariff() {
		logMethodCall("getIndexWithTariff");
		return this.indexWithTariff;
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// OVERRIDDEN METHODS FROM AbstractKnx*
	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	protected void handleDatapointUpdated(String datapointId, Datapoint datapoint, long changeTimestamp) {
		// The tariff arrives as a plain integer on its own datapoint. All other ids, including
		// dp_index and dp_flow, go to the parent handler.
		if (DP_TARIFF.equals(datapointId)) {
			this.tariff = DPTUtils.getIntFromDatapoint(datapoint);
			firePropertyChanged(datapoint, "tariff", Integer.valueOf(this.tariff));
		} else {
			super.handleDatapointUpdated(datapointId, datapoint, changeTimestamp);
		}
	}

	@Override
	protected void updateIndexValue(Datapoint datapoint) {
		// The casts below depend on the DPT that the constructor installed for the same mode.
		if (isPulseMode) {
			DPTPulseVarSize dpt = (DPTPulseVarSize) datapoint.getDPT();
			this.index = (Long) dpt.getValueObject();
			firePropertyChanged(datapoint, "index", this.index);
		} else {
			DPTElectricIndexVarSize dpt = (DPTElectricIndexVarSize) datapoint.getDPT();
			// For the tariff-carrying type, the validity flags decide which fields change. If both
			// are valid, index, tariff and indexWithTariff are updated but only indexWithTariff is
			// fired. If only the energy is valid, index is fired; if only the tariff is valid,
			// tariff is fired. If neither is valid, nothing changes and nothing is fired.
			if (dpt.isDPTTariffActiveEnergy()) {
				if (dpt.areTariffAndIndexValid()) {
					this.index = dpt.getActiveElectricalEnergy();
					this.tariff = dpt.getTariff();
					this.indexWithTariff = new EnergyIndexWithTariff(dpt.getActiveElectricalEnergy(), dpt.getTariff());
					firePropertyChanged(datapoint, "indexWithTariff", this.indexWithTariff);
				} else if (dpt.isActiveElectricalEnergyValid()) {
					this.index = dpt.getActiveElectricalEnergy();
					firePropertyChanged(datapoint, "index", this.index);
				} else if (dpt.isTariffValid()) {
					this.tariff = dpt.getTariff();
					firePropertyChanged(datapoint, "tariff", Integer.valueOf(this.tariff));
				}
			} else {
				// The remaining non-pulse types carry only the energy value, so only index is
				// updated.
				this.index = dpt.getActiveElectricalEnergy();
				firePropertyChanged(datapoint, "index", this.index);
			}
		}
	}
}
