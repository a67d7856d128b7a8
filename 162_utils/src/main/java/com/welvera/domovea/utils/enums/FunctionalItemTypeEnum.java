/*
 * Categories of functional item, carrying no data beyond the constant names.
 */
package com.welvera.domovea.utils.enums;

public enum FunctionalItemTypeEnum {
    DEVICE, AUTOMATION, GROUP, HOMEITEM, MEASURE, USER_SETTINGS
}
