/*
 * Completes the mapper by converting a list of LEDs one element at a time through ledToLedDTO,
 * keeping their order.
 */
package com.hg.osgi.fwk.rest.inputsoutputs.mapper;

import com.hg.osgi.fwk.rest.inputsoutputs.dto.LedDTO;
import com.hg.osgi.fwk.services.inputsoutputs.Led;

import java.util.ArrayList;
import java.util.List;

public class AbstractInputsOutputsMapperImpl extends AbstractInputsOutputsMapper {

    @Override
    public List<LedDTO> ledsToLedsDTO(List<Led> leds) {
        // A null list gives null, not an empty list, and null elements become null entries.
        if (leds == null) {
			return null;
		}

        List<LedDTO> list = new ArrayList<>();
        for (Led led : leds) {
            list.add(ledToLedDTO(led));
        }
        return list;
    }
}
