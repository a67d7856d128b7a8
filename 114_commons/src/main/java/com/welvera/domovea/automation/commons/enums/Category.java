package com.welvera.domovea.automation.commons.enums;

/**
 * Category represents all different kind of object which can be add in a rule and other objects
 * like connectors and rule root.
 * 
 */
public enum Category {

    /**
     * Keys of the maps returned by the wrappers; ACTION, RULE and TRIGGER_CONNECTOR are the keys
     * AbstractActionWrapper reads when splitting actions across rules.
     */
    TRIGGER, TRIGGER_CONNECTOR, TRIGGER_CONDITION_TRUE, TRIGGER_CONDITION_FALSE, CONDITION, ACTION,
    ACTION_CONNECTOR, RULE, RULE_ROOT;

}
