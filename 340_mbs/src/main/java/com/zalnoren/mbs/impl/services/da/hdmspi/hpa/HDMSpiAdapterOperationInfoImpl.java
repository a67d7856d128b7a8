package com.zalnoren.mbs.impl.services.da.hdmspi.hpa;

import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterOperationInfoInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterOperationInternal;
import com.zalnoren.mbs.services.hdm.OperationInfo;

/**
 * An implementation of AdapterOperationInfoInternal supported by an operation of the adapter.
 * The class is simply an adapter of ProtocolAdapterInfo class. The objects of
 * this type are used internally.
 *
 */
public class HDMSpiAdapterOperationInfoImpl implements
		AdapterOperationInfoInternal {

	/**
	 * The operation, for which the object is about.
	 */
	private AdapterOperationInternal operationInternal;

	/**
	 * The operations of the adapter, which is returned by
	 * ProtocolAdapterInfo.getOperations(). It is required for calculating e.g.
	 * OperationInfo.getRestrictions() of operation remove of HDM API.
	 */
	private int operations;

	/**
	 * The reference to the OperationInfo returned by
	 * ProtocolAdapterInfoExt.getOperationInfo(int). It is null for operation
	 * cancel remove, if the adapter info is not an implementation of
	 * ProtocolAdapterInfoExt or if it provides no info for the operation.
	 */
	private OperationInfo operationInfo;

	public HDMSpiAdapterOperationInfoImpl(
			final AdapterOperationInternal operationInternal,
			final int operations, final OperationInfo operationInfo) {
		this.operationInternal = operationInternal;
		this.operations = operations;
		this.operationInfo = operationInfo;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AdapterOperationInternal getOperation() {
		return this.operationInternal;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getArguments() {

		switch (operationInternal) {
		case OPERATION_CREATE:
			if (operationInfo == null) {
				// Without extended operation info, create gets argument 8 only when the operation
				// mask has both bits 0x01 and 0x02, e.g. operations 0x07 gives 8 and 0x05 gives 0.
				return (operations & 3) == 3 ? 8 : 0;
			}
			// The create arguments are passed through the mapper, whose output has the same bits
			// as its input, so a value of 9 stays 9.
			return mapCreateArguments(operationInfo.getArguments());
		case OPERATION_REMOVE:
			// Remove without extended info reports no arguments, unlike create, which falls back
			// to the operation mask.
			return operationInfo == null ? 0
					: mapRemoveArguments(operationInfo.getArguments());
		default:
			// Cancel remove and any other operation never report arguments; cancel remove is
			// always built with a null operationInfo.
			return 0;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getDefaultArguments() {

		switch (operationInternal) {
		case OPERATION_CREATE:
			if (operationInfo == null) {
				// This fallback must stay identical to the one in getArguments(), so that the
				// default arguments of create match its arguments when no extended info exists.
				return (operations & 3) == 3 ? 8 : 0;
			}
			return mapCreateArguments(operationInfo.getDefaultArguments());
		case OPERATION_REMOVE:
			return operationInfo == null ? 0
					: mapRemoveArguments(operationInfo.getDefaultArguments());
		default:
			return 0;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getRestrictions() {
		// Only remove carries restrictions; every other operation reports 0.
		switch (operationInternal) {
		case OPERATION_REMOVE:
			// Both remove (0x04) and remove parent (0x10) operations mean the remove parent restriction.
			return (operationInfo == null)
					? (((operations & 0x14) == 0x14) ? 1 : 0)
					: mapRemoveRestriction(operationInfo.getRestrictions());
		default:
			return 0;
		}
	}

	/**
	 * Maps a set of create arguments from ProtocolAdapterInfo format to
	 * OperationInfo format.
	 *
	 * @param arguments
	 *            Set of create arguments in ProtocolAdapterInfo format.
	 * @return Set of create arguments in OperationInfo format.
	 */
	private static int mapCreateArguments(final int arguments) {
		// Bit 8 is copied and then cleared before the rest is OR-ed in, so the result keeps
		// exactly the input bits, e.g. 0x0B maps to 0x0B.
		int argumentsInternal = 0;

		int arguments1 = arguments;

		// Map the create initial devices argument.
		if ((arguments1 & 8) == 8) {
			argumentsInternal |= 8;
			arguments1 ^= 8;
		}

		// The remain arguments are the same.
		argumentsInternal |= arguments1;

		return argumentsInternal;
	}

	/**
	 * Maps a set of remove arguments from ProtocolAdapterInfo format to
	 * OperationInfo format.
	 *
	 * @param arguments
	 *            Set of remove arguments in ProtocolAdapterInfo format.
	 * @return Set of remove arguments in OperationInfo format.
	 */
	private static int mapRemoveArguments(final int arguments) {
		// Bits 1, 2 and 4 are copied one by one and the remaining bits are passed through, so the
		// result equals the input, e.g. 7 maps to 7.
		int argumentsInternal = 0;

		int arguments1 = arguments;

		// Map the remove device argument.
		if ((arguments1 & 1) == 1) {
			argumentsInternal |= 1;
			arguments1 ^= 1;
		}

		// Map remove device data argument.
		if ((arguments1 & 2) == 2) {
			argumentsInternal |= 2;
			arguments1 ^= 2;
		}
		
		//map cancel remove argument
		if ((arguments1 & 4) == 4) {
            argumentsInternal |= 4;
            arguments1 = arguments1 ^ 4;
        }

		// The remain arguments are the same.
		argumentsInternal |= arguments1;

		return argumentsInternal;
	}

	/**
	 * Maps a set of remove restrictions from ProtocolAdapterInfo format to
	 * OperationInfo format.
	 *
	 * @param restrictions
	 *            Set of remove restriction in ProtocolAdapterInfo format.
	 * @return Set of remove restrictions in OperationInfo format.
	 */
	private static int mapRemoveRestriction(final int restrictions) {
		// Bit 1 (remove parent) is copied and the remaining bits pass through unchanged, so the
		// input value is returned as is.
		int restrictionsInternal = 0;

		int restrictions1 = restrictions;

		// Map the remove parent restriction.
		if ((restrictions1 & 1) == 1) {
			restrictionsInternal |= 1;
			restrictions1 ^= 1;
		}

		// The remain restrictions are the same.
		restrictionsInternal |= restrictions1;

		return restrictionsInternal;
	}

}
