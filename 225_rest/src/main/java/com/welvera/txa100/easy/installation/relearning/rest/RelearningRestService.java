package com.welvera.txa100.easy.installation.relearning.rest;

import com.welvera.txa100.easy.installation.relearning.rest.dto.RelearningDTO;

/**
 * Contract for the relearning REST resource; the implementation maps each operation onto a GET or
 * POST endpoint that forwards to the relearning manager.
 */
public interface RelearningRestService {

    /**
     * provides information regarding the last relearning sequence performed
     * 
     * @return information about the last relearning
     */
    RelearningDTO getRelearning();

    /**
     * starts relearning
     */
    void startRelearning();

    /**
     * stops relearning
     */
    void stopRelearning();

    /**
     * stops/aborts the scanning sequence of the relearning
     */
    void stopScanning();

    /**
     * Finishes relearning, must be used at the very end of the relearning process.
     */
    void finishRelearning();

}
