/*
 * Writes a zip archive holding the device serial number and a JSON form of the software version,
 * and on restore compares the archived serial number with the current one. When they differ, the
 * handover manager is reinitialized at once if it is bound; otherwise a flag defers that call
 * until the optional service binds. The mandatory platform manager supplies both values for backup
 * and restore, while the handover reference is dynamic and may come and go at any time.
 */
package com.hg.hagerpilot.backup.services.impl;

import com.google.gson.Gson;
import com.hg.hagerpilot.handover.services.HandoverManagerService;
import com.hg.hagerpilot.utils.services.backup.impl.AbstractBackupProvider;
import com.hg.osgi.fwk.services.platform.PlatformManager;
import com.hg.osgi.fwk.services.platform.SoftwareVersion;
import com.zalnoren.mbs.services.backup.BackupProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A ranking of the lowest int value places this provider below any other BackupProvider that
 * declares a higher ranking.
 */
@Component(service = BackupProvider.class, property = "service.ranking:Integer=-2147483648")
public class WelveraPilotBackupProvider extends AbstractBackupProvider implements BackupProvider {
    /**
     * Set by restore when the serial numbers differ but no handover service is bound;
     * bindHandoverManagerService clears it and performs the deferred reinitialization.
     */
    private boolean handoverToReinitialize = false;
    private HandoverManagerService handoverManagerService;

    private static final String SERIAL_NUMBER_FILENAME = "SerialNumber.txt";
    private static final String SOFTWARE_VERSION_FILENAME = "SoftwareVersion.txt";
    private Logger logger = LoggerFactory.getLogger(getClass());
    private String currentDataVersion = "1.0.0";
    private PlatformManager platformManager;

    @Reference
    protected void setPlatformManager(PlatformManager platformManager) {
        this.platformManager = platformManager;
    }

    /**
     * Returns the data version of the backup; only one version exists for the moment.
     *
     * @see com.zalnoren.mbs.services.backup.BackupProvider
     */
    @Override
    public String getDataVersion() {
        return currentDataVersion;
    }

    @Override
    public void backup(OutputStream outputStream) throws Exception {
        logger.info("WelveraPilot Backup starting.");
        // Closing the zip stream finishes the archive and also closes the caller's outputStream.
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream)) {
            addZipEntrySerialNumber(zipOutputStream);
            addZipEntrySoftwareVersion(zipOutputStream);
        }
        logger.info("WelveraPilot Backup finished.");
    }

    private void addZipEntrySoftwareVersion(ZipOutputStream zipOutputStream) throws IOException {
        SoftwareVersion softwareVersion = platformManager.getSoftwareVersion();
        // A missing version is stored as an empty entry rather than the text null; getBytes uses
        // the platform default charset.
        String content = softwareVersion != null ? new Gson().toJson(softwareVersion) : "";
        addZipEntry(zipOutputStream, SOFTWARE_VERSION_FILENAME, content.getBytes());
    }

    private void addZipEntrySerialNumber(ZipOutputStream zipOutputStream) throws IOException {
        String serialNumber = this.platformManager.getSerialNumber();
        // A null serial number is written as an empty entry.
        String contentSerialNumber = serialNumber != null ? serialNumber : "";
        addZipEntry(zipOutputStream, SERIAL_NUMBER_FILENAME, contentSerialNumber.getBytes());
    }

    private String getSerialNumber(ZipInputStream zipInputStream) throws IOException {
        return getContentZipEntry(zipInputStream, SERIAL_NUMBER_FILENAME);
    }

    @SuppressWarnings("resource")
    @Override
    public boolean restore(InputStream inputStream, String dataVersion) throws Exception {
        logger.info("WelveraPilot restore starting.");
        // A null stream or any other data version skips the check, yet the method still returns
        // true; a null dataVersion throws NullPointerException.
        if ((inputStream != null) && dataVersion.equals(currentDataVersion)) {
            // Left unclosed, so the caller keeps ownership of inputStream.
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
            String serialNumberInResource = getSerialNumber(zipInputStream);
            logger.info("Serial number in resource is " + serialNumberInResource);
            String serialNumber = this.platformManager.getSerialNumber();
            logger.info("Serial number in HBOX is " + serialNumber);
            // For example, an archive entry of "" (written when the serial was null) against a
            // current null serial counts as a mismatch and triggers reinitialization.
            if (!serialNumberInResource.equals(serialNumber)) {
                if (handoverManagerService != null) {
                    handoverManagerService.reinitialize();
                } else {
                    handoverToReinitialize = true;
                }
            }
        }
        logger.info("WelveraPilot restore finished.");
        return true;
    }

    @Reference(name = "handoverManagerService",
               cardinality = ReferenceCardinality.OPTIONAL,
               policy = ReferencePolicy.DYNAMIC,
               unbind = "unbindHandoverManagerService")
    protected void bindHandoverManagerService(HandoverManagerService handoverManagerService) {
        this.handoverManagerService = handoverManagerService;
        // The flag is cleared before the call, so a pending reinitialization runs only once, on
        // the first bind after the restore.
        if (handoverToReinitialize) {
            handoverToReinitialize = false;
            this.handoverManagerService.reinitialize();
        }
    }

    public void unbindHandoverManagerService(HandoverManagerService handoverManagerService) {
        // Only the currently held instance is dropped, so a late unbind of a replaced service
        // leaves the newer binding in place.
        if (this.handoverManagerService == handoverManagerService) {
            this.handoverManagerService = null;
        }
    }
}
