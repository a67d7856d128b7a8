package com.zalnoren.mbs.impl.services.things.agent.items.su.bundle;

import com.zalnoren.mbs.services.things.agent.items.su.actions.SoftwareArtifactAction;
import com.zalnoren.mbs.services.things.agent.items.su.actions.SoftwareModuleAction;
import com.zalnoren.mbs.services.things.agent.items.su.entities.SoftwareModuleId;

import java.io.IOException;

/**
 * Fetches module artifacts into local storage and deletes that storage per module.
 */
public interface DownloadManager {
  /**
   * Keys of the download link map, preferred in the order HTTPS, then HTTP.
   */
  final String HTTPS = SoftwareArtifactAction.Protocol.HTTPS.toString();
  final String HTTP = SoftwareArtifactAction.Protocol.HTTP.toString();
  
  /**
   * Keys of the checksum map; DataFileDownloadManager tries MD5, then SHA1, then SHA256.
   */
  final String MD5 = SoftwareArtifactAction.Hash.MD5.toString();
  final String SHA1 = SoftwareArtifactAction.Hash.SHA1.toString();
  final String SHA256 = SoftwareArtifactAction.Hash.SHA256.toString();
  
    /**
     * Downloads a module according to the provided metadata.
     *
     * @param moduleAction
     *             the module to download.
     * 
     * @return Download location for given module.
     * @throws IOException
     *             If error (I/O, verification,...) occurred during the operation.
     * @throws UnsupportedOperationException
     *             When verification is not successful.
     */
    String downloadModule(SoftwareModuleAction moduleAction) throws IOException, UnsupportedOperationException;

    /**
     * Removes the files that downloadModule stored for this module.
     */
    void cleanUpModule(SoftwareModuleId module);

}
