package com.hg.osgi.fwk.rest.inputsoutputs.mapper;

import com.hg.osgi.fwk.rest.inputsoutputs.dto.LedDTO;
import com.hg.osgi.fwk.services.inputsoutputs.Led;
import com.hg.osgi.fwk.services.inputsoutputs.LedColor;
import com.hg.osgi.fwk.services.inputsoutputs.LedFunction;
import com.hg.osgi.fwk.services.inputsoutputs.LedState;

import java.util.List;

/**
 * Maps LEDs between the service model and the REST DTO through each enum's int value.
 */
public abstract class AbstractInputsOutputsMapper {

    /**
     * Transform a {@link Led} object in a {@link LedDTO} object.
     *
     * @param led
     *            : the model containing the data
     * @return the DTO object corresponding to {@link Led} object
     */
    public LedDTO ledToLedDTO(Led led) {
        if (led == null) {
			return null;
		}

        LedDTO ledDTO = new LedDTO();
        // A null color, state or function on the model throws NullPointerException here, so a Led
        // must have all three set.
        ledDTO.setColor(led.getColor().getIntValue());
        ledDTO.setState(led.getState().getIntValue());
        ledDTO.setBlinkingSpeed(led.getBlinkingSpeed());
        ledDTO.setFunction(led.getFunction().getIntValue());

        return ledDTO;
    }

    /**
     * Transform a {@link LedDTO} object in a {@link Led} object.
     *
     * @param ledDTO
     *            : the DTO object containing the data
     * @return the model corresponding to {@link LedDTO} object
     */
    public Led ledDTOToLed(LedDTO ledDTO) {
        if (ledDTO == null) {
			return null;
		}

        Led led = new Led();
        // The int codes go back through each enum's getEnum; what an unknown code yields is
        // decided there.
        led.setColor(LedColor.getEnum(ledDTO.getColor()));
        led.setState(LedState.getEnum(ledDTO.getState()));
        led.setBlinkingSpeed(ledDTO.getBlinkingSpeed());
        led.setFunction(LedFunction.getEnum(ledDTO.getFunction()));

        return led;
    }

    /**
     * Transform a {@link List} of {@link Led} in a {@link List} of {@link LedDTO}
     *
     * @param leds
     *            : the model containing the data
     * @return the DTO object corresponding to {@link List} of {@link Led}
     */
    public abstract List<LedDTO> ledsToLedsDTO(List<Led> leds);
}
