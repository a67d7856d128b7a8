/*
 * Holds what a route tells callers about one ping parameter: five traits fixed by the constructor,
 * and a list of allowed values that is null until setPossibleValues runs. The setter keeps the
 * list it is given and the getter returns that same list, so changes to the list show through.
 */
package com.ge.dspmicro.validateroute.api;

import java.util.List;

import aQute.bnd.annotation.metatype.Meta;

/**
 * Describes one parameter a route's ping message takes, with the values it may have.
 */
public class ParameterDescription {

    private final String name;
    private final String caption;
    private final String description;
    private final boolean required;
    /**
     * The bnd metatype type of the value the parameter takes.
     */
    private final Meta.Type type;
    private List<Object> possibleValues;

    public ParameterDescription(String name, String caption, String description, boolean required, Meta.Type type) {
        this.name = name;
        this.caption = caption;
        this.description = description;
        this.required = required;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRequired() {
        return required;
    }

    public Meta.Type getType() {
        return type;
    }

    public List<Object> getPossibleValues() {
        return possibleValues;
    }

    public void setPossibleValues(List<Object> possibleValues) {
        this.possibleValues = possibleValues;
    }
}
