/*
 * Declares a read-only operation that returns the current master reset status as a ResetDTO.
 */
package com.welvera.txa100.easy.installation.rest;

import com.welvera.txa100.easy.installation.rest.dto.ResetDTO;

public interface ResetRestService 
{
    
    public ResetDTO getReset();
}
