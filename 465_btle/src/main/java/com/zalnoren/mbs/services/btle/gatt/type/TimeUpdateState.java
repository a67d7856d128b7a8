package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is definition for Time Update State.
 * 
 * 
 */
public class TimeUpdateState {

	/**
	 * Current State.
	 */
	public static final class CurrentState {

		/**
		 * The value of the current state.
		 */
		private final short value;

		/**
		 * The information of the current state.
		 */
		private final String info;

		/**
		 * Constructs {@link CurrentState} instance.
		 * 
		 * @param value
		 *            the value of the {@link CurrentState}.
		 * @param info
		 *            the information of the {@link CurrentState}.
		 */
		private CurrentState(short value, String info) {
			this.value = value;
			this.info = info;
		}

		/**
		 * Returns the value of this {@link CurrentState}.
		 * 
		 * @return the value of this {@link CurrentState}.
		 */
		public short getValue() {
			return value;
		}

		/**
		 * Returns the information of this {@link CurrentState}.
		 * 
		 * @return the information of this {@link CurrentState}.
		 */
		public String getInformation() {
			return info;
		}

	}

	/**
	 * Result.
	 * 
	 */
	public static final class Result {

		/**
		 * The value of the result.
		 */
		private final short value;

		/**
		 * The information of the result.
		 */
		private final String info;

		/**
		 * Constructs {@link Result} instance.
		 * 
		 * @param value
		 *            the value of the {@code Result}.
		 * 
		 * @param info
		 *            the information of the {@code Result}.
		 */
		private Result(short value, String info) {
			this.value = value;
			this.info = info;
		}

		/**
		 * Returns the value of this {@link Result}.
		 * 
		 * @return the value of this {@link Result}.
		 */
		public short getValue() {
			return value;
		}

		/**
		 * Returns the information of this {@code Result}.
		 * 
		 * @return the information of this {@link Result}.
		 */
		public String getInformation() {
			return info;
		}

	}

	/**
	 * State and result values overlap (0x00 and 0x01 appear in both), so they are kept in separate
	 * maps.
	 */
	private static final short VALUE_CURRENT_STATE_IDLE = 0x00;

	public static final CurrentState CURRENT_STATE_IDLE = new CurrentState(VALUE_CURRENT_STATE_IDLE, "Idle");

	private static final short VALUE_CURRENT_STATE_UPDATE_PENDING = 0x01;

	public static final CurrentState CURRENT_STATE_UPDATE_PENDING = new CurrentState(VALUE_CURRENT_STATE_UPDATE_PENDING,
			"Update Pending");

	/**
	 * Result values run from 0x00 to 0x05; the field must use its own map so these are not
	 * confused with state values.
	 */
	private static final short VALUE_RESULT_SUCCESSFUL = 0x00;

	public static final Result RESULT_SUCCESSFUL = new Result(VALUE_RESULT_SUCCESSFUL, "Successful");

	private static final short VALUE_RESULT_CANCELED = 0x01;

	public static final Result RESULT_CANCELED = new Result(VALUE_RESULT_CANCELED, "Canceled");

	private static final short VALUE_RESULT_NO_CONNECTION_REF = 0x02;

	public static final Result RESULT_NO_CONNECTION_REF = new Result(VALUE_RESULT_NO_CONNECTION_REF,
			"No Connection To Reference");

	private static final short VALUE_RESULT_REF_RESPONDED_ERROR = 0x03;

	public static final Result RESULT_REF_RESPONDED_ERROR = new Result(VALUE_RESULT_REF_RESPONDED_ERROR,
			"Reference responded with an error");

	private static final short VALUE_RESULT_TIMEOUT = 0x04;

	public static final Result RESULT_TIMEOUT = new Result(VALUE_RESULT_TIMEOUT, "Timeout");

	private static final short VALUE_RESULT_UPDATE_NOT_ATTEMPTED = 0x05;

	public static final Result RESULT_UPDATE_NOT_ATTEMPTED = new Result(VALUE_RESULT_UPDATE_NOT_ATTEMPTED,
			"Update not attempted after reset");

	/**
	 * A shared map containing all {@link CurrentState} instances for fast
	 * information search.
	 */
	private static final Map<Short, CurrentState> STATE_INSTANCES = new HashMap<Short, CurrentState>();

	/**
	 * A shared map containing all {@link Result} instances for fast
	 * information search.
	 */
	private static final Map<Short, Result> RESULT_INSTANCES = new HashMap<Short, Result>();

	static {
		// The maps are filled after the constants, because static initializers run in source
		// order; placing this block earlier would store nulls.
		STATE_INSTANCES.put(VALUE_CURRENT_STATE_IDLE, CURRENT_STATE_IDLE);
		STATE_INSTANCES.put(VALUE_CURRENT_STATE_UPDATE_PENDING, CURRENT_STATE_UPDATE_PENDING);

		// Every result constant must be registered here, or it can never come out of parsing.
		RESULT_INSTANCES.put(VALUE_RESULT_SUCCESSFUL, RESULT_SUCCESSFUL);
		RESULT_INSTANCES.put(VALUE_RESULT_CANCELED, RESULT_CANCELED);
		RESULT_INSTANCES.put(VALUE_RESULT_NO_CONNECTION_REF, RESULT_NO_CONNECTION_REF);
		RESULT_INSTANCES.put(VALUE_RESULT_REF_RESPONDED_ERROR, RESULT_REF_RESPONDED_ERROR);
		RESULT_INSTANCES.put(VALUE_RESULT_TIMEOUT, RESULT_TIMEOUT);
		RESULT_INSTANCES.put(VALUE_RESULT_UPDATE_NOT_ATTEMPTED, RESULT_UPDATE_NOT_ATTEMPTED);
	}

	/**
	 * Returns the current state associated with the value.
	 * 
	 * @param value
	 *            a value of a Time Update State Characteristic.
	 * 
	 * @return the current state associated with the value.
	 */
	private static CurrentState getCurrentState(short value) {
		// Returns null for a state octet with no registered value.
		return STATE_INSTANCES.get(value);
	}

	/**
	 * Returns the result associated with the value.
	 * 
	 * @param value
	 *            a value of a Time Update State Characteristic.
	 * 
	 * @return the result associated with the value.
	 */
	private static Result getResult(short value) {
		// Returns null for a result octet outside 0x00..0x05.
		return RESULT_INSTANCES.get(value);
	}

	/**
	 * The current state of this time update service
	 */
	private final CurrentState currentState;

	/**
	 * The result of this time update service
	 */
	private final Result result;

	/**
	 * Constructs a new TimeUpdateState instance from the given byte data.
	 * 
	 * @param data
	 *            the data to create the TimeUpdateState from.
	 */
	public TimeUpdateState(byte[] data) {
		// 17 is the unsigned 8-bit value format
		currentState = getCurrentState((short) BtUtils.characteristicGetIntValue(data, 17, 0));
		// The state is read at octet 0 and the result at octet 1, so data needs at least two
		// octets.
		result = getResult((short) BtUtils.characteristicGetIntValue(data, 17, 1));
	}

	/**
	 * Returns the current state of this TimeUpdateState.
	 * 
	 * @return the current state of this TimeUpdateState.
	 */
	public CurrentState getCurrentState() {
		return currentState;
	}

	/**
	 * Returns the result of this TimeUpdateState.
	 * 
	 * @return the result of this TimeUpdateState.
	 */
	public Result getResult() {
		return result;
	}

	/**
	 * Returns the string representation of this object.
	 * 
	 * @return the string representation of this object.
	 */
	@Override
	public String toString() {
		StringBuilder value = new StringBuilder(50);
		// toString reads fields of both objects directly, so it throws NullPointerException when
		// either octet held an unregistered value.
		value.append("[TimeUpdateState] state: ").append(currentState.value).append(':').append(currentState.info)
				.append(" result: ").append(result.value).append(':').append(result.info);

		return value.toString();
	}

}
