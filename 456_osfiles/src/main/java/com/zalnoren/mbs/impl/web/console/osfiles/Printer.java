package com.zalnoren.mbs.impl.web.console.osfiles;

import com.zalnoren.util.ref.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.felix.webconsole.AttachmentProvider;
import org.apache.felix.webconsole.ConfigurationPrinter;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The configuration printer implementation providing the OS files as attachments, either in a zip archive or as separate files.
 * The files to be attached are listed in a configuration file.
 */
final class Printer implements ConfigurationPrinter, AttachmentProvider {
    
    /** The configuration of the osfiles plugin */
    private static final String OS_FILES_CONFIG = "fw.web.console.osfiles.config";  //NOI18N
    /** Property switching the structure preservation of the OS files in the zip archive */
    private static final String OS_FILES_KEEP_STRUCTURE_PROP = "fw.web.console.osfiles.keep.structure";  //NOI18N
    
    /** The path to the configuration file with entries to be added to the zip attachment with the OS files */
    private static final String OS_FILES_CONFIG_PATH = System.getProperty(OS_FILES_CONFIG, "/osfiles.txt");  //NOI18N
    /**
     * Anything other than "true" (ignoring case) turns this off, so an unset property keeps the
     * zip mode.
     */
    private static final boolean OS_FILES_KEEP_STRUCTURE = Boolean.valueOf(System.getProperty(OS_FILES_KEEP_STRUCTURE_PROP, "true")).booleanValue();  //NOI18N
    
    /** The zip file with the files */
    private File file;
    
    /** The bundle context */
    private final BundleContext ctx;
    /** The reference logging service */
    private final Log log;
    
    /** The registration of the configuration printer */
    private final ServiceRegistration printerReg;
    
    
    /**
     * Creates a new instance of the printer.
     * @param context the bundle context to use for registering the configuration printer
     */
    Printer(BundleContext context) {
        this.log = new Log(context);
        this.ctx = context;
        
        // Capacity 1 with load factor 1 fits the single property put below.
        Dictionary props = new Hashtable(1, 1f);
        // Tells the web console to call this printer only when building the zip configuration
        // status.
        props.put("felix.webconsole.configprinter.modes", "zip");   //NOI18N
        printerReg = context.registerService(ConfigurationPrinter.SERVICE, this, props);
    }
    
    /**
     * Unregisters the printer.
     */
    void unregister() {
        if(printerReg != null) {
            printerReg.unregister();
        }

        if(log != null) {
            log.close();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public String getTitle() {
        return "OS Files";
    }
    
    /**
     * {@inheritDoc}
     */
    public void printConfiguration(PrintWriter pw) {
        pw.print("Check the " + getTitle() + " folder for attached OS files.");    //NOI18N
    }
    
    /**
     * {@inheritDoc}
     */
    public URL[] getAttachments(String mode) {
        if(OS_FILES_CONFIG_PATH == null) {
            return null;
        }
        
        // Each request drops the archive left by the previous call, so at most one zip exists in
        // the data area at a time.
        if(file != null) {
            file.delete();
            file = null;
        }
        
        URL[] result = null;
        try {
            Map list = getFilesList();    //the list of files to be put into the archive
            
            // With structure kept, all files go into one archive named by canonical path;
            // otherwise each file is handed back as its own URL.
            if(OS_FILES_KEEP_STRUCTURE) {
                // Returns null if the framework has no file system support, which the catch below
                // logs and leaves the result null.
                file = ctx.getDataFile("osfiles.zip");  //NOI18N
                file.deleteOnExit();
                
                BufferedOutputStream fout = null;
                ZipOutputStream zip = null;
                try {
                    fout = new BufferedOutputStream(new FileOutputStream(file));
                    zip = new ZipOutputStream(fout);
                    
                    for (Iterator filesIter = list.entrySet().iterator(); filesIter.hasNext();) {
                        Map.Entry entry = (Map.Entry)filesIter.next();
                        try {
                            // A failure on one file is logged and skipped so the remaining files
                            // still reach the archive.
                            addFile(zip, (String)entry.getValue(), (File)entry.getKey());
                        } catch (IOException e) {
                            log.error("Failed to add file:" + entry.getKey(), e); //NOI18N
                        }
                    }
                } finally {
                    // The zip stream is closed first so its central directory is written through
                    // the buffer before the underlying stream closes.
                    IOUtils.closeQuietly(zip);
                    IOUtils.closeQuietly(fout);
                }

                result = new URL[] {file.toURL()};
            } else {
                Collection files = list.keySet();
                
                result = new URL[files.size()];
                
                int i = 0;
                for (Iterator filesIter = files.iterator(); filesIter.hasNext();) {
                    result[i++] = ((File)filesIter.next()).toURL();
                }
            }
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
        
        return result;
    }
    
    /**
     * Retrieves the list of the files (including the files from child folders and their child folders) from the specified in the
     * {@link #OS_FILES_CONFIG_PATH configuration file}.
     * 
     * @return the files to be added to the zip archive, mapped to their paths in the archive
     * @throws IOException when an I/O error occurs
     */
    private Map getFilesList() throws IOException {
        
        Map list = new HashMap();
            
        BufferedReader configReader = null;
        try {
            // The config path is first looked up as a bundle resource, then as a file on disk
            // relative to the working directory.
            InputStream is = Activator.class.getResourceAsStream(OS_FILES_CONFIG_PATH);
            
            if(is == null) {
                configReader = new BufferedReader(new FileReader(new File(OS_FILES_CONFIG_PATH)));
            } else {
                configReader = new BufferedReader(new InputStreamReader(is));
            }
            
            String line = null;
            while ((line = configReader.readLine()) != null) {
                //replace the separator char with '/'
                line = line.replace(File.separatorChar, '/'); //NOI18N
                
                int lastSeprarator = -1;
                boolean hasWildCards = false;
                int i=0;
                // Scanning stops at the first wildcard, so lastSeprarator marks the last separator
                // before it; e.g. "logs/a*.txt" gives 4.
                loop:
                for(; i < line.length(); i++) {
                    char ch = line.charAt(i);
                    
                    switch(ch) {
                    case '/': {
                        lastSeprarator = i;
                        break;
                    }
                    //the wildcards: '?' or '*', stop at the first one
                    case '?': case '*': {
                        hasWildCards = true;
                        break loop;
                    }
                    }
                }
                
                File src = null;
                FileFilter filter = null;
                if(hasWildCards) {
                    if(lastSeprarator == -1) {
                        src = new File("."); //NOI18N
                        filter = new WildcardFileFilter(line);
                        //no directory given - scan the current directory
                        addFiles(src, filter, list);
                    } else {
                        // The directory part keeps its trailing slash, e.g. "logs/"; the filter
                        // gets the rest, "a*.txt".
                        src = new File(line.substring(0, lastSeprarator+1));
                        filter = new WildcardFileFilter(line.substring(lastSeprarator+1, line.length()));
                        // The filter is also applied to files in subdirectories, since addFiles
                        // recurses with the same filter.
                        addFiles(src, filter, list);
                    }
                } else {
                    File file = new File(line);
                    
                    // A plain path with no wildcard adds the file, or every file below it if it is
                    // a directory.
                    addFiles(file, null, list);
                }
                
            }
        } finally {
            IOUtils.closeQuietly(configReader);
        }
        
        return list;
    }
    
    /**
     * Recursively scans the specified directory and appends the files matching the specified filter to the specified list.
     * 
     * @param file the directory to scan
     * @param filter the filter for the files
     * @param list the list for the files to be appended to
     * @throws IOException when the path of a file cannot be resolved
     */
    private void addFiles(File file, FileFilter filter, Map list) throws IOException {
        if(file.isDirectory()) {     //a directory
            // listFiles returns null on an I/O error or missing permission, which is why the null
            // check follows.
            File[] files = file.listFiles();
            
            if(files != null) {
                for (int i = 0; i < files.length; i++) {
                    File child = files[i];
                    
                    addFiles(child, filter, list);
                }
            }
        } else if(file.isFile()) {  //a file
            if(filter == null || filter.accept(file)) {
                addFile(file, list);
            }
        }
    }

    private void addFile(File file, Map list) throws IOException {
        // Keys are the File objects as built from the config lines, so the same file reached
        // through two differently written paths is not caught here.
        if(list.containsKey(file)) {
            //avoid adding the same file if entered more than once in the 
            //configuration file
            log.error("Duplicated entry detected:" + file, null);   //NOI18N
            return;
        }
        
        // Entry names are canonical absolute paths with everything up to the first slash removed;
        // e.g. "C:\logs\a.txt" becomes "logs/a.txt" and "/var/log/x" becomes "var/log/x".
        String path = file.getCanonicalPath().replace('\\', '/'); //NOI18N
        //strip everything up to the first separator (the root)
        int indexOf = path.indexOf('/'); //NOI18N
        if(indexOf != -1) {
            path = path.substring(indexOf+1);
        }
        
        list.put(file, path);
    }
    
    private static void addFile(ZipOutputStream zip, String name, File file) throws IOException {
        BufferedInputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(file));

            // Two files whose stripped paths are equal give a duplicate entry name, making
            // putNextEntry throw; the caller logs it and continues.
            ZipEntry ze = new ZipEntry(name);
            //set the timestamp
            ze.setTime(file.lastModified());
            zip.putNextEntry(ze);
            
            IOUtils.copy(is, zip);
            
            zip.closeEntry();
        } finally {
            IOUtils.closeQuietly(is);
        }
    }
}
