/*
 * Bridges colour values between a KNX RGB datapoint and a functional-item Actuator that holds a
 * Color in either RGB or HSV units. Going to KNX, setDptValue packs the Color into one
 * java.awt.Color RGB int and hands it to the base class. Coming from KNX, setFiPropertyValue
 * builds an RGB Color from the number, converts it to the actuator's current unit, and writes it
 * only on the first event or when areEqual sees a change. areEqual rounds the components coarsely
 * so that small drift after a round trip through RGB and HSV does not count as a new value.
 */
package com.welvera.knxbridge.impl.processor;

import com.welvera.knxbridge.processor.GenericProcessor;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.zalnoren.mbs.services.da.items.Actuator;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.quantity.Color;
import com.zalnoren.mbs.services.units.system.Colors;

import java.io.IOException;

public class KNXRgbToFiActuatorProcessor extends GenericProcessor {
    
    public KNXRgbToFiActuatorProcessor(KNXBridgeConfiguration configuration, DataLink knxDriver, FunctionalItemAdminSpi functionalItemAdminSpi) {
        super(configuration, knxDriver, functionalItemAdminSpi);
    }
    
    @Override
    protected void setDptValue(Object fiPropertyValue, boolean firstEvent) {
        if (fiPropertyValue instanceof Color) {
            Color fiColorValue = (Color) fiPropertyValue;
            Unit<Color> fiPropertyUnit = fiColorValue.getUnit();
            int colorValue;
            if (fiPropertyUnit == Colors.HSV) {
                // HSBtoRGB expects hue as a fraction of a full turn, so degrees are divided by
                // 360, e.g. 180 degrees gives 0.5; saturation and value are passed through as they
                // are.
                float h = fiColorValue.floatValue(0) / 360;
                float s = fiColorValue.floatValue(1);
                float v = fiColorValue.floatValue(2);
                colorValue = java.awt.Color.HSBtoRGB(h, s, v);
            } else {
                // Each component is taken as a 0 to 1 fraction and truncated to 0 to 255, e.g. 0.5
                // gives 127; java.awt.Color rejects a component outside 0 to 255 with an
                // IllegalArgumentException.
                int r = (int)(fiColorValue.floatValue(0) * 255);
                int g = (int)(fiColorValue.floatValue(1) * 255);
                int b = (int)(fiColorValue.floatValue(2) * 255);
                // Both branches produce the same packed form, because getRGB and HSBtoRGB each set
                // the alpha byte to 0xFF above the red, green and blue bytes.
                colorValue = new java.awt.Color(r, g, b).getRGB();
            }
            super.setDptValue(colorValue, firstEvent);
        } else {
            logDptValueException(configuration.getKnxGroupAddressString(), datapoint.getType(), new IllegalArgumentException("Unexpected Functional Item property Value. Expected= " + Color.class.getName() + " .Found= " + fiPropertyValue));
        }
    }
    
    /**
     * Any functional item that is not an Actuator, or whose current value is not a Color, is
     * logged and left unchanged.
     */
    protected void setFiPropertyValue(Object dptValue, FunctionalItem functionalItem, String functionalItemProperty, boolean firstEvent) throws IOException {
        if (functionalItem instanceof Actuator) {
            Actuator actuator = (Actuator) functionalItem;
            Quantity quantity = actuator.getValue();
            if (quantity instanceof Color) {
                Color currentColorValue = (Color) quantity;
                Unit<Color> colorUnit = currentColorValue.getUnit();
                // The datapoint value is read as a Number in RGB units. It is converted to HSV
                // only when the actuator already uses HSV, so the new value has the same unit as
                // the current one and areEqual compares like with like.
                Color newColorValue = new Color((Number) dptValue, Colors.RGB);
                newColorValue = colorUnit == Colors.HSV ? newColorValue.to(Colors.HSV) : newColorValue;
                // On the first event the value is written even when it equals the current one.
                if (firstEvent || !areEqual(currentColorValue, newColorValue)) {
                    logChangingFiPropertyValue(actuator, functionalItemProperty, dptValue, newColorValue);
                    actuator.setValue(newColorValue);
                } else {
                    logFiNothingToChange(actuator, functionalItemProperty, newColorValue);
                }
            } else {
                logFiPropertyChangeException(functionalItem, functionalItemProperty, dptValue, new IllegalArgumentException("Unexpected Functional Item property value. Expected= " + Color.class.getName() + " .Found= " + quantity));
            }
        } else {
            logFiPropertyChangeException(functionalItem, functionalItemProperty, dptValue, new IllegalArgumentException("Unexpected Functional Item instance. Expected= " + Actuator.class.getName()  + " .Found= " + functionalItem));
        }
    }
    
    @Override
    protected boolean areEqual(Object currentValue, Object newValue) {
        boolean result;
        if (currentValue instanceof Color && newValue instanceof Color) {
            Color currentValueColor = (Color) currentValue;
            Color newValueColor = (Color) newValue;
            // Hue compares as whole degrees (an RGB red component in tenths), while saturation and
            // value compare in tenths, e.g. 0.55 and 0.59 both give 5.
            int hCurrent = currentValueColor.getUnit() == Colors.HSV ? currentValueColor.intValue(0) : (int) ((currentValueColor.floatValue(0)) * 10);
            int sCurrent = (int) ((currentValueColor.floatValue(1)) * 10);
            int vCurrent = (int) ((currentValueColor.floatValue(2)) * 10);
            int hNew = newValueColor.getUnit() == Colors.HSV ? newValueColor.intValue(0) : (int) ((newValueColor.floatValue(0)) * 10);
            int sNew = (int) ((newValueColor.floatValue(1)) * 10);
            int vNew = (int) ((newValueColor.floatValue(2)) * 10);
            result = hCurrent == hNew && sCurrent == sNew && vCurrent == vNew;
        } else {
            result = super.areEqual(currentValue, newValue);
        }
        return result;
    }
}
