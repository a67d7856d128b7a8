/*
 * Writes, moves and lists files on a USB mass storage key mounted under a configurable root
 * folder. Each operation resolves its folder through getDestinationPath, which picks the first
 * prefixed directory under the root and optionally a subfolder that must stay inside it, creating
 * that subfolder if missing. write and moveTo then choose a name that does not exist yet via
 * generateFilePath and post an EventAdmin event once the file operation returns. IOExceptions are
 * turned into MassStoragePeripheralException with an error code by threatIOException. activate
 * sets the three configuration fields that every later call reads.
 */
package com.hg.osgi.fwk.services.usb.impl;

import com.hg.osgi.fwk.services.usb.MassStorageFile;
import com.hg.osgi.fwk.services.usb.MassStoragePeripheral;
import com.hg.osgi.fwk.services.usb.exception.MassStoragePeripheralErrorCode;
import com.hg.osgi.fwk.services.usb.exception.MassStoragePeripheralException;
import com.hg.osgi.fwk.utils.file.FileUtils;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declarative Services component with metatype, so the three properties below can be edited
 * through configuration; their values reach activate as component properties.
 */
@Component(metatype = true)
@Properties({
    @Property(label = MassStoragePeripheralImpl.USB_ROOT_FOLDER_LABEL, description = MassStoragePeripheralImpl.USB_ROOT_FOLDER_DESCRIPTION, name = MassStoragePeripheralImpl.USB_ROOT_FOLDER_PROPERTY, value = MassStoragePeripheralImpl.USB_ROOT_FOLDER_DEFAULT),
    @Property(label = MassStoragePeripheralImpl.USB_SYSTEM_DIR_LABEL, description = MassStoragePeripheralImpl.USB_SYSTEM_DIR_DESCRIPTION, name = MassStoragePeripheralImpl.USB_SYSTEM_DIR_PROPERTY, value = MassStoragePeripheralImpl.USB_SYSTEM_DIR_DEFAULT),
    @Property(label = MassStoragePeripheralImpl.USB_PREFIX_LABEL, description = MassStoragePeripheralImpl.USB_PREFIX_DESCRIPTION, name = MassStoragePeripheralImpl.USB_PREFIX_PROPERTY, value = MassStoragePeripheralImpl.USB_PREFIX_DEFAULT)
})
@Service
public class MassStoragePeripheralImpl implements MassStoragePeripheral {

    // Each setting has a label, description, property name and default; the property names must
    // match the keys read in activate, and the defaults also seed the fields.
    public final static String USB_ROOT_FOLDER_LABEL = "USB root folder";
    public final static String USB_ROOT_FOLDER_DESCRIPTION = "The folder where usb mass storage keys will be mounted.";
    public final static String USB_ROOT_FOLDER_PROPERTY = "usb.folder";
    public final static String USB_ROOT_FOLDER_DEFAULT = "/media";
    public final static String USB_PREFIX_LABEL = "The USB prefix";
    public final static String USB_PREFIX_DESCRIPTION = "The prefix used by UDEV to create mount folder for usb mass storage.";
    public final static String USB_PREFIX_PROPERTY = "usb.prefix";
    public final static String USB_PREFIX_DEFAULT = "usbhd-";
    public final static String USB_SYSTEM_DIR_LABEL = "USB system folder";
    public final static String USB_SYSTEM_DIR_DESCRIPTION = "The system folder created when usb device is plugged";
    public final static String USB_SYSTEM_DIR_PROPERTY = "usb.system.folder";
    public final static String USB_SYSTEM_DIR_DEFAULT = "/dev/sda";
    
    // Set through bindEventAdmin and cleared by unbindEventAdmin; write and moveTo post their
    // events through it.
    @Reference
    private EventAdmin eventAdmin;

    // Compared exactly against FileSystemException.getReason() in threatIOException; any reason
    // text that differs, even only in case, yields UNKNOWN.
    private static String NO_SPACE_LEFT = "No space left on device";

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    // Defaults stay in use until activate sees a configured value; a property absent from a later
    // modification keeps the previous value rather than reverting.
    private String baseMassStoragePath = USB_ROOT_FOLDER_DEFAULT;
    private String massStoragePrefix = USB_PREFIX_DEFAULT;
    private String usbSystemDir = USB_SYSTEM_DIR_DEFAULT;
    
    // Runs on both activation and configuration change; each field is overwritten only when its
    // property is present.
    @Activate @Modified
    protected void activate( ComponentContext componentContext, Map<String, Object> properties ) {
	logger.debug( "MassStoragePeripheralImpl: service started or modified." );
	 Object prop = null;
         if( (prop = properties.get( USB_ROOT_FOLDER_PROPERTY )) != null)
             baseMassStoragePath = (String) prop;
         if( (prop = properties.get( USB_PREFIX_PROPERTY )) != null)
             massStoragePrefix = (String) prop;
         if( (prop = properties.get( USB_SYSTEM_DIR_PROPERTY )) != null)
             usbSystemDir = (String) prop;
         logger.debug( "MassStoragePeripheralImpl: baseMassStoragePath:{0}, maxMassStoragePrefix:{1}.", baseMassStoragePath, massStoragePrefix);
    }

    @Override
    public void write( String name, String path, byte[] data ) throws MassStoragePeripheralException {
	logger.debug( "MassStoragePeripheralImpl: write name:{0}, path:{1}.", name, path );
	// Both checks throw the unchecked InvalidParameterException, not
	// MassStoragePeripheralException, so callers catching only the declared exception do not see
	// them.
	if( name == null || name.isEmpty() )
	    throw new InvalidParameterException( "MassStoragePeripheralImpl: The file name can not be null or empty." );
	if( data == null || data.length == 0 )
	    throw new InvalidParameterException( "MassStoragePeripheralImpl: no data to save on USB key." );

	// Resolving the folder first also selects the key and creates missing subfolders, so a name
	// rejected below can still leave a new empty folder behind.
	Path folderPath = getDestinationPath( path ).normalize();
	// Normalizing collapses ".." in the name: folder /media/usbhd-sda1/docs with name "../x.txt"
	// gives /media/usbhd-sda1/x.txt, which fails isInside; a name of "." normalizes to the folder
	// itself and fails the equality test.
	Path destinationPath = Paths.get( folderPath.toString(), name ).normalize();
	if( !isInside( folderPath, destinationPath ) || destinationPath.equals( folderPath ) )
	    throw new InvalidParameterException( "MassStoragePeripheralImpl: The file name must designate a file inside the destination folder." );
	try {
	    // generateFilePath avoids overwriting: if report.txt exists, the data lands in "report
	    // (1).txt". The event, with empty properties, is posted asynchronously only after the
	    // write returns without exception.
	    Files.write( generateFilePath( destinationPath ), data );
            eventAdmin.postEvent(new Event("com/welvera/osgi/fw/services/FileSystemEvent/usbmanager/writeFile", new HashMap()));
	} catch( IOException e ) {
	    // Any IOException, including a full key, becomes MassStoragePeripheralException here, and
	    // no event is posted.
	    threatIOException(e);
	}
    }

    @Override
    public void moveTo( String filePath, String pathOnKey, String destinationFileName ) throws MassStoragePeripheralException {
	logger.debug( "MassStoragePeripheralImpl: moveTo filePath:{0}, pathOnKey:{1}, destinationFileName:{2}.", filePath, pathOnKey, destinationFileName );
	if( filePath == null || filePath.isEmpty() )
	    throw new InvalidParameterException( "MassStoragePeripheralImpl: The file to move can not be null or empty." );
        // Availability is the existence of the configured system device path, checked
        // independently of the mount folder that getDestinationPath scans.
        if (!isUsbDeviceAvailable())
        {
            logger.error("file can not be moved onto usb device as no usb device is available");
            throw new MassStoragePeripheralException("file can not be moved onto usb device as no usb device is available", MassStoragePeripheralErrorCode.NOT_FOUND);
        }
        
	Path file =  Paths.get( filePath );
	// notExists returns false when existence cannot be determined, so such a file passes here and
	// any failure surfaces from Files.move instead.
	if( Files.notExists( file ) ) {
	    logger.error( "MassStoragePeripheralImpl: moveTo the file to move does not exist." );
	    throw new MassStoragePeripheralException( "The file to move does not exist.", MassStoragePeripheralErrorCode.UNKNOWN );
	}

	// The target folder and key are resolved as in write; the name is the sanitized
	// destinationFileName or, when that is absent or invalid, the source file's own name.
	Path targetFile = Paths.get( getDestinationPath( pathOnKey ).toString(), getFileName( destinationFileName, file ) );
	try {
	    logger.debug( "MassStoragePeripheralImpl: moveTo origin: {0} to {1}.", file, targetFile );
	    // generateFilePath returns a path that did not exist when checked, so REPLACE_EXISTING
	    // matters only if a file appears there in between; across file stores Files.move copies
	    // and then deletes the source.
	    Files.move( file, generateFilePath( targetFile ), StandardCopyOption.REPLACE_EXISTING );
            eventAdmin.postEvent(new Event("com/welvera/osgi/fw/services/FileSystemEvent/usbmanager/moveFile", new HashMap()));
	} catch( IOException e ) {
	    threatIOException( e );
	}
    }

    @Override
    public List<MassStorageFile> getFiles( String subFolder, List<String> extensions ) throws MassStoragePeripheralException {
	logger.debug( "MassStoragePeripheralImpl: get files on usb key, subFolder:{0}, extensions:{1}.", subFolder, extensions );
	// A null or empty subFolder lists the key root; a missing subfolder is created first, so
	// listing a new name returns an empty list.
	Path folderPath = getDestinationPath( subFolder );

	List<MassStorageFile> files = new ArrayList();
	// Only direct entries are examined, not the contents of nested folders, in the order the
	// directory stream yields them.
	try( DirectoryStream<Path> stream = Files.newDirectoryStream( folderPath ) ) {
	    for( Path entry : stream ) {
		// The extension is lowercased before the lookup, so extensions must be given in lower case
		// without the dot; a file without an extension yields "" and matches only if the list
		// holds "". A null list accepts every regular file.
		String fileExtension = FilenameUtils.getExtension( entry.getFileName().toString() ).toLowerCase();
		boolean isValidExtension = (extensions == null || (extensions != null && extensions.contains(fileExtension)));
		if( fileExtension != null && Files.isRegularFile(entry) && isValidExtension)
		    files.add( new MassStorageFile( entry ) );
	    }
	} catch( IOException e ) {
	    logger.error( "MassStoragePeripheralImpl: impossible to browse the usb folder: {0}.", folderPath );
	    throw new MassStoragePeripheralException( "MassStoragePeripheralImpl: impossible to browse the usb folder: " + folderPath, e, MassStoragePeripheralErrorCode.UNKNOWN );
	}
	return files;
    }

    // Keeps the IOException as cause; only a FileSystemException whose reason equals NO_SPACE_LEFT
    // maps to NO_FREE_SPACE, all others to UNKNOWN. It always throws and never returns normally.
    private void threatIOException( IOException e ) throws MassStoragePeripheralException {
	logger.error( "MassStoragePeripheralImpl: USB operation failed.", e );
	MassStoragePeripheralErrorCode errorCode = MassStoragePeripheralErrorCode.UNKNOWN;
	if( e instanceof FileSystemException && NO_SPACE_LEFT.equals( ((FileSystemException) e).getReason() ) )
	    errorCode = MassStoragePeripheralErrorCode.NO_FREE_SPACE;
	throw new MassStoragePeripheralException( "MassStoragePeripheralImpl: USB operation failed.", e, errorCode );
    }

    // Returns the requested name after sanitizing, falling back to origin's file name when the
    // request is null, empty or cannot be parsed as a path by the default file system.
    private String getFileName( String fileName, Path origin ) {
	logger.debug( "MassStoragePeripheralImpl: test if the required name is valid or not, fileName:{0}, original Path: {1}", fileName, origin );
	if( fileName != null && !fileName.isEmpty() ) {
	    fileName = new FileUtils().sanitizeFileName( fileName );
	    try {
		// Only parseability is checked; the parsed Path is discarded.
		Paths.get( fileName );
	    } catch( InvalidPathException e ) {
		logger.debug( "MassStoragePeripheralImpl: The required file name is not valid, use the original one.", e );
		fileName = origin.getFileName().toString();
	    }
	} else
	    fileName = origin.getFileName().toString();
	return fileName;
    }

    // Returns the first key's root for a null or empty path, else the normalized subfolder beneath
    // it, creating all missing levels. For example, "a/../../etc" under /media/usbhd-sda1
    // normalizes to /media/etc and is rejected before anything is created.
    private Path getDestinationPath( String path ) throws MassStoragePeripheralException {
	Path usbPath = getFirstUsbPath();
	Path destinationPath = usbPath;
	if( path != null && !path.isEmpty() ) {
	    Path folderPath = Paths.get( usbPath.toString(), path ).normalize();
	    if( !isInside( usbPath.normalize(), folderPath ) )
		throw new InvalidParameterException( "MassStoragePeripheralImpl: The path must designate a folder on the usb key." );
	    if( !Files.exists( folderPath) ) {
		try {
		    Files.createDirectories( folderPath );
		} catch( IOException e ) {
		    logger.error( "MassStoragePeripheralImpl: the destination directory can't not be created: " + folderPath, e );
		    throw new MassStoragePeripheralException( "Impossible to create destination folder: " + folderPath, e, MassStoragePeripheralErrorCode.UNKNOWN );
		}
	    }
	    destinationPath = folderPath;
	}
	return destinationPath;
    }

    private boolean isInside( Path base, Path candidate ) {
	// Path.startsWith compares whole name elements, so /media/usbhd-sda10 is not inside
	// /media/usbhd-sda1 although its text starts with it.
	return candidate.normalize().startsWith( base.normalize() );
    }

    // Scans baseMassStoragePath for directories whose names start with massStoragePrefix and
    // returns the lowest by string order: with usbhd-sdb1 and usbhd-sda1 present, usbhd-sda1 wins.
    // A root that cannot be listed gives UNKNOWN, no match gives NOT_FOUND.
    private Path getFirstUsbPath() throws MassStoragePeripheralException {
        boolean usbKeyFound = false;
        Path dir = Paths.get(baseMassStoragePath);
        List<Path> pathes = new ArrayList<Path>();
        try ( DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path entry : stream) {
                if (Files.isDirectory(entry) && entry.getFileName().toString().startsWith(massStoragePrefix)) {
                    pathes.add( entry);
                    usbKeyFound = true;
                }
            }
        } catch (IOException e) {
	    logger.error("MassStoragePeripheralImpl: impossible to browse the usb folder: {0}.", dir);
	    throw new MassStoragePeripheralException("MassStoragePeripheralImpl: impossible to browse the usb folder: " + dir, e, MassStoragePeripheralErrorCode.UNKNOWN);
        }
        // usbKeyFound is true exactly when pathes is non-empty, which guarantees the get(0) below.
        if (!usbKeyFound) {
            logger.debug("MassStoragePeripheralImpl: no usb key has been found");
            throw new MassStoragePeripheralException("No usb key has been found", MassStoragePeripheralErrorCode.NOT_FOUND);
        }
        Collections.sort(pathes, new Comparator<Path>() {
            @Override
            public int compare(Path o1, Path o2) {
                return o1.toString().compareTo(o2.toString());
            }
        });
	return pathes.get(0);
    }

    // Inserts " (n)" before the extension until the path does not exist yet.
    private Path generateFilePath( Path initialPath ) {
	Path generatedPath = initialPath;

	String initialString = initialPath.toString();
	// The split point is the last dot in the file name part only; folder names are not searched.
	int lastDotIndex = FilenameUtils.indexOfExtension( initialString );
	if( lastDotIndex < 0 )
	    lastDotIndex = initialString.length();
	String beginning = initialString.subSequence( 0, lastDotIndex ).toString();
	String end = initialString.subSequence( lastDotIndex, initialString.length() ).toString();

	// Counting starts at 1 and rises until a free name is found; with photo.jpg and photo (1).jpg
	// present, the result is photo (2).jpg.
	int count = 1;
	while( Files.exists( generatedPath ) ) {
	    generatedPath = Paths.get( beginning + " (" + count + ")" + end );
	    count++;
	}
	logger.debug( "MassStoragePeripheralImpl: the target file is: {0}.", generatedPath );
	return generatedPath;
    }

    @Override
    public boolean isUsbDeviceAvailable() {
        // True while the configured device path exists, whatever its type; nothing is mounted or
        // opened.
        return Files.exists(Paths.get(usbSystemDir));
    }
    
    protected void bindEventAdmin( EventAdmin eventAdmin ) {
	this.eventAdmin = eventAdmin;
    }

    // Clears the field only if the instance being removed is the one held, so a newer binding is
    // not lost.
    protected void unbindEventAdmin( EventAdmin eventAdmin ) {
	if( this.eventAdmin == eventAdmin )
	    this.eventAdmin = null;
    }
}
