package com.zalnoren.mbs.impl.services.kitmanager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Scans local kit script directories and rewrites scripts being repaired. java.io is reached only
 * through reflection, so on a platform without a local file system the class still loads and
 * hasJavaIO ends up false.
 */
class KitsDirsList {
  
  protected static Class fileClazz;
  protected static Constructor cons;
  protected static Class fileReader;
  protected static Constructor fileRCons;
  protected static Class fileInputStream;
  protected static Constructor fileISCons;
  protected static Class fileWriter;
  protected static Constructor fileWCons;
  protected static Method listM;
  protected static Method isDirM;
  protected static Method deleteF;
  protected static Method renameToF;
  protected static String separator;
  protected static boolean hasJavaIO = true;
  /**
   * Both tables are keyed by the script location as given in the script. repairingScripts holds
   * the open writer for "<loc>.new" and repairingScriptsFullLocs holds the resolved loc, so
   * finishRepair can swap the files.
   */
  protected static Hashtable repairingScripts;
  protected static Hashtable repairingScriptsFullLocs;
  
  static {
    try {
      repairingScripts = new Hashtable(4);
      repairingScriptsFullLocs = new Hashtable(4);      
      fileClazz = Class.forName("java.io.File"); //$NON-NLS-1$
      cons = fileClazz.getConstructor(new Class[]{String.class});
      fileReader = Class.forName("java.io.FileReader"); //$NON-NLS-1$
      fileRCons = fileReader.getConstructor(new Class[]{fileClazz});
      fileInputStream = Class.forName("java.io.FileInputStream"); //$NON-NLS-1$
      fileISCons = fileInputStream.getConstructor(new Class[]{fileClazz});
      fileWriter = Class.forName("java.io.FileWriter"); //$NON-NLS-1$
      fileWCons = fileWriter.getConstructor(new Class[]{fileClazz});
      
      separator = (String)fileClazz.getDeclaredField("separator").get(null); //$NON-NLS-1$
      listM = fileClazz.getDeclaredMethod("list", new Class[0]); //$NON-NLS-1$
      deleteF = fileClazz.getDeclaredMethod("delete", new Class[0]); //$NON-NLS-1$
      renameToF = fileClazz.getDeclaredMethod("renameTo", new Class[]{fileClazz}); //$NON-NLS-1$
      isDirM = fileClazz.getDeclaredMethod("isDirectory", new Class[0]); //$NON-NLS-1$
    } catch (Exception ex) {
      // Any lookup failure lands here and leaves the remaining handles null; later calls through
      // them throw and are caught by their callers.
      hasJavaIO = false;
    }
  }

  /**
   * Extracts the script base and the list of dirs (relative to the base).
   * Performs the base validation, as well - only local path bases are accepted.
   * 
   * @param list the list of the found installations - here will be put the
   *        names + their full locations.
   */  
  public static final void listDirs(Vector list) {
    try {
      String scriptBase = System.getProperty("mbs.script.base"); //$NON-NLS-1$
      // A value with a ':' that does not start with "file:" is treated as a remote base and
      // ignored. A plain "C:\kits" is ignored too, because its ':' is not at a "file:" prefix.
      if (scriptBase == null || (
          scriptBase.indexOf(':') != -1 &&
          scriptBase.toLowerCase().indexOf("file:") != 0)) {
        return;
      }
      if (scriptBase.length() > 0) {
        if (scriptBase.toLowerCase().startsWith("file:")) { //$NON-NLS-1$
          // Drops the 5-character "file:" prefix, e.g. "file:/opt/mbs/" becomes "/opt/mbs/".
          scriptBase = scriptBase.substring(5);
        }
        scriptBase = scriptBase.trim();
        // Trimming can leave an empty string, in which case charAt(-1) throws and the outer catch
        // silently ends the listing.
        if (scriptBase.charAt(scriptBase.length() - 1) == '/' ||
            scriptBase.charAt(scriptBase.length() - 1) == '\\') {
          scriptBase = scriptBase.substring(0, scriptBase.length() - 1);
        }
      }

      String[] dirs = extractLocations();
      if (dirs != null) {      
        for (int i = 0; i < dirs.length; i++) {
          processDir(dirs[i], scriptBase, list);
        }
      }
    } catch (Exception e) {}
  }
  
  /**
   * Created a String array from the string representation of the dirs.
   * @return a string array
   */
  private static final String[] extractLocations() {
    try {
      String allLocs = System.getProperty("mbs.kitlist.dirs"); //$NON-NLS-1$
      if (allLocs == null || allLocs.length() == 0) {
        return new String[0];
      }
      
      // Empty segments are skipped, so "/bin/pscripts;;/demo" gives two locations.
      StringTokenizer st = new StringTokenizer(allLocs, ";");
      String[] answer = new String[st.countTokens()];
      for (int i = 0; i < answer.length; i++) {
        answer[i] = st.nextToken();
      }
      
      return answer;
    } catch (Exception ex) {
      return new String[0];
    }
  }
  
  /**
   * Recursively processes the dir.
   * @param dir the dir to be searched
   * @param scriptBase the script base
   * @param list the list of the found installations - here will be put the
   *        names + their full locations.
   */
  private static final void processDir(String dir, String scriptBase, Vector list) throws Exception {
    try {
      // An empty parent means the path is just scriptBase + separator + dir. Any failure, for
      // example the reflection handles being null, is only logged at debug level.
      Object f = cons.newInstance(getFullDirName(
          "", dir, separator, scriptBase)); //$NON-NLS-1$
      String[] children = (String[])listM.invoke(f, new Object[0]);
      if (children != null) {
        for (int i = 0; i < children.length; i++) {
          Object child = cons.newInstance(getFullDirName(
              dir, children[i], separator, scriptBase));
          if (((Boolean)isDirM.invoke(child, new Object[0])).booleanValue()) {
            // The relative path keeps growing as the scan goes deeper, so reported locations stay
            // relative to the script base. There is no depth limit or cycle check.
            processDir(putParent(dir, children[i], separator), scriptBase, list);
          } else {
            readFirstLine(
                putParent(dir, children[i], separator), child, fileRCons, list);
          }
        }
      }
    } catch (Exception ex) {
      ManagerActivator.log.debug("[Kitman] This error appears normally on systems without local file system", ex); //$NON-NLS-1$
    }
  }
  
  /**
   * Checks the file if appropriate, and possibly adds it to the list.
   * @param filename the name of the file
   * @param file the file object
   * @param fileRCons the constructor of java.io.FileReader
   * @param list the list of the kit installation
   */
  private static final void readFirstLine(
      String filename, Object file, Constructor fileRCons, Vector list)
      throws Exception {
    // Only ".txt" files are opened, and only the first line is read. A file counts as a kit when
    // that line contains "#Kit-Name:".
    if (filename != null && endsWith(filename, ".txt")) { //$NON-NLS-1$
      BufferedReader br = new BufferedReader(
          (Reader)fileRCons.newInstance(new Object[]{file}));
      String firstLine = br.readLine();
      if (firstLine != null && firstLine.length() > 0) {
        int ind = firstLine.indexOf("#Kit-Name:"); //$NON-NLS-1$
        if (ind != -1) {
          // The offset of 10 is the length of "#Kit-Name:". The entry is {trimmed kit name,
          // relative path}.
          list.addElement(new String[] {
              firstLine.substring(ind + 10).trim(), filename
          });
        }
      }
      // If readLine throws, close is never reached, and the exception goes to processDir's catch,
      // which stops the scan of the rest of that directory.
      br.close();
    }
  }
  
  /**
   * Checks whether the file ends with the specified suffix.
   * The check is not case sensitive!
   * @param file the absolute name of the file
   * @param suffix the given suffix
   * @return true if the file ends with the suffix
   */
  private static final boolean endsWith(String file, String suffix) {
    int last = file.length() - suffix.length();
    if (last < 0) {
      return false;
    }
    int p = file.length() - 1;
    int s = suffix.length() -1;
    while (p >= last) {
      char ch = file.charAt(p);
      // Only the file name's characters are lower-cased, so the suffix must be given in lower
      // case. For example, "A.TXT" matches ".txt".
      ch = (ch >= 'A' && ch <= 'Z')?(char)(ch + 0x20):ch;
      if (ch != suffix.charAt(s)) {
        return false;
      }
      p--; s--;
    }
    return true;
  }
  
  /**
   * Trims slashes in (parent + dir) and puts them between.
   * Completes the first part of the dir to be provided to File based mechanisms.
   * @param parent the first part of the dir
   * @param dir the base (name) of the dir
   * @param separator the local file separator
   * @param scriptBase the script base
   */
  private static final String getFullDirName(
      String parent, String dir, String separator, String scriptBase) {
    // With no script base the dir is used as is, with only its slashes converted, and the parent
    // is ignored.
    return (scriptBase == null || scriptBase.length() <= 0)
        ?replaceSlashes(dir)
            :replaceSlashes(
                scriptBase + separator + putParent(parent, dir, separator));
  }
  
  /**
   * Puts the parent and the dir with the separator.
   * @param parent the first parent
   * @param dir the name of the dir to be appended
   * @param separator the local file separator
   * @return String
   */
  private static final String putParent(
      String parent, String dir, String separator) {
    // dir must be non-empty, or charAt(0) throws.
    if (dir.charAt(0) == '/' || dir.charAt(0) == '\\') {
      dir = dir.substring(1, dir.length());
    }    
    if (parent != null && parent.length() > 0) {
      if (parent.charAt(parent.length() - 1) == '/' ||
          parent.charAt(parent.length() - 1) == '\\') {
        parent = parent.substring(0, parent.length() - 1);
      }
      // Only one leading and one trailing slash are stripped from the parent, and one leading
      // slash from dir. For example, ("/demo/", "/k.txt", "/") gives "demo/k.txt".
      if (parent.charAt(0) == '/' || parent.charAt(0) == '\\') {
        parent = parent.substring(1, parent.length());
      }
      return parent + separator + dir;
    }

    return dir;
  }
  
  
  /**
   * Reads the provided text file. If repairOption is set, also opens a writer
   * for this file.
   * 
   * @param loc the location of the file (may have different cases)
   * @param relativeLoc - the location as it was provided in the script
   * @param repairOption whether the method should open writer to repair the file.
   * @return the InputStream to read the internal data
   */
  public static final InputStream readTextFileAsFile(
      String loc, String relativeLoc, boolean repairOption) {
    loc = replaceSlashes(loc);
    try {
      Object f = cons.newInstance(new Object[] {loc});
      InputStream is = (InputStream)fileISCons.newInstance(new Object[] {f});
      // Repair output goes to a sibling "<loc>.new" file. A failure to open it is ignored, and
      // reading still goes ahead.
      if (repairOption) {
        //can open writing
        try {
          Object newf = cons.newInstance(new Object[] {loc + ".new"}); //$NON-NLS-1$
          Writer writer = (Writer)fileWCons.newInstance(new Object[] {newf});
          // Opening the same relativeLoc again replaces the earlier writer without closing it.
          repairingScripts.put(relativeLoc, writer);
          repairingScriptsFullLocs.put(relativeLoc, loc);
        } catch (Exception e) {
          //loading may be successful, but writing may be forbidden;
        }
      }
      
      return is;
    } catch (Throwable e) {
      // Throwable is caught, so a missing file and a missing java.io both return null.
      return null;
    }
  }
  
  /**
   * Writes the provided line to the open (by readTextFileAsFile) writer.
   * @param scriptLoc - the location of the script
   * @param line - the line to be written
   */
  public static final void addLineToRepairedScript(
      String scriptLoc, String line) {
    try {
      Writer writer = (Writer)repairingScripts.get(scriptLoc);
      if (writer != null) {
        writer.write(line);
        writer.write("\r\n"); //$NON-NLS-1$
      }
    } catch (Exception ex) {
      // After a write error the partial ".new" file is closed and dropped from tracking without
      // replacing the original.
      finishRepair(scriptLoc, false);
    }
  }
  
  /**
   * Puts the comments (name, vendor, version) and the provided line in the
   * opened writer.
   * @param scriptLoc the location of the script
   * @param installLine the install line
   * @param name the bundle name
   * @param vendor the bundle vendor
   * @param version the bundle version
   */
  public static final void processInstallLine(
      String scriptLoc, String installLine,
      String name, String vendor, String version) {
    try {
      Writer writer = (Writer)repairingScripts.get(scriptLoc);
      if (writer != null) {
        // The leading blank line separates each install block from what came before it.
        writer.write("\r\n"); //$NON-NLS-1$
        if (name != null) {
          writer.write("#Bundle-Name: "); //$NON-NLS-1$
          writer.write(name);
          writer.write("\r\n"); //$NON-NLS-1$
        }
        if (vendor != null) {
          writer.write("#Bundle-Vendor: "); //$NON-NLS-1$
          writer.write(vendor);
          writer.write("\r\n"); //$NON-NLS-1$
        }
        if (version != null) {
          writer.write("#Bundle-Version: "); //$NON-NLS-1$
          writer.write(version);
          writer.write("\r\n"); //$NON-NLS-1$
        }
        writer.write(installLine);
        writer.write("\r\n"); //$NON-NLS-1$
      }
    } catch (Exception ex) {
      finishRepair(scriptLoc, false);
    }
  }
    
  /**
   * Finishes the repair operation by closing the writer, deleting the old
   * script and replacing it with the repaired one.
   * @param scriptLoc the location of the script
   * @param replaceTheOldScript tells whether to replace the old script 
   *        with the new one
   */  
  public static final void finishRepair(
      String scriptLoc, boolean replaceTheOldScript) {
    try {
      Writer writer = (Writer)repairingScripts.get(scriptLoc);
      if(writer != null) {
        try {
          // A flush failure is ignored so that close is still attempted.
          writer.flush();
        } catch(IOException ioe) {
        }
        writer.close();
      }

      if (replaceTheOldScript) {
        try {
          String loc = (String)repairingScriptsFullLocs.get(scriptLoc);
          if (loc != null) {
            Object f = cons.newInstance(new Object[] {loc});
            // The delete comes before the rename, because renameTo may fail when the target
            // exists. If the rename then fails, the original script is already gone.
            deleteF.invoke(f, new Object[0]);
            Object newf = cons.newInstance(new Object[] {loc + ".new"}); //$NON-NLS-1$
            renameToF.invoke(newf, new Object[] {f});
          }
        } catch (Exception e) {
        }
      }
    } catch (Throwable e) {
      // Even on this early return, finally still drops both table entries.
      return;
    } finally {
      repairingScripts.remove(scriptLoc);
      repairingScriptsFullLocs.remove(scriptLoc);
    }
  }
  
  /**
   * Replaces the slashes in URL with the appropriate to the local file system.
   * @param s the original url
   * @return url with the replaced slashes
   */
  protected static final String replaceSlashes(String s) {
    if (s == null || s.length() == 0) {
      return s;
    }
    
    try {
      // Only '/' is converted. A '\' in the input is left untouched.
      return s.replace('/', separator.charAt(0));
    } catch (Exception ex) {
      return s;
    }
  }
  
  /**
   * Closes the writers of all opened scripts.
   */
  public static final void destroy() {
    try {
      if (repairingScripts != null) {
        Enumeration keys = repairingScripts.keys();
        while (keys.hasMoreElements()) {
          try {
            Writer writer = (Writer)repairingScripts.get(keys.nextElement());
            if(writer != null) {
              try {
                writer.flush();
              } catch(IOException ioe) {
              }
              writer.close();
            }
          } catch (Throwable e) {}
        }

        repairingScripts.clear();
        repairingScriptsFullLocs.clear();
      }
    } catch (Throwable e) {}
  }  

  /**
   * A bare name with no slashes is prefixed with "mbs.bundles.base". If that property is unset,
   * the result is "null" + name.
   */
  public static final String makeURL(String source) {
    boolean useBase = source.indexOf('/') == -1 &&
        source.indexOf('\\') == -1;
    if (useBase) {
      String base = System.getProperty("mbs.bundles.base"); //$NON-NLS-1$
      source = base + source;
    }

    try {
      new URL(source);
    } catch (MalformedURLException mue) {
      // On systems where the separator is '/', an unparsable source is returned unchanged.
      // Otherwise, backslashes become '/' and the result is wrapped as a file URL, e.g.
      // "C:\a\b.jar" becomes "file:C:/a/b.jar".
      if (separator.charAt(0) != '/') {
        source = source.replace(separator.charAt(0), '/');
        try {
          source = new URL("file", "", source).toString(); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (MalformedURLException muee) {}
      }
    }

    return source;
  }
  
}
