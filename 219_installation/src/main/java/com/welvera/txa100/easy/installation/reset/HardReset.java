/*
 * Marker type for hard-reset workers, adding no members beyond ProductWorker.
 */
package com.welvera.txa100.easy.installation.reset;

import com.welvera.txa100.easy.installation.ProductWorker;

public interface HardReset extends ProductWorker {
}
