package com.welvera.domovea.migration.service.impl;

import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.enums.ConditionType;
import com.welvera.domovea.automation.sequence.enums.DateFormat;
import com.welvera.domovea.automation.sequence.enums.TimeFormat;
import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.domovea.mapping.service.MappingService;
import com.welvera.domovea.migration.domov1.ddb.DomoveaV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.AbstractComparisonOperation;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.BooleanOperationV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.ComparisonOperationV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.DateTimeComparisonOperationV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.DeviceReadV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.FieldBusReadV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.ReadV1;
import com.welvera.domovea.migration.domov1.ddb.device.DeviceV1;
import com.welvera.domovea.migration.service.ImportService;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.event.Level;

/**
 * This class provide a static tools to convert the condition of DomoVea V1 to DomoVea.<br>
 *
 */
public class DomoveaV1ConditionConverter extends AbstractModuleConverter {

	/**
	 * Hide implicit constructor for utility class.
	 */
	@CoverageIgnore(reason = "trivial")
	private DomoveaV1ConditionConverter() {
		// The constructor is hidden for coverage.
	}

	/**
	 * Convert the date time comparison operation V1 to a condition V2.
	 *
	 * @param operation The date time comparison operation to convert.
	 * @param serviceVariableV2BySequenceDataV1UID The variables V2 by sequence's variable UID of V1.
	 * @param serviceHomeStatusV2ByHomeStatusV1UID The home status V2 by home status V1.
	 * @param importService The service to send log and event.
	 *
	 * @return The condition descriptor V2, or {@code null} if the condition type is not handled.
	 */
	static ConditionDescriptor convertToCondition(final DateTimeComparisonOperationV1 operation,
			final Map<Integer, String> serviceVariableV2BySequenceDataV1UID,
			final Map<Integer, String> serviceHomeStatusV2ByHomeStatusV1UID, final ImportService importService) {
		ConditionDescriptor conditionDescriptorV2UID = null;

		// The import service is optional. A null service only skips the debug log.
		if (importService != null) {
			importService.onLog(Level.DEBUG, String.format("Get configuration for the condition: %1$s.", operation.getId()));
		}

		// The type can only be date, time or variable, because any other component throws. So one
		// of the branches below always runs and the result is not null in practice.
		final ConditionType conditionType = DomoveaV1ConditionConverter.getConditionType(operation);

		if (ConditionType.DATE_CONDITION.equals(conditionType)) {
			conditionDescriptorV2UID = DomoveaV1ConditionConverter.convertToDateCondition(operation,
					serviceVariableV2BySequenceDataV1UID, serviceHomeStatusV2ByHomeStatusV1UID);
		}
		else if (ConditionType.TIME_CONDITION.equals(conditionType)) {
			conditionDescriptorV2UID = DomoveaV1ConditionConverter.convertToTimeCondition(operation,
					serviceVariableV2BySequenceDataV1UID, serviceHomeStatusV2ByHomeStatusV1UID);
		}
		else if (ConditionType.VARIABLE_CONDITION.equals(conditionType)) {
			conditionDescriptorV2UID = DomoveaV1ConditionConverter.convertToVariableCondition(operation,
					serviceVariableV2BySequenceDataV1UID, serviceHomeStatusV2ByHomeStatusV1UID, importService);
		}

		// Null only when the computed type matches none of the three branches.
		return conditionDescriptorV2UID;
	}

	/**
	 * Convert the comparison operation V1 to a condition V2.
	 *
	 * @param operation The comparison operation to convert.
	 * @param serviceVariableV2BySequenceDataV1UID The variables V2 by sequence's variable UID of V1.
	 * @param serviceHomeStatusV2ByHomeStatusV1UID The home status V2 by home status V1.
	 * @param domoveaV1DeviceImportProcess The device import process.
	 * @param database The database V1 of the project.
	 * @param mappingService The mapping service.
	 * @param importService The service to send log and event.
	 *
	 * @return The condition descriptor V2, or {@code null} if the operation has no handled read.
	 */
	static ConditionDescriptor convertToCondition(final ComparisonOperationV1 operation,
			final Map<Integer, String> serviceVariableV2BySequenceDataV1UID,
			final Map<Integer, String> serviceHomeStatusV2ByHomeStatusV1UID,
			final DomoveaV1DeviceImportProcess domoveaV1DeviceImportProcess, final DomoveaV1 database,
			final MappingService mappingService, final ImportService importService) {
		ConditionDescriptor conditionDescriptorV2UID = null;

		// Logging is skipped when no import service is given. The conversion itself does not
		// depend on it.
		if (importService != null) {
			importService.onLog(Level.DEBUG, String.format("Get configuration for the condition: %1$s.", operation.getId()));
		}

		// The order of these checks sets precedence: an operation that reports several kinds of
		// read is converted by the first match, home status before field bus, before variable
		// read, before device read. If none matches, the method returns null.
		if (operation.hasHomeStatusRead()) {
			conditionDescriptorV2UID = DomoveaV1ConditionConverter.convertToHomeStatusCondition(operation,
					serviceVariableV2BySequenceDataV1UID, serviceHomeStatusV2ByHomeStatusV1UID, importService);
		}
		else if (operation.hasFieldBusRead()) {
			conditionDescriptorV2UID = DomoveaV1ConditionConverter.convertToKnxCondition(operation,
					serviceVariableV2BySequenceDataV1UID, importService);
		}
		else if (operation.hasRead()) {
			conditionDescriptorV2UID = DomoveaV1ConditionConverter.convertToVariableCondition(operation,
					serviceVariableV2BySequenceDataV1UID, serviceHomeStatusV2ByHomeStatusV1UID, importService);
		}
		else if (operation.hasDeviceRead()) {
			conditionDescriptorV2UID = DomoveaV1ConditionConverter.convertToDeviceCondition(operation,
					serviceVariableV2BySequenceDataV1UID, serviceHomeStatusV2ByHomeStatusV1UID,
					domoveaV1DeviceImportProcess, database, mappingService, importService);
		}
		// Null when the operation carries no read of a handled kind.
		return conditionDescriptorV2UID;
	}

	/**
	 * The main method to convert the V1 device read of {@link ComparisonOperationV1}.
	 *
	 * @param conditionDeviceV1 The comparison operation which contain the {@link DeviceReadV1} to convert.
	 * @param serviceVariableV2BySequenceDataV1UID The variables V2 by sequence's variable UID of V1.
	 * @param serviceHomeStatusV2ByHomeStatusV1UID The home status V2 by home status V1.
	 * @param domoveaV1DeviceImportProcess The device import process.
	 * @param database The database V1 of the project.
	 * @param mappingService The mapping service.
	 * @param importService The service to send log and event.
	 *
	 * @return The condition descriptor of device V2.
	 */
	private static ConditionDescriptor convertToDeviceCondition(final ComparisonOperationV1 conditionDeviceV1,
			final Map<Integer, String> serviceVariableV2BySequenceDataV1UID,
			final Map<Integer, String> serviceHomeStatusV2ByHomeStatusV1UID,
			final DomoveaV1DeviceImportProcess domoveaV1DeviceImportProcess, final DomoveaV1 database,
			final MappingService mappingService, final ImportService importService) {
		if (importService != null) {
			importService.onLog(Level.DEBUG, String.format("Get configuration for the device condition: %1$s.", conditionDeviceV1.getId()));
		}

		// The left operand is expected to carry a device read, because this method is only reached
		// when hasDeviceRead() is true.
		final DeviceReadV1 deviceRead = conditionDeviceV1.getOperandLeft().getDeviceRead();

		final Map<String, String> conditionDevice = new HashMap<>();

		// Without a V1 database the lookup runs on an empty list, so no V1 device can match the
		// read's device id.
		final List<DeviceV1> serviceDeviceUID = database != null ? database.getDevices() : new ArrayList<>();

		final DeviceV1 device = DomoveaV1ConditionConverter.getDeviceV1(serviceDeviceUID, deviceRead.getDeviceId());

		// The V2 device is found through the import process by the same device id used for the V1
		// lookup above.
		final CommonDeviceFunctional mappingV2 = domoveaV1DeviceImportProcess.getDevicesV2ByUrn(deviceRead.getDeviceId());

		// A device read whose device was not imported as a V2 device fails the whole condition. No
		// partial descriptor is returned.
		if (mappingV2 == null) {
			throw new IllegalArgumentException(
					String.format("The device read constains UID device '%1$s' which not exist.", deviceRead.getDeviceId()));
		}

		conditionDevice.put("uid", mappingV2.getUID());
		conditionDevice.put("property", DomoveaV1ConditionConverter.getPropertyV2(mappingService, device, deviceRead.getPropertyName()));
		conditionDevice.put("operator", DomoveaV1ConditionConverter.getComparisonOperation(conditionDeviceV1));

		// The "useVariable"/"uidVariable" pair and "value" are mutually exclusive. A comparison
		// against a V1 location only sets the variable keys and never "value".
		if (conditionDeviceV1.useLocation()) {
			conditionDevice.put("useVariable", Boolean.toString(true));
			conditionDevice.put("uidVariable", DomoveaV1ConditionConverter.getVariableCorresponding(conditionDeviceV1.getLocation(), serviceVariableV2BySequenceDataV1UID));
		}
		else {
			// The fixed value goes through the home status map as well, with the operation passed
			// so its context is available to the conversion.
			conditionDevice.put("value", DomoveaV1ConditionConverter.getValue(conditionDeviceV1.getLocalData(), serviceHomeStatusV2ByHomeStatusV1UID, conditionDeviceV1));
		}

		// Every descriptor built here has a null first argument, so no identifier is assigned
		// during conversion.
		return new ConditionDescriptor(null, ConditionType.DEVICE_CONDITION, conditionDevice);
	}

	/**
	 * The main method to convert the V1 "HomeStatus" condition of {@link ComparisonOperationV1}.
	 *
	 * @param operation The comparison operation which contain the home status read to convert.
	 * @param variableV2BySequenceDataV1 The variables V2 by sequence's variable UID of V1.
	 * @param homeStatusV2ByHomeStatusV1 The home status V2 by home status V1.
	 * @param importService The service to send log and event.
	 *
	 * @return The condition descriptor of the status home V2.
	 */
	private static ConditionDescriptor convertToHomeStatusCondition(final ComparisonOperationV1 operation,
			final Map<Integer, String> variableV2BySequenceDataV1, final Map<Integer, String> homeStatusV2ByHomeStatusV1,
			final ImportService importService) {

		if (importService != null) {
			importService.onLog(Level.DEBUG, String.format("Get configuration for the home status condition: %1$s.", operation.getId()));
		}

		final Map<String, String> conditionHomeStatus = new HashMap<>();
		conditionHomeStatus.put("operator", DomoveaV1ConditionConverter.getComparisonOperation(operation));

		if (operation.useLocation()) {
			conditionHomeStatus.put("useVariable", Boolean.toString(true));
			conditionHomeStatus.put("uidVariable", DomoveaV1ConditionConverter.getVariableCorresponding(operation.getLocation(), variableV2BySequenceDataV1));
		}
		else {
			// Missing local data passes a null expression to the home status lookup instead of
			// throwing here.
			final String valueToConvert = operation.getLocalData() != null ? operation.getLocalData().getExpression() : null;
			conditionHomeStatus.put("value", DomoveaV1ConditionConverter.getHomeStatusCorresponding(valueToConvert, homeStatusV2ByHomeStatusV1));
		}

		return new ConditionDescriptor(null, ConditionType.HOMESTATUS_CONDITION, conditionHomeStatus);
	}

	/**
	 * The main method to convert the V1 "Variable" condition of {@link AbstractComparisonOperation}.
	 *
	 * @param operation The comparison operation which contain the {@link ReadV1} to convert.
	 * @param serviceVariableV2BySequenceDataV1UID The variables V2 by sequence's variable UID of V1.
	 * @param serviceHomeStatusV2ByHomeStatusV1UID The home status V2 by home status V1.
	 * @param importService The service to send log and event.
	 *
	 * @return The condition descriptor of the variable V2.
	 */
	private static ConditionDescriptor convertToVariableCondition(final AbstractComparisonOperation operation,
			final Map<Integer, String> serviceVariableV2BySequenceDataV1UID,
			final Map<Integer, String> serviceHomeStatusV2ByHomeStatusV1UID, final ImportService importService) {
		if (importService != null) {
			importService.onLog(Level.DEBUG, String.format("Get configuration for the variable condition: %1$s.", operation.getId()));
		}

		// The left operand is expected to carry a read. Callers reach this method only when a
		// plain read is present.
		final ReadV1 read = operation.getOperandLeft().getRead();

		final Map<String, String> conditionVariable = new HashMap<>();
		// "uid" names the variable being read on the left side. The right side is either another
		// variable or a fixed value, set below.
		conditionVariable.put("uid", DomoveaV1ConditionConverter.getVariableCorresponding(read.getLocation(), serviceVariableV2BySequenceDataV1UID));
		conditionVariable.put("operator", DomoveaV1ConditionConverter.getComparisonOperation(operation));

		if (operation.useLocation()) {
			conditionVariable.put("useVariable", Boolean.toString(true));
			conditionVariable.put("uidVariable", DomoveaV1ConditionConverter.getVariableCorresponding(operation.getLocation(), serviceVariableV2BySequenceDataV1UID));
		}
		else {
			conditionVariable.put("value", DomoveaV1ConditionConverter.getValue(operation.getLocalData(), serviceHomeStatusV2ByHomeStatusV1UID, operation));
		}

		return new ConditionDescriptor(null, ConditionType.VARIABLE_CONDITION, conditionVariable);
	}

	/**
	 * The main method to convert the V1 KNX condition of {@link ComparisonOperationV1}.
	 *
	 * @param operation The comparison operation which contain the {@link FieldBusReadV1} to convert.
	 * @param serviceVariableV2BySequenceDataV1UID The variables V2 by sequence's variable UID of V1.
	 * @param importService The service to send log and event.
	 *
	 * @return The condition descriptor of the KNX V2.
	 */
	private static ConditionDescriptor convertToKnxCondition(final ComparisonOperationV1 operation,
			final Map<Integer, String> serviceVariableV2BySequenceDataV1UID, final ImportService importService) {
		if (importService != null) {
			importService.onLog(Level.DEBUG, String.format("Get configuration for the knx condition: %1$s.", operation.getId()));
		}

		// The left operand is expected to carry a field bus read, as the caller checks
		// hasFieldBusRead() first.
		final FieldBusReadV1 fieldBusRead = operation.getOperandLeft().getFieldBusRead();

		final Map<String, String> conditionKNX = new HashMap<>();
		conditionKNX.put("operator", DomoveaV1ConditionConverter.getComparisonOperation(operation));
		conditionKNX.put("majorDatapointType", DomoveaV1ConditionConverter.getDatapointTypeMajor(fieldBusRead));
		// The minor datapoint type is always written as "-1". Only the major type is taken from
		// the field bus read.
		conditionKNX.put("minorDatapointType", "-1");

		if (operation.useLocation()) {
			conditionKNX.put("useVariable", Boolean.toString(true));
			conditionKNX.put("uidVariable", DomoveaV1ConditionConverter.getVariableCorresponding(operation.getLocation(), serviceVariableV2BySequenceDataV1UID));
		}
		else {
			// A missing local data gives a null expression, which is then converted using the
			// datapoint type of the read.
			final String valueToConvert = operation.getLocalData() != null ? operation.getLocalData().getExpression() : null;
			conditionKNX.put("value", DomoveaV1ConditionConverter.getDatapointValue(fieldBusRead.getDatapointType(), valueToConvert));
		}

		// The address is set in both branches, using the operation id alongside the read.
		conditionKNX.put("address", DomoveaV1ConditionConverter.getAddress(fieldBusRead, operation.getId()));

		return new ConditionDescriptor(null, ConditionType.KNX, conditionKNX);
	}

	/**
	 * The main method to convert the V1 date condition of {@link DateTimeComparisonOperationV1}.
	 *
	 * @param operation The date time comparison operation to convert.
	 * @param variableV2BySequenceDataV1 The variables V2 by sequence's variable UID of V1.
	 * @param homeStatusV2ByHomeStatusV1 The home status V2 by home status V1.
	 *
	 * @return The condition descriptor of the date V2.
	 */
	private static ConditionDescriptor convertToDateCondition(final DateTimeComparisonOperationV1 operation,
			final Map<Integer, String> variableV2BySequenceDataV1, final Map<Integer, String> homeStatusV2ByHomeStatusV1) {
		final Map<String, String> conditionDate = new HashMap<>();
		conditionDate.put("operator", DomoveaV1ConditionConverter.getComparisonOperation(operation));

		final DateFormat dateFormat = DomoveaV1ConditionConverter.getDateFormat(operation);
		// The date format is stored by its enum constant name.
		conditionDate.put("dateFormat", dateFormat.name());

		if (operation.useLocation()) {
			conditionDate.put("useVariable", Boolean.toString(true));
			conditionDate.put("uidVariable", DomoveaV1ConditionConverter.getVariableCorresponding(operation.getLocation(), variableV2BySequenceDataV1));
		}
		else {
			conditionDate.put("value", DomoveaV1ConditionConverter.getValue(operation.getLocalData(), homeStatusV2ByHomeStatusV1, operation));
		}

		return new ConditionDescriptor(null, ConditionType.DATE_CONDITION, conditionDate);
	}

	/**
	 * The main method to convert the V1 time condition of {@link DateTimeComparisonOperationV1}.
	 *
	 * @param operation The date time comparison operation to convert.
	 * @param variableV2BySequenceDataV1 The variables V2 by sequence's variable UID of V1.
	 * @param homeStatusV2ByHomeStatusV1 The home status V2 by home status V1.
	 *
	 * @return The condition descriptor of the time V2.
	 */
	private static ConditionDescriptor convertToTimeCondition(final DateTimeComparisonOperationV1 operation,
			final Map<Integer, String> variableV2BySequenceDataV1, final Map<Integer, String> homeStatusV2ByHomeStatusV1) {
		final Map<String, String> conditionTime = new HashMap<>();
		conditionTime.put("operator", DomoveaV1ConditionConverter.getComparisonOperation(operation));

		final TimeFormat timeFormat = DomoveaV1ConditionConverter.getTimeFormat(operation);
		// The time format is stored through toString(), not name(), so its stored text follows
		// that method.
		conditionTime.put("timeFormat", timeFormat.toString());

		if (operation.useLocation()) {
			conditionTime.put("useVariable", Boolean.toString(true));
			conditionTime.put("uidVariable", DomoveaV1ConditionConverter.getVariableCorresponding(operation.getLocation(), variableV2BySequenceDataV1));
		}
		else {
			conditionTime.put("value", DomoveaV1ConditionConverter.getValue(operation.getLocalData(), homeStatusV2ByHomeStatusV1, operation));
		}

		return new ConditionDescriptor(null, ConditionType.TIME_CONDITION, conditionTime);
	}

	/**
	 * Get the type of condition V2 corresponding to the V1 property.
	 *
	 * @param operation The date time V1.
	 *
	 * @return The type condition V2, never {@code null}.
	 */
	private static ConditionType getConditionType(final DateTimeComparisonOperationV1 operation) {
		ConditionType conditionType;
		final int component = operation.getComponent();

		// Components 1, 3, 4, 5, 6 and 10 lead to a date condition and 2, 7, 8 and 9 to a time
		// condition. Any other value throws, so this method never returns null.
		switch (component) {
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
			case 10:
				// A left operand holding a plain read always becomes a variable condition,
				// whatever date component is set. This check must stay ahead of the date fallback.
				if (operation.getOperandLeft() != null && operation.getOperandLeft().getRead() != null) {
					conditionType = ConditionType.VARIABLE_CONDITION;
				}
				else {
					conditionType = ConditionType.DATE_CONDITION;
				}
				break;
			case 2:
			case 7:
			case 8:
			case 9:
				// Same rule as the date group: a plain read on the left wins over the time
				// condition.
				if (operation.getOperandLeft() != null && operation.getOperandLeft().getRead() != null) {
					conditionType = ConditionType.VARIABLE_CONDITION;
				}
				else {
					conditionType = ConditionType.TIME_CONDITION;
				}
				break;
			default:
				throw new IllegalArgumentException(
						String.format("Impossible to convert the component %1$s of datetime comparison operation %2$s", component, operation.getId()));
		}

		return conditionType;
	}

	/**
	 * Get the type of comparison operation.
	 *
	 * @param operation The abstract comparison operation V1.
	 *
	 * @return The type of comparison operation, never {@code null}.
	 */
	private static String getComparisonOperation(final AbstractComparisonOperation operation) {
		String comparisonOperation;
		final int type = operation.getType();

		// Only V1 types 0 to 5, 8 and 9 are accepted. Any other type throws
		// IllegalArgumentException and stops the conversion of this condition.
		switch (type) {
			case 0:
				comparisonOperation = ">";
				break;
			case 1:
				comparisonOperation = "<";
				break;
			case 2:
				comparisonOperation = "==";
				break;
			case 3:
			// V1 types 8 and 3 both map to ">=", so the mapping cannot be reversed for these
			// values.
			case 8:
				comparisonOperation = ">=";
				break;
			case 4:
			// V1 types 9 and 4 both map to "<=".
			case 9:
				comparisonOperation = "<=";
				break;
			case 5:
				comparisonOperation = "!=";
				break;
			default:
				throw new IllegalArgumentException(String.format("Impossible to convert the type %1$s of comparison operation %2$s", type, operation.getId()));
		}

		return comparisonOperation;
	}

	/**
	 * Get the configuration condition of boolean operation V1.
	 *
	 * @param operation The boolean operation to convert.
	 * @param conditions The previous conditions used to generate the actually condition to convert to V2.
	 * @param importService The service to send log and event.
	 *
	 * @return The configuration properties of the boolean operation.
	 */
	static ConditionDescriptor convertToCondition(final BooleanOperationV1 operation, final List<ConditionDescriptor> conditions, final ImportService importService) {
		if (importService != null) {
			importService.onLog(Level.DEBUG, String.format("Get configuration for the condition : %1$s.", operation.getId()));
		}

		final Map<String, Collection<ConditionDescriptor>> configurationConditions = new HashMap<>();
		// The list of child conditions is stored by reference. Changes made to it after this call
		// show up in the returned descriptor.
		configurationConditions.put("conditions", conditions);
		final Map<String, String> configuration = new HashMap<>();
		configuration.put("operator", DomoveaV1ConditionConverter.getLogicalOperation(operation));

		// A logical condition holds its operator in the string configuration and its child
		// conditions under the "conditions" key. Unlike the other descriptors, it is built with
		// the five-argument constructor.
		final ConditionDescriptor conditionDescriptor = new ConditionDescriptor(null, ConditionType.LOGICAL_CONDITION, null, configuration, configurationConditions);

		return conditionDescriptor;
	}

	/**
	 * Get the type of logical operation.
	 *
	 * @param operation The boolean operation V1.
	 *
	 * @return The type of logical operation.
	 */
	private static String getLogicalOperation(final BooleanOperationV1 operation) {
		String logicalOperation;
		final int type = operation.getType();

		// Only V1 types 0 to 5 map to a logical operator. Any other value throws
		// IllegalArgumentException.
		switch (type) {
			case 0:
				logicalOperation = "and";
				break;
			case 1:
				logicalOperation = "or";
				break;
			case 2:
				logicalOperation = "xor";
				break;
			case 3:
				logicalOperation = "nand";
				break;
			case 4:
				logicalOperation = "nor";
				break;
			case 5:
				logicalOperation = "xnor";
				break;
			default:
				throw new IllegalArgumentException(String.format("Impossible to convert the type %1$s of boolean operation %2$s", type, operation.getId()));
		}

		return logicalOperation;
	}
}
