package com.welvera.domovea.automation.commons.enums;

/**
 * Represents all different types of action which can be used in rule.
 * 
 */
public enum ActionType {

    /**
     * Only EVENT, HOMESTATUS and TARIFF are built by AbstractActionWrapper; any other value makes
     * getAction and getConfigurationMetadata throw UnsupportedOperationException.
     */
    DELAY, EVENT, IF, STOP, SEQUENCE_OPERATION, WHILE, DEVICE_OPERATION, MATHEMATICAL_OPERATION,
    HOMESTATUS, KNX, NOTIFICATION, TARIFF, EXPORT_MEASURES, DIALOG_OK, DIALOG_OK_CANCEL, DIALOG_YES_NO,
    HOMEITEM_GROUP_OPERATION, ASSIGNMENT_VARIABLE_ACTION, STRING_OPERATION;

}
