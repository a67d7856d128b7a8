/*
 * Declares how a Processor is obtained for one bridge configuration from the KNX data link, the
 * functional item admin SPI and the target items. It also declares cleanProcessor, which takes
 * only the configuration.
 */
package com.welvera.knxbridge.processor;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

import java.util.Set;

public interface ProcessorFactoryService {

  public Processor getProcessor(KNXBridgeConfiguration configuration, DataLink knxDriver,
      FunctionalItemAdminSpi functionalItemAdminSpi, Set<FunctionalItem> functionalItemSet);

  public void cleanProcessor(KNXBridgeConfiguration configuration);

}
