package com.zalnoren.mbs.services.knx.dpt;

/**
 * Describes a DPT of 8 bit for device control.
 */
public class DPTDeviceControl extends AbstractDPT {

    /**
     * Main type 21 is also used by DPTForceSign, DPTForceSignCool and DPTFuelTypeSet; only the
     * minor type tells them apart.
     */
    public static final int DPT_DEVICE_CONTROL_MINOR = 2;

    /**
     * Creates a DPTDeviceControl with the specified params and minor type
     * DPT_DEVICE_CONTROL_MINOR.
     * 
     * @param userStopped
     *            whether the device is stopped by the user
     * @param ownIA
     *            whether the device has assigned Individual Address
     * @param verifyMode
     *            whether verify mode is on or off
     */
    public DPTDeviceControl(boolean userStopped, boolean ownIA, boolean verifyMode) {
        super(21, DPT_DEVICE_CONTROL_MINOR);
        // One byte; bits 0 to 2 hold the flags and the other bits stay 0 when built from values.
        pduData = new byte[1];
        setUserStopped(userStopped);
        setOwnIA(ownIA);
        setVerifyMode(verifyMode);
    }

    /**
     * Creates a DPTDeviceControl from a PDU.
     * 
     * @see AbstractDPT#AbstractDPT(byte[] pduData, int mainType, int minorType)
     * @throws DPTException
     */
    public DPTDeviceControl(byte[] pduData) throws DPTException {
        super(pduData, 21, DPT_DEVICE_CONTROL_MINOR);
    }

    /**
     * One byte, 8 bits.
     */
    public int getPDUBitsLength() {
        return 8;
    }

    /**
     * Sets whether the device is stopped by the user.
     */
    public void setUserStopped(boolean userStopped) {
        pduData[0] = setBit(pduData[0], 0, userStopped);
    }

    /**
     * Sets whether the device has assigned Individual Address.
     */
    public void setOwnIA(boolean ownIA) {
        pduData[0] = setBit(pduData[0], 1, ownIA);
    }

    /**
     * Sets whether verify mode is on or off.
     */
    public void setVerifyMode(boolean verifyMode) {
        pduData[0] = setBit(pduData[0], 2, verifyMode);
    }

    /**
     * Checks whether the device is stopped by the user.
     * 
     * @return true if the device is stopped by the user, false otherwise
     */
    public boolean isUserStopped() {
        return isBitSet(pduData[0], 0);
    }

    /**
     * Checks whether the device has assigned Individual Address.
     * 
     * @return true if the device has assigned Individual Address, false
     *         otherwise
     */
    public boolean isOwnIA() {
        return isBitSet(pduData[0], 1);
    }

    /**
     * Checks whether verify mode is on or off.
     * 
     * @return true if verify mode is on, false otherwise
     */
    public boolean isVerifyModeOn() {
        return isBitSet(pduData[0], 2);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(50);
        sb.append("DPTDeviceControl (");
        // The text ends with a trailing ", " before the closing bracket.
        toStringCommon(sb).append("userStopped = ").append(isUserStopped())
                .append(", ").append("ownIA = ").append(isOwnIA()).append(", ")
                .append("verifyMode = ").append(isVerifyModeOn()).append(", ");
        sb.append(')');
        return sb.toString();
    }
}
