package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterOperationInfoInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterOperationInternal;
import com.zalnoren.mbs.services.da.AdapterInfo;
import com.zalnoren.mbs.services.da.AdapterOperation;
import com.zalnoren.mbs.services.da.RemoveArgument;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of adapter info.
 * <p>
 * @see AdapterInfo
 */
public class AdapterInfoImpl implements AdapterInfo {

	private String						name;
	private String						version;
	private Set<AdapterOperation>		operations;
	private Set<RemoveArgument>			removeArguments;

	/**
	 * Creates the implementation of adapter info.
	 * <p>
	 * @param adapterInternal represents adapter internal logic.
	 */
	public AdapterInfoImpl(AdapterInternal adapterInternal) {
		name = adapterInternal.getAdapterName();
		version = adapterInternal.getAdapterVersion();
		initOperations(adapterInternal);
	}

	/**
	 * Initializes the operations of the represented adapter and appropriate arguments to the supported remove operations by the represented
	 * adapter.
	 * <p>
	 * After this call the operations and the remove arguments are either empty sets or unmodifiable sets.
	 * <p>
	 * @param adapterInternal represents adapter internal logic.
	 */
	private void initOperations(AdapterInternal adapterInternal) {
		Set<AdapterOperationInternal> operationInternals = adapterInternal.getOperationInternals();
		// The number of internal operations decides the path: zero gives shared empty sets,
		// anything else builds fresh sets that are wrapped as unmodifiable.
		int size = operationInternals.size();
		if (size == 0) {
			operations = CommonUtility.emptySet();
			removeArguments = CommonUtility.emptySet();
		} else {
			// The capacity equals the operation count and the load factor is 1, so the set holds
			// every mapped operation without resizing.
			operations = new HashSet<AdapterOperation>(size, 1f);
			// Null marks that no remove operation was seen; after the loop it is replaced by an
			// empty set, so the getter never returns null.
			removeArguments = null;
			for (AdapterOperationInternal operationInternal : operationInternals) {
				AdapterOperationInfoInternal operationInfoInternal = adapterInternal.getOperationInfoInternal(operationInternal);

				switch (operationInternal) {
					case OPERATION_CREATE :
						operations.add(AdapterOperation.CREATE);
						break;
					case OPERATION_REMOVE :
						operations.add(AdapterOperation.REMOVE);

						// Four slots with load factor 1 cover the at most two arguments this
						// branch adds, FORCE-type and POSTPONE-type.
						removeArguments = new HashSet<RemoveArgument>(4, 1f);

						// Bit flags of the internal remove arguments: 1 - reset, 2 - force, 4 - postpone
						int argumentsInternal = operationInfoInternal.getArguments();
						// Reset has no entry of its own; it only picks the reset form of force or
						// postpone, so reset alone (flags 1) leaves the set empty.
						boolean hasReset = (argumentsInternal & 1) == 1;
						boolean hasForce = (argumentsInternal & 2) == 2;
						boolean hasPostpone = (argumentsInternal & 4) == 4;
						// Example: flags 7 give FORCE_RESET and POSTPONE_RESET, flags 6 give FORCE
						// and POSTPONE, and flags 2 gives only FORCE.
						if (hasForce) {
							removeArguments.add(hasReset ? RemoveArgument.FORCE_RESET : RemoveArgument.FORCE);
						}
						if (hasPostpone) {
							removeArguments.add(hasReset ? RemoveArgument.POSTPONE_RESET : RemoveArgument.POSTPONE);
						}

						break;
					case OPERATION_CANCEL_REMOVE :
						operations.add(AdapterOperation.CANCEL_REMOVE);
						break;
				}
			}

			// The sets are wrapped only once they are complete, because the wrapper forbids any
			// further add.
			operations = Collections.unmodifiableSet(operations);
			removeArguments = removeArguments == null ? CommonUtility.<RemoveArgument> emptySet() : Collections
					.unmodifiableSet(removeArguments);
		}
	}

	/**
	 * @see com.zalnoren.mbs.services.da.AdapterInfo#getName()
	 */
	public String getName() {
		return name;
	}

	/**
	 * @see com.zalnoren.mbs.services.da.AdapterInfo#getVersion()
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Returns the <i>unmodifiable</i> operations, that are supported by the represented adapter.
	 * <p>
	 * @return the <i>unmodifiable</i> operations, that are supported by the represented adapter.
	 */
	public Set<AdapterOperation> getOperations() {
		return operations;
	}

	/**
	 * Returns the <i>unmodifiable</i> arguments, which are appropriate to the supported remove operations by the represented adapter.
	 * <p>
	 * @return the <i>unmodifiable</i> arguments, which are appropriate to the supported remove operations by the represented adapter.
	 */
	public Set<RemoveArgument> getRemoveArguments() {
		return removeArguments;
	}
}
