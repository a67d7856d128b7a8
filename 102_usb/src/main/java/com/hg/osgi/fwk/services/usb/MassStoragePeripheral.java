package com.hg.osgi.fwk.services.usb;

import com.hg.osgi.fwk.services.usb.exception.MassStoragePeripheralException;

import java.util.List;

/**
 * Generalized handling for reading and writing.
 */
public interface MassStoragePeripheral {
    /**
     * Writes the provided data to a file on the USB device.
     *
     * @param folderName Folder to create the file in.
     * @param fileName File name.
     * @param data Data to write to the file.
     * @throws MassStoragePeripheralException Thrown if the operation could not be performed.
     */
    void write(final String folderName, final String fileName, final byte[] data) throws MassStoragePeripheralException;

    /**
     * Moves a file from one folder to another on a USB device.
     * @param sourceFolderName Source folder.
     * @param fileName File name.
     * @param destinationFolderName Destination folder.
     * @throws MassStoragePeripheralException Thrown if the operation could not be performed.
     */
    void moveTo(final String sourceFolderName, final String fileName, final String destinationFolderName) throws MassStoragePeripheralException;

    /**
     * Lists all files within the given directory that have any of the given extensions.
     *
     * @param directory Directory to list the files from.
     * @param extensions List of extensions to filter the files for.
     * @return The list of found files.
     * @throws MassStoragePeripheralException Thrown if the directory could not be scanned.
     */
    List<MassStorageFile> getFiles(final String directory, final List<String> extensions) throws MassStoragePeripheralException;

    /**
     * Checks if a USB device is plugged in.
     * @return <code>true</code> when a USB device is plugged in.
     */
    boolean isUsbDeviceAvailable();
}
