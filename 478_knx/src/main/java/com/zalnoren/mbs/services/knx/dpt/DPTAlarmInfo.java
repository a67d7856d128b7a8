package com.zalnoren.mbs.services.knx.dpt;

/**
 * This class represents "219.001. DPT_AlarmInfo" datapoint type.
 * 
 */

public class DPTAlarmInfo extends AbstractDPT {

	/**
	 * The minor type "219.001".
	 */
	public final static int DPT_ALARM_INFO_MINOR = 1;
	
	/**
	 * Creates a new DPT object setting its major and minor type appropriately
	 * and initializing all attributes to the specified values.
	 * 
	 * @param logNumber
	 *            The log number.
	 * @param alarmPriority
	 *            The alarm priority.
	 * @param applicationArea
	 *            The application area.
	 * @param errorClass
	 *            The error class.
	 * @param ackSup
	 *            Acknowledgement supported.
	 * @param timeStampSup
	 *            Time stamp supported.
	 * @param alarmTextSup
	 *            Alarm text supported.
	 * @param errorCodeSup
	 *            Error code supported.
	 * @param inAlarm
	 *            In alarm.
	 * @param alarmUnAck
	 *            Alarm un-acknowledged.
	 * @param locked
	 *            Locked.
	 * @throws IllegalArgumentException
	 *             If any attribute is not in the valid range.
	 */
	public DPTAlarmInfo(byte logNumber, byte alarmPriority, byte applicationArea, byte errorClass, boolean ackSup, boolean timeStampSup,
			boolean alarmTextSup, boolean errorCodeSup, boolean inAlarm, boolean alarmUnAck, boolean locked) {
		super(219, DPT_ALARM_INFO_MINOR);
		// Six bytes: log number, priority, application area, error class, then one byte of
		// capability flags and one of status flags.
		pduData = new byte[6];
		setLogNumber(logNumber);
		setAlarmPriority(alarmPriority);
		setApplicationArea(applicationArea);
		setErrorClass(errorClass);
		setAckSup(ackSup);
		setTimeStampSup(timeStampSup);
		setAlarmTextSup(alarmTextSup);
		setErrorCodeSup(errorCodeSup);
		setInAlarm(inAlarm);
		setAlarmUnAck(alarmUnAck);
		setLocked(locked);
	}

	/**
	 * Creates a new DPT object from the specified PDU data. The object's minor
	 * and other attributes are initialized from this data. The length of the
	 * data is checked to be that of a valid DPT object, but the correctness of
	 * other attributes is not checked.
	 * 
	 * @param pdu
	 *            The specified PDU.
	 * @throws DPTException
	 *             If PDU length is not appropriate for this DPT class.
	 */
	public DPTAlarmInfo(byte[] pdu) throws DPTException {
		super(pdu, 219, DPT_ALARM_INFO_MINOR);
	}

	/*
	 * (Overrides super).
	 */
	public int getPDUBitsLength() {
		return 48;
	}

	/**
	 * Sets the <i>log number</i> attribute.
	 * 
	 * @param logNumber
	 *            The log number.
	 */
	public void setLogNumber(byte logNumber) {
		// The argument is a signed byte, so only 0 to 127 passes this check; 128 and above arrive
		// negative and are rejected.
		assertRange(0, 0xFF, logNumber);
		pduData[0] = (byte) (logNumber & 0xFF);
	}

	/**
	 * Returns the <i>log number</i> attribute.
	 * 
	 * @return The log number value.
	 */
	public int getLogNumber() {
		return pduData[0] & 0xFF;
	}

	/**
	 * Sets the <i>alarm priority</i> attribute.
	 * 
	 * @param alarmPriority
	 *            The alarm priority number.
	 */
	public void setAlarmPriority(byte alarmPriority) {
		assertRange(0, 2, alarmPriority);
		// The whole byte is overwritten, so any other bits in byte 1 are cleared; the check limits
		// the value to 0 to 2.
		pduData[1] = (byte) (alarmPriority & 0x03);
	}

	/**
	 * Returns the <i>alarm priority</i> attribute.
	 * 
	 * @return The alarm priority number value.
	 */
	public int getAlarmPriority() {
		// Only the low two bits are returned, so a decoded byte of 0x07 reads as 3.
		return pduData[1] & 0x03;
	}

	/**
	 * Sets the <i>application area</i> attribute.
	 * 
	 * @param applicationArea
	 *            The application area.
	 */
	public void setApplicationArea(byte applicationArea) {
		// As with the log number, a signed byte argument limits accepted values to 0 to 127.
		assertRange(0, 0xFF, applicationArea);
		pduData[2] = (byte) (applicationArea & 0xFF);
	}

	/**
	 * Returns the <i>application area</i> attribute.
	 * 
	 * @return The application area value.
	 */
	public int getApplicationArea() {
		return pduData[2] & 0xFF;
	}

	/**
	 * Sets the <i>error class</i> attribute.
	 * 
	 * @param errorClass
	 *            The error class.
	 */
	public void setErrorClass(byte errorClass) {
		// As with the log number, a signed byte argument limits accepted values to 0 to 127.
		assertRange(0, 0xFF, errorClass);
		pduData[3] = (byte) (errorClass & 0xFF);
	}

	/**
	 * Returns the <i>error class</i> attribute.
	 * 
	 * @return The error class value.
	 */
	public int getErrorClass() {
		return pduData[3] & 0xFF;
	}

	/**
	 * Sets the <i>attributes</i>.
	 * 
	 * @param ackSup
	 *            Acknowledgement supported.
	 * @param timeStampSup
	 *            Time stamp supported.
	 * @param alarmTextSup
	 *            Alarm text supported.
	 * @param errorCodeSup
	 *            Error code supported.
	 */
	public void setAttributes(boolean ackSup, boolean timeStampSup, boolean alarmTextSup, boolean errorCodeSup) {
		setAckSup(ackSup);
		setTimeStampSup(timeStampSup);
		setAlarmTextSup(alarmTextSup);
		setErrorCodeSup(errorCodeSup);
	}

	/**
	 * Sets the <i>ack supported</i> flag.
	 * 
	 * @param ackSup
	 *            The ack supported flag.
	 */
	public void setAckSup(boolean ackSup) {
		// The capability flags use bits 0 to 3 of byte 4; each setter changes only its own bit.
		pduData[4] = setBit(pduData[4], 0, ackSup);
	}

	/**
	 * Sets the <i>time stamp supported</i> flag.
	 * 
	 * @param timeStampSup
	 *            The time stamp supported flag.
	 */
	public void setTimeStampSup(boolean timeStampSup) {
		pduData[4] = setBit(pduData[4], 1, timeStampSup);
	}

	/**
	 * Sets the <i>alarm text supported</i> flag.
	 * 
	 * @param alarmTextSup
	 *            Alarm text supported.
	 */
	public void setAlarmTextSup(boolean alarmTextSup) {
		pduData[4] = setBit(pduData[4], 2, alarmTextSup);
	}

	/**
	 * Sets the <i>error code supported</i> flag.
	 * 
	 * @param errorCodeSup
	 *            Error code supported.
	 */
	public void setErrorCodeSup(boolean errorCodeSup) {
		pduData[4] = setBit(pduData[4], 3, errorCodeSup);
	}

	/**
	 * Returns the <i>ack supported</i> flag.
	 * 
	 * @return The ack supported flag value.
	 */
	public boolean isAckSup() {
		return isBitSet(pduData[4], 0);
	}

	/**
	 * Returns the <i>time stamp supported</i> flag.
	 * 
	 * @return The time stamp supported flag value.
	 */
	public boolean isTimeStampSup() {
		return isBitSet(pduData[4], 1);
	}

	/**
	 * Returns the <i>alarm text supported</i> flag.
	 * 
	 * @return The alarm text supported value.
	 */
	public boolean isAlarmTextSup() {
		return isBitSet(pduData[4], 2);
	}

	/**
	 * Returns the <i>error code supported</i> flag.
	 * 
	 * @return The error code supported value.
	 */
	public boolean isErrorCodeSup() {
		return isBitSet(pduData[4], 3);
	}

	/**
	 * Sets the <i>status attributes</i>.
	 * 
	 * @param inAlarm
	 *            In alarm.
	 * @param alarmUnAck
	 *            Alarm un-acknowledged.
	 * @param locked
	 *            Locked.
	 */
	public void setStatusAttributes(boolean inAlarm, boolean alarmUnAck, boolean locked) {
		setInAlarm(inAlarm);
		setAlarmUnAck(alarmUnAck);
		setLocked(locked);
	}

	/**
	 * Sets the <i>in alarm</i> flag.
	 * 
	 * @param inAlarm
	 *            The in alarm flag.
	 */
	public void setInAlarm(boolean inAlarm) {
		// The status flags use bits 0 to 2 of byte 5; each setter changes only its own bit.
		pduData[5] = setBit(pduData[5], 0, inAlarm);
	}

	/**
	 * Sets the <i>alarm un-acknowledged</i> flag.
	 * 
	 * @param alarmUnAck
	 *            The alarm un-acknowledged flag.
	 */
	public void setAlarmUnAck(boolean alarmUnAck) {
		pduData[5] = setBit(pduData[5], 1, alarmUnAck);
	}

	/**
	 * Sets the <i>locked</i> flag.
	 * 
	 * @param locked
	 *            The locked flag.
	 */
	public void setLocked(boolean locked) {
		pduData[5] = setBit(pduData[5], 2, locked);
	}

	/**
	 * Returns the <i>in alarm</i> flag.
	 * 
	 * @return The in alarm value.
	 */
	public boolean isInAlarm() {
		return isBitSet(pduData[5], 0);
	}

	/**
	 * Returns the <i>alarm un-acknowledged</i> flag.
	 * 
	 * @return The alarm un-acknowledged value.
	 */
	public boolean isAlarmUnAck() {
		return isBitSet(pduData[5], 1);
	}

	/**
	 * Returns the <i>locked</i> flag.
	 * 
	 * @return The locked value.
	 */
	public boolean isLocked() {
		return isBitSet(pduData[5], 2);
	}

	/*
	 * (Overrides super).
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(200);
		sb.append("DPTAlarmInfo (");
		toStringCommon(sb).append("logNumber = ").append(getLogNumber()).append(", ").append("alarmPriority = ").append(getAlarmPriority())
		        .append(", ").append("applicationArea = ").append(getApplicationArea()).append(", ").append("errorClass = ")
		        .append(getErrorClass()).append(", ").append("ack_Sup = ").append(isAckSup()).append(", ").append("timeStamp_Sup = ")
		        .append(isTimeStampSup()).append(", ").append("alarmText_Sup = ").append(isAlarmTextSup()).append(", ")
		        .append("errorCode_Sup = ").append(isErrorCodeSup()).append(", ").append("inAlarm = ").append(isInAlarm()).append(", ")
		        .append("alarmUnAck = ").append(isAlarmUnAck()).append(", ").append("locked = ").append(isLocked());
		sb.append(')');
		return sb.toString();
	}
}
