/*
 * Turns relearning domain values into REST-facing forms: progress counters are copied onto an
 * existing DTO, enum-like values become integer codes and dates become strings. Each method
 * handles null input itself, returning null or 0 instead of throwing.
 */
package com.welvera.txa100.easy.installation.relearning.rest.mapper;

import com.welvera.easy.installation.model.DiscoveryState;
import com.welvera.easy.installation.model.RelearningProgressInfo;
import com.welvera.easy.installation.model.RelearningStepEnum;
import com.welvera.txa100.easy.installation.relearning.rest.dto.RelearningDTO;
import com.hg.osgi.fwk.utils.date.DateTimeMapper;

import org.joda.time.DateTime;

public class RelearningMapper {

    public RelearningMapper() {

    }

    /**
     * Fills the given DTO in place rather than returning a new one; if either argument is null,
     * nothing is written and the DTO keeps its previous values.
     */
    public void mapProgressInfoIntoDTO(RelearningDTO dto, RelearningProgressInfo progressInfo) {
        if (dto != null && progressInfo != null) {
            RelearningStepEnum relearningStep = progressInfo.getRelearningStep();
            // A null step stays null in the DTO instead of getting a default code.
            dto.setRelearningStep(relearningStep == null ? null : relearningStep.getIntValue());
            dto.setTotalScannedProducts(progressInfo.getTotalScannedProducts());
            dto.setScannedProductsCount(progressInfo.getScannedProductsCount());
            dto.setTotalRelearnedProducts(progressInfo.getTotalRelearnedProducts());
            dto.setRelearnedProductsCount(progressInfo.getRelearnedProductsCount());
            dto.setNewInputsRelearned(progressInfo.getNewInputsRelearned());
            dto.setNewOutputsRelearned(progressInfo.getNewOutputsRelearned());
            dto.setRelearnedProductsTpCount(progressInfo.getRelearnedProductsTpCount());
        }

    }


    /**
     * Returns null for a null date instead of passing it to the formatter.
     */
    public String mapDate(DateTime lastStartDate) {
        if (lastStartDate != null) {
            return DateTimeMapper.asString(lastStartDate);
        }
        return null;
    }


    public int map(DiscoveryState state) {
        // A null state maps to 0 rather than throwing.
        return state == null ? 0 : state.getIntValue();
    }
}
