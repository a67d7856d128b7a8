/*
 * Wraps an OTA upgrade image and parses its 56-byte little-endian header, either straight from the
 * remote URL (initFromLocation) or from a copy kept in the bundle's data area (initFromLocalFile);
 * readBlock then serves the image in blocks. The local copy is fetched on a background thread by
 * downloadLocalFile, or found again by name in loadLocalOTAUpgradeFile, and localFileLock guards
 * it together with the localFileDeleted flag. File and stream access go through
 * Activator.security.doPrivileged, which calls back into dispatchPrivileged with one of the USAGE
 * codes. The stream position is tracked in streamOffset under the instance monitor, and close
 * resets it to zero so that the next block read reopens the file.
 */
package com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller;

import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.osgi.framework.BundleContext;

public final class OTAUpgradeFile implements PrivilegedDispatcher {
    /**
     * Sum of the header fields read below: 4+2+2+2+2+2+4+2+32+4 = 56 bytes.
     */
    private static final int MANDATORY_HEADERS_SIZE = 56;
    private static final int MAX_RECONNECT_RETRIES = 3;
    private static final long RECONNECT_DELAY = 1000L;

    private long identifier;
    private int headerVersion;
    private int headerLength;
    private int fieldControl;
    private int manufacturer;
    private int imageType;
    private long fileVersion;
    private int stackVersion;
    private String headerString;
    private long totalSize;

    /**
     * Set only after every header field has been parsed, so both init paths return early once it
     * is true.
     */
    private boolean inited;
    private boolean invalidated = false;

    /**
     * Holds the last block read; the header parsers walk it from dataOffset.
     */
    private byte[] data;
    private int dataOffset;

    private URL location;
    
    private File localFile;
    private boolean localFileDeleted;
    private final Object localFileLock = new Object();

    /**
     * Byte position of stream within the image; zero also makes skip open the file afresh.
     */
    private long streamOffset;
    private InputStream stream;

    public OTAUpgradeFile(URL location) {
        this.location = location;
    }

    /**
     * Reads the header from the remote location without keeping anything local; any failure,
     * including a file shorter than 56 bytes, comes back as an IOException naming the location,
     * and the finally block always closes the stream, leaving streamOffset at zero.
     */
    void initFromLocation() throws IOException {
        if (inited){
            return;
        }

        try {
            // stream is assigned under the instance monitor because the synchronized methods read
            // and replace it.
            synchronized (this) {
                stream = location.openStream();
            }

            readBlock(MANDATORY_HEADERS_SIZE);
            dataOffset = 0;

            identifier = readUnsigned32();
            headerVersion = readUnsigned16();
            headerLength = readUnsigned16();
            fieldControl = readUnsigned16();
            manufacturer = readUnsigned16();
            imageType = readUnsigned16();
            fileVersion = readUnsigned32();
            stackVersion = readUnsigned16();
            headerString = readString(32);
            totalSize = readUnsigned32();
            inited = true; // no exceptions
        } catch (Exception e) {
            throw new IOException("Unable to read firmware file <" + location + ">: " + e.getMessage(), e);
        } finally {
            close();
        }
    }
    
    /**
     * Returns whether the header is now known; failures are only logged, so a false result means
     * the local file was missing or unreadable.
     */
    boolean initFromLocalFile(OTAUpgradeDevice otaUpgradeDevice, byte[] ieeeAddress, BundleContext bc, Log log) {
        if (inited) {
            return true;
        }

        try {
            Activator.security.doPrivileged(this, USAGE_init, otaUpgradeDevice, ieeeAddress, bc);
        } catch (Exception e) {
            log.warning("Unable to read local firmware file for location <" + location + ">.", e);
        }
        return inited;
    }
    
    private void initFromLocalFile0(OTAUpgradeDevice otaUpgradeDevice, byte[] ieeeAddress, BundleContext bc) throws IOException, NoSuchAlgorithmException {
        
        // Looks the file up only when no download or earlier lookup has set it; the lookup throws
        // if neither file name exists.
        synchronized (localFileLock) {
            // load the local file if not already
            if (localFile == null) {
                loadLocalOTAUpgradeFile(otaUpgradeDevice, ieeeAddress, bc);
            }
            
        }

        // skip always reopens the local file here because the offset is 0; the stream is left open
        // at offset 56, so a following readBlock(56, n) continues without reopening.
        readBlock(0, MANDATORY_HEADERS_SIZE);
        dataOffset = 0;

        identifier = readUnsigned32();
        headerVersion = readUnsigned16();
        headerLength = readUnsigned16();
        fieldControl = readUnsigned16();
        manufacturer = readUnsigned16();
        imageType = readUnsigned16();
        fileVersion = readUnsigned32();
        stackVersion = readUnsigned16();
        headerString = readString(32);
        totalSize = readUnsigned32();
        inited = true;
    }
    
    /**
     * Searches the bundle data directory for the current hashed name, then for the legacy name,
     * and keeps the first match; listFiles yields null when the directory cannot be listed, which
     * is treated like no match and ends in IllegalArgumentException.
     */
    public void loadLocalOTAUpgradeFile(final OTAUpgradeDevice otaUpgradeDevice, final byte[] ieeeAddress, final BundleContext bc) throws NoSuchAlgorithmException {
        String fileName = getFileName(location, ieeeAddress, otaUpgradeDevice.getStatus().getDestinationEndpoint());

        File baseDir = bc.getDataFile("");
        File[] matchingFiles = baseDir.listFiles((dir, name) -> name.equals(fileName));

        if (matchingFiles == null || matchingFiles.length == 0) { 
            // try to search with the old/legacy name
            String legacyFileName = getLegacyFileName(location, ieeeAddress, otaUpgradeDevice.getStatus().getDestinationEndpoint());

            matchingFiles = baseDir.listFiles((dir, name) -> name.equals(legacyFileName));
        }

        
        if (matchingFiles == null || matchingFiles.length == 0) {
            throw new IllegalArgumentException("Could not find local firmware file <" + fileName + ">.");
        }
        
        synchronized (localFileLock) {
            localFile = matchingFiles[0];
        }
    }

    /**
     * Reopens the local file up to three times, pausing RECONNECT_DELAY ms after every failed try
     * including the last, then rethrows the last IOException.
     */
    public synchronized void reconnect() throws IOException {
        close();
        IOException ioe = null;
        for (int i = 0; i < MAX_RECONNECT_RETRIES; i++) {
            try {
                stream = openStream();
                return;
            } catch (IOException e) {
                ioe = e;
                ZigBeeUtils.waitFor(null, this, RECONNECT_DELAY);
            }
        }
        if (ioe != null) {
            throw ioe;
        }
    }
    
    public int getManufacturerCode() {
        return manufacturer;
    }

    public int getImageType() {
        return imageType;
    }

    public long getFileVersion() {
        return fileVersion;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public synchronized long getStreamOffset() {
        return streamOffset;
    }

    /**
     * Compares the header's total size with the current stream position; before init totalSize is
     * 0, so this returns false.
     */
    public boolean hasMoreBlocks() {
        return totalSize > getStreamOffset();
    }

    /**
     * Positions the stream at offset through skip, then loops because read may return fewer bytes
     * than asked; a block cut short by end of file comes back trimmed, e.g. asking for 64 bytes
     * with 10 left returns a 10-byte array.
     */
    public synchronized byte[] readBlock(long offset, int size) throws IOException {
        skip(offset);
        byte[] buf = new byte[size];
        int res = 0;
        int cnt = 0;

        while (cnt < size && (res = stream.read(buf, cnt, size - cnt)) >= 0) {
            cnt += res;
            streamOffset += res;
        }

        if (cnt < size) {
            data = new byte[cnt];
            System.arraycopy(buf, 0, data, 0, cnt);
        } else {
            data = buf;
        }

        return data;
    }

    /**
     * Reads from the already open stream at its current position; unlike the public overload, a
     * short read is an error, and the EOFException gives how many bytes arrived.
     */
    private synchronized byte[] readBlock(int size) throws IOException {
        data = new byte[size];
        int res = 0;
        int cnt = 0;
        while (cnt < size && (res = stream.read(data, cnt, size - cnt)) >= 0) {
            cnt += res;
            streamOffset += res;
        }
        if (cnt < size) {
            throw new EOFException("Unexpected end of file: " + cnt + " < " + size);
        }
        return data;
    }

    public synchronized boolean isInvalidated() {
        return invalidated;
    }

    public synchronized void invalidate() {
        invalidated = true;
        close();
    }

    /**
     * Resetting streamOffset to zero is what makes the next skip reopen the file.
     */
    public synchronized void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
            stream = null;
        }
        streamOffset = 0;
    }

    private synchronized void skip(long offset) throws IOException {
        // Example: at offset 100, a request for offset 64 reopens the file and skips 64 bytes; at
        // offset 64, a request for offset 128 only skips the 64 bytes between.
        if (streamOffset == 0 || streamOffset > offset) {
            close();
            stream = openStream();
            streamOffset = 0;
        }
        if (streamOffset < offset) {
            // InputStream.skip can skip fewer bytes than requested, so the call is repeated until
            // the gap is used up.
            for (long iSkip = offset - streamOffset; iSkip > 0; iSkip -= stream.skip(iSkip));
            streamOffset = offset;
        }
    }

    /**
     * Little-endian: the first byte is the low one.
     */
    private int readUnsigned16() throws IOException {
        int res = (0xFF & data[dataOffset]) | ((0xFF & data[dataOffset + 1]) << 8);
        dataOffset += 2;
        return res;
    }

    private long readUnsigned32() {
        // Little-endian, widened to long so that values above 0x7FFFFFFF stay positive; bytes 01
        // 02 03 04 give 0x04030201.
        long res = (0xFF & data[dataOffset]) | (((long)(0xFF & data[dataOffset + 1])) << 8) | (((long)(0xFF & data[dataOffset + 2])) << 16) | (((long)(0xFF & data[dataOffset + 3])) << 24);
        dataOffset += 4;
        return res;
    }

    private String readString(int size) {
        // Decoded with the platform default charset.
        String res = new String(data, dataOffset, size);
        dataOffset += size;
        return res;
    }

    /**
     * Opens localFile through the privileged dispatcher; any exception is wrapped in an
     * IOException with the original as its cause.
     */
    private InputStream openStream() throws IOException {
        try {
            return (InputStream)Activator.security.doPrivileged(this, USAGE_open, localFile);
        } catch (Exception e) {
            IOException ioe = new IOException();
            ioe.initCause(e);
            throw ioe;
        }
    }
    
    private static final int 
    USAGE_open = 0,
    USAGE_download = 1,
    USAGE_init = 2;

    /**
     * first to fourth carry the arguments of the matching USAGE call; only the open case returns a
     * value, and the others return null.
     */
    public Object dispatchPrivileged(int type, Object first, Object second, Object third, Object fourth) throws Exception {
        if (type == USAGE_open) {
            return new FileInputStream((File) first);
        } else if (type == USAGE_download) {
            downloadToLocalFile0((OTAUpgradeDevice)first, (byte[])second, (BundleContext)third, (Log)fourth);
        } else if (type == USAGE_init) {
            initFromLocalFile0((OTAUpgradeDevice)first, (byte[])second, (BundleContext)third);
        }
        return null;
    }

    
    public String toString() {
        return new StringBuilder("OTAHeader(")
                    .append("Identifier: ").append(identifier)
                    .append(", HeaderVersion: ").append(headerVersion)
                    .append(", HeaderLength: ").append(headerLength)
                    .append(", FieldControl: ").append(fieldControl)
                    .append(", Manufacturer: ").append(manufacturer)
                    .append(", ImageType: ").append(imageType)
                    .append(", FileVersion: ").append(fileVersion)
                    .append(", StackVersion: ").append(stackVersion)
                    .append(", HeaderString: ").append(headerString)
                    .append(", TotalSize: ").append(totalSize)
                    .append(')').toString();
    }
    
    /**
     * Only starts the download; errors raised before the thread starts mark the device failed and
     * are logged here, while later ones are handled inside the thread.
     */
    void downloadLocalFile(final OTAUpgradeDevice otaUpgradeDevice, final byte[] ieeeAddress, final BundleContext bc, final Log log) {
        try {
            Activator.security.doPrivileged(this, USAGE_download, otaUpgradeDevice, ieeeAddress, bc, log);
        } catch (Exception e) {
            otaUpgradeDevice.fail();
            log.error("Error on download start of firmware image for device: " + ByteUtils.bytesToHexString(ieeeAddress), e);
        }
    }
    
    private void downloadToLocalFile0(final OTAUpgradeDevice otaUpgradeDevice, final byte[] ieeeAddress, final BundleContext bc, final Log log)
            throws NoSuchAlgorithmException {
        final String fileName = getFileName(location, ieeeAddress, otaUpgradeDevice.getStatus().getDestinationEndpoint());
        
        Thread downloadLocalFileTask = new Thread(new Runnable() {

            public void run() {
                int bufferSize = 1024;
                byte[] data = new byte[bufferSize];
                File downloadFile = bc.getDataFile(fileName);
                // Try-with-resources closes both streams even when the copy fails.
                try (OutputStream out = new FileOutputStream(downloadFile); 
                        InputStream in = new BufferedInputStream(location.openStream())) {
                    int readBytes;
                    while ((readBytes = in.read(data, 0, bufferSize)) != -1) {
                        out.write(data, 0, readBytes);
                    }

                    // successfully downloaded the file
                    synchronized (localFileLock) {
                        // Under the lock, a concurrent deleteLocalFile either runs before this
                        // block, leaving localFileDeleted set, or runs after it and finds
                        // localFile.
                        localFile = downloadFile;
                        // make sure the file is deleted if requested while downloading it
                        if (localFileDeleted) {
                            deleteLocalFile();
                        } else {
                            otaUpgradeDevice.sendNotify();
                        }
                    }
                } catch (Throwable t) {
                    // On any failure the partial file is removed, so a later lookup by name cannot
                    // pick it up, and the device is marked failed.
                    log.error("Error while downloading OTAUpgradeFile: " + location, t);
                    if (downloadFile != null) {
                        downloadFile.delete();
                    }
                    otaUpgradeDevice.fail();
                }
            }
        }, "ZigBee OTAUpgradeFile: Downloading file: " + fileName);
        
        downloadLocalFileTask.start();
    }
    
    /**
     * The name is the SHA-256 hex of the URL's last path segment (its bytes in the platform
     * charset), then the IEEE address in hex and the endpoint, e.g. "<hash>_<ieeehex>_1.ota".
     */
    private String getFileName(URL location, byte[] ieeeAddress, int destinationEndpoint) throws NoSuchAlgorithmException {
        String[] fileNames = location.getFile().split("/");
        String fileName = fileNames[fileNames.length - 1];

        StringBuilder sb = new StringBuilder();
        sb.append(ByteUtils.bytesToHexStringAsIs(MessageDigest.getInstance("SHA-256").digest(fileName.getBytes())));
        sb.append('_');
        sb.append(ByteUtils.bytesToHexStringAsIs(ieeeAddress));
        sb.append('_');
        sb.append(destinationEndpoint);
        sb.append(".ota");

        return sb.toString();
    }

    /**
     * Inserts the IEEE address and endpoint before the last dot of the URL's last path segment,
     * e.g. "img.zigbee" with endpoint 1 becomes "img_<ieeehex>_1.zigbee"; with no dot, the suffix
     * is simply appended.
     */
    private String getLegacyFileName(URL location, byte[] ieeeAddress, int destinationEndpoint) {
        String[] fileNames = location.getFile().split("/");
        String fileName = fileNames[fileNames.length - 1];
        int pos = fileName.lastIndexOf('.');
        pos = pos == -1 ? fileName.length() : pos;
        StringBuilder sb = new StringBuilder();
        sb.append(fileName, 0, pos);
        sb.append('_');
        sb.append(ByteUtils.bytesToHexStringAsIs(ieeeAddress));
        sb.append('_');
        sb.append(destinationEndpoint);
        sb.append(fileName.substring(pos));

        return sb.toString();
    }
    
    /**
     * The flag is never cleared, so a download that finishes after this call deletes its file
     * instead of notifying the device.
     */
    void deleteLocalFile() {
        synchronized (localFileLock) {
            if (localFile != null) {
                localFile.delete();
                localFile = null;
            }
            localFileDeleted = true;
        }
    }
    
    boolean isLocalFileDownloaded() {
        synchronized (localFileLock) {
            return localFile != null;
        }
    }

}
