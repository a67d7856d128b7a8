/*
 * Holds an LED's function, color, state and blinking speed as plain integers for XML and Gson. The
 * mapper fills these from enum int values and turns them back into enums. Equality and hashing use
 * only function, so two LEDs with the same function but different color or state compare equal.
 */
package com.hg.osgi.fwk.rest.inputsoutputs.dto;

import com.google.gson.annotations.SerializedName;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the Led DTO.
 *
 */
@XmlRootElement(name = "led")
@XmlType(name = "led")
public final class LedDTO {

    private int function;

    private int color;

    private int state;

    /**
     * Gson uses the lowercase key blinkingspeed, which matches the XML element name on the getter.
     */
    @SerializedName("blinkingspeed")
    private int blinkingSpeed;

    @XmlElement(name = "function", required = false)
    public int getFunction() {
        return function;
    }

    public void setFunction(int function) {
        this.function = function;
    }

    @XmlElement(name = "color", required = false)
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @XmlElement(name = "state", required = false)
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @XmlElement(name = "blinkingspeed", required = false)
    public int getBlinkingSpeed() {
        return blinkingSpeed;
    }

    public void setBlinkingSpeed(int blinkingSpeed) {
        this.blinkingSpeed = blinkingSpeed;
    }

    /**
     * Hashes function alone, which keeps it consistent with equals; for example, function 2 gives
     * 31*1+2 = 33.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + function;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
			return true;
		}
        if (obj == null) {
			return false;
		}
        if (getClass() != obj.getClass()) {
			return false;
		}
        LedDTO other = (LedDTO) obj;
        return function == other.function;
    }
}
