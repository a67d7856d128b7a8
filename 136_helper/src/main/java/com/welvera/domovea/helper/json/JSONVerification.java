/*
 * Holds one verification entry read through Gson, where only the @Expose fields take part and
 * every value is kept as the text it was read as. The getters hand back the strings unchanged,
 * while percent and precision are parsed to floats again on each call.
 */
package com.welvera.domovea.helper.json;

import com.google.gson.annotations.Expose;
import com.welvera.domovea.helper.service.Verification;

public class JSONVerification implements Verification {
    @Expose
    private String knxAddress;
    @Expose
    private String name;
    @Expose
    private String type;
    @Expose
    private String size;
    @Expose
    private String value;
    @Expose
    private String oldValue;
    @Expose
    private String percent;
    @Expose
    private String precision;
    @Expose
    private String exception;
    @Expose
    private Integer debounce;

    @Override
    public String getKnxAddress() {
        return knxAddress;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getSize() {
        return size;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getOldValue() {
        return oldValue;
    }

    @Override
    public Float getPercent() {
        // A missing percent stays null so callers can tell it apart from zero; text that is not a
        // number makes parseFloat throw NumberFormatException.
        return percent == null ? null : Float.parseFloat(percent);
    }

    @Override
    public Float getPrecision() {
        // Unlike percent, a missing precision becomes 0, so value +/- precision collapses to the
        // value itself; for example "0.5" gives 0.5f.
        return precision == null ? 0f : Float.parseFloat(precision);
    }

    @Override
    public String getException() {
        return exception;
    }

    @Override
    public Integer getDebounce() {
        return debounce;
    }
}
