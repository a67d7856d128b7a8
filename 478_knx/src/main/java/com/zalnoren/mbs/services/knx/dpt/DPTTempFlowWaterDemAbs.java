package com.zalnoren.mbs.services.knx.dpt;

/**
 * This class defines the DPT 210.100 (DPT_TempFlow_WaterDemAbs).
 * This is a 32 bit PDU.
 * <p>
 * Bit field coding:
 * <p>
 * <code>
 *   byte 0 - 1:   TEMP_FLOW_DEM
 *   byte 2 bit 0: Temp_Demand_valid
 *   byte 2 bit 1: Abs_Load_priority
 *   byte 2 bit 2: Shift_Load_priority
 *   byte 2 bit 3: Max_Temp_limit
 *   byte 2 bit 4: Min_Temp_limit
 *   byte 2 bit 5: DHW_required
 *   byte 2 bit 6: Room_temp_ctrl_required
 *   byte 2 bit 7: Ventilation_Required
 *   byte 3 bit 0: Aux_all_season_required
 *   byte 3 bit 1: System_Pump_Required
 *   byte 3 bit 2: Emergency_demand_for_Temperature
 * </code>
 *
 */
public class DPTTempFlowWaterDemAbs extends AbstractDPT {
    /** Minor type for this DPT. */
    public static final int DPT_TEMPFLOW_WATERDEM_ABS_MINOR = 100;

    /**
     * Creates new DPTTemperatureFlowWaterDemandAbs.
     *
     * @param tempFlowDem the tempFlowDem.
     * @param demValid the demValid.
     * @param absLoadPriority the absLoadPriority.
     * @param shiftLoadPriority the shiftLoadPriority.
     * @param maxTempLimit the maxTempLimit.
     * @param minTempLimit the minTempLimit.
     * @param dhwReq the dhwReq.
     * @param roomCtrlReq the roomCtrlReq.
     * @param ventReq the ventReq.
     * @param auxAllSeasonReq the auxAllSeasonReq.
     * @param systemPumpReq the systemPumpReq.
     * @param emergDem the emergDem.
     */
    public DPTTempFlowWaterDemAbs(int tempFlowDem, boolean demValid, boolean absLoadPriority,
            boolean shiftLoadPriority, boolean maxTempLimit, boolean minTempLimit, boolean dhwReq,
            boolean roomCtrlReq, boolean ventReq, boolean auxAllSeasonReq, boolean systemPumpReq,
             boolean emergDem) {
        super(210, DPT_TEMPFLOW_WATERDEM_ABS_MINOR);
        // Four zeroed bytes: two for the temperature, and two more holding eight flags and three
        // flags.
        pduData = new byte[4];
        setTempFlowDem(tempFlowDem);
        setDemValid(demValid);
        setAbsLoadPriority(absLoadPriority);
        setShiftLoadPriority(shiftLoadPriority);
        setMaxTempLimit(maxTempLimit);
        setMinTempLimit(minTempLimit);
        setDHWReq(dhwReq);
        setRoomCtrlReq(roomCtrlReq);
        setVentReq(ventReq);
        setAuxAllSeasonReq(auxAllSeasonReq);
        setSystemPumpReq(systemPumpReq);
        setEmergDem(emergDem);
    }

    /**
     * Creates new DPTTemperatureFlowWaterDemandAbs from the PDU.
     *
     * @param pdu
     *            the PDU
     * @throws DPTException in case of wrong types.
     */
    public DPTTempFlowWaterDemAbs(byte pdu[]) throws DPTException {
        super(pdu, 210, DPT_TEMPFLOW_WATERDEM_ABS_MINOR);
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.services.knx.dpt.AbstractDPT#getPDUBitsLength()
     */
    public int getPDUBitsLength() {
        return 32;
    }

    /**
     * Gets the tempFlowDem.
     *
     * @return the tempFlowDem.
     */
    public int getTempFlowDem() {
        // The high byte is not masked, so negative raw temperatures come back signed.
        return ((pduData[0] << 8) | (pduData[1] & 0xFF));
    }

    /**
     * Sets the temperature.
     *
     * @param tempFlowDem the temperature
     */
    public void setTempFlowDem(int tempFlowDem) {
        // Raw value in 1/50 degree steps; 2500 stands for 50.0 degrees.
        float tempFloat = ((float) tempFlowDem / (float) 50);
        // Allowed values: [-273 - 655.343]
        assertRange(-273.0, 655.343, tempFloat);
        // Only the low 16 bits are stored, big-endian, in bytes 0 and 1.
        pduData[1] = (byte) (tempFlowDem & 0xFF);
        pduData[0] = (byte) ((tempFlowDem >> 8) & 0xFF);
    }


    /**
     * Sets the demValid.
     *
     * @param demValid the demValid.
     */
    public void setDemValid(boolean demValid) {
        // Byte 2 holds eight flags, bits 0 to 7 in the order of the class comment; each setter
        // changes one bit.
        pduData[2] = setBit(pduData[2], 0, demValid);
    }

    /**
     * Sets absLoadPriority.
     *
     * @param absLoadPriority the absLoadPriority.
     */
    public void setAbsLoadPriority(boolean absLoadPriority) {
        pduData[2] = setBit(pduData[2], 1, absLoadPriority);
    }

    /**
     * Sets shiftLoadPriority.
     *
     * @param shiftLoadPriority the shiftLoadPriority.
     */
    public void setShiftLoadPriority(boolean shiftLoadPriority) {
        pduData[2] = setBit(pduData[2], 2, shiftLoadPriority);
    }

    /**
     * Sets maxTempLimit.
     *
     * @param maxTempLimit the maxTempLimit.
     */
    public void setMaxTempLimit(boolean maxTempLimit) {
        pduData[2] = setBit(pduData[2], 3, maxTempLimit);
    }

    /**
     * Sets minTempLimit.
     *
     * @param minTempLimit the minTempLimit.
     */
    public void setMinTempLimit(boolean minTempLimit) {
        pduData[2] = setBit(pduData[2], 4, minTempLimit);
    }

    /**
     * Sets dhwReq.
     *
     * @param dhwReq the dhwReq.
     */
    public void setDHWReq(boolean dhwReq) {
        pduData[2] = setBit(pduData[2], 5, dhwReq);
    }

    /**
     * Sets roomCtrlReq.
     *
     * @param roomCtrlReq the roomCtrlReq.
     */
    public void setRoomCtrlReq(boolean roomCtrlReq) {
        pduData[2] = setBit(pduData[2], 6, roomCtrlReq);
    }

    /**
     * Sets ventReq.
     *
     * @param ventReq the ventReq.
     */
    public void setVentReq(boolean ventReq) {
        // Bit 7 is the sign bit of a Java byte; setBit stores it without any effect on the other
        // bits.
        pduData[2] = setBit(pduData[2], 7, ventReq);
    }

    /**
     * Sets auxAllSeasonReq.
     *
     * @param auxAllSeasonReq the auxAllSeasonReq.
     */
    public void setAuxAllSeasonReq(boolean auxAllSeasonReq) {
        // In byte 3 only bits 0 to 2 are used; the higher bits stay zero unless the PDU was
        // received with them set.
        pduData[3] = setBit(pduData[3], 0, auxAllSeasonReq);
    }

    /**
     * Sets systemPumpReq.
     *
     * @param systemPumpReq the systemPumpReq.
     */
    public void setSystemPumpReq(boolean systemPumpReq) {
        pduData[3] = setBit(pduData[3], 1, systemPumpReq);
    }

    /**
     * Sets emergDem.
     *
     * @param emergDem the emergDem.
     */
    public void setEmergDem(boolean emergDem) {
        pduData[3] = setBit(pduData[3], 2, emergDem);
    }

    /**
     * Gets demValid.
     *
     * @return demValid.
     */
    public boolean isDemValid() {
        // Each getter reads only its own bit, so the byte and bit numbers must match the setter
        // that writes them.
        return isBitSet(pduData[2], 0);
    }

    /**
     * Gets absLoadPriority.
     *
     * @return absLoadPriority.
     */
    public boolean isAbsLoadPriority() {
        return isBitSet(pduData[2], 1);
    }


    /**
     * Gets shiftLoadPriority.
     *
     * @return shiftLoadPriority.
     */
    public boolean isShiftLoadPriority() {
        return isBitSet(pduData[2], 2);
    }

    /**
     * Gets maxTempLimit.
     *
     * @return maxTempLimit.
     */
    public boolean isMaxTempLimit() {
        return isBitSet(pduData[2], 3);
    }

    /**
     * Gets minTempLimit.
     *
     * @return minTempLimit.
     */
    public boolean isMinTempLimit() {
        return isBitSet(pduData[2], 4);
    }

    /**
     * Gets dhwReq.
     *
     * @return dhwReq.
     */
    public boolean isDHWReq() {
        return isBitSet(pduData[2], 5);
    }

    /**
     * Gets roomCtrlReq.
     *
     * @return roomCtrlReq.
     */
    public boolean isRoomCtrlReq() {
        return isBitSet(pduData[2], 6);
    }

    /**
     * Gets ventReq.
     *
     * @return ventReq.
     */
    public boolean isVentReq() {
        // This reads the top bit of byte 2, the same bit that setVentReq writes.
        return isBitSet(pduData[2], 7);
    }


    /**
     * Gets auxAllSeasonReq.
     *
     * @return auxAllSeasonReq.
     */
    public boolean isAuxAllSeasonReq() {
        return isBitSet(pduData[3], 0);
    }

    /**
     * Gets systemPumpReq.
     *
     * @return systemPumpReq.
     */
    public boolean isSystemPumpReq() {
        return isBitSet(pduData[3], 1);
    }

    /**
     * Gets emergencyDem.
     *
     * @return emergencyDem.
     */
    public boolean isEmergDem() {
        return isBitSet(pduData[3], 2);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // With twelve labelled fields, 200 chars leaves room so the builder rarely has to grow.
        final StringBuilder buf = new StringBuilder(200);
        buf.append("DPTTempFlowWaterDemAbs (");

        toStringCommon(buf)
                .append("tempFlowDem = ").append(getTempFlowDem()).append(", ")
                .append("demValid = ").append(isDemValid()).append(", ")
                .append("absLoadPriority = ").append(isAbsLoadPriority()).append(", ")
                .append("shiftLoadPriority = ").append(isShiftLoadPriority()).append(", ")
                .append("maxTempLimit = ").append(isMaxTempLimit()).append(", ")
                .append("minTempLimit = ").append(isMinTempLimit()).append(", ")
                .append("dhwReq = ").append(isDHWReq()).append(", ")
                .append("roomCtrlReq = ").append(isRoomCtrlReq()).append(", ")
                .append("ventReq = ").append(isVentReq()).append(", ")
                .append("auxAllSeasonReq = ").append(isAuxAllSeasonReq()).append(", ")
                .append("systemPumpReq = ").append(isSystemPumpReq()).append(", ")
                .append("emergDem = ").append(isEmergDem());
        buf.append(')');
        return buf.toString();
    }
}
